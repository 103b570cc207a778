/*
 * Defines one editor property list for list groups, built once from groupProps and returned for
 * every group, whatever PropCnr is passed.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EMLGroup0 implements IPropCnrEditorProperties
{
	/**
	 * Must stay declared before groupEditProps so that it is already initialized when that list is
	 * built.
	 */
	static final Object[] groupProps = 
		{ 
			"$",
			Atom.DESCR,
			Atom.CONTEXT_MENU_REF,
			"spc=mlistGroup_spc",
			"$text=mlistGroup_text",
			"hide=mlistGroup_hide",
			"useCP=mlistGroup_useCP",
			"$type=mlistGroup_type",
			"$vsTable=mlistGroup_vsTable",
			"$class=mlistGroup_contentProvider",
			"iconProvider=mlistGroup_iconProvider",
			Atom.ENABLED,
			Atom.READONLY,
			Atom.VISIBLE,
			Atom.CSS_CLASSNAME
		};
	
	private final static PropCnrEditorProperties groupEditProps = new PropCnrEditorProperties(Activator.setupPanel, groupProps);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr)
	{
		return groupEditProps;
	}
}
