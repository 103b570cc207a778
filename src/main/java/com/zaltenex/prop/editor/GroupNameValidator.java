/*
 * Accepts a non-empty group name made only of ASCII letters, digits and the characters ". _ : -",
 * returning an error message or null when the name is valid.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

public class GroupNameValidator implements IEntryValidator
{
	@Override
	public String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String text, String[] params)
	{
		int len = text.length();
		if ((len > 0))
		{
			char c;
			// Scans from the last character back; lowercasing lets one range cover both letter
			// cases, so "Group_1" passes while "my group" fails on the space.
			while (--len >= 0)
			{
				c = Character.toLowerCase(text.charAt(len));
				if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c == '.') || (c == '_') || (c == ':') || (c == '-')))
				{
					return "Valid characters are 0-9, A-Z, a-z or \".-_:\"";
				}
			}
		} 
		else
		{
			return "Group name cannot be empty";
		}

		return null;
	}

	@Override
	public String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String[] params)
	{
		return "a group name for the radio button.\nAll buttons with the same name are grouped together.";
	}
}
