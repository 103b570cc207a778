// Stand-in for the runtime library type com.galvedor.prop.PropVerification (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The errors found by one verification of a property tree ({@link PropCnr#verifyInternalUseOnly}).
 */
public class PropVerification {

	private final PropCnr root;
	private final IdentityHashMap<GProp<?>, List<PropVerificationError>> errors = new IdentityHashMap<>();
	private GProp<?> current;

	PropVerification(PropCnr root) {
		this.root = root;
	}

	/**
	 * Adds an error; it goes on the property it names, or on the property being verified when it names
	 * none.
	 */
	public void add(PropVerificationError error) {
		GProp<?> target = error.getProp() != null ? error.getProp() : current;
		if (target == null) {
			target = root;
		}
		errors.computeIfAbsent(target, k -> new ArrayList<>()).add(error);
	}

	void setCurrent(GProp<?> prop) {
		current = prop;
	}

	List<PropVerificationError> getErrorsOf(GProp<?> prop) {
		return errors.get(prop);
	}

}
