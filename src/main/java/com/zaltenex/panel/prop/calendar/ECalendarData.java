/*
 * Layout data for components inside a calendar list, which ECalendarLayout creates by default or
 * swaps in for other layout data. It carries no properties: its editor setup array is empty, and
 * the transfer, group-text and tooltip queries return null.
 */
package com.zaltenex.panel.prop.calendar;

import com.zaltenex.panel.prop.IELayoutProp;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.calendar.CalendarData;

import java.util.List;

/**
 * Calendar list layout data.
 */
public class ECalendarData extends CalendarData implements IELayoutProp {

	public ECalendarData() {
	}

	public ECalendarData(Atom name) {
		super(name);
	}

	/**
	 * The component argument does not feed into the result; the data is named Atom.LAYOUT
	 * whichever component is passed.
	 */
	public ECalendarData(UIComp uiComp) {
        this(Atom.LAYOUT);
    }

	@Override
	public String getCNDescriptionType() {
		return "Calendar list layout data";
	}

	@Override
	public Object[] getTransferProps() {
		return null;
	}

	@Override
	public String getGroupText(PropCnr[] propCnrs, StringBuilder sb, boolean[] forms) {
		return null;
	}

	static final String[] propertyEditorSetup = new String[] {
	};

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}
}
