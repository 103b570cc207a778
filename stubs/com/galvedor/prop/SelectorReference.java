// Stand-in for the runtime library type com.galvedor.prop.SelectorReference (no registry serves it).
package com.galvedor.prop;

/**
 * A reference to a selector.
 */
public class SelectorReference extends AbstractReference<Selector> {

	public SelectorReference() {
		super();
	}

	public SelectorReference(Atom atom) {
		super(atom);
	}

	public SelectorReference(Atom atom, String reference) {
		super(atom, reference);
	}

	@Override
	protected Class<?>[] getTargetClasses() {
		return new Class<?>[] { Selector.class };
	}

	/**
	 * @return the reference name, or null.
	 */
	public String getReference() {
		return getString();
	}

}
