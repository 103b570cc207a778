/*
 * Supplies fixed editor properties for absolute layout containers. The setup entries, written as
 * name=key pairs plus the scroll atoms, build one shared PropCnrEditorProperties that is returned
 * for any container, and EAbsoluteLayout also returns setup as its transfer properties.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EAbsoluteLayout0 implements IPropCnrEditorProperties
{
	public EAbsoluteLayout0()
	{ }

	@Override
	public PropCnrEditorProperties getEditProperties( PropCnr propCnr )
	{ return editProperties; }

	public final static Object[] setup =
	{
		"px=absPadX",															// Padding X
		"py=absPadY",															// Padding Y
		"mx=absCXMin",															// Min width
		"my=absCYMin",															// Min height
		Atom.HSCROLL,
		Atom.VSCROLL,
	};

	private final static PropCnrEditorProperties editProperties = new PropCnrEditorProperties( Activator.setupPanel, setup );
}
