/*
 * Builds and runs a project property page that turns a Progressive Web App setup on or off and
 * edits its properties, stored in a ".iiziPWA" file at the root of the resource's project.
 * createContents resolves the module from the selected element, adds an enable checkbox and, if
 * the file exists and loads, a property editor with an error panel beneath it. Toggling the
 * checkbox builds or disposes that editor, and performOk then saves the edited properties or
 * deletes the file. The page listens to a shared property container whose verify events are queued
 * and end in a refresh of the error panel, which is rebuilt only when the error list changes.
 */
package com.zaltenex.pwa;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.pwa.prop.EditorPWAProps;
import com.zaltenex.server.config.EditorServerProps;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;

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
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The property page for the Progressive Web App.
 */
public class PWAPropertyPage extends PropertyPage implements EventListener {

	public static final String ID = PWAPropertyPage.class.getName();

	/**
	 * Null when the element adapts to no resource or its project has no module model; every file
	 * and editor step below depends on it.
	 */
	private ModuleModel module;
	private IFile propertiesFile;
	private EditorPWAProps pwaProps;
	/**
	 * Snapshot cloned at load time; performOk saves only when the edited properties no longer
	 * equal it, and it is cleared on every toggle.
	 */
	private EditorPWAProps savedPwaProps;
	private Button enableButton;
	/**
	 * Tracks whether the editor is currently built, compared against the checkbox selection to
	 * tell a real toggle from a repeated event.
	 */
	private boolean enabled;

	/**
	 * Holds pwaProps once they exist; the page listens to this container for verify events and
	 * verifies it before filling the error panel.
	 */
	private final PropCnr propContainer = new EditorServerProps();
	private ScrolledComposite scrolledComposite;
	private Composite pageComposite;
	private Composite errorComposite;
	/**
	 * Previous error list, kept so updateErrorPanel rebuilds its widgets only when the errors
	 * actually change.
	 */
	private ArrayList<PropErrorItemOrigin> lastErrors;

	/**
	 * Constructor
	 */
	public PWAPropertyPage() {
		super();
	}

	/*
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(Composite)
	 */
	@Override
	protected Control createContents(final Composite parent) {

		this.pageComposite = parent;
		{
			// Walks up the parents until the Shell; the first ScrolledComposite found is kept so
			// updateScrollSize can grow its minimum size to fit the page.
			Composite p = parent;
			while (p != null && !(p instanceof Shell)) {
				if (p instanceof ScrolledComposite) {
					this.scrolledComposite = (ScrolledComposite) p;
					this.scrolledComposite.setExpandVertical(true);
					break;
				}
				p = p.getParent();
			}
		}

		final int s10 = ApplicationUI.getInstance().s10();
		final Composite fieldComposite;
		{	// Standard Layout
			final GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.marginRight = s10;
			layout.verticalSpacing = s10;
			layout.marginTop = s10 / 2;

			// Invisible FillLayout fill whole page
			parent.setLayout(new FillLayout());

			fieldComposite = new Composite(parent, SWT.NONE);
			fieldComposite.setLayout(layout);
		}

		setTitle("PWA - Progressive Web App");
		// Without Apply the only save path is performOk on OK.
		noDefaultAndApplyButton();

		{	// Load PWA properties file
			final IAdaptable adaptable = getElement();
			final IResource resource = Platform.getAdapterManager().getAdapter(adaptable, IResource.class);
			if (resource != null) {
				this.module = ProjectManager.getInstance().getModuleModel(resource.getProject());
			}

			if (this.module != null) {
				this.propertiesFile = this.module.getProject().getFile(".iiziPWA");

				this.enableButton = new Button(fieldComposite, SWT.CHECK);
				this.enableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				this.enableButton.setText("&Enable PWA - Progressive Web Application");
				this.enableButton.setToolTipText("Enables application to become Progressive Web Application (PWA)");
				this.enableButton.addListener(SWT.Selection, e ->
					onEnableToggled()
				);

				// False when the file is missing or failed to load, leaving the checkbox unchecked
				// and no editor shown.
				if (loadPropertiesFile(fieldComposite)) {
					createPropertyEditor(fieldComposite);
				}
				// Registered even without an editor, so enabling later still receives verify
				// events.
				this.propContainer.addPropListener(this);

			} else {
				final Label label = new Label(fieldComposite, SWT.NONE);
				label.setText("The Module App is not properly loaded and registered.");
				label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			}
		}

		return fieldComposite;
	}

