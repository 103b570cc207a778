// Stand-in for the runtime library type com.galvedor.prop.SelectorExpression (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The expression of a selector, e.g.
 * <code>{ Dev: "orient-landscape" } &amp;&amp; ! ( { Lang: "en" } || { wc: userAgent: "*Chrome*" } )</code>.
 * Operands: <code>{ Dev: "device" }</code>, <code>{ Lang: "language" }</code>,
 * <code>{ Sel: "selector reference" }</code>, <code>{ Java: "class name" }</code>,
 * <code>{ wc: variable: "wild card" }</code>, <code>{ regexp: variable: "regular expression" }</code>; a
 * quote inside a string is doubled. Operators: <code>&amp;&amp;</code>, <code>||</code>,
 * <code>!</code>, parentheses. {@link #parse()} fills {@link #tokens}.
 */
public class SelectorExpression {

	/**
	 * The kinds of token; length is the length of the keyword (or operator) in the text.
	 */
	public enum Token {
		DEVICE("Dev"), LANGUAGE("Lang"), SELECTOR("Sel"), JAVA_CLASS("Java"), WILD_CARD("wc"), REG_EXP("regexp"), AND("&&"),
		OR("||"), NOT("!"), OPEN("("), CLOSE(")");

		final String keyword;
		public final int length;

		Token(String keyword) {
			this.keyword = keyword;
			this.length = keyword.length();
		}
	}

	/**
	 * One token of the text. For an operand, pos holds the positions of its parts: '{', keyword, ':',
	 * (variable, ':',) quoted string, '}'; text is the string (the variable name for wc/regexp), match
	 * the wild card or regular expression and pattern its compiled form (null when it does not compile).
	 * An operator has its own position(s).
	 */
	public static class TokenData {

		public final Token token;
		public final int[] pos;
		public String text;
		public String match;
		public Pattern pattern;
		int quotedLength;

		TokenData(Token token, int[] pos) {
			this.token = token;
			this.pos = pos;
		}

		/**
		 * @return the length of the quoted string in the text, quotes included.
		 */
		public int getQuotedStringLength() {
			return quotedLength;
		}
	}

	private final String expression;
	protected ArrayList<TokenData> tokens = new ArrayList<>();
	private String error;
	private int errorPosition = -1;
	private int at;

	public SelectorExpression(String expression) {
		this.expression = expression != null ? expression : "";
	}

	/**
	 * Parses the text.
	 *
	 * @return true when it is a valid expression.
	 */
	public boolean parse() {
		tokens = new ArrayList<>();
		error = null;
		errorPosition = -1;
		at = 0;
		try {
			skipSpaces();
			if (at >= expression.length()) {
				throw new ParseError("The expression is empty", 0);
			}
			parseOr();
			skipSpaces();
			if (at < expression.length()) {
				throw new ParseError("Unexpected character '" + expression.charAt(at) + "'", at);
			}
			return true;
		}
		catch (ParseError e) {
			error = e.getMessage() + " at position " + (e.position + 1);
			errorPosition = e.position;
			return false;
		}
	}

	/**
	 * @return the error of the last parse, or null.
	 */
	public String getError() {
		return error;
	}

	/**
	 * @return the position of the error of the last parse, or -1.
	 */
	public int getErrorPosition() {
		return errorPosition;
	}

	/**
	 * @return the expression in its standard form after a successful parse, otherwise the text as given.
	 */
	public String getExpression() {
		if (error != null || tokens.isEmpty()) {
			return expression;
		}
		StringBuilder sb = new StringBuilder();
		for (TokenData t : tokens) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			switch (t.token) {
				case WILD_CARD, REG_EXP -> sb.append("{ ").append(t.token.keyword).append(": ").append(t.text).append(": ")
					.append(quote(t.match)).append(" }");
				case DEVICE, LANGUAGE, SELECTOR, JAVA_CLASS -> sb.append("{ ").append(t.token.keyword).append(": ")
					.append(quote(t.text)).append(" }");
				default -> sb.append(t.token.keyword);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the text with the Java class operands naming oldClass renamed to newClass.
	 */
	public String getClassRefactoredExpression(String oldClass, String newClass) {
		return refactor(Token.JAVA_CLASS, oldClass, newClass);
	}

	/**
	 * @return the text with the selector operands referring to oldSelector referring to newSelector.
	 */
	public String getSelectorRefactoredExpression(String oldSelector, String newSelector) {
		return refactor(Token.SELECTOR, oldSelector, newSelector);
	}

	private String refactor(Token kind, String oldText, String newText) {
		if (!parse()) {
			return expression;
		}
		StringBuilder sb = new StringBuilder(expression);
		for (int i = tokens.size() - 1; i >= 0; i--) {
			TokenData t = tokens.get(i);
			if (t.token == kind && t.text.equals(oldText)) {
				sb.replace(t.pos[3], t.pos[3] + t.quotedLength, quote(newText));
			}
		}
		return sb.toString();
	}

	static String quote(String s) {
		return '"' + s.replace("\"", "\"\"") + '"';
	}

	// // Parser ///////////////////////////////////////////////////////////

	private static final class ParseError extends Exception {

		private static final long serialVersionUID = 1L;

		final int position;

		ParseError(String message, int position) {
			super(message);
			this.position = position;
		}
	}

	private void parseOr() throws ParseError {
		parseAnd();
		while (peek("||")) {
			tokens.add(new TokenData(Token.OR, new int[] { at, at + 1 }));
			at += 2;
			parseAnd();
		}
	}

	private void parseAnd() throws ParseError {
		parseFactor();
		while (peek("&&")) {
			tokens.add(new TokenData(Token.AND, new int[] { at, at + 1 }));
			at += 2;
			parseFactor();
		}
	}

	private void parseFactor() throws ParseError {
		skipSpaces();
		if (at >= expression.length()) {
			throw new ParseError("Operand expected", at);
		}
		char c = expression.charAt(at);
		if (c == '!') {
			tokens.add(new TokenData(Token.NOT, new int[] { at }));
			at++;
			parseFactor();
		}
		else if (c == '(') {
			tokens.add(new TokenData(Token.OPEN, new int[] { at }));
			at++;
			parseOr();
			skipSpaces();
			if (at >= expression.length() || expression.charAt(at) != ')') {
				throw new ParseError("')' expected", at);
			}
			tokens.add(new TokenData(Token.CLOSE, new int[] { at }));
			at++;
		}
		else if (c == '{') {
			parseOperand();
		}
		else {
			throw new ParseError("Operand expected", at);
		}
	}

	private void parseOperand() throws ParseError {
		int open = at++;
		skipSpaces();
		int kwStart = at;
		while (at < expression.length() && Character.isLetter(expression.charAt(at))) {
			at++;
		}
		String kw = expression.substring(kwStart, at).toLowerCase(Locale.ROOT);
		Token kind = null;
		for (Token t : new Token[] { Token.DEVICE, Token.LANGUAGE, Token.SELECTOR, Token.JAVA_CLASS, Token.WILD_CARD, Token.REG_EXP }) {
			if (t.keyword.toLowerCase(Locale.ROOT).equals(kw)) {
				kind = t;
			}
		}
		if (kind == null) {
			throw new ParseError(kw.isEmpty() ? "Keyword expected" : "Unknown keyword '" + expression.substring(kwStart, at) + "'",
				kwStart);
		}
		int colon1 = expectColon();
		boolean variable = kind == Token.WILD_CARD || kind == Token.REG_EXP;
		int varStart = -1;
		int colon2 = -1;
		String varName = null;
		if (variable) {
			skipSpaces();
			varStart = at;
			while (at < expression.length() && isNameChar(expression.charAt(at))) {
				at++;
			}
			if (at == varStart) {
				throw new ParseError("Environment variable name expected", at);
			}
			varName = expression.substring(varStart, at);
			colon2 = expectColon();
		}
		skipSpaces();
		int quoteStart = at;
		String text = parseQuoted();
		int quotedLength = at - quoteStart;
		skipSpaces();
		if (at >= expression.length() || expression.charAt(at) != '}') {
			throw new ParseError("'}' expected", at);
		}
		int close = at++;
		TokenData t;
		if (variable) {
			t = new TokenData(kind, new int[] { open, kwStart, colon1, varStart, colon2, quoteStart, close });
			t.text = varName;
			t.match = text;
			if (kind == Token.REG_EXP) {
				try {
					t.pattern = Pattern.compile(text);
				}
				catch (PatternSyntaxException e) {
					t.pattern = null;
				}
			}
		}
		else {
			t = new TokenData(kind, new int[] { open, kwStart, colon1, quoteStart, close });
			t.text = text;
		}
		t.quotedLength = quotedLength;
		tokens.add(t);
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '$';
	}

	private int expectColon() throws ParseError {
		skipSpaces();
		if (at >= expression.length() || expression.charAt(at) != ':') {
			throw new ParseError("':' expected", at);
		}
		return at++;
	}

	private String parseQuoted() throws ParseError {
		if (at >= expression.length() || expression.charAt(at) != '"') {
			throw new ParseError("'\"' expected", at);
		}
		int start = at++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (at >= expression.length()) {
				throw new ParseError("Unterminated string", start);
			}
			char c = expression.charAt(at++);
			if (c == '"') {
				if (at < expression.length() && expression.charAt(at) == '"') {
					sb.append('"');
					at++;
				}
				else {
					return sb.toString();
				}
			}
			else {
				sb.append(c);
			}
		}
	}

	private boolean peek(String op) {
		skipSpaces();
		return expression.startsWith(op, at);
	}

	private void skipSpaces() {
		while (at < expression.length() && Character.isWhitespace(expression.charAt(at))) {
			at++;
		}
	}

	@Override
	public String toString() {
		return expression;
	}

}
