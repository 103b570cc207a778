/*
 * Supplies the fixed list of properties the editor offers for a single font icon: description,
 * content variants, the RTL flip flag and one style per state.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorFontIconDefinitionEditorProperties implements IPropCnrEditorProperties
{
	/**
	 * The text atom entry is built at class load as the atom's name followed by =iconContent.
	 */
	private static final Object[] propertyNames = {
		"$", Atom.DESCR, Atom.TEXT.getAtomName() + "=iconContent", "rtlContent", "selectContent", "rtlSelectContent", "flipRTL",
		"$default=iconDefault", "$rtl=iconRTL", "$disable=iconDisable", "$press=iconPress", "$select=iconSelect", 
		"$focus=iconFocus", "$hover=iconHover", "$capture=iconCapture",
	};
	
	/**
	 * Built once and shared by every container; getEditProperties ignores its argument and always
	 * returns this instance.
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
