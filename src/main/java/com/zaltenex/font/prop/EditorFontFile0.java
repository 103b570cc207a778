/*
 * Supplies the editor properties for font file nodes: a single shared PropCnrEditorProperties
 * built from the font setup with the file name, format and query keys, returned whatever container
 * is passed.
 */
package com.zaltenex.font.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorFontFile0
implements IPropCnrEditorProperties
{
	/** Properties allowing to set from file as prop node.
	 */
	private static final Object[] propertyKeys =
	{
		Atom.FILENAME,
		"format",
		"query",
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupFont, propertyKeys);

	@Override
	public PropCnrEditorProperties getEditProperties( final PropCnr cnr )
	{
		return editProperties;
	}
}
