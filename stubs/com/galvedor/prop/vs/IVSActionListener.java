// Stand-in for the runtime library type com.galvedor.prop.vs.IVSActionListener (no registry serves it).
package com.galvedor.prop.vs;

/**
 * Listener of a VS action, registered when a reference of the listening container resolves to
 * the action.
 */
public interface IVSActionListener {
	
	default void onResolved(VSRelativeReference<?> reference, VSAction action) {
	}
	
	default void onBroken(VSRelativeReference<?> reference, VSAction action) {
	}
	
	default void onStateChanged(VSAction action, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onActionInvoked(VSAction action, VSActionTXProcess process) {
	}
	
	default void onActionCompleted(VSAction action, VSActionTXProcess process, Throwable error) {
	}
	
	/**
	 * The listeners of the action changed.
	 */
	default void onConnections(IVSActionListener[] connections) {
	}
	
}
