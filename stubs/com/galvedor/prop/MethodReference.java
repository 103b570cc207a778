// Stand-in for the runtime library type com.galvedor.prop.MethodReference (no registry serves it).
package com.galvedor.prop;

/**
 * A reference to a Java method by its name (the value), of the class its owner refers to; the
 * annotation the method must have is kept by the designer's subclass.
 */
public class MethodReference extends AbstractReference<IPropCnr> {

	/** The annotation the method must have, or null. */
	protected String requiredAnnotation;

	public MethodReference() {
		super();
	}

	public MethodReference(Atom atom) {
		super(atom);
	}

	public MethodReference(Atom atom, String methodName) {
		super(atom, methodName);
	}

	/**
	 * Sets the method name.
	 *
	 * @throws PropValidateException when the property cannot take it (e.g. it is disposed).
	 */
	@Override
	public void setPropValue(String name) throws PropValidateException {
		try {
			super.setPropValue(name);
		}
		catch (PropValidateException e) {
			throw e;
		}
		catch (PropException e) {
			throw new PropValidateException(this, e.getMessage());
		}
	}

	/**
	 * A method name names no property: nothing is looked up in the tree.
	 */
	@Override
	boolean namesProp() {
		return false;
	}

}
