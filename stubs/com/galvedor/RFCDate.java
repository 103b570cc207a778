// Stand-in for the runtime library type com.galvedor.RFCDate (no registry serves it).
package com.galvedor;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates in the RFC 1123 form HTTP uses.
 */
public final class RFCDate {

	private RFCDate() {
	}

	/**
	 * @return e.g. "Tue, 3 Jun 2008 11:05:30 GMT".
	 */
	public static String getCurrentUTC(Date date) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atZone(ZoneOffset.UTC));
	}

}
