/*
 * Builds an Eclipse property page that edits a module project's push notification settings, kept
 * in the project's ".iiziPush" file. createContents finds the module, adds an enable checkbox, and
 * calls loadSettings; the property editor is built only when the file loads as EditorPushProps.
 * toggleEnabled adds or disposes the editor on demand, and performOk writes or deletes the file
 * through saveSettings. The page listens on propCnr, so verify events refresh the error area
 * through updateErrors, which shares errorComposite and lastErrors with the toggle logic.
 */
package com.zaltenex.push;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.push.prop.EditorPushProps;
import com.zaltenex.server.config.EditorServerProps;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Server Push properties section for the Module project.
 */
public class PushPropertyPage extends PropertyPage implements EventListener {
	/**Id of this class. */
	public static final String ID = PushPropertyPage.class.getName();
	
	/**
	 * Stays null when the page element has no resource or no registered module; the page then
	 * shows only a message label, and every other field stays unset.
	 */
	private ModuleModel module;
	private IFile propertiesFile;
	private EditorPushProps pushProps;
	/**
	 * Snapshot taken at load; saveSettings skips writing while pushProps still equals it.
	 */
	private EditorPushProps savedPushProps;
	private Button enableButton;
	/**
	 * Committed state, compared with the checkbox selection in toggleEnabled so a selection event
	 * that leaves the state unchanged does nothing.
	 */
	private boolean enabled;
	/**
	 * Holds pushProps once added with addProp2; the page listens on it, and doVerify and
	 * queueVerify run over it.
	 */
	private final PropCnr propCnr = new EditorServerProps();
	private ScrolledComposite scrolledComposite;
	private Composite contentComposite;
	private Composite errorComposite;
	/**
	 * Error list last shown; a null value forces updateErrors to rebuild the error controls.
	 */
	private ArrayList<PropErrorItemOrigin> lastErrors;

	/**Constructor. */
	public PushPropertyPage() {
		super();
	}

	/**
	 * Create the Push Notification display.
	 * {@inheritDoc}
	 */
	@Override
	protected Control createContents(Composite parent) {
		// This is the dialog's parent, not the composite created below; updateScrollSize measures
		// it and setVisible lays it out.
		contentComposite = parent;
		// Walks up the parents until it finds a ScrolledComposite or reaches the Shell; with none
		// found, scrolledComposite stays null and updateScrollSize does nothing.
		for (Composite pParent = parent; pParent != null; pParent = pParent.getParent()) {
			if (pParent instanceof Shell) {
				break;
			}
			if (pParent instanceof ScrolledComposite) {
				scrolledComposite = (ScrolledComposite) pParent;
				scrolledComposite.setExpandVertical(true);
				break;
			}
		}
		// Spacing unit from the UI; the top margin is half of it, so 10 gives 5.
		int s10 = ApplicationUI.getInstance().s10();

		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginRight = s10;
		layout.verticalSpacing = s10;
		layout.marginTop = s10 / 2;

		Composite content = new Composite(parent, SWT.NONE);
		content.setLayout(layout);

		setTitle("Push Notification");
		noDefaultAndApplyButton();
		IAdaptable element = getElement();
		IProject project = null;
		IResource resource = Platform.getAdapterManager().getAdapter(element, IResource.class);
		if (resource != null) {
			project = resource.getProject();
			module = ProjectManager.getInstance().getModuleModel(project);
		}

		if (module != null) {
			// A handle is returned whether or not the file exists; loadSettings checks for it.
			propertiesFile = module.getProject().getFile(".iiziPush");
			
			enableButton = new Button(content, SWT.CHECK);
			enableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			enableButton.setText("&Enable Push Notification");
			enableButton.setToolTipText("Choice for the application to support Server Push Notifications");
			enableButton.addListener(SWT.Selection, e-> toggleEnabled());

			// With no file or a failed load the checkbox stays unchecked and no editor is built
			// until the user enables push.
			if (loadSettings(content)) {
				createEditor(content);
			}
			// Registered after loading, so verify events on the loaded properties reach onEvent.
			propCnr.addPropListener(this);
		}
		else {
			Label label = new Label(content, SWT.NONE);
			label.setText("The Module App is not properly loaded and registered.");
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}
		return content;
	}
	
	/**
	 * Toggle between enabled and disabled mode.
	 */
	private void toggleEnabled() {
		if (enableButton.getSelection()==enabled) {
			return;
		}
		Composite parent = enableButton.getParent();
		if (enabled) {
			// On cancel the checkbox is checked again and neither the controls nor the stored
			// state change.
			if (!MessageDialog.openConfirm(getShell(),
					"Disable Push Notification for the app",
					"Please confirm that you wish to disable the Push Notification support for this iiziApp.")) {
				enableButton.setSelection(true);
				return;
			}
			// Removes every sibling of the checkbox, which here is the editor container built by
			// createEditor.
			for (Control c : parent.getChildren()) {
				if (c!=enableButton) {
					c.dispose();
				}
			}
			enabled = false;
			// Cleared so updateErrors returns early until a new editor exists, and so a stale list
			// cannot stop the next rebuild.
			errorComposite = null;
			lastErrors = null;
		}
		else {
			// pushProps is kept when push is disabled, so enabling again shows the earlier values;
			// it is created and added to propCnr only once.
			if (pushProps==null) {
				pushProps = new EditorPushProps(Atom.PUSH);
				propCnr.addProp2(pushProps);
			}
			enabled = true;
			createEditor(parent);
			updateErrors();
		}
		// Since no properties equal null, the next saveSettings call always writes after a toggle.
		savedPushProps = null;
		parent.layout(true, true);
		updateScrollSize();
	}

