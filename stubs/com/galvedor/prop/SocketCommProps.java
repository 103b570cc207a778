// Stand-in for the runtime library type com.galvedor.prop.SocketCommProps (no registry serves it).
package com.galvedor.prop;

/**
 * The settings of a socket connection ("host", "port", "timeout"), with its SSL settings as the
 * "secure" child when the connection is secure.
 */
public class SocketCommProps extends PropCnr {

	static final Atom SECURE = Atom.get("secure");

	public SocketCommProps() {
		super();
	}

	public SocketCommProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return the SSL settings, or null when the connection is not secure.
	 */
	public SSLCommProps getSecureProps() {
		return getProp(SECURE, SSLCommProps.class);
	}

	/**
	 * Replaces the SSL settings (null: the connection is not secure).
	 */
	public void setSecureProps(SSLCommProps props) throws PropException {
		GProp<?> old = getProp(SECURE);
		if (old != null) {
			removeProp(old);
		}
		if (props != null) {
			if (props.getPropAtom() != SECURE) {
				props.renameProp(SECURE);
			}
			addProp(props);
		}
	}

	/**
	 * Creates SSL settings with their defaults when there are none.
	 */
	public void createSecureProps() throws PropException {
		if (getSecureProps() == null) {
			addProp(new SSLCommProps(SECURE));
		}
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public SocketCommProps clone() {
		try {
			return (SocketCommProps) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
