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

	@Override
	protected Class<?>[] getTargetClasses() {
		return new Class<?>[] { TextTable.class };
	}

	/**
	 * The referenced text table: the one found by the last resolution, otherwise looked up now (a
	 * reference naming a file stands for the file's text table); null when none is named.
	 */
	@Override
	public TextTable getTargetReference() {
		TextTable table = super.getTargetReference();
		String ref = getString();
		if (table == null && ref != null && !ref.isEmpty() && !isDisposed()) {
			GProp<?> p = getPropFromReference(ref);
			if (p instanceof PropCnr file && file.isPropFile()) {
				p = java.util.Arrays.stream(file.getProps()).filter(TextTable.class::isInstance).findFirst().orElse(null);
			}
			table = p instanceof TextTable t ? t : null;
		}
		return table;
	}

	/**
	 * @return the reference name, or null.
	 */
	public String getReference() {
		return getString();
	}

}
