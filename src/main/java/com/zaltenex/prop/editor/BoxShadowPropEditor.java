/*
 * Edits a CSS box-shadow string in a text field, with a button that opens a designer dialog. Typed
 * text is checked by BoxShadowValidator in getValue, which either returns the rebuilt CSS form or
 * throws with a single message, and formatValue uses the same path to normalize stored values.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.BoxShadowDialog;
import com.galvedor.prop.StringProp;

public class BoxShadowPropEditor extends BaseEditor<StringProp, String>
{
	@Override
	protected void create()
	{
		createGridLayout(2, 0);
		createMoreButton("Display Box Shadow designer");
		createText();
	}

	@Override
	public void onMore()
	{
		final BoxShadowDialog dlg = new BoxShadowDialog(parent.getShell(), getCurrentInput());
		final String newValue = dlg.open();
		// A null result from the dialog leaves the input as it was.
		if (newValue != null)
			setInput(newValue);
	}

	@Override
	protected String getToolTipText()
	{
		return "Enter a string with parameters separated by spaces:"
			+ "\n - [inset]   (optional text)"
			+ "\n - horizontal-offset-unit"
			+ "\n - vertical-offset-unit"
			+ "\n - blur-radius-unit"
			+ "\n - spread-radius-unit"
			+ "\n - color (RGBA)";
	} // getToolTipText

	@Override
	public String getDefaultValue()
	{
		return "";
	}

	@Override
	protected String getValue(String newValue) throws Exception
	{
		// Empty text yields null rather than an error.
		if (newValue.isEmpty())
			return null;
		final BoxShadowValidator validator = new BoxShadowValidator(newValue);
		String err = validator.error;
		// Parse errors from the validator take precedence; otherwise too many parameters is
		// reported, then a missing horizontal offset, then a missing vertical offset.
		if (err == null && validator.tooManyParams)
			err = "Too many parameters entered, only 5 or 6 should be specified";
		else if (err == null)
			if (validator.horz == null)
				err = "Horizontal offset not specified";
			else if (validator.vert == null)
				err = "Vertical offset not specified";
		if (err == null)
			return validator.getCSSValue();
		throw new Exception(err);
	} // getValue

	@Override
	public String formatValue(final String value)
	{
		try
		{
			// Valid text comes back in its rebuilt form; text that fails validation is shown
			// trimmed as entered.
			return getValue(value.trim());
		}
		catch (final Exception e)
		{
			return value.trim();
		}
	} // formatValue
} // BoxShadowPropEditor
