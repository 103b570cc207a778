/*
 * Builds a property page that turns application distribution on or off for a module project and
 * edits its settings, which are stored in the project's .iiziApp file. createContents finds the
 * module from the page element and loads any existing file into distProps, keeping a clone in
 * savedProps as the unchanged baseline. If loading succeeds, it builds the property editor with an
 * error panel beneath it. The check box drives toggleDistribution, which either disposes
 * everything except itself or builds the editor, creating new props on the first enable. performOk
 * writes the file only when distribution is enabled and the props changed, and deletes the file
 * when it is disabled. Verify events from the shared container are queued and end in
 * refreshErrors, which rebuilds the error panel only when the error list changes.
 */
package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * ApplicationDistributorPropertyPage defines the Application Distribution property page for the module project.
 */
public class ApplicationDistributorPropertyPage extends PropertyPage implements EventListener {
   /**
    * Page identifier, equal to the fully qualified class name.
    */
   public static final String ID = ApplicationDistributorPropertyPage.class.getName();
   
   /**
    * Module resolved from the page element. It stays null when the element does not adapt to a
    * resource or has no registered module, and then the page shows only a message label.
    */
   private ModuleModel moduleModel;
   /**
    * The .iiziApp file in the module project root. It is set only when moduleModel was found, and
    * saveDistribution checks it for null before touching enableButton.
    */
   private IFile appFile;
   /**
    * Props being edited, either loaded from the file or created on the first enable. They are kept
    * when distribution is switched off, so enabling it again brings back the same instance.
    */
   private AppDistributionProps distProps;
   /**
    * Clone taken at load time and compared in saveDistribution to skip writing unchanged props. It
    * is cleared on every toggle, so OK always writes after a toggle.
    */
   private AppDistributionProps savedProps;
   private Button enableButton;
   /**
    * State the page last acted on, kept apart from the button selection so toggleDistribution can
    * ignore repeated selections and restore the box after a cancelled disable.
    */
   private boolean distEnabled;
   /** Container holding the edited properties.*/
   private final PropCnr propContainer = new EditorServerProps();
   /**
    * Nearest ScrolledComposite ancestor, or null when there is none; in that case updateMinSize
    * does nothing.
    */
   private ScrolledComposite scrolledParent;
   private Composite pageComposite;
   /**
    * Panel inside the editor that lists property errors. It is null while distribution is
    * disabled, which makes refreshErrors return at once.
    */
   private Composite errorComposite;
   /**
    * Error list last shown. A fresh result is compared with it so the panel is rebuilt only on
    * change, and null forces a rebuild.
    */
   private ArrayList<PropErrorItemOrigin> errorItems;

   /**
    * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
    */
   @Override
   protected Control createContents(Composite parent) {
      // pageComposite is the parent, not the returned control; updateMinSize measures it and
      // setVisible lays it out.
      pageComposite = parent;
      // Walks up the parents until a Shell and stops at the first ScrolledComposite. Vertical
      // expansion lets the page fill the dialog, while the minimum size set later controls
      // scrolling.
      for (Composite widget = parent; widget != null && !(widget instanceof Shell); widget = widget.getParent()) {
         if (widget instanceof ScrolledComposite) {
            scrolledParent = (ScrolledComposite) widget;
            scrolledParent.setExpandVertical(true);
            break;
         }
      }
      // s10 is the UI spacing unit. The right margin and vertical spacing use it in full, and the
      // top margin uses half of it.
      final int s10 = ApplicationUI.getInstance().s10();
      final GridLayout gridLayout = new GridLayout();
      gridLayout.marginWidth = 0;
      gridLayout.marginHeight = 0;
      gridLayout.marginRight = s10;
      gridLayout.verticalSpacing = s10;
      gridLayout.marginTop = s10/2;
      
      Composite control = new Composite(parent, SWT.NONE);
      control.setLayout(gridLayout);
      setTitle("Application Distribution");
      // With Default and Apply removed, performOk is the only path that saves.
      noDefaultAndApplyButton();
      
      // Fetch the Module project from the selection
      IAdaptable element = getElement();
      // A non-adaptable element yields null here, which leaves moduleModel null.
      IResource resource = Platform.getAdapterManager().getAdapter(element, IResource.class);
      if (resource != null) {
         moduleModel = ProjectManager.getInstance().getModuleModel(resource.getProject());
      }
      
      if (moduleModel != null) {
         appFile = moduleModel.getProject().getFile(".iiziApp");
         
         // Create controls if the module is properly initialized
         enableButton = new Button(control, SWT.CHECK);
         enableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
         enableButton.setText("&Enable Application Distribution");
         // Fires on each check box selection; toggleDistribution compares the selection with
         // distEnabled before acting.
         enableButton.addListener(SWT.Selection, event -> toggleDistribution());
         
         // loadExisting returns false both when the file is absent and when loading failed. In
         // either case no editor is built; a failed load also leaves the box disabled with an
         // error label.
         if (loadExisting(control)) {
            // Create the Application Distribution property editor
            createEditor(control);
         }
         // Added after the first editor build. createEditor refreshes errors directly, and later
         // verify events arrive through onEvent.
         propContainer.addPropListener(this);
         
      } else {
         // The module project is not properly initiated
         final Label label = new Label(control, SWT.NONE);
         label.setText("The Module App is not properly loaded and registered.");
         label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
      }
      return control;
   }

