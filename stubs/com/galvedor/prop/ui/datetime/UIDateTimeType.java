// Stand-in for the runtime library type com.galvedor.prop.ui.datetime.UIDateTimeType (no registry serves it).
package com.galvedor.prop.ui.datetime;

import com.galvedor.prop.GDateTime;

/**
 * Kind of date/time component. Its ordinal is stored in bits 1-2 of the component's "dtType" value.
 */
public enum UIDateTimeType {
	Time(UIDateTimeDataType.LocalTime, UIDateTimeDataType.OffsetTime),
	Date(UIDateTimeDataType.LocalDate),
	DateTime(UIDateTimeDataType.LocalDateTime, UIDateTimeDataType.OffsetDateTime, UIDateTimeDataType.ZonedDateTime),
	ZoneId(UIDateTimeDataType.ZoneId);

	private final UIDateTimeDataType[] dataTypes;

	UIDateTimeType(UIDateTimeDataType... dataTypes) {
		this.dataTypes = dataTypes;
	}

	/**
	 * Tells if a component of this type can hold values of the data type.
	 */
	public boolean isValid(UIDateTimeDataType dataType) {
		for (UIDateTimeDataType t : dataTypes) {
			if (t == dataType)
				return true;
		}
		return false;
	}

	/**
	 * The property value types that a component of this type accepts.
	 */
	public GDateTime.Type[] getSupportedGDateTimeTypes() {
		java.util.ArrayList<GDateTime.Type> list = new java.util.ArrayList<>();
		for (UIDateTimeDataType t : dataTypes) {
			GDateTime.Type gt = t.getGDateTimeType();
			if (gt != null)
				list.add(gt);
		}
		return list.toArray(new GDateTime.Type[list.size()]);
	}
}
