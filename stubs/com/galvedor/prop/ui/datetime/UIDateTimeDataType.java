// Stand-in for the runtime library type com.galvedor.prop.ui.datetime.UIDateTimeDataType (no registry serves it).
package com.galvedor.prop.ui.datetime;

import com.galvedor.Value;
import com.galvedor.prop.GDateTime;

/**
 * Java data type held by a date/time component. Its ordinal is stored from bit 3 of the
 * component's "dtType" value.
 */
public enum UIDateTimeDataType {
	LocalTime,
	OffsetTime,
	LocalDate,
	LocalDateTime,
	OffsetDateTime,
	ZonedDateTime,
	ZoneId;

	/**
	 * The property value type of the same name, null when the property model has none.
	 */
	public GDateTime.Type getGDateTimeType() {
		for (GDateTime.Type t : GDateTime.Type.values()) {
			if (t.name().equals(name()))
				return t;
		}
		return null;
	}

	/**
	 * @return the VirtualSpace value type for the data type: the one of the same name, otherwise the
	 *         one it is kept in.
	 */
	public Value.Type getValueType() {
		for (Value.Type t : Value.Type.values()) {
			if (t.name().equals(name())) {
				return t;
			}
		}
		return switch (this) {
			case OffsetDateTime -> Value.Type.ZonedDateTime;
			case OffsetTime -> Value.Type.LocalTime;
			default -> Value.Type.String;
		};
	}
}
