package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Module Application folder with contents. This class represents one of the module application folders.
 */
public class ModuleFolder {

	public final String name;
	public final String title;
	public final String description;
	public final ImageDescriptor folderImageDescriptor;
	public final String itemTitle;
	public final ImageDescriptor itemImageDescriptor;
	public final String extension;
	public final boolean isAssets;
	public final int category;
	private final ModuleModel moduleModel;
	private final IProject project;
	private final IFolder directory;
	private final String directoryPath;
	private final ModuleFolderPropCnr container;
	private final PropertyEditorSetup folderSettingsSetup;
	/**
	 * Set of container classes that make a file part of this folder; filled through
	 * addAcceptedBaseProperty.
	 */
	private final HashSet<Class<? extends PropCnr>> acceptedPropertyClasses = new HashSet<>();
	private Image folderImage;
	private Image itemImage;

	/**
	 * With a null model, project, directory, path and container all stay null, so methods using
	 * them must not be called on such a folder.
	 */
	ModuleFolder(String folderName, String shortName, String singularDescription, String pluralDescription, ImageDescriptor folderIconImageDescriptor, ImageDescriptor iconImageDescriptor, String ext, ModuleModel model, boolean assets, int cat, PropertyEditorSetup folderSetup) {
		name = folderName;
		title = shortName;
		itemTitle = singularDescription;
		description = pluralDescription;
		folderImageDescriptor = folderIconImageDescriptor;
		itemImageDescriptor = iconImageDescriptor;
		extension = ext;
		moduleModel = model;
		isAssets = assets;
		category = cat;
		folderSettingsSetup = folderSetup;
		ModuleFolderPropCnr cont = null;
		IProject proj = null;
		IFolder dir = null;
		String path = null;
		if (model != null) {
			proj = model.getProject();
			// Folders always live under "iiziModule/" in the project, e.g. name "forms" gives path
			// "iiziModule/forms/".
			dir = proj.getFolder("iiziModule/" + folderName);
			path = dir.getProjectRelativePath().toString() + "/";
			// Creating the container also adds it to the model's root container.
			cont = new ModuleFolderPropCnr(model.getRootContainer(), this, dir);
		}
		project = proj;
		directory = dir;
		directoryPath = path;
		container = cont;
	}

	/**
	 * If this module has its own folder properties, they are
	 * available for configuration in the IIZI Navigator.
	 * @return Module Folder settings, or null.
	 */
	public PropertyEditorSetup getFolderSettingsSetup() {
		return folderSettingsSetup;
	}

	/**
	 * Adds the specified class to the accepted properties. This
	 * method is invoked to configure whether an IIZI file is
	 * part of this module, or not.
	 * @param cls PropCnr class to add
	 */
	public void addAcceptedBaseProperty(Class<? extends PropCnr> cls) {
		acceptedPropertyClasses.add(cls);
	}

	/**
	 * @param prop Any property
	 * @return True if the property's class is accepted by this module.
	 */
	@SuppressWarnings("unchecked")
	public boolean isPropertyClassAccepted(IGProp<?> prop) {
		if (prop instanceof PropCnr) {
			PropCnr propCnr = (PropCnr) prop;
			Class<? extends PropCnr> cls = propCnr.getClass();
			// First check exact match
			if (acceptedPropertyClasses.contains(cls)) {
				return true;
			}
			// Next route, check if the class is an instance of the accepted class
			for (Class<? extends PropCnr> cls2 : acceptedPropertyClasses) {
				if (cls2.isInstance(prop)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return this folder's model.
	 */
	public ModuleModel getModuleModel() {
		return moduleModel;
	}

	/**
	 * Returns the project.
	 * @return project of the model.
	 */
	public IProject getProject() {
		return project;
	}

	public IFolder getDirectory() {
		return directory;
	}

	/**
	 * Returns the project relative path of the folder's directory.
	 * @return path of the directory, ending with a slash.
	 */
	public String getDirectoryPath() {
		return directoryPath;
	}

	/**
	 * Returns the container of this module folder.
	 * @return container of the folder's content.
	 */
	public ModuleFolderPropCnr getContainer() {
		return container;
	}

	public Image getFolderImage() {
		// Images are fetched once on first use and kept for later calls.
		if (folderImage == null) {
			folderImage = ApplicationUI.getInstance().getImage(folderImageDescriptor);
		}
		return folderImage;
	}

	public Image getItemImage() {
		if (itemImage == null) {
			itemImage = ApplicationUI.getInstance().getImage(itemImageDescriptor);
		}
		return itemImage;
	}

	/**
	 * Returns true if the specified folder path is starting with
	 * this folder's directory path.
	 * @param path Full path to module file, or just to the folder.
	 * @return true if valid.
	 */
	public boolean isFolderPath(String path) {
		// The directory path ends with a slash, so a sibling folder whose name only starts with
		// this one does not match.
		return path.startsWith(directoryPath);
	}

	boolean checkDirectoryExists() {
		// Only checks when assertions are enabled; it always returns true.
		assert directory.exists() : "Folder directory '" + directory.getName() + "' does not exist";
		return true;
	}

	public ResourceDesignerProp getPropertyFromResource(IResource resource) {
		return (resource != null) ? findPropertyByResource(container, resource) : null;
	}

	/**
	 * Traverses the containers for the resource child property matching.
	 * @param startCont Start container (level)
	 * @param resource Resource to find
	 * @return Matching property, or null.
	 */
	@SuppressWarnings("unchecked")
	private ResourceDesignerProp findPropertyByResource(PropCnr startCont, IResource resource) {
		for (GProp prop : startCont.getProps()) {
			if (prop instanceof IPropDesigner) {
				DesignerProp designer = ((IPropDesigner) prop).getDesigner();
				if (designer instanceof ResourceDesignerProp
					&& resource.equals(designer.getIResource())) {
					return (ResourceDesignerProp) designer;
				}
				// Drill-down into the sub-containers, but not for file-cnrs 
				if (!(prop instanceof FilePropCnr)) {
					ResourceDesignerProp found = findPropertyByResource((PropCnr) prop, resource);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	public Object[] getCNChildren() {
		return new Object[] {container.getDesigner()};
	}

	public ViewerFilter createFilter() {
		return new ViewerFilter()
		{

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Projects pass only when their model has a folder of this name; designer roots
				// always pass.
				if (element instanceof IProject) {
					ModuleModel model = ProjectManager.getInstance().getModuleModel((IProject) element);
					if (model != null) {
						if (model.getModuleFolder(name) != null) {
							return true;
						}
					}
					return false;
				}
				if (element instanceof DesignerProp) {
					DesignerProp designer = (DesignerProp) element;
					if (designer.isRoot) {
						return true;
					}
					ModuleFolder folder = designer.getFolder();
					if (folder == null) {
						return false;
					}
					return folder.name.equals(name);
				}
				return false;
			}

		};
	}

	/**
	 * Returns the selected module folder, if any.
	 * @param designers Designer list
	 * @return Module folder or null if not all selected elements are within the same folder.
	 */
	public static ModuleFolder getModuleFolder(ArrayList<DesignerProp> designers) {
		if (designers.isEmpty()) {
			return null;
		}
		ModuleFolder folder = designers.get(0).getFolder();
		for (DesignerProp designer : designers) {
			// Folder and root entries are ignored; every other entry must belong to the same
			// folder as the first entry.
			if (!(designer.isFolder || designer.isRoot)) {
				if (designer.getFolder() != folder) {
					return null;
				}
			}
		}
		return folder;
	}

}
