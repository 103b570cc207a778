// Stand-in for the runtime library type com.galvedor.prop.image.ImageStyle (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IAssetReferenceListener;
import com.galvedor.prop.PropCnr;

/**
 * The image file ("fileName") a single-image definition shows for a set of states.
 */
public class ImageStyle extends PropCnr implements IImageStyle, IAssetReferenceListener {

	public ImageStyle() {
	}

	public ImageStyle(Atom atom) {
		super(atom);
	}

	/**
	 * @return the asset reference to the image file, or null
	 */
	public AssetReference getAssetReference() {
		return AbstractImageDefinition.getAssetReference(this);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference) {
		// The size of a style's file is read by its verification, nothing is kept here.
	}

	@Override
	public int getMatchMasks() {
		return getMatchMasks(this);
	}

	/**
	 * @return the match masks of the state flags present as boolean children of cnr
	 */
	static int getMatchMasks(PropCnr cnr) {
		int mask = 0;
		int match = 0;
		for (int i = 1; i < TYPES.length; i++) {
			BoolProp flag = cnr.getProp(TYPES[i], BoolProp.class);
			if (flag != null) {
				mask |= 1 << (i - 1);
				if (flag.getBool()) {
					match |= 1 << (i - 1);
				}
			}
		}
		return (mask << 8) | match;
	}
}
