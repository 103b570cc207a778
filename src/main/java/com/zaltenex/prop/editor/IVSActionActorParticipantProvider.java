package com.zaltenex.prop.editor;

import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.vs.VSAction;

import org.eclipse.swt.widgets.Shell;

/**
 * Ensures that the actor's participant required by an action operation is available.
 */
public interface IVSActionActorParticipantProvider {

	/**
	 * Sets or verifies the actor of the action.
	 * @param verifyOnly if true, nothing may be modified
	 * @param action
	 * @param complexOperation
	 * @return true if successful
	 */
	boolean setActionActor(boolean verifyOnly, VSAction action, ComplexOperation complexOperation);

	/**
	 * Vice-versa of {@link #setActionActor(boolean, VSAction, ComplexOperation)}.
	 * @param parentShell
	 * @param complexOperation
	 * @return true if successful
	 */
	boolean removeActionActor(Shell parentShell, ComplexOperation complexOperation);

}
