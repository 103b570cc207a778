package com.zaltenex.validator;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Class that manages a list of {@link IValidator}'s. It implements also the visualization of the validation results
 * in combination with an {@link IValidationMessage} implementation.
 */
public class ValidatorManager {

	private final ArrayList<IValidator>	validators	= new ArrayList<IValidator>();

	private String						defaultMessage;

	private final IValidationMessage	messageHandler;

	/**
	 * Starting below any real type makes the first validate() call always differ, so the message
	 * is pushed to the handler at least once.
	 */
	private int							lastMessageType	= Integer.MIN_VALUE;

	private String						lastMessage;



	public ValidatorManager(IValidationMessage messageHandler) {
		this(messageHandler, null);
	}



	public ValidatorManager(IValidationMessage messageHandler, String defaultMessage) {
		this.messageHandler = messageHandler;
		this.defaultMessage = defaultMessage;
	}



	public boolean hasBeenModified() {
		for (IValidator validator : validators) {
			if (validator.hasBeenModified())
				return true;
		}
		return false;
	}



	public void resetModified() {
		for (IValidator validator : validators) {
			validator.setModified(false);
		}
	}



	/**
	 * Reads the result stored by the last validate() and does not run the validators again. It is
	 * true before any validation and when only the default message is shown, since that always
	 * carries type 0.
	 */
	public boolean isValidAndComplete() {
		// Message types of 3 and above make the input invalid
		if (lastMessage != null && lastMessageType >= 3) {
			return false;
		}
		return true;
	}



	/**
	 * Runs the validation for all validators that were added to this manager.
	 * @return <code>true</code> if there is no error, and <code>false</code> if something is invalid.
	 */
	public boolean validate() {

		// First, let's reset each validator
		for (IValidator validator : validators)
			validator.reset();

		for (IValidator validator : validators)
			validator.validate();

		String message = null;
		int messageType = 0;
		// The first non-null message is kept as is. Any second one replaces the text with a
		// generic summary and keeps the highest type seen, e.g. types 1 and 4 give type 4.
		for (IValidator validator : validators) {
			String thisMessage = validator.getMessage();
			int thisType = validator.getMessageType();
			if (thisMessage != null) {
				if (message != null) {
					message = "Multiple input problems";
					messageType = Math.max(messageType, thisType);
				}
				else {
					message = thisMessage;
					messageType = thisType;
				}
			}
		}

		// Validity is decided before the default message is substituted, so the default message
		// can never make the input invalid.
		boolean valid = message == null || messageType < 3;
		if (message == null) {
			message = defaultMessage;
		}

		if (lastMessageType != messageType || (message != null ? !message.equals(lastMessage) : lastMessage != null)) {
			// Stored so that isValidAndComplete() can answer without running the validators again.
			lastMessage = message;
			lastMessageType = messageType;
			messageHandler.setMessage(message, messageType);
		}

		// Called on every run, even when the message shown did not change.
		messageHandler.onValidate(valid);

		return valid;
	}



	public void add(IValidator validator) {
		validators.add(validator);
	}



	public ControlValidator newValidator(Button button) {
		ControlValidator validator = new ControlValidator(this, button);
		validators.add(validator);
		return validator;
	}



	public ControlValidator newValidator(Tree tree, String fieldName, boolean mandatory) {
		ControlValidator validator = new ControlValidator(this, tree);
		validators.add(validator);
		validator.setType(fieldName, mandatory ? 1 : 0);
		return validator;
	}



	public ControlValidator newValidator(Text field, String fieldName, boolean mandatory) {
		ControlValidator validator = new ControlValidator(this, field);
		validators.add(validator);
		validator.setType(fieldName, mandatory ? 1 : 0);
		return validator;
	}



	public ControlValidator newValidator(Combo field, String fieldName, boolean mandatory) {
		ControlValidator validator = new ControlValidator(this, field);
		validators.add(validator);
		validator.setType(fieldName, mandatory ? 1 : 0);
		return validator;
	}



	/**
	 * Creates a customizable validator for the given control.
	 * @param field is the {@link Control} to be validated.
	 * @param mandatoryDetails the validation flags passed to the validator.
	 * @return the newly created {@link ControlValidator} instance.
	 */
	public ControlValidator newManualValidator(Control field, int mandatoryDetails) {
		ControlValidator validator = new ControlValidator(this, field, mandatoryDetails);
		validators.add(validator);
		return validator;
	}



	public ControlValidator newValidator(Spinner field, String fieldName, int min, int max, int value, int maxTextLength) {
		field.setTextLimit(maxTextLength);
		ControlValidator validator = new ControlValidator(this, field, min, max);
		validators.add(validator);
		validator.setType(fieldName, 25);
		field.setSelection(value);
		return validator;
	}

}
