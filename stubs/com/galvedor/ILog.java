// Stand-in for the runtime library type com.galvedor.ILog (no registry serves it).
package com.galvedor;

/**
 * Logging entry points. Levels: 1 = SEVERE, 2 = WARNING, 3 = INFO, 4 = CONFIG, 5 = FINE, 6 = FINER,
 * 7 = FINEST. Each entry goes to {@link Loggers}, which hands it to the installed redirector.
 */
public final class ILog {

	private static final int LEVEL_SEVERE = 1;
	private static final int LEVEL_WARNING = 2;
	private static final int LEVEL_INFO = 3;
	private static final int LEVEL_FINE = 5;
	private static final int LEVEL_FINEST = 7;

	private ILog() {
	}

	public static void log(int level, String message) {
		Loggers.log(new LogEntry(level, null, message, null));
	}

	public static void log(int level, String originator, String message, Object... details) {
		Loggers.log(new LogEntry(level, originator, message, details));
	}

	public static void log(int level, Class<?> originator, String message, Object... details) {
		Loggers.log(new LogEntry(level, originator == null ? null : originator.getName(), message, details));
	}

	/**
	 * Maps a client (JavaScript) level, 0 = debug, 1 = info, 2 = warning, 3 = error, 4 = fatal, onto
	 * a log level; unknown levels map to INFO.
	 */
	public static int mapJSLogLevelToJava(int jsLevel) {
		switch (jsLevel) {
			case 0:
				return LEVEL_FINE;
			case 1:
				return LEVEL_INFO;
			case 2:
				return LEVEL_WARNING;
			case 3:
			case 4:
				return LEVEL_SEVERE;
			default:
				return LEVEL_INFO;
		}
	}

	public static void SEVERE(Class<?> originator, String message, Object... details) {
		log(LEVEL_SEVERE, originator, message, details);
	}

	public static void SEVERE(String message, Object... details) {
		Loggers.log(new LogEntry(LEVEL_SEVERE, null, message, details));
	}

	public static void WARNING(Class<?> originator, String message, Object... details) {
		log(LEVEL_WARNING, originator, message, details);
	}

	public static void WARNING(String message, Object... details) {
		Loggers.log(new LogEntry(LEVEL_WARNING, null, message, details));
	}

	public static void INFO(Class<?> originator, String message, Object... details) {
		log(LEVEL_INFO, originator, message, details);
	}

	public static void INFO(String message, Object... details) {
		Loggers.log(new LogEntry(LEVEL_INFO, null, message, details));
	}

	public static void FINE(Class<?> originator, String message, Object... details) {
		log(LEVEL_FINE, originator, message, details);
	}

	public static void FINEST(Class<?> originator, String message, Object... details) {
		log(LEVEL_FINEST, originator, message, details);
	}

	public static void FINEST(String message, Object... details) {
		Loggers.log(new LogEntry(LEVEL_FINEST, null, message, details));
	}

}
