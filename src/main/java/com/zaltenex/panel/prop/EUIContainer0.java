/*
 * Supplies the fixed property list shown in the properties editor for a container. EUIComp0 then
 * layers alignment, layout-data and style properties on top of it, and EUIContainer returns the
 * same array as its transfer props.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIContainer0 extends EUIComp0 {
	/**
	 * Package-visible so EUIContainer.getTransferProps can share it.
	 */
	static final Object[] props = {
		"$",
		"%extends", "%extendsPrivate", "%extendsFinal", Atom.DESCR,
		Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.CONTEXT_MENU_REF,
		"vsSF",

		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUIFocus",
		"$OnUISelection",

		Atom.ENABLED,
		Atom.VISIBLE,

		Atom.CSS_CLASSNAME,
		"form=formContainer", "onclick=onclickContainer",
		"warnEmpty",
	 };

	/**
	 * Built once when the class loads and returned for every container, so Activator.setupPanel
	 * must already be set by then.
	 */
	private static final PropCnrEditorProperties editProps = new PropCnrEditorProperties(Activator.setupPanel, props);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProps;
	}

}
