/*
 * Shows a modal dialog that lists predefined styles grouped under categories and returns the name
 * of the style the user picks, or null. buildPresentationTree turns the flat
 * EditorStyles.PREDEFINED_NAME_DESCR array into category nodes with style leaves. createContents
 * feeds those nodes to a filtered viewer and wires up selection, double-click and the buttons.
 * open runs the event loop until the shell is disposed and then returns selectedStyle. The
 * selection listener writes selectedStyle and enables OK. Cancel and the shell's Close event reset
 * it to null, so only okPressed leaves a value in place.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.project.Folder;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;
import com.galvedor.swt.SWTHelper;

import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.widgets.TreeColumn;

public class SelectPredefinedStyleDialog extends Dialog
{
	/**
	 * Reads the array two entries at a time, so its length must be even; an odd length throws
	 * ArrayIndexOutOfBoundsException on the second read. For example, {null, "Cat", "S", "d"}
	 * yields a category node "Cat" holding one leaf built from "S" with "d" as its attachment.
	 * Pairs that come before the first null class name are dropped, because maincat is still null.
	 */
	private static TreeItemNavigatorPresentation buildPresentationTree()
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		TreeItemNavigatorPresentation root = new TreeItemNavigatorPresentation("root");

		Image imageFolder = Folder.STYLE.getImage();

		TreeItemNavigatorPresentation maincat = null;

		String[] categories = EditorStyles.PREDEFINED_NAME_DESCR;

		// Pairs of (class name, description); a null class name starts a new category.
		int inx = 0;
		int len = categories.length;
		while (inx < len)
		{
			String className = categories[inx++];
			String description = categories[inx++];

			TreeItemNavigatorPresentation tip;

			if (className == null)
			{
				tip = new TreeItemNavigatorPresentation(description, imageFolder);
				root.addChild(tip);
				maincat = tip;
				continue;
			}

			if (maincat != null)
			{
				// The class name goes to the constructor. getCNText is overridden to return the
				// description stored in attachment rather than the base class's text.
				tip = new TreeItemNavigatorPresentation(className, applicationUI.imageStyles, maincat)
				{
					@Override
					public String getCNText(int viewFlags, int textFlags)
					{
						// The cast holds because attachment is set to a String right after
						// construction.
						return (String) this.attachment;
					}
				};
				// Each style keeps its own description in its attachment.
				tip.attachment = description;
				maincat.addChild(tip);
			}
		}

		return root;
	}

	private Shell shell;
	private Button okButton;

	private String selectedStyle;

	public SelectPredefinedStyleDialog(Shell parent)
	{
		super(parent, SWT.NONE);
	}

	/**
	 * Makes the dialog visible.
	 * @return the selected style or <code>null</code> if none selected.
	 */
	public String open()
	{
		// The shell is created inside createContents, so that call must come first; each call to
		// open builds a new shell. The loop blocks until the shell is disposed.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return selectedStyle;
	}

	/**
	 * Creates the dialog's contents
	 */
	private void createContents()
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText("Select predefined style");
		// Closing through the window trim clears the result, so open returns null. The dispose in
		// okPressed does not send this event, so a chosen style survives.
		shell.addListener(SWT.Close, (e) -> selectedStyle = null);
		shell.setImage(ApplicationUI.getInstance().imageAdd);

		applicationUI.center(shell, 500, 800);

		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.marginTop = 0;
		shellLayout.horizontalSpacing = 0;
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shell.setLayout(shellLayout);

		Composite contentComposite = new Composite(shell, SWT.NONE);
		// Three columns hold the filter label, the filter field and the toolbar; the tree below
		// spans all three.
		GridLayout contentLayout = new GridLayout(3, false);
		contentLayout.marginWidth = 10;
		contentLayout.marginHeight = 10;
		contentComposite.setLayout(contentLayout);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label filterLabel = new Label(contentComposite, SWT.NONE);
		filterLabel.setText("&Filter");
		filterLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

		IzFilter izFilter = new IzFilter(contentComposite, null);
		izFilter.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		ViewerToolbar viewerToolbar = new ViewerToolbar(contentComposite, SWT.RIGHT | SWT.FLAT);
		viewerToolbar.toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		FilteredCommonViewer viewer = new FilteredCommonViewer(contentComposite, SWT.SINGLE | SWT.BORDER, izFilter);

		// Only leaf items (styles, not categories) can be selected.
		viewer.addSelectionChangedListener((e) -> {
			// Resetting first means that selecting a category or clearing the selection leaves no
			// result and disables OK.
			selectedStyle = null;
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			if (!selection.isEmpty())
			{
				TreeItemNavigatorPresentation tip = (TreeItemNavigatorPresentation) selection.getFirstElement();
				// Only nodes without children count as styles; categories, which hold the styles,
				// are skipped.
				if (!tip.hasCNChildren(0))
					selectedStyle = tip.getText();
			}
			// okButton is assigned further down in createContents, so this listener must not run
			// before that assignment.
			okButton.setEnabled(selectedStyle != null);
		});

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gridData.verticalIndent = 5;

		final Tree tree = viewer.getTree();

		tree.setLayoutData(gridData);

		TreeColumn treeColumn = new TreeColumn(tree, SWT.NONE);
		treeColumn.setText("Class name");
		treeColumn.setWidth(applicationUI.cx(200));
		treeColumn = new TreeColumn(tree, SWT.NONE);
		treeColumn.setText("Description");
		tree.setHeaderVisible(true);
		SWTHelper.addTreeColumnResizer(tree);

		viewerToolbar.createExpandAll(viewer);
		viewerToolbar.createCollapseAll(viewer);

		// Goes through okPressed, so double-clicking a category (OK disabled) only toggles nothing
		// and leaves the dialog open.
		viewer.addDoubleClickListener((e) -> okPressed());
		// Passes the root's children so the synthetic "root" node is not shown; categories appear
		// as top-level items.
		viewer.setInput(buildPresentationTree().getCNChildren(0));
		viewer.expandAll();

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
		// Pressing Enter activates OK, which okPressed still gates on the enabled state.
		shell.setDefaultButton(okButton);
		gridData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		gridData.widthHint = applicationUI.cx(80);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (e) -> okPressed());

		Button cancelButton = new Button(composite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, (e) -> {
			selectedStyle = null;
			shell.dispose();
		});

		tree.setFocus();
	}

	/**
	 * Disposing the shell ends the loop in open, which then returns the selectedStyle set by the
	 * selection listener. The enabled check keeps double-clicks on categories from closing the
	 * dialog.
	 */
	private void okPressed()
	{
		if (okButton.isEnabled())
			shell.dispose();
	}
}