	@Override
	public boolean performOk() {
		return saveSettings();
	}

	@Override
	public boolean performCancel() {
		return true;
	}

	/**
	 * Saves the settings in the .iiziPush file.
	 * @return false if it failed saving the properties.
	 */
	private boolean saveSettings() {
		if (!enabled) {
			// clear the .iiziPush settings file
			if (propertiesFile != null && propertiesFile.exists() && enableButton.isEnabled()) {
				try {
					propertiesFile.delete(true, new NullProgressMonitor());
				} catch (CoreException e) {
					Activator.openError(getShell(), "Failed to delete \".iiziPush\"", e);
					// Returning false from performOk keeps the dialog open so the user can retry.
					return false;
				} 
			}
		}
		else {
			// save the .iiziPush settings file
			if (pushProps != null && !pushProps.equals(savedPushProps)) {
				try {
					Activator.savePropertiesFile(pushProps, propertiesFile, new NullProgressMonitor());
				} catch (CoreException e) {
					Activator.openError(getShell(), "Save Push Notification settings file error", e);
					return false;
				}
			}
		}
		// return saved with success
		return true;
	}

	/**
	 * Loads the settings in the .iiziPush file.
	 * @param content Composite to place an error Label if failed loading.
	 * @return true if it succeeded activating the Push feature for the module.
	 */
	private boolean loadSettings(Composite content) {
		// A missing file means push is off; the method returns false without changing the UI.
		if (propertiesFile.exists()) {
			try {
				PropCnr properties = Activator.loadPropertiesFile(propertiesFile);
				if (properties instanceof EditorPushProps) {
					pushProps = (EditorPushProps) properties;
					savedPushProps = pushProps.clone();
					propCnr.addProp2(pushProps);
					enabled = true;
					enableButton.setSelection(true);
					return true;
				}
				// A file of the wrong type is thrown into the catch below and handled like a read
				// failure.
				throw new CoreException(Activator.createErrorStatus("Properties file '" + propertiesFile.getFullPath() + "' is not an EditorPushProps property but " + properties.getClass().getCanonicalName()));
			} catch (CoreException e) {
				// Disabling the checkbox keeps toggleEnabled from running and keeps saveSettings
				// from deleting the unreadable file.
				enableButton.setEnabled(false);
				Label label = new Label(content, SWT.NONE);
				label.setText("Failed loading the Push Notification settings file.");
				label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				Activator.openError(getShell(), "Push Notification settings file error", e);
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Sizes are recomputed on each show because the content may have changed while the
			// page was hidden.
			updateScrollSize();
			if (contentComposite!=null && !contentComposite.isDisposed()) {
				contentComposite.layout(true, true);
				contentComposite.setFocus();
			}
		}
		super.setVisible(visible);
	}

	private void createEditor(Composite content) {
		GridLayout layout;
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		Composite editorCnr = new Composite(content, SWT.NONE);
		editorCnr.setLayout(layout);
		editorCnr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		StandaloneEditorController ctrl = new StandaloneEditorController(getShell(), module);
		try {
			// Fields come from the Activator.setupPush layout; any failure becomes an
			// InternalError that aborts page creation.
			PropertyEditor editor = new PropertyEditor(ctrl, editorCnr, Activator.setupPush, false, false, null, SWT.BORDER, 0);
			editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			editor.setTitle(ApplicationUI.getInstance().getImage("push.png"), "Push Notification properties");
			editor.setEditedPropertiesForPopupWindows(new PropCnr[] { pushProps }); //Set the list of Properties which could be edited through popup windows.
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError("Cannot create properties", e);
		}

		{
			layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			// Created inside editorCnr, so in updateErrors errorComposite.getParent().getParent()
			// is the content composite.
			errorComposite = new Composite(editorCnr, SWT.NONE);
			errorComposite.setLayout(layout);
			errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		}
		
		// Verifies at once, so errors from the loaded file show without waiting for an event.
		PropHelper.doVerify(propCnr);
		updateErrors();
		updateScrollSize();
	}

	private void updateScrollSize() {
		if (scrolledComposite!=null) {
			// The natural size of the content becomes the minimum, so scrollbars appear once the
			// content is taller than the viewport.
			Point size = contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			scrolledComposite.setMinSize(size);
			Shell shell = getShell();
			shell.layout(true);
		}
	}

	private void updateErrors() {
		if (errorComposite==null || errorComposite.isDisposed()) {
			return;
		}
		ArrayList<PropErrorItemOrigin> errItems = new ArrayList<PropErrorItemOrigin>();
		// When push is off the list stays empty, so the error area is hidden.
		if (enabled && pushProps!=null) {
			pushProps.getErroredPropItems(errItems, true);
		}
		boolean visible = !errItems.isEmpty();
		errorComposite.setVisible(visible);
		((GridData)errorComposite.getLayoutData()).exclude = !visible;
		// Error controls are rebuilt and the layout redone only when the list of errored items
		// changes.
		if (!errItems.equals(lastErrors)) {
			lastErrors = errItems;
			for (Control c : errorComposite.getChildren()) {
				c.dispose();
			}
			pushProps.getDesigner().appendTooltipPropErrors(errorComposite);
			errorComposite.getParent().getParent().layout(true, true);
			updateScrollSize();
		}
	}
	
	@Override
	public void onEvent(GEvent e) {
		if (e.isVerifyEvent()) {
			// The verify is queued on propCnr, and updateErrors runs as its callback once it
			// finishes.
			PropHelper.queueVerify(propCnr, ()-> updateErrors());
		}
	}
}
