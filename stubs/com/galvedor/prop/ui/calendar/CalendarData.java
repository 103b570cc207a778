// Stand-in for the runtime library type com.galvedor.prop.ui.calendar.CalendarData (no registry serves it).
package com.galvedor.prop.ui.calendar;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutProp;

/**
 * The layout data of a component in a CalendarLayout.
 */
public class CalendarData extends LayoutProp {

	public CalendarData() {
		super();
	}

	public CalendarData(Atom name) {
		super(name);
	}

}
