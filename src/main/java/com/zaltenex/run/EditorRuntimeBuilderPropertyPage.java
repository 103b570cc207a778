package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.zaltenex.server.config.EditorServerProps;
import com.zaltenex.validator.IValidationMessage;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.run.RuntimeBuilderInitialSetup;
import com.galvedor.run.RuntimeBuilderSettings;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * iiziRun Builder property page.
 */
public class EditorRuntimeBuilderPropertyPage extends PropertyPage implements IValidationMessage, EventListener {
	public static final String ID = EditorRuntimeBuilderPropertyPage.class.getName();
	
	private ModuleModel moduleModel; 
	private IRuntimeBuilder runtimeBuilder;
	private IFile configFile;
	private EditorRuntimeBuilderProps props;
	/**
	 * Comparing props against this copy decides whether performOk writes the file.
	 */
	private EditorRuntimeBuilderProps savedProps; // for comparison, null means not yet saved new props
	private Button enableButton; // check box
	private boolean enabled;
	/**
	 * enabled is the saved state, enabledSelection the last checkbox state seen, so repeated
	 * selection events are ignored.
	 */
	private boolean enabledSelection;

	private final PropCnr serverProps = new EditorServerProps();
	
	private ScrolledComposite scrolledComposite;
	private Composite pageComposite; // The top-level composite under property page.
	private Composite errorComposite; // null until composite exists
	private ArrayList<PropErrorItemOrigin> erroredItems; // errors currently shown in errorComposite

	private RuntimeBuilderComposite builderComposite;
	private Button confirmButton;

	@Override
	protected Control createContents(Composite parent) {
		int margin, label_margin;
		pageComposite = parent;

		// find the ScrolledComposite
		Composite testcomp = parent;
		// Walk up to the nearest ScrolledComposite, stopping at the Shell, so the page can grow
		// and scroll with its content.
		while (testcomp != null && !(testcomp instanceof Shell)) {
			if (testcomp instanceof ScrolledComposite) {
				scrolledComposite = (ScrolledComposite)testcomp;
				scrolledComposite.setExpandVertical(true);
				scrolledComposite.setExpandHorizontal(true);
				break;
			}
			testcomp = testcomp.getParent();
		}
		
		margin = ApplicationUI.getInstance().s10();
		// Labels get half the general margin, e.g. a margin of 10 gives 5.
		label_margin = margin/2;
		
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginRight = margin;
		layout.verticalSpacing = margin;
		layout.marginTop = label_margin;
		
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(layout);

		setTitle("iiziRun Builder");
		noDefaultAndApplyButton();

		String error = "The iiziRun Builder plugin is not installed or initialized";
		
		this.runtimeBuilder = Activator.getRuntimeCreation();
		if (runtimeBuilder != null) {
			IAdaptable element = getElement();
			IResource resource = Platform.getAdapterManager().getAdapter(element, IResource.class);
			// From here on a missing module model is the reported error, since the plugin was
			// found.
			error = "The Module App is not properly loaded and registered.";
			if (resource != null) // maybe it is closed ?
				moduleModel = ProjectManager.getInstance().getModuleModel(resource.getProject());
			
			if (moduleModel != null) {
				configFile = moduleModel.getProject().getFile(IRuntimeBuilder.FILENAME);
	
				enableButton = new Button(comp, SWT.CHECK);
				enableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				enableButton.setText("&Enable iiziRun Builder");
				
				// on success create page or show error
				if (loadConfigFile(comp))
					createSettingsPage(comp);

				enableButton.addListener(SWT.Selection, event -> { onEnableToggled(); });
				serverProps.addPropListener(this); // callback for erored Composite
				// Clearing the error keeps the fallback label from being added below a working
				// page.
				error = null;
			}
		}
		if (error != null) {
			Label label = new Label(comp, SWT.NONE);
			label.setText(error);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}
		return comp;
	}
	
