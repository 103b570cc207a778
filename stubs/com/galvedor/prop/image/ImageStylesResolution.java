// Stand-in for the runtime library type com.galvedor.prop.image.ImageStylesResolution (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.prop.Atom;

/**
 * An image file of a styled image definition for another device pixel ratio; its cells are the definition's, scaled by the ratio.
 */
public class ImageStylesResolution extends AbstractImageResolution {

	public ImageStylesResolution() {
	}

	public ImageStylesResolution(Atom atom) {
		super(atom);
	}
}
