// Stand-in for the runtime library type com.galvedor.prop.ui.UIDialog (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;

/**
 * A dialog panel.
 */
public class UIDialog extends UIPanelBase {

	public UIDialog() {
		super();
	}

	public UIDialog(Atom name) {
		super(name);
	}

	/**
	 * Adds the styles of the client area too.
	 */
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(createClientStyles());
	}

	/**
	 * @return the styles of the client area of a new dialog.
	 */
	protected Styles createClientStyles() {
		return new Styles(Atom.CLIENT_STYLES);
	}

}
