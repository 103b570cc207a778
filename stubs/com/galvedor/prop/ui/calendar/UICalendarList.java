// Stand-in for the runtime library type com.galvedor.prop.ui.calendar.UICalendarList (no registry serves it).
package com.galvedor.prop.ui.calendar;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIContainer;

/**
 * A calendar listing its events.
 */
public class UICalendarList extends UIContainer {

	public UICalendarList() {
		super();
	}

	public UICalendarList(Atom name) {
		super(name);
	}

}
