package com.zaltenex.swt;

import com.galvedor.swt.widget.IZ_CCombo;

import org.eclipse.swt.widgets.Composite;

/**
 * The plain drop-down combo of the IIZI editors: an {@link IZ_CCombo}, whose colours set in code
 * win over those of the CSS engine.
 */
public class IzCCombo0 extends IZ_CCombo {

	public IzCCombo0(Composite parent, int style) {
		// Adds nothing to IZ_CCombo; the style is passed on unchanged.
		super(parent, style);
	}
}
