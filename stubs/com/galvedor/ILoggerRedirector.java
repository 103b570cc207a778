// Stand-in for the runtime library type com.galvedor.ILoggerRedirector (no registry serves it).
package com.galvedor;

/**
 * Receives every log entry once installed with {@link Loggers#setRedirector(ILoggerRedirector)}.
 */
public interface ILoggerRedirector {

	void onEventLogged(LogEntry logEntry);

}
