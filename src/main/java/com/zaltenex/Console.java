/*
 * Routes log entries and direct prints into one named Eclipse message console, with a colored
 * stream for each output kind. A single instance, built when the class initializes, creates the
 * console and its nine streams. install registers that instance as the logger redirector, and
 * applyTheme colors the streams now and again on each theme change. onEventLogged maps a log level
 * to a stream index, and the static println clamps the index, echoes to standard output in
 * development mode, then writes to the stream unless stop has run or the console has no document.
 * A failed write falls back to standard error or output.
 */
package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.ILoggerRedirector;
import com.galvedor.IPrintAdapter;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.PrintStream;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.internal.console.IOConsolePartitioner;

public class Console implements ILoggerRedirector {

	/**
	 * Stream indexes; TYPE_NAMES, ACTIVATE_ON_WRITE and both color arrays are indexed by these
	 * values, so their orders must stay in step.
	 */
	public static final int TYPE_stderr = 0;
	public static final int TYPE_stdout = 1;
	public static final int TYPE_log_SEVERE = 2;
	public static final int TYPE_log_WARNING = 3;
	public static final int TYPE_log_INFO = 4;
	public static final int TYPE_log_CONFIG = 5;
	public static final int TYPE_log_FINE = 6;
	public static final int TYPE_log_FINER = 7;
	public static final int TYPE_log_FINEST = 8;

	private static final String[] TYPE_NAMES = new String[] { "stderr", "stdout", "log_SEVERE", "log_WARNING",
		"log_INFO", "log_CONFIG", "log_FINE", "log_FINER", "log_FINEST", };

	/**
	 * A true entry makes the console view show itself when that stream writes; here only stderr,
	 * SEVERE and WARNING do.
	 */
	private static final boolean[] ACTIVATE_ON_WRITE = new boolean[] { true, false, true, true, false, false, false,
		false, false };

	/**
	 * Colors as 0xRRGGBB values, one per stream index, turned into colors by ui.getColor in
	 * updateColors.
	 */
	public static final int[] LIGHT_THEME_COLORS = new int[] { 0xFF6161, 0x648ACE, 0x960000, 0xA77A00, 0x3B3838,
		0xF4B488, 0x676767, 0x777777, 0x808080, };

	public static final int[] DARK_THEME_COLORS = new int[] { 0xFF6161, 0x96CEF4, 0xFF7D7D, 0xE0A000, 0xD0D0D0,
		0xB07FFF, 0x808080, 0x777777, 0x676767, };

	/**
	 * Assigned by the constructor during class initialization, so getPrintAdapter returns the
	 * adapter that writes to the FINEST stream.
	 */
	private static IPrintAdapter printAdapter;

	public static IPrintAdapter getPrintAdapter() {
		return printAdapter;
	}

	private static final Console INSTANCE = new Console();

	static void install() {
		Loggers.setRedirector(INSTANCE);
	}

	static void stop() {
		ILog.INFO("IIZI stopped");
		synchronized (INSTANCE) {
			stopped = true;
		}
	}

	private final BrandedConsole console;
	private final MessageConsoleStream[] streams = new MessageConsoleStream[TYPE_NAMES.length];
	/**
	 * Read and written only while holding INSTANCE's monitor, in stop and println.
	 */
	private static boolean stopped;

	private Console() {
		this.console = new BrandedConsole("IIZI Console");
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { this.console });

		int n = TYPE_NAMES.length;
		// Counts n down from 8 to 0, so every index gets its own stream.
		while (--n >= 0) {
			MessageConsoleStream stream = this.console.newMessageStream();
			this.streams[n] = stream;
			stream.setActivateOnWrite(ACTIVATE_ON_WRITE[n]);
		}

