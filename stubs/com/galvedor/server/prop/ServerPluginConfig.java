// Stand-in for the runtime library type com.galvedor.server.prop.ServerPluginConfig (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ServerPluginConfig extends PropCnr {

	public ServerPluginConfig() {
		super();
	}

	public ServerPluginConfig(Atom atom) {
		super(atom);
	}

	@Override
	public ServerPluginConfig clone() {
		try {
			return (ServerPluginConfig)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
