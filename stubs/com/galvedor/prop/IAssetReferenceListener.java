// Stand-in for the runtime library type com.galvedor.prop.IAssetReferenceListener (no registry serves it).
package com.galvedor.prop;

/**
 * A container told when an asset reference in it changes.
 */
public interface IAssetReferenceListener {

	void onAssetReferenceChanged(AssetReference assetReference);

}
