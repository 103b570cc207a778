package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.Startup;
import com.zaltenex.editor.FlagProperty;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.JavaRootContainer;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.project.refactor.ICommitRefactoring;
import com.zaltenex.project.refactor.RefactoringOperation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FilePropSaveable;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropMarker;
import com.zaltenex.prop.ResourceDesignerProp;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.AssetEvent;
import com.galvedor.event.ProjectNameEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClasspathEntry;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.Shell;

/**
 * Module data structure manager
 */
public class ModuleModel {
	/**
	 * Cached once; the module folder list is built in this enum order, so Folder.X.ordinal()
	 * indexes moduleFolders for the standard folders.
	 */
	static final Folder[] folders = Folder.values();
	private static final int folderCount = folders.length;

	public static final String RESOURCE_NAME_MARKER_ID = "com.zaltenex.moduleproblem.resourcename";
	public static final String LOAD_FILE_MARKER_ID = "com.zaltenex.moduleproblem.loadfile";
	public static final String MISSING_RESOURCE_MARKER_ID = "com.zaltenex.moduleproblem.missingresource";

	public static final String MODULE_DIRECTORY_NAME = "iiziModule";
	public static final String MODULE_SETTINGS_FILE_NAME = ".iiziModuleProject";

	/**
	 * Return the corresponding ModuleModel if this is a valid IIZI Module project,
	 * or null otherwise (including when the project is closed or non-existent).
	 * 
	 * @param project An IProject instance representing a project
	 * @return Associated ModuleModel or null
	 */
	public static ModuleModel from(IProject project) {
		try {
			if (!project.isAccessible())
				return null;
			synchronized (ProjectManager.getInstance().getProjectMap()) {
				// Checked under the project map lock so a model is not handed out while the
				// project manager is adding or removing natures.
				if (!(project.getNature("com.zaltenex.modulenature") instanceof ModuleNature nature))
					return null;
				return nature.getModel();
			}
		} catch (CoreException ignore) {
			return null;
		}
	}

	private final IProject project;
	public final IFile moduleSettings;
	private final IFolder moduleRootFolder;
	private final ArrayList<ModuleFolder> moduleFolders = new ArrayList<ModuleFolder>();
	private final ModuleRootPropCnr rootContainer;
	private final FilePropCnr settingsContainer;
	/**
	 * Navigator children used while the .iiziApp file does not exist; it holds only the root
	 * designer.
	 */
	private final Object[] designerChildren = new Object[1];
	private final Object[] children;
	private final IFile appFile;
	private final ArrayList<PluginDescriptor> plugins = new ArrayList<PluginDescriptor>();
	private final ModuleProjectSettings settings;
	private final JavaRootContainer javaContainer;
	private IJavaProject javaProject;
	/**
	 * Set by any file or folder delta; flushReferenceValidation clears it and triggers one
	 * validation for all projects.
	 */
	private boolean pendingReferenceValidation;
	private boolean disposed;
	private boolean loaded;
	private final GenericListener<IModuleProjectResourceListener> resourceListeners = new GenericListener<>(
			IModuleProjectResourceListener.class);

	/**
	 * Builds the standard module folders first, in Folder enum order, so that plug-in folders
	 * added later come after them and the ordinal-based getters stay valid.
	 */
	ModuleModel(IProject project) {
		this.project = project;
		moduleSettings = project.getFile(MODULE_SETTINGS_FILE_NAME);
		moduleRootFolder = project.getFolder(MODULE_DIRECTORY_NAME);
		rootContainer = new ModuleRootPropCnr(this, moduleRootFolder);
		for (Folder folder : folders) {
			ModuleFolder mf = new ModuleFolder(folder.folderName, folder.title, folder.itemTitle, folder.description,
					folder.getImageDescriptor(), folder.fileExtension.getImageDescriptor(), folder.fileExtension.extension, this,
					folder == Folder.ASSETS, folder.category, folder.folderSetup);
			for (Class propClass : folder.propertyClassList)
				mf.addAcceptedBaseProperty(propClass);
			moduleFolders.add(mf);
		}

		/* Create the viewer children */
		designerChildren[0] = rootContainer.getDesigner();
		appFile = project.getFile(".iiziApp");
		children = new Object[] { rootContainer.getDesigner(), appFile };

		// The root container is read-only outside these blocks; it is opened only while child
		// containers are attached and closed again afterwards.
		rootContainer.setPropReadOnly(false);
		{
			javaContainer = new JavaRootContainer();
			rootContainer.addProp2(javaContainer);

			settingsContainer = new FilePropCnr(Atom.SETTINGS, moduleSettings);
			// Only verify events are acted on; each one queues a verification of the settings with
			// the current string info provider.
			settingsContainer.addPropListener(event -> {
				if (!event.isVerifyEvent())
					return;
				PropHelper.queueVerify(settingsContainer, getKStringInfoProvider(), null);
			});
			rootContainer.addProp2(settingsContainer);
			if (moduleSettings.exists()) {
				try {
					// Props are cloned into the long-lived settingsContainer and the loaded
					// container is disposed, so the same container instance stays attached to the
					// root.
					PropCnr cnr = Activator.loadPropertiesFile(moduleSettings);
					for (GProp prop : cnr.getProps())
						settingsContainer.addProp(prop.clone());
					cnr.dispose();
				} catch (CoreException | PropException | CloneNotSupportedException e) {
					String msg = "Error loading IIZI Module settings file '" + MODULE_SETTINGS_FILE_NAME + "' in the project '"
							+ project.getName() + "': " + e.getMessage();
					ILog.SEVERE(getClass(), msg, e);
					Activator.messageBoxAsync("Error loading IIZI Module settings file", msg, 40);
				}
			}
			// Must follow the settings load, since the plug-in list read below comes from these
			// settings.
			settings = new ModuleProjectSettings(settingsContainer);

			/* Activate and let each plug-in know about this project */
			try {
				PluginManager.activatePlugins(settings.getPlugins());
			} catch (CoreException e) {
				String msg = "Error activating plug-ins in project '" + project.getName() + "': " + e.getMessage();
				ILog.SEVERE(getClass(), msg, e);
				Activator.messageBoxAsync("Error activating plug-in", msg, 40);
			}
			// Any known plug-in whose folder already exists under the module root is attached,
			// even if it is not listed in the plugins setting; failures are ignored per plug-in.
			for (PluginDescriptor plugin : PluginManager.getPlugins()) {
				String dir = plugin.directory;
				if (dir != null && moduleRootFolder.getFolder(dir).exists())
					try {
						addPlugin(plugin, false);
					} catch (CoreException ignore) {
					}
			}
		}
		// Closed before Java setup so the Java manager sees a read-only root.
		rootContainer.setPropReadOnly(true);

		/* Collect Java project information */
		try {
			// A failure here leaves javaProject null; getJavaProject then never retries, since it
			// only refreshes a non-null value.
			javaProject = JavaHelper.getJavaProject(project);
			JavaManager.getInstance().onOpen(this);
		} catch (CoreException e) {
			ILog.SEVERE(ModuleModel.class, "Failed getting Java project and source folders", e);
			Activator.messageBoxAsync("Project error", "Get Java project information failed: " + e, 33);
		}
	}

	public IFile getAppDistributionFile() {
		return appFile;
	}

	public JavaRootContainer getJavaPropCnr() {
		return javaContainer;
	}

	public ModuleProjectSettings getSettings() {
		return settings;
	}

	/**
	 * Return null if the resource is not reserved, or a string explaining the
	 * reserved status of a module resource if it is
	 * 
	 * @return a non-null string if this resource is reserved, and why it is
	 *         reserved, otherwise null.
	 */
	public String isReservedResource(IResource resource) {
		// Anything other than a file or folder, such as a project, is reported as reserved.
		if (resource instanceof IFile) {
			if (resource.equals(moduleSettings))
				return "Reserved file: Module settings";
		} else if (resource instanceof IFolder) {
			if (resource.equals(moduleRootFolder))
				return "Reserved folder: Module Root";
			// Every direct child folder of the module root counts as reserved, including plug-in
			// folders.
			if (resource.getParent().equals(moduleRootFolder))
				return "Reserved folder: Folder in Module Root";
		} else
			return "Unknown resource type: " + resource.getClass().getName();
		return null;
	}

	/**
	 * Free resources for this model.
	 */
	void dispose2() {
		// Only the first call proceeds; later calls return at once, so plug-ins are told of
		// disposal once.
		synchronized (this) {
			if (disposed)
				return;
			disposed = true;
		}
		resourceListeners.clear();

		/* Inform all plug-ins */
		for (PluginDescriptor plugin : getPlugins())
			plugin.onModuleProjectDisposed(this);

		/* Free container listeners, for example, FilePropSaveable */
		rootContainer.dispose();
	}

	/**
	 * Returns true if these resources are disposed.
	 * 
	 * @return true if these resources are disposed
	 */
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * @return the Java project for this module, or null if it not available
	 */
	public IJavaProject getJavaProject() {
		// Refreshes only when a Java project was found before; on failure the stale value is kept
		// and the error is reported once per model.
		if (project.isAccessible() && javaProject != null)
			try {
				javaProject = JavaHelper.getJavaProject(project);
			} catch (CoreException e) {
				synchronized (this) {
					if (javaProjectErrorReported)
						return javaProject;
					javaProjectErrorReported = true;
				}
				ILog.SEVERE(ModuleModel.class, "Failed getting Java project", e);
				Activator.messageBoxAsync("Project error", "Get Java project information failed: " + e, 33);
			}
		return javaProject;
	}

	private boolean javaProjectErrorReported;

	/**
	 * Add the given plug-in to this Module project. The <i>plugins</i> Module
	 * project property lists the non-deleted plug-ins for the Module project.
	 * 
	 * @see #isPluginActive(PluginDescriptor)
	 * @see #removePlugin(PluginDescriptor)
	 * @param descriptor   the plug-in to add
	 * @param createFolder true to create the plug-in resource folder if it is
	 *                     missing
	 */
	public synchronized void addPlugin(PluginDescriptor descriptor, boolean createFolder) throws CoreException {
		// Added to the list before any file work so the plug-in counts as active during folder
		// creation; it is removed again if a CoreException is thrown.
		if (!plugins.contains(descriptor))
			plugins.add(descriptor);
		try {

			/* Create the folder if missing */
			if (createFolder) {
				IFolder folder = moduleRootFolder.getFolder(descriptor.directory);
				if (!folder.exists())
					folder.create(true, true, null);
			}

			/* The folder is in the project, ensure the project property is set */
			final String pluginsValue = settingsContainer.getString(Atom.PLUGINS);
			boolean found = false;
			if (pluginsValue != null) {
				StringTokenizer toks = new StringTokenizer(pluginsValue, ",");
				while (toks.hasMoreTokens())
					if (toks.nextToken().equals(descriptor.symbolicName)) {
						found = true;
						break;
					}
			}
			if (!found) {
				// An empty or missing value becomes just the new name; otherwise it is appended,
				// so "a" with plug-in "b" gives "a,b".
				final String newValue = (pluginsValue == null || pluginsValue.isEmpty()) ? descriptor.symbolicName
						: pluginsValue + "," + descriptor.symbolicName;
				settingsContainer.setString(Atom.PLUGINS, newValue);
				// Saved at once so the file matches the in-memory setting before the folder
				// container is built.
				Activator.savePropertiesFile(settingsContainer, moduleSettings, new NullProgressMonitor());
			}

			/* Create the module folder for the plug-in */
			if (descriptor.directory != null) {
				rootContainer.setPropReadOnly(false);
				// A plug-in folder has no folder setup and uses category -50.
				ModuleFolder folder = new ModuleFolder(
						/* name */descriptor.directory,
						/* title */descriptor.directoryTitle,
						/* itemTitle */descriptor.fileTitle,
						/* description */descriptor.directoryDescription,
						/* folderImage */descriptor.directoryImageDescriptor,
						/* itemImage */descriptor.fileImageDescriptor,
						/* fileExtension */descriptor.fileExtension,
						/* moduleModel */this,
						/* isAssets */false,
						/* category */-50,
						null
				);
				folder.addAcceptedBaseProperty(descriptor.propertyClass);
				moduleFolders.add(folder);
				rootContainer.setPropReadOnly(true);
			}
		} catch (CoreException e) {
			// Rolls back the list entry and makes sure the root is read-only again if the failure
			// happened while it was open.
			plugins.remove(descriptor);
			rootContainer.setPropReadOnly(true);
			throw e;
		}
	}

