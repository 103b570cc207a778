// Stand-in for the runtime library type com.galvedor.prop.image.ImageLocation (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

/**
 * One cell of a multiple-image definition: its top-left pixel ("xo", "yo") in the definition's
 * image file; the cell size is the definition's.
 */
public class ImageLocation extends PropCnr implements IImageLocation, IImageTarget {

	public ImageLocation() {
	}

	public ImageLocation(Atom atom) {
		super(atom);
	}

	@Override
	public Position getLocation() {
		return getLocation(this);
	}

	/**
	 * @return a new position from the "xo" and "yo" int properties of cnr, or null if either is
	 *         missing
	 */
	static Position getLocation(PropCnr cnr) {
		IntProp xo = cnr.getProp("xo", IntProp.class);
		IntProp yo = cnr.getProp("yo", IntProp.class);
		return xo != null && yo != null ? new Position(xo.getInt(), yo.getInt()) : null;
	}

	private ImagesDefinition getDefinition() {
		return getParent(ImagesDefinition.class);
	}

	@Override
	public boolean isImageTargetValid() {
		ImagesDefinition definition = getDefinition();
		return definition != null && getLocation() != null && definition.isFileValid();
	}

	@Override
	public ClientImageData getClientImageData() {
		ImagesDefinition definition = getDefinition();
		if (definition == null) {
			return null;
		}
		String resource = AbstractImageDefinition.getResource(definition.getAssetReference());
		Size size = definition.getImageSize();
		if (resource == null || size == null) {
			return null;
		}
		String alt = getString("alt");
		return new ClientImageData(resource, size.width, size.height, alt != null ? alt : definition.getString("alt"));
	}
}
