// Stand-in for the runtime library type com.galvedor.prop.IPropUndoRedo (no registry serves it).
package com.galvedor.prop;

/**
 * The editor side of undo and redo: where operations are recorded and what is refreshed after them.
 */
public interface IPropUndoRedo extends com.galvedor.IDisposedPart {

	/**
	 * @return the shell (an SWT Shell) for dialogs of an operation.
	 */
	Object getShell();

	/**
	 * @return the undo context (an Eclipse IUndoContext) the operations are recorded in.
	 */
	Object getUndoContext();

	/**
	 * @return the viewer (a JFace Viewer) showing the properties, or null.
	 */
	Object getTargetViewer();

	void setTargetViewer(Object viewer);

	/**
	 * Refreshes the states (dirty, undo/redo) after an operation.
	 */
	void updateStates();

}
