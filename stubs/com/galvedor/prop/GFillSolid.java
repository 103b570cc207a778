// Stand-in for the runtime library type com.galvedor.prop.GFillSolid (no registry serves it).
package com.galvedor.prop;

/**
 * A fill with one color.
 */
public class GFillSolid extends GFill {

	private final GColor color;

	public GFillSolid(GColor color) {
		this.color = color;
	}

	public GColor getColor() {
		return color;
	}

	@Override
	public Type getType() {
		return Type.SOLID;
	}

	@Override
	public String getString() {
		return "SOLID:" + (color != null ? color.getString() : "");
	}

}