	private void onEnableToggled() {

		// Returns early when the checkbox already matches the current state, so no editor is built
		// or disposed twice.
		if (this.enableButton.getSelection() == this.enabled)
			return;

		final Composite fieldComposite = this.enableButton.getParent();

		if (this.enabled) {
			if (!MessageDialog.openConfirm(getShell(), "Disable Progressive Web Application (PWA)",
					"Please confirm that you wish to disable the Progressive Web Application (PWA)."))
			{
				// The user declined, so the checkbox is set back and the editor is kept.
				this.enableButton.setSelection(true);
				return;
			}
			// Disposing every sibling of the checkbox removes the editor and its error panel,
			// which is why errorComposite and lastErrors are cleared next.
			for (final Control c : fieldComposite.getChildren()) {
				if (c != this.enableButton)
					c.dispose();
			}
			this.enabled = false;
			this.errorComposite = null;
			this.lastErrors = null;

		} else {
			// Earlier properties are reused, so disabling then re-enabling within one page session
			// keeps the values typed before.
			if (this.pwaProps == null) {
				this.pwaProps = new EditorPWAProps(Atom.PWA);
				this.propContainer.addProp2(this.pwaProps);
			}

			this.enabled = true;
			createPropertyEditor(fieldComposite);
			updateErrorPanel();
		}

		this.savedPwaProps = null;
		fieldComposite.layout(true, true);
		updateScrollSize();
	}

	@Override
	public boolean performOk() {
		return saveOrDeleteFile();
	}

	@Override
	public boolean performCancel() {
		return true;
	}

	private boolean saveOrDeleteFile() {
		if (!this.enabled) {
			// The checkbox is disabled after a load failure, so a file that could not be read is
			// not deleted when OK is pressed while disabled.
			if (this.propertiesFile != null && this.propertiesFile.exists() && this.enableButton.isEnabled()) {
				try {
					this.propertiesFile.delete(true, new NullProgressMonitor());
				} catch (final CoreException ex) {
					Activator.openError(getShell(), "Failed to delete \".iiziPWA\"", ex);
					// Returning false reports the OK as failed to the preference dialog.
					return false;
				}
			}

		} else {
			// A never-loaded file leaves savedPwaProps null, as does any toggle, so the comparison
			// cannot treat new or re-enabled properties as the loaded ones.
			if (this.pwaProps != null && !this.pwaProps.equals(this.savedPwaProps)) {
				try {
					Activator.savePropertiesFile(this.pwaProps, this.propertiesFile, new NullProgressMonitor());
				} catch (final CoreException ex) {
					Activator.openError(getShell(), "Save Progressive Web App file error", ex);
					return false;
				}
			}
		}
		return true;
	}

	private boolean loadPropertiesFile(final Composite fieldComposite) {
		if (this.propertiesFile.exists()) {
			try {
				final PropCnr container = Activator.loadPropertiesFile(this.propertiesFile);
				// A file of another container type is turned into a CoreException so it lands in
				// the same catch as a read failure.
				if (!(container instanceof EditorPWAProps)) {
					throw new CoreException(Activator.createErrorStatus("Properties file '" + this.propertiesFile.getFullPath()
							+ "' is not an EditorPWAProps property but " + container.getClass().getCanonicalName()));
				}

				this.pwaProps = (EditorPWAProps)container;
				this.savedPwaProps = this.pwaProps.clone();
				this.propContainer.addProp2(this.pwaProps);

				this.enabled = true;
				this.enableButton.setSelection(true);

				return true;

			} catch (final CoreException ex) {
				// Disabling the checkbox blocks both toggling and the delete branch of
				// saveOrDeleteFile for this page.
				this.enableButton.setEnabled(false);

				final Label label = new Label(fieldComposite, SWT.NONE);
				label.setText("Failed loading the Progressive Web App file.");
				label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

				Activator.openError(getShell(), "Progressive Web App file error", ex);
				return false;
			}
		}
		return false;
	}

