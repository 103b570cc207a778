// Stand-in for the runtime library type com.galvedor.text.KStringParseException (no registry serves it).
package com.galvedor.text;

/**
 * A text has a syntax error at a position.
 */
public class KStringParseException extends KStringException {

	private static final long serialVersionUID = 1L;

	private final int parsePosition;

	public KStringParseException(String message, int parsePosition) {
		super(message + " at position " + parsePosition);
		this.parsePosition = parsePosition;
	}

	/**
	 * @return the index in the source text where the error was found.
	 */
	public int getParsePosition() {
		return parsePosition;
	}

}
