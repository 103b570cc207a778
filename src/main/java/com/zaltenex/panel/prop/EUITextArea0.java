/*
 * Holds the text area's transfer property list and the editor properties built once from it with
 * the setup panel; EUITextArea.getTransferProps returns this same array.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

/**
 * Properties of Text area component extended property.
 */
public class EUITextArea0 extends EUIComp0
{
	/**
	 * Unlike the text field list it has expandable, rows and dRows, and maps fldType to fieldType2
	 * rather than fieldType.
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
       Atom.CSS_CLASSNAME, "efAlign", "expandable", "maxlen=efMaxLength", "rows", "dRows=designRows", "len=efLength",
       "$charUpdate", "autoTab", "ccase", "focusSelect", "bord=efBorder", "trim", "fldType=fieldType2",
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
