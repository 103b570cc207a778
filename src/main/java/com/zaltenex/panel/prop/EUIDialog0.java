/*
 * Holds the dialog's transferable property list, grouped from essentials through event hooks and
 * styles to dialog-specific entries. It also holds the editor properties built from that list for
 * the setup panel.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIDialog0 extends EUIComp0
{
	static final Object[] transferProps =
	{
	// 0 GProp Essentials a
	"$", "%extends", "%extendsPrivate", "%extendsFinal", Atom.DESCR, Atom.THEMES,
	// 1 GProp UI Essentials b
	"$text=dialogText", Atom.TITLE, Atom.MESSAGE, Atom.CONTEXT_MENU_REF, Atom.VIRTUALSPACE, Atom.PRIMARY, Atom.SELECTOR, "vsSF", "vsBack=dialogBack",
			Atom.CLASS,
			// 2 GProp UI Event Hooks c
			"$OnUIConnect", "$OnUICreate", "$OnUIDestroy", "$OnUIBack", "$OnUIFocus", "$OnUISelection", "$OnUITextChange", "$OnUIValueChange",
			// 3 GProp UI Styles d
			"x=dlg_x", "y=dlg_y", "cx=inner_cx", "cy=inner_cy", Atom.CSS_CLASSNAME, "moveable", "closeable",
			// 4 Dialog specific props e
			"warnEmpty", "defaultTextTable"

	};

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return componentEditProps;
	}

	/**
	 * Declared after transferProps because static fields initialise in textual order. Moved above
	 * it, this constructor would receive null.
	 */
	private final static PropCnrEditorProperties	componentEditProps	= new PropCnrEditorProperties( Activator.setupPanel, transferProps );
}
