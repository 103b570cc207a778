package com.zaltenex.plugin;

import com.zaltenex.Activator;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.SystemConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.menus.CommandContributionItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/**
 * The PluginManager maintains information on all plugins that have been registered. Helper methods are added to manage plugin
 * dependencies and plugin classpaths.
 */
public class PluginManager {

    private static final HashMap<Long, PluginDescriptor> pluginsById = new HashMap<>(); //  Plugin bundle Id  ->  the plugin descriptor
    private static final HashMap<String, PluginDescriptor> pluginsByName = new HashMap<>(); //  Plugin bundle symbolic name  ->  the plugin descriptor
    private static final HashSet<String> pendingPluginNames = new HashSet<>(); //  Plugin bundle symbolic name activated  but not yet registered
    private static final HashMap<Bundle, List<URL>> bundleClasspaths = new HashMap<>(); // Bundle instance  ->  the list of absolute classpath folder URL's served by that plugin
    private static ArrayList<String> serverClasspathCache; // List of the absolute file paths of the core and plug-in server classpath

    /**
     * Get the full list of classpath entries, starting with the given bundle and all of its required bundles.
     */
    public static List<URL> getBundleClasspath(Bundle bundle) {
        synchronized (bundleClasspaths) {
            return resolveBundleClasspath(bundle, null);
        }
    }

    /**
     * @param bundle   The bundle to resolve the classpath for
     * @param resolved Set clear to start new, else this bundles bundle symbolic names are added as being resolved
     * @return Unmodifiable list of absolute class path entries, or null if is already being resolved or is failed.
     * <p>The resulting bundle entries are cached in bundleClasspaths map.
     */
    @SuppressWarnings("unchecked")
    private static List<URL> resolveBundleClasspath(final Bundle bundle, Set<String> resolved) {
        // see if this bundle is being resolved - also ensures loops in required bundle structure terminates
        List<URL> classpath = bundleClasspaths.get(bundle);
        // A cached list is returned as is, so each bundle is resolved at most once until the map
        // is cleared. Nothing in this class removes entries, so a bundle that fails resolution is
        // retried on every call.
        if (classpath == null) {
            if (resolved == null)
                resolved = new HashSet<>();
            String symbolicName = bundle.getSymbolicName();
            // A name already in the set means this bundle is being resolved further up the
            // Require-Bundle chain, so null is returned instead of recursing forever. For A
            // requires B requires A, the inner call for A returns null.
            if (resolved.add(symbolicName)) {
                boolean development = SystemConfig.isDevelopmentMode;
                LinkedHashSet<URL> bundleClasspath = new LinkedHashSet<>();
                try {
                    // Get absolute file domain entry, either the folders set by Bundle-ClassPath or the base folder.
                    URL baseUrl = bundle.getEntry("/"); // trailing slash mandatory
                    if (baseUrl == null) {
                        ILog.SEVERE(PluginManager.class, "Failed getting bundle's '" + symbolicName + "' base URL");
                    } else {
                        IPath baseLoc = IzClasspathContainer.pathFromURL(baseUrl, false);
                        if (baseLoc == null) {
                            ILog.SEVERE(PluginManager.class, "Failed getting bundle's '" + symbolicName + "' file location from " + baseUrl);
                        } else {
                            // The installed root stays in binUrl for jars and other
                            // Bundle-ClassPath entries, while baseUrl may move to "bin/" so that
                            // "." points at compiled classes during development.
                            URL binUrl = baseUrl;
                            if (development) {
                                // Without a "bin/" entry the bundle is taken as a packaged one and
                                // the root URL is kept.
                                baseUrl = bundle.getEntry("bin/");
                                if (baseUrl == null) {
                                    baseUrl = binUrl;
                                }
                            }

                            Dictionary<String, String> dict = bundle.getHeaders();
                            // get bundle file entries as indicated by Bundle-ClassPath
                            ManifestElement[] bundleEntries = ManifestElement.parseHeader("Bundle-ClassPath", dict.get("Bundle-ClassPath"));
                            if (bundleEntries != null) {
                                // "." is redirected to the development folder; jars are kept, the "lib/", "js/" and "runtime-builder/" folders are skipped
                                for (ManifestElement mfe : bundleEntries) {
                                    String E = mfe.getValue();
                                    if (E.equals(".")) {
                                        bundleClasspath.add(baseUrl);
                                    } else if (E.endsWith(".jar") || !E.equals("lib/") && !E.equals("js/") && !E.equals("runtime-builder/")) {
                                        URL binEntry = new URL(binUrl, E);
                                        IPath binLoc = IzClasspathContainer.pathFromURL(binEntry, false);
                                        // Entries that do not map to a file location are dropped
                                        // without logging.
                                        if (binLoc != null) {
                                            bundleClasspath.add(binEntry);
                                        }
                                    }
                                }
                            } else {
                                // include base folder
                                bundleClasspath.add(baseUrl);
                            }

                            // append files entries as indicated by Require-Bundle
                            ManifestElement[] requireEntries = ManifestElement.parseHeader("Require-Bundle", dict.get("Require-Bundle"));
                            if (requireEntries != null) {
                                for (ManifestElement mfe : requireEntries) {
                                    String E = mfe.getValue();
                                    // Only bundles in these two namespaces are followed, so
                                    // platform bundles such as OSGi or Eclipse ones add nothing to
                                    // the classpath.
                                    if (E.startsWith("com.galvedor.") || E.startsWith("com.zaltenex.")) {
                                        Bundle requireBundle = Platform.getBundle(E);
                                        if (requireBundle != null) {
                                            // The same resolved set is passed down, so a bundle
                                            // reached twice through different requirers is cached
                                            // after the first resolution and the second call
                                            // returns the cached list.
                                            List<URL> requireClasspath = resolveBundleClasspath(requireBundle, resolved);
                                            if (requireClasspath != null) {
                                                // The LinkedHashSet keeps the bundle's own entries
                                                // first and removes duplicate URLs shared by several
                                                // required bundles, while keeping first-seen order.
                                                bundleClasspath.addAll(requireClasspath);
                                            } else {
                                                ILog.SEVERE(PluginManager.class, "Required bundle '" + E + "' for bundle '" + symbolicName + "' (\"+path.toOSString()+\") does not export a classpath");
                                            }
                                        } else {
                                            ILog.SEVERE(PluginManager.class, "Required bundle '" + E + "' for bundle '" + symbolicName + "' (\"+path.toOSString()+\") is not found");
                                        }
                                    }
                                }
                            }
                            // The list is only cached once the whole dependency walk has finished.
                            // A bundle whose base URL or file location cannot be found is never
                            // cached, so each later call logs again.
                            classpath = Collections.unmodifiableList(new ArrayList<>(bundleClasspath));
                            bundleClasspaths.put(bundle, classpath);
                        }
                    }
                } catch (BundleException | MalformedURLException be) {
                    // A parse or URL failure leaves nothing cached and returns null, the same
                    // result a caller sees for a cycle.
                    ILog.SEVERE(PluginManager.class, "Failed looking up the plugin classpath", be);
                }
            }
        }
        return classpath;
    }

