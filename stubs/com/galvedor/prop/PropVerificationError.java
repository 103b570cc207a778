// Stand-in for the runtime library type com.galvedor.prop.PropVerificationError (no registry serves it).
package com.galvedor.prop;

/**
 * An error found by verification, reported on a property: either on the property itself with an ID,
 * or on a property about one of its children (named by the child's name, which is then the ID).
 */
public class PropVerificationError extends PropErrorItem {

	public enum Severity {
		WARNING(1), ERROR(2);

		final int level;

		Severity(int level) {
			this.level = level;
		}
	}

	private final GProp<?> prop;

	/**
	 * An error of the property prop about its child childName.
	 *
	 * @param location where the error is, as shown to the user.
	 */
	public PropVerificationError(GProp<?> prop, String childName, Severity severity, String location, String message) {
		this(prop, childName, severity, location, message, (String[]) null);
	}

	public PropVerificationError(GProp<?> prop, String childName, Severity severity, String location, String message,
		String[] quickFixes) {
		super(childName, message, severity.level);
		this.prop = prop;
		this.childPropName = childName;
		this.location = location;
		if (quickFixes != null) {
			this.quickFixes = quickFixes.clone();
		}
	}

	public PropVerificationError(GProp<?> prop, Atom child, Severity severity, String location, String message) {
		this(prop, child.getAtomName(), severity, location, message, (String[]) null);
	}

	public PropVerificationError(GProp<?> prop, Atom child, Severity severity, String location, String message,
		String[] quickFixes) {
		this(prop, child.getAtomName(), severity, location, message, quickFixes);
	}

	/**
	 * An error with an ID on the property prop.
	 */
	public PropVerificationError(String id, Severity severity, String location, GProp<?> prop, String message) {
		this(id, severity, location, prop, message, (String[]) null);
	}

	public PropVerificationError(String id, Severity severity, String location, GProp<?> prop, String message,
		String quickFix) {
		this(id, severity, location, prop, message, quickFix != null ? new String[] { quickFix } : null);
	}

	public PropVerificationError(String id, Severity severity, String location, GProp<?> prop, String message,
		String[] quickFixes) {
		super(id, message, severity.level);
		this.prop = prop;
		this.location = location;
		if (quickFixes != null) {
			this.quickFixes = quickFixes.clone();
		}
	}

	/**
	 * @return the property the error is reported on.
	 */
	public GProp<?> getProp() {
		return prop;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && ((PropVerificationError) o).prop == prop;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
