// Stand-in for the runtime library type com.galvedor.text.IKStringHTMLHyperlink (no registry serves it).
package com.galvedor.text;

/**
 * A hyperlink tag of an HTML KString: {@code <A type="vs|panel|resource|external" ref="..">text</a>}.
 */
public interface IKStringHTMLHyperlink {

	void setReference(String reference);

	/**
	 * @param value the value, or null to remove the attribute.
	 */
	void setAttribute(String name, String value);

	/**
	 * @param target the target window name, or null for none.
	 */
	void setTarget(String target);

	int getSourcePosition();

	int getSourceEndPosition();

	/**
	 * Appends the link's source text, or with an info provider its rendered HTML, and returns it.
	 */
	String getHTMLString(StringBuilder sb, IKStringInfoProvider infoProvider);

}
