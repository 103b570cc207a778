package com.zaltenex.swt;

/**
 * Definition of a listener which gets notified of a new color that was selected by a {@link ColorSelectionWidget}.
 */
public interface IColorSelectionWidget {

	/**
	 * A new color was selected.
	 * 
	 * @param sender
	 *        the origin of this event (useful when owning multiple {@link ColorSelectionWidget} objects).
	 * @param newColor
	 *        new RGB color value that was selected.
	 */
	public void onNewColor(ColorSelectionWidget sender, int newColor);
}
