// Stand-in for the runtime library type com.galvedor.prop.ui.UICalendar (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A calendar.
 */
public class UICalendar extends UIComp implements IUIContextMenuOwner {

	public UICalendar() {
		super();
	}

	public UICalendar(Atom name) {
		super(name);
	}

}