	/**
	 * Return the plug-ins added to this Module project.
	 * 
	 * @return the plug-ins added to this Module project
	 */
	public synchronized PluginDescriptor[] getPlugins() {
		return plugins.toArray(new PluginDescriptor[plugins.size()]);
	}

	/**
	 * Removes the given plug-in from the Module project and deletes its module
	 * folder. For this to work, the folder must be empty. If this is not the case,
	 * the plug-in is not removed and a status code is returned indicating the
	 * problem.
	 * 
	 * @param descriptor The plug-in to be removed
	 * @return 0 if successful, 1 if folder was not found, 2 if folder was not
	 *         empty, 3 if there was a file error processing the folder
	 * @throws CoreException if there was a file error processing the folder, or if
	 *                       something went wrong
	 */
	public synchronized int removePlugin(PluginDescriptor descriptor) throws CoreException {
		ModuleFolder folder = null;

		/* Plug-in with a module folder */
		if (descriptor.directory != null) {

			/* Get the module folder */
			folder = getModuleFolder(descriptor);
			if (folder == null)
				return 1;

			/* Check if the folder is empty for real */
			String[] names = new File(folder.getDirectory().getLocation().toOSString()).list();
			if (names == null)
				return 3;
			for (String name : names) {
				// File.list never returns "." or "..", so the first name of any kind means the
				// folder is not empty.
				if (name.equals(".") || name.equals(".."))
					continue;
				return 2;
			}

			/* Remove the module folder */
			moduleFolders.remove(folder);
		}

		/* Remove from the array list */
		plugins.remove(descriptor);

		/* Delete the folder on the module side */
		if (folder != null)
			try {
				IFolder folderResource = folder.getDirectory();
				if (folderResource.exists())
					folderResource.delete(true, null);
			} catch (CoreException e) {
				plugins.add(descriptor);
				moduleFolders.add(folder);
				throw e;
			}

		/* Let the plug-in know that it's no longer in use */
		descriptor.onModuleProjectDeconfigured(this);

		/* Remove from module project property */
		final String pluginsValue = settingsContainer.getString(Atom.PLUGINS);
		if (pluginsValue != null) {
			// Rebuilds the list without the removed name, keeping the order of the rest; "a,b,c"
			// without "b" gives "a,c".
			String newValue = "";
			StringTokenizer toks = new StringTokenizer(pluginsValue, ",");
			while (toks.hasMoreTokens()) {
				String plugin = toks.nextToken();
				if (plugin.equals(descriptor.symbolicName))
					continue;
				if (!newValue.isEmpty())
					newValue += ",";
				newValue += plugin;
			}
			settingsContainer.setString(Atom.PLUGINS, newValue);
			Activator.savePropertiesFile(settingsContainer, moduleSettings, new NullProgressMonitor());
		}

		/* Remove the folder property container */
		if (folder != null) {
			rootContainer.setPropReadOnly(false);
			// The container is detached last, after the settings have been saved.
			rootContainer.removeProp2(folder.getContainer().getPropAtom());
			rootContainer.setPropReadOnly(true);
		}
		return 0;
	}

	/**
	 * Returns true if the given plug-in is active on this model.
	 * 
	 * @param descriptor the plug-in to be checked
	 * @return true if the given plug-in is active on this model
	 */
	public synchronized boolean isPluginActive(PluginDescriptor descriptor) {
		return plugins.contains(descriptor);
	}

	/**
	 * @return the {@code iiziModule} folder for this ModuleModel
	 */
	public IFolder getBaseModuleFolder() {
		return moduleRootFolder;
	}

	/**
	 * @return the Virtual Space folder for this ModuleModel
	 */
	public ModuleFolder getVirtualSpaceModuleFolder() {
		// Valid only because the standard folders come first in moduleFolders, in enum order;
		// plug-in folders are appended after them.
		return moduleFolders.get(Folder.VIRTUAL_SPACE.ordinal());
	}

	/**
	 * @return the Panel folder for this ModuleModel
	 */
	public ModuleFolder getPanelModuleFolder() {
		return moduleFolders.get(Folder.PANEL.ordinal());
	}

	/**
	 * @return the Styles folder for this ModuleModel
	 */
	public ModuleFolder getStyleModuleFolder() {
		return moduleFolders.get(Folder.STYLE.ordinal());
	}

	/**
	 * @return the Selector folder for this ModuleModel
	 */
	public ModuleFolder getSelectorModuleFolder() {
		return moduleFolders.get(Folder.SELECTOR.ordinal());
	}

	/**
	 * @return the Image Definition folder for this ModuleModel
	 */
	public ModuleFolder getImageDefinitionModuleFolder() {
		return moduleFolders.get(Folder.IMAGE.ordinal());
	}

	/**
	 * @return the Assets folder for this ModuleModel
	 */
	public ModuleFolder getAssetsModuleFolder() {
		return moduleFolders.get(Folder.ASSETS.ordinal());
	}

	/**
	 * @return the Text Table folder for this ModuleModel
	 */
	public ModuleFolder getTextTableModuleFolder() {
		return moduleFolders.get(Folder.TEXT.ordinal());
	}

	/**
	 * Return the named module folder, or null if no such module folder exists.
	 * 
	 * @param name the name of a module folder
	 * @return the named module folder, or null if no such module folder exists
	 */
	public ModuleFolder getModuleFolder(String name) {
		// Matching ignores case, unlike findModuleFolder, which needs an exact match.
		for (ModuleFolder moduleFolder : moduleFolders)
			if (moduleFolder.name.equalsIgnoreCase(name))
				return moduleFolder;
		return null;
	}

	/**
	 * Return the module folder associated with the given plug-in. Return null if
	 * the plug-in provides no folder or if no module folder of that name exists.
	 * 
	 * @param plugin the plug-in to be queried
	 * @return the plug-in's module folder, or null
	 */
	public ModuleFolder getModuleFolder(PluginDescriptor plugin) {
		String dir = plugin.directory;
		return dir != null ? getModuleFolder(dir) : null;
	}

	/**
	 * @return the various folder for this ModuleModel
	 */
	public ModuleFolder[] getModuleFolders() {
		// Returns a copy, so callers cannot change the model's folder list.
		return moduleFolders.toArray(new ModuleFolder[moduleFolders.size()]);
	}

	public IProject getProject() {
		return project;
	}

	public ModuleRootPropCnr getRootContainer() {
		return rootContainer;
	}

	private IKStringInfoProvider infoProvider;
	private int cachedWebServerPort = -1;
	private File cachedRootDirectory;

	/**
	 * The provider is rebuilt whenever the internal web server port or root directory changes. A
	 * port of 0 or less means no host URL.
	 */
	public IKStringInfoProvider getKStringInfoProvider() {
		InternalWebServer instance = InternalWebServer.getInstance();
		int port = instance.getWebServerPort();
		File rootDirectory = instance.getRootDirectory();
		if (infoProvider == null || cachedWebServerPort != port || !Objects.equals(rootDirectory, cachedRootDirectory)) {
			String host = null;
			if (port > 0)
				host = "http://localhost:" + port;
			infoProvider = new KStringInfoProviderAdapter(rootDirectory, host, rootContainer, true);
			cachedWebServerPort = port;
			cachedRootDirectory = rootDirectory;
		}
		return infoProvider;
	}

	public Object[] getCNChildren() {
		// The application file node is shown only while .iiziApp exists.
		return appFile.exists() ? children : designerChildren;
	}

	/**
	 * Find the module folder with the given folder name.
	 * 
	 * @param folderName the folder name to find
	 * @return the ModuleFolder, or null if no such ModuleFolder exists
	 */
	private ModuleFolder findModuleFolder(String folderName) {
		for (ModuleFolder moduleFolder : moduleFolders)
			if (moduleFolder.name.equals(folderName))
				return moduleFolder;
		return null;
	}

	/**
	 * Create the standard module folders for a new module project.
	 * 
	 * @param project the IProject that represents the module
	 * @param plugins the array of enabled plug-ins which will be set as the value
	 *                of the {@code plugins} property
	 * @param monitor the progress monitor
	 */
	static void createFoldersAndSettings(IProject project, PluginDescriptor[] plugins, IProgressMonitor monitor)
			throws CoreException {
		// Builds the comma-separated plugins value in array order; an empty array gives "".
		String activePlugins = "";
		for (PluginDescriptor plugin : plugins) {
			if (!activePlugins.isEmpty())
				activePlugins += ",";
			activePlugins += plugin.symbolicName;
		}
		// One unit per standard folder, one per plug-in folder and one for the settings file.
		monitor.beginTask("Creating folders and settings", folderCount + 1 + plugins.length);
		try {

			/* Create folders */
			for (Folder folder : folders)
				prepareFolder(project.getFolder(MODULE_DIRECTORY_NAME + "/" + folder.folderName), monitor);

			/* Create the folders provided by the plug-ins */
			for (PluginDescriptor plugin : plugins)
				prepareFolder(project.getFolder(MODULE_DIRECTORY_NAME + "/" + plugin.directory), monitor);

			/* Create the initial settings file */
			IFile settings = project.getFile(MODULE_SETTINGS_FILE_NAME);
			PropCnr base = new PropCnr(Atom.SETTINGS);
			base.setString(Atom.PLUGINS, activePlugins);
			Activator.savePropertiesFile(base, settings, monitor);
		} finally {
			monitor.done();
		}
	}

	private static void prepareFolder(IFolder folder, IProgressMonitor monitor) throws CoreException {
		Activator.prepareFolder(folder, monitor);
	}

	/**
	 * Returns every file and subfolder below folder, except empty markers, with paths relative to
	 * directoryName, sorted by the shared collator.
	 */
	private static ArrayList<BuildResource> collectResources(final IFolder folder, String directoryName,
			final ModuleFolder moduleFolder) throws CoreException {
		final ArrayList<BuildResource> kveList = new ArrayList<BuildResource>();

		/* Collect the files and subfolders of the folder */
		final String folderNamePrefix = directoryName + "/";
		final int folderNamePrefixLength = folderNamePrefix.length();
		folder.accept(new IResourceVisitor() {
			public boolean visit(IResource resource) throws CoreException {

				/* Skip the visited root folder itself */
				if (resource.equals(folder))
					return true;

				String path = resource.getProjectRelativePath().toString();
				assert path.startsWith(folderNamePrefix) : "Resource path doesn't start with '" + folderNamePrefix + "': '" + path + "'";
				// Strips "dir/" so that "iiziModule/panels/a/b.x" under the directory
				// "iiziModule/panels" gives "a/b.x".
				String folderPath = path.substring(folderNamePrefixLength);
				BuildResource kve;
				if (resource instanceof IFile) {
					IFile file = (IFile) resource;
					kve = new BuildResource(file, folderPath);
				} else if (resource instanceof IFolder) {
					IFolder folder = (IFolder) resource;
					kve = new BuildResource(folder, folderPath);
				} else
					return true;
				kve.moduleFolder = moduleFolder;
				if (!kve.isEmptyMarker())
					kveList.add(kve);
				return true;
			}
		});

		/* Sort the resources by path */
		final Collator collator = Utilities.COLLATOR;
		// Sorting by path puts each folder ahead of its contents, so a folder's container exists
		// before its children are loaded.
		Collections.sort(kveList, (r1, r2) -> collator.compare(r1.path, r2.path));
		return kveList;
	}

