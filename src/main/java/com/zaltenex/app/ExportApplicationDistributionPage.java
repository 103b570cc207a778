/*
 * Builds the single page of the export wizard, where the user picks a registered Module project by
 * typing its name or by choosing it in a project tree, and then starts a distribution build for
 * that project's .iiziApp file. Choosing a tree entry writes the name into the text field, and
 * every edit of the field looks the name up again in ProjectManager. As a result, the field alone
 * decides selectedModel. The page is complete only while that lookup finds a model.
 */
package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.app.CancelException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * This wizard page launches the distribution build of one iizi Application.
 */
class ExportApplicationDistributionPage extends WizardPage {
	
	static final String pageName = ExportApplicationDistributionPage.class.getName();

	private Tree projectTree;
	
	private Text moduleNameText;
	
	/** The selected Module model. */
	private ModuleModel selectedModel;
	
	private final ExportApplicationDistributionWizard wizard;
	
	ExportApplicationDistributionPage(ExportApplicationDistributionWizard wizard) {
        super(pageName);
        this.wizard = wizard;
        
        setTitle("Export iiziApp");
        setDescription("Select target IIZI Module application for distribution and press Finish to launch it from this wizard.");
    }

	@Override
	public void createControl (Composite parent) {
		
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 10;
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(layout);
		setControl(composite);
		
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label.setText("&Module project name:");
		
		moduleNameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		moduleNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Fires on every keystroke and also when the tree selection sets the text, keeping
		// selectedModel and the Finish state in step with the field.
		moduleNameText.addModifyListener(l -> updateSelectedModel());
		


		// Spans both grid columns and grows in both directions, so the tree takes the space below
		// the label and field.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		
		CommonViewerEx projectViewer = new CommonViewerEx(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		projectViewer.addSelectionChangedListener( l -> {
			IProject project = Activator.getSelectedProject(l.getSelection());
			if (project != null) {
				moduleNameText.setText(project.getName());
			}
		});
		ViewerToolTipSupport.enableFor(projectViewer);
		
		projectTree = projectViewer.getTree();
		projectTree.setLayoutData(data);
		
		
		
		ViewerFilter filter = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Anything that is not an IProject, such as a project's files, is rejected along
				// with projects that are not registered.
				if (element instanceof IProject && ProjectManager.getInstance().isRegistered((IProject)element)) {
					return true;
				}
				return false;
			}
		};
		projectViewer.setFilters(new ViewerFilter[] { filter } );
		projectViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		
		// Set focus and selection
		selectedModel = wizard.selectedModel;
		// The preselected model comes from the wizard's workbench selection; selecting it in the
		// tree also fills the text field, and the explicit update below sets the page state either
		// way.
		if (selectedModel != null) {
			projectViewer.setSelection(new StructuredSelection(selectedModel.getProject()), true);
			updateSelectedModel();
		} else {
			// With nothing preselected, Finish stays disabled until a valid name is entered.
			setPageComplete(false);
		}
	
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The null check covers a call made before createControl has built the tree.
		if (visible && projectTree != null) {
			projectTree.setFocus();
		}
	}
	
	
	private void updateSelectedModel() {
		selectedModel = ProjectManager.getInstance().getModuleModel(moduleNameText.getText());
		setPageComplete(selectedModel != null);
	}
	
	void performExport() {
		Display display = getShell().getDisplay();
		// The build runs after the current event returns; by then performFinish has returned true
		// and the wizard is closing, so the runnable asks Activator for a shell instead of using
		// the page's own.
		display.asyncExec( () -> {
			Shell someShell = Activator.getSomeShell();
			try {
				ApplicationDistributorLauncher.launchBuild(someShell, selectedModel.getProject().getFile(".iiziApp"));
			} catch (CancelException e) {
				// A cancelled launch is reported in an error dialog carrying the exception's
				// message.
				MessageDialog.openError(someShell, "Application Distribution", e.getMessage());
			}
		});
	}

}
