// Stand-in for the runtime library type com.galvedor.prop.ModuleProjectSettings (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The settings of a module project, kept as children of its settings container: the application
 * settings ({@link Atom#MODULE_APP}), description, plug-ins, aliases and class path.
 */
public class ModuleProjectSettings {

	private static final String ALIASES = "aliases";
	private static final String USE_ALIASES = "useAliases";
	private static final String CLASSPATH = "classpath";

	private final PropCnr container;
	private volatile boolean editing;

	public ModuleProjectSettings(PropCnr container) {
		this.container = container;
	}

	/**
	 * @return the settings container.
	 */
	public PropCnr getMainPropCnr() {
		return container;
	}

	/**
	 * @return the application settings (created when missing).
	 */
	public ModuleApp getModuleApp() {
		ModuleApp app = container.getProp(Atom.MODULE_APP, ModuleApp.class);
		if (app == null) {
			app = new ModuleApp(Atom.MODULE_APP);
			container.addProp2(app);
		}
		return app;
	}

	public String getDescription() {
		return container.getString(Atom.DESCR);
	}

	/**
	 * @return the plug-in IDs, separated by commas, or null.
	 */
	public String getPlugins() {
		return container.getString(Atom.PLUGINS);
	}

	/**
	 * @return true while the settings are being edited (no reload then).
	 */
	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	public boolean useAliases() {
		return container.getBool(USE_ALIASES, false);
	}

	public void setUseAliases(boolean use) {
		container.setBool(USE_ALIASES, use);
	}

	/**
	 * @return the aliases as pairs { alias, project name }.
	 */
	public ArrayList<String[]> getAliases() {
		ArrayList<String[]> list = new ArrayList<>();
		StringArrayProp prop = container.getProp(ALIASES, StringArrayProp.class);
		if (prop != null) {
			for (String s : prop.getArrayList()) {
				int tab = s.indexOf('\t');
				if (tab > 0) {
					list.add(new String[] { s.substring(0, tab), s.substring(tab + 1) });
				}
			}
		}
		return list;
	}

	public void setAliases(ArrayList<String[]> aliases) {
		ArrayList<String> list = new ArrayList<>();
		for (String[] pair : aliases) {
			list.add(pair[0] + '\t' + pair[1]);
		}
		setList(ALIASES, list);
	}

	/**
	 * Stores the class path entries.
	 *
	 * @return true when they differ from those stored.
	 */
	public boolean setClasspath(LinkedHashSet<ClasspathEntry> entries) {
		ArrayList<String> list = new ArrayList<>();
		for (ClasspathEntry e : entries) {
			list.add(e.toString());
		}
		StringArrayProp prop = container.getProp(CLASSPATH, StringArrayProp.class);
		if (prop != null && list.equals(prop.getArrayList())) {
			return false;
		}
		setList(CLASSPATH, list);
		return true;
	}

	private void setList(String name, ArrayList<String> list) {
		StringArrayProp prop = container.getProp(name, StringArrayProp.class);
		try {
			if (prop == null) {
				container.addProp(new StringArrayProp(Atom.get(name), list));
			}
			else {
				prop.setPropValue(list);
			}
		}
		catch (PropException e) {
			com.galvedor.ILog.SEVERE(getClass(), "Storing " + name + " failed", e);
		}
	}

}
