// Stand-in for the runtime library type com.galvedor.prop.image.IImageTarget (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.prop.IPropCnr;

/**
 * A property an image reference can point at: a single image, a styled image, a cell of a
 * multiple-image definition, an SVG definition or a font icon.
 */
public interface IImageTarget extends IPropCnr {

	/**
	 * @return true when the target can be shown, e.g. its image file is found and readable.
	 */
	boolean isImageTargetValid();

	/**
	 * @return the data a client needs to show the image, or null when there is no image file.
	 */
	ClientImageData getClientImageData();
}
