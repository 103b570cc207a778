/*
 * Declares the swap container's transfer property list and wraps it once in a shared
 * PropCnrEditorProperties for the setup panel.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUISwapContainer0 extends EUIComp0 {

	/**
	 * Package-private so that EUISwapContainer.getTransferProps can return it. Entries are Atom
	 * constants, bare keys, or "key=other" pairs.
	 */
	final static Object[] transferProps = new Object[] {
			"$",
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",
			Atom.TITLE,
			Atom.TOOLTIP,
			Atom.MESSAGE,

			"vsSF",

			"$OnUICreate",
			"$OnUIDestroy",
			"$OnUIFocus",
			"$OnUISelection",

			"view=openView",

			Atom.ENABLED,
			Atom.VISIBLE,

			Atom.CSS_CLASSNAME,

			"user=swapUser",
			"autoHistory",

			"auto=autoSwap",
			"pgInd=svPageIndicator",
			"pgIndS=svPageIndicatorStyle",
			"trans=swapTransition",
			"dir=swapDir",
			"rand=randTransition",
			"lock=lockTransition",
			"warnEmpty"
	};

	/**
	 * Built once when the class loads and shared by every instance.
	 */
	private final static PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(
			Activator.setupPanel,
			transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}
}
