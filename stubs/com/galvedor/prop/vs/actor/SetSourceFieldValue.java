// Stand-in for the runtime library type com.galvedor.prop.vs.actor.SetSourceFieldValue (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.prop.Atom;
import com.galvedor.Value;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSAction;

/**
 * Action actor: set source field value.
 */
public class SetSourceFieldValue implements IActionActor<SetSourceFieldValue.Settings> {
	
	protected final VSAction action;
	protected final Settings settings;
	
	public SetSourceFieldValue(VSAction action, Settings settings) {
		this.action = action;
		this.settings = settings;
	}
	
	@Override
	public String getDefaultDescription() {
		return "Set source field value";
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
			return new SetSourceFieldValue(action, this);
		}
		
		/**
		 * The source field (property "sourceField"), or null.
		 */
		public VSFieldReference getSourceFieldReference() {
			return getProp("sourceField", VSFieldReference.class);
		}
		
		/**
		 * The value to set (property "setValue"), or null.
		 */
		@SuppressWarnings("rawtypes")
		public Value getValueToSet() {
			ValueProp p = getProp("setValue", ValueProp.class);
			return p != null ? p.getPropValue() : null;
		}
		
	}
	
}
