// Stand-in for the runtime library type com.galvedor.prop.image.ImageStyleLocation (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.Position;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The cell of a styled image shown for a set of states: its top-left pixel ("xo", "yo") and the
 * state flags it applies to.
 */
public class ImageStyleLocation extends PropCnr implements IImageLocation, IImageStyle {

	public ImageStyleLocation() {
	}

	public ImageStyleLocation(Atom atom) {
		super(atom);
	}

	@Override
	public Position getLocation() {
		return ImageLocation.getLocation(this);
	}

	@Override
	public int getMatchMasks() {
		return ImageStyle.getMatchMasks(this);
	}
}
