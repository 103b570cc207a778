// Stand-in for the runtime library type com.galvedor.text.IKStringTextTag (no registry serves it).
package com.galvedor.text;

/**
 * A tag standing for a text kept elsewhere: a text table entry or a VirtualSpace field.
 */
public interface IKStringTextTag {

	KStringTag.Type getType();

	String getReference();

	void setReference(String reference);

	/**
	 * @param value the value, or null to remove the attribute.
	 */
	void setAttribute(String name, String value);

	int getSourcePosition();

	int getSourceEndPosition();

}
