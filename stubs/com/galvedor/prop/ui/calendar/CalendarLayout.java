// Stand-in for the runtime library type com.galvedor.prop.ui.calendar.CalendarLayout (no registry serves it).
package com.galvedor.prop.ui.calendar;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;

/**
 * The layout manager of Calendar layout: places the components by their CalendarData.
 */
public class CalendarLayout extends LayoutMgr<CalendarData> {

	public CalendarLayout() {
		super();
	}

	public CalendarLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public CalendarData createDefaultLayoutProp(UIComp comp) {
		return new CalendarData(Atom.LAYOUT);
	}
}
