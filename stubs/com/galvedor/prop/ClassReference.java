// Stand-in for the runtime library type com.galvedor.prop.ClassReference (no registry serves it).
package com.galvedor.prop;

/**
 * A reference to a Java class by its fully qualified name (the value), with the interface and the
 * annotation the class is required to have (kept by the designer's subclass).
 */
public class ClassReference extends AbstractReference<IPropCnr> {

	/** The interface the class must implement, or null. */
	protected String implementsInterface;
	/** The annotation the class must have, or null. */
	protected String requiredAnnotation;

	public ClassReference() {
		super();
	}

	public ClassReference(Atom atom) {
		super(atom);
	}

	public ClassReference(Atom atom, String className) {
		super(atom, className);
	}

	/**
	 * Sets the name; a failure (a disposed property) is logged.
	 */
	@Override
	public void setPropValue(String name) {
		try {
			super.setPropValue(name);
		}
		catch (PropException e) {
			severe("setPropValue failed: " + e.getMessage());
		}
	}

	/**
	 * A class name names no property: nothing is looked up in the tree.
	 */
	@Override
	boolean namesProp() {
		return false;
	}

	@Override
	public ClassReference clone() {
		try {
			return (ClassReference) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}
