// Stand-in for the runtime library type com.galvedor.text.KString (no registry serves it).
package com.galvedor.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;

/**
 * A text, plain or HTML, that may hold tags standing for texts, fields, links and images kept
 * elsewhere (see {@link KStringTag} for the syntax). With tag processing on, a literal '{' in a plain
 * text is written "{{". The source is parsed once; the text is then rendered as raw source, as HTML or
 * as plain text, with tags kept as tags or, through an {@link IKStringInfoProvider}, resolved.
 */
public class KString implements Cloneable {

	/**
	 * The syntax of the text.
	 */
	public enum Type {
		PLAIN, HTML
	}

	/** An empty plain text without tag processing. */
	public static final KString EMPTY = newPlainKString("");

	/** An empty HTML text with tag processing. */
	public static final KString DEFAULT = createUnchecked(Type.HTML, "", true);

	private static final int MAX_RESOLVE_DEPTH = 8;

	private final Type type;
	private final boolean useTags;
	private final String source;
	/** Source chunks (String) and tags (KStringTag) in order. */
	private ArrayList<Object> parts;
	private ArrayList<KStringTag> tags;

	public KString(Type type, String text) throws KStringException {
		this(type, text, true);
	}

	public KString(Type type, String text, boolean useTags) throws KStringException {
		this(type, text, useTags, null);
	}

	KString(Type type, String text, boolean useTags, List<KStringStyleRange> styles) throws KStringException {
		this.type = Objects.requireNonNull(type, "type");
		this.useTags = useTags;
		this.source = text == null ? "" : text;
		Parser parser = new Parser(this.source, type == Type.HTML, useTags, styles);
		parser.parse();
		this.parts = parser.parts;
		this.tags = parser.tags;
	}

