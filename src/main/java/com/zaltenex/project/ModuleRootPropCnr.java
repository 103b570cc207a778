package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.ISynchronizeEclipseMarkers;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IModuleProjectPropProvider;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.IFolder;

/**
 * The zalteNex Root Property Container.
 * 
 * onEventSelf() in here clears the cached alias maps when the alias source changes.
 */
public final class ModuleRootPropCnr extends ProjectRootPropCnr implements IPropDesigner, ISynchronizeEclipseMarkers,
		IModuleProjectPropProvider {

	/**
	 * Clear all properties error markers for the module tree.
	 * 
	 * @param root
	 *            The root of the module.
	 */
	static void clearErrorMarkers(PropCnr root) {
		// Both file and folder containers clear their designer markers here, matching the rebuild
		// below; recursion still reaches every nested container.
		if (root instanceof FilePropCnr || root instanceof FolderPropCnr) {
			((IPropDesigner) root).getDesigner().clearPropErrorMarkers();
		}
		for (GProp<?> child : root.getProps()) {
			if (child instanceof PropCnr) {
				clearErrorMarkers((PropCnr) child);
			}
		}
	}

	/**
	 * Build all properties error markers for the tree.
	 * 
	 * @param root
	 *            The root of the module.
	 */
	static void rebuildErrorMarkers(PropCnr root) {
		// Both file and folder containers rebuild markers; any other container is only descended
		// into.
		if (root instanceof FilePropCnr || root instanceof FolderPropCnr) {
			((IPropDesigner) root).getDesigner().rebuildPropErrorMarkers();
		}
		for (GProp<?> child : root.getProps()) {
			if (child instanceof PropCnr) {
				rebuildErrorMarkers((PropCnr) child);
			}
		}
	}

	private ResourceDesignerProp designer;
	private final ModuleModel model;
	private PropCnr aliasSource;
	private HashMap<String, String> aliasMap;
	private HashMap<String, String> projectNameMap;

	/**
	 * Create a module root property container.
	 * 
	 * @param amodel
	 *            The module model for this root.
	 * @param folder
	 *            The module folder resource.
	 */
	ModuleRootPropCnr(ModuleModel amodel, IFolder folder) {
		super(amodel.getProject());
		model = amodel;
		// Each folder may have only one designer instance, so a root must not be built for a
		// folder that already has one.
		assert DesignerProp.getInstance(folder, false) == null : "ModuleRootPropCnr duplicate!";
		designer = new ResourceDesignerProp(this);
		designer.setIResource(folder);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * For a module property tree, return <code>true</code> if the tree load has not completed yet.
	 */
	@Override
	public final boolean isPropRootLoading() {
		return !model.hasCompletedLoading();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * For a module property tree, return <code>true</code> if the zalteNex core is up and running, and the
	 * module tree has completed loading.
	 */
	@Override
	public boolean isPropReferenceTreeValid() {
		return Activator.designerPropertyManager != null && !isPropRootLoading();
	}

	@Override
	protected void onPropDispose() {
		super.onPropDispose();
		// Detaching the folder from the designer on dispose lets a later root be created for the
		// same folder without tripping the duplicate check.
		designer.setIResource(null);
	}

	@Override
	public ModuleRootPropCnr clone() throws CloneNotSupportedException {
		final ModuleRootPropCnr copy = (ModuleRootPropCnr) super.clone();

		// The clone gets its own designer bound to the copy; sharing the original's would point it
		// back at the source container.
		copy.designer = new ResourceDesignerProp(copy);
		return copy;
	}

	@Override
	public ResourceDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * Get the module model for this root container element.
	 * 
	 * @return The module model.
	 */
	public ModuleModel getModel() {
		return model;
	}

	@Override
	protected void onResetDependencyModulesAndProjects() {
		ModuleModel amodel = this.model;

		if (amodel != null) {
			amodel.clearCaches();
		}
	}

	@Override
	public PropCnr getRootFromName(GProp<?> atomProp, String rootName) {
		PropCnr referencedRoot = super.getRootFromName(atomProp, rootName);

		// Only references to another module root are recorded on the model; self references are
		// not marked.
		if (referencedRoot != this && referencedRoot instanceof ModuleRootPropCnr) {
			model.markModuleReference(((ModuleRootPropCnr) referencedRoot).model);
		}
		return referencedRoot;
	}

	/**
	 * Fill the aliasMap from the module settings.
	 * 
	 * @param settings
	 *            The module settings.
	 */
	private void loadAliases(ModuleProjectSettings settings) {
		// A non-null alias source means the maps are already loaded; clearing it on a source event
		// forces a reload on the next lookup.
		if (aliasSource != null) {
			return;
		}
		final ArrayList<String[]> aliases = settings.getAliases();
		final int mapSize = aliases.size();

		aliasMap = new HashMap<String, String>(mapSize);
		projectNameMap = new HashMap<String, String>(mapSize);
		// Both directions are mapped, so a duplicate alias or project name keeps only the last
		// pair in that map.
		for (String aliasAndProject[] : aliases) {
			aliasMap.put(aliasAndProject[0], aliasAndProject[1]);
			projectNameMap.put(aliasAndProject[1], aliasAndProject[0]);
		}
	}

	@Override
	public void onEventSelf(GEvent event) {
		if (event.getSource() == aliasSource) {
			// Locks this instance to match the synchronized lookups, so a reset cannot happen
			// while a lookup is reading the maps.
			synchronized (this) {
				aliasSource = null;
				projectNameMap = null;
				aliasMap = null;
			}
		}
		super.onEventSelf(event);
	}

	@Override
	public synchronized String getProjectName(GProp<?> referencingAtom, String alias) {
		ModuleProjectSettings settings = model.getSettings();

		if (settings.useAliases()) {
			loadAliases(settings);
			// Returns null for an unknown alias, and always null when aliases are turned off.
			return projectNameMap.get(alias);
		}
		return null;
	}

	@Override
	public synchronized String getAliasName(GProp<?> referencedAtom, String nonAliasedProjectName) {
		ModuleProjectSettings settings = model.getSettings();

		if (settings.useAliases()) {
			loadAliases(settings);
			return aliasMap.get(nonAliasedProjectName);
		}
		return null;
	}

	/**
	 * Synchronize all model property error markers with the editors and resources.
	 */
	public void synchronizeProjectErrorMarkers() {
		synchronizeEclipseMarkers();
		synchronizeChildMarkers(this);
	}

	private static void synchronizeChildMarkers(PropCnr root) {
		for (GProp<?> childProp : root.getProps()) {
			// A child that synchronizes its own markers is not descended into; only plain
			// containers are walked further.
			if (childProp instanceof ISynchronizeEclipseMarkers) {
				((ISynchronizeEclipseMarkers) childProp).synchronizeEclipseMarkers();
			} else if (childProp instanceof PropCnr) {
				synchronizeChildMarkers((PropCnr) childProp);
			}
		}
	}
}
