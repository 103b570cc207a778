/*
 * Supplies the fixed property list the editor offers for a font icons container: its description
 * and one style per state, without a single icon's content entries.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorFontIconsDefinitionEditorProperties implements IPropCnrEditorProperties
{
	/**
	 * The same state style entries, in the same order, as for a single icon.
	 */
	private static final Object[] propertyNames = {
		Atom.DESCR, "$default=iconDefault", "$rtl=iconRTL", "$disable=iconDisable", "$press=iconPress", 
		"$select=iconSelect", "$focus=iconFocus", "$hover=iconHover", "$capture=iconCapture"
	};
	
	/**
	 * Built once and returned for every container, whatever the argument.
	 */
	private static final PropCnrEditorProperties editorProperties = 
			new PropCnrEditorProperties(Activator.setupImage, propertyNames);


	/*!
	 *********************************************************************************************
	 * IPropCnrEditorProperties
	 ********************************************************************************************* 
	 */

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {  return editorProperties;  }
}