	private static KString createUnchecked(Type type, String text, boolean useTags) {
		try {
			return new KString(type, text, useTags);
		} catch (KStringException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @return a plain text without tag processing; never fails.
	 */
	public static KString newPlainKString(String text) {
		return createUnchecked(Type.PLAIN, text, false);
	}

	/**
	 * @param html HTML as the rich text editor returns it.
	 */
	public static KString createKStringForEditor(String html, boolean usesTagProcessing) throws KStringException {
		return new KString(Type.HTML, html, usesTagProcessing);
	}

	public Type getType() {
		return type;
	}

	public boolean isHTML() {
		return type == Type.HTML;
	}

	public boolean usesTagProcessing() {
		return useTags;
	}

	/**
	 * @return the text to edit: the source with any changed tags written anew.
	 */
	public String getSource() {
		return getRawString();
	}

	/**
	 * @return the source in this KString's syntax, with any changed tags written anew.
	 */
	public String getRawString() {
		StringBuilder sb = new StringBuilder(source.length());
		for (Object part : parts) {
			if (part instanceof KStringTag tag) {
				tag.appendSource(sb, isHTML());
			} else {
				sb.append((String) part);
			}
		}
		return sb.toString();
	}

	public boolean isEmpty() {
		return getRawString().isEmpty();
	}

	/**
	 * @return the source as HTML: a plain text escaped, line breaks as {@code <br>}, tags in HTML syntax.
	 */
	public String getRawHTMLString() {
		StringBuilder sb = new StringBuilder(source.length() + 16);
		for (Object part : parts) {
			if (part instanceof KStringTag tag) {
				tag.appendSource(sb, true);
			} else {
				appendChunkAsHTML(sb, (String) part);
			}
		}
		return sb.toString();
	}

	public String getRawHTMLStringForEditor() {
		return getRawHTMLString();
	}

	/**
	 * The HTML the rich text editor edits: tags stay tags, so they can be edited and come back
	 * unchanged through {@link #createKStringForEditor(String, boolean)}.
	 */
	public String getRawHTMLStringForEditor(IKStringInfoProvider infoProvider) {
		return getRawHTMLString();
	}

	/**
	 * @return the source as plain text: HTML markup removed, entities decoded, tags in brace syntax
	 *         (with '{' doubled when tag processing is on).
	 */
	public String getRawPLAINString() {
		if (!isHTML()) {
			return getRawString();
		}
		StringBuilder sb = new StringBuilder(source.length());
		for (Object part : parts) {
			if (part instanceof KStringTag tag) {
				tag.appendSource(sb, false);
			} else {
				String plain = htmlToPlain((String) part);
				sb.append(useTags ? plain.replace("{", "{{") : plain);
			}
		}
		return sb.toString();
	}

	/**
	 * @param infoProvider resolves tags, or null to keep them in brace syntax.
	 * @return the text as plain text.
	 */
	public String getPLAINString(IKStringInfoProvider infoProvider) {
		StringBuilder sb = new StringBuilder(source.length());
		renderPlain(sb, infoProvider, 0);
		return sb.toString();
	}

	/**
	 * @param infoProvider resolves tags for a client, or null to keep them in HTML syntax.
	 * @return the text as HTML.
	 */
	public String getHTMLString(IKStringInfoProvider infoProvider) {
		if (infoProvider == null) {
			return getRawHTMLString();
		}
		StringBuilder sb = new StringBuilder(source.length() + 16);
		renderHTML(sb, infoProvider, 0);
		return sb.toString();
	}

	void renderPlain(StringBuilder sb, IKStringInfoProvider infoProvider, int depth) {
		for (Object part : parts) {
			if (part instanceof KStringTag tag) {
				tag.renderPlain(sb, infoProvider, depth);
			} else if (isHTML()) {
				sb.append(htmlToPlain((String) part));
			} else {
				String chunk = (String) part;
				sb.append(useTags ? chunk.replace("{{", "{") : chunk);
			}
		}
	}

	void renderHTML(StringBuilder sb, IKStringInfoProvider infoProvider, int depth) {
		for (Object part : parts) {
			if (part instanceof KStringTag tag) {
				tag.renderHTML(sb, infoProvider, depth);
			} else {
				appendChunkAsHTML(sb, (String) part);
			}
		}
	}

	private void appendChunkAsHTML(StringBuilder sb, String chunk) {
		if (isHTML()) {
			sb.append(chunk);
		} else {
			String text = useTags ? chunk.replace("{{", "{") : chunk;
			sb.append(HTMLUtilities.escapeString(text, true));
		}
	}

	/**
	 * The text a text table tag stands for, when the provider resolves it; null otherwise.
	 */
	static KString resolveText(KStringTag tag, IKStringInfoProvider provider, int depth) {
		if (provider == null || !provider.shouldResolve() || depth >= MAX_RESOLVE_DEPTH) {
			return null;
		}
		GProp<?> root = provider.getResolveReferenceProperty();
		String ref = tag.getReference();
		if (root == null || ref == null || ref.isEmpty()) {
			return null;
		}
		GProp<?> prop = root.getPropFromReference(ref);
		KString text = prop instanceof KStringProp kprop ? kprop.getKString() : null;
		tag.setReferenceError(text == null ? "Text reference '" + ref + "' not found" : null);
		return text;
	}

	/**
	 * @return the tags in source order, or null without tag processing.
	 */
	public KStringTag[] getTags() {
		return useTags ? tags.toArray(new KStringTag[tags.size()]) : null;
	}

	public boolean hasTags() {
		return !tags.isEmpty();
	}

	/**
	 * @return true if a tag refers to a text, field, panel, resource or image of the application.
	 */
	public boolean hasReferenceTags() {
		for (KStringTag tag : tags) {
			if (tag.getType() != KStringTag.Type.LINK_EXTERNAL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param position an index in the source text.
	 * @param includeEnd true to also find a tag ending at the position.
	 * @return the tag whose source holds the position, or null.
	 */
	public KStringTag getTag(int position, boolean includeEnd) {
		for (KStringTag tag : tags) {
			int start = tag.getSourcePosition();
			int end = tag.getSourceEndPosition();
			if (position >= start && (position < end || (includeEnd && position == end))) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * A KString holds no resources; nothing is released.
	 */
	public void dispose() {
	}

	@Override
	public KString clone() {
		try {
			KString k = (KString) super.clone();
			k.parts = new ArrayList<>(parts.size());
			k.tags = new ArrayList<>(tags.size());
			for (Object part : parts) {
				if (part instanceof KStringTag tag) {
					KStringTag t = tag.clone();
					k.parts.add(t);
					k.tags.add(t);
				} else {
					k.parts.add(part);
				}
			}
			return k;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof KString k && k.type == type && k.useTags == useTags && k.getRawString().equals(getRawString());
	}

	@Override
	public int hashCode() {
		return getRawString().hashCode() * 31 + type.hashCode() + (useTags ? 1 : 0);
	}

	@Override
	public String toString() {
		return getRawString();
	}

	/**
	 * Plain text of HTML: markup and comments removed, {@code <br>} and the end of block elements as
	 * line breaks, entities decoded.
	 */
	static String htmlToPlain(String html) {
		StringBuilder sb = new StringBuilder(html.length());
		int n = html.length();
		int i = 0;
		while (i < n) {
			char c = html.charAt(i);
			if (c == '<') {
				if (html.startsWith("<!--", i)) {
					int end = html.indexOf("-->", i + 4);
					i = end < 0 ? n : end + 3;
					continue;
				}
				int end = html.indexOf('>', i);
				if (end > i + 1 && (Character.isLetter(html.charAt(i + 1)) || html.charAt(i + 1) == '/')) {
					String tag = html.substring(i + 1, end).trim().toLowerCase(Locale.ROOT);
					String nm = tag.split("[\\s/>]", 2)[0];
					if (nm.equals("br") || (tag.startsWith("/") && tag.substring(1).trim().matches("p|div|li|tr|h[1-6]"))) {
						sb.append('\n');
					}
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return HTMLUtilities.replaceCharacterEntities(sb.toString());
	}

	/**
	 * Splits a source text into chunks and tags, reporting syntax ranges to an optional list.
	 */
	private static final class Parser {

		private final String s;
		private final int n;
		private final boolean html;
		private final boolean useTags;
		private final List<KStringStyleRange> styles;
		final ArrayList<Object> parts = new ArrayList<>();
		final ArrayList<KStringTag> tags = new ArrayList<>();
		private int chunkStart;

		Parser(String s, boolean html, boolean useTags, List<KStringStyleRange> styles) {
			this.s = s;
			this.n = s.length();
			this.html = html;
			this.useTags = useTags;
			this.styles = styles;
		}

		void parse() throws KStringException {
			if (html) {
				parseHTML();
			} else if (useTags) {
				parsePlain();
			}
			flush(n);
		}

		private void style(int styleType, int start, int length) {
			if (styles != null && length > 0) {
				styles.add(new KStringStyleRange(styleType, start, length));
			}
		}

		private void flush(int end) {
			if (end > chunkStart) {
				parts.add(s.substring(chunkStart, end));
			}
			chunkStart = end;
		}

		private void addTag(KStringTag tag, int start, int end) {
			flush(start);
			parts.add(tag);
			tags.add(tag);
			chunkStart = end;
		}

		private void parsePlain() throws KStringException {
			int i = 0;
			while (i < n) {
				char c = s.charAt(i);
				if (c == '{') {
					if (i + 1 < n && s.charAt(i + 1) == '{') {
						style(1, i, 2);
						i += 2;
						continue;
					}
					i = parseBraceTag(i);
					continue;
				}
				i++;
			}
		}

		private int parseBraceTag(int start) throws KStringException {
			style(2, start, 1);
			int p = start + 1;
			int nameEnd = identifierEnd(p);
			if (nameEnd == p) {
				throw new KStringParseException("Tag name expected after '{' (write \"{{\" for a '{')", p);
			}
			String name = s.substring(p, nameEnd);
			KStringTag.Type type;
			if (name.equals("tt")) {
				type = KStringTag.Type.TEXT_TABLE;
			} else if (name.equals("vs")) {
				type = KStringTag.Type.VIRTUAL_SPACE;
			} else {
				throw new KStringParseException("Unknown tag '" + name + "'", p);
			}
			style(5, p, nameEnd - p);
			LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
			p = skipSpace(nameEnd);
			p = expectEquals(p);
			int[] valueEnd = new int[1];
			attrs.put(name, quotedValue(p, valueEnd, start));
			p = valueEnd[0];
			for (;;) {
				p = skipSpace(p);
				if (p >= n) {
					throw new KStringParseException("Unterminated tag, '}' expected", start);
				}
				if (s.charAt(p) == '}') {
					style(2, p, 1);
					p++;
					break;
				}
				int an = identifierEnd(p);
				if (an == p) {
					throw new KStringParseException("Attribute name or '}' expected", p);
				}
				String attr = s.substring(p, an);
				style(4, p, an - p);
				p = expectEquals(skipSpace(an));
				attrs.put(attr, quotedValue(p, valueEnd, start));
				p = valueEnd[0];
			}
			addTag(new KStringTag.TextTag(type, false, name, attrs, name, s.substring(start, p), start), start, p);
			return p;
		}

		private int expectEquals(int p) throws KStringParseException {
			if (p >= n || s.charAt(p) != '=') {
				throw new KStringParseException("'=' expected", Math.min(p, n));
			}
			style(3, p, 1);
			return skipSpace(p + 1);
		}

		/** A value in double quotes starting at p; valueEnd[0] is set after the closing quote. */
		private String quotedValue(int p, int[] valueEnd, int tagStart) throws KStringParseException {
			if (p >= n || s.charAt(p) != '"') {
				throw new KStringParseException("'\"' expected", Math.min(p, n));
			}
			int close = s.indexOf('"', p + 1);
			if (close < 0) {
				throw new KStringParseException("Unterminated attribute value", p);
			}
			style(6, p, close + 1 - p);
			valueEnd[0] = close + 1;
			return HTMLUtilities.replaceCharacterEntities(s.substring(p + 1, close));
		}

		private int identifierEnd(int p) {
			int i = p;
			while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '-'
				|| s.charAt(i) == ':') && (i > p || Character.isLetter(s.charAt(i)))) {
				i++;
			}
			return i;
		}

		private int skipSpace(int p) {
			while (p < n && Character.isWhitespace(s.charAt(p))) {
				p++;
			}
			return p;
		}

		private void parseHTML() throws KStringException {
			int i = 0;
			while (i < n) {
				char c = s.charAt(i);
				if (c == '<') {
					if (s.startsWith("<!--", i)) {
						int end = s.indexOf("-->", i + 4);
						if (end < 0) {
							throw new KStringParseException("Unterminated comment", i);
						}
						style(1, i, end + 3 - i);
						i = end + 3;
						continue;
					}
					Element e = parseElement(i);
					if (e == null) {
						i++;
						continue;
					}
					i = useTags && !e.closing ? tagOrElement(e, i) : e.end;
					continue;
				}
				if (c == '&') {
					int end = entityEnd(i);
					if (end > i) {
						style(1, i, end - i);
						i = end;
						continue;
					}
				}
				i++;
			}
		}

		/** Makes a KString tag of an IZ, typed A or IMG element; returns the index after it. */
		private int tagOrElement(Element e, int start) throws KStringException {
			String name = e.name;
			if (name.equalsIgnoreCase("IZ")) {
				String t = get(e.attributes, "type");
				KStringTag.Type type;
				if ("tt".equalsIgnoreCase(t)) {
					type = KStringTag.Type.TEXT_TABLE;
				} else if ("vs".equalsIgnoreCase(t)) {
					type = KStringTag.Type.VIRTUAL_SPACE;
				} else {
					throw new KStringParseException("Unknown IZ tag type '" + t + "'", start);
				}
				addTag(new KStringTag.TextTag(type, true, name, e.attributes, keyOf(e.attributes, "ref"),
					s.substring(start, e.end), start), start, e.end);
				return e.end;
			}
			if (name.equalsIgnoreCase("A") && get(e.attributes, "type") != null) {
				String t = get(e.attributes, "type");
				KStringTag.Type type = KStringTag.Type.linkType(t);
				if (type == null) {
					throw new KStringParseException("Unknown link type '" + t + "'", start);
				}
				int close = findEndTag(e.end, "a");
				if (close < 0) {
					throw new KStringParseException("Missing </a> for link", start);
				}
				int closeEnd = s.indexOf('>', close) + 1;
				style(2, close, 2);
				style(5, close + 2, 1);
				style(2, closeEnd - 1, 1);
				addTag(new KStringTag.HyperlinkTag(type, name, e.attributes, s.substring(e.end, close),
					s.substring(start, closeEnd), start), start, closeEnd);
				return closeEnd;
			}
			if (name.equalsIgnoreCase("IMG") && get(e.attributes, "src") != null) {
				addTag(new KStringHTMLImageTag(name, e.attributes, s.substring(start, e.end), start), start, e.end);
				return e.end;
			}
			return e.end;
		}

		private int findEndTag(int from, String element) {
			int i = from;
			while ((i = s.indexOf("</", i)) >= 0) {
				int p = i + 2;
				if (s.regionMatches(true, p, element, 0, element.length())) {
					int q = skipSpace(p + element.length());
					if (q < n && s.charAt(q) == '>') {
						return i;
					}
				}
				i = p;
			}
			return -1;
		}

		private static String get(LinkedHashMap<String, String> attrs, String name) {
			String k = keyOf(attrs, name);
			return attrs.get(k);
		}

		private static String keyOf(LinkedHashMap<String, String> attrs, String name) {
			for (String k : attrs.keySet()) {
				if (k.equalsIgnoreCase(name)) {
					return k;
				}
			}
			return name;
		}

		private static final class Element {
			String name;
			boolean closing;
			LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
			int end;
		}

		/** An element start or end tag at i, or null if '<' starts no tag (a literal '<'). */
		private Element parseElement(int i) throws KStringException {
			int p = i + 1;
			Element e = new Element();
			if (p < n && s.charAt(p) == '/') {
				e.closing = true;
				p++;
			}
			int nameEnd = identifierEnd(p);
			if (nameEnd == p) {
				return null;
			}
			e.name = s.substring(p, nameEnd);
			boolean kTag = useTags && !e.closing
				&& (e.name.equalsIgnoreCase("IZ") || e.name.equalsIgnoreCase("A") || e.name.equalsIgnoreCase("IMG"));
			style(2, i, p - i);
			style(kTag ? 5 : 4, p, nameEnd - p);
			p = nameEnd;
			for (;;) {
				p = skipSpace(p);
				if (p >= n) {
					throw new KStringParseException("Unterminated tag, '>' expected", i);
				}
				char c = s.charAt(p);
				if (c == '>') {
					style(2, p, 1);
					e.end = p + 1;
					return e;
				}
				if (c == '/' && p + 1 < n && s.charAt(p + 1) == '>') {
					style(2, p, 2);
					e.end = p + 2;
					return e;
				}
				int an = p;
				while (an < n && !Character.isWhitespace(s.charAt(an)) && "=>/\"'<".indexOf(s.charAt(an)) < 0) {
					an++;
				}
				if (an == p) {
					throw new KStringParseException("Attribute name expected", p);
				}
				String attr = s.substring(p, an);
				style(4, p, an - p);
				p = skipSpace(an);
				String value = "";
				if (p < n && s.charAt(p) == '=') {
					style(3, p, 1);
					p = skipSpace(p + 1);
					if (p >= n) {
						throw new KStringParseException("Attribute value expected", p);
					}
					char q = s.charAt(p);
					if (q == '"' || q == '\'') {
						int close = s.indexOf(q, p + 1);
						if (close < 0) {
							throw new KStringParseException("Unterminated attribute value", p);
						}
						style(6, p, close + 1 - p);
						value = s.substring(p + 1, close);
						p = close + 1;
					} else {
						int v = p;
						while (v < n && !Character.isWhitespace(s.charAt(v)) && s.charAt(v) != '>') {
							v++;
						}
						style(6, p, v - p);
						value = s.substring(p, v);
						p = v;
					}
				}
				e.attributes.put(attr, HTMLUtilities.replaceCharacterEntities(value));
			}
		}

		/** The index after an entity such as &amp;amp; or &amp;#160; at i, or i if none. */
		private int entityEnd(int i) {
			int p = i + 1;
			if (p < n && s.charAt(p) == '#') {
				p++;
				boolean hex = p < n && (s.charAt(p) == 'x' || s.charAt(p) == 'X');
				if (hex) {
					p++;
				}
				int d = p;
				while (p < n && (hex ? Character.digit(s.charAt(p), 16) >= 0 : Character.isDigit(s.charAt(p)))) {
					p++;
				}
				return p > d && p < n && s.charAt(p) == ';' ? p + 1 : i;
			}
			int d = p;
			while (p < n && Character.isLetterOrDigit(s.charAt(p))) {
				p++;
			}
			return p > d && p < n && s.charAt(p) == ';' ? p + 1 : i;
		}

	}

}
