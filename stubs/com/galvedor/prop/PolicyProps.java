// Stand-in for the runtime library type com.galvedor.prop.PolicyProps (no registry serves it).
package com.galvedor.prop;

/**
 * Policy settings.
 */
public class PolicyProps extends PropCnr {

	public PolicyProps() {
		super();
	}

	public PolicyProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public PolicyProps clone() {
		try {
			return (PolicyProps) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