    /**
     * Activate the plug-in's from the list of plug-in bundle symbolic names. Bundles that are not yet registered are started, and
     * their names are kept as pending until they register.
     *
     * @param pluginBundleIds comma-separated list of plug-in bundle symbolic names to start
     * @throws CoreException if some plugin cannot be located, fails to start, or is in a state where it cannot register
     */
    public static void activatePlugins(final String pluginBundleIds) throws CoreException {
        if (pluginBundleIds == null || pluginBundleIds.isEmpty()) {
            return;
        }

        CoreException ce = null;
        synchronized (pluginsById) {
            // Tokens are not trimmed, so "a, b" looks up a bundle named " b".
            for (StringTokenizer tx = new StringTokenizer(pluginBundleIds, ","); tx.hasMoreTokens(); ) {
                final String pluginName = tx.nextToken();

                // see if this bundle is already registered
                boolean notRegistered = true;
                // Registered plugins are matched by descriptor symbolic name, a linear scan of
                // every registered descriptor for each token.
                for (PluginDescriptor pd : pluginsById.values()) {
                    if (pd.symbolicName.equals(pluginName)) {
                        notRegistered = false; // was already registered
                        break;
                    }
                }

                if (notRegistered) {
                    final Bundle bundle = Platform.getBundle(pluginName);

                    String bundleStateInfo = null;
                    if (bundle == null) {
                        // Only the first failure is kept and thrown at the end; the remaining
                        // names are still processed, so one bad name does not stop the others from
                        // starting.
                        if (ce == null)
                            ce = new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Required bundle '" + pluginName + "' cannot be located"));
                        continue;

                    } else {
                        switch (bundle.getState()) {
                            case Bundle.UNINSTALLED:
                                bundleStateInfo = "Uninstalled";
                                break;
                            case Bundle.INSTALLED:
                                bundleStateInfo = "Installed";
                                break;
                            case Bundle.RESOLVED: // requires to start the plug-in
                                ILog.INFO(PluginManager.class, "Starting required plug-in bundle '" + pluginName + "'");
                                try {
                                    // A bundle in RESOLVED or STARTING state is activated by
                                    // calling its activator's registerPlugin directly instead of
                                    // waiting for lazy start.
                                    activatePluginBundle(pluginName, bundle);
                                } catch (CoreException e) {
                                    if (ce == null)
                                        ce = e;
                                    continue;
                                }
                                break;
                            case Bundle.STOPPING: // fatal
                                bundleStateInfo = "Stopping";
                                break;
                            case Bundle.STARTING:
                                ILog.INFO(PluginManager.class, "Requesting immediate start of required plug-in bundle '" + pluginName + "', it is already in lazy-starting state");
                                try {
                                    activatePluginBundle(pluginName, bundle);
                                } catch (CoreException e) {
                                    if (ce == null)
                                        ce = e;
                                    continue;
                                }
                                break;
                            // An ACTIVE bundle that is missing from pluginsById is treated as
                            // having failed to register, because activation would already have
                            // registered it.
                            case Bundle.ACTIVE: // if active, the bundle must register itself with pluginsByName, else it is a failure
                                if (ce == null)
                                    ce = new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Required bundle '" + pluginName + "' is in Active state, but has not registered itself"));
                                continue;
                            default: // fatal
                                bundleStateInfo = "Unknown State (value=" + bundle.getState() + ")";
                                break;
                        }
                        if (bundleStateInfo != null) {
                            if (ce == null)
                                ce = new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Required bundle '" + pluginName + "' is in " + bundleStateInfo
                                        + " state, and is not registered"));
                            continue;
                        }

                        // register the bundle name to be waited for
                        if (!pluginsByName.containsKey(pluginName))
                            pendingPluginNames.add(pluginName);
                    }
                }
            }
        }
        if (ce != null) {
            throw ce;
        }
    }

    /**
     * Wait for all plugins brought into loading with activatePlugins to be completely registered.
     *
     * @param monitor Monitor checking if user canceled the wait - if so return false
     * @return true if all plugins have loaded, false if the user canceled the wait.
     */
    public static boolean waitPluginLoaded(IProgressMonitor monitor) {
        synchronized (pluginsById) {
            // The first pending name is waited for until register removes it from the set. Then
            // the next name is taken, until the set is empty.
            while (!pendingPluginNames.isEmpty()) {
                final String pluginName = pendingPluginNames.iterator().next();
                while (!pluginsByName.containsKey(pluginName)) {
                    if (monitor.isCanceled()) {
                        return false;
                    }
                    ILog.INFO(PluginManager.class, "Waiting for plugin '" + pluginName + "' to load");
                    try {
                        // Waiting on pluginsById releases the lock, so register can enter and call
                        // notifyAll. The one-second timeout still lets a cancel on the monitor be
                        // noticed when no notify comes.
                        pluginsById.wait(1000);
                    } catch (Exception i) {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Activate the plug-in bundle and call its registerPlugin method via Bundle.loadClass.
     */
    private static void activatePluginBundle(String name, Bundle bundle) throws CoreException {
        try {
            // The activator class name follows a fixed convention: the bundle's symbolic name plus
            // ".PluginActivator", with a static getDefault method that returns an
            // IPluginInitialize.
            Class<?> activatorClass = bundle.loadClass(name + ".PluginActivator");
            IPluginInitialize pluginInstance = (IPluginInitialize) activatorClass.getMethod("getDefault").invoke(null);
            pluginInstance.registerPlugin();
        } catch (Throwable t) {
            throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Failed registering the plug-in in bundle '" + name + "'", t));
        }
    }

    /**
     * Check if a named plug-in is available
     */
    public static boolean isAvailable(String name) {
        synchronized (pluginsById) {
            Bundle bundle = Platform.getBundle(name);
            return bundle != null && pluginsById.containsKey(bundle.getBundleId());
        }
    }

    /**
     * Register the plug-in's descriptor as being activated. The plug-in needs to be activated prior to registering it.
     */
    public static void register(PluginDescriptor pluginDescriptor) throws CoreException {
        long id = pluginDescriptor.getInstance().getBundle().getBundleId();
        synchronized (pluginsById) {
            String name = pluginDescriptor.symbolicName;
            // A second registration of the same bundle id is rejected before any state changes.
            if (pluginsById.containsKey(id))
                throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", "Plug-in '" + name + "' is already registered"));
            pluginsById.put(id, pluginDescriptor);
            // Before the Activator instance exists, the plugin is only recorded by id. It is not
            // added by name or removed from pending, and no waiters are notified.
            if (Activator.getInstance() == null)
                return;

            pluginDescriptor.registerPropertiesSchema();
            pluginsByName.put(name, pluginDescriptor);
            pendingPluginNames.remove(name);
            // Dropping the cache makes the next getServerCoreAndPluginClasspath call rebuild it
            // with the new plugin's classpath.
            serverClasspathCache = null; // reset

            // notify plug-in waiters have been completed
            pluginsById.notifyAll();
        }
        // Called outside the lock so project listeners run without holding pluginsById.
        ProjectManager.getInstance().onPluginRegistered(pluginDescriptor.symbolicName);
    }

    /**
     * Get an array of all new wizards from all plugins sorted alphabetically
     * <p>
     * Get all wizards defined in plug-in descriptions, sorted alphabetically based on the wizard label.
     *
     * @param module     The project that has the plugin's selected and can provide the plugin's scaffolding state.
     * @param pluginName For module-based plug-in's (non-UI connectors) only descriptors for the designated plug-in are returned.
     * @return Array of menu command contribution items ready to install in menu manager
     * @see org.eclipse.ui.menus.CommandContributionItem for more information on the command.
     */
    public static CommandContributionItem[] getNewWizards(ModuleModel module, String pluginName) {
        ArrayList<CommandContributionItem> allWizards = new ArrayList<>();

        // all plug-in's that are registered with new wizards
        for (PluginDescriptor pd : pluginsById.values()) {
            // A non-null pluginName limits the result to the plugin whose directory equals that
            // name; null takes wizards from every active plugin with a directory.
            if (pd.directory != null && module.isPluginActive(pd) && (pluginName == null || pd.directory.equals(pluginName))) {
                allWizards.addAll(pd.getNewWizards());
            }
        }
        if (allWizards.isEmpty()) {
            return new CommandContributionItem[0];
        }
        final Collator ENGLISH_COLLATOR = LocaleInfo.ENGLISH_LOCALEINFO.getCollator();
        Collections.sort(allWizards, (x, y) -> {
            String lx = x.getData().label;
            String ly = y.getData().label;
            return ENGLISH_COLLATOR.compare(lx, ly);
        });
        return allWizards.toArray(new CommandContributionItem[allWizards.size()]);
    }

    /**
     * Get the installed plug-in's arranged in alphabetical order
     */
    public static PluginDescriptor[] getPlugins() {
        ArrayList<PluginDescriptor> plugins;
        synchronized (pluginsById) {
            plugins = new ArrayList<>(pluginsById.values());
        }
        // sort by plug-in title
        final Collator ENGLISH_COLLATOR = LocaleInfo.ENGLISH_LOCALEINFO.getCollator();
        Collections.sort(plugins, (x, y) -> {
            String lx = x.pluginTitle;
            String ly = y.pluginTitle;
            return ENGLISH_COLLATOR.compare(lx, ly);
        });
        return plugins.toArray(new PluginDescriptor[plugins.size()]);
    }

    public static void onInitialLayout(IPageLayout layout, IFolderLayout usedLeftFolder, IFolderLayout usedRightFolder, IFolderLayout usedBottomFolder) {
        for (PluginDescriptor pd : pluginsById.values()) {
            try {
                pd.onInitialLayout(layout, usedLeftFolder, usedRightFolder, usedBottomFolder);

            } catch (Throwable t) {
                //  silently catch and log it
                ILog.SEVERE(PluginManager.class, "Failed plugin onInitialLayout", t);
            }
        }
    }

    public static void onProjectChanged(IResourceDelta delta) {
        for (PluginDescriptor pd : pluginsById.values()) {
            try {
                pd.onProjectChanged(delta);
                
            } catch (Throwable t) {
                //  silently catch and log it
                ILog.SEVERE(PluginManager.class, "Failed plugin onProjectChange", t);
            }
        }
    }

    /**
     * Get the installed server core and plug-in classpath
     */
    public static List<String> getServerCoreAndPluginClasspath() {
        // The cache is read and built without a lock, so two threads may both rebuild it; the last
        // assignment wins.
        ArrayList<String> classpath = serverClasspathCache;
        if (classpath == null) {
            classpath = new ArrayList<>();

            List<URL> core = Activator.getCoreClasspathEntries();
            appendFilePaths(core, classpath);

            // get all plugin bundle classpath
            for (PluginDescriptor plugin : PluginManager.getPlugins()) {
                // The classpath comes from the bundle that defines the server descriptor's class,
                // which may differ from the UI plugin's own bundle.
                Bundle bundle = FrameworkUtil.getBundle(plugin.serverPluginDescriptor.getClass());
                if (bundle != null) {
                    List<URL> clazzpath = PluginManager.getBundleClasspath(bundle);
                    appendFilePaths(clazzpath, classpath);
                }
            }
            serverClasspathCache = classpath; // reset when a plug-in registers
        }
        return classpath;
    }

    private static void appendFilePaths(List<URL> urls, ArrayList<String> classpath) {
        if (urls == null) {
            return;
        }

        for (URL url : urls) {
            IPath path = IzClasspathContainer.pathFromURL(url, true);
            if (path != null) {
                File file = path.toFile();
                if (file != null) {
                    classpath.add(file.getPath());
                }
            }
        }
    }
}
