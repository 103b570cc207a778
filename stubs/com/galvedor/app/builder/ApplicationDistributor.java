// Stand-in for the runtime library type com.galvedor.app.builder.ApplicationDistributor (no registry serves it).
package com.galvedor.app.builder;

import com.galvedor.IPluginDescriptor;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.app.prop.ServerAppDistributionProps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds an application distribution Jar from module projects: loadModule reads a module's
 * property files (".iizi*") and assets into the module's trees (see ModuleProjectPropCnr.addFile),
 * verifyModules and resolveReferences check them, createResourceOperations collects every file of
 * the modules but Jars, build output and, unless "includeAppSource" is set, the Java source of the
 * source folders named in a module's ".classpath", and createJar writes them as "MODULE/PATH" entries, with
 * the module names in the manifest ("iiziApp-Modules"). Monitors are whatever the subclass uses (see checkCanceled and
 * worked).
 */
public abstract class ApplicationDistributor implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final transient PropFactory propFactory;
	protected final transient PropMgr propMgr;
	protected final transient PluginLoader pluginLoader;
	protected final transient ExecutorService executorService;
	protected final boolean verbosePropOps;

	/** The distribution definition, set by the subclass before getDestinationJar. */
	protected transient ServerAppDistributionProps dist;
	/** The loaded module projects, read back from appCnr by the subclass. */
	protected transient ModuleProjectPropCnr[] modules;
	/** The application tree the modules are loaded into. */
	protected transient AppPropCnr appCnr = new AppPropCnr(Atom.get("app"));

	/** The directories of the loaded modules, by module name. */
	private final transient LinkedHashMap<String, IIDirectory> moduleDirs = new LinkedHashMap<>();
	/** The Jar entries to write: entry name to file. */
	private final transient LinkedHashMap<String, IIFile> operations = new LinkedHashMap<>();

	protected ApplicationDistributor(PropFactory propFactory, PropMgr propMgr, PluginLoader pluginLoader, ExecutorService executorService,
			boolean verbosePropOps) {
		this.propFactory = propFactory;
		this.propMgr = propMgr;
		this.pluginLoader = pluginLoader;
		this.executorService = executorService;
		this.verbosePropOps = verbosePropOps;
	}

	/** @throws CancelException if the monitor was cancelled */
	protected abstract void checkCanceled(Object monitor) throws CancelException;

	protected abstract void worked(Object monitor, int work);

	/**
	 * @return the plug-ins of the plug-in loader, or null without a plug-in loader
	 */
	public List<IPluginDescriptor<?>> loadPlugins(String pluginPath) throws IOException {
		return pluginLoader != null ? pluginLoader.loadPlugins(pluginPath) : null;
	}

	/**
	 * Reads a property file.
	 *
	 * @param expectedClass the class the root of the file must have
	 */
	protected PropCnr loadFile(IIFile file, Class<?> expectedClass, Object monitor) throws IOException, PropException, CancelException {
		checkCanceled(monitor);
		PropCnr root;
		try (InputStream in = file.openInputStream(monitor)) {
			root = propFactory.loadPropTree(propMgr, file.getFullPath(), in, false);
		}
		if (expectedClass != null && !expectedClass.isInstance(root))
			throw new PropException(null, "File '" + file.getFullPath() + "' holds a " + root.getClass().getSimpleName() + ", not a "
					+ expectedClass.getSimpleName(), null);
		return root;
	}

	/**
	 * @param projectDir the directory of the module project holding the definition
	 * @return the destination Jar ("destJar" of the definition, relative to the project), or null
	 *         if not set
	 */
	public File getDestinationJar(File projectDir) throws IOException {
		String name = dist == null ? null : dist.getDestinationJar();
		if (name == null)
			return null;
		return projectDir.toPath().resolve(name).toFile().getCanonicalFile();
	}

	/**
	 * Loads the property files of a module project into a module container of the application.
	 */
	protected void loadModule(IIDirectory moduleDir) throws IOException, PropException, CancelException {
		String name = moduleDir.getName();
		if (moduleDirs.containsKey(name))
			return;
		ModuleProjectPropCnr module = new ModuleProjectPropCnr(Atom.get(name));
		loadDirectory(moduleDir, "", module);
		moduleDirs.put(name, moduleDir);
		appCnr.addModuleProject(module);
	}

	private void loadDirectory(IIDirectory dir, String prefix, ModuleProjectPropCnr module) throws IOException, PropException, CancelException {
		for (IIResource r : dir.listDirectory(null)) {
			checkCanceled(null);
			String path = prefix + r.getName();
			if (r.getName().startsWith("."))
				continue;
			if (r instanceof IIDirectory d) {
				loadDirectory(d, path + "/", module);
			} else if (r instanceof IIFile f) {
				module.addFile(path, isPropertyFile(path) ? loadFile(f, null, null) : null);
			}
		}
	}

	private static boolean isPropertyFile(String name) {
		int dot = name.lastIndexOf('.');
		return dot > name.lastIndexOf('/') && name.startsWith(".iizi", dot);
	}

	/**
	 * @return null if every module of the definition is loaded, otherwise which are missing
	 */
	public String verifyModules() {
		if (appCnr.getModuleProjects().length == 0)
			return "The application has no module";
		if (dist != null) {
			ArrayList<String> missing = new ArrayList<>();
			for (String m : dist.getOtherModules())
				if (!moduleDirs.containsKey(m))
					missing.add(m);
			if (!missing.isEmpty())
				return "Module project" + (missing.size() > 1 ? "s " : " ") + String.join(", ", missing) + " not loaded";
		}
		return null;
	}

	/**
	 * Resolves the references of every loaded tree and lists the trees with errors and warnings.
	 */
	public void resolveReferences(List<String> warnings, List<String> errors) {
		for (ModuleProjectPropCnr module : appCnr.getModuleProjects()) {
			module.resolveReferences(true);
			for (FileURIPropCnr tree : module.getAllProps(FileURIPropCnr.class)) {
				String where = tree.getReferencePropName();
				if (tree.getPropTreeErrorSeverity(false) > 0)
					errors.add(where + " has errors");
				else if (tree.getPropTreeErrorSeverity(true) > 0)
					warnings.add(where + " has warnings");
			}
		}
	}

	/**
	 * Collects the files of every module for the Jar.
	 *
	 * @return the number of files
	 */
	public int createResourceOperations(Object monitor) throws IOException, CancelException {
		operations.clear();
		boolean appSource = dist != null && dist.getBool("includeAppSource", false);
		for (Map.Entry<String, IIDirectory> e : moduleDirs.entrySet())
			collect(e.getValue(), e.getKey() + "/", appSource ? List.of() : sourceFolders(e.getValue(), e.getKey() + "/", monitor), monitor);
		return operations.size();
	}

	/**
	 * @return the entry name prefixes ("MODULE/src/") of the module's own source folders, the
	 *         "src" entries of its ".classpath" (a path starting with "/" names another project)
	 */
	private static List<String> sourceFolders(IIDirectory dir, String prefix, Object monitor) throws IOException {
		ArrayList<String> folders = new ArrayList<>();
		for (IIResource r : dir.listDirectory(monitor)) {
			if (r instanceof IIFile f && r.getName().equals(".classpath")) {
				NodeList entries;
				try (InputStream in = f.openInputStream(monitor)) {
					entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("classpathentry");
				} catch (ParserConfigurationException | SAXException ex) {
					throw new IOException("Failed reading '" + f.getFullPath() + "'", ex);
				}
				for (int i = 0; i < entries.getLength(); i++) {
					Element entry = (Element) entries.item(i);
					String path = entry.getAttribute("path");
					if (entry.getAttribute("kind").equals("src") && !path.startsWith("/"))
						folders.add(path.isEmpty() ? prefix : prefix + path + "/");
				}
			}
		}
		return folders;
	}

	private void collect(IIDirectory dir, String prefix, List<String> sourceFolders, Object monitor) throws IOException, CancelException {
		for (IIResource r : dir.listDirectory(monitor)) {
			checkCanceled(monitor);
			// Jars are build output (this or an earlier distribution), not module content.
			if (r.getName().startsWith(".") || r.getName().endsWith(".jar"))
				continue;
			String name = prefix + r.getName();
			if (r instanceof IIDirectory d)
				collect(d, name + "/", sourceFolders, monitor);
			else if (r instanceof IIFile f && !(name.endsWith(".java") && sourceFolders.stream().anyMatch(name::startsWith)))
				operations.put(name, f);
		}
	}

	/**
	 * Writes the collected files to a new temporary Jar.
	 *
	 * @return the Jar
	 */
	public File createJar(Object monitor) throws IOException, CancelException {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("iiziApp-Modules", String.join(",", moduleDirs.keySet()));
		boolean store = dist != null && !dist.getBool("jarCompression", true);
		File jar = File.createTempFile("iiziApp-", ".jar");
		boolean ok = false;
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			for (Map.Entry<String, IIFile> e : operations.entrySet()) {
				checkCanceled(monitor);
				IIFile f = e.getValue();
				JarEntry je = new JarEntry(e.getKey());
				je.setTime(f.getLastModified());
				if (store) {
					byte[] data;
					try (InputStream in = f.openInputStream(monitor)) {
						data = in.readAllBytes();
					}
					java.util.zip.CRC32 crc = new java.util.zip.CRC32();
					crc.update(data);
					je.setMethod(ZipEntry.STORED);
					je.setSize(data.length);
					je.setCrc(crc.getValue());
					out.putNextEntry(je);
					out.write(data);
				} else {
					out.putNextEntry(je);
					try (InputStream in = f.openInputStream(monitor)) {
						in.transferTo(out);
					}
				}
				out.closeEntry();
				worked(monitor, 1);
			}
			ok = true;
		} finally {
			if (!ok)
				jar.delete();
		}
		return jar;
	}

	/** Releases the loaded trees. */
	public void dispose() {
		appCnr.dispose();
		moduleDirs.clear();
		operations.clear();
	}
}
