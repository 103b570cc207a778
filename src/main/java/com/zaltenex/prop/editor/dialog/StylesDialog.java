/*
 * Edits a set of EditorStyles in a modal dialog with a tree of the styles on the left and a
 * property editor for the selected styles on the right. Snapshots of every style are cloned in the
 * constructor. If the dialog closes without OK and the styles no longer equal the snapshots, open
 * swaps each style's props back to the snapshot through one undoable ComplexOperation. The shared
 * toolbar and context-menu actions come from CommonActions, plus an add-state-style action. The
 * dialog listens to every style and shows their error items below the editor, refreshing that
 * panel asynchronously when a style fires a matching attribute event.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.handler.CommonActions;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.OutlinedComposite;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class StylesDialog extends Dialog implements EventListener
{
	private final ApplicationUI appUI = ApplicationUI.getInstance();
	private final EditorStyles[] styles;
	/**
	 * Snapshot taken at construction, index-aligned with styles; open compares against it and
	 * copies its props back on cancel.
	 */
	private final EditorStyles[] stylesCopy;
	private final IPropertyEditorController controller;
	private final Shell parentShell;
	private final SelectionEnabler selectionEnabler = new SelectionEnabler();

	private IzMenu contextMenu;

	private PartAction addStateAction;
	private CommonActions commonActions;
	private ToolBar toolBar;
	private ArrayList<PropErrorItemOrigin> errorItems;
	private Composite errorComposite;
	private PropertyEditor propertyEditor;
	private CommonViewerEx viewer;
	private Shell shell;
	private Button okButton;
	private boolean okPressed;

	/**
	 * Set when a refresh has been queued, so that a burst of attribute events schedules only one
	 * refreshErrors call.
	 */
	private boolean refreshPending;

	public StylesDialog(Shell parentShell, EditorStyles[] _styles, IPropertyEditorController _controller)
	{
		super(parentShell, SWT.NONE);
		this.parentShell = parentShell;
		this.styles = _styles;
		this.controller = _controller;

		try
		{
			// Clones each style in turn; a CloneNotSupportedException is rethrown as an
			// InternalError, so construction never completes with a partial snapshot.
			stylesCopy = new EditorStyles[styles.length];

			for (int n = stylesCopy.length; --n >= 0;)
				stylesCopy[n] = styles[n].clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Returns true only when the dialog was closed through OK. Any other close with modified
	 * styles triggers the restore below, which runs after the event loop ends.
	 */
	public boolean open()
	{
		createContents();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();

		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}

		// Cancelled with changes: restore the original properties as an undoable operation
		if (!okPressed && !Arrays.equals(styles, stylesCopy))
		{
			ComplexOperation op = new ComplexOperation("Cancel Edit Styles", null, controller.getUndoRedo());
			GProp prop = null;

			try
			{
				// Walks the styles from last to first. For each style that is not disposed, it
				// removes every current prop and adds a clone of each snapshot prop from the same
				// index. Disposed styles are skipped entirely.
				for (int n = styles.length; --n >= 0;)
				{
					EditorStyles style = styles[n];

					if (!style.isDisposed())
					{
						for (GProp prop2: style.getProps())
							op.removeProp(prop2);

						for (GProp cloned: stylesCopy[n].getProps())
						{
							// Remembered only so that the log entry can name the prop whose clone
							// failed.
							prop = cloned;
							op.addProp(style, cloned.clone());
						}
					}
				}
			}
			catch (CloneNotSupportedException e)
			{
				ILog.SEVERE(this.getClass(), "Failed cloning styles property", new Object[]{prop, e});
				Activator.openError(parentShell, "Undo Error", "Failed undo edit operation.", e);
			}

			// The dialog shell is already disposed at this point, so the parent shell is passed
			// for any error reporting.
			PropHelper.executeOperation(parentShell, op);
		}

		return okPressed;
	}

	private void createContents()
	{
		shell = new Shell(getParent(), SWT.BORDER | SWT.PRIMARY_MODAL | SWT.CLOSE | SWT.RESIZE | SWT.TITLE);
		shell.setText("Edit Styles");
		shell.setImage(appUI.imageEditPen);

		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		shell.setLayout(layout);

		GridData toolBarData = new GridData(SWT.FILL, SWT.TOP, true, false);
		toolBarData.horizontalIndent = 1;
		toolBar = new ToolBar(shell, SWT.FLAT);
		toolBar.setLayoutData(toolBarData);

		new LineWidget(shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		SashForm sash = new SashForm(shell, SWT.HORIZONTAL | SWT.SMOOTH);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		OutlinedComposite leftComposite = new OutlinedComposite(sash);
		viewer = new CommonViewerEx(leftComposite, SWT.MULTI | SWT.FULL_SELECTION);
		Tree tree = viewer.getTree();

		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setText("Styles");
		SWTHelper.addTreeColumnResizer(tree);

		tree.setHeaderVisible(true);

		leftComposite.setFirstChildAsCenterArea();
		leftComposite.addLine(SWT.RIGHT, 0, -1);
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new LabelProvider());
		ViewerToolTipSupport.enableFor(viewer);

		ArrayList<DesignerProp> designerStyles = new ArrayList<DesignerProp>();
		for (EditorStyles style: styles)
			designerStyles.add(style.getDesigner());

		// The tree input is one designer object per style, in the same order as styles.
		viewer.setInput(designerStyles.toArray());

		OutlinedComposite rightComposite = new OutlinedComposite(sash);
		propertyEditor = new PropertyEditor(controller, rightComposite, Activator.setupStyle, true);

		rightComposite.setFirstChildAsCenterArea();
		rightComposite.addLine(SWT.LEFT, 0, -1);

		contextMenu = new IzMenu(tree);
		contextMenu.setMenu(tree, false).omitDisabled();

		commonActions = new CommonActions(null, shell, controller.getUndoRedo(), (IUndoContext) controller.getUndoContext(), viewer, selectionEnabler, () -> updateAddStateAction(), 7);
		addStateAction = new PartAction(controller, "Add State Style", "Adds a new State Style", appUI.getNewImageDescriptor(appUI.imageStateStyles)).with(() -> addStateStyle(true));

		// Toolbar and context menu receive the same sequence: common actions 0 and 1, then 2 to 4,
		// then 5, then add-state, with separators between the groups.
		addCommonAction(0);
		addCommonAction(1);
		addToolbarSeparator();
		addCommonAction(2);
		addCommonAction(3);
		addCommonAction(4);
		addToolbarSeparator();
		addCommonAction(5);
		addToolbarSeparator();
		addAction(addStateAction);

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 0;
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.verticalIndent = 10;
		errorComposite = new Composite(shell, SWT.NONE);
		errorComposite.setLayout(gridLayout);
		errorComposite.setLayoutData(gridData);

		// Every style reports events to onEvent while the dialog exists; the dispose listener
		// below unregisters them so that the closed dialog stops reacting.
		for (EditorStyles style: styles)
			style.addPropListener(this);

		shell.addDisposeListener((DisposeEvent e) ->
		{
			for (EditorStyles style: styles)
				style.removePropListener(this);
		});

		new LineWidget(shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		GridLayout gridLayout2 = new GridLayout(2, true);
		gridLayout2.marginTop = 10;
		gridLayout2.marginBottom = 10;
		gridLayout2.marginHeight = 0;
		gridLayout2.verticalSpacing = 0;
		gridLayout2.marginRight = 5;
		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonComposite.setLayout(gridLayout2);

		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		layoutData.widthHint = appUI.cx(80);
		okButton = new Button(buttonComposite, SWT.PUSH);
		shell.setDefaultButton(okButton);
		okButton.setLayoutData(layoutData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> {onOk();});

		Button cancelButton = new Button(buttonComposite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> {onCancel();});

		// The first pass skips relayout because the shell is sized and centered just below.
		refreshErrors(false);

		sash.setWeights(new int[] { 2, 3 });
		resize(900);
		Activator.centerDialog(shell);
		
		// Forwards only the selected nodes whose container is an EditorStyles to the property
		// editor, dropping any other selected node.
		viewer.addPostSelectionChangedListener(event -> {
			ArrayList<PropCnr> editedProps = new ArrayList<PropCnr>();
			for (DesignerProp prop: Activator.getSelectedProps(event.getSelection()))
			{
				PropCnr propCnr = prop.getPropCnr();
				if (propCnr instanceof EditorStyles)
					editedProps.add(propCnr);
			}
			propertyEditor.setEditedPropertiesForPopupWindows(editedProps.toArray(new PropCnr[editedProps.size()]));
		});
		viewer.expandAll();
		// Starts with every top-level style selected, so the property editor opens showing all of
		// them.
		viewer.setSelection(new StructuredSelection(designerStyles.toArray()));
	}
	
	private void addCommonAction(int command)
	{
		addAction(commonActions.get(command));
	}
	
	/**
	 * Each action is appended to the end of the toolbar and also to the context menu, keeping the
	 * two in the same order.
	 */
	private void addAction(IAction action)
	{
		ActionContributionItem item = new ActionContributionItem(action);
		item.fill(toolBar, -1);
		contextMenu.add(action);
	}

	private void addToolbarSeparator()
	{
		PropEditorPart.addToolbarSeparator(toolBar);
		contextMenu.addSeparator();
	}

	private void updateAddStateAction()
	{
		// Runs addStateStyle in check-only mode, so the action is enabled under exactly the
		// conditions in which executing it would add a style.
		addStateAction.setEnabled(addStateStyle(false));
	}
	
	/**
	 * Adds a new EditorStyles child under the first selected style, or under that style's parent
	 * when the parent is itself an EditorStyles, so a selected child gets a sibling. The new style
	 * is named by createUniqueAtom. Returns false, and does nothing, when nothing is selected or
	 * the selection is not a style.
	 */
	private boolean addStateStyle(boolean execute)
	{
		DesignerProp firstSelectedProperty = Activator.getFirstSelectedProperty(viewer.getSelection());
		if (firstSelectedProperty != null)
		{
			PropCnr propCnr = firstSelectedProperty.getPropCnr();
			if (propCnr instanceof EditorStyles)
			{
				PropCnr parent = propCnr.getParent();
				if (parent instanceof EditorStyles)
					propCnr = parent;

				if (execute)
				{
					EditorStyles designer = new EditorStyles(propCnr.createUniqueAtom(""));
					ComplexOperation op = new ComplexOperation("Add State Style", null, controller.getUndoRedo());
					op.addProp(propCnr, designer);
					viewer.refresh();
					viewer.setSelection(new StructuredSelection(designer.getDesigner()));
					PropHelper.executeOperation(shell, op);
				}

				return true;
			}
		}

		return false;
	}

	private void onOk()
	{
		okPressed = true;
		shell.dispose();
	}

	private void onCancel()
	{
		shell.dispose();
	}

	/**
	 * A width of 0 keeps the current width. The height is the preferred height for that width,
	 * clamped between cx(850) and cx(1000); a preferred height of 600 becomes cx(850).
	 */
	private void resize(int width)
	{
		if (width == 0)
			width = shell.getSize().x;
		shell.setSize(width, Math.min(appUI.cx(1000), Math.max(appUI.cx(850), shell.computeSize(width, -1).y)));
	}

	@Override
	public void onEvent(GEvent event)
	{
		if (!refreshPending)
		{
			if (event instanceof PropAttrEvent)
			{
				PropAttrEvent attrEvent = (PropAttrEvent) event;
				if (attrEvent.getAttribute() == 6)
				{
					refreshPending = true;
					shell.getDisplay().asyncExec(() -> refreshErrors(true));
				}
			}
		}
	}

	private void refreshErrors(boolean layout)
	{
		// Returns early because a queued refresh can run after the dialog has closed. Clearing the
		// flag first lets later events queue a new refresh.
		if (errorComposite.isDisposed())
			return;
		refreshPending = false;

		ArrayList<PropErrorItemOrigin> errItems = new ArrayList<PropErrorItemOrigin>();

		for (EditorStyles style: styles)
			if (!style.isDisposed())
				style.getErroredPropItems(errItems, true);

		boolean none = errItems.isEmpty();
		// With no errors the panel is hidden and excluded from the grid, so it takes no space.
		errorComposite.setVisible(!none);
		((GridData) errorComposite.getLayoutData()).exclude = none;

		// The error widgets are rebuilt only when the collected items differ from the last set
		// shown. With layout true, the shell is laid out again and its height is recomputed at the
		// current width.
		if (!errItems.equals(errorItems))
		{
			errorItems = errItems;
			
			for (Control control: errorComposite.getChildren())
				control.dispose();

			for (EditorStyles style: styles)
				if (!style.isDisposed())
					style.getDesigner().appendTooltipPropErrors(errorComposite);

			if (layout)
			{
				errorComposite.getParent().layout(true, true);
				resize(0);
			}
		}
	}
}
