// Stand-in for the runtime library type com.galvedor.prop.GRect (no registry serves it).
package com.galvedor.prop;

/**
 * A rectangle: position and size in pixels.
 */
public class GRect {

	private final int x;
	private final int y;
	private final int cx;
	private final int cy;

	public GRect(int x, int y, int cx, int cy) {
		this.x = x;
		this.y = y;
		this.cx = cx;
		this.cy = cy;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getCX() {
		return cx;
	}

	public int getCY() {
		return cy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GRect r && r.x == x && r.y == y && r.cx == cx && r.cy == cy;
	}

	@Override
	public int hashCode() {
		return ((x * 31 + y) * 31 + cx) * 31 + cy;
	}

	@Override
	public String toString() {
		return x + "," + y + "," + cx + "," + cy;
	}

}
