/*
 * Builds an Eclipse property page for a resource. A project registered with ProjectManager gets
 * its module settings file and a ProjectPluginChooser. Any other element gets its DesignerProp's
 * reference path, type and location, plus an editor for folder settings when the folder offers a
 * setup. Folder settings are edited on the folder's FolderPropCnr: opening may add an empty
 * settings prop there, and Apply or OK writes them to a ".iiziFolder" file or removes it. Cancel
 * restores the cloned original. Whether projectChooser or folderSettings is set decides which save
 * path runs.
 */
package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.plugin.ProjectPluginChooser;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.EditorFolderSettingsProp;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.StandaloneEditorController;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

public class ResourcePropertyPage extends PropertyPage {

	public static final String ID = "com.zaltenex.project.iiziPropertyPage";

	private ProjectPluginChooser projectChooser;

	/**
	 * Clone of the folder settings as they were when the page opened. It is null when the folder
	 * had none, and then cancel only removes whatever settings are present.
	 */
	private EditorFolderSettingsProp originalFolderSettings;
	/**
	 * Settings being edited, either taken from or added to folderPropCnr. It is null when no
	 * folder editor was built, which turns saveFolderSettings into a no-op returning true.
	 */
	private EditorFolderSettingsProp folderSettings;
	private FolderPropCnr folderPropCnr;
	private PropertyEditor settingsEditor;

	@Override
	protected Control createContents(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		// The page buttons only exist once the page has been fully created.
		getShell().getDisplay().asyncExec(() -> {
			// The runnable may run after the page is gone, so a disposed composite ends it early.
			if (composite.isDisposed())
				return;
			if (getDefaultsButton() != null)
				getDefaultsButton().setEnabled(false);
			if (projectChooser != null)
				projectChooser.setApplyButton(getApplyButton());
		});

		// Only a resource that is a project registered with ProjectManager takes the project
		// branch. Anything else, including an element that does not adapt to a resource, goes to
		// DesignerProp handling.
		IResource res = Platform.getAdapterManager().getAdapter(getElement(), IResource.class);
		if (res == null || res.getType() != IResource.PROJECT || !ProjectManager.getInstance().isRegistered(res.getProject())) {
			IAdaptable element;
			// With a resource, the DesignerProp is looked up from it; without one, the element
			// itself may be a DesignerProp. If neither applies, prop is null and the page shows
			// "(Not applicable)".
			DesignerProp prop = res != null ? DesignerProp.getInstance(res)
					: (element = getElement()) instanceof DesignerProp ? (DesignerProp)element : null;
			if (prop == null) {
				noDefaultAndApplyButton();
				setTitle("IIZI Component");
				new Label(composite, SWT.NONE).setText("(Not applicable)");
			} else {
				ModuleFolder folder = prop.getFolder();
				// For a module root, location and type both stay "Root". Other props replace
				// location with the folder title.
				String location = "Root";
				String type = location;
				Image image;
				if (prop.isRoot) {
					setTitle("IIZI Module Root");
					image = ApplicationUI.getInstance().imageModule;
				} else {
					location = folder.title;
					image = folder.getFolderImage();
					if (prop.isFolder) {
						setTitle("IIZI Module Folder");
						type = "Module Folder";
					} else if (prop.getIResource() instanceof IFile) {
						setTitle("IIZI File");
						type = "File";
					} else {
						setTitle("IIZI Folder");
						type = "Folder";
					}
				}

				// Labels are added in pairs to fill the two-column grid. "&" is doubled because
				// SWT labels treat a single "&" as a mnemonic marker.
				new Label(composite, SWT.NONE).setText("Reference path:   ");
				new Label(composite, SWT.NONE).setText(prop.getPropCnr().getReferencePropName().replace("&", "&&"));
				new Label(composite, SWT.NONE).setText("Type:");
				new Label(composite, SWT.NONE).setText(type.replace("&", "&&"));
				new Label(composite, SWT.NONE).setText("Location:");
				CLabel locationLabel = new CLabel(composite, SWT.NONE);
				locationLabel.setText(location.replace("&", "&&"));
				locationLabel.setImage(image);

				PropCnr cnr = prop.getPropCnr();
				// The Defaults and Apply buttons are removed unless a folder settings editor was
				// actually built.
				if (!(cnr instanceof FolderPropCnr) || !createFolderSettingsEditor(composite, (FolderPropCnr)cnr))
					noDefaultAndApplyButton();
			}
		} else {
			setTitle("IIZI Module Project");
			IProject pro = res.getProject();
			ModuleModel model = ProjectManager.getInstance().getModuleModel(pro);

			new Label(composite, SWT.NONE).setText("Reference path:   ");
			new Label(composite, SWT.NONE).setText(pro.getName().replace("&", "&&")+':');
			new Label(composite, SWT.NONE).setText("Module settings file:   ");
			new Label(composite, SWT.NONE).setText(model.moduleSettings.getName().replace("&", "&&"));
			// The separator and the chooser span both grid columns.
			new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			projectChooser = new ProjectPluginChooser(composite, model);
			projectChooser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		}

		return composite;
	}

