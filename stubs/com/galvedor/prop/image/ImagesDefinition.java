// Stand-in for the runtime library type com.galvedor.prop.image.ImagesDefinition (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IAssetReferenceListener;

/**
 * Multiple images in one asset image file ("fileName"): a grid of cells of "imageWidth" x
 * "imageHeight" pixels, each cell an {@link ImageLocation} child at its top-left pixel.
 */
public class ImagesDefinition extends AbstractImageDefinition implements IImageSize, IAssetReferenceListener {

	private final FileSize fileSize = new FileSize();

	public ImagesDefinition() {
	}

	public ImagesDefinition(Atom atom) {
		super(atom);
	}

	/**
	 * @return the asset reference to the image file, or null
	 */
	public AssetReference getAssetReference() {
		return getAssetReference(this);
	}

	/**
	 * @return the size of one cell ("imageWidth" x "imageHeight"), or null when not defined
	 */
	@Override
	public Size getImageSize() {
		return getSize(this, "imageWidth", "imageHeight");
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference) {
		fileSize.clear();
	}

	/**
	 * @return true when the image file is readable and the cell size is defined
	 */
	boolean isFileValid() {
		return getImageSize() != null && fileSize.get(getAssetReference()) != null;
	}
}
