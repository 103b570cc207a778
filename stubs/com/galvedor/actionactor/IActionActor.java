// Stand-in for the runtime library type com.galvedor.actionactor.IActionActor (no registry serves it).
package com.galvedor.actionactor;

/**
 * An action actor: something a VS action does when invoked, set up by its settings (a property
 * container in the action's actors list).
 */
public interface IActionActor<SETTINGS extends AbstractSettings> {
	
	/**
	 * The description of the actor kind, such as "Set focus".
	 */
	String getDefaultDescription();
	
}
