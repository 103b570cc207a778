// Stand-in for the runtime library type com.galvedor.gyro.IUIPanelAnimation (no registry serves it).
package com.galvedor.gyro;

/**
 * How a panel is animated when shown. A composite value holds type, direction and speed:
 * {@code (type + 1) | direction << 4 | speed << 8}; zero or less means the default.
 */
public interface IUIPanelAnimation {

	enum Type {

		NONE("None"), FADE("Fade"), COVER("Cover"), REVEAL("Reveal"), SLIDE("Slide");

		public final String description;

		Type(String description) {
			this.description = description;
		}

		public static Type fromCompositeValue(int value) {
			int t = value <= 0 ? 0 : (value & 0xF) - 1;
			Type[] types = values();
			return t >= 0 && t < types.length ? types[t] : NONE;
		}

	}

	enum Direction {

		LEFT(0, "From left"), RIGHT(1, "From right"), TOP(2, "From top"), BOTTOM(3, "From bottom");

		public final int direction;
		public final String description;

		Direction(int direction, String description) {
			this.direction = direction;
			this.description = description;
		}

		public static Direction fromCompositeValue(int value) {
			int d = value <= 0 ? 0 : (value >> 4) & 0xF;
			for (Direction dir : values()) {
				if (dir.direction == d) {
					return dir;
				}
			}
			return LEFT;
		}

	}

	enum Speed {

		NORMAL(0, "Normal speed"), FAST(1, "Fast"), SLOW(2, "Slow");

		public final int speed;
		public final String description;

		Speed(int speed, String description) {
			this.speed = speed;
			this.description = description;
		}

		public static Speed fromCompositeValue(int value) {
			int s = value <= 0 ? 0 : (value >> 8) & 0xF;
			for (Speed sp : values()) {
				if (sp.speed == s) {
					return sp;
				}
			}
			return NORMAL;
		}

	}

	/**
	 * @param type the ordinal of a {@link Type}.
	 * @param direction the code of a {@link Direction}.
	 * @param speed the code of a {@link Speed}.
	 * @return the composite value, always greater than zero.
	 */
	static int getAnimationValue(int type, int direction, int speed) {
		return (type + 1) | (direction << 4) | (speed << 8);
	}

}
