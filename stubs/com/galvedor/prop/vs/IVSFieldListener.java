// Stand-in for the runtime library type com.galvedor.prop.vs.IVSFieldListener (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a VS field, registered when a reference of the listening container resolves to the
 * field.
 */
public interface IVSFieldListener {
	
	default void onResolved(VSRelativeReference<?> reference, VSField field) {
	}
	
	default void onBroken(VSRelativeReference<?> reference, VSField field) {
	}
	
	default void onStateChanged(VSField field, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
	}
	
	/**
	 * The value of the field changed; oldValue is the previous value, property the changed property.
	 */
	default void onValueChanged(VSField field, Value oldValue, GProp<?> property, IPostEventProcessing postEventProcessing) {
	}
	
	/**
	 * The best value type for a field created for the reference, or null for no preference.
	 */
	default Value.Type getBestVSFieldValueType(VSRelativeReference<?> reference) {
		return null;
	}
	
	/**
	 * The listeners of the field changed.
	 */
	default void onConnections(IVSFieldListener[] connections) {
	}
	
}
