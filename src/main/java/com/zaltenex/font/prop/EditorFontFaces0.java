/*
 * Supplies the editor properties for font faces nodes: one shared PropCnrEditorProperties built
 * from the font setup with only the description key, returned whatever container is passed.
 */
package com.zaltenex.font.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorFontFaces0
implements IPropCnrEditorProperties
{
	/** Properties allowing to set from file as prop node.
	 */
	private static final Object[] propertyKeys =
	{
		Atom.DESCR,
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupFont, propertyKeys);

	@Override
	public PropCnrEditorProperties getEditProperties( final PropCnr cnr )
	{
		return editProperties;
	}
}
