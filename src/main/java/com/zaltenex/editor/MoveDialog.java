/*
 * Shows a modal dialog that moves a set of properties before, into or after a destination chosen
 * in a workspace tree. The user checks the elements to move in a table and picks a target in a
 * FilteredCommonViewer. Each check or selection change calls updateState, which dry-runs paste
 * with false for all three positions to enable the buttons and fill a feedback label. A button
 * press calls moveElements, which repeats paste with true for the chosen position, reports any
 * message in a box and disposes the shell, ending the event loop in open().
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.jface.CheckboxTableViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class MoveDialog extends Dialog implements ICheckStateListener,
    ISelectionChangedListener
{
	private final ApplicationUI			app				= ApplicationUI.getInstance();
	private final GProp<?>[]			elements;
	private final DesignerProp			parentProp;
	private final IPropUndoRedo			undoRedo;
	private Shell						shell;
	/**
	 * Refreshed from the first selected tree item in both updateState and moveElements.
	 */
	private DesignerProp				targetProp;
	private Button						moveBeforeButton;
	private Button						moveIntoButton;
	private Button						moveAfterButton;
	private CheckboxTableViewerEx		elementsViewer;
	/**
	 * Stays null when the elements share no folder; updateState checks for this.
	 */
	private FilteredCommonViewer		targetViewer;
	private Table						elementsTable;
	private CLabel						feedbackLabel;
	/**
	 * Set by the last updateState and read by moveElements to pick the operation name.
	 */
	private boolean						targetIsParent;

	/**
	 * Create the dialog.
	 * 
	 * @param parentProp
	 * @param elements
	 * @param undoRedo
	 */
	public MoveDialog(DesignerProp parentProp, GProp<?>[] elements, IPropUndoRedo
	    undoRedo)
	{
		// The parent shell comes from the undo/redo object.
		super((Shell) undoRedo.getShell(), SWT.NONE);

		this.parentProp = parentProp;
		this.elements = elements;
		this.undoRedo = undoRedo;
		setText("Move Elements");
	}

	/**
	 * Open the dialog.
	 */
	public void open()
	{
		// Blocks the caller by pumping display events until the shell is disposed by Cancel, a
		// move attempt or closing the window.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			    display.sleep();
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents()
	{
		// PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
		shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(app.imageMoveProps);
		app.center(shell, 600, 750);

		GridLayout gl_shell = new GridLayout(1, true);
		gl_shell.marginTop = 0;
		gl_shell.horizontalSpacing = 0;
		gl_shell.verticalSpacing = 0;
		gl_shell.marginWidth = 0;
		gl_shell.marginHeight = 0;
		shell.setLayout(gl_shell);

		Composite composite = new Composite(shell, SWT.NONE);
		GridLayout gl_content = new GridLayout(2, false);
		gl_content.marginWidth = 10;
		gl_content.marginHeight = 10;
		composite.setLayout(gl_content);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (parentProp != null)
		{
			Label parentLabel = new Label(composite, SWT.NONE);
			// Any '&' is doubled so the label shows it literally instead of treating it as a
			// mnemonic marker.
			parentLabel.setText("Parent " + Activator.dataToFile(parentProp).getCNDescriptionType().replace("&", "&&") + ":");
			parentLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
			    false));

			CLabel groupLabel = new CLabel(composite, SWT.NONE);
			groupLabel.setImage(parentProp.getCNImage(0));
			groupLabel.setText(parentProp.getPropCnr().getReferencePropName());
			groupLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
			    false));
		}

		Label elementLabel = new Label(composite, SWT.NONE);
		elementLabel.setText("Elements to move:");
		elementLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
		    false, 2, 1));

		elementsTable = new Table(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK);
		elementsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Elements the user leaves checked in this table are read back with getCheckedProps.
		elementsViewer = new CheckboxTableViewerEx(elementsTable, elements);
		elementsViewer.addCheckStateListener(this);

		ModuleFolder targetFolder;
		// A null folder means the elements are of different types, as the message says. In that
		// case no destination tree is built, targetViewer stays null and all three buttons stay
		// disabled.
		targetFolder = PropHelper.getFolder(elements);
		if (targetFolder == null)
		{
			feedbackLabel = new CLabel(composite, SWT.NONE);
			feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
			    true, 2, 1));
			feedbackLabel.setImage(ApplicationUI.getInstance().imageError);
			feedbackLabel.setText("Destination for move operation cannot be set because the selected properties are of different types.");
		}
		else
		{
			Label filterLabel = new Label(composite, SWT.NONE);
			filterLabel.setText("&Filter:");
			GridData gd_filterLabel = new GridData(SWT.FILL, SWT.CENTER, false,
			    false);
			gd_filterLabel.verticalIndent = 10;
			filterLabel.setLayoutData(gd_filterLabel);
			IzFilter resourceFilter = new IzFilter(composite);
			GridData gd_resourceFilter = new GridData(SWT.FILL, SWT.FILL, true,
			    false);
			gd_resourceFilter.verticalIndent = 10;
			resourceFilter.setLayoutData(gd_resourceFilter);

			Composite toolbarComposite = new Composite(composite, SWT.NONE);
			toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
			    false, 2, 1));
			GridLayout gl_TaskContent = new GridLayout(2, false);
			gl_TaskContent.marginTop = 0;
			gl_TaskContent.horizontalSpacing = 0;
			gl_TaskContent.verticalSpacing = 0;
			gl_TaskContent.marginWidth = 0;
			gl_TaskContent.marginHeight = 0;
			toolbarComposite.setLayout(gl_TaskContent);

			Label targetLabel = new Label(toolbarComposite, SWT.NONE);
			targetLabel.setText("&Select destination:");
			GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, true, false);
			targetLabel.setLayoutData(gd_label);

			ViewerToolbar taskViewerToolbar = new ViewerToolbar(toolbarComposite,
			    SWT.FLAT | SWT.RIGHT);
			GridData gd_toolBar = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
			taskViewerToolbar.toolBar.setLayoutData(gd_toolBar);

			targetViewer = new FilteredCommonViewer(composite, SWT.BORDER | SWT.SINGLE, resourceFilter);
			Tree resourceTree = targetViewer.getTree();
			resourceTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
			    true, 2, 1));

			// FilteredCommonViewer appends its own text filter after this folder filter, so both
			// apply.
			targetViewer.setFilters(targetFolder.createFilter());

			targetViewer.setComparator(new ViewerComparator());

			targetViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());

			ViewerToolTipSupport.enableFor(targetViewer);

			// The tree is fully expanded before the search below because testFindItem only looks
			// among tree items that already exist.
			SWTHelper.expandAll(targetViewer);
			taskViewerToolbar.createExpandAll(targetViewer);
			taskViewerToolbar.createCollapseAll(targetViewer);

			// Walks up from the elements' common parent. For example, if the direct parent has no
			// tree item but its parent does, the loop takes one step up and selects that node.
			DesignerProp commonParent = PropHelper.getDesignerProp((GProp<?>) PropHelper.getCommonParent(elements));
			do
			{
				if (commonParent == null)
				{
					targetViewer.collapseAll();
					targetViewer.expandToLevel(4);
					break;
				}
				// Select the nearest ancestor that can be found in the viewer
				if (targetViewer.testFindItem(commonParent) != null)
				{
					// The selection is saved, the tree is collapsed to four levels with the
					// ancestor opened one level, and the selection is reapplied with reveal so it
					// stays visible.
					targetViewer.setSelection(new StructuredSelection(commonParent), true);
					ISelection selection = targetViewer.getSelection();
					targetViewer.collapseAll();
					targetViewer.expandToLevel(4);
					targetViewer.expandToLevel(commonParent, 1);
					targetViewer.setSelection(selection, true);
					break;
				}

				commonParent = commonParent.getParent();
			} while (true);

			// Hidden until updateState has a message to show.
			feedbackLabel = new CLabel(composite, SWT.NONE);
			feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
			    false, 2, 1));
			feedbackLabel.setVisible(false);

			// Added after the initial selection, so that selection does not run updateState. The
			// buttons stay disabled until the user checks an element or picks a target.
			targetViewer.addSelectionChangedListener(this);
		}
		new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		// Columns share one equal width, so the width hint set on the Cancel button below widens
		// all four.
		GridLayout gl_buttons = new GridLayout(4, true);
		gl_buttons.marginTop = 10;
		gl_buttons.marginBottom = 10;
		gl_buttons.marginHeight = 0;
		gl_buttons.verticalSpacing = 0;
		gl_buttons.marginRight = 5;
		composite.setLayout(gl_buttons);

		moveBeforeButton = new Button(composite, SWT.PUSH);
		moveBeforeButton.setEnabled(false);
		shell.setDefaultButton(moveIntoButton);
		moveBeforeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		moveBeforeButton.setText("Move &before");
		moveBeforeButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				moveElements(-1);
			}
		});

		moveIntoButton = new Button(composite, SWT.PUSH);
		moveIntoButton.setEnabled(false);
		moveIntoButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
		    false));
		moveIntoButton.setText("Move &into");
		moveIntoButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				moveElements(0);
			}
		});

		moveAfterButton = new Button(composite, SWT.PUSH);
		moveAfterButton.setEnabled(false);
		moveAfterButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
		    false));
		moveAfterButton.setText("Move &after");
		moveAfterButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				moveElements(1);
			}
		});

		GridData gd_buttons = new GridData(SWT.FILL, SWT.CENTER, false, false);
		GC gc = new GC(moveIntoButton);
		// The width is sized to the text "Move into Parent" plus 10 pixels, so the button still
		// fits after updateState relabels it.
		gd_buttons.widthHint = gc.stringExtent("Move into Parent").x + 10;
		gc.dispose();

		Button cancelButton = new Button(composite, SWT.PUSH);
		cancelButton.setLayoutData(gd_buttons);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});

		// Enter triggers Move into.
		shell.setDefaultButton(moveIntoButton);
	}

	// position: -1 = before, 0 = into, 1 = after the target
	private void moveElements(int position)
	{
		// Re-reads the checked elements and the target instead of relying on the button states. If
		// either is missing, nothing is moved and the dialog stays open.
		PasteFeedback feedback;
		GProp<?>[] checkedElements;
		String text;
		String operation = null;

		checkedElements = elementsViewer.getCheckedProps();
		if (checkedElements.length == 0)
		    operation = "No elements selected for move operation";
		else
		{
			targetProp = Activator.getFirstSelectedProperty(targetViewer.getSelection());
			if (targetProp == null)
			    operation = "No valid target selected";
			else
			{
				// The operation name is passed to paste together with undoRedo and reused in the
				// error box title.
				if (position == 0)
				{
					if (targetIsParent)
					    operation = "Move Elements Into Parent";
					else
					    operation = "Move Elements Into";
				}
				else if (position == 1)
				    operation = "Move Elements After";
				else
				    operation = "Move Elements Before";
				// The first argument true performs the move; a non-null message in the feedback
				// signals failure.
				feedback = targetProp.paste(true, position, checkedElements, DesignerProp.OP_MOVE,
				    operation, undoRedo);
				text = feedback.message;
				if (text != null)
				{
					text = "Error moving elements: " + text;
					Activator.messageBox(shell, "Error " + operation, text,
					    SWT.ICON_ERROR | SWT.OK);
				}
				// The shell is disposed after any attempt, successful or not, which also ends the
				// loop in open().
				shell.dispose();
			}
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		updateState();
	}

	@Override
	public void checkStateChanged(CheckStateChangedEvent event)
	{
		updateState();
	}

	private void updateState()
	{
		// No destination viewer when the elements are of different types
		if (targetViewer == null)
			return;

		// Dry-runs each move position, counts failures and chooses what the label and its tooltip
		// show.
		PasteFeedback feedback;
		GProp<?>[] checkedElements;
		String text = null;
		String toolTip = null;
		String feedbackInside = null;
		String feedbackBefore;
		String feedbackAfter;
		String operation;
		boolean moveBeforeEnabled = false;
		boolean moveIntoEnabled = false;
		boolean moveAfterEnabled = false;
		int problemsFound = 0;

		// Reset on every call so an empty selection or missing target cannot leave a stale "into
		// parent" label.
		targetIsParent = false;

		checkedElements = elementsViewer.getCheckedProps();
		if (checkedElements.length == 0)
		    text = "No elements selected for move operation";
		else
		{
			targetProp = Activator.getFirstSelectedProperty(targetViewer.getSelection());
			if (targetProp == null)
			    text = "No valid target selected";
			else
			{
				// Move into target
				operation = "Move Elements Into";
				// With false as the first argument, paste only checks whether the move would
				// succeed.
				feedback = targetProp.paste(false, 0, checkedElements, DesignerProp.OP_MOVE,
				    operation, undoRedo);
				// Compared by identity against this one feedback constant.
				targetIsParent = feedback == PasteFeedback.OK_PASTE_IN_TARGET_FOLDER;
				moveIntoEnabled = feedback.isOK();
				if (!moveIntoEnabled)
				{
					problemsFound++;
					feedbackInside = feedback.message;
					text = toolTip = "Move into:\t" + feedbackInside;
				}

				// Move before and after target
				if (targetProp.isBeforeAfterDropTarget())
				{
					// Before and after are tested only for targets that accept them.
					operation = "Move Elements Before";
					feedback = targetProp.paste(false, -1, checkedElements, DesignerProp.OP_MOVE,
					    operation, undoRedo);
					moveBeforeEnabled = feedback.isOK();
					if (!moveBeforeEnabled)
					{
						problemsFound++;
						feedbackBefore = "Move before:\t" + feedback.message;
						text = feedbackBefore;
						if (toolTip == null)
						    toolTip = feedbackBefore;
						else
						    toolTip += "\n" + feedbackBefore;
					}
					operation = "Move Elements After";
					feedback = targetProp.paste(false, 1, checkedElements, DesignerProp.OP_MOVE,
					    operation, undoRedo);
					moveAfterEnabled = feedback.isOK();
					if (!moveAfterEnabled)
					{
						problemsFound++;
						feedbackAfter = "Move after:\t" + feedback.message;
						text = feedbackAfter;
						if (toolTip == null)
						    toolTip = feedbackAfter;
						else
						    toolTip += "\n" + feedbackAfter;
					}
					// For example, if into and after fail but before succeeds, problemsFound is 2
					// and the label refers to the two-line tooltip. If all three fail, the label
					// shows the raw into message. If only one fails, its tab is replaced by a
					// space.
					if (problemsFound == 3)
					    text = feedbackInside;
					else if (problemsFound > 1)
					    text = "See tooltip text for information";
					else if (problemsFound == 1 && text != null)
					    toolTip = text = text.replace('\t', ' ');
				}
				else if (problemsFound == 0)
				{
					// This note is shown with the info icon, because Move into is enabled here.
					text = "Move before and after does not apply to this target";
					toolTip = "Move before and after does not apply to this target";
					problemsFound = 2;
				}
				else if (toolTip != null)
				{
					// Into failed, so the label shows its message and the tooltip adds the note.
					text = feedbackInside;
					toolTip = toolTip.replace('\t', ' ') + "\nMove before and after does not apply to this target";
				}
			}
		}
		// The label is hidden only when there is no message and no problem.
		if (text == null && problemsFound == 0)
		    feedbackLabel.setVisible(false);
		else
		{
			// The info icon is used if at least one move is possible; otherwise the error icon.
			feedbackLabel.setImage(moveBeforeEnabled || moveIntoEnabled || moveAfterEnabled ? app.imageInfo : app.imageError);
			feedbackLabel.setText(text != null ? text : toolTip);
			feedbackLabel.setVisible(true);
		}
		feedbackLabel.setToolTipText(toolTip);

		// The label changes when the dry run reports a paste into the target's folder.
		moveIntoButton.setText(targetIsParent ? "Move &into parent" : "Move &into");

		moveBeforeButton.setEnabled(moveBeforeEnabled);
		moveIntoButton.setEnabled(moveIntoEnabled);
		moveAfterButton.setEnabled(moveAfterEnabled);
	}
}
