package com.zaltenex.prop;

import org.eclipse.core.commands.operations.IUndoContext;

/**
 * Interface to expose an undo context.
 */
public interface IPropUndoContext {

	/**
	 * Returns the undo context.
	 * 
	 * @return the undo context
	 */
	IUndoContext getUndoContext();
}
