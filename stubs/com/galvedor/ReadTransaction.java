// Stand-in for the runtime library type com.galvedor.ReadTransaction (no registry serves it).
package com.galvedor;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads a transaction written by {@link SendTransaction} (encoding described there).
 */
public class ReadTransaction {

	private final byte[] data;
	private final Map<Integer, String> stringCache;
	private int pos;
	private final int end;

	private ReadTransaction(byte[] data, int start, int end, Map<Integer, String> stringCache) {
		this.data = data;
		this.pos = start;
		this.end = end;
		this.stringCache = stringCache;
	}

	/**
	 * A reader over a buffer of framed transactions.
	 *
	 * @param stringCache strings cached by earlier transactions from the same sender, updated while
	 *            reading; may be null when the sender caches none.
	 */
	public static ReadTransaction from(byte[] data, Map<Integer, String> stringCache) {
		return new ReadTransaction(data, 0, data.length, stringCache);
	}

	/**
	 * @return the next framed transaction, or null at the end of the data.
	 */
	public ReadTransaction readTransaction() {
		if (pos >= end) {
			return null;
		}
		int length = readUnsigned();
		if (length > end - pos) {
			throw new IllegalStateException("Transaction length " + length + " exceeds remaining " + (end - pos));
		}
		ReadTransaction nested = new ReadTransaction(data, pos, pos + length, stringCache);
		pos += length;
		return nested;
	}

	public int getRemainingReadSize() {
		return end - pos;
	}

	public void skipBytes(int count) {
		if (count < 0 || count > end - pos) {
			throw new IllegalArgumentException("Cannot skip " + count + " of " + (end - pos) + " bytes");
		}
		pos += count;
	}

	public int readByte() {
		check(1);
		return data[pos++] & 0xFF;
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public int readUnsigned() {
		long value = readVarLong();
		if (value > Integer.MAX_VALUE) {
			throw new IllegalStateException("Unsigned value too large: " + value);
		}
		return (int) value;
	}

	public int readSigned() {
		long zigzag = readVarLong();
		return (int) ((zigzag >>> 1) ^ -(zigzag & 1));
	}

	public String readString() {
		long header = readVarLong();
		if (header == 0) {
			return null;
		}
		int tag = (int) (header & 3);
		int n = (int) (header >>> 2);
		if (tag == 1) {
			String cached = stringCache != null ? stringCache.get(n) : null;
			if (cached == null) {
				throw new IllegalStateException("String id " + n + " not in cache");
			}
			return cached;
		}
		check(n);
		String string = new String(data, pos, n, StandardCharsets.UTF_8);
		pos += n;
		if (tag == 2 && stringCache != null) {
			stringCache.put(stringCache.size(), string);
		}
		return string;
	}

	private long readVarLong() {
		long value = 0;
		int shift = 0;
		for (;;) {
			int b = readByte();
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
			shift += 7;
			if (shift > 63) {
				throw new IllegalStateException("Malformed variable-length integer");
			}
		}
	}

	private void check(int count) {
		if (count > end - pos) {
			throw new IllegalStateException("Read past end of transaction: need " + count + ", remaining " + (end - pos));
		}
	}

}
