// Stand-in for the runtime library type com.galvedor.prop.PushProps (no registry serves it).
package com.galvedor.prop;

/**
 * Push notification settings.
 */
public class PushProps extends PropCnr {

	public PushProps() {
		super();
	}

	public PushProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public PushProps clone() {
		try {
			return (PushProps) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
