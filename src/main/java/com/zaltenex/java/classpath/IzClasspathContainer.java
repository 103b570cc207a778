/*
 * Supplies Eclipse JDT classpath containers whose library entries come from the core classpath
 * URLs plus the classpath URLs of plugin descriptors, with the contents chosen by one of three
 * container kinds identified by a three-segment container path. getClasspathEntries picks the
 * plugin set for the kind and converts each URL to a file-system path through pathFromURL and its
 * shared URL-to-path cache. It attaches a Javadoc attribute and keeps the result until the plugin
 * set changes. For containers bound to a project, the computed paths are also persisted as
 * numbered project properties; during startup, when no module model exists yet, those persisted
 * paths are read back instead. A static list of weak references tracks live containers so that
 * onProjectClean can drop a project's containers and wipe its persisted paths.
 */
package com.zaltenex.java.classpath;

import com.zaltenex.Activator;
import com.zaltenex.Startup;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.javadoc.Finder;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The IIZI classpath container.
 */
public class IzClasspathContainer implements IClasspathContainer {
	
	/**
	 * Each constant ties a container kind to its folder segment, its description and its full
	 * container path; fromPath maps a path back to the constant.
	 */
	public enum Type {
		RUNTIME("runtimelibs", "IIZI Core and Plug-in libraries"),
		SERVER("serverlibs", "IIZI Server libraries"),
		PLUGIN("pluginlibs", "IIZI Plug-in Development libraries");
		private final String folder;
		private final IPath path;
		private final String description;
		
		private Type(String folder, String description) {
			this.folder = folder;
			this.description = description;
			// Container paths have three segments, base/folder/version, e.g.
			// "com.galvedor/runtimelibs/1.0"; BASE_PATH and CURRENT_VERSION are static constants, so
			// they are already set when the enum constants are built.
			this.path = Path.fromPortableString(BASE_PATH + "/" + folder + "/" + CURRENT_VERSION);
		}
		
		public IPath getPath() {
			return path;
		}
		
		public String getDescription() {
			return description;
		}
		
		/**
		 * Accepts only paths of exactly three segments whose first is BASE_PATH, and the version
		 * segment is not checked, so BASE_PATH + "/serverlibs/2.0" still yields SERVER; any other
		 * shape or an unknown folder gives null.
		 */
		public static Type fromPath(IPath path) {
			if (path.segmentCount() != 3 || !path.segment(0).equals(BASE_PATH)) return null;
			String segment = path.segment(1);
			for (Type type : values()) if (type.folder.equals(segment)) return type;
			return null;
		}
		
		/**
		 * Any CoreException while obtaining the Java project is swallowed and reported as no type.
		 */
		public static Type fromProject(IProject project) {
			try {
				return fromProject(JavaHelper.getJavaProject(project));
			} catch (CoreException e) {
				return null;
			}
		}
		
		public static Type fromProject(IJavaProject jproject) {
			try {
				return fromClasspathEntries(jproject.getRawClasspath());
			} catch (JavaModelException e) {
				return null;
			}
		}
		
		/**
		 * Scans in raw classpath order and returns the first match, so when several matching
		 * containers are present only the earliest counts; null when none match.
		 */
		public static Type fromClasspathEntries(IClasspathEntry[] entries) {
			for (IClasspathEntry entry : entries) {
				Type type = fromClasspathEntry(entry);
				if (type != null) return type;
			}
			return null;
		}

		public static Type fromClasspathEntry(IClasspathEntry entry) {
			// Library, source and project entries are never matched, even if their path has the
			// same three-segment shape.
			if (entry == null || entry.getEntryKind() != IClasspathEntry.CPE_CONTAINER) return null;
			return fromPath(entry.getPath());
		}
	}
	
	/**
	 * Holds weak references so the registry does not keep containers alive; cleared references are
	 * pruned lazily by unregister and onProjectClean, and every access synchronizes on the list
	 * itself.
	 */
	private static final ArrayList<WeakReference<IzClasspathContainer>> liveContainers = new ArrayList<WeakReference<IzClasspathContainer>>();
	
	private static void register(IzClasspathContainer container) {
		synchronized (liveContainers) {
			liveContainers.add(new WeakReference<IzClasspathContainer>(container));
		}
	}
	
