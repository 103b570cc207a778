/*
 * Applies the application's bold font to a styled-string segment; the font is fetched once per
 * styler, and the viewer argument is ignored.
 */
package com.galvedor.swt;

import com.zaltenex.ApplicationUI;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.TextStyle;

public class BoldFontStyler extends StyledString.Styler
{
	private final Font boldFont = ApplicationUI.getInstance().getBoldFont();

	public BoldFontStyler(Viewer viewer)
	{
	}

	@Override
	public void applyStyles(TextStyle textStyle)
	{
		textStyle.font = boldFont;
	}

}
