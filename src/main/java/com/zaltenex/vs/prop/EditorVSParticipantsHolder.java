package com.zaltenex.vs.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.vs.VSParticipantsHolder;

/**
 * Holds property participants. Queues a verification of the virtual space
 * after every successful remove().
 */
public class EditorVSParticipantsHolder extends VSParticipantsHolder implements
		IPropDesigner {
	/**
	 * Bound to this holder; clone() gives the copy its own.
	 */
	private VirtualSpaceDesignerProp designer;

	/**
	 * Default constructor.
	 */
	public EditorVSParticipantsHolder() {
		super();
		designer = new VirtualSpaceDesignerProp(this);
	}

	/**
	 * Constructor used to create a new object.
	 */
	public EditorVSParticipantsHolder(Atom name) {
		super(name);
		designer = new VirtualSpaceDesignerProp(this);
	}

	/**
	 * Return associated designer property
	 */
	public VirtualSpaceDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * Override: clone
	 */
	public EditorVSParticipantsHolder clone() {
		EditorVSParticipantsHolder clon = (EditorVSParticipantsHolder) super.clone();
		clon.designer = new VirtualSpaceDesignerProp(clon);
		return clon;
	}

	/**
	 * Return associated virtual space
	 */
	public EditorVirtualSpace getVirtualSpace() {
		// Walks up the parent chain; null when the holder is not inside an editor virtual space.
		return getParent(EditorVirtualSpace.class);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.galvedor.prop.vs.VSParticipantsHolder#remove(java.lang.String,
	 * com.galvedor.prop.IComplexOperation)
	 */
	public boolean remove(String reference, IComplexOperation complexOp) {
		boolean removed = super.remove(reference, complexOp);

		// Post a verify
		if (removed && !isDisposed()) {
			EditorVirtualSpace evs = getVirtualSpace();
			// The holder may be detached, so there may be no space to verify.
			if (evs != null) {
				PropHelper.queueVerify(evs);
			}
		}
		return removed;
	}
}
