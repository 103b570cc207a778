/*
 * Holds the transfer-property list of the list component, wrapped once in the editor properties
 * that getComponentEditProperties returns. EMList returns the same array from getTransferProps, so
 * an edit here changes both.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.EUIComp0;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EMList0 extends EUIComp0 {
	static final Object[] transferProps = { //
			"$", //
			"%extends", //
			"%extendsPrivate", //
			"%extendsFinal", //
			Atom.DESCR, //
			Atom.MESSAGE, //
			Atom.BADGE, //
			"round=mlist_round", //
			"$vscroll=mlist_vscroll", //
			"$OnUICreate", //
			"$OnUIDestroy", //
			"$OnUIFocus", //
			Atom.ENABLED, //
			Atom.VISIBLE, //
			Atom.CSS_CLASSNAME, //
			"warnEmpty" };

	private final static PropCnrEditorProperties componentEditProps = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProps;
	}
}