	/**
	 * Click on enabled Button
	 */
	private void onEnableToggled() {
		boolean selection = enableButton.getSelection();
		// SWT may send selection events without a state change; only real toggles continue.
		if (selection == enabledSelection)
			return; // no change
		enabledSelection = selection;
		if (enabled == enabledSelection)
			return; // no change either
		// toggled Enable
		Composite enableComp = enableButton.getParent();
		// Disabling disposes the settings, so the user must confirm; a refusal restores the
		// checkbox and both flags.
		if (enabled) {
			if (!MessageDialog.openConfirm(getShell(), "Disable iiziRun Builder",
					"Please confirm that you wish to disable iiziRun Builder.\n\n"+
					"This will also delete all the settings currently specified.\n\n"+
			        "Do you wish to continue?")) {
				enableButton.setSelection(true);
				enabledSelection = true;
				return;
			}
            // Dispose of all controls except the enableButton
            for (Control c : enableComp.getChildren()) {
                if (c != enableButton)
                    c.dispose();
            }
            enabled = false;
            // The error composite was disposed with the other children, so these references must
            // not be reused.
            errorComposite = null;
            erroredItems = null;
        } else {
        	// when new configuration add to enableComp
        	// only when createPage - when load file we already have loaded the config file
        	if (props == null) {
        		RuntimeBuilderInitialSetup setup = builderComposite.setup;
        		String opt = setup.transparentIconFile == null ? "\n\nNOTE: You have not entered any icon file name. This means that you\n" +
        				"will have to create all the "+RuntimeBuilderSettings.TOTAL_ICONS_COUNT+" icons yourself!" : "";

            	if (!MessageDialog.openQuestion(getShell(), "Set-up Runtime Builder",
            			"Do you wish to create the Assets folder with icons and splash screens\n"+
            			"along with the text table with its entries?"+opt)) {
                    enableButton.setSelection(false);
                    enabledSelection = false;
                    return;
                }
        		EditorRuntimeBuilderProps props = runtimeBuilder.createNew(moduleModel, setup);
        		props.setup(moduleModel, runtimeBuilder); // and verify
            	// call initializeRuntimeBuilder
        		if (!runtimeBuilder.initializeRuntimeBuilder(getShell(), props, setup, this)) {
        			enableButton.setSelection(false);
        			enabledSelection = false;
        			return;
        		}
        		if (builderComposite != null) {
        			// Setup values are saved before the form is disposed, since the settings page
        			// replaces it.
        			builderComposite.saveSetup();
        			builderComposite.dispose(); // delete the settings composite
        			builderComposite = null;
        			confirmButton = null;
        		}
				this.serverProps.addProp2(props);
        		this.props = props;
            }
            enabled = true;
            createSettingsPage(enableComp); // when no File
        	refreshErrors();
        }
		// Any toggle makes the state differ from the saved copy, so performOk writes or deletes
		// the file.
		savedProps = null; // no longer the same
		enableComp.layout(true, true);
		
		layoutScrollbars();
	}

	@Override
	public boolean performOk() {
		return saveSettings();
	}
	
	@Override
	public boolean performCancel() {
		return true; // close
	}

