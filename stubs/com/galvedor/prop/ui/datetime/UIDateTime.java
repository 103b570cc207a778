// Stand-in for the runtime library type com.galvedor.prop.ui.datetime.UIDateTime (no registry serves it).
package com.galvedor.prop.ui.datetime;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.IUIContextMenuOwner;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.IVSFieldListener;

/**
 * A date/time field. Its int prop "$type" holds in bit 0 whether the data type is enforced (no conversion), in bits 1-2 the kind of component and from bit 3 the data type.
 */
public class UIDateTime extends UIComp implements IUIContextMenuOwner, IVSFieldListener {

	/** Name of the int prop holding the kind, data type and conversion flag of the component. */
	private static final String TYPE_NAME = "$type";

	public UIDateTime() {
		super();
	}

	public UIDateTime(Atom name) {
		super(name);
	}

	/**
	 * @return the kind of component (bits 1-2 of "$type").
	 */
	public UIDateTimeType getUIDateTimeType() {
		return UIDateTimeType.values()[(getInt(TYPE_NAME, 0) >>> 1) & 3];
	}

	/**
	 * @return the data type of the component (bits 3 and up of "$type").
	 */
	public UIDateTimeDataType getDataType() {
		int i = getInt(TYPE_NAME, 0) >>> 3;
		UIDateTimeDataType[] values = UIDateTimeDataType.values();
		return i < values.length ? values[i] : values[0];
	}

	/**
	 * @return true when the value type must be the data type, no conversion allowed (bit 0 of "$type").
	 */
	public boolean isDataTypeEnforced() {
		return (getInt(TYPE_NAME, 0) & 1) != 0;
	}
}
