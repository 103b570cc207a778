/*
 * Declares the spinner's transfer property list and wraps it once in a shared
 * PropCnrEditorProperties for the setup panel, which getComponentEditProperties returns.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUISpinner0 extends EUIComp0 {
	/**
	 * Package-private so that EUISpinner.getTransferProps can return it. Entries are either Atom
	 * constants, bare keys, or "key=other" pairs.
	 */
	final static Object[] transferProps = new Object[] {
			"$",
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
			"$OnUIValueChange",
			"$OnUISelection",

			Atom.VSFIELD,

			"$text=$efText",
			"selRow",
			"min=spinMin",
			"max=spinMax",
			"step=spinStep",

			"$null=nullable",
			"vsfSel",
			"vsColumn",
			"vsTableSel",

			"selColumnX",
			"sort=lstSort",
			"html=lstHTML",

			Atom.ENABLED,
			Atom.READONLY,
			Atom.VISIBLE,

			Atom.CSS_CLASSNAME,

			"spin",
			"edit=efEditable",
			"efAlign",
			"len=efLength",
			"maxlen=efMaxLength",
			"$charUpdate",
			"autoTab",
			"bord=efBorder",
			"arrows",
			"trim",

			"fldType=fieldType",

	};

	/**
	 * Built once when the class loads from the same array, so all instances share it.
	 */
	private final static PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(
			Activator.setupPanel,
			transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}
}
