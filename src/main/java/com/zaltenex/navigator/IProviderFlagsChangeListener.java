package com.zaltenex.navigator;

/**
 * Implemented by elements listening to changes of the navigator flags.
 *
 */
public interface IProviderFlagsChangeListener {
	/**
	 * Changed flags.
	 *
	 * @param someFlags the new flags, e.g. {@link INavigatorPresentation#FLAGS_NORMAL} or
	 *            {@link INavigatorPresentation#FLAGS_ONLY_FOLDERS}
	 */
	public void onNewFlags(int someFlags);
}
