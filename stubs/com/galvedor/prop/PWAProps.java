// Stand-in for the runtime library type com.galvedor.prop.PWAProps (no registry serves it).
package com.galvedor.prop;

/**
 * Progressive web application settings.
 */
public class PWAProps extends PropCnr {

	/** The name of the application description property. */
	public static final String APP_DESCR_ATOM = "appDescr";

	public PWAProps() {
		super();
	}

	public PWAProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public PWAProps clone() {
		try {
			return (PWAProps) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
