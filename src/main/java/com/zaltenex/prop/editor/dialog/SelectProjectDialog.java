/*
 * Shows a modal dialog listing the workspace projects that ProjectManager has registered, and
 * returns their ModuleModel objects, or null if none are chosen. The constructor stores the title,
 * an optional message and whether several projects may be picked. createContents builds the shell
 * with a CommonViewerEx over the workspace root, and the dialog itself listens for the viewer's
 * selection and double-click events. okPressed maps each selected IProject to a ModuleModel
 * through ProjectManager. It fills selectedModules and disposes the shell only if at least one
 * mapping succeeds, which ends the event loop in open.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.swt.LineWidget;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

public class SelectProjectDialog extends Dialog implements IDoubleClickListener, ISelectionChangedListener
{
	private Shell shell;
	private Button okButton;
	private CommonViewerEx viewer;

	/**
	 * Stays null unless okPressed finds at least one model; Cancel and the window close leave it
	 * untouched.
	 */
	private ModuleModel[] selectedModules;

	private final String message;
	private final boolean multiSelect;

	/**
	 * Creates a dialog instance.
	 * @param parent the parent shell.
	 * @param title the title.
	 * @param message the message.
	 * @param multiSelect whether multiple modules may be selected.
	 */
	public SelectProjectDialog(Shell parent, String title, String message, boolean multiSelect)
	{
		// The title is kept through Dialog.setText and read back with getText when the shell is
		// built.
		super(parent, SWT.NONE);
		this.message = message;
		this.multiSelect = multiSelect;
		setText(title);
	}

	/**
	 * Makes the dialog visible.
	 * @return The selected modules or <code>null</code> if no module selected.
	 */
	public ModuleModel[] open()
	{
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return selectedModules;
	}

	/**
	 * Creates the dialog's contents
	 */
	private void createContents()
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(getText());
		shell.setImage(applicationUI.imageIizi);

		applicationUI.center(shell, 450, 500);

		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.marginTop = 0;
		shellLayout.horizontalSpacing = 0;
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shell.setLayout(shellLayout);

		Composite contentComposite = new Composite(shell, SWT.NONE);
		GridLayout contentLayout = new GridLayout();
		contentLayout.marginWidth = 10;
		contentLayout.marginHeight = 10;
		contentLayout.verticalSpacing = 10;
		contentComposite.setLayout(contentLayout);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (message != null)
		{
			final Label label = new Label(contentComposite, SWT.WRAP);
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// SWT labels treat a single & as a mnemonic marker, so each one is doubled to show a
			// literal ampersand.
			label.setText(message.replace("&", "&&"));
		}

		// Shows only registered projects
		ViewerFilter filter = new ViewerFilter()
		{
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				// The filter runs at every tree level, and folders and files are not IProject, so
				// the tree shows only registered projects with nothing below them.
				if (element instanceof IProject)
				{
					IProject project = (IProject) element;
					if (ProjectManager.getInstance().isRegistered(project))
						return true;
				}
				return false;
			}
		};

		int viewerStyle = SWT.BORDER;
		// SWT.MULTI when multiSelect is true, otherwise SWT.SINGLE, which caps okPressed's result
		// at one module.
		viewerStyle |= multiSelect ? SWT.MULTI : SWT.SINGLE;

		viewer = new CommonViewerEx(contentComposite, viewerStyle);
		viewer.setFilters(filter);
		viewer.addSelectionChangedListener(this);
		viewer.addDoubleClickListener(this);
		// The workspace root's children are the projects, which the filter then narrows.
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		final Tree tree = viewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ViewerToolTipSupport.enableFor(viewer);

		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		GridLayout compositeLayout = new GridLayout(2, true);
		compositeLayout.marginTop = 10;
		compositeLayout.marginBottom = 10;
		compositeLayout.marginHeight = 0;
		compositeLayout.verticalSpacing = 0;
		compositeLayout.marginRight = 5;
		composite.setLayout(compositeLayout);

		okButton = new Button(composite, SWT.PUSH);
		okButton.setEnabled(false);
		// Pressing Enter fires OK, which still runs okPressed's enabled check.
		shell.setDefaultButton(okButton);
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = applicationUI.cx(80);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (e) -> okPressed());

		Button cancelButton = new Button(composite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, (e) -> {
			// Only disposes the shell, so open returns whatever selectedModules holds, which is
			// null unless an earlier OK succeeded.
			shell.dispose();
		});

		tree.setFocus();
	}

	// Interface ISelectionChangedListener

	@Override
	public void selectionChanged(SelectionChangedEvent e)
	{
		// The check uses this viewer's own selection; the filter shows only registered projects,
		// so any non-empty selection is a valid pick.
		okButton.setEnabled(!e.getSelection().isEmpty());
	}

	// Interface IDoubleClickListener

	@Override
	public void doubleClick(DoubleClickEvent e)
	{
		// Double-clicking a project acts like OK once a selection has enabled the button.
		okPressed();
	}

	/**
	 * For example, with two selected projects where only one has a ModuleModel, the result is a
	 * one-element array. If none map, the dialog stays open and selectedModules keeps its previous
	 * value.
	 */
	private void okPressed()
	{
		if (okButton.isEnabled())
		{
			ProjectManager projectManager = ProjectManager.getInstance();
			ArrayList<ModuleModel> list = new ArrayList<>();
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			// IStructuredSelection is Iterable, so this visits every selected element in selection
			// order.
			for (Object element : selection)
				if (element instanceof IProject)
				{
					ModuleModel model = projectManager.getModuleModel((IProject) element);
					if (model != null)
						list.add(model);
				}
			if (!list.isEmpty())
			{
				selectedModules = list.toArray(new ModuleModel[list.size()]);
				shell.dispose();
			}
		}
	}
}
