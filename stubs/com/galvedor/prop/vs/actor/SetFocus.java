// Stand-in for the runtime library type com.galvedor.prop.vs.actor.SetFocus (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSAction;

/**
 * Action actor: set focus.
 */
public class SetFocus implements IActionActor<SetFocus.Settings> {
	
	protected final VSAction action;
	protected final Settings settings;
	
	public SetFocus(VSAction action, Settings settings) {
		this.action = action;
		this.settings = settings;
	}
	
	@Override
	public String getDefaultDescription() {
		return "Set focus";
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
			return new SetFocus(action, this);
		}
		
		/**
		 * The component to focus (property "targetFocus"), or null.
		 */
		public VSFocusReference getTargetFocusReference() {
			return getProp("targetFocus", VSFocusReference.class);
		}
		
	}
	
}
