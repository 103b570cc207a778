package com.zaltenex.image;

/**
 * Callback interface for image information change.
 */
public interface IImageInfoChanged {
	/**
	 * Called with the image information after it has changed.
	 */
	void onChanged(ImageInfo imageInfo);
}
