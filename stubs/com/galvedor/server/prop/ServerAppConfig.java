// Stand-in for the runtime library type com.galvedor.server.prop.ServerAppConfig (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * An application of a server environment: its Jar file ("fileName") and the user groups allowed
 * to run it ("groups").
 */
public class ServerAppConfig extends PropCnr {

	public ServerAppConfig() {
		super();
	}

	public ServerAppConfig(Atom atom) {
		super(atom);
	}

	/** @return the application's Jar file name, or null if not set */
	public String getFileName() {
		String s = getString("fileName", "");
		return s.isEmpty() ? null : s;
	}

	@Override
	public ServerAppConfig clone() {
		try {
			return (ServerAppConfig)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
