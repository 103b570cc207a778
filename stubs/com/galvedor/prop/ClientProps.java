// Stand-in for the runtime library type com.galvedor.prop.ClientProps (no registry serves it).
package com.galvedor.prop;

/**
 * The root of the properties of a client session (e.g. a panel preview): its environment
 * ({@link Atom#ENV}), the UI themes in use and the module it shows.
 */
public class ClientProps extends PropCnr {

	static final Atom UI_THEMES = Atom.get("uiThemes");

	private IModuleProjectPropProvider moduleProvider;

	public ClientProps() {
		super();
	}

	public ClientProps(Atom atom) {
		super(atom);
		addProp2(new EnvProps(Atom.ENV));
	}

	@Override
	public boolean isPropRoot() {
		return true;
	}

	/**
	 * @return the environment of the session.
	 */
	@Override
	public EnvProps getEnvironment() {
		EnvProps env = getProp(Atom.ENV, EnvProps.class);
		if (env == null) {
			env = new EnvProps(Atom.ENV);
			addProp2(env);
		}
		return env;
	}

	/**
	 * @return the client environment variables of the session.
	 */
	public StringMapProp getClientEnv() {
		return getEnvironment().getClientEnv();
	}

	/**
	 * Sets the UI themes the session shows (their client names, separated by spaces).
	 */
	public void setUIThemes(String themes) {
		if (themes == null) {
			removeProp2(UI_THEMES);
		}
		else {
			setString(UI_THEMES, themes);
		}
	}

	/**
	 * Sets the module whose properties the session resolves references against.
	 */
	public void assignModuleProvider(IModuleProjectPropProvider provider) {
		this.moduleProvider = provider;
	}

	/**
	 * References are resolved against the module's root when one is assigned.
	 */
	@Override
	public PropCnr getRootFromName(GProp<?> prop, String rootName) {
		if (moduleProvider instanceof PropCnr root) {
			return ((rootName + ":").equals(root.getRootName(prop))) ? root : root.getRootFromName(prop, rootName);
		}
		return null;
	}

}
