// Stand-in for the runtime library type com.galvedor.prop.ui.UISpinner (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.IVSColumnListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSColumnHeader;

/**
 * A spinner: steps through numbers or through the values of a VirtualSpace column.
 */
public class UISpinner extends UIComp implements IUIContextMenuOwner, IVSFieldListener, IVSColumnListener {

	public UISpinner() {
		super();
	}

	public UISpinner(Atom name) {
		super(name);
	}

	/**
	 * @return the VirtualSpace column the values of the spinner come from ("vsColumn"), or null.
	 */
	public VSColumnHeader getListDataColumn() {
		return getVSTarget("vsColumn") instanceof VSColumnHeader column ? column : null;
	}

	/**
	 * A container of the VirtualSpace component the component is connected to changed its state:
	 * nothing to do here (the client shows the state).
	 */
	@Override
	public void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
	}
}
