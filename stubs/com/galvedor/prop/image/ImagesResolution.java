// Stand-in for the runtime library type com.galvedor.prop.image.ImagesResolution (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.prop.Atom;

/**
 * An image file of a multiple-image definition or of one of its states, for another device pixel ratio; its cells are the definition's, scaled by the ratio.
 */
public class ImagesResolution extends AbstractImageResolution {

	public ImagesResolution() {
	}

	public ImagesResolution(Atom atom) {
		super(atom);
	}
}