	/**
	 * Generic validation for resources
	 */
	private static String validateFileExtension(BuildResource resource, DesignerProp designerProp) {
		return validateResourceName(resource, "File extension", "file extension", "File", "file", designerProp);
	}

	/**
	 * Generic validation for folders
	 */
	private static String validateFolderName(BuildResource resource, DesignerProp designerProp) {
		return validateResourceName(resource, "Folder name ending", "folder name ending", "Folder", "folder", designerProp);
	}

	/**
	 * Returns null and clears the name marker when the name is valid; otherwise it returns the
	 * error text and marks the designer, creating a placeholder container under an error atom if
	 * none was given.
	 */
	private static String validateResourceName(BuildResource resource, String originTag, String originTagNoCap,
			String errorTag, String errorTagNoCap, DesignerProp designerProp) {
		String name = resource.resource.getName();
		String error = null;
		String location = originTag;
		String extension = null;
		// Asset names are kept whole, extension included, and no extension is required.
		if (resource.moduleFolder.isAssets) {
			resource.note = name;
		} else {
			final int lastIndex = name.lastIndexOf('.');
			if (lastIndex < 0)
				error = "Invalid " + originTagNoCap + ": <none>";
			else {
				extension = name.substring(lastIndex);

				/* Use the name without the extension as the note */
				resource.note = name = name.substring(0, lastIndex);

				/* Check for valid extension */
				if (!extension.equals(resource.moduleFolder.extension))
					error = "Invalid " + originTagNoCap + ": '" + extension + "', only '"
							+ resource.moduleFolder.extension + "' accepted";
			}
		}

		/* If extension is good, then check the name */
		boolean valid = false;
		if (error == null) {
			error = Atom.validateName(name);
			if (error != null)
				error = "Invalid " + errorTagNoCap + " name: " + error;
			else if (name.charAt(0) == '$')
				error = "Invalid " + errorTagNoCap + " name: cannot start with '$'";
			else
				valid = true;
			// After the extension check passes, any error relates to the name itself.
			location = errorTag + " name";
		}

		/* Handle valid name */
		if (valid) {
			if (designerProp != null)
				designerProp.removeMarkers(RESOURCE_NAME_MARKER_ID);
			return null;
		}

		/* If no designer is provided, create one now */
		if (designerProp == null) {
			PropCnr parent = resource.getParentContainer();

			/* Create the defective property container: parallel load tasks choose and add the error atom one at a time */
			synchronized (parent) {
				Atom propAtom = DesignerProp.createFileErrorAtom(parent);
				// The placeholder keeps the invalid file or folder visible in the tree so the
				// marker and its quick fixes have something to attach to.
				PropCnr cnr = resource.isFile ? new FilePropCnr(propAtom, resource.file)
						: new FolderPropCnr(propAtom, resource.folder);
				resource.propContainer = cnr;
				parent.addProp2(cnr);
				designerProp = ((IPropDesigner) cnr).getDesigner();
			}
		}

		/* Mark the designer */
		if (!designerProp.hasMarkerID(RESOURCE_NAME_MARKER_ID)) {
			designerProp.addMarker(new PropMarker(
					/* id */RESOURCE_NAME_MARKER_ID,
					/* error */true,
					/* description */error,
					/* location */location,
					/* quickFixer */new String[] {
							/* QuickFixer */"RenameResource", //$NON-NLS-1$
							"DeleteFile" //$NON-NLS-1$
					}));
		}
		return error;
	}

	/**
	 * Return true if the model is loaded.
	 * 
	 * @return true if the model is loaded, false if the model is not yet ready or
	 *         if it was disposed
	 */
	public boolean hasCompletedLoading() {
		// A model loaded and later disposed reports false.
		if (loaded && !disposed)
			return true;
		else
			return false;
	}

	/**
	 * Synchronize the models with resources. This call loads all the properties
	 * from the workspace into the resource model and performs the initial setup.
	 * 
	 * @param monitor the progress monitor
	 * @param buildLoad true to skip the reference validation after loading
	 */
	void load(IProgressMonitor monitor, final boolean buildLoad) throws CoreException, OperationCanceledException {

		/* Read all resources from disk */
		String projectName = project.getName();
		// Each module folder gets 200 ticks: listing, then one tick per resource.
		SubMonitor subm1 = SubMonitor.convert(monitor, "Loading IIZI project " + projectName, folderCount * 200);
		ILog.INFO(getClass(), "Loading IIZI project " + projectName); //$NON-NLS-1$

		/* Iterate through each of the folders */
		ArrayList<IStatus> loadErrors = new ArrayList<>();
		// Files are gathered here and loaded in parallel afterwards; folder containers are created
		// at once, in this thread, so that parents exist before any file is added.
		ArrayList<ResourceLoadTask> tasks = new ArrayList<>();
		for (final ModuleFolder moduleFolder : moduleFolders) {
			SubMonitor subm2 = subm1.newChild(200);
			IFolder folder = moduleFolder.getDirectory();
			try {

				/* Find all of the files and folders for this folder */
				String dir = folder.getProjectRelativePath().toString();
				ArrayList<BuildResource> kveList = collectResources(folder, dir, moduleFolder);
				subm2.beginTask("Loading folder " + moduleFolder.title, kveList.size());

				/* Load the files or create the folder properties for this folder */
				for (BuildResource resource : kveList) {
					if (subm2.isCanceled())
						throw new OperationCanceledException();
					// A resource with no parent container, such as one inside a folder with an
					// invalid name, is skipped.
					if (resource.getParentContainer() != null) {
						if (resource.isFile)
							tasks.add(new ResourceLoadTask(subm2, folder, resource, loadErrors));
						else
							/* Create the property container for the folder */
							addFolderProp(resource);
					}
					subm2.worked(1);
				}
			} catch (OperationCanceledException e) {
				subm2.done();
				throw e;
			} catch (Throwable e) {
				loadErrors.add(
						new Status(IStatus.ERROR, "com.zaltenex", "Project " + projectName + ": error loading folder " + folder.getProjectRelativePath(), e));
				subm2.done();
			}
		}
		if (tasks.size() > 0)
			try {
				// Closing the executor waits for all tasks. loadErrors is shared by the tasks and
				// locked when they add to it.
				try (ExecutorService executor = VirtualThreads.getVirtualThreads().newExecutorForProcessor()) {
					executor.invokeAll(tasks);
				}
			} catch (InterruptedException e) {
				subm1.done();
				throw new OperationCanceledException("Failed loading files, interruped: " + e);
			}

		/* Initialize the plug-ins for this module */
		if (loadErrors.isEmpty())
			for (PluginDescriptor plugin : plugins)
				try {
					plugin.initializeModule(this);
				} catch (CoreException e) {
					loadErrors.add(
							new Status(Status.ERROR, "com.zaltenex", "Error initializing project '" + projectName + "' for plug-in '" + plugin.pluginTitle + "'", e));
				}

		/* Throw */
		if (loadErrors.size() > 0)
			throw new CoreException(new MultiStatus("com.zaltenex", 1, loadErrors.toArray(new IStatus[loadErrors.size()]),
					"Failed loading project " + projectName, null));

		/* Mark as loaded and trigger the reference validation */
		loaded = true;
		// A build load skips the reference validation, leaving it to the build.
		if (!buildLoad) {
			ProjectManager.getInstance().triggerReferenceValidation(project, false, false);

			/* Instruct all property viewers to reflect the changes of the ENABLED flag from this load */
			FlagProperty.refreshAllViewers();

			// Runs only when assertions are enabled.
			assert validatePropertiesAgainstResources() : "validatePropertiesAgainstResourcesOK!";
		}
		subm1.done();
	}

	/**
	 * Resolve all references.
	 */
	void resolveAllReferences() {

		/* Resolve the project settings and the root container references */
		settingsContainer.resolveReferences(false);
		rootContainer.resolveReferences(false);
		assert validatePropertiesAgainstResources() : "validatePropertiesAgainstResourcesOK!";
	}

	/**
	 * Create a new property container for the given folder, unless the folder name
	 * is invalid.
	 * 
	 * @param resource the folder to be added
	 */
	private static void addFolderProp(BuildResource resource) {
		// An invalid folder name gets a placeholder error container from validateFolderName
		// instead of a real folder container.
		if (validateFolderName(resource, null) != null)
			return;

		/* Add a new property container for the folder */
		FolderPropCnr cnr = new FolderPropCnr(Atom.get(resource.note), resource.folder);
		PropCnr parent = resource.getParentContainer();
		parent.addProp2(cnr);
		DesignerProp des = cnr.getDesigner();
		des.onPropErrorChanged();
	}

