// Stand-in for the runtime library type com.galvedor.Value (no registry serves it).
package com.galvedor;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalQuery;
import java.util.Locale;
import java.util.Objects;

import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

/**
 * A typed value: a type and its payload (null for a null value of that type). Values are immutable.
 * Text forms: without a pattern the canonical form (ISO 8601 for dates, times and durations, Java
 * number syntax for numbers); with a pattern the form the type's category formats it to.
 */
public final class Value {

	/**
	 * Groups of types sharing their format patterns.
	 */
	public enum Category {

		String(null, new String[0], new String[0]),

		Boolean(new String[] { "\0Text for true, a semicolon, then text for false", "true;false", "yes;no", "1;0" },
			new String[] { "true;false", "yes;no" }, new String[] { "true or false", "yes or no" }),

		Integer(new String[] { "\0java.text.DecimalFormat pattern", "0\tdigit", "#\tdigit, zero shows as absent",
			",\tgrouping separator", "-", "-\tminus sign", "%\tpercent" },
			new String[] { "#,##0", "0" }, new String[] { "Grouped digits", "Plain digits" }),

		Real(new String[] { "\0java.text.DecimalFormat pattern", "0\tdigit", "#\tdigit, zero shows as absent",
			",\tgrouping separator", ".\tdecimal separator", "-", "E\texponent", "%\tpercent" },
			new String[] { "#,##0.00", "0.###", "0.00E0" },
			new String[] { "Grouped, two decimals", "Up to three decimals", "Scientific" }),

		Date(new String[] { "\0java.time.format.DateTimeFormatter pattern", "yyyy\tyear", "MM\tmonth",
			"MMM\tmonth name, short", "MMMM\tmonth name", "dd\tday of month", "EEE\tweekday, short", "EEEE\tweekday" },
			new String[] { "yyyy-MM-dd", "d MMM yyyy", "EEEE d MMMM yyyy" },
			new String[] { "ISO date", "Short month name", "Weekday and month name" }),

		Time(new String[] { "\0java.time.format.DateTimeFormatter pattern", "HH\thour (0-23)", "hh\thour (1-12)",
			"mm\tminute", "ss\tsecond", "SSS\tmillisecond", "a\tAM/PM" },
			new String[] { "HH:mm", "HH:mm:ss", "h:mm a" }, new String[] { "Hours and minutes", "With seconds", "12-hour clock" }),

		DateTime(new String[] { "\0java.time.format.DateTimeFormatter pattern", "yyyy\tyear", "MM\tmonth", "dd\tday of month",
			"-", "HH\thour (0-23)", "mm\tminute", "ss\tsecond", "-", "VV\ttime zone ID", "XXX\tzone offset" },
			new String[] { "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" }, new String[] { "Date and time", "With seconds" }),

		Duration(new String[] { "\0\"period\": ISO 8601 duration", "period\tISO 8601, e.g. PT1H30M" },
			new String[] { "period" }, new String[] { "ISO 8601 duration" });

		/** Items for inserting into a pattern: "-" separator, NUL-prefixed help, else text [tab description]. */
		public final String[] prompts;
		public final String[] patterns;
		public final String[] patternDescriptions;

		Category(String[] prompts, String[] patterns, String[] patternDescriptions) {
			this.prompts = prompts;
			this.patterns = patterns;
			this.patternDescriptions = patternDescriptions;
		}

	}

	/**
	 * The types a value can have.
	 */
	public enum Type {

		String(Category.String, new ValueObject(String.class, "Any text", false) {

			@Override
			public Object parse(String text) {
				return text;
			}
		}),

		Boolean(Category.Boolean, new ValueObject(Boolean.class, "true or false", false) {

			@Override
			public Object parse(String text) throws ParseException {
				String t = text.trim();
				if (t.equalsIgnoreCase("true")) {
					return java.lang.Boolean.TRUE;
				}
				if (t.equalsIgnoreCase("false")) {
					return java.lang.Boolean.FALSE;
				}
				throw new ParseException("Not a Boolean: \"" + text + "\"", 0);
			}

			@Override
			public Format getFormatter(String pattern, LocaleInfo localeInfo) {
				return new BooleanFormat(pattern);
			}
		}),

		Integer(Category.Integer, new ValueObject(Integer.class, "A whole number from -2147483648 to 2147483647", true) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return java.lang.Integer.valueOf(text.trim());
				} catch (NumberFormatException e) {
					throw parseException("Not an Integer", text);
				}
			}

