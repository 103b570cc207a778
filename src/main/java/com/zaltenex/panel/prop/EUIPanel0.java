/*
 * Holds the full-page panel's transfer list of Atom constants and strings, and builds its editor
 * properties once from that list and Activator.setupPanel.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIPanel0 extends EUIComp0 {
	static final Object []				transferProps = {
		"$", "%extends", "%extendsPrivate", "%extendsFinal", Atom.DESCR, Atom.THEMES,
		Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.VIRTUALSPACE, Atom.PRIMARY, Atom.SELECTOR, "vsSF", "vsBack", Atom.CLASS,
		"$OnUIConnect", "$OnUICreate", "$OnUIDestroy", "$OnUIBack", "$OnUIFocus", "$OnUISelection", "$OnUITextChange", "$OnUIValueChange",
		Atom.ENABLED, Atom.CSS_CLASSNAME, "form=formContainer", "warnEmpty", "defaultTextTable"
	};

	/**
	 * Built once when the class loads and returned to every caller, so all callers share one
	 * properties object.
	 */
	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}
}
