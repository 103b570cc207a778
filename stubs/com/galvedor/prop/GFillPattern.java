// Stand-in for the runtime library type com.galvedor.prop.GFillPattern (no registry serves it).
package com.galvedor.prop;

/**
 * A fill with an image pattern: the image (its reference name) and the tile rectangle.
 */
public class GFillPattern extends GFill {

	public final int x;
	public final int y;
	public final int cx;
	public final int cy;
	public final String imageReference;

	public GFillPattern(int x, int y, int cx, int cy, String imageReference) {
		this.x = x;
		this.y = y;
		this.cx = cx;
		this.cy = cy;
		this.imageReference = imageReference != null ? imageReference : "";
	}

	@Override
	public Type getType() {
		return Type.PATTERN;
	}

	@Override
	public String getString() {
		return "PATTERN:" + x + "," + y + "," + cx + "," + cy + "," + imageReference;
	}

	static GFillPattern parsePattern(String s) {
		String[] p = s.split(",", 5);
		return new GFillPattern(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]),
			p.length > 4 ? p[4] : "");
	}

}
