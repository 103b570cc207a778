// Stand-in for the runtime library type com.galvedor.prop.image.ImageDefinition (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IAssetReferenceListener;

/**
 * A single image: an asset image file ("fileName"), its alternative text ("alt") and its size,
 * read from the file.
 */
public class ImageDefinition extends AbstractImageDefinition implements IImageTarget, IImageSize, IAssetReferenceListener {

	private final FileSize fileSize = new FileSize();

	public ImageDefinition() {
	}

	public ImageDefinition(Atom atom) {
		super(atom);
	}

	/**
	 * @return the asset reference to the image file, or null
	 */
	public AssetReference getAssetReference() {
		return getAssetReference(this);
	}

	/**
	 * @return the image file's size in pixels; when the file cannot be read, the stored "width" and
	 *         "height"; null if neither is known
	 */
	@Override
	public Size getImageSize() {
		Size size = fileSize.get(getAssetReference());
		return size != null ? size : getSize(this, "width", "height");
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference) {
		fileSize.clear();
	}

	@Override
	public boolean isImageTargetValid() {
		return fileSize.get(getAssetReference()) != null;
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