	/**
	 * Create a new property to contain the file, property, or asset. The
	 * corresponding file is <i>imported</i> into the specified parent.
	 * 
	 * @param resource the file resource to be loaded
	 */
	private static void loadFileResource(BuildResource resource) {

		// Empty-marker files hold no properties and are never loaded.
		if (resource.isEmptyMarker())
			return;

		/* Handle settings file */
		if (resource.isFolderSettingsFile()) {
			loadFolderSettings(resource, "load");
			return;
		}

		/* Debug output of the property nesting */
		final boolean MONITOR_NESTED = false;
		FilePropCnr cnr = null;
		boolean needsDesignerAssignment = false;

		/* Add a new property container to hold props for the file */
		if (validateFileExtension(resource, null) != null)
			cnr = (FilePropCnr) resource.propContainer;
		else {
			needsDesignerAssignment = true;
			// The container is created without a file so the IResource link is set only after the
			// contents have loaded.
			cnr = new FilePropCnr(Atom.get(resource.note), null);
			PropCnr parent = resource.getParentContainer();

			if (MONITOR_NESTED) {
				PropCnr rootParent = parent.getRootParent();
				String fullPropName = parent.getFullPropName();
				System.err.println("- created fileProp:\n" +
									"  - parent = " + parent + "\n" +
									"  - " + fullPropName + "\n" +
									"  - back = " + rootParent.getPropFromPath(fullPropName));

				System.err.println("- Before add");
				for (GProp prop : parent.getProps())
					System.err.println("   + " + prop.getPropName());
			}

			/* Add the new file container to the parent file container */
			parent.addProp2(cnr);

			if (MONITOR_NESTED) {
				System.err.println("- After add");
				for (GProp prop : parent.getProps())
					System.err.println("   + " + prop.getPropName());

				PropCnr rootParent = parent.getRootParent();
				String fullPropName = cnr.getFullPropName();
				GProp propFromPath = rootParent.getPropFromPath(fullPropName);
				System.err.println("- added fileProp:\n" +
									"  - cnr = " + cnr + "\n" +
									"  - " + fullPropName + "\n" +
									"  - back = " + propFromPath);
			}
		}

		/* Sanity check the file types accepted for the folder */
		if (resource.moduleFolder.isAssets) {

			/* Assets, add to it */
			if (cnr != null) {
				needsDesignerAssignment = false;
				cnr.getDesigner().setIResource(resource.file);
				AssetEvent assetEvent = new AssetEvent(cnr);
				resource.moduleFolder.getModuleModel().getRootContainer().onEvent(assetEvent);
			}
		} else {

			/* Not assets, load the file contents */
			DesignerProp designer = cnr.getDesigner();
			try {

				/* Load the property from the folder and add as a content property */
				if (MONITOR_NESTED)
					System.err.println("- load Prop");
				PropCnr newProp = Activator.loadPropertiesFile(resource.file);

				/* Check accepted property list for this folder */
				if (!designer.getFolder().isPropertyClassAccepted(newProp))
					throw new PropException(newProp, "Invalid property class '" + newProp.getClass().getName() + "' in file");

				try {
					// The loaded root is renamed to the fixed data-container atom, so the file's
					// own root name has no effect.
					newProp.renameProp(Atom.DATA_CONTAINER);
				} catch (PropException e) {
					throw new InternalError("Shouldn't be", e);
				}

				/* Add the content property container to the file container */
				if (MONITOR_NESTED)
					System.err.println("- add Prop");
				cnr.addProp2(newProp);
				cnr.onCompletedLoading(newProp);

				/* Clear errors and set designer attributes */
				if (MONITOR_NESTED)
					System.err.println("- pre-clear-error-processing");
				designer.setException(null);
				designer.removeMarkers(LOAD_FILE_MARKER_ID);
				designer.setDesignerLoaded();

				if (MONITOR_NESTED) {
					System.err.println("- post-clear-error-processing\n" +
										"   - " + cnr + "\n" +
										"   - " + newProp + "\n" +
										"--- tree:");
					cnr.list(System.err, 6);
				}
			} catch (CoreException | PropException e) {
				// On failure the file container stays in the tree with the exception and one load
				// marker, so the error shows on the file.
				designer.setException(e);
				if (!designer.hasMarkerID(LOAD_FILE_MARKER_ID)) {
					designer.addMarker(new PropMarker(
							/* id */LOAD_FILE_MARKER_ID,
							/* error */true,
							/* description */"Error loading file: " + e.getLocalizedMessage(),
							/* location */"File"));
				}
			}
			designer.onPropErrorChanged();
		}

		/* Associate the DesignerProp with the IResource */
		if (needsDesignerAssignment && cnr != null) {
			if (MONITOR_NESTED) {
				PropCnr rootParent = cnr.getRootParent();
				String fullPropName = cnr.getFullPropName();
				System.err.println("- Designer assigned, file = " + resource.file.getFullPath() + " --> " + fullPropName + " --> "
						+ rootParent.getPropFromPath(fullPropName));
			}
			cnr.getDesigner().setIResource(resource.file);
		}
	}

	/**
	 * Process the resource delta as received from the IIZI Eclipse plug-in resource
	 * change listener. Return true if the children of the delta should be
	 * processed, otherwise return false if the delta has been handled.
	 * 
	 * @param delta the resource delta to process
	 * @param pendingReplication the resources whose deltas are already handled by
	 *            a move operation
	 * @return true if the children of the delta should be processed
	 */
	boolean processResourceDelta(IResourceDelta delta, HashSet<IResource> pendingReplication) {
		// Returns true to let the caller descend into the delta's children and false when this
		// delta handled the whole subtree.
		IResource resource = delta.getResource();

		/* Process children */
		if (resource.equals(moduleRootFolder))
			return true;

		/* Handle Module settings file */
		if (resource.equals(moduleSettings)) {
			handleSettingsDelta(delta);
			return false;
		}

		/* Only files and folders are handled */
		if (!(resource instanceof IFile || resource instanceof IFolder))
			return true;

		/* Type matches, get the module folder */
		BuildResource kve = null;
		try {

			/* Get the project-relative pathname */
			String path = resource.getProjectRelativePath().toString();

			/* Attempt to find the module folder where the project-relative pathname fits */
			boolean found = false;
			ModuleFolder modFolder = null;
			for (ModuleFolder folder : moduleFolders)
				if (folder.isFolderPath(path)) {
					found = true;
					modFolder = folder;
					break;
				} // foreach(folders)

			/* Check the folder is valid (ie. is not a project-level resource) */
			if (!found)
				return true;

			/* Initialize the BuildResource which represents the changed resource */
			kve = new BuildResource(delta, modFolder);

			/* Check if the resource has been renamed, if yes, the delta is handled */
			if (handleMovedResource(kve))
				return false;

			/* If the resource was already handled by a designer move operation then
			 * processing of the delta is completed */
			if (pendingReplication.remove(resource))
				return false;

			/* Process the resource */
			if (kve.getParentContainer() == null) {
				// NOP
			} else if (kve.isFolderSettingsFile())
				handleFolderSettingsChange(kve);
			else if (!kve.isFile)
				return processResourceChange(kve, pendingReplication);
			else if (!kve.file.getName().equals(".empty")) {
				processFileDelta(kve, pendingReplication);
			}
			return true;
		} finally {

			/* Broadcast the event */
			int kind = delta.getKind();
			if (kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED) {
				if (kve != null) {
					if (kind == IResourceDelta.ADDED)
						notifyFolderResourceAdded(kve.moduleFolder, resource);
					else
						notifyFolderResourceRemoved(kve.moduleFolder, resource);
				} else {
					if (kind == IResourceDelta.ADDED)
						notifyFolderResourceAdded(null, resource);
					else
						notifyFolderResourceRemoved(null, resource);
				}
			}
		}
	}

	private static void handleFolderSettingsChange(BuildResource resource) {
		switch (resource.delta.getKind()) {
		case IResourceDelta.ADDED:
		case IResourceDelta.CHANGED:
			loadFolderSettings(resource, resource.delta.getKind() == IResourceDelta.ADDED ? "added" : "changed");
			break;
		case IResourceDelta.REMOVED:
			// A removed folder settings file removes the settings prop from the parent folder's
			// container, if that container is a FolderPropCnr.
			DesignerProp foldProp = DesignerProp.getInstance(resource.resource.getParent());
			PropCnr cnr = null;
			if (foldProp != null && (cnr = foldProp.getPropCnr()) instanceof FolderPropCnr) {
				FolderPropCnr fcnr = (FolderPropCnr) cnr;
				GProp prop = fcnr.getProp(Atom.SETTINGS);
				if (prop != null)
					fcnr.removeProp2(prop);
			}
			break;
		}
	}

	private static void loadFolderSettings(BuildResource resource, String action) {
		DesignerProp foldProp = DesignerProp.getInstance(resource.resource.getParent());
		PropCnr cnr = null;
		if (foldProp != null && (cnr = foldProp.getPropCnr()) instanceof FolderPropCnr) {
			FolderPropCnr fcnr = (FolderPropCnr) cnr;
			GProp oldSettings = fcnr.getProp(Atom.SETTINGS);
			try {
				PropCnr settings = Activator.loadPropertiesFile(resource.file);
				settings.renameProp(Atom.SETTINGS);
				// The settings prop is replaced only when the loaded content differs, which avoids
				// change events on saves that change nothing.
				if (!settings.equals(oldSettings))
					if (oldSettings == null)
						fcnr.addProp(settings);
					else {
						fcnr.removeProp(oldSettings);
						fcnr.addProp(settings);
					}
			} catch (CoreException | PropException e) {
				ILog.SEVERE(ModuleModel.class, "Failed loading Folder Settings file " + resource.file.getFullPath(), e);
			}
		}
	}

	/**
	 * Handle a change in the Module Settings file. We need to continue working with
	 * the original instance of PropCnr for the Module Settings file in case the
	 * model was changed. So if we need to change anything we simply update the
	 * content of the loaded file instead of using a new loaded instance of
	 * PropCnr.
	 * 
	 * @param delta the delta that represents the change in the file
	 */
	private void handleSettingsDelta(IResourceDelta delta) {
		switch (delta.getKind()) {
		case IResourceDelta.ADDED:
		case IResourceDelta.CHANGED:
			reloadModuleSettings();
			break;
		case IResourceDelta.REMOVED:
			// The settings container is kept when its file is removed; only a recover marker is
			// added, so references to the settings stay valid.
			DesignerProp prop = ((FilePropCnr) rootContainer.getProp(Atom.SETTINGS)).getDesigner();
			if (!prop.hasMarkerID(LOAD_FILE_MARKER_ID))
				prop.addMarker(new PropMarker(
						/* id */LOAD_FILE_MARKER_ID,
						/* error */true,
						/* description */"Module project file '" + MODULE_SETTINGS_FILE_NAME + "' missing",
						/* location */"RecoverModuleSettings"));
			break;
		}
	}

	/**
	 * Reload the Module Settings while retaining the current instance, but updating
	 * it.
	 */
	private void reloadModuleSettings() {

		/* Ignore while the settings are being edited */
		if (settings.isEditing())
			return;
		DesignerProp foldProp = ((FilePropCnr) rootContainer.getProp(Atom.SETTINGS)).getDesigner();

		/* Unchanged since last load or save, no reload required */
		if (moduleSettings.getModificationStamp() == foldProp.getModificationStamp() && DesignerProp.getInstance(moduleSettings) == foldProp) {
			foldProp.removeMarkers(null);
			return;
		}

		/* Load the settings file */
		PropCnr settingsFile = null;
		try {
			settingsFile = Activator.loadPropertiesFile(moduleSettings);
		} catch (CoreException e) {
			foldProp.setException(e);
			ILog.SEVERE(ModuleModel.class, "Error loading IIZI Module Settings file", e);
			return;
		}

		/* Ignore if the settings file hasn't changed */
		PropCnr propCnr = settings.getMainPropCnr();
		if (settingsFile.equals(propCnr))
			return;

		/* Swap the child propCnrs */
		try {
			// The contents are swapped inside the existing container so that settings and its
			// listeners keep the same instance.
			propCnr.removeAllProps();
			for (GProp prop : settingsFile.getProps())
				propCnr.addProp(prop.clone());
		} catch (PropException | CloneNotSupportedException e) {
			ILog.SEVERE(ModuleModel.class, "Error replacing IIZI Module Settings property", e);
		}
		foldProp.removeMarkers(null);
	}

