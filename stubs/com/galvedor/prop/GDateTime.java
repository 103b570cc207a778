// Stand-in for the runtime library type com.galvedor.prop.GDateTime (no registry serves it).
package com.galvedor.prop;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.Objects;

/**
 * A date and/or time of one of the java.time types, or a time zone.
 */
public class GDateTime {

	public enum Type {
		LocalTime, OffsetTime, LocalDate, LocalDateTime, OffsetDateTime, ZonedDateTime, ZoneId
	}

	private final Type type;
	private final Temporal value;
	private final ZoneId zone;

	public GDateTime(LocalTime v) {
		this(Type.LocalTime, v, null);
	}

	public GDateTime(OffsetTime v) {
		this(Type.OffsetTime, v, v.getOffset());
	}

	public GDateTime(LocalDate v) {
		this(Type.LocalDate, v, null);
	}

	public GDateTime(LocalDateTime v) {
		this(Type.LocalDateTime, v, null);
	}

	public GDateTime(OffsetDateTime v) {
		this(Type.OffsetDateTime, v, v.getOffset());
	}

	public GDateTime(ZonedDateTime v) {
		this(Type.ZonedDateTime, v, v.getZone());
	}

	public GDateTime(ZoneId zone) {
		this(Type.ZoneId, null, zone);
	}

	private GDateTime(Type type, Temporal value, ZoneId zone) {
		this.type = type;
		this.value = value;
		this.zone = zone;
	}

	public Type getType() {
		return type;
	}

	/**
	 * @return the date/time (null for a time zone).
	 */
	public Temporal getValue() {
		return value;
	}

	/**
	 * @return the zone or offset, or null for a local type.
	 */
	public ZoneId getZone() {
		return zone;
	}

	/**
	 * @return the date part, or null when the type has none.
	 */
	public LocalDate getLocalDate() {
		return switch (type) {
			case LocalDate -> (LocalDate) value;
			case LocalDateTime -> ((LocalDateTime) value).toLocalDate();
			case OffsetDateTime -> ((OffsetDateTime) value).toLocalDate();
			case ZonedDateTime -> ((ZonedDateTime) value).toLocalDate();
			default -> null;
		};
	}

	/**
	 * @return the ISO text of the value (the zone ID for a time zone).
	 */
	public String getValueString() {
		return type == Type.ZoneId ? zone.getId() : value.toString();
	}

	/**
	 * Parses the ISO text of a type.
	 *
	 * @throws java.time.format.DateTimeParseException when the text is not of that type.
	 */
	public static GDateTime fromString(Type type, String text) {
		String t = text.trim();
		return switch (type) {
			case LocalTime -> new GDateTime(java.time.LocalTime.parse(t));
			case OffsetTime -> new GDateTime(java.time.OffsetTime.parse(t));
			case LocalDate -> new GDateTime(java.time.LocalDate.parse(t));
			case LocalDateTime -> new GDateTime(java.time.LocalDateTime.parse(t));
			case OffsetDateTime -> new GDateTime(java.time.OffsetDateTime.parse(t));
			case ZonedDateTime -> new GDateTime(java.time.ZonedDateTime.parse(t));
			case ZoneId -> new GDateTime(java.time.ZoneId.of(t));
		};
	}

	/**
	 * @param zone the zone for the zoned types, null for the system zone.
	 * @return the current date/time of a type.
	 */
	public static GDateTime now(Type type, ZoneId zone) {
		ZoneId z = zone != null ? zone : java.time.ZoneId.systemDefault();
		return switch (type) {
			case LocalTime -> new GDateTime(java.time.LocalTime.now(z));
			case OffsetTime -> new GDateTime(java.time.OffsetTime.now(z));
			case LocalDate -> new GDateTime(java.time.LocalDate.now(z));
			case LocalDateTime -> new GDateTime(java.time.LocalDateTime.now(z));
			case OffsetDateTime -> new GDateTime(java.time.OffsetDateTime.now(z));
			case ZonedDateTime -> new GDateTime(java.time.ZonedDateTime.now(z));
			case ZoneId -> new GDateTime(z);
		};
	}

	/**
	 * Reads "Type:text" as written by {@link DateTimeProp}.
	 */
	static GDateTime parse(String s) {
		if (s == null) {
			return null;
		}
		int colon = s.indexOf(':');
		return fromString(Type.valueOf(s.substring(0, colon)), s.substring(colon + 1));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GDateTime d && d.type == type && Objects.equals(d.value, value) && Objects.equals(d.zone, zone);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value, zone);
	}

	@Override
	public String toString() {
		return getValueString();
	}

}
