// Stand-in for the runtime library type com.galvedor.prop.ui.calendar.CalendarEvent (no registry serves it).
package com.galvedor.prop.ui.calendar;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;

/**
 * An event shown in a calendar list.
 */
public class CalendarEvent extends UIComp {

	public CalendarEvent() {
		super();
	}

	public CalendarEvent(Atom name) {
		super(name);
	}

}
