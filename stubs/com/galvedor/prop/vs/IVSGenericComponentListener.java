// Stand-in for the runtime library type com.galvedor.prop.vs.IVSGenericComponentListener (no registry serves it).
package com.galvedor.prop.vs;

/**
 * Listener of any VirtualSpace component through a {@link VSComponentReference}.
 */
public interface IVSGenericComponentListener {
	
	default void onResolved(VSComponentReference reference, VSComponent component) {
	}
	
	default void onBroken(VSComponentReference reference, VSComponent component) {
	}
	
	default void onStateChanged(VSComponent component, IVSComponentState.State state, boolean isSet) {
	}
	
	default void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
	}
	
}
