// Stand-in for the runtime library type com.galvedor.prop.image.ImagesStyle (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IAssetReferenceListener;
import com.galvedor.prop.PropCnr;

/**
 * The image file ("fileName") a multiple-image definition uses for a set of states; it has the
 * same grid of cells as the definition's file.
 */
public class ImagesStyle extends PropCnr implements IImageStyle, IAssetReferenceListener {

	public ImagesStyle() {
	}

	public ImagesStyle(Atom atom) {
		super(atom);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference) {
		// The size of a style's file is read by its verification, nothing is kept here.
	}

	@Override
	public int getMatchMasks() {
		return ImageStyle.getMatchMasks(this);
	}
}
