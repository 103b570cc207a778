/*
 * Supplies one shared set of property-editor settings for the flexbox layout itself, built once
 * from its setup list. EFlexLayout also returns that list as its transfer properties.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EFlexLayout0 implements IPropCnrEditorProperties
{
	/**
	 * Here grow, shrink and basis map to layout-level item defaults, not to the per-item keys in
	 * EFlexData.
	 */
	public static final Object[] setup =
	{
		"dir=flexDirection", "wrap=flexWrap", "justify=flexJustifyContent", "iAlign=flexAlignItems", "cAlign=flexAlignContent",
		Atom.HSCROLL, Atom.VSCROLL,
		"grow=lflexGrow", "shrink=lflexShrink", "basis=lflexBasis"
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties( Activator.setupPanel, setup );

	@Override
	public PropCnrEditorProperties getEditProperties( PropCnr cnr )
	{
		return editProperties;
	}
}
