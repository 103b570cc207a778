// Stand-in for the runtime library type com.galvedor.prop.image.ImageResolution (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.prop.Atom;

/**
 * An image file of a single-image definition or of one of its states, for another device pixel ratio.
 */
public class ImageResolution extends AbstractImageResolution {

	public ImageResolution() {
	}

	public ImageResolution(Atom atom) {
		super(atom);
	}
}
