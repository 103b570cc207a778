/*
 * Lets the user pick the module project that a new iiziRun Builder configuration is for, and
 * stores the chosen module model on the shared wizard. The user can type a project name or select
 * a project in a filtered workspace tree. Selecting a tree entry writes its name into the text
 * field, and that field's modify listener resolves the name to a module model. The page is
 * complete only while that lookup succeeds. The wizard's moduleModel field is the state shared
 * with the later configuration page.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.project.ProjectManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

class ModuleSelectionPage extends WizardPage
{
  /**
   * The page name is the class name, which the constructor passes to WizardPage so the page can be
   * looked up by name.
   */
  static final String PAGE_NAME = ModuleSelectionPage.class.getName();
  
  /**
   * Shared wizard whose moduleModel field this page overwrites on every name change.
   */
  private final NewRuntimeBuilderWizard wizard;
  private Tree tree;
  private Text projectNameText;

  ModuleSelectionPage(NewRuntimeBuilderWizard wizard)
  {
    super(PAGE_NAME);
    this.wizard = wizard;
    setTitle("New iiziRun Builder configuration");
    setDescription("Select target IIZI Module application for the iiziRun Builder configuration.");
  }

  @Override
  public void createControl(Composite parent)
  {
    GridLayout layout = new GridLayout(2, false);
    layout.verticalSpacing = 10;
    layout.horizontalSpacing = 10;
    Composite tl = new Composite(parent, SWT.NONE);
    tl.setLayout(layout);
    setControl(tl);
    
    Label nameLabel;
    (nameLabel = new Label(tl, SWT.NONE)).setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    nameLabel.setText("&Module project name:");
    (projectNameText = new Text(tl, SWT.SINGLE|SWT.BORDER)).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Both typed edits and tree selections arrive here, so typing a name that does not resolve to
    // a module resets wizard.moduleModel and disables moving on.
    projectNameText.addModifyListener(event ->
    {
      updateModuleSelection();
    });
    GridData spannGridData;
    final CommonViewerEx viewer = new CommonViewerEx(tl, SWT.SINGLE|SWT.BORDER|SWT.FULL_SELECTION);
    viewer.addSelectionChangedListener(event ->
    {
      // The text changes only when the selection resolves to a project, so clearing the selection
      // keeps the last name.
      IProject project = Activator.getSelectedProject(event.getSelection());
      if(project != null)projectNameText.setText(project.getName());
    });
    ViewerToolTipSupport.enableFor(viewer);
    (tree = viewer.getTree()).setLayoutData(spannGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    
    // Only registered module projects without an existing iiziRun configuration
    ViewerFilter filter = new ViewerFilter()
    {
      @Override
      public boolean select(Viewer viewer, Object parentElement, Object element)
      {
        // Any element that is not a project is rejected, so the tree shows only the workspace's
        // top-level projects and never their contents.
        if(element instanceof IProject)
        {
          IProject project = (IProject)element;
          // A project is hidden if it is not registered or if its root already holds a ".iiziRun"
          // file.
          if(ProjectManager.getInstance().isRegistered(project) && !project.getFile(".iiziRun").exists())return true;
        }
        return false;
      }
    };
    
    viewer.setFilters(new ViewerFilter[]{filter});
    viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
    
    // When the wizard opens with a module already chosen, that project is selected and revealed,
    // and the explicit update sets the completion state.
    if(wizard.moduleModel != null)
    {
      // If the filter hides this project, the selection cannot apply and the name field stays
      // empty for the lookup below.
      viewer.setSelection(new StructuredSelection(wizard.moduleModel.getProject()), true);
      updateModuleSelection();
    }
    else setPageComplete(false);
  }
  
  @Override
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    // The null check skips focusing when the controls have not been created yet.
    if(visible && tree != null)tree.setFocus();
  }

  private void updateModuleSelection()
  {
    // The wizard's model is always replaced, even with null, and the page is complete exactly when
    // the lookup returned a model.
    setPageComplete((this.wizard.moduleModel = ProjectManager.getInstance().getModuleModel(projectNameText.getText())) != null);
  }
}
