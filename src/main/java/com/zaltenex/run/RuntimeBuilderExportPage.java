/*
 * Lets the user pick a registered module project, either by typing its name or by selecting it in
 * a tree. The page then checks that the project's .iiziRun file, if present, loads as builder
 * properties with no errors or warnings. Tree selection writes the project name into the text
 * field, and that field's modify listener resolves the module model and revalidates, so both paths
 * end in validatePage. launchBuildAsync later hands the chosen project's .iiziRun file to
 * RuntimeBuilderLauncher.launchBuild on the UI thread.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.galvedor.app.CancelException;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * iiziRun Export wizard page.
 */
class RuntimeBuilderExportPage extends WizardPage
{
	static final String	PAGE_NAME	= RuntimeBuilderExportPage.class.getName();

	private Tree tree;
	private Text projectNameText;
	/**
	 * Null while the typed name matches no module; the page cannot complete in that state.
	 */
	private ModuleModel selectedModule;
	private final ExportRuntimeBuilderWizard wizard;

	/**
	 * @param wizard
	 */
	RuntimeBuilderExportPage(ExportRuntimeBuilderWizard wizard)
	{
		super(PAGE_NAME);
		this.wizard = wizard;
		setTitle("Export iiziRun");
		setDescription("Select target IIZI Module application containing an iiziRun Builder configuration and press Finish to launch it from this wizard.");
	}

	@Override
	public void createControl(Composite parent)
	{
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 10;

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(layout);
		setControl(composite);

		Label projectNameLabel = new Label(composite, SWT.NONE);
		projectNameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		projectNameLabel.setText("&Module project name:");

		projectNameText = new Text(composite, SWT.BORDER | SWT.SINGLE);
		projectNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Every change, whether typed or set from the tree, looks the module up again by its exact
		// name and revalidates.
		projectNameText.addListener(SWT.Modify, e -> resolveSelectedModule());

		GridData projectTreeGD = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);

		CommonViewerEx moduleProjects = new CommonViewerEx(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		// Selecting an element that does not resolve to a project leaves the name field unchanged.
		moduleProjects.addSelectionChangedListener(e ->
		{
			IProject project = Activator.getSelectedProject(e.getSelection());
			if (project != null)
				projectNameText.setText(project.getName());
		});

		ViewerToolTipSupport.enableFor(moduleProjects);
		tree = moduleProjects.getTree();
		tree.setLayoutData(projectTreeGD);

		// Only projects registered with the ProjectManager are shown; every other element is
		// filtered out.
		ViewerFilter filter = new ViewerFilter()
		{
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				if (element instanceof IProject && ProjectManager.getInstance().isRegistered((IProject) element))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		};
		moduleProjects.setFilters(new ViewerFilter[] { filter });
		moduleProjects.setInput(ResourcesPlugin.getWorkspace().getRoot());

		// A module preselected by the wizard is selected in the tree and then resolved explicitly,
		// so the completion state is set even if the selection does not reach the listener.
		selectedModule = wizard.moduleModel;
		if (selectedModule != null)
		{
			moduleProjects.setSelection(new StructuredSelection(selectedModule.getProject()), true);
			resolveSelectedModule();
		}
		else
		{
			// Without a preselected module the page starts incomplete until a typed or selected
			// name resolves.
			setPageComplete(false);
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// tree is null until createControl has run.
		if (visible && tree != null)
		{
			tree.setFocus();
		}
	}

	private void resolveSelectedModule()
	{
		selectedModule = ProjectManager.getInstance().getModuleModel(projectNameText.getText());
		validatePage();
	}

	/**
	 * The page completes when a module is resolved and its .iiziRun either does not exist or loads
	 * as EditorRuntimeBuilderProps with severity 0. A missing file is not an error here;
	 * launchBuild deals with it later.
	 */
	private void validatePage()
	{
		String errorMessage = null;
		boolean complete = selectedModule != null;

		if (complete)
		{
			IFile runtimeBuilderFile = selectedModule.getProject().getFile(".iiziRun");
			if (runtimeBuilderFile.exists())
			{
				try
				{
					PropCnr rootProp = Activator.loadPropertiesFile(runtimeBuilderFile);
					if (!(rootProp instanceof EditorRuntimeBuilderProps))
					{
						// A type mismatch is thrown as a CoreException so that it is reported by
						// the same catch as a load failure.
						throw new CoreException(Activator.createErrorStatus("Properties file '" + runtimeBuilderFile.getFullPath()
								+ "' is not an RuntimeBuilderProps property but " + rootProp.getClass().getCanonicalName()));
					}

					// Severity above 1 is reported as errors and severity 1 as warnings; both set
					// errorMessage, so both keep the page incomplete.
					int problemSeverity = rootProp.getPropTreeErrorSeverity(false);
					if (problemSeverity > 1)
					{
						errorMessage = "Runtime builder settings contains errors, open the \"Project properties > IIZI > Runtime\" and correct it.";
					}
					else if (problemSeverity > 0)
					{
						errorMessage = "Runtime builder settings contains warnings, open the \"Project properties > IIZI > Runtime\" and correct it.";
					}
				}
				catch (CoreException e)
				{
					errorMessage = "Failed loading .iiziRun: " + e.getMessage();
				}
			}
		}

		setPageComplete(complete && errorMessage == null);
		setErrorMessage(errorMessage);
	}

	/**
	 * Launch the iiziRun Builder async outside the iiziRun Export wizard.
	 */
	void launchBuildAsync()
	{
		// Runs later on the UI thread and reads selectedModule at that time. The 500 ms sleep
		// happens on that thread and blocks the UI while it lasts. The boolean from launchBuild is
		// ignored, and only a CancelException is shown to the user.
		getShell().getDisplay().asyncExec(() ->
		{
			Shell shell = Activator.getSomeShell();
			try
			{
				// Short delay before launching
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
					// OK
				}

				RuntimeBuilderLauncher.launchBuild(shell, selectedModule.getProject().getFile(".iiziRun"));
			}
			catch (CancelException e)
			{
				MessageDialog.openError(shell, "iiziRun Builder", e.getMessage());
			}
		});
	}
}
