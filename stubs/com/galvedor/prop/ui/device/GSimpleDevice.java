// Stand-in for the runtime library type com.galvedor.prop.ui.device.GSimpleDevice (no registry serves it).
package com.galvedor.prop.ui.device;

import java.util.Objects;

/**
 * A device a panel is designed for: its name, its screen size in the orientation it is held in,
 * and that orientation. The plain browser and the panel part are devices without a size. Its text
 * form ({@link #dataToString()}) is "320x568P:iPhone 5" (P portrait, L landscape), or "browser" or
 * "panelPart"; it holds no tab.
 */
public final class GSimpleDevice {

	public static final GSimpleDevice BROWSER = new GSimpleDevice("Browser", 0, 0, false);
	public static final GSimpleDevice PANEL_PART = new GSimpleDevice("Panel part", 0, 0, false);
	public static final GSimpleDevice IPHONE5_PORTRAIT = new GSimpleDevice("iPhone 5", 320, 568, true);
	public static final GSimpleDevice IPAD_LANDSCAPE = new GSimpleDevice("iPad", 1024, 768, false);

	private static final String BROWSER_DATA = "browser";
	private static final String PANEL_PART_DATA = "panelPart";

	private final String name;
	private final int width;
	private final int height;
	private final boolean portrait;

	public GSimpleDevice(String name, int width, int height, boolean portrait) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.portrait = portrait;
	}

	/**
	 * Reads the text form ({@link #dataToString()}).
	 *
	 * @throws IllegalArgumentException when the text is not of that form.
	 */
	public GSimpleDevice(String data) {
		String d = data.trim();
		if (d.equals(BROWSER_DATA) || d.equals(PANEL_PART_DATA)) {
			GSimpleDevice s = d.equals(BROWSER_DATA) ? BROWSER : PANEL_PART;
			name = s.name;
			width = 0;
			height = 0;
			portrait = false;
			return;
		}
		int colon = d.indexOf(':');
		int x = d.indexOf('x');
		if (colon < 0 || x < 0 || x > colon || colon < 2) {
			throw new IllegalArgumentException("Not a device: " + data);
		}
		char orientation = d.charAt(colon - 1);
		if (orientation != 'P' && orientation != 'L') {
			throw new IllegalArgumentException("Not a device: " + data);
		}
		width = Integer.parseInt(d.substring(0, x));
		height = Integer.parseInt(d.substring(x + 1, colon - 1));
		portrait = orientation == 'P';
		name = d.substring(colon + 1);
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isPortrait() {
		return portrait;
	}

	public boolean isLandscape() {
		return !portrait;
	}

	/**
	 * @return true for the plain browser (no device size).
	 */
	public boolean isBrowser() {
		return equals(BROWSER);
	}

	private boolean isSized() {
		return !equals(BROWSER) && !equals(PANEL_PART);
	}

	/**
	 * @return true when the device can be turned: it has a size that is not square.
	 */
	public boolean canChangeOrientation() {
		return isSized() && width != height;
	}

	/**
	 * @return the device turned, or this device when it cannot be turned.
	 */
	public GSimpleDevice changeOrientation() {
		return canChangeOrientation() ? new GSimpleDevice(name, height, width, !portrait) : this;
	}

	/**
	 * @return true when the other is the same device in either orientation.
	 */
	public boolean equalsNoOrientation(GSimpleDevice other) {
		if (other == null || !name.equals(other.name)) {
			return false;
		}
		return width == other.width && height == other.height || width == other.height && height == other.width;
	}

	/**
	 * @return the text form of the device.
	 */
	public String dataToString() {
		if (equals(BROWSER)) {
			return BROWSER_DATA;
		}
		if (equals(PANEL_PART)) {
			return PANEL_PART_DATA;
		}
		return width + "x" + height + (portrait ? 'P' : 'L') + ":" + name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GSimpleDevice o && o.name.equals(name) && o.width == width && o.height == height && o.portrait == portrait;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, width, height, portrait);
	}

	@Override
	public String toString() {
		return dataToString();
	}
}
