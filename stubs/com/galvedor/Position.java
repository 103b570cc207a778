// Stand-in for the runtime library type com.galvedor.Position (no registry serves it).
package com.galvedor;

/**
 * A mutable x/y position, comparable by value.
 */
public class Position {

	public int x;
	public int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Orders by y, then x; null sorts first.
	 */
	public static int compare(Position p1, Position p2) {
		if (p1 == p2) {
			return 0;
		}
		if (p1 == null) {
			return -1;
		}
		if (p2 == null) {
			return 1;
		}
		int d = Integer.compare(p1.y, p2.y);
		return d != 0 ? d : Integer.compare(p1.x, p2.x);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Position p && p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}

}
