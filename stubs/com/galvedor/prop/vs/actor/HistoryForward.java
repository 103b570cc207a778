// Stand-in for the runtime library type com.galvedor.prop.vs.actor.HistoryForward (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSAction;

/**
 * Action actor: history forward.
 */
public class HistoryForward implements IActionActor<HistoryForward.Settings> {
	
	protected final VSAction action;
	protected final Settings settings;
	
	public HistoryForward(VSAction action, Settings settings) {
		this.action = action;
		this.settings = settings;
	}
	
	@Override
	public String getDefaultDescription() {
		return "History forward";
	}
	
	/**
	 * The settings of the actor.
	 */
	public static class Settings extends AbstractSettings {
		
		public Settings() {
		}
		
		public Settings(Atom name) {
			super(name);
		}
		
		@Override
		public Settings clone() {
			return (Settings) super.clone();
		}
		
		@Override
		public IActionActor<?> getActionActor(VSAction action) {
			return new HistoryForward(action, this);
		}
	}
	
}
