// Stand-in for the runtime library type com.galvedor.prop.vs.actor.HistoryBackward (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSAction;

/**
 * Action actor: history backward.
 */
public class HistoryBackward implements IActionActor<HistoryBackward.Settings> {
	
	protected final VSAction action;
	protected final Settings settings;
	
	public HistoryBackward(VSAction action, Settings settings) {
		this.action = action;
		this.settings = settings;
	}
	
	@Override
	public String getDefaultDescription() {
		return "History backward";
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
			return new HistoryBackward(action, this);
		}
	}
	
}
