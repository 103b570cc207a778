/*
 * Holds the text field's transfer property list and the editor properties built once from it with
 * the setup panel; EUIText.getTransferProps returns this same array.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

/**
 * Properties of Text field component extended property.
 */
public class EUIText0 extends EUIComp0
{
	/**
	 * Unlike the text area list it has exp, min and max, and maps fldType to fieldType where the
	 * text area uses fieldType2.
	 */
	static final Object transferProps[] = new Object[] 
     { "$",
       "%extends",
       "%extendsPrivate",
       "%extendsFinal",
       "hint",
       Atom.TITLE,
       Atom.TOOLTIP,
       Atom.MESSAGE,
       Atom.BADGE,
       Atom.CONTEXT_MENU_REF,
       "$OnUICreate",
       "$OnUIDestroy",
       "$OnUIFocus",
       "$OnUITextChange",
       Atom.VSFIELD,
       "$text=$efText",
       Atom.ENABLED, Atom.READONLY, Atom.VISIBLE,
       Atom.CSS_CLASSNAME, "style", "dstyle",
       "exp=efExpand", "min=efMin", "max=efMax", "efAlign", "maxlen=efMaxLength", "len=efLength",
       "$charUpdate", "autoTab", "ccase", "focusSelect", "bord=efBorder", "trim", "fldType=fieldType",
     };

	/**
	 * Built at class load and shared by every instance.
	 */
	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return componentEditProperties;
	}
}
