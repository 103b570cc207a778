// Stand-in for the runtime library type com.galvedor.text.KStringTag (no registry serves it).
package com.galvedor.text;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A tag in a KString. In a plain text a tag is written {@code {tt="ref"}} or {@code {vs="ref"
 * display=".."}}; in an HTML text {@code <IZ type="tt" ref="..">}, {@code <IZ type="VS" ref="..">},
 * {@code <A type="vs|panel|resource|external" ref="..">text</a>} or {@code <IMG src="..">}. Attribute
 * values are written with HTML character entities.
 */
public class KStringTag implements Cloneable {

	/**
	 * The kinds of tags, with the type name written in the tag.
	 */
	public enum Type {

		/** A text table entry. */
		TEXT_TABLE("tt"),
		/** A VirtualSpace field. */
		VIRTUAL_SPACE("vs"),
		/** A hyperlink to a VirtualSpace action. */
		LINK_VS("vs"),
		/** A hyperlink to a panel. */
		LINK_PANEL("panel"),
		/** A hyperlink to a resource file of the application. */
		LINK_RESOURCE("resource"),
		/** A hyperlink to an external address. */
		LINK_EXTERNAL("external"),
		/** An image definition. */
		IMAGE("img");

		public final String typeString;

		Type(String typeString) {
			this.typeString = typeString;
		}

		static Type linkType(String typeString) {
			for (Type t : new Type[] { LINK_VS, LINK_PANEL, LINK_RESOURCE, LINK_EXTERNAL }) {
				if (t.typeString.equalsIgnoreCase(typeString)) {
					return t;
				}
			}
			return null;
		}

	}

	private final Type type;
	/** True if written in HTML syntax, false for brace syntax. */
	final boolean html;
	/** Element name as written (IZ, A, IMG), or the brace tag name (tt, vs). */
	private final String name;
	/** Attribute name to value (decoded), in written order. */
	private LinkedHashMap<String, String> attributes;
	/** Name of the attribute holding the reference. */
	private final String referenceAttribute;
	/** Source of a hyperlink's content, between the start tag and the end tag. */
	String innerSource;
	private String source;
	private boolean modified;
	private final int sourcePosition;
	private final int sourceEndPosition;
	private String referenceError;

	KStringTag(Type type, boolean html, String name, LinkedHashMap<String, String> attributes, String referenceAttribute,
		String source, int sourcePosition) {
		this.type = type;
		this.html = html;
		this.name = name;
		this.attributes = attributes;
		this.referenceAttribute = referenceAttribute;
		this.source = source;
		this.sourcePosition = sourcePosition;
		this.sourceEndPosition = sourcePosition + source.length();
		String ref = getReference();
		if (ref == null || ref.isEmpty()) {
			referenceError = "Missing reference in tag " + source;
		}
	}

	public Type getType() {
		return type;
	}

