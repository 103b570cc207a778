// Stand-in for the runtime library type com.galvedor.text.KStringStyleRange (no registry serves it).
package com.galvedor.text;

/**
 * A range of a KString's source text of one syntax kind: 0 error, 1 entity or comment, 2 tag symbol,
 * 3 equals sign, 4 element or attribute name, 5 KString tag name, 6 attribute value.
 */
public class KStringStyleRange {

	public final int type;
	public final int start;
	public final int length;

	public KStringStyleRange(int type, int start, int length) {
		this.type = type;
		this.start = start;
		this.length = length;
	}

	@Override
	public String toString() {
		return type + "@" + start + "+" + length;
	}

}
