// Stand-in for the runtime library type com.galvedor.prop.image.StyledImageDefinition (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IAssetReferenceListener;

/**
 * One image shown in different states: an asset image file ("fileName") holding a cell of
 * "imageWidth" x "imageHeight" pixels per state, the cells placed by {@link ImageStyleLocation}
 * children.
 */
public class StyledImageDefinition extends AbstractImageDefinition implements IImageTarget, IImageSize, IAssetReferenceListener {

	private final FileSize fileSize = new FileSize();

	public StyledImageDefinition() {
	}

	public StyledImageDefinition(Atom atom) {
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

	@Override
	public boolean isImageTargetValid() {
		return getImageSize() != null && fileSize.get(getAssetReference()) != null;
	}

	@Override
	public ClientImageData getClientImageData() {
		String resource = getResource(getAssetReference());
		Size size = getImageSize();
		if (resource == null || size == null) {
			return null;
		}
		return new ClientImageData(resource, size.width, size.height, getString("alt"));
	}
}