		printAdapter = new IPrintAdapter() {

			private final MessageConsoleStream stream = Console.this.streams[TYPE_log_FINEST];

			@Override
			public void println(String string) {
				this.stream.println(string);
			}

			@Override
			public void print(String string) {
				this.stream.print(string);
			}

			@Override
			public void println() {
				this.stream.println();
			}
		};
	}

	static void applyTheme(final ApplicationUI ui) {
		INSTANCE.updateColors(ui);
		// The listener keeps the streams recolored on later theme changes; each call to applyTheme
		// adds another listener.
		ApplicationUI.addThemeListener(ui1 -> INSTANCE.updateColors(ui1));
	}

	private void updateColors(final ApplicationUI ui) {
		int[] colorsArray = ui.getTheme() == ApplicationUI.Theme.DARK ? DARK_THEME_COLORS : LIGHT_THEME_COLORS;

		int n = TYPE_NAMES.length;
		while (--n >= 0) {
			this.streams[n].setColor(ui.getColor(colorsArray[n]));
		}
	}

	@Override
	public void onEventLogged(LogEntry logEntry) {
		// Map the log level to a stream type; stderr/stdout originators get their own streams
		int nStream = logEntry.level + 1;
		// Level maps to index level + 1, e.g. level 3 gives 4 (INFO), which becomes stream 1 when
		// the originator is "stdout"; level 1 gives SEVERE, or stderr for a "stderr" originator.
		switch (nStream) {
			case TYPE_log_SEVERE:
				if ("stderr".equals(logEntry.originator)) {
					nStream = TYPE_stderr;
				}
				break;
			case TYPE_log_INFO:
				if ("stdout".equals(logEntry.originator)) {
					nStream = TYPE_stdout;
				}
				break;
			default:
				break;
		}
		
		println(nStream, logEntry.toString());
	}

	public static void eprintln(String msg) {
		println(TYPE_stderr, msg);
	}

	public static void println(String msg) {
		println(TYPE_stdout, msg);
	}

	public static void println(int nStream, String msg) {
		if (nStream < 0) {
			// Out-of-range indexes are clamped with a note appended, e.g. -3 writes to stderr and
			// 12 writes to FINEST.
			msg += "\n\n--> (log) type = " + nStream + ": limited to zero!";
			nStream = TYPE_stderr;
		} else if (nStream > TYPE_log_FINEST) {
			msg += "\n\n--> (log) type = " + nStream + ": limited to FINEST (=" + TYPE_log_FINEST + ")!";
			nStream = TYPE_log_FINEST;
		}

		// log to normal stdout in DEVELOPMENT mode
		if (SystemConfig.isDevelopmentMode) {
			Loggers.stdout_println(msg);
		}

		synchronized (INSTANCE) {
			if (stopped)
				return;
		}

		// Writes made while the partitioner has no document are dropped without error.
		if (INSTANCE.console.hasNoDocument())
			return;

		try {
			INSTANCE.streams[nStream].println(msg);
		} catch (Throwable e) {
			// Fall back to normal streams.
			msg += "\n\n--> caused exception:" + Utilities.getStackTrace(e);
			PrintStream fallbackStream = System.out;
			// stderr, SEVERE and WARNING fall back to error output and all others to standard
			// output; the message goes both through Loggers and directly to the chosen stream.
			switch (nStream) {
				case Console.TYPE_stderr:
				case Console.TYPE_log_SEVERE:
				case Console.TYPE_log_WARNING:
					Loggers.stderr_println(msg);
					fallbackStream = System.err;
					break;

				default:
					Loggers.stdout_println(msg);
					break;
			}
			fallbackStream.println(msg);
		}
	}

	private static class BrandedConsole extends MessageConsole {

		private BrandedConsole(String name) {
			super(name, null);

			Startup.callOnStart(() -> {
				// The image is set once startup has completed.
				setImageDescriptor(ImageRegistry.getInstance().idIIZI);
			});
		}

		/**
		 * True only for an IOConsolePartitioner whose document is null; any other partitioner,
		 * including none, counts as having a document.
		 */
		public boolean hasNoDocument() {
			IConsoleDocumentPartitioner partitioner = getPartitioner();
			if ((partitioner instanceof IOConsolePartitioner)
				&& ((IOConsolePartitioner) partitioner).getDocument() == null) {
				return true;
			}

			return false;
		}

	} // static class BrandedConsole

} // class Console
