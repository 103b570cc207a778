// Stand-in for the runtime library type com.galvedor.server.prop.ServerConfigEnvProps (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ServerConfigEnvProps extends PropCnr {

	public ServerConfigEnvProps() {
		super();
	}

	public ServerConfigEnvProps(Atom atom) {
		super(atom);
	}

	@Override
	public ServerConfigEnvProps clone() {
		try {
			return (ServerConfigEnvProps)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
