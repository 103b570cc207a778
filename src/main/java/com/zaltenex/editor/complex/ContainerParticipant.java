package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.Arrays;
import java.util.Set;

/**
 * Tracks one container by its path from the root, so it is found again after the container object
 * itself is replaced.
 */
public class ContainerParticipant {

	// Root container that the path is resolved from
	private final PropCnr rootContainer;

	// Path from container (or full property name)
	private final String path;

	// Atoms of the container when the participant was created
	private final Atom[] originalIndexes;

	// Atom order to restore in the container after undo/redo
	private Atom[] reorderedAtoms;

	// Undo and redo have to be verified that target is same as original if set
	private boolean undoPending;
	private boolean redoPending;

	//
	// Re-ordering module which could be applied during undo/redo (after the all undo/redo)
	//

	// Post undo and redo reordering flags
	private boolean undoReorder;
	private boolean redoReorder;

	ContainerParticipant(PropCnr container, String path) {
		// If path is null then the full property name of the container is used
		this.path = path != null ? path : container.getFullPropName();
		// Holds the root rather than the container; every lookup resolves path from this root.
		this.rootContainer = container.getRootParent();
		// Snapshot of the container atoms for consistency checks
		this.originalIndexes = container.getPropIndexes();
	}

	// Return the path used to identify the container
	String getPath() {
		return path;
	}

	// Call to reset the undo pending from this actual state
	void resetUndoPending() {
		this.undoPending = false;
	}

	// Verify consistency to determine if undo or redo can be performed or if we are restoring to a different target state
	String checkConsistency(boolean isUndo) {
		// Without a pending flag no check is made and the container is taken as consistent.
		if (! (isUndo ? undoPending : redoPending)) return null;

		// Verify that the target for the operation has an identical set of properties
		// Otherwise the operation isn't reversible
		Atom[] originalAtoms = isUndo ? this.reorderedAtoms : this.originalIndexes;

		GProp<?> prop = rootContainer.getPropFromPath(path);
		// The instanceof test also rejects null, so the null test before it only makes the intent
		// clear.
		if (prop == null || ! (prop instanceof PropCnr)) return "Container property not found: " + this;

		// Verify read-only
		PropCnr pc = (PropCnr)prop;
		if (pc.isPropReadOnly()) return "Container is read-only: " + this;

		// Verify content
		Atom[] currentAtoms = pc.getPropIndexes();
		if (pc.usesPropIndex()) {
			// Verify that atoms maintains constant ordering
			return Arrays.equals(originalAtoms, currentAtoms) ? null : "Container contents different: " + this;
		} else {
			// Verify length first (fast)
			if (currentAtoms.length != originalAtoms.length) return "Container contents different (different lengths): " + this;
			// Set.of throws on duplicate or null atoms, so the arrays must hold distinct, non-null
			// atoms.
			Set<Atom> setOriginal = Set.of(originalAtoms);
			Set<Atom> setCurrent = Set.of(currentAtoms);
			return setOriginal.equals(setCurrent) ? null : "Container contents different (atoms): " + this;
		}
	}

	// Return the container found at the path
	public PropCnr getPropCnr() throws PropException {
		// The cast fails with ClassCastException if something other than a container is now at the
		// path.
		PropCnr pc = (PropCnr)rootContainer.getPropFromPath(path);
		if (pc == null) throw new PropException((GProp<?>) rootContainer, "Property container " + path + " not found");
		return pc;
	}

	// Enable reordering after operations
	public void enablePostReordering(boolean enableRedo, boolean enableUndo) {
		// OR keeps a flag set once any sub-operation has enabled it; there is no way to switch it
		// off.
		this.redoReorder |= enableRedo;
		this.undoReorder |= enableUndo;
	}

	//
	// Post Undo Reorder
	//

	// Reorder the container after undo if enabled
	void undoReorder() throws PropException {
		if (undoReorder) getPropCnr().reorderProps(originalIndexes);
	}

	// Reorder the container after redo if enabled
	void redoReorder() throws PropException {
		if (redoReorder) getPropCnr().reorderProps(reorderedAtoms);
	}

	@Override
	public String toString() {
		String res = "path = " + path;
		GProp<?> prop = rootContainer.getPropFromPath(path);
		res += prop != null ? ", container = " + prop : ", container not found";
		return res;
	}

}
