// Stand-in for the runtime library type com.galvedor.prop.PropErrorItemOrigin (no registry serves it).
package com.galvedor.prop;

/**
 * An error item together with the reference name of the property it is on.
 */
public class PropErrorItemOrigin {

	public final IPropErrorItem errorItem;
	public final String reference;

	public PropErrorItemOrigin(IPropErrorItem errorItem, String reference) {
		this.errorItem = errorItem;
		this.reference = reference;
	}

	@Override
	public String toString() {
		return reference + ": " + errorItem;
	}

}
