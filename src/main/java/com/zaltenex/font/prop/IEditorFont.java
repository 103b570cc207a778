package com.zaltenex.font.prop;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Display and tooltip hooks that FontDesignerProp delegates to.
 */
public interface IEditorFont
	{
	/**
	 * @return the image shown for the font element.
	 */
	Image getCNImage();

	/**
	 * @return the type description of the font element.
	 */
	String getCNType();

	/**
	 * @return the text shown for the font element.
	 */
	String getCNText();

	/**
	 * Creates the tooltip of the font element.
	 * @param parent the parent.
	 * @return the created Tooltip.
	 */
	Composite createTooltip(Composite parent);
	}
