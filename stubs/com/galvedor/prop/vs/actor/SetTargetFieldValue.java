// Stand-in for the runtime library type com.galvedor.prop.vs.actor.SetTargetFieldValue (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.prop.Atom;
import com.galvedor.Value;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSAction;

/**
 * Action actor: set target field value.
 */
public class SetTargetFieldValue implements IActionActor<SetTargetFieldValue.Settings> {
	
	protected final VSAction action;
	protected final Settings settings;
	
	public SetTargetFieldValue(VSAction action, Settings settings) {
		this.action = action;
		this.settings = settings;
	}
	
	@Override
	public String getDefaultDescription() {
		return "Set target field value";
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
			return new SetTargetFieldValue(action, this);
		}
		
		/**
		 * The target field (property "targetField"), or null.
		 */
		public VSFieldReference getTargetFieldReference() {
			return getProp("targetField", VSFieldReference.class);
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
