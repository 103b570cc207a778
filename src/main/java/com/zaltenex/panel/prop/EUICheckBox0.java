/*
 * Holds the property entry list for the checkbox editor and wraps it once in a static
 * PropCnrEditorProperties that getComponentEditProperties returns.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

/**
 * Prop tree container <code>EUICheckBox0</code> describes tree layout of the <code>EUICheckBox</code> Edit Properties.
 */
public class EUICheckBox0 extends EUIComp0 {

	/**
	 * Package-private so EUICheckBox can return it from getTransferProps; it must stay declared
	 * above editProperties, whose static initializer reads it.
	 */
	static final Object[] editorPropNames = new Object[] {
			
			// Standard start
			"$",
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",
			
			Atom.TITLE,
			Atom.TOOLTIP,
			Atom.MESSAGE,

			Atom.BADGE,
			Atom.CONTEXT_MENU_REF,
			
			"$OnUICreate",
			"$OnUIDestroy",
			"$OnUIFocus",
			"$OnUISelection",
			
			Atom.VSFIELD,
			"checkedValue",
			"uncheckedValue",
			"checkNoMatch",

			Atom.ENABLED,
			Atom.READONLY,
			Atom.VISIBLE,
			"checked",
			
			Atom.CSS_CLASSNAME,
	};
	
	private static final PropCnrEditorProperties editProperties =
		new PropCnrEditorProperties(Activator.setupPanel, editorPropNames);
	
	public EUICheckBox0() {
	}

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