   private void toggleDistribution() {
      // Nothing to do when the selection already matches the state last acted on.
      if (enableButton.getSelection() == distEnabled) {
         // Nothing changed
         return;
      }
      Composite control = enableButton.getParent();
      
      if (distEnabled) {
         // Ask if the Application distribution shall be disabled
         if (!MessageDialog.openConfirm(getShell(), "Disable Application Distribution", "Please confirm that you wish to disable the Application Distribution.")) {
            // Cancelling the confirmation checks the box again and leaves distribution enabled.
            enableButton.setSelection(true);
            return;
         }
         // Disable Application Distribution
         for (Control child : control.getChildren()) {
            if (child != enableButton) {
               child.dispose();
            }
         }
         distEnabled = false;
         // Nulling errorComposite makes refreshErrors return early, and nulling errorItems forces
         // a full rebuild on the next enable.
         errorComposite = null;
         errorItems = null;
         
      } else {
         // Create and show the Application Distribution property page
         if (distProps == null) {
            // Props are created only on the first enable without a loaded file; they are bound to
            // the module and added to the shared container.
            distProps = new AppDistributionProps(Atom.APPS);
            distProps.setModule(moduleModel);
            propContainer.addProp2(distProps);
         }
         distEnabled = true;
         createEditor(control);
         refreshErrors();
      }
      
      // With savedProps null, distProps.equals(null) is false, so the next OK writes the file even
      // if the content matches what was loaded.
      savedProps = null;
      // re-layout all the composites 
      control.layout(true, true);
      // Children were created or disposed, so the scroll minimum is recomputed after the layout.
      updateMinSize();
   }
   
   /**
    * @see org.eclipse.jface.preference.PreferencePage#performOk()
    */
   @Override
   public boolean performOk() {
      // A false result from a failed save or delete keeps the dialog open.
      return saveDistribution();
   }

   /**
    * @see org.eclipse.jface.preference.PreferencePage#performCancel()
    */
   @Override
   public boolean performCancel() {
      // Cancel closes without touching the .iiziApp file.
      return true;
   }

   //----------------------------------------------------------------
   
   private boolean saveDistribution() {
      // When disabled from this page, OK removes .iiziApp. A delete failure keeps the dialog open by returning
      // false.
      if (!distEnabled) {
         // Delete the .iiziApp file if it exists
         if (appFile != null && enableButton.isEnabled() && appFile.exists()) {
            try {
               appFile.delete(true,  new NullProgressMonitor());
            } catch (CoreException e) {
               Activator.openError(getShell(), "Failed to delete \".iiziApp\"", e);
               return false;
            }
         }
         
      } else if (distProps != null && !distProps.equals(savedProps)) {
         // Save the .iiziApp file
         try {
            Activator.savePropertiesFile(distProps, appFile, new NullProgressMonitor());
         } catch (CoreException e) {
            // A save failure is shown and returns false so the user can retry.
            Activator.openError(getShell(), "Save Application Distribution file error", e);
            return false;
         }
      }
      return true;
   }
   