	/**
	 * @return true if save was successful
	 */
	public boolean saveSettings() {
		// prevent data loss
		if (builderComposite != null)
			builderComposite.saveSetup();
		if (!enabled) {
            // Disabled means no config file: an existing one whose settings were loaded or created
            // is deleted, and a failure keeps the dialog open.
            if (props != null && configFile.exists()) {
            	try {
					configFile.delete(true, new NullProgressMonitor());
				} catch (CoreException e) {
					Activator.openError(getShell(), "Failed to delete \""+IRuntimeBuilder.FILENAME+"\"", e);
					return false;
				}
            }
		} else if (props != null && !props.equals(savedProps)) {
			// Save real data
        	try {
				Activator.savePropertiesFile(props, configFile, new NullProgressMonitor());
			} catch (CoreException e) {
				Activator.openError(getShell(), "Save iiziRun Builder file error", e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Load the configFile contents into props.
	 * On error show a message in the given composite; when no file exists create the setup form in it.
	 * @param pageComposite
	 * @return true if configFile exist and loaded ok
	 */
	private boolean loadConfigFile(Composite pageComposite) {
		if (configFile.exists()) {
			PropCnr propCnr;
			try {
				propCnr = Activator.loadPropertiesFile(configFile);
				if (!(propCnr instanceof EditorRuntimeBuilderProps)) {
					throw new CoreException(Activator.createErrorStatus(
							"Properties file '" + configFile.getFullPath() + "' is not an RuntimeBuilderProps property but " + propCnr.getClass().getCanonicalName()));
				}
				props = (EditorRuntimeBuilderProps)propCnr;
				// The clone is the baseline for detecting edits on save.
				savedProps = props.clone();
				props.setup(moduleModel, runtimeBuilder); // and verify

				this.serverProps.addProp2(props);
				enabled = enabledSelection = true;
				enableButton.setSelection(true);
				// Show whole page
				return true;
			} catch (CoreException e) {
				enabled = enabledSelection = false;
				// A file that fails to load leaves the checkbox disabled, so the user cannot
				// enable over it.
				enableButton.setEnabled(false); // error can not enable
				// display error
				Label label = new Label(pageComposite, SWT.NONE);
				label.setText("Failed loading the iiziRun Builder file.");
				label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				Activator.openError(getShell(), "iiziRun Builder file error", e);
				return false;
			}
		} else {
			// no file exists - create the data entry table
			if (builderComposite == null)
				 createBuilderComposite(pageComposite);
		}
		return false;
	}
	
	@Override
	public void onValidate(boolean isValidAndComplete) {
		boolean confirmed = confirmButton == null ? false : confirmButton.getSelection();
		// Enabling needs both a valid, complete form and the confirm checkbox; with no confirm
		// button it stays disabled.
		enableButton.setEnabled(isValidAndComplete && confirmed);
	}
	
	/**
	 * Create the builderComposite if it does not already exist
	 * @param parent
	 */
	private void createBuilderComposite(Composite parent) {
		
		// Show a setup page
		builderComposite = new RuntimeBuilderComposite(parent, moduleModel, this);

		new Label(builderComposite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        
        confirmButton = new Button(builderComposite, SWT.CHECK);
        confirmButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        confirmButton.setText("I have completed the settings in the &form above and I understand the importance of the icons and spash screen files.");
        // Toggling the confirm box re-runs the same check with the form's current validity.
        confirmButton.addListener(SWT.Selection, event -> { onValidate(builderComposite.validatorManager.isValidAndComplete()); });

		GridData gd_titleLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_titleLabel.verticalIndent = 5;
	    Label titleLabel = new Label(builderComposite, SWT.NONE);
	    titleLabel.setLayoutData(gd_titleLabel);
	    titleLabel.setText("When you have filled in the form above, you may enable the 'iiziRun Builder'.");

	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {

		if (visible) {
			// Scroll sizes are recomputed on every show because the content may have changed while
			// hidden.
			layoutScrollbars();
			if (pageComposite != null && !pageComposite.isDisposed()) {
				pageComposite.layout(true, true);
				pageComposite.setFocus();
			}
		}
		super.setVisible(visible);
	}
	
	/**
	 * Create the composite with runtimeBuilder page.
	 * After creating layoutScrollbars.
	 * @param parent parent composite
	 */
	private void createSettingsPage(Composite parent) {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		mainComposite.setLayout(layout);

		// The error area is created after the plugin page so it stays the last child of
		// mainComposite.
		runtimeBuilder.createPage(mainComposite, moduleModel, configFile, props, this);

		// Create area for errors - the last item in mainComposite
		GridLayout errorLayout = new GridLayout(2, false);
		errorLayout.marginHeight = 0;
		errorLayout.marginWidth = 0;
		errorComposite = new Composite(mainComposite, SWT.NONE);
		errorComposite.setLayout(errorLayout);
		errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Verify first so refreshErrors sees up-to-date errored items.
		PropHelper.doVerify(serverProps);
		refreshErrors();
		layoutScrollbars();
	}
	
	/**
	 * Must be called when layout changes like visible on the page.
	 */
	public void layoutScrollbars() {
		if (scrolledComposite != null) {
			// Layout is possibly changed
        	scrolledComposite.setMinSize(pageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			getShell().layout(true);
		}
	}

	/**
	 * Refresh errored items.
	 */
	private void refreshErrors() {
		if (errorComposite == null || errorComposite.isDisposed())
			return; // prevent NPE
		
		ArrayList<PropErrorItemOrigin> items = new ArrayList<PropErrorItemOrigin>();
		if (enabled && props != null)
			props.getErroredPropItems(items, true);
		boolean ok = items.isEmpty();
		runtimeBuilder.onErrors(props, ok);
		
		errorComposite.setVisible(!ok);
		((GridData)errorComposite.getLayoutData()).exclude = ok;
	
		// peek - run the code below only when errors has changed
		if (!items.equals(erroredItems)) {
			erroredItems = items;
			// new errors
			for (Control c : errorComposite.getChildren()) {
				c.dispose();
			}
			props.getDesigner().appendTooltipPropErrors(errorComposite);
			// layout
			errorComposite.getParent().getParent().layout(true, true); // errorComposite, then layoutArea()
			layoutScrollbars();
		}
	}

	@Override
	public void onEvent(GEvent event) {
		// from serverProps changed
		if (event.isVerifyEvent()) {
			// Verification is queued and errors are refreshed in its callback, so the view
			// reflects verified state.
			PropHelper.queueVerify(serverProps, () -> { refreshErrors(); });
		}
	}
}
