// Stand-in for the runtime library type com.galvedor.server.app.prop.AppPropCnr (no registry serves it).
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;

import java.util.LinkedHashMap;

/**
 * The root of an application: its module projects by name, each the root of its own trees.
 */
public class AppPropCnr extends PropCnr {
	private AppFactory application;
	private EnvProps environment;
	private final LinkedHashMap<String, ModuleProjectPropCnr> modules = new LinkedHashMap<>();

	public AppPropCnr() {
		super();
	}

	public AppPropCnr(Atom atom) {
		super(atom);
	}

	public ModuleProjectPropCnr[] getModuleProjects() {
		return modules.values().toArray(new ModuleProjectPropCnr[modules.size()]);
	}

	/** @return the module project of that name, or null */
	public ModuleProjectPropCnr getModuleProject(String name) {
		return modules.get(name);
	}

	/** Adds a module project, whose references name the other module projects by their names. */
	public void addModuleProject(ModuleProjectPropCnr module) {
		module.app = this;
		modules.put(module.getPropName(), module);
	}

	@Override
	public void dispose() {
		for (ModuleProjectPropCnr module : modules.values()) {
			module.dispose();
		}
		modules.clear();
		super.dispose();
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
