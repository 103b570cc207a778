/*
 * Callback receiving a boolean each time the sync state changes.
 */
package com.zaltenex.java;

@FunctionalInterface
public interface ISyncStateListener
{
	public void onSyncStateChanged(boolean isSync);
}
