// Stand-in for the runtime library type com.galvedor.server.prop.ServerSettings (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PolicyProps;
import com.galvedor.prop.PropCnr;

/**
 * The settings of a server: log, database, web server, session and cache settings as properties,
 * the server environments (ServerConfigEnvProps), web server ports, mail senders and Let's Encrypt
 * domains as children.
 */
public class ServerSettings extends PropCnr {

	public ServerSettings() {
		super();
	}

	public ServerSettings(Atom atom) {
		super(atom);
	}

	/** Makes the password policy of the settings. */
	protected PolicyProps createPolicyProps(Atom name) {
		return new PolicyProps(name);
	}

	/** Called when the settings changed. */
	public void onServerSettingsChanged() {
	}

	/** The name of the default environment ("defaultConfigEnv"), "default" when not set. */
	public String getDefaultServerConfigurationEnvironmentName() {
		String s = getString("defaultConfigEnv", "");
		return s.isEmpty() ? "default" : s;
	}

	/**
	 * @param envAlias the environment's name; null or empty for the default environment
	 * @return the environment, or null
	 */
	public ServerConfigEnvProps getServerConfigEnvironment(String envAlias) {
		String name = envAlias == null || envAlias.isEmpty() ? getDefaultServerConfigurationEnvironmentName() : envAlias;
		for (ServerConfigEnvProps env : getServerConfigEnvironments()) {
			if (env.getPropName().equals(name))
				return env;
		}
		return null;
	}

	public ServerConfigEnvProps[] getServerConfigEnvironments() {
		return getProps(ServerConfigEnvProps.class);
	}

	@Override
	public ServerSettings clone() {
		try {
			return (ServerSettings)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
