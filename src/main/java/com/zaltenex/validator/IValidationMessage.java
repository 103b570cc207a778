package com.zaltenex.validator;

/**
 * Shows the message of a {@link ValidatorManager} and learns whether the input is valid.
 * <p>
 * Message types are those of {@link org.eclipse.jface.dialogs.IMessageProvider}: 0 none, 1
 * information, 2 warning, 3 error; {@link ControlValidator#REQUIRED} (4) is a missing required
 * value. Types of 3 and above make the input invalid.
 */
public interface IValidationMessage {

	/**
	 * Shows the message, or clears it when null.
	 *
	 * @param message the message, or null
	 * @param messageType the message type
	 */
	void setMessage(String message, int messageType);

	/**
	 * Called after every validation.
	 *
	 * @param valid true when no message of type 3 or above is present
	 */
	void onValidate(boolean valid);
}
