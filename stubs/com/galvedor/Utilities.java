// Stand-in for the runtime library type com.galvedor.Utilities (no registry serves it).
package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.text.Collator;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Assorted helpers: text, files, dates, encodings.
 */
public final class Utilities {

	/** Collator of the JVM locale, for sorting texts shown to the user. */
	public static final Collator COLLATOR = Collator.getInstance();

	public static final Charset UTF8 = StandardCharsets.UTF_8;

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
		.withZone(ZoneId.systemDefault());

	/** Local part @ domain with at least one dot, no spaces. */
	private static final Pattern EMAIL = Pattern
		.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+$");

	private Utilities() {
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			t.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * @param time milliseconds since the epoch.
	 * @return the local date and time as yyyy-MM-dd HH:mm:ss.
	 */
	public static String formatDate(long time) {
		return DATE_FORMAT.format(Instant.ofEpochMilli(time));
	}

	/**
	 * @param ms a duration in milliseconds.
	 * @return e.g. "2 days 3 hours 5 minutes 1.5 seconds", or "0 seconds".
	 */
	public static String formatEnglishDuration(long ms) {
		StringBuilder sb = new StringBuilder();
		if (ms < 0) {
			sb.append('-');
			ms = -ms;
		}
		long days = ms / 86_400_000L;
		long hours = ms / 3_600_000L % 24;
		long minutes = ms / 60_000L % 60;
		long millis = ms % 60_000L;
		appendUnit(sb, days, "day");
		appendUnit(sb, hours, "hour");
		appendUnit(sb, minutes, "minute");
		if (millis != 0 || sb.length() == 0 || sb.charAt(sb.length() - 1) == '-') {
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
				sb.append(' ');
			}
			sb.append(getShortestDouble(millis / 1000.0)).append(millis == 1000 ? " second" : " seconds");
		}
		return sb.toString();
	}

	private static void appendUnit(StringBuilder sb, long n, String unit) {
		if (n != 0) {
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
				sb.append(' ');
			}
			sb.append(n).append(' ').append(unit);
			if (n != 1) {
				sb.append('s');
			}
		}
	}

	/**
	 * @param size a size in bytes.
	 * @return e.g. "512 bytes", "1.5 KB", "12.3 MB".
	 */
	public static String getEnglishSize(long size) {
		if (size < 1024) {
			return size + (size == 1 ? " byte" : " bytes");
		}
		String[] units = { "KB", "MB", "GB", "TB", "PB", "EB" };
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return getShortestDouble(Math.round(value * 10) / 10.0) + " " + units[unit];
	}

	/**
	 * @return the value without a trailing ".0", e.g. "12" for 12.0 and "12.5" for 12.5.
	 */
	public static String getShortestDouble(double value) {
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	public static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * Deletes a directory and everything under it. Files that cannot be deleted are left in place and
	 * put in the map with their failure.
	 */
	public static void deleteDirectoryRecursive(Path directory, Map<Path, IOException> failures) throws IOException {
		Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				failures.put(file, exc);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
				if (exc != null) {
					failures.put(dir, exc);
				} else {
					delete(dir);
				}
				return FileVisitResult.CONTINUE;
			}

			private void delete(Path path) {
				try {
					Files.delete(path);
				} catch (IOException e) {
					failures.put(path, e);
				}
			}
		});
	}

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static String encodeBase64(String text) {
		return encodeBase64(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encodes like JavaScript's encodeURIComponent.
	 */
	public static String encodeURIComponent(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
			.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
	}

	public static String createString(byte[] utf8) {
		return new String(utf8, StandardCharsets.UTF_8);
	}

	/**
	 * @return the hexadecimal digits of the value, zero-padded to at least the given number of digits.
	 */
	public static String toUnsignedHex(int value, int digits) {
		String hex = Integer.toHexString(value).toUpperCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder(digits);
		for (int i = hex.length(); i < digits; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/**
	 * @param algorithm a message digest algorithm, e.g. "MD5", "SHA1", "SHA256".
	 * @param colons true to separate the bytes with colons.
	 * @return the upper-case hexadecimal digest of the certificate's encoded form.
	 */
	public static String getFingerPrint(Certificate certificate, String algorithm, boolean colons)
		throws NoSuchAlgorithmException, CertificateEncodingException {
		String name = algorithm.toUpperCase(Locale.ROOT);
		if (name.startsWith("SHA") && !name.startsWith("SHA-") && name.length() > 3) {
			name = "SHA-" + name.substring(3);
		}
		byte[] digest = MessageDigest.getInstance(name).digest(certificate.getEncoded());
		StringBuilder sb = new StringBuilder(digest.length * 3);
		for (byte b : digest) {
			if (colons && sb.length() > 0) {
				sb.append(':');
			}
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
				.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		}
		return sb.toString();
	}

	public static boolean isValidEmail(String email) {
		return email != null && email.length() <= 254 && EMAIL.matcher(email).matches();
	}

	/**
	 * Searches ignoring case and accents.
	 *
	 * @return the index in text where search starts, or -1.
	 */
	public static int relaxedSearchIndexOf(String text, String search) {
		int n = text.length();
		int m = search.length();
		for (int i = 0; i + m <= n; i++) {
			int j = 0;
			while (j < m && relaxed(text.charAt(i + j)) == relaxed(search.charAt(j))) {
				j++;
			}
			if (j == m) {
				return i;
			}
		}
		return -1;
	}

	private static char relaxed(char c) {
		if (c >= 0x80) {
			String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
			c = d.charAt(0);
		}
		return Character.toLowerCase(Character.toUpperCase(c));
	}

	/**
	 * Puts the text on the system clipboard; must be called on the SWT thread.
	 */
	public static void setClipboard(String text) {
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		Clipboard clipboard = new Clipboard(display);
		try {
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}

}
