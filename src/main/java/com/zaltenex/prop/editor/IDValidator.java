/*
 * Checks an ID by requiring exactly 39 characters, then walking its 32 hex digit positions with an
 * offset that skips the dash required after every fourth digit. It returns an error message or
 * null, and empty text passes without any checks.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

/**
 * Validates an ID of 32 hexadecimal characters in groups of 4,
 * separated by dashes. An empty ID is accepted.
 */
public class IDValidator implements IEntryValidator
{
	@Override
	public String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String text, String[] params)
	{
		int len = text.length();
		if ((len > 0))
		{
			if (len == 39) // really doesn't make sense unless 32 chars + 7 dashes (-) exist.
			{
				char c;
				int offset = 0;
				// i counts hex digits and offset counts dashes passed. At i = 4, 8, ... 28 the
				// character at i + offset must be '-', e.g. at i = 4 with offset 0 index 4 must be
				// a dash and index 5 is read instead. The last digit, i = 31 with offset 7, is
				// index 38, so the length check leaves no trailing characters.
				for (int i = 0; i < 32; i++) 
				{
					c = text.charAt(i + offset);
					
					if ((i > 0) && (i % 4 == 0))
					{
						if (c == '-')
						{
							offset++;
							c = text.charAt(i + offset);
						}
						else
						{
							return "ID must be in the form of e.g. 123a-b456-cd78-9ef0-123a-b456-cd78-9ef0";
						}
					}
					
					// Upper- and lowercase hex digits are both accepted.
					if ("0123456789ABCDEFabcdef".indexOf(c) < 0)
					{
						return "ID must be in the form of e.g. 123a-b456-cd78-9ef0-123a-b456-cd78-9ef0";
					}
				}
			}
			else
			{
				return "ID must be in the form of e.g. 123a-b456-cd78-9ef0-123a-b456-cd78-9ef0";
			}
		} 

		return null;
	}

	@Override
	public String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String[] params)
	{
		return "An ID consisting of 32 hexadecimal characters (0-9, a-f or A-F), in groups of 4, separated by a dash ('-').";
	}
}
