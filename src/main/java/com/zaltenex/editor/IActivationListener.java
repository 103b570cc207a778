package com.zaltenex.editor;

/**
 * Callback for a part that tracks activation, state updates and closing.
 */
public interface IActivationListener
{
	void updateStates();

	/** Called when the part is activated. */
	void onActivated(boolean activated);

	void onClose();

	boolean isDisposed();
}
