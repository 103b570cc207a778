// Stand-in for the runtime library type com.galvedor.prop.vs.IVSComponentState (no registry serves it).
package com.galvedor.prop.vs;

/**
 * The states of a VirtualSpace component that its listeners are told about.
 */
public interface IVSComponentState {
	
	/**
	 * What changed: one of the state flags of the component, or the selection mode of a table.
	 */
	public enum State {
		ENABLED, READONLY, VISIBLE, SELECTED, SELECTION_MODE_CHANGED
	}
	
}
