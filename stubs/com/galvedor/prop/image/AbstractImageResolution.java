// Stand-in for the runtime library type com.galvedor.prop.image.AbstractImageResolution (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IAssetReferenceListener;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * An image file ("fileName") for a device pixel ratio other than 1, e.g. 2 for a file twice as
 * wide and high as the default one. The ratio is kept in the "dpr" number property; 0 means not
 * known.
 */
public abstract class AbstractImageResolution extends PropCnr implements IImageSize, IAssetReferenceListener {

	private static final String DPR = "dpr";

	public AbstractImageResolution() {
	}

	public AbstractImageResolution(Atom atom) {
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
		// The ratio is worked out again by the verification of the new file.
	}

	/**
	 * @return the device pixel ratio, or 0 when not known
	 */
	public double getDevicePixelRatio() {
		NumberProp prop = getProp(DPR, NumberProp.class);
		return prop != null ? prop.getDouble(0) : 0;
	}

	/**
	 * @param ratio device pixel ratio of this resolution's file to the default file
	 */
	public void setDevicePixelRatio(double ratio) {
		NumberProp prop = getProp(DPR, NumberProp.class);
		if (prop == null) {
			try {
				addProp2(new NumberProp(Atom.get(DPR), ratio));
			} catch (Exception e) {
				ILog.SEVERE(getClass(), "Failed setting the device pixel ratio of " + getFullPropName(), e);
			}
		} else if (prop.getDouble(0) != ratio) {
			try {
				prop.setPropValue(Double.valueOf(ratio));
			} catch (PropException e) {
				ILog.SEVERE(getClass(), "Failed setting the device pixel ratio of " + getFullPropName(), e);
			}
		}
	}

	/**
	 * @return the size of the enclosing definition's image (its cell size for styled and multiple
	 *         images) multiplied by the device pixel ratio, rounded; null when not known
	 */
	@Override
	public Size getImageSize() {
		PropCnr parent = getParent();
		while (parent != null && !(parent instanceof AbstractImageDefinition)) {
			parent = parent.getParent();
		}
		Size size = parent instanceof IImageSize definition ? definition.getImageSize() : null;
		double ratio = getDevicePixelRatio();
		if (size == null || ratio <= 0) {
			return size;
		}
		return new Size((int)Math.round(size.width * ratio), (int)Math.round(size.height * ratio));
	}
}