	/**
	 * Handle a resource that was moved (renamed) within the same directory. The
	 * IResource of the designer is updated and the property container is renamed
	 * to match the new resource name.
	 * 
	 * @param kve the resource that was moved
	 * @return true if the delta has been handled as a rename, otherwise false.
	 */
	private static boolean handleMovedResource(BuildResource kve) {
		IResourceDelta delta = kve.delta;
		int deltaKind = kve.delta.getKind();
		int deltaFlags = delta.getFlags();

		/* Check for recent move */
		boolean checkAdd = deltaKind == IResourceDelta.CHANGED;
		// The source side of a rename carries MOVED_TO and the destination side carries
		// MOVED_FROM; either may also arrive as a CHANGED delta.
		boolean checkRemove = (deltaFlags & IResourceDelta.MOVED_TO) != 0 && (checkAdd || deltaKind == IResourceDelta.REMOVED);

		checkAdd = (deltaFlags & IResourceDelta.MOVED_FROM) != 0 && (checkAdd || deltaKind == IResourceDelta.ADDED);
		if (!checkAdd && !checkRemove)
			return false;

		IResource resource = delta.getResource();

		/* Check if moved from or moved to resource */
		IPath fromResPath;
		IPath toResPath;
		if (checkAdd) {

			/* Added. The movement comes from the old path */
			fromResPath = delta.getMovedFromPath().makeAbsolute();
			toResPath = kve.resource.getFullPath();
		} else {

			/* Removed. The movement goes to the new path */
			fromResPath = kve.resource.getFullPath();
			toResPath = delta.getMovedToPath().makeAbsolute();
		}

		/* Check the paths - from and to must be in the same directory */
		int fromLen = fromResPath.segmentCount();
		int toLen = toResPath.segmentCount();
		if (fromLen != toLen || fromResPath.matchingFirstSegments(toResPath) != toLen - 1)
			return false;

		/* Handle the removal part of the move, the added part does the work */
		if (checkRemove && !checkAdd)
			return true;

		/* Get the DesignerProp */
		DesignerProp designerProp = kve.getDesignerProp();
		PropCnr cnr = designerProp.getPropCnr();
		designerProp.setIResource(resource);
		// A valid new name renames the container to the note; an existing naming error keeps the
		// current atom; a new error gets a fresh error atom.
		String errorString = kve.isFile ? validateFileExtension(kve, designerProp) : validateFolderName(kve, designerProp);
		Atom atom;
		if (errorString == null)
			atom = Atom.get(kve.note);
		else if (designerProp.hasNamingError())
			atom = cnr.getPropAtom();
		else
			atom = DesignerProp.createFileErrorAtom(designerProp.getPropCnr().getParent());

		/* Set the new name */
		try {
			cnr.renameProp(/* newName */atom);
		} catch (PropException e) {
			String text = "Failed renaming property " + cnr + " to " + atom.getAtomName() + ": " + e;
			ILog.SEVERE(ModuleModel.class, text);
		}
		return true;
	}

	/**
	 * Get the existing designer property for this resource. An error is logged if
	 * the property is expected to exist but is not found.
	 */
	private static ResourceDesignerProp getExistingContainer(BuildResource kve, boolean exist) {
		// Existing resources are found through their linked designer; removed ones through the
		// module folder. When exist is true, a missing container is logged.
		ResourceDesignerProp foldProp;
		if (kve.resource.exists()) {
			foldProp = DesignerProp.getInstance(kve.resource);
			// A missing designer on a replaced-and-moved resource is expected, so nothing is
			// logged.
			if (foldProp == null && kve.hasBeenReplacedAndMoved())
				exist = false;
		} else
			foldProp = kve.moduleFolder.getPropertyFromResource(kve.resource);
		if (foldProp == null) {
			if (!exist)
				return null;
			ILog.SEVERE(ModuleModel.class, "getExistingContainer: property container for resource " + kve.path + " not found");
		}
		return foldProp;
	}

	/* Folder delta handlers */
	private boolean processResourceChange(BuildResource resource, HashSet<IResource> set) {
		boolean processChildren = true;
		switch (resource.delta.getKind()) {
		case IResourceDelta.ADDED:
			processChildren = processFolderAdded(resource, set);
			pendingReferenceValidation = true;
			break;
		case IResourceDelta.REMOVED:
			processChildren = processFolderRemoved(resource);
			pendingReferenceValidation = true;
			break;
		case IResourceDelta.CHANGED:
			refreshProp(resource);
			pendingReferenceValidation = true;
			break;
		}
		return processChildren;
	}

	private static void refreshProp(BuildResource resource) {
		DesignerProp foldProp = getExistingContainer(resource, true/* exist*/);
		if (foldProp != null) {
			foldProp.firePropertyUpdateViewerEvent();
			foldProp.setModificationStamp(resource.folder.getModificationStamp());
		}
	}

	/**
	 * Handle the added folder delta. Return true if the children of this folder
	 * should be processed, otherwise return false.
	 */
	private static boolean processFolderAdded(BuildResource resource, HashSet<IResource> ignoreResources) {

		/* Add the new reference */
		IPath movedFrom = resource.delta.getMovedFromPath();
		// A folder moved within the model keeps its designer and container and is reparented
		// instead of being rebuilt.
		if (movedFrom != null) {

			/* The folder may be moved from elsewhere */
			DesignerProp foldProp = DesignerProp.getInstance(resource.folder);
			if (foldProp != null) {

				/* Moved from another position, move the old DesignerProp to the new PropCnr */
				DesignerProp newParent = DesignerProp.getInstance(resource.folder.getParent());
				assert (newParent != null) : "processFileAdded -> move: Parent property not found";

				/* Check if this resource is moving to or from assets */
				if (involvesAssets(foldProp, newParent)) {
					foldProp.removeMarkers(null);

					/* Detach the designer from the resource and remove its container */
					DesignerProp.setIResource(resource.resource, null, false);
					PropCnr child = foldProp.getPropCnr();
					try {
						child.getParent().removeProp(child);
					} catch (PropException e) {
						throw new InternalError("Shouldn't be", e);
					}

					/* Add the folder anew */
					addFolderProp(resource);
					return true;
				}

				/* Set the new resource on the designer, indicate a move */
				foldProp.setIResource(resource.folder);
				// A move not already flagged by processFolderRemoved adds the resource to the set,
				// so its later delta is skipped.
				if (!foldProp.isDesignerMoved())
					ignoreResources.add(foldProp.getIResource());

				/* Move the PropCnr containers, which must be in the same model (same instance) */
				try {
					foldProp.getPropCnr().moveProp(newParent.getPropCnr());
				} catch (PropException e) {
					ILog.SEVERE(ModuleModel.class, "Folder " + resource.folder.getFullPath() + " moved from " + movedFrom
							+ ", FAILED MOVING PROPERTY CONTAINER " + foldProp.getPropCnr() + " to " + newParent.getPropCnr(), e);
					return false;
				}

				/* Re-validate the property values and names with respect to the new file
				 * hierarchy */
				foldProp.updateFolderResources(resource.folder);
				// The whole subtree moved with the container, so child deltas are not processed.
				return false;
			}
		}

		/* Create a new property container for this folder */
		addFolderProp(resource);

		/* Handled all children within */
		return true;
	}

	/**
	 * Handle the removed folder delta. Return true if the children of this folder
	 * should be processed, otherwise return false.
	 */
	private static boolean processFolderRemoved(BuildResource resource) {

		/* Check if this folder has been moved to a module folder of a module project */
		DesignerProp foldProp = getExistingContainer(resource, false/* exist */);
		if (foldProp == null)
			return false;
		IPath movedPath = resource.delta.getMovedToPath();
		// A move into another module folder has at least the segments project, iiziModule, folder
		// and name.
		if (movedPath != null && (movedPath = movedPath.makeAbsolute()).segmentCount() >= 4
				&& movedPath.segment(1).equals(MODULE_DIRECTORY_NAME)) {
			String projectName = movedPath.segment(0);
			ModuleModel other = ProjectManager.getInstance().getModuleModel(projectName);
			if (other != null && other.findModuleFolder(movedPath.segment(2)) != null) {

				/* Ignore assets, the children are processed */
				if (involvesAssets(foldProp, null))
					return true;

				/* Destination folder exists in a module project of the workspace */

				/* Mark the Designer property as moved */
				foldProp.setDesignerMoved();
				// The container is left in place for the destination's add delta to pick up and
				// reparent.
				return false;
			}
		}

		/* Remove from the parent property in Designer */
		foldProp.setIResource(null);
		PropCnr cnr = foldProp.getPropCnr();
		PropCnr parent = cnr.getParent();

		/* Remove the property container of the folder */
		try {
			parent.removeProp(cnr);
		} catch (PropException e) {
			ILog.SEVERE(ModuleModel.class, "Failed processFolderRemoved-removeProp " + cnr, e);
		}
		return false;
	}

	/** process resource deltas for files */
	private void processFileDelta(BuildResource resource, HashSet<IResource> pendingReplication) {
		switch (resource.delta.getKind()) {
		case IResourceDelta.ADDED:
			processFileAdded(resource, pendingReplication);
			pendingReferenceValidation = true;
			break;
		case IResourceDelta.REMOVED:
			processFileRemoved(resource);
			pendingReferenceValidation = true;
			break;
		case IResourceDelta.CHANGED:
			processFileChanged(resource);
			pendingReferenceValidation = true;
			break;
		}
	}

	/**
	 * The given container's file has changed externally in the filesystem. Reloads
	 * the file from disk and places the property back into the container.
	 */
	private static void processFileChanged(BuildResource resource) {
		ResourceDesignerProp fileProp = getExistingContainer(resource, true/* exist */);
		if (fileProp == null) {
			// A file that was replaced by a move has no linked designer; any old prop under the
			// same name is removed and the file is loaded fresh.
			if (resource.hasBeenReplacedAndMoved()) {
				if (validateFileExtension(resource, null) == null && resource.getParentContainer() != null) {
					Atom oldAtom = Atom.get(resource.note);
					GProp oldProp = resource.getParentContainer().getProp(oldAtom);
					if (oldProp != null) {
						if (oldProp instanceof IPropDesigner)
							((IPropDesigner) oldProp).getDesigner().removeMarkers(null);
						oldProp.getParent().removeProp2(oldAtom);
					}

				}
				PropMarker.deleteAllMarkers(resource.resource);
				loadFileResource(resource);
			}
			return;
		}
		if (resource.isEmptyMarker())
			return;
		fileProp.firePropertyUpdateViewerEvent();
		// A change caused by the model's own save is not reloaded. Asked before the stamp is read:
		// a save that ends meanwhile has then already recorded the stamp of what it wrote.
		FilePropCnr savedCnr = fileProp.getFilePropCnr();
		if (savedCnr != null && savedCnr.getSaveable() != null && savedCnr.getSaveable().isSaving())
			return;
		long newStamp = resource.file.getModificationStamp();

		/* Ignore if hasn't changed or was previously saved */
		if (newStamp == fileProp.getModificationStamp() && fileProp.isDesignerLoaded())
			return;
		fileProp.setModificationStamp(newStamp);

		/* Handle new name */
		if (validateFileExtension(resource, fileProp) != null)
			return;

		/* If this file is an asset, process it accordingly */
		ModuleFolder folder = fileProp.getFolder();
		if (folder != null && folder.isAssets) {
			if (resource.propContainer instanceof FilePropCnr fcnr) {
				AssetEvent assetEvent = new AssetEvent(fcnr);
				resource.moduleFolder.getModuleModel().getRootContainer().onEvent(assetEvent);
			}
			return;
		}

		/* Name not changed, reload the properties file */
		FilePropCnr fileCnr = fileProp.getFilePropCnr();
		if (fileCnr == null)
			return; /* assets or other */
		FilePropSaveable saveable = fileCnr.getSaveable();
		if (saveable == null)
			return;
		try {
			PropCnr dataContainer = Activator.loadPropertiesFile(resource.file);
			try {
				dataContainer.renameProp(Atom.DATA_CONTAINER);
			} catch (PropException e) {
				throw new InternalError("Shouldn't be", e);
			}

			/* Set the new value of the property */
			PropCnr oldDataContainer = fileCnr.getDataContainer();
			// An equal reload leaves the model untouched, so no change events are fired.
			if (oldDataContainer != null && oldDataContainer.equals(dataContainer))
				return;
			if (oldDataContainer != null) {
				// The token from onFileAboutToChange is always handed back in finally, even when
				// the transfer fails.
				Object token = null;
				if (oldDataContainer instanceof IFilePropChangeListener fpcl)
					token = fpcl.onFileAboutToChange();

				/* Transfer the reloaded child properties into the existing container */
				try {
					// Child props are moved into the existing data container so references to it
					// stay valid.
					oldDataContainer.__transferChildProps(dataContainer);
				} catch (Throwable e) {
					fileProp.setException(e);
					ILog.SEVERE(ModuleModel.class, "Failed reloading file '" + resource.file.getFullPath() + "'",
							new Object[] { oldDataContainer, e });
					return;
				} finally {
					if (oldDataContainer instanceof IFilePropChangeListener fpcl)
						fpcl.onFileChangesCompleted(token);
				}
			} else
				fileCnr.addProp2(dataContainer);

			/* Document is reloaded */
			/* Clear errors and set designer attributes */
			fileProp.setException(null);
			fileProp.setDesignerLoaded();

			/* Clear markers from the designer */
			fileProp.removeMarkers(LOAD_FILE_MARKER_ID);

			/* Notify the file container that loading has completed */
			fileCnr.onCompletedLoading(dataContainer);
		} catch (CoreException e) {
			fileProp.setException(e);
			if (!fileProp.hasMarkerID(LOAD_FILE_MARKER_ID))
				fileProp.addMarker(new PropMarker(
					/* id */LOAD_FILE_MARKER_ID,
					/* error */true,
					/* description */"Error loading file: " + e,
					/* location */"File"));
		}
		fileProp.onPropErrorChanged();
	}

