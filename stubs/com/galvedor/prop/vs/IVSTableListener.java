// Stand-in for the runtime library type com.galvedor.prop.vs.IVSTableListener (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a VS table, registered when a reference of the listening container resolves to the
 * table.
 */
public interface IVSTableListener {
	
	default void onResolved(VSRelativeReference<?> reference, VSTable table) {
	}
	
	default void onBroken(VSRelativeReference<?> reference, VSTable table) {
	}
	
	default void onStateChanged(VSTable table, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onSingleSelectionChanged(VSTable table, int rowIndex) {
	}
	
	default void onRowAdded(VSRow row, int rowIndex) {
	}
	
	default void onRowRemoved(VSRow row, int rowIndex) {
	}
	
	default void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onCellStateChanged(VSField cell, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onCellValueChanged(VSField cell, Value oldValue, GProp<?> property, IPostEventProcessing postEventProcessing) {
	}
	
	/**
	 * The listeners of the table changed.
	 */
	default void onConnections(IVSTableListener[] connections) {
	}
	
}
