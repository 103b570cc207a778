/*
 * Wizard page that lets the user pick plug-ins and, when the wizard finishes, attaches them to a
 * given project or to one named on the Java project page. createControl builds the
 * ProjectPluginChooser, and createProject later reads its selection, so createControl has to run
 * first. createProject applies the module nature with the chosen plug-ins and then tells the
 * ProjectManager that project settings changed.
 */
package com.zaltenex.project;

import com.zaltenex.plugin.ProjectPluginChooser;
import com.zaltenex.project.refactor.RefactoringOperation;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

class ProjectPluginWizardPage extends WizardPage {
  private final NewJavaProjectWizardPageOne projectPage;
  private final IProject project;
  private ProjectPluginChooser pluginChooser;

  ProjectPluginWizardPage(IProject project, NewJavaProjectWizardPageOne projectPage) {
    super(ProjectPluginWizardPage.class.getName(), "Choose Plug-ins", null);
    setDescription("Select plug-ins to activate.");
    this.project = project;
    this.projectPage = projectPage;
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    pluginChooser = new ProjectPluginChooser(container, null);
    setControl(container);
  }

  boolean isValid() {
    return true;
  }

  IProject createProject(IProgressMonitor monitor) throws InterruptedException, CoreException {
    // With no project passed in, the handle comes from the workspace root, using the name typed on
    // the Java project page.
    IProject result = project != null ? project : ResourcesPlugin.getWorkspace().getRoot().getProject(projectPage.getProjectName());
    ModuleNature.associateNature(result, pluginChooser.getPlugins(), monitor);
    ProjectManager.getInstance().onWorkspaceChange(RefactoringOperation.PROJECT_SETTINGS_CHANGE);
    return result;
  }

  @SuppressWarnings("SameReturnValue")
  boolean isOptional() {
    return true;
  }
}
