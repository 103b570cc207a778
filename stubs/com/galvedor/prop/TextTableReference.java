// Stand-in for the runtime library type com.galvedor.prop.TextTableReference (no registry serves it).
package com.galvedor.prop;

/**
 * A reference to a text table.
 */
public class TextTableReference extends AbstractReference<TextTable> {

	public TextTableReference() {
		super();
	}

	public TextTableReference(Atom atom) {
		super(atom);
	}

	public TextTableReference(Atom atom, String reference) {
		super(atom, reference);
	}

	/**
	 * @return the reference name, or null.
	 */
	public String getReference() {
		return getString();
	}

}
