/*
 * Holds the panel part container's transfer list and builds its editor properties once, at class
 * load, from that list and Activator.setupPanel.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIPanelPartCnr0 extends EUIComp0 {
	static final Object []				transferProps = {
		"$", "%extends", "%extendsPrivate", "%extendsFinal", Atom.TITLE, Atom.TOOLTIP,
		Atom.MESSAGE, "$OnUICreate", "$OnUIDestroy", "$OnUIFocus", Atom.ENABLED, Atom.VISIBLE, "$ref=panelPartReference", Atom.CSS_CLASSNAME,
		"warnEmpty"
	};

	/**
	 * Created once and shared by every caller.
	 */
	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}
}
