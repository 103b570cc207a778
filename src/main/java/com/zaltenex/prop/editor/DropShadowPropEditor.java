/*
 * Edits a drop-shadow string either as text or through a designer dialog opened by the more button
 * or by a double-click. Typed text is checked with DropShadowValidator and stored in the form
 * rebuilt by getCSSValue. formatValue shows that rebuilt form when the text is valid and the
 * trimmed text otherwise.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.DropShadowDialog;
import com.galvedor.prop.StringProp;

import org.eclipse.swt.widgets.Event;

public class DropShadowPropEditor extends BaseEditor<StringProp, String> {

	/**
	 * Hook to create the editor controls
	 */
	@Override
	protected void create() {
		createGridLayout(2, 0);
		createMoreButton("Display Drop Shadow designer");
		createText();
	}

	@Override
	protected void onDoubleClick(Event e) {
		e.doit = false;
		onMore();
	}

	/**
	 * Opens the Drop Shadow designer dialog and sets its result as the input.
	 */
	@Override
	public void onMore() {
		DropShadowDialog dialog = new DropShadowDialog(parent.getShell(), getCurrentInput());
		String result = dialog.open();
		if (result != null) {
			setInput(result);
		}
	}

	@Override
	protected String getToolTipText() {
		return "Enter a string with 4 parameters separated by spaces:\n" + " - horizontal-offset-unit\n" + " - vertical-offset-unit\n"
				+ " - blur-size-unit\n" + " - color (RGBA)";
	}

	@Override
	public String getDefaultValue() {
		return "";
	}

	@Override
	protected String getValue(String inputValue) throws Exception {
		// Empty input gives null rather than an error.
		if (inputValue.isEmpty()) {
			return null;
		}
		DropShadowValidator parser = new DropShadowValidator(inputValue);
		String error = parser.error;
		// Parse errors take precedence over the too-many check. Only the two offsets are required,
		// so a missing blur or color is accepted.
		if (error == null && parser.tooManyParams) {
			error = "Too many parameters entered, only 4 should be specified";
		} else if (error == null) {
			if (parser.horz == null) {
				error = "Horizontal offset not specified";
			} else if (parser.vert == null) {
				error = "Vertical offset not specified";
			}
		}
		if (error == null) {
			return parser.getCSSValue();
		} else {
			throw new Exception(error);
		}
	}

	@Override
	public String formatValue(String value) {
		try {
			// Formatting reuses validation, so blank text formats as null and invalid text falls
			// back to the trimmed input.
			return getValue(value.trim());
		} catch (Exception e) {
		}
		return value.trim();
	}

}
