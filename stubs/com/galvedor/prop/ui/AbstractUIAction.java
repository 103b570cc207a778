// Stand-in for the runtime library type com.galvedor.prop.ui.AbstractUIAction (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSComponent;

/**
 * A component the user acts on (button, image, menu item): besides its action it can name the
 * VirtualSpace component that gets the focus when it is used.
 */
public class AbstractUIAction extends UIComp {

	/** Name of the reference to the VirtualSpace component getting the focus. */
	public static final Atom VS_FOCUS_ATOM = Atom.get("vsFocus");

	public AbstractUIAction() {
	}

	public AbstractUIAction(Atom atom) {
		super(atom);
	}

	/**
	 * @return the VirtualSpace component getting the focus when the component is used, or null.
	 */
	public VSComponent getVSFocusComponent() {
		return getVSTarget(VS_FOCUS_ATOM.getAtomName()) instanceof VSComponent c ? c : null;
	}

}
