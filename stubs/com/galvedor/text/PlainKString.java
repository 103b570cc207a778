// Stand-in for the runtime library type com.galvedor.text.PlainKString (no registry serves it).
package com.galvedor.text;

/**
 * A plain text KString.
 */
public class PlainKString extends KString {

	public PlainKString(String text, boolean useTags) throws KStringException {
		super(Type.PLAIN, text, useTags);
	}

}
