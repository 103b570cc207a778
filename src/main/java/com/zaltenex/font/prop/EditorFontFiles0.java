/*
 * Supplies the editable property list for a font files container. It holds one statically built
 * PropCnrEditorProperties that mixes Atom keys and plain string keys.
 */
package com.zaltenex.font.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The {@link EditorFontFiles} properties.
 */
public class EditorFontFiles0 implements IPropCnrEditorProperties
	{
	@Override
	public PropCnrEditorProperties getEditProperties(final PropCnr propCnr)
		{
		// The propCnr argument is not used, so every container receives the same shared instance.
		return (editProperties);
		}

	private static final Object[] propertyNames = new Object[]
		{
		Atom.NAME,
		Atom.DESCR,
		Atom.CACHE,
		"local",
		Atom.STYLE,
		Atom.WEIGHT,
		Atom.RANGE,
		"add",
			"$fontFace"
		};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupFont, propertyNames);
	}