   /**
    * Load the Application Distributor definition file (.iiziApp).
    * @param parent - parent Composite 
    * @return true if the Application distributor definition file exists and could be loaded, 
    * false if the file does not exist or could not be loaded.
    */
   private boolean loadExisting(Composite parent) {
      boolean success = true;
      // appFile is non-null here because this is only called once moduleModel was found.
      if (appFile.exists()) {
         try {
            // Load and save a copy of the existing properties file
            PropCnr prop = Activator.loadPropertiesFile(appFile);
            if (prop instanceof AppDistributionProps) {
               distProps = (AppDistributionProps)prop;
               // The clone is the baseline saveDistribution compares against.
               savedProps = distProps.clone();
               distProps.setModule(moduleModel);
               propContainer.addProp2(distProps);
               distEnabled = true;
               enableButton.setSelection(true);
            } else {
               // A file holding another props type is reported through the same catch as a read
               // failure.
               throw new CoreException(Activator.createErrorStatus("Properties file '"+appFile.getFullPath()+"' is not an AppDistributionProps property but "+prop.getClass().getCanonicalName()));
            }
         } catch (CoreException e) {
            success = false;
            // Disabling the box stops the user from enabling over, or deleting, a file that could
            // not be loaded.
            enableButton.setEnabled(false);
            // Display an error message  
            final Label label = new Label(parent, SWT.NONE);
            label.setText("Failed loading the Application Distribution file.");
            label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            Activator.openError(getShell(), "Application Distribution file error", e);
         }
      } else {
         // No file means distribution starts off, with the box unchecked and still enabled.
         success = false;
      }
      return success;
   }
   
   
   /**
    * After making the page visible, update the scrolled size and lay out the page again.
    */
   @Override
   public void setVisible(boolean visible) {
      if (visible) {
         // Recomputes the scroll minimum before the page is shown, since content may have changed
         // while it was hidden.
         updateMinSize();
         // controls may already be disposed
         if (pageComposite != null && !pageComposite.isDisposed()) {
            pageComposite.layout(true, true);
            pageComposite.setFocus();
         }
      }
      super.setVisible(visible);
   }
   
   
   /**
    * Create the Application Distribution property editor. 
    * @param parent - parent Composite 
    */
   private void createEditor(Composite parent) {
      GridLayout gl = new GridLayout(1, false);
      gl.marginHeight = 0;
      gl.marginWidth = 0;
      // Holds both the editor and the error panel, so disposing it on disable removes both.
      final Composite editorParent = new Composite(parent, SWT.NONE);
      editorParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      editorParent.setLayout(gl);
      
      // Create editor
      final StandaloneEditorController controller = new StandaloneEditorController(getShell(), moduleModel);
      try {
         final PropertyEditor editor = new PropertyEditor(controller, editorParent, Activator.setupAppDist, false, false, null, SWT.BORDER, 0);
         editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
         editor.setTitle(ApplicationUI.getInstance().getImage("iizi_distribution.png"), "Application Distribution properties");
         // Popup windows opened from the editor work on distProps.
         editor.setEditedPropertiesForPopupWindows(new PropCnr[] {distProps});
      } catch (Exception e1) {
         e1.printStackTrace();
         // Editor failure becomes an InternalError, so the page build stops instead of continuing
         // without an editor.
         throw new InternalError("Cannot create properties", e1);
      }

      // Create error composite
      final GridLayout gl2 = new GridLayout(2, false);
      gl2.marginHeight = 0;
      gl2.marginWidth = 0;
      // Two-column grid whose rows refreshErrors fills through appendTooltipPropErrors.
      errorComposite = new Composite(editorParent, SWT.NONE);
      errorComposite.setLayout(gl2);
      errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      // Verifies synchronously so the refreshErrors call that follows sees the current errors.
      PropHelper.doVerify(propContainer);
      refreshErrors();
      updateMinSize();
   }
   
   
   /** Update the scrolled composite's minimum width and height from the page's preferred size. */
   private void updateMinSize() {
      if (scrolledParent != null) {
         // The page's preferred size at unconstrained width and height becomes the scroll minimum,
         // and the shell layout then applies it.
         scrolledParent.setMinSize(pageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
         getShell().layout(true /*changed*/);
      }
   }
   
   private void refreshErrors() {
      if (errorComposite == null || errorComposite.isDisposed()) {
         return;
      }
      ArrayList<PropErrorItemOrigin> foundErrors = new ArrayList<>();
      // While distribution is disabled the list stays empty and the panel is hidden.
      if (distEnabled && distProps != null) {
         distProps.getErroredPropItems(foundErrors, true);
      }
      final boolean nothingFound = foundErrors.isEmpty();
      errorComposite.setVisible(!nothingFound);
      ((GridData)errorComposite.getLayoutData()).exclude = nothingFound;
      // ArrayList.equals compares elements in order, so an unchanged error list skips the dispose
      // and rebuild.
      if (!foundErrors.equals(errorItems)) {
         errorItems = foundErrors;
         Control[] children = errorComposite.getChildren();
         for (int i = children.length - 1; i >= 0; i--) {
            children[i].dispose();
         }
         distProps.getDesigner().appendTooltipPropErrors(errorComposite);
         // The parent's parent is the page control that holds the editor composite; it is laid out
         // again so the new rows get their size.
         errorComposite.getParent().getParent().layout(true/*changed*/, true/*allChildren*/);
         updateMinSize();
      }
   }
   
   
   /**
    * Re-verify the properties and refresh the errors on verify events. 
    * @see com.galvedor.event.EventListener#onEvent(com.galvedor.event.GEvent)
    */
   @Override
   public void onEvent(GEvent e) {
      if (e.isVerifyEvent()) {
         // queueVerify verifies the container and then runs refreshErrors; other event kinds are
         // ignored.
         PropHelper.queueVerify(propContainer, () -> refreshErrors());
      }
   }
}
