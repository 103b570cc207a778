// Stand-in for the runtime library type com.galvedor.Size (no registry serves it).
package com.galvedor;

/**
 * A width/height size, comparable by value.
 */
public class Size {

	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Orders by width, then height; null sorts first.
	 */
	public static int compareWidthThenHeight(Size s1, Size s2) {
		if (s1 == s2) {
			return 0;
		}
		if (s1 == null) {
			return -1;
		}
		if (s2 == null) {
			return 1;
		}
		int d = Integer.compare(s1.width, s2.width);
		return d != 0 ? d : Integer.compare(s1.height, s2.height);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Size s && s.width == width && s.height == height;
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}

}
