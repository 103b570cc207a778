/*
 * Edits a themes property as text, with a theme chooser as the other way in. `create` lays out the
 * "more" button beside the text field. `onMore` opens `ThemesDialog` on the current value and
 * writes the chosen themes back as text. Typed text is parsed by `GThemes.from` and shown again
 * through `dataToString`.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.ThemesDialog;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.ThemesProp;

/**
 * Editor for themes in their text form (e.g. "desktop:flat;mobile:*"), offering a text field and the
 * theme chooser.
 */
public class ThemesPropEditor extends BaseEditor<ThemesProp, GThemes>
{
	@Override
	protected void create()
	{
		createGridLayout(2, 0);
		createMoreButton("Display the theme chooser");
		createText();
	}

	@Override
	public void onMore()
	{
		// The dialog lets the user edit only when the property is not read-only; a null result, as
		// on cancel, leaves the input untouched.
		final GThemes themes = new ThemesDialog(parent.getShell(), getCurrentValue(), !isPropReadOnly(), null).open();
		if (themes != null)
			setInput(themes.dataToString());
	}

	@Override
	protected String getToolTipText()
	{
		return "Enter the themes as e.g. \"desktop:flat;mobile:*\" (\"*\" for all themes of a kind)";
	}

	@Override
	public GThemes getDefaultValue()
	{
		return null;
	}

	@Override
	protected GThemes getValue(String input) throws Exception
	{
		return GThemes.from(input);
	}

	@Override
	public String formatValue(GThemes value)
	{
		return value.dataToString();
	}
}