	/**
	 * The container's file reference has changed, and it is now associated with the
	 * given first element of the path. Move the container and all children to the
	 * new reference.
	 */
	private static void processFileAdded(BuildResource resource, HashSet<IResource> ignoreResources) {

		/* Add the new reference */
		IPath movedFrom = resource.delta.getMovedFromPath();
		if (movedFrom != null) {

			/* File moved? */
			DesignerProp designerProp = DesignerProp.getInstance(resource.file);
			if (designerProp != null) {
				// A designer whose container has no parent was detached by a replace, so the file
				// is loaded again instead of moved.
				if (designerProp.getPropCnr().getParent() == null) {

					/* Ignore markers from removal */
					designerProp.removeMarkers(null);

					/* Resource replaced, reload the file */
					DesignerProp.setIResource(resource.resource, null, false);
					PropMarker.deleteAllMarkers(resource.resource);
					loadFileResource(resource);
					return;
				}

				/* Moved from another position, move the old DesignerProp to the new PropCnr */
				DesignerProp newParent = DesignerProp.getInstance(resource.file.getParent());
				assert (newParent != null) : "processFileAdded -> move: Parent property not found";

				/* Check if this resource is moving to or from assets */
				if (involvesAssets(designerProp, newParent)) {

					/* Ignore markers */
					designerProp.removeMarkers(null);

					/* Remove the designer prop from the IResource */
					DesignerProp.setIResource(resource.resource, null, false);

					/* Remove the old property container */
					PropCnr child = designerProp.getPropCnr();
					try {
						child.getParent().removeProp(child);
					} catch (PropException e) {
						throw new InternalError("Shouldn't be", e);
					}

					/* Load the file anew after moving into or out of assets */
					PropMarker.deleteAllMarkers(resource.resource);
					loadFileResource(resource);
					return;
				}

				/* Set the new resource on the designer, indicate a move */
				designerProp.setIResource(resource.file);
				// A move not already flagged by processFileRemoved adds the resource to the set,
				// so its later delta is skipped.
				if (!designerProp.isDesignerMoved())
					ignoreResources.add(designerProp.getIResource());

				/* Move the PropCnr containers, which must be in the same model (same instance) */
				try {
					designerProp.getPropCnr().moveProp(newParent.getPropCnr());
				} catch (PropException e) {
					ILog.SEVERE(ModuleModel.class, "File " + resource.file.getFullPath() + " moved from " + movedFrom
							+ ", FAILED MOVING PROPERTY CONTAINER " + designerProp.getPropCnr() + " to " + newParent.getPropCnr(), e);
				}
				return;
			}

			/* Can't find the moved from resource so continue to standard add processing */
		}

		/* Load the file from disk */
		assert (DesignerProp.getInstance(resource.file) == null) : "Previous property container associated with file: "
				+ resource.file.getFullPath();
		loadFileResource(resource);
	}

	/**
	 * Ensure that any properties removed from the filesystem are removed from the
	 * tree model and all listeners are removed from the prior values.
	 */
	private static void processFileRemoved(BuildResource resource) {

		/* Check if this file has been moved to a module folder of a module project */
		DesignerProp designerProp = getExistingContainer(resource, false/* exist */);
		if (designerProp == null)
			return;
		IPath movedPath = resource.delta.getMovedToPath();
		// Same test as for folders: the destination must be inside a module folder of an open
		// module project.
		if (movedPath != null && (movedPath = movedPath.makeAbsolute()).segmentCount() >= 4
				&& movedPath.segment(1).equals(MODULE_DIRECTORY_NAME)) {
			String projectName = movedPath.segment(0);
			ModuleModel other = ProjectManager.getInstance().getModuleModel(projectName);
			if (other != null && other.findModuleFolder(movedPath.segment(2)) != null) {

				if (involvesAssets(designerProp, null))
					return;

				/* Destination folder exists in a module project of the workspace */
				/* Mark the Designer property as moved */
				designerProp.setDesignerMoved();
				return;
			}
		}

		/* Remove from the parent property in Designer */
		designerProp.setIResource(null);
		// The designer is unlinked for empty markers too, but they have no container to remove.
		if (resource.isEmptyMarker())
			return;

		/* Remove the property */
		PropCnr cnr = designerProp.getPropCnr();
		PropCnr parent = cnr.getParent();
		try {
			parent.removeProp(cnr);
		} catch (PropException e) {
			ILog.SEVERE(ModuleModel.class, "Failed processFileRemoved-removeProp " + cnr, e);
		}
	}

	/**
	 * Validates the contents of the model against the Eclipse project resources.
	 * 
	 * @return true if the model is valid and false if not.
	 */
	boolean validatePropertiesAgainstResources() {
		// A closed project always counts as valid. A missing settings file is only printed, not
		// treated as a failure.
		if (!project.isOpen())
			return true;

		/* Settings container */
		GProp prop = rootContainer.getProp(Atom.SETTINGS);
		assert (prop == settingsContainer) : "Settings container: different instance: " + prop + " instead of " + settingsContainer;

		/* Settings resource */
		if (!moduleSettings.exists())
			System.err.println("validatePropertiesAgainstResourcesOK: - missing settings: " + moduleSettings.getFullPath());

		/* Ensure all module folders exist */
		for (ModuleFolder folder : moduleFolders)
			if (!folder.checkDirectoryExists())
				return false;
		return true;
	}

	/**
	 * Return true if either of the given designer properties belongs to the Assets
	 * folder.
	 * 
	 * @param oldFolder the DesignerProp for a folder
	 * @param newFolder the DesignerProp of the new parent, or null
	 * @return true if resource involves assets
	 */
	private static boolean involvesAssets(DesignerProp oldFolder, DesignerProp newFolder) {
		{
			ModuleFolder folder = oldFolder.getFolder();
			if (folder != null && folder.isAssets)
				return true;
		}
		if (newFolder != null) {
			ModuleFolder folder = newFolder.getFolder();
			if (folder != null && folder.isAssets)
				return true;
		}
		return false;
	}

	/**
	 * Check that all project-level resources that the Module Project is dependent
	 * on, that is, {@code .iiziModuleProject} and {@code iiziModule}. Return true if
	 * the resources are all present. Add markers to errors found.
	 * 
	 * @return true if the project-level resources are all present
	 */
	public synchronized boolean validateProjectResourcePresence() {
		// Each marker is created once when its resource goes missing and disposed when it returns,
		// so repeated calls do not add duplicates.
		boolean valid = true;
		if (moduleSettings.exists()) {
			if (missingSettingsMarker != null) {
				missingSettingsMarker.dispose(project);
				missingSettingsMarker = null;
			}
		} else {
			valid = false;
			if (missingSettingsMarker == null) {
				missingSettingsMarker = new PropMarker(
						/* id */ModuleModel.MISSING_RESOURCE_MARKER_ID,
						/* isError */true,
						/* description */"The IIZI Module Settings file '" + MODULE_SETTINGS_FILE_NAME + "' is missing",
						/* location */"Project",
						new String[] {
								/* QuickFixer */"RecoverModuleSettings"
						});
				missingSettingsMarker.createMarker(project);
			}
		}
		if (moduleRootFolder.exists()) {
			if (missingRootMarker != null) {
				missingRootMarker.dispose(project);
				missingRootMarker = null;
			}
		} else {
			valid = false;
			if (missingRootMarker == null) {
				missingRootMarker = new PropMarker(
						/* id */ModuleModel.MISSING_RESOURCE_MARKER_ID,
						/* isError */true,
						/* description */"The IIZI Module Root Folder '" + MODULE_DIRECTORY_NAME + "' is missing",
						/* location */"Project",
						new String[] {
								/* QuickFixer */"CreateModuleFoldersQuickFixer"
						});
				missingRootMarker.createMarker(project);
			}
		}
		int len = moduleFolders.size();
		// The marker array follows moduleFolders by index; when plug-ins change the folder count,
		// all old markers are disposed and the array is rebuilt.
		if (missingFolderMarkers == null)
			missingFolderMarkers = new PropMarker[len];
		else if (missingFolderMarkers.length != len) {
			for (PropMarker marker : missingFolderMarkers)
				if (marker != null)
					marker.dispose(project);
			missingFolderMarkers = new PropMarker[len];
		}
		for (int i = 0; i < len; ++i) {
			ModuleFolder folder = moduleFolders.get(i);
			// While the root is missing, every module folder counts as missing as well.
			if (!moduleRootFolder.exists() || !folder.getDirectory().exists()) {
				valid = false;
				if (missingFolderMarkers[i] == null) {
					missingFolderMarkers[i] = new PropMarker(
							/* id */ModuleModel.MISSING_RESOURCE_MARKER_ID,
							/* isError */true,
							/* description */"The IIZI Module Folder '" + folder.title + "' directory '" + folder.getDirectory().getName()
									+ "' is missing",
							/* location */"Project",
							new String[] {
									/* QuickFixer */"CreateModuleFoldersQuickFixer"
							});
					missingFolderMarkers[i].createMarker(project);
				}
			} else if (missingFolderMarkers[i] != null) {
				missingFolderMarkers[i].dispose(project);
				missingFolderMarkers[i] = null;
			}
		}
		return valid;
	}

	/**
	 * Build and return the list of missing IFolders for quick-fix creation. Note
	 * the order is parent-first, to ensure the parent is created first. Return null
	 * if no folders are missing.
	 * 
	 * @return the list of missing IFolders for quick-fix creation, or null if no
	 *         folders are missing
	 */
	public IFolder[] getQuickFixCreateFolders() {
		ArrayList<IFolder> list = new ArrayList<IFolder>();
		if (!moduleRootFolder.exists())
			list.add(moduleRootFolder);
		for (ModuleFolder moduleFolder : moduleFolders)
			if (!moduleRootFolder.exists() || !moduleFolder.getDirectory().exists())
				list.add(moduleFolder.getDirectory());
		return list.isEmpty() ? null : list.toArray(new IFolder[list.size()]);
	}

