/*
 * Supplies one shared set of property-editor settings, built once from a fixed list of three
 * property names.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EBorderLayout0 implements IPropCnrEditorProperties
{
	public static final Object[] setup =
	{
		"bcLook", "gutters", "liveSize",
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties( Activator.setupPanel, setup );

	@Override
	public PropCnrEditorProperties getEditProperties( PropCnr cnr )
	{
		// The cnr argument is ignored, so every container gets the same instance.
		return editProperties;
	}
}
