package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;
import com.galvedor.prop.PropCnr;

/**
 * Specialized validator which allows valid CSS font sizes,
 * according to the GUnit parser, e.g.:
 * 12pt, 2em, 3ex, 120%, 4vw, 5vh, or 6px.
 */
public class FontSizeVerifier implements IEntryValidator
{
	@Override
	public String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, final String text, final String[] params)
	{
		try 
		{
			// Only the parse result matters: it throws for bad input and the value is dropped.
			GUnit.createCSSGUnit(text, params);
			return null;
		}
		catch (GUnitException e) 
		{
			// The parser message is shown to the user as the reason.
			return e.getMessage();
		}
	}

	@Override
	public String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, final String[] params)
	{
		return "A font size as a CSS value.\nExpressions are not supported.\nThe units supported are: px, pt, em, ex, %, vw, vh";
	}
}
