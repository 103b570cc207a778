// Stand-in for the runtime library type com.galvedor.server.app.prop.ServerAppDistributionProps (no registry serves it).
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.io.File;

/**
 * The definition of an application distribution: the modules it includes ("modules", besides the
 * module project holding the definition), the destination Jar ("destJar", relative to the project)
 * and the registration and Jar options ("registerApp", "groupID", "developerID", "jarSeal",
 * "jarSign").
 */
public class ServerAppDistributionProps extends PropCnr {
	/** The directory of the module project holding the definition, once known. */
	protected File projectDir;

	public ServerAppDistributionProps() {
		super();
	}

	public ServerAppDistributionProps(Atom atom) {
		super(atom);
	}

	/** @return the destination Jar file name, or null if not set */
	public String getDestinationJar() {
		String s = getString("destJar", "");
		return s.isEmpty() ? null : s;
	}

	/**
	 * The names of the module projects included besides the project holding the definition
	 * ("modules", separated by commas).
	 */
	public String[] getOtherModules() {
		String s = getString("modules", "");
		return s.isEmpty() ? new String[0] : s.split(",");
	}

	public boolean doRegisterApp() {
		return getBool("registerApp", false);
	}

	public String getGroupID() {
		return getString("groupID", "");
	}

	public String getDeveloperID() {
		return getString("developerID", "");
	}

	public boolean doJarSeal() {
		return getBool("jarSeal", false);
	}

	public boolean doJarSign() {
		return getBool("jarSign", false);
	}

	@Override
	public ServerAppDistributionProps clone() {
		try {
			return (ServerAppDistributionProps)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
