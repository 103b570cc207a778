/*
 * Holds the property list that title panes transfer and wraps it in one static
 * PropCnrEditorProperties that every instance returns from getComponentEditProperties.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUITitlePane0 extends EUIComp0 {

	final static Object[] transferProps = {
			"$", "%extends", "%extendsPrivate", "%extendsFinal", "$title=$ksText", 
			Atom.TOOLTIP, Atom.MESSAGE, Atom.CONTEXT_MENU_REF, "vsSF", 
			"$OnUICreate", "$OnUIDestroy", "$OnUIFocus", "$OnUISelection",
			"$OnUITextChange", 
			"open=titlePaneOpen", Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME, 
			"collapsable=titlePaneCollapsable", "duration=titlePaneDuration", 
			"warnEmpty"};

	/**
	 * Built once from Activator.setupPanel and transferProps, so it reflects the array's contents
	 * when the class is loaded.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}
}
