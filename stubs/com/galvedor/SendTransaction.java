// Stand-in for the runtime library type com.galvedor.SendTransaction (no registry serves it).
package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds one transaction: a sequence of bytes, variable-length integers and strings, read back in the
 * same order by {@link ReadTransaction}. {@link #close()} frames it as length + content; a closed
 * transaction can be appended to another, where the reader gets it with
 * {@link ReadTransaction#readTransaction()}.
 * <p>
 * Encoding: unsigned and signed integers are 7-bit groups, low group first, high bit set on all but
 * the last (signed ones zig-zag coded first). A string is an unsigned header: 0 = null,
 * (id &lt;&lt; 2) | 1 = the string cached under id, (length &lt;&lt; 2) | 2 = UTF-8 bytes that the
 * receiver caches under its next id, (length &lt;&lt; 2) | 3 = UTF-8 bytes not cached.
 */
public class SendTransaction {

	private final WriteCache writeCache;
	private ByteArrayOutputStream content = new ByteArrayOutputStream();
	private byte[] data;

	public SendTransaction() {
		this(null);
	}

	/**
	 * @param writeCache strings already sent to the receiver, or null for none.
	 */
	public SendTransaction(WriteCache writeCache) {
		this.writeCache = writeCache;
	}

	private ByteArrayOutputStream out() {
		if (data != null) {
			throw new IllegalStateException("Transaction is closed");
		}
		return content;
	}

	public void appendByte(int value) {
		out().write(value);
	}

	public void appendBoolean(boolean value) {
		out().write(value ? 1 : 0);
	}

	public void appendUnsigned(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("Negative unsigned value " + value);
		}
		writeVarLong(out(), value);
	}

	public void appendString(String string) {
		ByteArrayOutputStream out = out();
		if (string == null) {
			writeVarLong(out, 0);
			return;
		}
		int tag = 3;
		if (writeCache != null) {
			int id = writeCache.lookupOrAdd(string);
			if (id >= 0) {
				writeVarLong(out, ((long) id << 2) | 1);
				return;
			}
			tag = 2;
		}
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		writeVarLong(out, ((long) bytes.length << 2) | tag);
		out.writeBytes(bytes);
	}

	/**
	 * Appends another transaction, closing it first, as a nested transaction.
	 */
	public void append(SendTransaction transaction) {
		out().writeBytes(transaction.getData());
	}

	/**
	 * Ends writing: the content is framed with its length. Closing again does nothing.
	 */
	public void close() {
		if (data == null) {
			ByteArrayOutputStream framed = new ByteArrayOutputStream(content.size() + 5);
			writeVarLong(framed, content.size());
			framed.writeBytes(content.toByteArray());
			data = framed.toByteArray();
			content = null;
		}
	}

	/**
	 * @return the framed transaction, closing it if still open.
	 */
	public byte[] getData() {
		close();
		return data;
	}

	static void writeVarLong(ByteArrayOutputStream out, long value) {
		while ((value & ~0x7FL) != 0) {
			out.write((int) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		out.write((int) value);
	}

}
