// Stand-in for the runtime library type com.galvedor.prop.vs.actor.IActionActorSettings (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.actionactor.IActionActor;
import com.galvedor.prop.vs.VSAction;

/**
 * The settings of an action actor.
 */
public interface IActionActorSettings {
	
	/**
	 * The description of the actor as set up, or its default description.
	 */
	String getDescription();
	
	/**
	 * The actor of these settings for the action.
	 */
	IActionActor<?> getActionActor(VSAction action);
	
}