	/**
	 * @return the attribute's value (names compare ignoring case), or null.
	 */
	public String getAttribute(String attributeName) {
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (e.getKey().equalsIgnoreCase(attributeName)) {
				return e.getValue();
			}
		}
		return null;
	}

	/**
	 * @param value the value, or null to remove the attribute.
	 */
	public void setAttribute(String attributeName, String value) {
		String key = attributeName;
		for (String k : attributes.keySet()) {
			if (k.equalsIgnoreCase(attributeName)) {
				key = k;
				break;
			}
		}
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
		modified = true;
	}

	public String getReference() {
		return getAttribute(referenceAttribute);
	}

	public void setReference(String reference) {
		setAttribute(referenceAttribute, reference);
		referenceError = reference == null || reference.isEmpty() ? "Missing reference" : null;
	}

	/**
	 * @return the index of the tag's first character in the source text it was parsed from.
	 */
	public int getSourcePosition() {
		return sourcePosition;
	}

	/**
	 * @return the index after the tag's last character in the source text it was parsed from.
	 */
	public int getSourceEndPosition() {
		return sourceEndPosition;
	}

	public int getSourceLength() {
		return sourceEndPosition - sourcePosition;
	}

	/**
	 * @return why the tag's reference is invalid, or null.
	 */
	public String getReferenceError() {
		return referenceError;
	}

	void setReferenceError(String referenceError) {
		this.referenceError = referenceError;
	}

	/**
	 * Appends the tag's source in HTML or brace syntax. A text tag converts between the syntaxes; a
	 * hyperlink in brace syntax becomes its content as plain text, an image is dropped.
	 */
	void appendSource(StringBuilder sb, boolean asHTML) {
		if (asHTML == html) {
			if (!modified) {
				sb.append(source);
			} else if (html) {
				appendHTMLTag(sb, name, attributes);
				if (innerSource != null) {
					sb.append(innerSource).append("</").append(name).append('>');
				}
			} else {
				appendBraceTag(sb);
			}
		} else if (asHTML) {
			// brace text tag to HTML
			LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
			attrs.put("type", type == Type.TEXT_TABLE ? "tt" : "VS");
			attrs.put("ref", getReference());
			for (Map.Entry<String, String> e : attributes.entrySet()) {
				if (!e.getKey().equals(referenceAttribute)) {
					attrs.put(e.getKey(), e.getValue());
				}
			}
			appendHTMLTag(sb, "IZ", attrs);
		} else if (type == Type.TEXT_TABLE || type == Type.VIRTUAL_SPACE) {
			appendBraceTag(sb);
		} else if (innerSource != null) {
			sb.append(KString.htmlToPlain(innerSource).replace("{", "{{"));
		}
	}

	private void appendBraceTag(StringBuilder sb) {
		sb.append('{').append(type.typeString).append("=\"").append(HTMLUtilities.escapeTagValueString(nz(getReference())))
			.append('"');
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			String k = e.getKey();
			if (!k.equalsIgnoreCase(referenceAttribute) && !(html && k.equalsIgnoreCase("type"))) {
				sb.append(' ').append(k).append("=\"").append(HTMLUtilities.escapeTagValueString(e.getValue())).append('"');
			}
		}
		sb.append('}');
	}

	private static void appendHTMLTag(StringBuilder sb, String element, Map<String, String> attrs) {
		sb.append('<').append(element);
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(HTMLUtilities.escapeTagValueString(nz(e.getValue())))
				.append('"');
		}
		sb.append('>');
	}

	/**
	 * Appends the tag rendered as plain text: the referenced text when the provider resolves it, the
	 * display text of a field, a link's content; else the tag in brace syntax.
	 */
	void renderPlain(StringBuilder sb, IKStringInfoProvider provider, int depth) {
		switch (type) {
			case TEXT_TABLE: {
				KString text = provider != null ? KString.resolveText(this, provider, depth) : null;
				if (text != null) {
					text.renderPlain(sb, provider, depth + 1);
				} else {
					appendBraceTag(sb);
				}
				break;
			}
			case VIRTUAL_SPACE: {
				String display = getAttribute("display");
				if (provider != null && display != null) {
					sb.append(display);
				} else {
					appendBraceTag(sb);
				}
				break;
			}
			case IMAGE:
				break;
			default:
				sb.append(KString.htmlToPlain(innerSource != null ? innerSource : ""));
				break;
		}
	}

	/**
	 * Appends the tag rendered as HTML for a client: the referenced text, the display text of a field,
	 * an anchor or an image element with resolved addresses.
	 */
	void renderHTML(StringBuilder sb, IKStringInfoProvider provider, int depth) {
		switch (type) {
			case TEXT_TABLE: {
				KString text = KString.resolveText(this, provider, depth);
				if (text != null) {
					text.renderHTML(sb, provider, depth + 1);
				} else {
					appendSource(sb, true);
				}
				break;
			}
			case VIRTUAL_SPACE: {
				String display = getAttribute("display");
				sb.append("<span data-vs=\"").append(HTMLUtilities.escapeTagValueString(nz(getReference()))).append("\">");
				if (display != null) {
					sb.append(HTMLUtilities.escapeString(display, true));
				}
				sb.append("</span>");
				break;
			}
			case IMAGE: {
				LinkedHashMap<String, String> attrs = new LinkedHashMap<>(attributes);
				String src = getReference();
				if (src != null && provider.getImageTarget(src) != null) {
					attrs.put(referenceAttribute, nz(provider.getResourcePrefix()) + src);
				}
				appendHTMLTag(sb, "img", attrs);
				break;
			}
			default: {
				LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
				String ref = nz(getReference());
				String href = switch (type) {
					case LINK_EXTERNAL -> ref;
					case LINK_RESOURCE -> nz(provider.getResourcePrefix()) + ref;
					default -> "#";
				};
				attrs.put("href", href);
				if (type == Type.LINK_VS || type == Type.LINK_PANEL) {
					attrs.put("data-" + type.typeString, ref);
				}
				for (Map.Entry<String, String> e : attributes.entrySet()) {
					String k = e.getKey().toLowerCase(Locale.ROOT);
					if (!k.equals("type") && !k.equals("ref")) {
						attrs.put(e.getKey(), e.getValue());
					}
				}
				appendHTMLTag(sb, "a", attrs);
				sb.append(innerSource != null ? innerSource : "").append("</a>");
				break;
			}
		}
	}

	@Override
	protected KStringTag clone() {
		try {
			KStringTag t = (KStringTag) super.clone();
			t.attributes = new LinkedHashMap<>(attributes);
			return t;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendSource(sb, html);
		return sb.toString();
	}


	/**
	 * A text table or VirtualSpace field tag.
	 */
	static final class TextTag extends KStringTag implements IKStringTextTag {

		TextTag(Type type, boolean html, String name, LinkedHashMap<String, String> attributes,
			String referenceAttribute, String source, int sourcePosition) {
			super(type, html, name, attributes, referenceAttribute, source, sourcePosition);
		}

	}

	/**
	 * A hyperlink tag of an HTML KString.
	 */
	static final class HyperlinkTag extends KStringTag implements IKStringHTMLHyperlink {

		HyperlinkTag(Type type, String name, LinkedHashMap<String, String> attributes, String innerSource,
			String source, int sourcePosition) {
			super(type, true, name, attributes, "ref", source, sourcePosition);
			this.innerSource = innerSource;
		}

		@Override
		public void setTarget(String target) {
			setAttribute("target", target);
		}

		@Override
		public String getHTMLString(StringBuilder sb, IKStringInfoProvider infoProvider) {
			if (infoProvider == null) {
				appendSource(sb, true);
			} else {
				renderHTML(sb, infoProvider, 0);
			}
			return sb.toString();
		}

	}

}
