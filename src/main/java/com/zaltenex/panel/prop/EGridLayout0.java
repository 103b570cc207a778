/*
 * Holds the editor property setup for a grid layout: column count, same width/height flags,
 * spacing, minimum grid sizes and both scroll atoms. It builds this once as a static
 * PropCnrEditorProperties for the panel.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EGridLayout0 implements IPropCnrEditorProperties
{
	public EGridLayout0()
	{
	}

	public static final Object[] setup = new Object[]
	{
		"columnCount",
		"sameWidth",
		"sameHeight",
		"hspace",
		"vspace",
		"mx=gridCXMin",
		"my=gridCYMin",
		Atom.HSCROLL,
		Atom.VSCROLL
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, setup);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr)
	{
		// The container argument is ignored; every caller gets the same shared instance.
		return editProperties;
	}

}