			@Override
			Object fromParsed(Object parsed) {
				return ((Number) parsed).intValue();
			}
		}),

		Long(Category.Integer, new ValueObject(Long.class, "A whole number from -9223372036854775808 to 9223372036854775807",
			true) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return java.lang.Long.valueOf(text.trim());
				} catch (NumberFormatException e) {
					throw parseException("Not a Long", text);
				}
			}

			@Override
			Object fromParsed(Object parsed) {
				return ((Number) parsed).longValue();
			}
		}),

		Double(Category.Real, new ValueObject(Double.class, "A floating point number, e.g. 3.14 or 1.5E10", true) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return java.lang.Double.valueOf(text.trim());
				} catch (NumberFormatException e) {
					throw parseException("Not a Double", text);
				}
			}

			@Override
			Object fromParsed(Object parsed) {
				return ((Number) parsed).doubleValue();
			}
		}),

		BigDecimal(Category.Real, new ValueObject(BigDecimal.class, "An exact decimal number, e.g. 123.45", true) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return new java.math.BigDecimal(text.trim());
				} catch (NumberFormatException e) {
					throw parseException("Not a BigDecimal", text);
				}
			}

			@Override
			public Format getFormatter(String pattern, LocaleInfo localeInfo) {
				DecimalFormat format = (DecimalFormat) super.getFormatter(pattern, localeInfo);
				format.setParseBigDecimal(true);
				return format;
			}

			@Override
			Object fromParsed(Object parsed) {
				return parsed instanceof java.math.BigDecimal ? parsed : new java.math.BigDecimal(parsed.toString());
			}
		}),

		KString(Category.String, new ValueObject(KString.class, "A text that may hold tags", false) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return new com.galvedor.text.KString(com.galvedor.text.KString.Type.PLAIN, text, true);
				} catch (KStringException e) {
					ParseException pe = new ParseException(e.getMessage(), 0);
					pe.initCause(e);
					throw pe;
				}
			}

			@Override
			java.lang.String format(Object value) {
				return ((com.galvedor.text.KString) value).getRawString();
			}
		}),

		LocalDate(Category.Date, new TemporalValueObject(LocalDate.class, "A date, e.g. 2024-12-31", java.time.LocalDate::from) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return java.time.LocalDate.parse(text.trim());
				} catch (DateTimeParseException e) {
					throw parseException("Not a LocalDate", text);
				}
			}
		}),

		LocalTime(Category.Time, new TemporalValueObject(LocalTime.class, "A time, e.g. 13:45 or 13:45:30", java.time.LocalTime::from) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return java.time.LocalTime.parse(text.trim());
				} catch (DateTimeParseException e) {
					throw parseException("Not a LocalTime", text);
				}
			}
		}),

		LocalDateTime(Category.DateTime,
			new TemporalValueObject(LocalDateTime.class, "A date and time, e.g. 2024-12-31T13:45", java.time.LocalDateTime::from) {

				@Override
				public Object parse(String text) throws ParseException {
					try {
						return java.time.LocalDateTime.parse(text.trim());
					} catch (DateTimeParseException e) {
						throw parseException("Not a LocalDateTime", text);
					}
				}
			}),

		ZonedDateTime(Category.DateTime, new TemporalValueObject(ZonedDateTime.class,
			"A date and time with zone, e.g. 2024-12-31T13:45+01:00[Europe/Stockholm]", java.time.ZonedDateTime::from) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return java.time.ZonedDateTime.parse(text.trim());
				} catch (DateTimeParseException e) {
					throw parseException("Not a ZonedDateTime", text);
				}
			}
		}),

		Duration(Category.Duration, new ValueObject(Duration.class, "An ISO 8601 duration, e.g. PT1H30M or P2DT3H", true) {

			@Override
			public Object parse(String text) throws ParseException {
				try {
					return java.time.Duration.parse(text.trim());
				} catch (DateTimeParseException e) {
					throw parseException("Not a Duration", text);
				}
			}

			@Override
			public Format getFormatter(String pattern, LocaleInfo localeInfo) {
				if (!"period".equals(pattern)) {
					throw new IllegalArgumentException("Unknown Duration pattern \"" + pattern + "\"");
				}
				return new DurationFormat();
			}
		});

		public final Category category;

		/** How values of this type are described, formatted and parsed. */
		public final ValueObject valueObject;

		/** The null value of this type. */
		public final Value nullValue;

		Type(Category category, ValueObject valueObject) {
			this.category = category;
			this.valueObject = valueObject;
			this.nullValue = new Value(this, null);
		}

		/**
		 * @return the default value: empty text, false, zero, the epoch date/time, a zero duration.
		 */
		public Value createDefault() {
			Object v = switch (this) {
				case String -> "";
				case Boolean -> java.lang.Boolean.FALSE;
				case Integer -> 0;
				case Long -> 0L;
				case Double -> 0.0;
				case BigDecimal -> java.math.BigDecimal.ZERO;
				case KString -> com.galvedor.text.KString.EMPTY;
				case LocalDate -> java.time.LocalDate.of(1970, 1, 1);
				case LocalTime -> java.time.LocalTime.MIDNIGHT;
				case LocalDateTime -> java.time.LocalDateTime.of(1970, 1, 1, 0, 0);
				case ZonedDateTime -> java.time.ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, java.time.ZoneId.systemDefault());
				case Duration -> java.time.Duration.ZERO;
			};
			return new Value(this, v);
		}

		/**
		 * @return true if values of this type can be converted to the other type: any type to and
		 *         from text, numbers to numbers, dates and date-times to dates, times and date-times.
		 */
		public boolean canConvertTo(Type other) {
			if (other == this || category == Category.String || other.category == Category.String) {
				return true;
			}
			boolean num = category == Category.Integer || category == Category.Real;
			boolean otherNum = other.category == Category.Integer || other.category == Category.Real;
			if (num && otherNum) {
				return true;
			}
			boolean dated = this == LocalDate || this == LocalDateTime || this == ZonedDateTime;
			boolean otherTemporal = other == LocalDate || other == LocalTime || other == LocalDateTime || other == ZonedDateTime;
			return dated && otherTemporal;
		}

		/**
		 * @return the null value if allowed, else the default value.
		 */
		public Value getDefaultValue(boolean nullAllowed) {
			return nullAllowed ? nullValue : createDefault();
		}

	}

	/**
	 * Describes, formats and parses the payloads of one type.
	 */
	public static abstract class ValueObject {

		private final Class<?> valueClass;
		private final String description;
		private final boolean rightAligned;

		ValueObject(Class<?> valueClass, String description, boolean rightAligned) {
			this.valueClass = valueClass;
			this.description = description;
			this.rightAligned = rightAligned;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * @return true for numbers and durations, shown right-aligned.
		 */
		public boolean isRightAligned() {
			return rightAligned;
		}

		/**
		 * @return a formatter for the pattern.
		 * @throws IllegalArgumentException if the pattern is invalid for the type.
		 */
		public Format getFormatter(String pattern, LocaleInfo localeInfo) {
			Locale locale = (localeInfo != null ? localeInfo : LocaleInfo.DEFAULT_LOCALEINFO).getLocale();
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
		}

		public abstract Object parse(String text) throws ParseException;

		java.lang.String format(Object value) {
			return value.toString();
		}

		Object fromParsed(Object parsed) {
			return parsed;
		}

		static ParseException parseException(String what, String text) {
			return new ParseException(what + ": \"" + text + "\"", 0);
		}

	}

	private static abstract class TemporalValueObject extends ValueObject {

		private final TemporalQuery<?> query;

		TemporalValueObject(Class<?> valueClass, String description, TemporalQuery<?> query) {
			super(valueClass, description, false);
			this.query = query;
		}

		@Override
		public Format getFormatter(String pattern, LocaleInfo localeInfo) {
			Locale locale = (localeInfo != null ? localeInfo : LocaleInfo.DEFAULT_LOCALEINFO).getLocale();
			return DateTimeFormatter.ofPattern(pattern, locale).toFormat(query);
		}

	}

	/** Pattern "trueText;falseText". */
	private static final class BooleanFormat extends Format {

		private static final long serialVersionUID = 1L;

		private final String trueText;
		private final String falseText;

		BooleanFormat(String pattern) {
			int semi = pattern.indexOf(';');
			if (semi < 0) {
				throw new IllegalArgumentException("Boolean pattern must be \"true text;false text\": " + pattern);
			}
			trueText = pattern.substring(0, semi);
			falseText = pattern.substring(semi + 1);
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(((java.lang.Boolean) obj) ? trueText : falseText);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			String rest = source.substring(pos.getIndex());
			if (rest.trim().equalsIgnoreCase(trueText.trim())) {
				pos.setIndex(source.length());
				return java.lang.Boolean.TRUE;
			}
			if (rest.trim().equalsIgnoreCase(falseText.trim())) {
				pos.setIndex(source.length());
				return java.lang.Boolean.FALSE;
			}
			pos.setErrorIndex(pos.getIndex());
			return null;
		}

	}

	/** Pattern "period": ISO 8601. */
	private static final class DurationFormat extends Format {

		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(obj.toString());
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			try {
				Duration d = java.time.Duration.parse(source.substring(pos.getIndex()).trim());
				pos.setIndex(source.length());
				return d;
			} catch (DateTimeParseException e) {
				pos.setErrorIndex(pos.getIndex());
				return null;
			}
		}

	}

	public final Type type;

	/** The payload, or null for a null value. */
	public final Object value;

	private Value(Type type, Object value) {
		this.type = type;
		this.value = value;
	}

	public Value(String value) {
		this(Type.String, value);
	}

	public Value(Duration value) {
		this(Type.Duration, value);
	}

	public Value(KString value) {
		this(Type.KString, value);
	}

	public boolean isNull() {
		return value == null;
	}

	/**
	 * @param pattern a pattern of the type's category, or null for the canonical form.
	 * @param localeInfo the locale for the pattern, or null for the default.
	 * @return the text form; empty for a null value.
	 * @throws IllegalArgumentException if the pattern is invalid.
	 */
	public String getString(String pattern, LocaleInfo localeInfo) {
		if (value == null) {
			return "";
		}
		if (pattern == null || pattern.isEmpty() || type.category == Category.String) {
			return type.valueObject.format(value);
		}
		return type.valueObject.getFormatter(pattern, localeInfo).format(value);
	}

	/**
	 * @return this value as the other type, through its canonical text; a null value gives the other
	 *         type's null value.
	 * @throws ParseException if the text is not valid for the other type.
	 */
	public Value convert(Type newType) throws ParseException {
		if (newType == type) {
			return this;
		}
		if (!type.canConvertTo(newType)) {
			throw new ParseException("A " + type + " value cannot be converted to " + newType, 0);
		}
		if (value == null) {
			return newType.nullValue;
		}
		if (type.category.ordinal() >= Category.Date.ordinal() && type != Type.Duration
			&& newType.category.ordinal() >= Category.Date.ordinal() && newType != Type.Duration) {
			return new Value(newType, convertTemporal(value, newType));
		}
		String text = getString(null, null);
		if (type == Type.KString) {
			text = ((KString) value).getPLAINString(null);
		}
		if ((newType == Type.Integer || newType == Type.Long) && (type == Type.Double || type == Type.BigDecimal)) {
			java.math.BigDecimal d = type == Type.Double ? java.math.BigDecimal.valueOf((Double) value) : (java.math.BigDecimal) value;
			try {
				text = d.toBigIntegerExact().toString();
			} catch (ArithmeticException e) {
				throw new ParseException("Not a whole number: " + text, 0);
			}
		}
		return parseValue(text, newType, null, null);
	}

	private static Object convertTemporal(Object v, Type newType) {
		ZonedDateTime zoned;
		if (v instanceof ZonedDateTime z) {
			zoned = z;
		} else if (v instanceof LocalDateTime ldt) {
			zoned = ldt.atZone(java.time.ZoneId.systemDefault());
		} else {
			zoned = ((LocalDate) v).atStartOfDay(java.time.ZoneId.systemDefault());
		}
		return switch (newType) {
			case LocalDate -> zoned.toLocalDate();
			case LocalTime -> zoned.toLocalTime();
			case LocalDateTime -> zoned.toLocalDateTime();
			default -> zoned;
		};
	}

	/**
	 * @return the value as text with tags: the value itself for a KString, else a plain text of the
	 *         canonical form; null for a null value.
	 */
	public KString toKString() {
		if (value == null) {
			return null;
		}
		if (value instanceof KString k) {
			return k;
		}
		return KString.newPlainKString(getString(null, null));
	}

	/**
	 * @return "Type=text", "Type=null" for a null value.
	 */
	public String toStringWithType() {
		return type.name() + '=' + (value == null ? "null" : getString(null, null));
	}

	/**
	 * @param text the text, null for the type's null value.
	 * @param pattern a pattern of the type's category, or null for the canonical form.
	 * @param localeInfo the locale for the pattern, or null for the default.
	 */
	public static Value parseValue(String text, Type type, String pattern, LocaleInfo localeInfo) throws ParseException {
		if (text == null) {
			return type.nullValue;
		}
		if (pattern == null || pattern.isEmpty() || type.category == Category.String) {
			return new Value(type, type.valueObject.parse(text));
		}
		Format format;
		try {
			format = type.valueObject.getFormatter(pattern, localeInfo);
		} catch (IllegalArgumentException e) {
			ParseException pe = new ParseException("Invalid pattern \"" + pattern + "\": " + e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
		ParsePosition pos = new ParsePosition(0);
		Object parsed = format.parseObject(text, pos);
		if (parsed == null || pos.getIndex() != text.length()) {
			int at = pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex();
			throw new ParseException("\"" + text + "\" does not match pattern \"" + pattern + "\"", at);
		}
		return new Value(type, type.valueObject.fromParsed(parsed));
	}

	/**
	 * @param className a simple or fully qualified class name, e.g. "String" or "java.time.LocalDate".
	 * @return true if values of that class can be held in a Value.
	 */
	public static boolean isTypeClassValid(String className) {
		for (Type t : Type.values()) {
			Class<?> c = t.valueObject.valueClass;
			if (c.getName().equals(className) || c.getSimpleName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Value v && v.type == type && Objects.equals(v.value, value);
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return getString(null, null);
	}

}