	@Override
	protected void performApply() {
		// Apply runs both save paths and ignores their results. OK picks one and returns its
		// result.
		if (projectChooser != null)
			projectChooser.apply();
		saveFolderSettings();
	}

	@Override
	public boolean performOk() {
		// In project mode only the chooser's result counts. Otherwise the folder settings save
		// decides, and it returns true when no folder editor exists.
		return projectChooser != null ? projectChooser.apply() : saveFolderSettings();
	}

	@Override
	public boolean performCancel() {
		if (folderPropCnr != null) {
			EditorFolderSettingsProp	mod = folderPropCnr.getSettings();

			// The null-safe comparison detects a change since the page opened; if nothing changed,
			// the container is left untouched.
			if (!(mod == null ? originalFolderSettings == null : mod.equals(originalFolderSettings))) {
				try {
					// The current prop is swapped for the original clone. With no original, only
					// the current prop is removed, including an empty one added when the editor
					// was created.
					if (originalFolderSettings != null) {
						if (mod != null)
							folderPropCnr.removeProp(mod);
						folderPropCnr.addProp(originalFolderSettings);
					} else
						if (mod != null)
							folderPropCnr.removeProp(mod);
				} catch (PropException e) {
					ILog.SEVERE(getClass(), "Failed saving folder settings", e);
				}
			}
		}
		return super.performCancel();
	}

	private boolean createFolderSettingsEditor(Composite parent, FolderPropCnr folderPropCnr) {
		// With no setup this returns false before any field is set, so save and cancel skip folder
		// settings entirely.
		PropertyEditorSetup setup = folderPropCnr.getDesigner().getFolder().getFolderSettingsSetup();
		if (setup == null)
			return false;

		this.folderPropCnr = folderPropCnr;

		folderSettings = folderPropCnr.getSettings();
		if (folderSettings != null) {
			try {
				// The snapshot lets cancel put back the settings as they were on opening.
				originalFolderSettings = (EditorFolderSettingsProp)folderSettings.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError("Shouldn't be", e);
			}
		} else {
			// An empty settings prop is added to the container at once. Because the original stays
			// null, cancel later sees a difference and removes it again.
			folderSettings = new EditorFolderSettingsProp(Atom.SETTINGS);
			this.folderPropCnr.addProp2(folderSettings);
		}

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginRight = 10;
		layout.marginHeight = 10;

		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		composite.setLayout(layout);
		StandaloneEditorController	dmc = new StandaloneEditorController(getShell(), folderPropCnr.getDesigner().getModel());
		try {
			settingsEditor = new PropertyEditor(dmc, composite, setup, false, false, null, SWT.BORDER, 0);
			settingsEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			settingsEditor.setEditedPropertiesForPopupWindows(new PropCnr[]{ folderSettings });
			// The reference is cleared once the editor widget is disposed.
			settingsEditor.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					settingsEditor = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError("Cannot create properties", e);
		}

		return true;
	}

	private boolean saveFolderSettings() {
		if (folderSettings == null)
			return true;

		boolean ok = true;
		final IFolder fol = (IFolder)folderPropCnr.getDesigner().getIResource();
		// Settings are written to ".iiziFolder" in the folder, and ok holds only when createFile
		// returns null.
		if (folderSettings.hasSettings()) {
			ok = CreateResourcesFromProperties.createFile(getShell(), "Edit folder settings", fol, folderSettings, ".iiziFolder", true) == null;
		} else {
			// With nothing set, the original prop is removed and any existing ".iiziFolder" file
			// is scheduled for deletion.
			if (originalFolderSettings != null) {
				try {
					folderPropCnr.removeProp(originalFolderSettings);
				} catch (PropException e) {
					ILog.SEVERE(getClass(), "Failed deleting folder settings", e);
				}
			}
			final IResource file = fol.getFile(".iiziFolder");
			if (file.exists())
				PropHelper.scheduleDeleteJob("Remove folder settings", getShell(), new IResource[]{ file }, true, null, null);
		}
		// Panel verification is queued only after a successful save.
		if (ok)
			folderPropCnr.queuePanelsVerification();
		return ok;
	}
}
