/*
 * Holds the property names the calendar list transfers and edits. The same array builds one shared
 * PropCnrEditorProperties, which is returned as the component edit properties for every calendar
 * list.
 */
package com.zaltenex.panel.prop.calendar;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.EUIComp0;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUICalendarList0 extends EUIComp0 {

	/**
	 * Entries of the form "key=value" pair a short name with a cal_-prefixed one, for example
	 * "start=cal_startDate"; Atom constants and $ or % strings sit alongside them in one array.
	 */
	static final Object[] transferPropNames = new Object[] {
		"$",
		"%extends",
		"%extendsPrivate",
		"%extendsFinal",
		Atom.TITLE,
		Atom.TOOLTIP,
		Atom.MESSAGE,
		"date=cal_date",
		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUIFocus",
		"$OnUISelection",
		Atom.ENABLED,
		Atom.VISIBLE,
		Atom.CSS_CLASSNAME,
		"mode=cal_selectionMode",
		"interval=cal_dateInterval",
		"steps=cal_dateIntervalSteps",
		"start=cal_startDate",
		"end=cal_endDate",
		"min=cal_minDate",
		"max=cal_maxDate",
		"firstDayOfWeek=cal_firstDayOfWeek",
	};

	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(Activator.setupPanel, EUICalendarList0.transferPropNames);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}

}
