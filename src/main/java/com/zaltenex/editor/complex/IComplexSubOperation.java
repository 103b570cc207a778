package com.zaltenex.editor.complex;

import com.galvedor.prop.PropException;

/**
 * Interface for Complex Operation, is an operation that can undo/redo itself.
 * If any operation returns false from canUndo/canRedo then the complex operation cannot be undone/redone.
 */
public interface IComplexSubOperation {

	/**
	 * Execute undo operation from the transaction list, done by ComplexOperation.undo(), see ComplexOperation#redo() for the other end.
	 * @throws PropException
	 */
	public void undo(ComplexOperation complexOperation) throws PropException;

	/**
	 * Execute redo operation from the transaction list, done by ComplexOperation.redo(), see ComplexOperation#undo() for the other end.
	 * @throws PropException
	 */
	public void redo(ComplexOperation complexOperation) throws PropException;

	/**
	 * Check if this undo operation is consistent or not
	 * Exception means that the operation should abort!
	 * @throws PropException
	 */
	default public boolean canUndo(ComplexOperation complexOperation) throws PropException { return true; }

	/**
	 * Check if this redo operation is consistent or not
	 * Exception means that the operation should abort!
	 * @throws PropException
	 */
	default public boolean canRedo(ComplexOperation complexOperation) throws PropException { return true; }
}
