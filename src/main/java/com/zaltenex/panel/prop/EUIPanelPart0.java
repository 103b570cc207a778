/*
 * Holds the panel part's transfer list and builds its editor properties once, at class load, from
 * that list and Activator.setupPanel.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIPanelPart0 extends EUIComp0 {
	static final Object []				transferProps = {
		"$", "%extends", "%extendsPrivate", "%extendsFinal", Atom.DESCR, Atom.THEMES,
		Atom.CLASS, Atom.VIRTUALSPACE, "vsSF", Atom.CSS_CLASSNAME, "cx=panelPartCX", "cy=panelPartCY", "defaultTextTable"
	};

	/**
	 * One shared instance returned to every caller.
	 */
	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}
}
