// Stand-in for the runtime library type com.galvedor.server.app.AppFactory (no registry serves it).
package com.galvedor.server.app;

import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerConfigEnvProps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * An application loaded from its distribution Jar (as ApplicationDistributor writes it): every
 * file "MODULE/PATH" of the Jar is put in the trees of the module project MODULE of the application
 * root (see ModuleProjectPropCnr.addFile), its property files ("*.iizi*") loaded with the
 * application loader.
 */
public class AppFactory {
	private final String appID;
	private final Set<String> userGroups;
	private final IAppLoader loader;
	private final AppPropCnr appRoot;

	/**
	 * @param appID the application's ID
	 * @param userGroups the user groups allowed to run it
	 * @param appConfig the application's entry in the server configuration, or null
	 * @param loader loads the property files and plug-ins
	 * @param jarFile the distribution Jar
	 * @param environment the server environment, or null
	 */
	public AppFactory(String appID, Set<String> userGroups, ServerAppConfig appConfig, IAppLoader loader, File jarFile,
			ServerConfigEnvProps environment) throws IOException, PropException {
		this.appID = appID;
		this.userGroups = userGroups;
		this.loader = loader;
		this.appRoot = new AppPropCnr(Atom.get(appID));
		LinkedHashMap<String, ModuleProjectPropCnr> modules = new LinkedHashMap<>();
		try (JarFile jar = new JarFile(jarFile)) {
			for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
				JarEntry e = en.nextElement();
				String name = e.getName();
				int slash = name.indexOf('/');
				if (e.isDirectory() || slash <= 0 || name.startsWith("META-INF/"))
					continue;
				String module = name.substring(0, slash);
				PropCnr tree = null;
				if (isPropertyFile(name)) {
					try (InputStream in = jar.getInputStream(e)) {
						tree = loader.loadFile(name, in);
					}
				}
				ModuleProjectPropCnr m = modules.get(module);
				if (m == null) {
					modules.put(module, m = new ModuleProjectPropCnr(Atom.get(module)));
					appRoot.addModuleProject(m);
				}
				m.addFile(name.substring(slash + 1), tree);
			}
		}
		if (modules.isEmpty())
			throw new IOException("The application Jar " + jarFile + " holds no module");
	}

	static boolean isPropertyFile(String name) {
		int dot = name.lastIndexOf('.');
		return dot > name.lastIndexOf('/') && name.startsWith(".iizi", dot);
	}

	public String getAppID() {
		return appID;
	}

	public AppPropCnr getAppRoot() {
		return appRoot;
	}

	/**
	 * Resolves the references of every loaded tree and checks them.
	 *
	 * @param classLoader the class loader of the application's classes
	 * @param errors receives a description of every tree with errors
	 * @return the number of trees with errors
	 */
	public int prepare(ClassLoader classLoader, Set<String> errors) {
		int count = 0;
		for (ModuleProjectPropCnr module : appRoot.getModuleProjects()) {
			module.resolveReferences(true);
			for (FileURIPropCnr tree : module.getAllProps(FileURIPropCnr.class)) {
				if (tree.getPropTreeErrorSeverity(false) > 0) {
					count++;
					errors.add(tree.getReferencePropName() + " has errors");
				}
			}
		}
		return count;
	}

	/** Releases the loaded trees. */
	public void dispose() {
		appRoot.dispose();
	}
}
