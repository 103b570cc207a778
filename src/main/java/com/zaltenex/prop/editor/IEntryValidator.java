package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

/**
 * Client-side check of a typed entry; options come from the editor definition and their format is
 * chosen by each validator, e.g. IntRange reads "min:max".
 */
public interface IEntryValidator {

	/**
	 * Perform client-side validation on the specified value entry. The options array contains text
	 * which is specific to this validator.
	 * @param controller
	 * @param info
	 * @param cnrs
	 * @param value
	 * @param options
	 * @return null if OK, or an error message
	 */
	String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String value, String[] options);

	/**
	 * Return the text which helps the user to enter a valid value
	 * @param controller
	 * @param info
	 * @param cnrs
	 * @param options
	 * @return String explaining the allowed formatting for the associated editor, or null if not applicable
	 */
	String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String[] options);

}
