// Stand-in for the runtime library type com.galvedor.prop.vs.IVSColumnListener (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a VS table column, registered when a reference of the listening container resolves
 * to the column.
 */
public interface IVSColumnListener extends IVSColumnBestValueListener {
	
	default void onResolved(VSRelativeReference<?> reference, VSColumnHeader column) {
	}
	
	default void onBroken(VSRelativeReference<?> reference, VSColumnHeader column) {
	}
	
	default void onStateChanged(VSColumnHeader column, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onSingleSelectionChanged(VSColumnHeader column, int rowIndex) {
	}
	
	default void onSelectionChanged(VSColumnHeader column, VSRow row, int rowIndex, boolean selected) {
	}
	
	/**
	 * The state of the column's cell in a row changed.
	 */
	default void onStateChanged(VSColumnHeader column, VSField cell, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onCellValueChanged(VSColumnHeader column, VSField cell, Value oldValue, GProp<?> property, IPostEventProcessing postEventProcessing) {
	}
	
	default void onRowAdded(VSColumnHeader column, VSRow row, int rowIndex) {
	}
	
	default void onRowRemoved(VSColumnHeader column, VSRow row, int rowIndex) {
	}
	
	/**
	 * The listeners of the column changed.
	 */
	default void onConnections(IVSColumnListener[] connections) {
	}
	
}
