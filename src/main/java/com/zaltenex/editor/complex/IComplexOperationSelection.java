package com.zaltenex.editor.complex;

import com.galvedor.prop.GProp;

/**
 * Supplied by the editor that started the operation to restore its own selection after undo and
 * redo.
 */
public interface IComplexOperationSelection {

	/**
	 * Selection has to be done for undo/redo
	 * @param selection
	 */
	public void doComplexOperationSelection(GProp<?>[] selection);

	/**
	 * Need to check if the selection GUI is still available before calling
	 */
	public boolean isDisposed();
	
	
	// Return true if the selection before the operation is provided by getSelectionBefore
	public default boolean isReturningSelectionBeforeOperation() { return false; }
	
	// Return the selection before the operation is performed
	public default ContainerSelection[] getSelectionBefore(ComplexOperation operation) { return null; }
}
