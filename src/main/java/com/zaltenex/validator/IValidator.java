package com.zaltenex.validator;

/**
 * A validator managed by a {@link ValidatorManager}.
 */
public interface IValidator {

	/** True when the validated input was changed since the last {@link #setModified(boolean)}. */
	boolean hasBeenModified();

	/**
	 * Marks the input as changed or unchanged; false starts a new round for hasBeenModified().
	 */
	void setModified(boolean modified);

	/** Clears the message of the previous validation. */
	void reset();

	/**
	 * Validates the input, leaving the result in {@link #getMessage()} and
	 * {@link #getMessageType()}.
	 *
	 * @return true when the input is valid
	 */
	boolean validate();

	/** The message of the last validation, or null when there is none. */
	String getMessage();

	/** The type of the message of the last validation (see {@link IValidationMessage}). */
	int getMessageType();
}
