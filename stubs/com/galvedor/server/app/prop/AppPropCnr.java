// Stand-in for the runtime library type com.galvedor.server.app.prop.AppPropCnr (no registry serves it).
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;

/**
 * The root of an application: its module projects as children.
 */
public class AppPropCnr extends PropCnr {
	private AppFactory application;
	private EnvProps environment;

	public AppPropCnr() {
		super();
	}

	public AppPropCnr(Atom atom) {
		super(atom);
	}

	public ModuleProjectPropCnr[] getModuleProjects() {
		return getProps(ModuleProjectPropCnr.class);
	}

	/** Connects the root to its application and the environment it runs in. */
	public void initialize(AppFactory application, EnvProps environment) {
		this.application = application;
		this.environment = environment;
	}

	@Override
	public EnvProps getEnvironment() {
		return environment != null ? environment : super.getEnvironment();
	}
}
