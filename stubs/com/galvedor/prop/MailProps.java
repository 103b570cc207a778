// Stand-in for the runtime library type com.galvedor.prop.MailProps (no registry serves it).
package com.galvedor.prop;

/**
 * Mail sending settings.
 */
public class MailProps extends PropCnr {

	public MailProps() {
		super();
	}

	public MailProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public MailProps clone() {
		try {
			return (MailProps) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
