// Stand-in for the runtime library type com.galvedor.event.AssetEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Event 18: an asset file was added or changed; bubbles from the asset's container.
 */
public class AssetEvent extends GEvent {

	public AssetEvent(GProp<?> asset) {
		super(asset, 18);
	}

}
