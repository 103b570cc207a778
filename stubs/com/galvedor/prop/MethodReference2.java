// Stand-in for the runtime library type com.galvedor.prop.MethodReference2 (no registry serves it).
package com.galvedor.prop;

/**
 * A reference to a Java method held by a container (e.g. a field actor, which keeps its settings as
 * children): its value is the method name, "method" for an instance method of the owner's class or
 * "pkg.Class.method" for a static method of the class named.
 */
public abstract class MethodReference2 extends PropCnr {

	protected MethodReference2() {
		super();
	}

	protected MethodReference2(Atom atom) {
		super(atom);
	}

	protected MethodReference2(Atom atom, String methodName) {
		super(atom);
		setPropValueIncognito(methodName);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { String.class };
	}

	/**
	 * @return the method name, or def when none is set.
	 */
	@Override
	public String getString(String def) {
		Object v = getPropValue();
		return v != null ? v.toString() : def;
	}

	/**
	 * @return the method name as set ("" when none).
	 */
	public String getMethodName() {
		return getString("");
	}

	/**
	 * @return true when the method name names its class (a static method).
	 */
	public boolean isStatic() {
		return getMethodName().lastIndexOf('.') >= 0;
	}

	/**
	 * Sets the method name; a failure is logged.
	 */
	public void setMethodName(String methodName) {
		try {
			setPropValue(methodName);
		}
		catch (PropException e) {
			severe("setMethodName failed: " + e.getMessage());
		}
	}

	/**
	 * Sets the method name through an operation (directly when op is null).
	 */
	public void setMethodName(String methodName, IComplexOperation op) {
		IComplexOperation.setPropValue(op, this, methodName);
	}

	@Override
	protected String paramString(boolean full) {
		return getPropName() + (full ? "=" + getMethodName() : "");
	}

}
