/*
 * Holds the editor property setup for a list layout, which is only the vertical scroll entry. It
 * is built once as a static PropCnrEditorProperties for the panel.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EListLayout0 implements IPropCnrEditorProperties
{
	public EListLayout0()
	{
	}

	public static final Object[] setup = new Object[]
	{
		"$vscroll"
	};

	/**
	 * Built once and returned for every container, since getEditProperties ignores its argument.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, EListLayout0.setup);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr)
	{
		return editProperties;
	}

}
