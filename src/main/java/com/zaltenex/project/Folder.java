/*
 * Describes each fixed folder of a module: its directory name, the FileExtension of its files,
 * display titles, an icon, a category number, an optional PropertyEditorSetup and the property
 * classes its files hold. Icons load lazily, and initialize() warms the icon of every constant.
 * Each constant also carries a ViewerFilter that decides which projects and DesignerProp nodes a
 * tree viewer shows.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.AbstractStyles;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.image.AbstractImageDefinition;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public enum Folder {
	/**
	 * ASSETS passes no property classes, so its propertyClassList is empty, and it uses the
	 * catch-all ANY extension.
	 */
	ASSETS("assets",
			FileExtension.ANY,
			"Assets",
			"Asset",
			"Assets", "asset_package.png", -10,
			null),
	IMAGE("image",
			FileExtension.IMAGE,
			"Images",
			"Image Definition",
			"Image definitions for bitmap/vector images and font icons",
			"image_package.png", -5,
			/* NO setup! */null,
			AbstractImageDefinition.class),
	TEXT("text",
			FileExtension.TEXT,
			"Text tables",
			"Text Table",
			"Text tables",
			"text_table_package.png", -5,
			/* NO setup! */null,
			TextTable.class),
	VIRTUAL_SPACE("vs",
			FileExtension.VIRTUAL_SPACE,
			"VirtualSpaces",
			"VirtualSpace",
			"VirtualSpaces",
			"virtualspace_package.gif", -90,
			/* NO setup! */null,
			EditorVirtualSpace.class),
	STYLE("style",
			FileExtension.STYLE,
			"Styles and Fonts",
			"Style or Font",
			"Style definitions and Font Faces used in Panels",
			"style_package.png", -5,
			/* NO setup! */null,
			AbstractStyles.class),
	SELECTOR("selector",
			FileExtension.SELECTOR,
			"Selectors",
			"Selector",
			"Selector",
			"selectors.gif", -5,
			/* NO setup! */null,
			EditorSelector.class),
	/**
	 * PANEL is the only constant with a folder setup and the only one with two property classes.
	 */
	PANEL("panel",
			FileExtension.PANEL,
			"Panels",
			"Panel",
			"Graphical Panels and Context menus",
			"panel_package.png", -80,
			Activator.setupResource,
			UIPanelBase.class,
			EUIContextMenu.class);

	/** Like image, text etc. */
	public final String folderName;
	/** Like .iiziImage */
	public final FileExtension fileExtension;
	/** Like Images */
	public final String title;
	public final String itemTitle;
	public final String description;
	public final int category;
	/** NULL if none specified */
	public final PropertyEditorSetup folderSetup;

	private final String iconName;

	private Image image;

	/** The property classes of this folder */
	public final List<Class<?>> propertyClassList;

	public Image getImage() {
		if (image != null) {
			return image;
		}
		return image = ApplicationUI.getInstance().getImage(iconName);
	}
	public ImageDescriptor getImageDescriptor() {
		return ImageRegistry.getInstance().get(iconName);
	}

	Folder(String folderName,
			FileExtension fileExtension,
			String title,
			String itemTitle,
			String description,
			String iconName,
			int category,
			PropertyEditorSetup folderSetup,
			Class<?>... classes) {

		this.folderName = folderName;
		this.fileExtension = fileExtension;
		this.title = title;
		this.itemTitle = itemTitle;
		this.description = description;
		this.iconName = iconName;
		this.category = category;
		// List.of makes the list unmodifiable and throws NullPointerException on a null class.
		this.propertyClassList = List.of(classes);
		this.folderSetup = folderSetup;
	}

	/**
	 * Calls getImage on every constant so later lookups hit the cached image.
	 */
	public static void initialize() {
		for (Folder f : values()) {
			f.getImage();
		}
	}

	/**
	 * Each constant holds its own filter instance, but the test always compares against
	 * VIRTUAL_SPACE, so every instance gives the same answers.
	 */
	public final ViewerFilter viewerFilter = new ViewerFilter() {
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Projects pass only when the ProjectManager singleton has them registered.
			if (element instanceof IProject) {
				return ProjectManager.getInstance().isRegistered((IProject) element);
			}
			if (element instanceof DesignerProp) {
				DesignerProp prop = ((DesignerProp) element);
				// Root props always pass; any other prop needs a module folder.
				if (prop.isRoot) {
					return true;
				}
				ModuleFolder moduleFolder = prop.getFolder();
				if (moduleFolder == null) {
					return false;
				}
				// Only props in the VirtualSpace folder can pass, and only with a folder or file
				// container; every other element, props of other folders included, is hidden.
				if (VIRTUAL_SPACE.folderName.equals(moduleFolder.name)) {
					PropCnr cnr = prop.getPropCnr();
					if ((cnr instanceof FolderPropCnr) || (cnr instanceof FilePropCnr)) {
						return true;
					}
				}
			}
			return false;
		}
	};

}
