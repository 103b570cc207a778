/*
 * Shows the objects under a given input, or the workspace root when the input is null, in a
 * single-selection tree with a text filter and expand/collapse buttons, and lets the user pick
 * one. The selected field starts as the preselection, follows every selection change, and is what
 * open returns once the modal loop ends; Cancel and closing the window set it to null. OK and
 * double-click both go through acceptSelection, which closes the shell only while OK is enabled.
 * OK is enabled only when the selection is non-null and the selectionValidator accepts it. The
 * validator is called without a null check, so callers must pass one.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.IExpandFilterObject;
import com.zaltenex.swt.IValidateSelection;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * Dialog to select an object from a filtered tree viewer.
 */
public class SelectCNDialog  extends Dialog {

	private Shell shell;
	private final Image image;
	private final Object input;
	private final ViewerFilter filter;
	/**
	 * Depth the tree is expanded to when first shown.
	 */
	final private int expandLevel;
	/**
	 * Optional; after the initial expansion, DesignerProp nodes it rejects are collapsed again.
	 */
	private final IExpandFilterObject expandFilter;

	private Button okButton;
	private FilteredCommonViewer viewer;
	/**
	 * Serves both as the preselection passed in and as the result returned by open.
	 */
	private Object selected;
	private IValidateSelection selectionValidator;
	private TreeItemNavigatorPresentation navigatorPresentation;

	/**
	 * Construct the dialog.
	 */
	public SelectCNDialog(Shell parentShell, String title, Image image, Object input, ViewerFilter filter, Object selected, int expandLevel, IExpandFilterObject expandFilter, IValidateSelection selectionValidator, TreeItemNavigatorPresentation tiNav) {
		super(parentShell, SWT.NONE);

		this.image = image;
		this.input = input;
		this.filter = filter;
		this.selected = selected;
		this.expandLevel = expandLevel;
		this.expandFilter = expandFilter;
		this.selectionValidator = selectionValidator;
		navigatorPresentation = tiNav;
		setText(title);
	}

	/**
	 * Opens the dialog and returns the selected object or null if there were no selection or the Cancel button was pressed.
	 */
	public Object open() {
		buildShell();

		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();

		return selected;
	}

	/**
	 * Create the dialog UI.
	 */
	private void buildShell() {
		ApplicationUI ui = ApplicationUI.getInstance();

		String title = getText();

		// Create the dialog shell.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(title);
		shell.setImage(image);
		// Closing the window without OK returns null.
		shell.addListener(SWT.Close, event -> selected = null);

		// Set the default size and center the dialog, keyed by class name and title.
		ui.center(shell, this.getClass().getName() + "-" + title, 450, 800);

		// Create the overall group.
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		shell.setLayout(gridLayout);

		// INPUT
		Composite inputPanel = new Composite(shell, SWT.NONE);
		gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		inputPanel.setLayout(gridLayout);
		inputPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label label = new Label(inputPanel, SWT.NONE);
		label.setText("&Filter");
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		label.setLayoutData(gd);
		
		// This local text filter hides the ViewerFilter field of the same name, which is why the
		// field is reached through this.filter below.
		IzFilter filter = new IzFilter(inputPanel, null);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		filter.setLayoutData(gd);

		// create tool bar
		ViewerToolbar toolbar = new ViewerToolbar(inputPanel, SWT.FLAT | SWT.RIGHT);
		gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		toolbar.toolBar.setLayoutData(gd);

		viewer = new FilteredCommonViewer       (inputPanel, SWT.SINGLE | SWT.BORDER, filter);
		if (this.filter != null)
			viewer.setFilters(this.filter);
		viewer.addSelectionChangedListener(event -> {
			StructuredSelection selection = (StructuredSelection) event.getSelection();
			selected = selection.isEmpty() ? null : selection.getFirstElement();
			// Each selection change re-checks OK, so stepping onto a rejected node disables it
			// again.
			okButton.setEnabled(selected != null && selectionValidator.isAccepted(selected));
		});
		viewer.addDoubleClickListener(event -> {
			acceptSelection();
		});
		viewer.setInput(input != null ? input : ResourcesPlugin.getWorkspace().getRoot());
		viewer.expandToLevel(expandLevel);
		if (expandFilter != null) {
			// Only nodes already opened by expandToLevel are examined, and nodes that are not
			// DesignerProp stay expanded.
			for (Object item : viewer.getExpandedElements()) {
				if (item instanceof DesignerProp) {
					if (!expandFilter.shouldExpand(item)) {
						viewer.setExpandedState(item, false);
					}
				}
			}
		}
		Tree tree = viewer.getTree();
		// Spans all three columns under the filter label, field and toolbar row.
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.verticalIndent = 5;
		tree.setLayoutData(gd);

		// enable tooltip support
		ViewerToolTipSupport.enableFor(viewer);

		// add expand all and collapse all tool bar items.
		toolbar.createExpandAll(viewer);
		toolbar.createCollapseAll(viewer);
		
		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// BUTTONS
		//========
		
		// Button bar panel.
		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout gridLayout2 = new GridLayout(2, true);
		gridLayout2.marginTop = 10;
		gridLayout2.marginBottom = 10;
		gridLayout2.marginHeight = 0;
		gridLayout2.verticalSpacing = 0;
		gridLayout2.marginRight = 5;
		buttonBar.setLayout(gridLayout2);

		// OK button.
		okButton = new Button(buttonBar, SWT.PUSH);
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = ui.cx(80);
		okButton.setLayoutData(gd);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (event) -> {
			acceptSelection();
		});

		// Cancel button.
		Button cancelButton = new Button(buttonBar, SWT.PUSH);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		cancelButton.setLayoutData(gd);
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, (event) -> {
			selected = null;
			shell.dispose();
		});

		// Runs after okButton exists because setSelection fires the selection listener, which
		// enables or disables OK.
		if (selected != null && selectionValidator.isAccepted(selected)) {
			viewer.setSelection(new StructuredSelection(selected), true);
		} else {
			// A preselection that is not accepted is cleared.
			selected = null;
		}
		
		tree.setFocus();

		// A navigator presentation, when given, replaces the preselection, and the listener
		// updates selected and OK to match.
		if (navigatorPresentation != null) {
			viewer.setSelection(new StructuredSelection(navigatorPresentation), true);
		}
	}
	
	private void acceptSelection() {
		// Guards double-click too, so double-clicking a rejected node does nothing.
		if (okButton.isEnabled()) {
			shell.dispose();
		}
	}
	
}
