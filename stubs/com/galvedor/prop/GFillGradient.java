// Stand-in for the runtime library type com.galvedor.prop.GFillGradient (no registry serves it).
package com.galvedor.prop;

/**
 * A fill with a gradient.
 */
public class GFillGradient extends GFill {

	private final GGradient gradient;

	public GFillGradient(GGradient gradient) {
		this.gradient = gradient;
	}

	public GGradient getGradient() {
		return gradient;
	}

	@Override
	public Type getType() {
		return Type.GRADIENT;
	}

	@Override
	public String getString() {
		return "GRADIENT:" + gradient.getString();
	}

}
