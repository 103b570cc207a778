// Stand-in for the runtime library type com.galvedor.prop.vs.actor.TransportField (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSAction;

/**
 * Action actor: transport field.
 */
public class TransportField implements IActionActor<TransportField.Settings> {
	
	protected final VSAction action;
	protected final Settings settings;
	
	public TransportField(VSAction action, Settings settings) {
		this.action = action;
		this.settings = settings;
	}
	
	@Override
	public String getDefaultDescription() {
		return "Transport field";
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
			return new TransportField(action, this);
		}
		
		/**
		 * The source field (property "sourceField"), or null.
		 */
		public VSFieldReference getSourceFieldReference() {
			return getProp("sourceField", VSFieldReference.class);
		}
		
		/**
		 * The target field (property "targetField"), or null.
		 */
		public VSFieldReference getTargetFieldReference() {
			return getProp("targetField", VSFieldReference.class);
		}
		
		/**
		 * Whether the value is converted when the field types differ (property "valueConv").
		 */
		public boolean isValueConversionEnabled() {
			return getBool("valueConv", false);
		}
		
	}
	
}