	/**
	 * Compares by identity and also drops any reference whose container has already been
	 * collected.
	 */
	private static void unregister(IzClasspathContainer container) {
		synchronized (liveContainers) {
			for (Iterator<WeakReference<IzClasspathContainer>> i = liveContainers.iterator(); i.hasNext();) {
				IzClasspathContainer ref = i.next().get();
				if (ref == null || ref == container) i.remove();
			}
		}
	}
	
	/**
	 * Forgets every tracked container bound to the given project, then deletes its persisted
	 * classpath properties so a later startup cannot reuse stale paths; containers without a
	 * project are untouched.
	 */
	public static void onProjectClean(IProject project) {
		synchronized (liveContainers) {
			for (Iterator<WeakReference<IzClasspathContainer>> i = liveContainers.iterator(); i.hasNext();) {
				IzClasspathContainer ref = i.next().get();
				if (ref == null) i.remove();
				else if (ref.project != null && ref.project.equals(project)) i.remove();
			}
		}
		clearPersistentClassPaths(project);
	}
	
	/**
	 * Package-visible switch, also read by the initializer, that turns on the verbose INFO
	 * logging.
	 */
	static boolean debug = false;

	public static final String BASE_PATH = "com.galvedor"; //$NON-NLS-1$
	public static final String CURRENT_VERSION = "1.0"; //$NON-NLS-1$
	private static final IAccessRule[] NO_ACCESS_RULES = new IAccessRule[0];
	
	public static IPath pathFromURL(URL url) {
		return pathFromURL(url, true);
	}

