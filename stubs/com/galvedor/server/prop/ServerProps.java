// Stand-in for the runtime library type com.galvedor.server.prop.ServerProps (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

/**
 * The root of a server configuration; it holds the server settings.
 */
public class ServerProps extends PropCnr {
	private PropMgr propMgr;

	public ServerProps() {
		super();
	}

	/**
	 * A new configuration with default server settings.
	 */
	public ServerProps(Atom typeAtom, PropMgr propMgr) {
		super(typeAtom);
		this.propMgr = propMgr;
		setProp(createServerSettings());
	}

	/** The property manager the configuration was made with. */
	@Override
	public PropMgr getPropRootPropMgr() {
		return propMgr;
	}

	/** Makes the server settings of a new configuration. */
	protected ServerSettings createServerSettings() {
		return new ServerSettings(Atom.SETTINGS);
	}

	@Override
	public ServerProps clone() {
		try {
			return (ServerProps)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
