package com.zaltenex.swt;

/**
 * Flat toolbar button integration interface. Your component should implement this interface if you're going to pass it
 * into the {@link Composite#setData(String, Object)} with the key {@link FlatToolbarButton#SETDATA_BUTTONDATA}. This
 * interface will make sure your component is notified when the button gets selected. But it also allow you to integrate
 * the button with the properties of your object (if you have the PropertyEditor running).
 */
public interface IFlatToolbarButton {

	/**
	 * Invoked when the button is selected by a user.
	 * 
	 * @param button
	 *        that was selected.
	 */
	public void onSelected(FlatToolbarButton button);

	/**
	 * Override this method if you want to build integration code with the {@link PropertyEditorWidget} in your
	 * application.
	 * 
	 * @param button
	 *        for which to return the integration instance.
	 * @return an instance of a {@link IFlatToolbarButtonIntegration}, the same instance can be returned every time.
	 */
	public default IFlatToolbarButtonIntegration getIntegration(final FlatToolbarButton button) {
		// Returning null means the button has no property editor integration.
		return null;
	}
}
