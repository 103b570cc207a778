// Stand-in for the runtime library type com.galvedor.Loggers (no registry serves it).
package com.galvedor;

import java.io.PrintStream;

/**
 * Dispatches log entries to the installed redirector, or to the standard error stream while none is
 * installed.
 */
public final class Loggers {

	private static final String[] LEVEL_NAMES = { "OFF", "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER",
		"FINEST" };

	/** The process streams as they were when logging started. */
	private static final PrintStream STDOUT = System.out;
	private static final PrintStream STDERR = System.err;

	private static volatile ILoggerRedirector redirector;

	private Loggers() {
	}

	public static void setRedirector(ILoggerRedirector newRedirector) {
		redirector = newRedirector;
	}

	public static String getLevelString(int level) {
		return level >= 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : "LEVEL " + level;
	}

	public static void stdout_println(String text) {
		STDOUT.println(text);
	}

	public static void stderr_println(String text) {
		STDERR.println(text);
	}

	static void log(LogEntry entry) {
		ILoggerRedirector r = redirector;
		if (r != null) {
			try {
				r.onEventLogged(entry);
				return;
			} catch (Throwable t) {
				STDERR.println("Log redirector failed: " + Utilities.getStackTrace(t));
			}
		}
		STDERR.println(entry);
	}

}
