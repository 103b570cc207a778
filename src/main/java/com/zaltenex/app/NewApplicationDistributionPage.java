/*
 * Builds the single page of the new-distribution wizard, offering only registered Module projects
 * that do not yet have a .iiziApp file. As on the export page, picking a project in the tree
 * writes its name into the text field, and each edit of the field looks the name up again. Here
 * the result is stored straight into the wizard's selectedModel, which performFinish then reads.
 * The page is complete only while that lookup finds a model.
 */
package com.zaltenex.app;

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

/**
 * This wizard page selects the Module project for a new Application distribution.
 */
class NewApplicationDistributionPage extends WizardPage {
	
	static final String pageName = NewApplicationDistributionPage.class.getName();
	
	private final NewApplicationDistributionWizard wizard;
	
	private Tree projectTree;
	
	private Text moduleNameText;
	
	
	NewApplicationDistributionPage(NewApplicationDistributionWizard wizard) {
        super(pageName);
        this.wizard = wizard;
        
        setTitle("New Application Distribution");
        setDescription("Select target IIZI Module application for distribution.");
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
		// Tree selections also arrive through this listener, because they set the field's text.
		moduleNameText.addModifyListener(l -> updateSelectedModel());
		


		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		
		CommonViewerEx projectViewer = new CommonViewerEx(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		projectViewer.addSelectionChangedListener(l -> {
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
				// Projects that already own a .iiziApp file are hidden; a name typed into the
				// field is not checked against this, and the wizard's finish step accepts an
				// existing file.
				if (element instanceof IProject && ProjectManager.getInstance().isRegistered((IProject)element) &&
						!((IProject)element).getFile(".iiziApp").exists()) {
					return true;
				}
				return false;
			}
			
		};
		projectViewer.setFilters(new ViewerFilter[] { filter } );
		projectViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		
		// Set focus and selection
		if (wizard.selectedModel != null) {
			projectViewer.setSelection(new StructuredSelection(wizard.selectedModel.getProject()), true);
			updateSelectedModel();
		} else {
			setPageComplete(false);
		}

	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && projectTree != null) {
			projectTree.setFocus();
		}
	}
	
	private void updateSelectedModel() {
		// Written to the wizard rather than kept on the page, since the wizard's performFinish
		// uses it directly; an unknown name sets it to null and disables Finish.
		wizard.selectedModel = ProjectManager.getInstance().getModuleModel(moduleNameText.getText());
		setPageComplete(wizard.selectedModel != null);
	}
	
}