	/**
	 * Save the Module Settings. If saving fails, it is retried in a background job.
	 */
	public void saveSettings() {
		// The first attempt runs in this thread; only a failure schedules a retry job, locked to
		// the settings file.
		if (saveSettings(null) == null)
			return;
		Job settingsSave = new Job("Save Module project settings") {
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Saving Module project settings", 1);
				try {
					Activator.savePropertiesFile(settingsContainer, moduleSettings, monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					return Activator.createErrorStatus("Failed saving Module project settings", e);
				} finally {
					monitor.done();
				}
			}
		};
		settingsSave.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().createRule(moduleSettings));
		settingsSave.setPriority(Job.SHORT);
		settingsSave.schedule();
	}

	/**
	 * Save the Module Settings.
	 */
	public CoreException saveSettings(Shell shell) {
		try {
			Activator.savePropertiesFile(settingsContainer, moduleSettings, new NullProgressMonitor());
			return null;
		} catch (CoreException e) {
			// The error dialog opens only when a shell is given; the exception is returned either
			// way.
			if (shell != null)
				Activator.openError(shell,
						"Failed saving the Module Settings file for project '" + project.getName() + "'.",
						e.getStatus());
			return e;
		}
	}

	/**
	 * Returns true if the given resource corresponds to the Module Settings
	 * properties file. The given resource must not be a folder.
	 * 
	 * @param resource A resource to be tested
	 * @return true if the given file corresponds to the Module Settings.
	 */
	public boolean isModuleSettingsFile(IResource resource) {
		return moduleSettings.equals(resource);
	}

	/**
	 * Returns true if the given resource is on the Java build path of this
	 * ModuleModel.
	 * 
	 * @param resource A resource to be tested
	 * @return true if the given resource is on the Java build path
	 */
	public boolean isOnClassPath(IResource resource) {
		IJavaProject javaProj = getJavaProject();
		if (javaProj != null && javaProj.isOnClasspath(resource))
			return true;
		return false;
	}

	/**
	 * Empty the caches.
	 */
	void clearCaches() {
		// The name set and all derived caches share the moduleNameRefs lock and are cleared
		// together.
		synchronized (moduleNameRefs) {
			moduleNameRefs.clear();
			cachedNameRefs = null;
			cachedModelRefs = null;
			cachedProjectRefs = null;
			cachedProjectRefsIgnoreMissing = null;
			cachedDesignerRefs = null;
		}
	}

	/**
	 * Mark a reference from this module project to the given other module project.
	 * 
	 * @param otherModule the other module
	 */
	public void markModuleReference(ModuleModel otherModule) {
		markModuleReference(otherModule.getProject().getName());
	}

	/**
	 * Mark a reference from this module project to another module project of the
	 * given name.
	 * 
	 * @param otherModuleName the name of another module project
	 */
	public void markModuleReference(String otherModuleName) {
		// A reference to this project itself is never recorded.
		if (otherModuleName.equals(project.getName()))
			return;
		synchronized (moduleNameRefs) {
			// The caches are dropped only when a new name is added.
			if (moduleNameRefs.add(otherModuleName)) {
				cachedNameRefs = null;
				cachedModelRefs = null;
				cachedProjectRefs = null;
				cachedProjectRefsIgnoreMissing = null;
				cachedDesignerRefs = null;
			}
		}
	}

	private HashSet<String> moduleNameRefs = new HashSet<String>();
	private String[] cachedNameRefs;
	private ModuleModel[] cachedModelRefs;
	private IProject[] cachedProjectRefs;
	private IProject[] cachedProjectRefsIgnoreMissing;
	private ResourceDesignerProp[] cachedDesignerRefs;

	/**
	 * Return a collection of module project names that are referenced by this
	 * ModuleModel.
	 * 
	 * @return a modifiable collection of module project names that are referenced
	 *         by this ModuleModel
	 */
	public String[] getModuleNameReferences() {
		// The lock is taken only when the cache is empty; each call returns a copy of the cached
		// array.
		String[] refs = cachedNameRefs;
		if (refs == null)
			synchronized (moduleNameRefs) {
				if (cachedNameRefs == null)
					cachedNameRefs = moduleNameRefs.toArray(new String[moduleNameRefs.size()]);
				refs = cachedNameRefs;
			}
		return refs.clone();
	}

	/**
	 * Return a collection of projects that are referenced by this ModuleModel.
	 * 
	 * @param ignoreMissing true to ignore references to projects that are missing
	 * @return a modifiable collection of projects that are referenced by this
	 *         ModuleModel
	 */
	public IProject[] getProjectReferences(boolean ignoreMissing) {
		IProject[] refs = ignoreMissing ? cachedProjectRefsIgnoreMissing : cachedProjectRefs;
		if (refs == null)
			synchronized (moduleNameRefs) {
				// A separate cache is kept for each value of ignoreMissing until they are cleared.
				refs = ignoreMissing ? cachedProjectRefsIgnoreMissing : cachedProjectRefs;
				if (refs == null) {
					String[] names = getModuleNameReferences();
					LinkedHashSet<IProject> projects = new LinkedHashSet<IProject>();
					ProjectManager projectManager = ProjectManager.getInstance();
					for (String name : names) {
						ModuleModel moduleProject = projectManager.getModuleModel(name);
						if (moduleProject != null)
							projects.add(moduleProject.project);
						else if (!ignoreMissing) {
							IProject project = projectManager.getProject(name);
							if (project != null)
								projects.add(project);
						}
					}
					refs = projects.toArray(new IProject[projects.size()]);
					if (ignoreMissing)
						cachedProjectRefsIgnoreMissing = refs;
					else
						cachedProjectRefs = refs;
				}
			}
		return refs.clone();
	}

	/**
	 * Return a collection of module projects that are referenced by this ModuleModel.
	 * 
	 * @return a modifiable collection of module projects that are referenced by this ModuleModel
	 */
	public ModuleModel[] getModuleProjectReferences() {
		ModuleModel[] refs = cachedModelRefs;
		if (refs == null)
			synchronized (moduleNameRefs) {
				if (cachedModelRefs == null) {
					String[] names = getModuleNameReferences();
					LinkedHashSet<ModuleModel> models = new LinkedHashSet<ModuleModel>();
					// This model comes first; LinkedHashSet keeps the insertion order and drops
					// duplicates.
					models.add(this);
					ProjectManager projectManager = ProjectManager.getInstance();
					for (String name : names) {
						ModuleModel moduleProject = projectManager.getModuleModel(name);
						if (moduleProject != null)
							models.add(moduleProject);
					}
					cachedModelRefs = models.toArray(new ModuleModel[models.size()]);
				}
				refs = cachedModelRefs;
			}
		return refs.clone();
	}
	
	/**
	 * From this resource's ModuleModel's registered referenced projects, collect and return an array of ResourceDesignerProp[], including of this's root DesignerProp.
	 *
	 * @return the root designer properties of this and the referenced modules
	 */
	public ResourceDesignerProp[] getReferencedDesignerPropModules() {
		ResourceDesignerProp[] refs = cachedDesignerRefs;
		if (refs == null)
			synchronized (moduleNameRefs) {
				if (cachedDesignerRefs == null) {
					String[] names = getModuleNameReferences();
					LinkedHashSet<ResourceDesignerProp> models = new LinkedHashSet<ResourceDesignerProp>();
					// This module's root designer comes first, then the referenced modules in
					// name-set order.
					models.add(getRootContainer().getDesigner());
					ProjectManager projectManager = ProjectManager.getInstance();
					for (String name : names) {
						ModuleModel moduleProject = projectManager.getModuleModel(name);
						if (moduleProject != null)
							models.add(moduleProject.getRootContainer().getDesigner());
					}
					cachedDesignerRefs = models.toArray(new ResourceDesignerProp[models.size()]);
				}
				refs = cachedDesignerRefs;
			}
		return refs.clone();
	}
	
	/**
	 * Return a collection of Java projects in the buildpath of this project.
	 * 
	 * @return a collection of Java projects in the buildpath
	 */
	public List<IProject> getBuildPathProjects() {
		try {
			return JavaHelper.getBuildPathProjects(JavaHelper.getJavaProject(project));
		} catch (CoreException e) {
			ILog.SEVERE(ModuleModel.class, "Failed getting the project '" + project.getName() + "' buildpath", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Call to initialize the root property container references to the current
	 * project and child properties.
	 * 
	 * @param modulesChanged true when dependency or existence of project or
	 *            folder changes
	 */
	void resolveRootReferences(boolean modulesChanged) {
		rootContainer.resolveReferences(modulesChanged);
	}

	/**
	 * Notify that the project name has changed for this module.
	 * 
	 * @param newName the new project name
	 * @param oldName the old project name
	 */
	void onProjectNameChanged(String newName, String oldName) {
		rootContainer.onEvent(new ProjectNameEvent(rootContainer, newName, oldName));
	}

	/**
	 * Process a pending reference validation, if any.
	 */
	void flushReferenceValidation() {
		if (pendingReferenceValidation) {
			pendingReferenceValidation = false;
			ProjectManager.getInstance().triggerReferenceValidationAllProjects();
		}
	}

	/**
	 * Listeners that implement the ICommitRefactoring interface and their
	 * associated RefactoringOperation bit values.
	 */
	private final HashMap<ICommitRefactoring, Integer> refactoringListeners = new HashMap<ICommitRefactoring, Integer>();

	/**
	 * Add a listener for committed refactorings. The client listener will be
	 * called if any of the applicable refactorings are performed.
	 * 
	 * @param updateable the client listener
	 * @param refactoringOperations the refactoring operations the listener
	 *            applies to
	 * @return true if the listener was not already registered
	 */
	public boolean addCommitRefactoringListener(ICommitRefactoring updateable, RefactoringOperation... refactoringOperations) {
		// The operations are ORed into one mask; calling again for the same listener replaces its
		// mask.
		int flag = 0;
		for (RefactoringOperation op : refactoringOperations)
			flag |= op.bitValue;
		boolean added;
		synchronized (refactoringListeners) {
			added = refactoringListeners.put(updateable, flag) == null;
		}
		return added;
	}

	/**
	 * Remove the listener for committed refactorings.
	 * 
	 * @param updateable the ICommitRefactoring interface of the client listener to
	 *            be removed
	 * @return true if the updateable was removed, false if it was not present
	 */
	public boolean removeCommitRefactoringListener(ICommitRefactoring updateable) {
		boolean removed;
		synchronized (refactoringListeners) {
			removed = refactoringListeners.remove(updateable) != null;
		}
		return removed;
	}

	/**
	 * Return the combined refactoring flags of all registered listeners.
	 * 
	 * @return the combined refactoring flags of all registered listeners
	 */
	int getCommitRefactoringFlags() {
		int flags = 0;
		synchronized (refactoringListeners) {
			for (int fl : refactoringListeners.values())
				flags |= fl;
		}
		return flags;
	}

	/**
	 * Notify any applicable listeners of this refactoring event.
	 * 
	 * @param refactoringFlags the RefactoringOperation bit values of the
	 *            refactoring performed
	 */
	void fireCommitRefactoring(int refactoringFlags) {
		// The lock is held during callbacks, so a listener adding or removing listeners here would
		// change the map while it is being iterated.
		synchronized (refactoringListeners) {
			for (Map.Entry<ICommitRefactoring, Integer> entry : refactoringListeners.entrySet())
				try {
					// A listener is called only when its mask overlaps the flags; an exception in
					// one listener does not stop the others.
					if ((entry.getValue().intValue() & refactoringFlags) != 0)
						entry.getKey().onCommitRefactoring(refactoringFlags);
				} catch (Throwable e) {
					ILog.SEVERE(ModuleModel.class, "Failed executing onCommitRefactoring for a listener", e);
				}
		}
	}

	/**
	 * Indicates that a rebuild is scheduled.
	 */
	private boolean rebuildScheduled = false;

	/**
	 * Schedule a clean and rebuild of the module project. The rebuild will be
	 * performed in a background job.
	 */
	public void scheduleCleanAndRebuild() {
		// Drops repeat requests while a job is pending. The flag is cleared when the job starts or
		// is canceled, so a request during a build schedules another.
		if (rebuildScheduled)
			return;
		rebuildScheduled = true;
		Job job = new Job("Rebuild project '" + project.getName() + "'") {
			// Belonging to the manual-build family lets build cancellation and waiting treat this
			// job like a manual build.
			@Override
			public boolean belongsTo(Object family) {
				return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
			}

			@Override
			protected void canceling() {
				rebuildScheduled = false;
			}

			protected IStatus run(IProgressMonitor monitor) {
				rebuildScheduled = false;

				/* Clean and Build the project */
				monitor.beginTask("Building project", 2);
				try {
					project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
					monitor.worked(1);
					project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
					monitor.worked(1);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					return new Status(IStatus.ERROR, "com.zaltenex", "Build project '" + project.getName() + "' failed", e);
				} finally {
					monitor.done();
				}
			}
		};
		// The build rule stops this job from running alongside other workspace builds.
		job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
		job.setUser(true);
		job.setPriority(Job.LONG);
		// During startup the schedule is handed to Startup to run later; otherwise it is scheduled
		// at once.
		if (!Startup.isStartingUp(() -> job.schedule())) 
			job.schedule();
	}

	/**
	 * Clean and re-build all property-level error markers.
	 */
	public void cleanRebuildPropertyMarkers() {
		ModuleRootPropCnr.clearErrorMarkers(rootContainer);
		// Error markers are rebuilt only in the callback, after the old property markers are
		// deleted.
		PropMarker.deleteAllMarkers(moduleRootFolder, "com.zaltenex.moduleproblem.property", false, IResource.DEPTH_INFINITE,
				() -> ModuleRootPropCnr.rebuildErrorMarkers(rootContainer));
	}

	/**
	 * Create and save the adapted IIZI Module project classpath, writing it to the
	 * Module Settings.
	 */
	public void saveClasspath() {
		LinkedHashSet<ClasspathEntry> cpEntries = new LinkedHashSet<>();
		IPath projectPath = project.getFullPath().makeAbsolute();

		/* Add the output location */
		try {
			// Uses the cached javaProject; if it is null, this throws a NullPointerException,
			// which is not caught here.
			IPath outputPath = javaProject.getOutputLocation();
			// The output path is stored relative to the project with the project segment removed,
			// so "/p/bin" gives "bin".
			String outPathStr = outputPath.makeRelativeTo(projectPath).makeRelativeTo(projectPath).removeFirstSegments(1).toString();
			cpEntries.add(new ClasspathEntry(ClasspathEntry.Type.PROJECT_DIRECTORY, outPathStr));

			/* Add the class path entries */
			for (IClasspathEntry entry : javaProject.getRawClasspath())
				addClasspathEntry(entry, cpEntries, projectPath);
		} catch (JavaModelException e) {
			ILog.WARNING(getClass(), "Failed getting the project '" + project.getName() + "' classpath", e);
		}

		/* Save if anything has changed */
		if (getSettings().setClasspath(cpEntries))
			saveSettings();
	}

	private void addClasspathEntry(IClasspathEntry entry, LinkedHashSet<ClasspathEntry> cpEntries, IPath projectPath) {
		ClasspathEntry.Type type = null;
		String path = null;
		IPath entryPath = entry.getPath();

		switch (entry.getEntryKind()) {

		/* Library entries */
		case IClasspathEntry.CPE_LIBRARY: {
			File file = entryPath.makeAbsolute().toFile();
			// Library paths are checked on the file system; missing libraries are logged and left
			// out.
			if (!file.exists()) {
				ILog.WARNING(getClass(), "Library classpath entry '" + entryPath + "' is not found in Module project '" + project
						.getName() + "'");
				return;
			}
			boolean isDir = file.isDirectory();
			IPath absFile = entryPath.makeAbsolute();
			// Libraries inside the project are stored relative to it; others keep their absolute
			// path.
			if (projectPath.isPrefixOf(absFile)) {
				path = entryPath.makeRelativeTo(projectPath).removeFirstSegments(1).toString();
				type = isDir ? ClasspathEntry.Type.PROJECT_DIRECTORY : ClasspathEntry.Type.PROJECT_LIBRARY;
			} else {
				path = absFile.toString();
				type = isDir ? ClasspathEntry.Type.EXTERNAL_DIRECTORY : ClasspathEntry.Type.EXTERNAL_LIBRARY;
			}
			break;
		}

		/* Project entry. Stored as the Eclipse project name */
		case IClasspathEntry.CPE_PROJECT: {
			String name = entryPath.lastSegment();
			IProject dependentProject = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			if (dependentProject == null) {
				ILog.WARNING(getClass(), "Dependent project '" + name + "' on classpath is not found in Module project '" + project
						.getName() + "'");
				return;
			}
			// Only projects that are also module projects are recorded.
			ModuleModel projModel = ProjectManager.getInstance().getModuleModel(name);
			if (projModel == null) {
				ILog.WARNING(getClass(), "Dependent project '" + name + "' on classpath is not a Module project '" + project
						.getName() + "'");
				return;
			}
			type = ClasspathEntry.Type.PROJECT;
			path = name;
			break;
		}

		/* SOURCE folder. An additional PROJECT_DIRECTORY entry is added for its
		 * output location, if one is set */
		case IClasspathEntry.CPE_SOURCE: {
			IPath outputPath = entry.getOutputLocation();
			if (outputPath != null) {
				path = outputPath.makeAbsolute().makeRelativeTo(projectPath).toString();
				type = ClasspathEntry.Type.PROJECT_DIRECTORY;
			}
			String sourcePath = entryPath.makeAbsolute().makeRelativeTo(projectPath).toString();
			// The source entry is added first; its own output folder, if set, is added after the
			// switch as a project directory.
			cpEntries.add(new ClasspathEntry(ClasspathEntry.Type.SOURCE_DIRECTORY, sourcePath));
			break;
		}

		/* A variable reference. This is resolved to a classpath entry */
		case IClasspathEntry.CPE_VARIABLE:

			/* Attempt to resolve the variable */
			IClasspathEntry e = JavaCore.getResolvedClasspathEntry(entry);
			// A variable that does not resolve is left out; a resolved one is handled again by
			// entry kind.
			if (e != null)
				addClasspathEntry(e, cpEntries, projectPath);
			break;

		/* A container entry (eg. "org.eclipse.jdt.LAUNCHING/org.eclipse.jdt.launching.JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/JavaSE-17") */
		case IClasspathEntry.CPE_CONTAINER:
			type = ClasspathEntry.Type.CONTAINER;
			path = entryPath.toPortableString();
			break;
		default:
			ILog.WARNING(getClass(), "Unknown IClasspathEntry '" + entry.getEntryKind() + "' in Module project '" + project.getName() + "'");
			break;
		}
		// Kinds that set no path, including unknown ones and sources without an output folder, add
		// nothing here.
		if (path != null)
			cpEntries.add(new ClasspathEntry(type, path));
	}

	public ArrayList<EditorFontFiles> getInstalledFonts() {
		ArrayList<EditorFontFiles> fonts = new ArrayList<EditorFontFiles>(Arrays.asList(getStylesFontFiles()));
		// Includes this module's fonts twice, since getModuleProjectReferences puts this model
		// first.
		for (ModuleModel model : getModuleProjectReferences())
			fonts.addAll(List.of(model.getStylesFontFiles()));
		return fonts;
	}

	/**
	 * Returns the fonts and font names declared in the module's Styles folder.
	 * 
	 * @return an array of all the fonts and font names declared in the module's Styles folder.
	 */
	public EditorFontFiles[] getStylesFontFiles() {
		return getStyleModuleFolder().getContainer().getAllProps(EditorFontFiles.class);
	}

	private Map<String, List<FontFiles>> installedFontsMap;

	/**
	 * Get a map of installed fonts, indexed by font-family where the value is a list of Fonts with different font-weights.
	 * This function first calls getInstalledFonts() merging font Styles from dependent modules.
	 * 
	 * @return the Map of installed fonts
	 */
	public Map<String, List<FontFiles>> getInstalledFontsMap() {
		// Built lazily and cached until cleared; fonts whose family is "undefined" are left out.
		Map<String, List<FontFiles>> map = installedFontsMap;
		if (map == null) {
			map = new HashMap<>();
			for (EditorFontFiles font : getInstalledFonts()) {
				String fontFamily = font.getFontFamily();
				if (fontFamily.equals("undefined"))
					continue;
				List<FontFiles> list = map.get(fontFamily);
				if (list == null) {
					list = new ArrayList<>();
					map.put(fontFamily, list);
				}
				list.add(font);
			}
			installedFontsMap = map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map);
			// The first call returns the modifiable map that was built; later calls get the cached
			// unmodifiable or empty map.
			return map;
		}
		return map;
	}

	/**
	 * Clear the cached map of installed fonts.
	 */
	public void clearInstalledFontsMapAndCustomCSSCache() {
		installedFontsMap = null;
	}

	public boolean addResourceListener(IModuleProjectResourceListener l) {
		return resourceListeners.addListener(l);
	}

	public boolean removeResourceListener(IModuleProjectResourceListener l) {
		return resourceListeners.removeListener(l);
	}

	private void notifyFolderResourceAdded(ModuleFolder modFolder, IResource resource) {
		resourceListeners.forEach(l -> l.onModuleFolderResource(IResourceDelta.ADDED, modFolder, resource));
	}

	private void notifyFolderResourceRemoved(ModuleFolder modFolder, IResource resource) {
		resourceListeners.forEach(l -> l.onModuleFolderResource(IResourceDelta.REMOVED, modFolder, resource));
	}

	/**
	 * Project-level Markers
	 */
	private PropMarker missingSettingsMarker;
	private PropMarker missingRootMarker;
	private PropMarker[] missingFolderMarkers;

	private final class ResourceLoadTask implements Callable<Void> {
		private final SubMonitor monitor;
		private final IFolder folder;
		private final BuildResource resource;
		private final ArrayList<IStatus> statuses;

		private ResourceLoadTask(SubMonitor mon2, IFolder folder, BuildResource kve, ArrayList<IStatus> loadErrors) {
			monitor = mon2;
			this.folder = folder;
			resource = kve;
			statuses = loadErrors;
		}

		public Void loadResource() {
			try {
				// A task already queued when loading is canceled returns without loading anything.
				if (monitor.isCanceled())
					return null;
				loadFileResource(resource);
				monitor.worked(1);
			} catch (Throwable e) {
				var status = new Status(IStatus.ERROR, "com.zaltenex",
						"Project " + project.getName() + ": error loading folder " + folder.getProjectRelativePath(), e);
				synchronized (statuses) {
					statuses.add(status);
				}
			}
			return null;
		}

		@Override
		public Void call() throws Exception {
			return loadResource();
		}
	}
}
