// Stand-in for the runtime library type com.galvedor.prop.image.SVGDefinition (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;

import java.io.File;

/**
 * An SVG image: an asset SVG file ("fileName"), an optional size to show it at ("cx", "cy") and
 * how to treat its root element ("addViewBox": add a viewBox when it has none, "removeXY": drop
 * its x and y).
 */
public class SVGDefinition extends AbstractImageDefinition implements IImageTarget {

	public SVGDefinition() {
	}

	public SVGDefinition(Atom atom) {
		super(atom);
	}

	/**
	 * @return the asset reference to the SVG file, or null
	 */
	public AssetReference getAssetReference() {
		return getAssetReference(this);
	}

	/**
	 * Reads the SVG file; each call returns a new info, so a caller may scale it.
	 *
	 * @return the info, or null when the file is not found or not an SVG
	 */
	public SVGInfo getSVGInfo() {
		File file = getFile(getAssetReference());
		SVGInfo info = SVGInfo.fromDefinition(file);
		if (info != null) {
			BoolProp addViewBox = getProp("addViewBox", BoolProp.class);
			info.setAddViewBox(addViewBox != null && addViewBox.getBool());
			BoolProp removeXY = getProp("removeXY", BoolProp.class);
			info.setRemoveXY(removeXY != null && removeXY.getBool());
			IntProp cx = getProp("cx", IntProp.class);
			IntProp cy = getProp("cy", IntProp.class);
			if (cx != null && cy != null && cx.getInt() > 0 && cy.getInt() > 0) {
				info.setScale(cx.getInt(), cy.getInt());
			}
		}
		return info;
	}

	@Override
	public boolean isImageTargetValid() {
		return getSVGInfo() != null;
	}

	@Override
	public ClientImageData getClientImageData() {
		String resource = getResource(getAssetReference());
		SVGInfo info = getSVGInfo();
		if (resource == null || info == null) {
			return null;
		}
		IntProp cx = getProp("cx", IntProp.class);
		IntProp cy = getProp("cy", IntProp.class);
		int width = cx != null && cx.getInt() > 0 ? cx.getInt() : (int)Math.ceil(info.getWidth());
		int height = cy != null && cy.getInt() > 0 ? cy.getInt() : (int)Math.ceil(info.getHeight());
		return new ClientImageData(resource, width, height, getString("alt"));
	}
}
