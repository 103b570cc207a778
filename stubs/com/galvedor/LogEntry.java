// Stand-in for the runtime library type com.galvedor.LogEntry (no registry serves it).
package com.galvedor;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * One log entry: level (1 = SEVERE ... 7 = FINEST), originator, message and details.
 */
public class LogEntry {

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
		.withZone(ZoneId.systemDefault());

	public final int level;
	public final String originator;
	private final long time;
	private final String message;
	private final Object[] details;

	LogEntry(int level, String originator, String message, Object[] details) {
		this.time = System.currentTimeMillis();
		this.level = level;
		this.originator = originator;
		this.message = message;
		this.details = details;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(TIME_FORMAT.format(Instant.ofEpochMilli(time))).append(' ').append(Loggers.getLevelString(level));
		if (originator != null) {
			sb.append(" [").append(originator).append(']');
		}
		sb.append(' ').append(message);
		if (details != null) {
			for (Object detail : details) {
				appendDetail(sb, detail);
			}
		}
		return sb.toString();
	}

	private static void appendDetail(StringBuilder sb, Object detail) {
		if (detail instanceof Object[] array) {
			for (Object o : array) {
				appendDetail(sb, o);
			}
		} else if (detail instanceof Throwable t) {
			sb.append('\n').append(Utilities.getStackTrace(t));
		} else {
			sb.append("\n  ").append(detail);
		}
	}

}