	/**
	 * A failed conversion is not cached, so it is attempted again on every call; with report false
	 * a failure returns null without logging.
	 */
	public static IPath pathFromURL(URL url, boolean report) {
		// The result of every successful conversion is cached
		if (debug) ILog.INFO(IzClasspathContainer.class, ">>> DEBUG-INFO >>>  pathFromURL " + url); //$NON-NLS-1$
		IPath path;
		synchronized (pathCache) {
			path = pathCache.get(url);
		}
		// The label lets "break look" skip the error message and fall through to the final debug
		// log, which then returns null.
		look: if (path == null) {
			try {
				URL fileURL = FileLocator.toFileURL(url);
				path = new Path(fileURL.getFile());
				
				// Store this URL->path map
				synchronized (pathCache) {
					pathCache.put(url, path);
				}
				if (debug) ILog.INFO(IzClasspathContainer.class, "<<< DEBUG-INFO <<<  " + "pathFromURL " + "url = " + url + " --> " + "path = " + path.toOSString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return path;
			} catch (IOException ioe) {
				String urlString = url.toExternalForm();
				
				String extraErrorMsg = "";
				if (urlString.startsWith("bundleentry://")) { //$NON-NLS-1$
					
					// Outside development mode, a bundle entry ending in "/bin/" is retried without the "bin/" part
					if (!SystemConfig.isDevelopmentMode) try {
						if (urlString.endsWith ("/bin/")) { //$NON-NLS-1$
							// Cuts the last four characters, "bin/", keeping the trailing slash,
							// e.g. ".../plugin/bin/" becomes ".../plugin/"; the recursive call
							// reports its own failure.
							url = new URL (url, urlString.substring(0, urlString.length() - 4));
							IPath replacementPath = pathFromURL (url);
							if (debug && replacementPath != null) ILog.INFO(IzClasspathContainer.class, "<<< DEBUG-INFO <<<  " + "pathFromURL " + "url = " + url + " --> " + "path = " + replacementPath.toOSString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							return replacementPath;
						}
					} catch (MalformedURLException e) {
						// Ignore, next standard handler will log the error
					}
					if (!report) {
						break look;
					}
					// Check if bundleentry url, e.g. "bundleentry://15.fwk3259335/" for "example.jar"
					int firstSlashAfterHost = urlString.indexOf('/', 17);
					if (firstSlashAfterHost > 0) {
						String hostUrlString = urlString.substring(0, firstSlashAfterHost + 1);
						if (!hostUrlString.equals(urlString)) {
							try {
								// The bundle root is resolved only to add its on-disk location to
								// the error message; any failure leaves the message unchanged.
								final String resolvedHostUrlString = FileLocator.toFileURL(new URI(hostUrlString).toURL()).getFile();
								if (!resolvedHostUrlString.startsWith("bundleentry://")) { //$NON-NLS-1$
									extraErrorMsg = " (real plug-in \"" + resolvedHostUrlString + "\")"; //$NON-NLS-1$ //$NON-NLS-2$
								}
							} catch (IOException e) {
								// Ignore, only used for the error message
							} catch (URISyntaxException e) {
								// Ignore, only used for the error message
							}
						}
					}
				}
				// path is still null here, so the caller receives null after this is logged.
				if (report) ILog.SEVERE (IzClasspathContainer.class, "Failed converting URL to IPath: " + urlString + extraErrorMsg, ioe); //$NON-NLS-1$

			}
		}
		if (debug) ILog.INFO(IzClasspathContainer.class, "<<< DEBUG-INFO <<<  " + "pathFromURL " + "url = " + url + " --> " + "path = " + (path == null ? "<null>" : path.toOSString())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return path;
	}

	/**
	 * Fixes which plugin set and extra libraries this container contributes.
	 */
	private final Type type;
	/**
	 * Null for containers not bound to a project; such containers never read or write persisted
	 * paths.
	 */
	private final IProject project;
	/**
	 * Last result, returned again while the plugin set stays the same.
	 */
	private IClasspathEntry[] cachedEntries;
	/**
	 * The plugin array cachedEntries was built from, compared element by element.
	 */
	private PluginDescriptor[] cachedPlugins;
	/**
	 * True when cachedEntries came from persisted project properties rather than from the plugins,
	 * so they are dropped as soon as fresh data can be computed.
	 */
	private boolean usingCachedEntries;
	/**
	 * Shared by all containers; every access synchronizes on the map itself.
	 */
	private final static HashMap<URL, IPath> pathCache = new HashMap<URL, IPath>();
	
	/**
	 * Each new container registers itself in the live list, so it can later be found by
	 * onProjectClean.
	 */
	IzClasspathContainer(Type type, IProject project) {
		this.type = type;
		this.project = project;
		register(this);
	}
	
	/**
	 * By the time this runs the weak reference is normally already cleared, so the entry is
	 * removed by the null check in unregister.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			unregister(this);
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "Failed finalize", e);
		}
		super.finalize();
	}

	/**
	 * Marks the entries as application libraries rather than system libraries.
	 */
	public int getKind() {
		return K_APPLICATION;
	}

	public String getDescription() {
		return type.getDescription();
	}

	public IPath getPath() {
		return type.getPath();
	}

	/**
	 * URLs are gathered in order: core entries first, then each plugin's server and bundle
	 * entries, then for PLUGIN the plugin API and designer entries; the LinkedHashSet keeps
	 * first-seen order and drops repeated URLs.
	 */
	public IClasspathEntry[] getClasspathEntries() {
		// Combined set of files, both server and plug-ins
		LinkedHashSet<URL> entries = new LinkedHashSet<URL>(Activator.getCoreClasspathEntries());
		boolean isPlugin = false;
		boolean missingProject = false;
		// Used only for the debug message; the later startup check queries Startup again.
		final boolean stillStarting = Startup.isStartingUp();
		
		if (debug && stillStarting) ILog.INFO (getClass(), "DEBUG INFO >>>   Classpath called during startup!\n"); //$NON-NLS-1$
		
		// Base requirement on what this container should contain
		PluginDescriptor[] plugins;
		switch (type) {
		case RUNTIME:
			// Without a project, RUNTIME takes every plugin, as SERVER does.
			if (project == null) {
				plugins = PluginManager.getPlugins();
				break;
			}
			ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(project);
			if (moduleModel != null) plugins = moduleModel.getPlugins();
			else {
				// No module model yet: use all libraries
				plugins = PluginManager.getPlugins();
				// Marks the plugin set as a fallback; this is the only case in which persisted
				// paths may replace it below.
				missingProject = true;
				if (debug) ILog.WARNING (getClass(), "DEBUG INFO >>>   Module model not found for project " + project.getName() + ", early startup?\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			break;
		case SERVER:
			// Not project-dependent and is hence not using Module Model or similar here
			plugins = PluginManager.getPlugins();
			break;
		case PLUGIN:
			plugins = PluginManager.getPlugins();
			isPlugin = true;
			break;
		default:
			throw new InternalError("Unknown classpath type: " + type); //$NON-NLS-1$
		}

		// Without a module model during startup, the classpath persisted on the project is used
		boolean loadedAtStartup = false;
		ArrayList<IPath> cachedPaths = null;
		// All three conditions must hold: a project to read from, no module model, and startup
		// still running; otherwise entries are computed from the plugins.
		if (project != null && missingProject && Startup.isStartingUp()) {
		
			// Use cached classpath if available
			if (usingCachedEntries && cachedEntries != null) return cachedEntries;
			
			// Load cached classpath if available
			loadedAtStartup = true;
			try {
				// Reads classpath-0, classpath-1 and so on up to the first absent key, so a gap
				// ends the list; if classpath-0 is absent, cachedPaths stays null and entries are
				// computed from the plugins.
				for(int i = 0; ; ++i) {
					String str = project.getPersistentProperty (persistentKey (i));
					if (str == null) break;
					if (cachedPaths == null) cachedPaths = new ArrayList<IPath>();
					IPath path = Path.fromPortableString(str);
					cachedPaths.add (path);
				}
			} catch (CoreException e) {
				// A read failure falls back to computing entries from the plugins.
				cachedPaths = null; // Failed loading from disk
			}
		}
		if (cachedPaths == null) {
			// Drop entries that were loaded from the persisted classpath
			if (usingCachedEntries) {
				cachedEntries = null;
				cachedPlugins = null;
				usingCachedEntries = false;
			}
			// Element-wise comparison, so a fresh array holding the same descriptors still reuses
			// the earlier result.
			if (cachedEntries != null && Arrays.equals(plugins, cachedPlugins)) return cachedEntries;
			for (PluginDescriptor plugin : plugins) {
				// A plugin without a server descriptor contributes nothing here and no designer
				// entries below.
				if (plugin.serverPluginDescriptor != null) {
					List<URL> serverEntries = plugin.serverPluginDescriptor.getClasspathEntries();
					if (serverEntries != null) {
						entries.addAll(serverEntries);
					}
					Bundle bundle = FrameworkUtil.getBundle(plugin.serverPluginDescriptor.getClass());
					if (bundle != null) {
						List<URL> bundleEntries = PluginManager.getBundleClasspath(bundle);
						if (bundleEntries != null) {
							entries.addAll(bundleEntries);
						}
					}
				}
			}
			
			// For plugins developers, include the server code AND the plugin API
			if (isPlugin) {
				entries.addAll (Activator.getPluginClasspathEntries());
				
				// And designer entries for all plugins with a server descriptor
				for (PluginDescriptor plugin : plugins) 
					if (plugin.serverPluginDescriptor != null) entries.addAll (plugin.getDesignerClasspathEntries());
			}
		}
		
		
		// Set Javadoc path from forced attributes, otherwise calculated from rootURL
		IClasspathAttribute[] classpathAttributes = Finder.getClasspathAttributes();
		// The attribute is computed once and stored in Finder, so later calls and other containers
		// reuse it: an existing directory for the root gives its file: URL, and anything else
		// gives the raw root URL.
		if (classpathAttributes == null) {
			URL rootURL = Finder.getRootURL();
			String javadocLocation = null;
			IPath path = pathFromURL(rootURL);
			if (path != null) {
				File file = path.toFile();
				if (file.isDirectory()) try {
					javadocLocation = file.getAbsoluteFile().toURI().toURL().toExternalForm();
				} catch (MalformedURLException e) {
					// Fall back to the root URL below
				}
			}
			if (javadocLocation == null) javadocLocation = rootURL.toExternalForm();
			IClasspathAttribute javadocAttr = JavaCore.newClasspathAttribute(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, javadocLocation);
			classpathAttributes = new IClasspathAttribute[] { javadocAttr };
			Finder.setClasspathAttributes (classpathAttributes);
		}
		
		final ArrayList<IClasspathEntry> result = new ArrayList<IClasspathEntry>();
		if (cachedPaths != null) {
			if (debug) ILog.INFO (getClass(), "DEBUG INFO >>>   Use cached classpath from project " + project.getName()); //$NON-NLS-1$
			
			// Persisted values are already portable file-system paths, so no URL conversion is
			// needed.
			for (IPath cpath : cachedPaths) {
			
				// Determine "sources/javadoc folder" for plug-in path
				IPath srcDir  = null;
				// In development mode a sibling "src" directory becomes the source attachment,
				// e.g. /a/lib/x.jar gets /a/lib/src if that directory exists.
				if (SystemConfig.isDevelopmentMode) {
					
					// Check if we have a separate src folder, and use that
					IPath potentialSrcDir = cpath.removeLastSegments (1).append ("src"); //$NON-NLS-1$
					File f = potentialSrcDir.toFile();
					if (f.isDirectory()) srcDir = potentialSrcDir;
				}
				IClasspathEntry entry = JavaCore.newLibraryEntry (cpath, srcDir, null, NO_ACCESS_RULES, classpathAttributes, false);
				// Identical entries are added once.
				if (!result.contains (entry)) result.add (entry);
			}
		}
		else {
			if (debug) ILog.INFO (getClass(), "DEBUG INFO >>>   Setting classpath " + (project != null ? " for project " + project.getName() : " multiple projects" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Convert from URL to IClasspathEntry
			for (URL url : entries) {

				// Convert url path to OS path
				IPath path = pathFromURL(url);
				// Unconvertible URLs are left out; pathFromURL has already logged them.
				if (path == null) continue;

				// Determine "sources/javadoc folder" for plug-in path
				IPath srcDir  = null;
				if (SystemConfig.isDevelopmentMode) {
					
					// Check if we have a separate src folder, and use that
					IPath potentialSrcDir = path.removeLastSegments (1).append ("src"); //$NON-NLS-1$
					File f = potentialSrcDir.toFile();
					if (f.isDirectory()) srcDir = potentialSrcDir;
				}

				IClasspathEntry entry = JavaCore.newLibraryEntry (path, srcDir, null, NO_ACCESS_RULES, classpathAttributes, false);
				// Distinct URLs can resolve to the same path, so identical entries are added once.
				if (!result.contains (entry)) result.add (entry);
			}
		}

		if (debug) {
			StringBuilder sb = new StringBuilder("\n\n-------------\nDEBUG INFO >>>  ").append (project != null ? "Project " + project.getName() + " classpath entries:" : "Runtime projec(s) classpath entries:"); //$NON-NLS-1$ //$NON-NLS-2$
			for (IClasspathEntry entry : result) sb.append ("\n - " + entry); //$NON-NLS-1$
			ILog.INFO (getClass(), sb.toString());
		}
		
		// Records what the result was built from: with usingCachedEntries set, the next call that
		// finds a module model or a finished startup discards these entries.
		cachedEntries = result.toArray(new IClasspathEntry[result.size()]);
		usingCachedEntries = (cachedPaths != null);
		cachedPlugins = plugins;
		
		// Persist the classpath on the project for re-use during startup
		if (project != null && !loadedAtStartup && project.isAccessible()) {
			if (debug) ILog.INFO (getClass(), "DEBUG INFO ###   Saving cached entries for project = " + project.getName()); //$NON-NLS-1$
			try {
				int i = 0;
				for (IClasspathEntry entry : result) {
					QualifiedName key = persistentKey (i++);
					String str = entry.getPath().toPortableString();
					project.setPersistentProperty (key, str);
				}
				// Clears keys left over from a longer list, e.g. 5 stored paths now replaced by 3
				// removes classpath-3 and classpath-4, stopping at the first absent key.
				for(;;) {
					QualifiedName key = persistentKey (i++);
					if (project.getPersistentProperty (key) == null) break;
					project.setPersistentProperty (key, null);
				}
			} catch (CoreException e) {
				// A save failure is only logged; the computed entries are still returned.
				if (project.isAccessible()) ILog.WARNING(getClass(), "Failed saving cached classpath for IIZI project \"" + project.getName() + "\": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return cachedEntries;
	}

	/**
	 * Removes keys from classpath-0 upward until the first absent one; a failure stops the loop
	 * and is logged as a warning.
	 */
	private static void clearPersistentClassPaths(IProject project) {
		try {
			for(int i = 0; ; ++i) {
				QualifiedName key = persistentKey (i);
				if (project.getPersistentProperty (key) == null) break;
				project.setPersistentProperty (key, null);
			}
		} catch (CoreException e) {
			ILog.WARNING(IzClasspathContainer.class, "Failed 'clearPersistentClassPaths' for project " + project.getName());
		}
	}

	/**
	 * Key of the i-th persisted path; the reader, writer and cleaner all rely on this same naming
	 * and on numbering from zero without gaps.
	 */
	private static QualifiedName persistentKey(int i) {
		return new QualifiedName ("iizi", "classpath-" + i); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
