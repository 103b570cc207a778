// Stand-in for the runtime library type com.galvedor.actionactor.AbstractSettings (no registry serves it).
package com.galvedor.actionactor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.actor.IActionActorSettings;

/**
 * The settings of one action actor in the actors list of a VS action. The settings stand for
 * their actor in the list.
 */
public abstract class AbstractSettings extends PropCnr implements IActionActorSettings, IActionActor<AbstractSettings> {
	
	public AbstractSettings() {
	}
	
	public AbstractSettings(Atom name) {
		super(name);
	}
	
	@Override
	public AbstractSettings clone() {
		try {
			return (AbstractSettings) super.clone();
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			// the clone of a property is always supported
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	/**
	 * The actor of these settings for the action.
	 */
	@Override
	public abstract IActionActor<?> getActionActor(VSAction action);
	
	@Override
	public String getDefaultDescription() {
		return getActionActor(null).getDefaultDescription();
	}
	
	/**
	 * The description ({@link Atom#DESCR}), or the default description of the actor.
	 */
	@Override
	public String getDescription() {
		String descr = getString(Atom.DESCR);
		return (descr != null && !descr.isEmpty()) ? descr : getDefaultDescription();
	}
	
}
