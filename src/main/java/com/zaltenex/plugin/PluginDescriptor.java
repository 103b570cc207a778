/*
 * Describes one UI plug-in to the designer: its bundle, titles, properties schema, optional file
 * and directory metadata, and the initializer object that does the plug-in's own work. Listener,
 * perspective and server setup calls are forwarded to the initializer only when it implements the
 * matching interface. Some state is built lazily: the new-wizard list on first request and the
 * action actor provider list on first registration. registerPropertiesSchema hands the schema
 * resource to the designer factory and sets the loaded flag. Two descriptors count as equal when
 * their bundle symbolic names match.
 */
package com.zaltenex.plugin;

import com.zaltenex.Activator;
import com.zaltenex.actionactor.IEditorActionActorProvider;
import com.zaltenex.project.IModuleDisposeListener;
import com.zaltenex.project.IModulePerspective;
import com.zaltenex.project.IProjectListener;
import com.zaltenex.project.ModuleModel;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.prop.IServerApplicationSetup;
import com.galvedor.server.prop.IServerApplicationSetupProvider;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public final class PluginDescriptor implements IModuleDisposeListener, IModulePerspective, IProjectListener,
		IServerApplicationSetupProvider {
	final AbstractUIPlugin plugin;
	/**
	 * Never null; the full constructor rejects a null initializer.
	 */
	private final IPluginInitialize initializer;
	public final String pluginTitle;
	public final String pluginDescription;
	/**
	 * Must be set whenever propertiesSchema is set, or registerPropertiesSchema throws.
	 */
	public final IPluginDescriptor<?> serverPluginDescriptor;
	/**
	 * Resource path resolved through the plug-in class's class loader when the schema is
	 * registered.
	 */
	public final String propertiesSchema;
	public final Class<? extends PropCnr> propertyClass;
	public final String fileExtension;
	public final ImageDescriptor fileImageDescriptor;
	public final String fileTitle;
	public final String directory;
	public final ImageDescriptor directoryImageDescriptor;
	public final String symbolicName;
	public final String directoryTitle;
	public final String directoryDescription;
	/**
	 * Computed once from the bundle at construction and returned as is by
	 * getDesignerClasspathEntries.
	 */
	private final List<URL> classpathEntries;

	/**
	 * Stays null until the first provider is registered; getActionActorProviders hides that null
	 * behind an empty list.
	 */
	private ArrayList<IEditorActionActorProvider> actionActorProviders;

	/**
	 * Leaves the file and directory fields null.
	 */
	public PluginDescriptor(final AbstractUIPlugin instance,
							final IPluginInitialize initializer,
							final String pluginTitle,
							final String pluginDescription,
							final IPluginDescriptor<?> serverPluginDescriptor,
							final String propertiesSchema,
							final Class<? extends PropCnr> propertyClass) {
		this(instance, initializer, pluginTitle, pluginDescription, serverPluginDescriptor, propertiesSchema, propertyClass, null, null,
				null, null, null, null, null);
	}

	public PluginDescriptor(final AbstractUIPlugin instance,
							final IPluginInitialize initializer,
							final String pluginTitle,
							final String pluginDescription,
							final IPluginDescriptor<?> plugInDefinition,
							final String propertiesSchema,
							final Class<? extends PropCnr> panelPropClazz,
							final String panelFileExtension,
							final ImageDescriptor panelFileImageDescriptor,
							final String panelFileTitle,
							final String panelDirectory,
							final ImageDescriptor panelDirectoryImageDescriptor,
							final String panelDirectoryTitle,
							final String panelDirectoryDescription) {
		// Both checks run before the bundle is touched, so a null instance fails with this message
		// rather than inside getBundle.
		if (instance == null) {
			throw new NullPointerException("instance = null");
		}
		if (initializer == null) {
			throw new NullPointerException("callback = null");
		}
		Bundle bundle = instance.getBundle();
		this.plugin = instance;
		this.initializer = initializer;
		// The symbolic name is the descriptor's identity for equals and hashCode.
		this.symbolicName = bundle.getSymbolicName();
		this.classpathEntries = PluginManager.getBundleClasspath(bundle);
		this.pluginTitle = pluginTitle;
		this.pluginDescription = pluginDescription;
		this.serverPluginDescriptor = plugInDefinition;
		this.propertiesSchema = propertiesSchema;
		this.propertyClass = panelPropClazz;
		this.fileExtension = panelFileExtension;
		this.fileImageDescriptor = panelFileImageDescriptor;
		this.fileTitle = panelFileTitle;
		this.directory = panelDirectory;
		this.directoryImageDescriptor = panelDirectoryImageDescriptor;
		this.directoryTitle = panelDirectoryTitle;
		this.directoryDescription = panelDirectoryDescription;
	}

	public AbstractUIPlugin getInstance() {
		return plugin;
	}

	private ArrayList<CommandContributionItem> newWizards;


	/**
	 * Built on first call by letting the initializer fill a fresh list, then reused; the method is
	 * not synchronized.
	 */
	ArrayList<CommandContributionItem> getNewWizards() {
		if (newWizards == null) {
			newWizards = new ArrayList<>();
			initializer.createNewWizards(newWizards);
		}
		return newWizards;
	}

	/**
	 * Becomes true once registerPropertiesSchema returns normally or fails with an IOException; it
	 * stays false when there is no schema or when serverPluginDescriptor is missing.
	 */
	private boolean loaded;

	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Does nothing when no schema is configured; synchronized on this descriptor.
	 */
	synchronized void registerPropertiesSchema() throws CoreException {
		if (propertiesSchema != null) {
			String pluginId = plugin.getBundle().getSymbolicName();
			if (serverPluginDescriptor == null) {
				throw new CoreException(Activator.createErrorStatus("Uninitialized 'serverPluginDescriptor' definition in the plug-in definition of '" + pluginId + "'"));
			}

			try {
				// The same class loader both finds the schema resource and is handed to the
				// designer factory.
				ClassLoader classLoader = plugin.getClass().getClassLoader();
				Activator.designerFactory.registerPlugIn(
						pluginId, classLoader.getResource(propertiesSchema), classLoader, serverPluginDescriptor);
				loaded = true;
			} catch (IOException ee) {
				// The flag is set before the log and rethrow, so a load failure with an
				// IOException still reads as loaded.
				loaded = true;
				ILog.SEVERE(getClass(), "Failed loading the properties schema '" + propertiesSchema + "' for plug-in '" + pluginId + "'", ee);
				throw new CoreException(new Status(Status.ERROR, "com.zaltenex", "Failed loading properties from '" + propertiesSchema + "'", ee));
			}
		}
	}

	public final void initializeModule(ModuleModel moduleModel) throws CoreException {
		initializer.initializeModule(moduleModel);
	}

	@Override
	public final void onInitialLayout(final IPageLayout layout,
									  final IFolderLayout usedLeftFolder,
									  final IFolderLayout usedRightFolder,
									  final IFolderLayout usedBottomFolder) {
		// Each forwarding method is a no-op unless the initializer implements the interface
		// involved.
		if (initializer instanceof IModulePerspective) {
			((IModulePerspective) initializer).onInitialLayout(layout, usedLeftFolder, usedRightFolder, usedBottomFolder);
		}
	}

	@Override
	public final void onProjectChanged(IResourceDelta delta) {
		if (initializer instanceof IProjectListener) {
			((IProjectListener) initializer).onProjectChanged(delta);
		}
	}

	@Override
	public final void onModuleProjectDisposed(ModuleModel moduleModel) {
		if (initializer instanceof IModuleDisposeListener) {
			((IModuleDisposeListener) initializer).onModuleProjectDisposed(moduleModel);
		}
	}

	@Override
	public final void onModuleProjectDeconfigured(ModuleModel moduleModel) {
		if (initializer instanceof IModuleDisposeListener) {
			((IModuleDisposeListener) initializer).onModuleProjectDeconfigured(moduleModel);
		}
	}

	/**
	 * Not synchronized, and the same provider can be added more than once.
	 */
	public void registerActionActorProvider(IEditorActionActorProvider provider) {
		if (actionActorProviders == null) {
			actionActorProviders = new ArrayList<>();
		}
		actionActorProviders.add(provider);
	}

	public List<IEditorActionActorProvider> getActionActorProviders() {
		// Returns the live list once any provider exists, otherwise an immutable empty list.
		return actionActorProviders != null ? actionActorProviders : Collections.emptyList();
	}

	@Override
	public IServerApplicationSetup[] getServerApplicationSetupInstances(PropCnr serverPropertiesCopy) {
		if (initializer instanceof IServerApplicationSetupProvider) {
			return ((IServerApplicationSetupProvider) initializer).getServerApplicationSetupInstances(serverPropertiesCopy);
		} else {
			// Initializers that provide no server setup get the shared EMPTY_SETUP array.
			return EMPTY_SETUP;
		}
	}

	public List<URL> getDesignerClasspathEntries() {
		return classpathEntries;
	}

	@Override
	public boolean equals(Object obj) {
		//it is enough that the symbolicName is equal
		return obj instanceof PluginDescriptor && ((PluginDescriptor) obj).symbolicName.equals(symbolicName);
	}

	@Override
	public int hashCode() {
		return symbolicName.hashCode();
	}
}