	@Override
	public void setVisible(final boolean visible) {
		// Scroll size and layout are recomputed each time the page is shown, since content may
		// have changed while it was hidden.
		if (visible) {
			updateScrollSize();
			if (this.pageComposite != null && !this.pageComposite.isDisposed()) {
				this.pageComposite.layout(true, true);
				this.pageComposite.setFocus();
			}
		}
		super.setVisible(visible);
	}

	private void createPropertyEditor(final Composite fieldComposite) {
		final Composite outer;
		{	// Standard Layout
			final GridLayout layout = new GridLayout(1, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;

			outer = new Composite(fieldComposite, SWT.NONE);
			outer.setLayout(layout);
			outer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			final StandaloneEditorController controller = new StandaloneEditorController(getShell(), this.module);
			try {
				// The editor uses the shared setupPWA setup; the pwaProps array makes popup
				// windows edit the same container.
				final PropertyEditor pget = new PropertyEditor(controller, outer, Activator.setupPWA, false, false, null, SWT.BORDER, 0);
				pget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				pget.setTitle(ApplicationUI.getInstance().getImage("pwa.png"), "Progressive Web App properties");
				pget.setEditedPropertiesForPopupWindows(new PropCnr[] {this.pwaProps});

			} catch (final Exception ex) {
				ex.printStackTrace();
				// Any failure building the editor is printed and rethrown as InternalError,
				// aborting page creation.
				throw new InternalError("Cannot create properties", ex);
			}
		}
		{	// Error Panel
			final GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;

			this.errorComposite = new Composite(outer, SWT.NONE);
			this.errorComposite.setLayout(layout);
			this.errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			// Verifies the container once so the first error panel fill reflects the loaded
			// values.
			PropHelper.doVerify(this.propContainer);
			updateErrorPanel();
		}
		updateScrollSize();
	}

	/**
	 * Updates scroll size
	 */
	private void updateScrollSize() {
		if (this.scrolledComposite != null) {
			// Minimum size equals the page's preferred size, so a taller editor makes the scrolled
			// composite scroll instead of clipping.
			this.scrolledComposite.setMinSize(this.pageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			getShell().layout(true);
		}
	}

	/**
	 * Update error panel
	 */
	private void updateErrorPanel() {
		// No panel exists before an editor is built or after disabling disposed it.
		if (this.errorComposite == null || this.errorComposite.isDisposed())
			return;

		final ArrayList<PropErrorItemOrigin> errors = new ArrayList<>();
		// Errors are gathered only while enabled; otherwise the empty list hides the panel.
		if (this.enabled && this.pwaProps != null)
			this.pwaProps.getErroredPropItems(errors, true);

		// The exclude flag below keeps the hidden panel from taking grid space.
		boolean visible = !errors.isEmpty();
		this.errorComposite.setVisible(visible);
		((GridData)this.errorComposite.getLayoutData()).exclude = !visible;

		// ArrayList equality compares element by element, so a verify that yields the same errors
		// in the same order skips the rebuild.
		if (!errors.equals(this.lastErrors)) {
			this.lastErrors = errors;

			for (final Control c : this.errorComposite.getChildren()) {
				c.dispose();
			}
			this.pwaProps.getDesigner().appendTooltipPropErrors(this.errorComposite);
			// The grandparent is the field composite (errorComposite, then outer, then
			// fieldComposite), so the whole editor area is relaid out.
			this.errorComposite.getParent().getParent().layout(true, true);
			updateScrollSize();
		}
	}

	// === Events ===

	/**
	 * @see com.galvedor.event.EventListener#onEvent(com.galvedor.event.GEvent)
	 */
	@Override
	public void onEvent(final GEvent geven) {
		// Verification is queued on the container and the error panel refreshes in its callback,
		// after results exist.
		if (geven.isVerifyEvent()) {
			PropHelper.queueVerify(this.propContainer,
					() -> updateErrorPanel()
			);
		}
	}
}
