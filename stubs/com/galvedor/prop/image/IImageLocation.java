// Stand-in for the runtime library type com.galvedor.prop.image.IImageLocation (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.Position;

/**
 * A cell position inside a multiple-image file.
 */
public interface IImageLocation {

	/**
	 * @return a new position of the cell's top-left pixel, or null when x or y is not defined.
	 */
	Position getLocation();
}
