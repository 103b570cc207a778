package com.zaltenex.validator;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Validates the value of one control: the checks selected by its type flags, an optional atom
 * name check, then an optional callback. The result is shown as a decoration on the control and
 * reported to the {@link ValidatorManager}, which is run again on every change of the control.
 */
public class ControlValidator implements IValidator {

	/** Message type of a missing required value; like an error it makes the input invalid. */
	public static final int REQUIRED = 4;

	/** Type flag: the (trimmed) value must not be empty, a tree must have a selection. */
	public static final int MANDATORY = 1;
	/** Type flag: the value must not contain white space. */
	public static final int NO_WHITESPACE = 4;
	/** Type flag: the value must be an integer. */
	public static final int INTEGER = 8;
	/** Type flag: the integer must lie between the minimum and the maximum. */
	public static final int RANGE = 16;
	/** Type flag: the value is trimmed before the checks and the callback. */
	public static final int TRIM = 32;

	/**
	 * Validates the value of the control after the built-in checks passed. It may set a message on
	 * the validator.
	 */
	@FunctionalInterface
	public interface ValidatorCallback {
		/**
		 * @param validator the validator, on which messages are set
		 * @param value the value of the control
		 * @return true when the value is valid
		 */
		boolean validate(ControlValidator validator, String value);
	}

	private final ValidatorManager manager;
	private final Control control;
	private Control decoratedControl;
	private ControlDecoration decoration;

	private String fieldName;
	private int type;
	private int min;
	private int max;

	private PropCnr atomContainer;
	private GProp<?> atomSelf;
	private boolean atomStripExtension;
	private boolean atomCheck;

	private ValidatorCallback callback;

	private boolean modified;
	/**
	 * valid is cleared only by a message of type ERROR or higher, and only reset sets it back.
	 */
	private boolean valid = true;
	private String message;
	private int messageType;

	public ControlValidator(ValidatorManager manager, Button button) {
		this(manager, (Control) button, 0);
	}

	public ControlValidator(ValidatorManager manager, Tree tree) {
		this(manager, (Control) tree, 0);
	}

	public ControlValidator(ValidatorManager manager, Text text) {
		this(manager, (Control) text, 0);
	}

	public ControlValidator(ValidatorManager manager, Combo combo) {
		this(manager, (Control) combo, 0);
	}

	public ControlValidator(ValidatorManager manager, Spinner spinner, int min, int max) {
		this(manager, (Control) spinner, 0);
		this.min = min;
		this.max = max;
		// The spinner takes the range, e.g. 1..65535 for a port (its own default is 0..100).
		spinner.setMaximum(max);
		spinner.setMinimum(min);
	}

	/**
	 * @param manager the manager run on changes of the control
	 * @param control the validated control
	 * @param type the type flags
	 */
	public ControlValidator(ValidatorManager manager, Control control, int type) {
		this.manager = manager;
		this.control = control;
		this.decoratedControl = control;
		this.type = type;
		// Text-like controls report typing through Modify.
		if (control instanceof Text || control instanceof Combo || control instanceof Spinner) {
			control.addListener(SWT.Modify, event -> changed());
		}
		// Buttons, trees and combos report through Selection. A combo listens to both, so one
		// change may run the manager twice.
		if (control instanceof Button || control instanceof Tree || control instanceof Combo) {
			control.addListener(SWT.Selection, event -> changed());
		}
		// The decoration lives only as long as the control.
		control.addListener(SWT.Dispose, event -> disposeDecoration());
	}

	private void changed() {
		modified = true;
		manager.validate();
	}

	/**
	 * Sets the field name used in the messages and the type flags.
	 *
	 * @param fieldName the name of the field, e.g. "Project"
	 * @param type the type flags
	 */
	public void setType(String fieldName, int type) {
		this.fieldName = fieldName;
		this.type = type;
	}

	/** Sets the type flags, keeping the field name. */
	public void setType(int type) {
		this.type = type;
	}

	/** The control that shows the decoration, by default the validated control. */
	public void setDecoratedControl(Control decoratedControl) {
		// The old decoration is disposed, so the next message creates a new one on the new
		// control.
		disposeDecoration();
		this.decoratedControl = decoratedControl;
	}

	/**
	 * Adds the check of an atom name: the value must be a valid name, and no other property of the
	 * container may have it.
	 *
	 * @param container the container of the named property, or null to check the name only
	 * @param self the property being named, which may keep its name, or null
	 * @param stripExtension true to compare with the names of the container's properties without
	 *        their file extension
	 */
	public void setAtomNameValidator(PropCnr container, GProp<?> self, boolean stripExtension) {
		this.atomCheck = true;
		this.atomContainer = container;
		this.atomSelf = self;
		this.atomStripExtension = stripExtension;
	}

	public void setValidatorCallback(ValidatorCallback callback) {
		this.callback = callback;
	}

	public void setErrorMessage(String message) {
		setMessage(message, IMessageProvider.ERROR);
	}

	public void setWarningMessage(String message) {
		setMessage(message, IMessageProvider.WARNING);
	}

	/** Sets the message of a missing required value; null gives the default text. */
	public void setRequiredMessage(String message) {
		setMessage(message != null ? message : getName() + " must be specified", REQUIRED);
	}

