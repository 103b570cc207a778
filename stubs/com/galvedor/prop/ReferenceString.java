// Stand-in for the runtime library type com.galvedor.prop.ReferenceString (no registry serves it).
package com.galvedor.prop;

/**
 * The value of a reference property: the reference name of its target (e.g. "project:/a/b").
 */
public class ReferenceString {

	private final String reference;

	public ReferenceString(String reference) {
		this.reference = reference != null ? reference : "";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ReferenceString r && r.reference.equals(reference);
	}

	@Override
	public int hashCode() {
		return reference.hashCode();
	}

	@Override
	public String toString() {
		return reference;
	}

}
