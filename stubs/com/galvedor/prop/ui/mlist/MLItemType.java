// Stand-in for the runtime library type com.galvedor.prop.ui.mlist.MLItemType (no registry serves it).
package com.galvedor.prop.ui.mlist;

/**
 * Kind of a mobile list item; {@link #type} is the number stored in the item's "type" prop.
 */
public enum MLItemType {
	SIMPLE(0),
	CHECKBOX(1),
	SWITCH(2),
	RADIO_BUTTON(3),
	BUTTON_SET(4),
	TEXT_ENTRY(5),
	NUMERIC_SPINNER(6),
	DATE_TIME(7),
	CALENDAR(8),
	COMBOBOX(9),
	SLIDER(10);

	public final int type;

	MLItemType(int type) {
		this.type = type;
	}

	/**
	 * The item type stored as the given number, SIMPLE for an unknown number.
	 */
	public static MLItemType fromType(int type) {
		for (MLItemType t : values()) {
			if (t.type == type)
				return t;
		}
		return SIMPLE;
	}
}