	private void setMessage(String message, int messageType) {
		this.message = message;
		this.messageType = message != null ? messageType : 0;
		// REQUIRED (4) is above ERROR, so it also makes the input invalid; warnings do not.
		if (message != null && messageType >= IMessageProvider.ERROR) {
			valid = false;
		}
	}

	private String getName() {
		String name = fieldName != null ? fieldName.trim() : "Value";
		// A label text such as "Project:" gives "Project".
		if (name.endsWith(":")) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	private String getValue() {
		if (control instanceof Text text) {
			return text.getText();
		}
		if (control instanceof Combo combo) {
			return combo.getText();
		}
		if (control instanceof Spinner spinner) {
			return spinner.getText();
		}
		// A button gives "true" or "false".
		if (control instanceof Button button) {
			return Boolean.toString(button.getSelection());
		}
		if (control instanceof Tree tree) {
			TreeItem[] selection = tree.getSelection();
			// A tree gives the text of its first selected item, or "" with no selection.
			return selection.length > 0 ? selection[0].getText() : "";
		}
		return "";
	}

	@Override
	public boolean hasBeenModified() {
		return modified;
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	@Override
	public void reset() {
		message = null;
		messageType = 0;
		valid = true;
	}

	@Override
	public boolean validate() {
		// A disposed control counts as valid and shows nothing.
		if (control.isDisposed()) {
			return true;
		}
		String value = getValue();
		// MANDATORY also trims, so "   " counts as empty.
		if ((type & TRIM) != 0 || (type & MANDATORY) != 0) {
			value = value.trim();
		}
		boolean ok = check(value);
		if (ok && callback != null) {
			ok = callback.validate(this, value);
		}
		// An error set since the last reset keeps the validator invalid even when this check
		// passes.
		valid = ok && valid;
		showDecoration();
		return valid;
	}

	private boolean check(String value) {
		if ((type & MANDATORY) != 0) {
			// A tree is judged by its selection count, not by the item text.
			if (control instanceof Tree tree ? tree.getSelectionCount() == 0 : value.isEmpty()) {
				setRequiredMessage(getName() + (control instanceof Tree ? " must be selected" : " must be specified"));
				return false;
			}
		}
		// An empty value skips the remaining checks; only MANDATORY reports it.
		if ((type & NO_WHITESPACE) != 0 && !value.isEmpty() && value.chars().anyMatch(Character::isWhitespace)) {
			setErrorMessage(getName() + " must not contain spaces");
			return false;
		}
		// RANGE implies the integer check. With 1..65535, "70000" fails the range, while "7a"
		// fails as not a number.
		if ((type & (INTEGER | RANGE)) != 0 && !value.isEmpty()) {
			int number;
			try {
				number = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				setErrorMessage(getName() + " must be a number");
				return false;
			}
			if ((type & RANGE) != 0 && (number < min || number > max)) {
				setErrorMessage(getName() + " must be between " + min + " and " + max);
				return false;
			}
		}
		// The atom checks also run only on a non-empty value.
		if (atomCheck && !value.isEmpty()) {
			String error = Atom.validateName(value, false);
			if (error != null) {
				setErrorMessage(getName() + " " + error);
				return false;
			}
			if (atomContainer != null) {
				for (GProp<?> prop : atomContainer.getProps()) {
					// This is an identity comparison: the property being named may keep its own
					// name.
					if (prop == atomSelf) {
						continue;
					}
					String name = prop.getPropName();
					if (atomStripExtension) {
						int dot = name.lastIndexOf('.');
						// "report.txt" compares as "report", while ".hidden" stays whole because
						// its dot is at index 0.
						if (dot > 0) {
							name = name.substring(0, dot);
						}
					}
					// Names are compared case-sensitively.
					if (name.equals(value)) {
						setErrorMessage(getName() + " \"" + value + "\" already exists");
						return false;
					}
				}
			}
		}
		return true;
	}

	private void showDecoration() {
		if (decoratedControl == null || decoratedControl.isDisposed()) {
			return;
		}
		if (message == null) {
			// Without a message the decoration is hidden but kept for reuse.
			if (decoration != null) {
				decoration.hide();
			}
			return;
		}
		String id;
		// Required and warning messages have their own images; ERROR and any other type show the
		// error image.
		switch (messageType) {
		case IMessageProvider.INFORMATION:
			id = FieldDecorationRegistry.DEC_INFORMATION;
			break;
		case IMessageProvider.WARNING:
			id = FieldDecorationRegistry.DEC_WARNING;
			break;
		case REQUIRED:
			id = FieldDecorationRegistry.DEC_REQUIRED;
			break;
		default:
			id = FieldDecorationRegistry.DEC_ERROR;
			break;
		}
		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(id);
		if (decoration == null) {
			// The decoration is created once, at the top left of the decorated control.
			decoration = new ControlDecoration(decoratedControl, SWT.LEFT | SWT.TOP);
		}
		// A decoration missing from the registry shows no image.
		decoration.setImage(fieldDecoration != null ? fieldDecoration.getImage() : null);
		decoration.setDescriptionText(message);
		decoration.show();
	}

	private void disposeDecoration() {
		if (decoration != null) {
			decoration.dispose();
			decoration = null;
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int getMessageType() {
		return messageType;
	}
}
