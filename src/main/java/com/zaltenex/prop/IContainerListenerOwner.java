package com.zaltenex.prop;

/**
 *  Owner that needs to know when a container update has been processed.
 */
public interface IContainerListenerOwner {

	/**
	 * 
	 * @return True if the owner is processing an event now.
	 */
	public boolean hasEventProcessing();
	
	/**
	 * The owner is notified after a container update has been processed.
	 * 
	 * @param pHasChanged True if the update produced changes in container data.
	 */
	public void onContainerUpdated(boolean pHasChanged);
}
