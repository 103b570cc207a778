// Stand-in for the runtime library type com.galvedor.prop.image.IImageSize (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.Size;

/**
 * An image property with a size in device pixels.
 */
public interface IImageSize {

	/**
	 * @return the size, or null when it is not known.
	 */
	Size getImageSize();
}
