/*
 * Edits one virtual-space table: the upper half shows its rows in an SWT table with a line-number
 * column, one text filter per column and a cell cursor, and the lower half has tabs for the
 * selected column's field actors and for the components connected to the table or column.
 * onEditedProperty binds the panel to a table or column header and builds the widgets; model
 * events reach onEvent, which schedules rebuilds or patches titles and alignment. Each command
 * method takes a doIt flag: false only tests whether it applies, for updateActions, and true
 * records the change in a ComplexOperation run through PropHelper so it can be undone. The
 * commands read selectedColumn, selectedRow and selectedRowIndex, which only updateActions
 * computes, so it must run first; RunnableAction ensures this. Table column 0 holds line numbers,
 * so table column c maps to header c-1 and filter c-1.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.IContextMenuContributor;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.ContainerSelection;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.INavigatorTooltip;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.IFilterListener;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.IzTableCursor;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.actor.EditorFieldActors;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVSRow;
import com.zaltenex.vs.prop.EditorVSRows;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.Utilities;
import com.galvedor.Value;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueTypeProp;
import com.galvedor.prop.vs.IVSColumnListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableListener;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.swt.CustomSashForm;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import com.galvedor.swt.SWTHelper;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Virtual Space / Table editor (main table panel)
 */
public class TablePanel extends CustomSashForm implements IContextMenuContributor, IComplexOperationSelection,
		IFilterListener, ISavePanel, IVirtualSpacePanel, EventListener, IVSColumnListener, IVSTableListener,
		DisposeListener {

	/**
	 * Invisible root of the connections viewer; refreshConnections replaces its children with one
	 * ConnectionNode per connected designer.
	 */
	private final TreeItemNavigatorPresentation rootPresentation = new TreeItemNavigatorPresentation("root");
	/**
	 * One filter per column header, in header order: filters.get(i) sits above table column i+1
	 * and tests field i of each row. buildRowsView fills the list and clearColumnWidgets empties
	 * it.
	 */
	private final ArrayList<IzFilter> filters = new ArrayList<IzFilter>();

	private final VirtualSpaceEditor editor;
	private final ApplicationUI appUI;

	private final PartAction copyAction, cutAction;
	private final PartAction pasteBeforeAction, pasteAfterAction;
	private final PartAction editValueAction, hideColumnAction;
	private final PartAction clearTableAction;
	private final PartAction insertRowBeforeAction, insertRowAfterAction;
	private final PartAction deleteRowAction;
	private final PartAction insertColumnBeforeAction, insertColumnAfterAction;
	private final PartAction deleteColumnAction;
	private final PartAction moveRowUpAction, moveRowDownAction;
	private final PartAction moveColumnLeftAction, moveColumnRightAction;
	private final PartAction showGridLinesAction;
	private final PartAction showLineNumbersAction;
	private final PartAction fitColumnWidthAction;

	private final PartAction selectedAction, enabledAction, readOnlyAction, visibleAction;

	private final ToolItem valueToggleItem;

	/**
	 * Fixed context-menu entries, in order. populateHiddenColumnsMenu treats every menu item past
	 * menuItems.length as a temporary "Show column" entry.
	 */
	private final Object[] menuItems;

	private final IzSubMenu rowStateMenu;

	/**
	 * Table column whose header was last clicked or selected. updateActions falls back to it when
	 * the cursor gives no column, and it can be left disposed after a rebuild, so it is checked
	 * with isDisposed before use.
	 */
	private TableColumn sortColumn;

	private Composite tableHolder;
	private Composite headerComposite;
	private Composite methodsComposite;
	private Composite messageComposite;

	private TooltipTableViewer connectionsViewer;
	private TooltipTableViewer methodsViewer;
	private TooltipTableViewer rowsViewer;
	private Table methodsTable;
	private ScrollBar horizontalBar;
	private IzTableCursor cursor;

	private CTabFolder tabFolder;
	private CTabItem fieldActorsTab;
	private CTabItem connectionsTab;
	private Table rowsTable;
	private Table connectionsTable;

	private EditorVSTable table;
	/**
	 * Column header being edited, or null when the whole table is selected. It decides whether the
	 * lower tabs show field actors or the "not available" message, and which listeners count as
	 * connections.
	 */
	private EditorVSColumnHeader selectedHeader;

	private IzToolTip toolTip;
	private EditorVSRow selectedRow;
	/**
	 * Table column index of the cursor (0 = line-number column, -1 = none or hidden column),
	 * recomputed by updateActions; a header index is selectedColumn - 1.
	 */
	private int selectedColumn;
	/**
	 * Model row index from EditorVSRow.getRowIndex, not the position among the shown items, which
	 * differs once filters hide rows.
	 */
	private int selectedRowIndex;

	/**
	 * Set around column inserts, moves and reorders, which rebuild the table themselves; onEvent
	 * then skips the rebuild requests that their own model changes would schedule.
	 */
	private boolean suppressEvents;

	// programmatically build columns asynchronously when properties are changed rapidly
	private final InvokeSWTLater refreshHeaderLater = new InvokeSWTLater(100, () -> rebuildTable());

	/**
	 * Filter: a row stays visible only if every non-empty filter on a visible column finds its
	 * text in that column's field, so filters combine with AND. Elements that are not rows always
	 * pass.
	 */
	private final ViewerFilter textFilter = new ViewerFilter() {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof EditorVSRow) {
				EditorVSRow row = (EditorVSRow) element;
				EditorVSField[] fields = row.getFields();

				// c walks the filter indexes down from the last; filter c belongs to table column
				// c + 1.
				for (int c = filters.size(); --c >= 0;) {

					String text = filters.get(c).getText();
					if (text.isEmpty())
						continue;

					// Filters whose column has not been built (yet) are ignored rather than
					// rejecting rows.
					if (c >= rowsTable.getColumnCount())
						continue;
					// A hidden column (width 0) does not filter, so text left in a hidden column's
					// filter cannot make rows disappear.
					if (rowsTable.getColumn(c + 1).getWidth() == 0)
						continue;

					// A row with fewer fields than the filtered column has no value to match, so
					// it is rejected. For example, a filter on column 3 rejects a row holding only
					// 2 fields.
					if (c >= fields.length)
						return false;

					// A missing value is matched as the text "null", so typing "nu" still finds
					// rows with empty cells.
					String value = fields[c].get_String();
					if (value == null)
						value = "null";

					if (Utilities.relaxedSearchIndexOf(value, text) < 0)
						return false;
				}
				return true;
			}
			return true;
		}
	};

	// the header layout places the text filters
	private final Layout headerLayout = new Layout() {

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			// Only the height counts: the GridData in buildRowsView stretches the width, and the
			// height is one property row plus 6 pixels of padding.
			return new Point(0, appUI.cyProperty() + 6);
		}

		@Override
		protected void layout(Composite composite, boolean flushCache) {

			// size the text filters according to the column widths
			int count = rowsTable.getColumnCount();
			// Filters start after the line-number column plus 2 pixels and move left by the
			// horizontal scroll offset so they stay above their columns. Example: line column 35,
			// no scrolling, first column 100 wide gives a filter at x = 37 that is 96 wide, and
			// the next filter starts at x = 137.
			int x = rowsTable.getColumn(0).getWidth() + 2;

			if (horizontalBar != null)
				x -= horizontalBar.getSelection();

			int cy = appUI.cyProperty();
			for (int i = 1; i < count; i++) {
				TableColumn column = rowsTable.getColumn(i);
				IzFilter filter = filters.get(i - 1);

				int width = column.getWidth();
				filter.setVisible(width > 0);
				// Each filter is 4 pixels narrower than its column, clamped at 0, and is hidden
				// together with a width-0 column.
				filter.setBounds(x, 2, Math.max(0, width - 4), cy);

				x += width;
			}

			// store the column widths a bit later
			layoutLater.trigger();
		}
	};

	/**
	 * Deferred call to saveColumnWidths, triggered at the end of every header layout, so user
	 * resizing is written to the column headers' "columnWidth" without writing on each layout
	 * pass.
	 */
	private final InvokeSWTLater layoutLater = new InvokeSWTLater(100, () -> saveColumnWidths());

	/**
	 * Fired by column resizes, table resizes and horizontal scrolling; each of these moves the
	 * columns, so the filters in the header are laid out again.
	 */
	private final Listener resizeListener = new Listener() {

		@Override
		public void handleEvent(Event event) {

			// track the horizontal scroll bar and relayout the filters
			hookHorizontalScrollBar();
			headerComposite.layout(true);
			headerComposite.update();
		}
	};

	/**
	 * Result of getSelectedRows, reset to null by onEvent and updateActions whenever the model or
	 * the selection may have changed.
	 */
	private EditorVSRow[] selectedRowsCache;

	// handles columns moved by the user
	private final InvokeSWTLater updateLater = new InvokeSWTLater(0, () -> onColumnReordered());

	/**
	 * Fired when the user drags a column; onColumnReordered runs via updateLater, after the drag
	 * event has finished, and turns the new order into an undoable model reorder.
	 */
	private final Listener triggerListener = event -> updateLater.trigger();

	/**
	 * True while a refreshConnections call is queued, so a burst of onConnections notifications
	 * leads to a single refresh.
	 */
	private boolean connectionsPending;

	// ------------------------------------------------------------------------

	TablePanel(VirtualSpaceEditor editor, ApplicationUI appUI, Composite parent, CLabel titleLabel) {
		// Vertical sash: the first child holds tableHolder (filled later by buildRowsView) and a
		// separator line, the second holds the tab folder. The action fields must all be assigned
		// here, because the menu and toolbar built at the end reference them.
		super(parent, SWT.SMOOTH | SWT.VERTICAL);

		this.editor = editor;
		this.appUI = appUI;

		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.setBackground(appUI.widgetBackground);

		titleLabel.setImage(appUI.imageVSTable);
		titleLabel.setText("Table editor");

		// ..................................................................

		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(layout);

		layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		tableHolder = new Composite(composite, SWT.NONE);
		tableHolder.setLayout(layout);
		tableHolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// separator line between the table holder and the tab folder
		new LineWidget(composite, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// ..................................................................

		layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		composite = new Composite(this, SWT.NONE);
		composite.setLayout(layout);

		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

		tabFolder = new CTabFolder(composite, SWT.NONE);
		tabFolder.setLayoutData(gridData);
		// Records on the editor whether the connections tab is selected; both this and the next
		// listener store tab state on the editor rather than on the panel.
		tabFolder.addListener(SWT.Selection, event -> editor.connectionsTabSelected = tabFolder.getSelection() == connectionsTab);

		fieldActorsTab = new CTabItem(tabFolder, SWT.NONE);
		fieldActorsTab.setText("Column Field Actors  ");
		fieldActorsTab.setImage(appUI.imageActors);

		connectionsTab = new CTabItem(tabFolder, SWT.NONE);
		connectionsTab.setText("Connections  ");
		connectionsTab.setImage(appUI.imageConnectionsOneToMany);

		// Restores the tab that was selected last time; its index is stored on the editor by the
		// selection listener below.
		tabFolder.setSelection(editor.selectedIndex);
		tabFolder.addListener(SWT.Selection, e -> editor.selectedIndex = tabFolder.getSelectionIndex());

		// connections viewer
		Composite cp = new Composite(tabFolder, SWT.NONE);
		connectionsTab.setControl(cp);

		connectionsViewer = new TooltipTableViewer(cp, SWT.SINGLE | SWT.FULL_SELECTION);
		connectionsTable = connectionsViewer.getTable();

		TableColumnLayout tableLayout = new TableColumnLayout();
		cp.setLayout(tableLayout);

		TableColumn column = new TableColumn(connectionsTable, SWT.NONE);
		column.setAlignment(SWT.LEFT);
		column.setImage(appUI.imageVSType);
		column.setText("Type");

		tableLayout.setColumnData(column, new ColumnWeightData(20, appUI.cx(80)));

		TableColumn column2 = new TableColumn(connectionsTable, SWT.LEFT);
		column2.setImage(appUI.imageVSReference);
		column2.setAlignment(SWT.LEFT);
		column2.setText("Reference");

		tableLayout.setColumnData(column2, new ColumnWeightData(90));

		connectionsTable.setHeaderVisible(true);
		connectionsTable.setLinesVisible(true);
		SWTHelper.addTableSorter(connectionsTable);
		connectionsTable.setSortColumn(column2);
		connectionsTable.setSortDirection(SWT.NONE);

		ViewerToolTipSupport.enableFor(connectionsViewer);
		connectionsViewer.addDoubleClickListener(event -> onConnectionDoubleClick());
		connectionsViewer.setContentProvider(new ContentProvider(64));
		connectionsViewer.setLabelProvider(new LabelProvider());
		connectionsViewer.setInput(rootPresentation);

		// ..................................................................

		if (editor.tabSashWeights == null)
			editor.tabSashWeights = new int[] { 2, 1 };
		// The sash weights start at 2:1 in favour of the table and are written back to the editor
		// by saveSettings.
		setWeights(editor.tabSashWeights);

		// ..................................................................

		ImageRegistry registry = ImageRegistry.getInstance();

		// Every RunnableAction runs updateActions before its lambda, so the doIt = true call sees
		// the current cursor and selection.
		copyAction = new RunnableAction("Copy row(s)", "Copies selected row(s)", registry.idCopy, registry.idCopyDisabled, () -> copyOrCutRows(true, false));
		cutAction = new RunnableAction("Cut row(s)", "Cuts selected row(s)", registry.idCut, registry.idCutDisabled, () -> copyOrCutRows(true, true));
		pasteBeforeAction = new RunnableAction("Paste row(s) before cursor", "Pastes row(s) before cursor", registry.idPasteBefore, registry.idPasteBeforeDisabled, () -> pasteRows(true, false));
		pasteAfterAction = new RunnableAction("Paste row(s) after cursor", "Pastes row(s) after cursor", registry.idPasteAfter, registry.idPasteAfterDisabled, () -> pasteRows(true, true));
		editValueAction = new RunnableAction("Edit cell value...", "Edits the value of the cell", registry.get("vs_value.png"), () -> editCellValue(true, false));

		insertRowBeforeAction = new RunnableAction("Insert row &before", "Inserts a row before the cursor", registry.get("grid_insert_row_before.gif"), () -> insertRow(true, false));
		insertRowAfterAction = new RunnableAction("Insert row &after", "Inserts a row after the cursor", registry.get("grid_insert_row_after.gif"), () -> insertRow(true, true));

		insertColumnBeforeAction = new RunnableAction("&Insert column before", "Inserts a column before the cursor", registry.get("grid_insert_column_before.gif"), () -> insertColumn(true, false));
		insertColumnAfterAction = new RunnableAction("I&nsert column after", "Inserts a column after the cursor", registry.get("grid_insert_column_after.gif"), () -> insertColumn(true, true));

		deleteRowAction = new RunnableAction("Delete &row", "Deletes selected row(s)", registry.get("grid_delete_row.gif"), () -> deleteRows(true));
		deleteColumnAction = new RunnableAction("Delete &column", "Deletes the cursor column", registry.get("grid_delete_column.gif"), () -> deleteColumn(true));

		moveRowUpAction = new RunnableAction("Move row up", "Moves selected row(s) up", registry.get("move_up.gif"), registry.get("move_up_disabled.gif"), () -> moveRow(true, false));
		moveRowDownAction = new RunnableAction("Move row down", "Moves selected row(s) down", registry.get("move_down.gif"), registry.get("move_down_disabled.gif"), () -> moveRow(true, true));

		moveColumnLeftAction = new RunnableAction("Move column left", "Moves the cursor column to the left", registry.get("left.gif"), registry.get("left_disabled.gif"), () -> moveColumn(true, false));
		moveColumnRightAction = new RunnableAction("Move column right", "Moves the cursor column to the right", registry.get("right.gif"), registry.get("right_disabled.gif"), () -> moveColumn(true, true));

		clearTableAction = new RunnableAction("C&lear table", "Clears the table, deletes all rows", registry.get("grid_clear.gif"), () -> clearTable(true));
		hideColumnAction = new RunnableAction("Hide column", "Hides the cursor column", registry.get("vs_column_hide.gif"), () -> hideColumn(true));

		// The check-box actions flip the state that isLinesVisible or isLineNumbersShown reads
		// from the table properties, so the stored property, not the checked flag, decides the new
		// state.
		showGridLinesAction = new PartAction(editor, "Show list grid lines", IAction.AS_CHECK_BOX).with(() -> setGridLinesVisible(!isLinesVisible()));
		showLineNumbersAction = new PartAction(editor, "Show line numbers and selection", IAction.AS_CHECK_BOX).with(() -> setLineNumbersVisible(!isLineNumbersShown()));
		fitColumnWidthAction = new PartAction(editor, "Fit column width", registry.get("fit_width.png")).with(() -> fitColumn(true));

		// These four run without updateActions first; each reads its new value from the action's
		// checked flag and is passed null so that it fetches the selected rows itself.
		selectedAction = new PartAction(editor, "Selected", IAction.AS_CHECK_BOX).with(() -> updateSelectedState(true, null));
		enabledAction = new PartAction(editor, "Enabled", IAction.AS_CHECK_BOX).with(() -> updateEnabledState(true, null));
		readOnlyAction = new PartAction(editor, "Read only", IAction.AS_CHECK_BOX).with(() -> updateReadOnlyState(true, null));
		visibleAction = new PartAction(editor, "Visible", IAction.AS_CHECK_BOX).with(() -> updateVisibleState(true, null));

		// Submenu holding the four row-state actions; updateActions hides it when the table has no
		// selection type or no rows are selected.
		rowStateMenu = new IzSubMenu("Row state", appUI.imageVSState);
		rowStateMenu.add(selectedAction, enabledAction, readOnlyAction, visibleAction);

		// ..................................................................

		// build context menu items
		menuItems = new Object[] {

				editor.getUndoAction(), editor.getRedoAction(), null,

				rowStateMenu, null, editValueAction, null,

				copyAction, cutAction, pasteBeforeAction, pasteAfterAction, null,

				insertRowBeforeAction, insertRowAfterAction, insertColumnBeforeAction, insertColumnAfterAction, null,

				deleteRowAction, deleteColumnAction, null,

				moveRowUpAction, moveRowDownAction,

				moveColumnLeftAction, moveColumnRightAction, null,

				clearTableAction, null,

				showGridLinesAction, showLineNumbersAction,

				null, fitColumnWidthAction, hideColumnAction

		};

		// ..................................................................

		ToolBar toolBar = editor.toolBar;
		// Toggle for the cell value editor; its selection is stored on the table as
		// "valueComposite" and restored by onEditedProperty when a table is bound.
		valueToggleItem = new ToolItem(toolBar, SWT.CHECK);
		valueToggleItem.setImage(appUI.imageVSValue);
		valueToggleItem.addListener(SWT.Selection, event -> setValueComposite(valueToggleItem.getSelection(), true));

		PropEditorPart.addToolbarSeparator(toolBar);
		editor.addToolbarPushButton(toolBar, editor.getUndoAction());
		editor.addToolbarPushButton(toolBar, editor.getRedoAction());
		PropEditorPart.addToolbarSeparator(toolBar);
		editor.addToolbarPushButton(toolBar, copyAction);
		editor.addToolbarPushButton(toolBar, cutAction);
		editor.addToolbarPushButton(toolBar, pasteBeforeAction);
		editor.addToolbarPushButton(toolBar, pasteAfterAction);
		PropEditorPart.addToolbarSeparator(toolBar);
		editor.addToolbarPushButton(toolBar, insertRowBeforeAction);
		editor.addToolbarPushButton(toolBar, insertRowAfterAction);
		editor.addToolbarPushButton(toolBar, insertColumnBeforeAction);
		editor.addToolbarPushButton(toolBar, insertColumnAfterAction);
		PropEditorPart.addToolbarSeparator(toolBar);
		editor.addToolbarPushButton(toolBar, deleteRowAction);
		editor.addToolbarPushButton(toolBar, deleteColumnAction);
		PropEditorPart.addToolbarSeparator(toolBar);
		editor.addToolbarPushButton(toolBar, moveRowUpAction);
		editor.addToolbarPushButton(toolBar, moveRowDownAction);
		editor.addToolbarPushButton(toolBar, moveColumnLeftAction);
		editor.addToolbarPushButton(toolBar, moveColumnRightAction);

		// ..................................................................

		this.addDisposeListener(event -> detachListener());
	}

	// ------------------------------------------------------------------------

	public void saveSettings() {
		// Stores the current sash weights on the editor, so a new panel created with the same
		// editor (see the constructor) opens with the same split.
		editor.tabSashWeights = getWeightsForSave();
	}

	// ------------------------------------------------------------------------
	// building the views

	private void buildRowsView() {
		// Builds the header composite with the filters, then the rows table and its cursor,
		// tooltip, menu and viewer, and finally sizes the columns. clearColumnWidgets must have
		// emptied tableHolder and filters first, otherwise widgets and filters would be
		// duplicated.
		EditorVSColumnHeader[] headers = table.getHeader().getColumnHeaders();

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.heightHint = appUI.cyProperty() + 6;

		// header
		headerComposite = new Composite(tableHolder, SWT.NONE) {

			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				Point size = super.computeSize(wHint, hHint, changed);
				size.y = appUI.cyProperty() + 6;
				return size;
			}

		};
		// headerLayout reads rowsTable and filters, so it only lays out correctly once both exist;
		// both are created further down in this method.
		headerComposite.setLayout(headerLayout);
		headerComposite.setLayoutData(gridData);

		// create text filters
		for (int i = headers.length; --i >= 0;) {
			// One filter per header; the empty message leaves the fields without placeholder text.
			IzFilter filter = new IzFilter(headerComposite, this);
			filter.getTextComponent().setMessage("");
			filters.add(filter);
		}

		// table itself
		rowsViewer = new TooltipTableViewer(tableHolder, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		// The viewer allows multiple selection: row commands work on all selected rows, cell
		// commands only on the cursor cell.
		rowsTable = rowsViewer.getTable();
		rowsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// line numbers column
		TableColumn tableColumn = new TableColumn(rowsTable, SWT.RIGHT);
		// Line-number column: it cannot be moved, and a width of 0 is how line numbers are hidden.
		tableColumn.setWidth(isLineNumbersShown() ? appUI.cx(35) : 0);
		tableColumn.setMoveable(false);
		tableColumn.setResizable(true);
		tableColumn.addListener(SWT.Resize, resizeListener);
		tableColumn.addListener(SWT.Move, triggerListener);

		int i = 0;
		for (EditorVSColumnHeader header : headers) {

			String text = header.getPropName();
			Value.Type valueType = header.getValueType();

			// Columns whose value type reports right alignment are right-aligned; a header without
			// a value type gets left alignment.
			TableColumn column = new TableColumn(rowsTable, valueType != null && valueType.valueObject.isRightAligned() ? SWT.RIGHT : SWT.LEFT);
			column.setText(text);
			column.setMoveable(true);
			column.setResizable(true);

			// Marks the column of the header being edited with a sort indicator; no sorting is
			// done, it only highlights the column.
			if (selectedHeader == header) {
				sortColumn = column;
				rowsTable.setSortColumn(column);
				rowsTable.setSortDirection(SWT.DOWN);
			}

			column.addListener(SWT.Resize, resizeListener);
			column.addListener(SWT.Move, triggerListener);

			final TableColumn column2 = column;
			// i2 is the table column index of this header, one more than the header index because
			// of the line-number column.
			final int i2 = i + 1;
			column.addListener(SWT.Selection, event -> {
				sortColumn = column2;
				PropHelper.setSelection(editor.viewer, header.getDesigner());
				// A header click selects the header's designer in the editor's viewer and puts the
				// cursor on the first item of that column; with no items only the actions are
				// refreshed, and sortColumn then supplies the column.
				if (i2 < 0 || i2 >= rowsTable.getColumnCount() || rowsTable.getItemCount() <= 0) {
					updateActions();
				} else {
					cursor.setSelection(0, i2);
				}
			});
			i++;
		}

		rowsTable.setHeaderVisible(true);
		rowsTable.setLinesVisible(isLinesVisible());

		ViewerToolTipSupport.enableFor(rowsViewer);

		// show popup menu
		IzMenu menu = new IzMenu(rowsTable);
		// omitDisabled keeps disabled actions out of the menu; the menu listener appends "Show
		// column" entries for hidden columns each time the menu opens.
		menu.omitDisabled().setMenu(rowsTable, false).addMenuListener(() -> populateHiddenColumnsMenu(menu)).addItems(menuItems);

		// Non-left mouse buttons are consumed so they do not change the table selection; the menu
		// opens asynchronously and only on a single click, and not if it is already visible or
		// disposed.
		rowsTable.addListener(SWT.MouseDown, event -> {
			if (event.button > 1) {
				event.doit = false;
				if (event.count == 1) {
					Display.getDefault().asyncExec(() -> {
						if (menu.isDisposed() || menu.isVisible())
							return;
						SWTHelper.showPopupMenu(menu);
					});
				}
			}
		});

		// The cursor marks one cell on top of the row selection; its colours are replaced by
		// updateCursorStyle according to the cell's error severity.
		cursor = new IzTableCursor(rowsTable, SWT.NONE);
		cursor.setForeground(appUI.listSelectionForeground);
		cursor.setBackground(appUI.listSelectionBackground);
		cursor.addListener(SWT.Selection, event -> onCursorChanged());
		// Enter on the cursor calls editCellValue without the dynamic flag, which focuses the
		// value panel when it is enabled and otherwise opens the field dialog.
		cursor.addListener(SWT.Traverse, event -> {
			if (event.detail == SWT.TRAVERSE_RETURN) {
				event.doit = false;
				editCellValue(true, false);
			}
		});
		// Double-clicking the cursor edits dynamically: a click on the line-number column toggles
		// row selection, and a click on a cell opens the value dialog even when the value panel is
		// showing.
		IzTableCursor.initializeFullMultiTableSelection(rowsViewer, cursor, () -> onCursorDoubleClick());

		toolTip = new IzToolTip(cursor, false);
		toolTip.setHideTimeout(false);

		rowsViewer.addSelectionChangedListener(event -> onSelectionChanged2());
		rowsViewer.addDoubleClickListener(event -> onRowDoubleClick());

		// The label provider gets the filter list as well as the table, along with the textFilter
		// that hides non-matching rows.
		rowsViewer.setContentProvider(new VSTableContentProvider());
		rowsViewer.setLabelProvider(new VSTableLabelProvider(table, filters));
		rowsViewer.setFilters(new ViewerFilter[] { textFilter });
		rowsViewer.setInput(table);

		// The rows are loaded before sizeColumns, which packs columns to their content only when
		// items exist.
		rowsViewer.refresh();

		// listen to horizontal scrollbar
		rowsTable.addListener(SWT.Resize, resizeListener);
		hookHorizontalScrollBar();

		// Column widths come from the "columnWidth" stored on each header, or are computed and
		// then stored.
		sizeColumns(headers);
		tableHolder.layout(true, true);
		updateActions();
	}

	/**
	 * Shows the field actor list for selectedHeader, replacing the message if it was shown. The
	 * viewer is created once and kept; only its input changes. The result tells whether the header
	 * has any field actors, which onEditedProperty uses to choose the tab. selectedHeader must not
	 * be null.
	 */
	private boolean updateMethodsTab() {
		// if previously shown a message
		if (messageComposite != null) {
			messageComposite.dispose();
			messageComposite = null;
		}

		// Created on first use and after showNoFieldActorsMessage disposed it; registering with
		// the editor lets prependMenuItems supply this viewer's context menu.
		if (methodsComposite == null) {
			methodsComposite = new Composite(tabFolder, SWT.NONE);
			fieldActorsTab.setControl(methodsComposite);

			methodsViewer = new TooltipTableViewer(methodsComposite, SWT.SINGLE | SWT.FULL_SELECTION);
			methodsTable = methodsViewer.getTable();

			TableColumnLayout tableLayout = new TableColumnLayout();
			methodsComposite.setLayout(tableLayout);

			TableColumn column = new TableColumn(methodsTable, SWT.NONE);
			column.setAlignment(SWT.LEFT);
			column.setText("Type");
			column.setImage(appUI.imageVSType);

			tableLayout.setColumnData(column, new ColumnWeightData(10, appUI.cx(90)));

			TableColumn column2 = new TableColumn(methodsTable, SWT.LEFT);
			column2.setAlignment(SWT.LEFT);
			column2.setText("Method");
			column2.setImage(appUI.getImage("java_listener_method.gif"));

			tableLayout.setColumnData(column2, new ColumnWeightData(35, appUI.cx(150), true));

			TableColumn column3 = new TableColumn(methodsTable, SWT.LEFT);
			column3.setAlignment(SWT.LEFT);
			column3.setText("Description");
			column3.setImage(appUI.imageDescription);

			tableLayout.setColumnData(column3, new ColumnWeightData(55, appUI.cx(150), true));

			methodsTable.setHeaderVisible(true);
			methodsTable.setLinesVisible(true);

			methodsViewer.setContentProvider(new ContentProvider());
			methodsViewer.setLabelProvider(new LabelProvider());
			methodsViewer.addDoubleClickListener(event -> editFieldActor());

			editor.registerViewer(methodsViewer, 2, this);
			ViewerToolTipSupport.enableFor(methodsViewer);

			tabFolder.getParent().layout(true, true);
		}

		// The actors container of the selected header feeds the list; hasCNChildren reports
		// whether it holds entries to show.
		VirtualSpaceDesignerProp designer = selectedHeader.getActors().getDesigner();
		methodsViewer.setInput(designer);
		return designer.hasCNChildren(32);
	}

	/**
	 * Replaces the field actor list with a grey note when the whole table rather than a column is
	 * selected; this is the mirror of updateMethodsTab, and only one of the two composites exists
	 * at a time.
	 */
	private void showNoFieldActorsMessage() {
		// if previously populated the control
		if (methodsComposite != null) {
			methodsComposite.dispose();
			methodsComposite = null;
		}

		if (messageComposite == null) {
			messageComposite = new Composite(tabFolder, SWT.NONE);
			fieldActorsTab.setControl(messageComposite);

			GridLayout layout = new GridLayout(1, false);
			layout.marginWidth = layout.marginHeight = appUI.cx(10);
			messageComposite.setLayout(layout);

			Label label = new Label(messageComposite, SWT.NONE);
			label.setText("(Column Field Actors are not available for tables)");
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			label.setForeground(appUI.disabledForeground);

			tabFolder.getParent().layout(true, true);
		}
	}

	// ------------------------------------------------------------------------

	public boolean setCellFocus(EditorVSField field) {

		// Moves the cursor to a field's cell. It returns false when the field belongs to another
		// table, has no row or column index, or its row is hidden by the filters.
		if (field.getTable() != table)
			return false;

		int columnIndex = field.getColumnIndex();
		if (columnIndex < 0)
			return false;

		// table row and column selection
		int rowIndex = field.getRowIndex();
		if (rowIndex < 0)
			return false;

		// The filters may hide rows, so the model row is looked up among the shown items.
		EditorVSRow row = table.getRow(rowIndex);
		// Items are searched by their data, because the position of a row among the shown items
		// differs from its model index once filters hide rows.
		int itemIndex = -1;
		TableItem[] items = rowsTable.getItems();
		for (int i = items.length; --i >= 0;) {
			if (row != null && items[i].getData() == row) {
				itemIndex = i;
				break;
			}
		}
		if (itemIndex < 0)
			return false;

		rowsTable.setSelection(itemIndex);
		// The table column is the field's column index plus 1 to skip the line-number column.
		cursor.setSelection(itemIndex, columnIndex + 1);

		updateActions();
		return true;
	}

	// ------------------------------------------------------------------------
	// editor event handling

	public void onEditedProperty(GProp<?> property) {
		// Binds the panel to a table or to one of its column headers; any other property type
		// fails the cast below. Choosing a header of the table already shown only updates the sort
		// mark, the actions and the tabs, while a different table tears down and rebuilds all row
		// widgets.
		EditorVSTable newTable;
		int columnIndex = -1;

		if (property instanceof EditorVSTable) {
			selectedHeader = null;
			newTable = (EditorVSTable) property;
		} else {
			// Reselecting the header already being edited changes nothing, so the method returns
			// before any rebuild or tab switch.
			EditorVSColumnHeader newHeader = (EditorVSColumnHeader) property;

			// same header already selected
			if (selectedHeader == newHeader)
				return;

			selectedHeader = newHeader;
			newTable = selectedHeader.getTable();
			columnIndex = selectedHeader.getColumnIndex();
		}

		// did the table change?
		if (newTable != table) {
			// The old table loses this listener before its widgets are disposed, so its events
			// cannot reach widgets that no longer exist.
			detachListener();
			clearColumnWidgets();

			table = newTable;
			attachListener();

			buildRowsView();

			// The value-panel toggle is restored from the new table's "valueComposite" property
			// and applied to the editor.
			boolean prop = table.getBool("valueComposite");
			valueToggleItem.setSelection(prop);
			setValueComposite(prop, false);

		} else {
			// reselecting same table, might have selected a different field
			updateActions();
		}

		// modify the table column sort states
		if (columnIndex >= 0) {
			// Exceptions are ignored because the header's column may not exist in the table (yet),
			// and the sort mark is only a highlight.
			try {
				rowsTable.setSortColumn(rowsTable.getColumn(columnIndex + 1));
				rowsTable.setSortDirection(SWT.DOWN);
			} catch (Exception e) {
			}
		} else {
			rowsTable.setSortColumn(null);
		}

		// data for the field actors selection
		boolean showTab = false;

		// With no header only the message is shown; with a header the actor list is filled and its
		// result remembered for the tab choice below.
		if (selectedHeader == null) {
			showNoFieldActorsMessage();
		} else {
			showTab = updateMethodsTab();
		}

		// The connections tab is brought forward only when there are connections and no field
		// actors; otherwise the tab the user chose stays.
		if (refreshConnections() && !showTab) {
			// there are connections but no field actors: select the connections tab
			tabFolder.setSelection(connectionsTab);
		}
	}

	/**
	 * Applies the value-panel state: updates the toggle's tooltip, stores the state on the table
	 * and shows or hides the editor's cell value panel, then refreshes the actions.
	 */
	private void setValueComposite(boolean prop, boolean doGohome) {
		valueToggleItem.setToolTipText(prop ? "Hides the Value Editor of table cells" : "Shows the Value Editor of table cells");
		table.setBool("valueComposite", prop);
		editor.setCellValuePanelVisible(prop);
		updateActions();
	}

	// ------------------------------------------------------------------------
	// register update listener with the underlying table

	private void attachListener() {
		// The panel listens to the bound table for property events, which arrive through onEvent.
		table.addPropListener(this);
	}

	/**
	 * Safe to call before any table is bound and again from the dispose listener; it only removes
	 * the listener when a table is set.
	 */
	private void detachListener() {
		if (table != null)
			table.removePropListener(this);
	}

	// ------------------------------------------------------------------------
	// update the UI

	public void onEvent(GEvent event) {

		// Every model event may change row membership, so the selection cache is dropped even when
		// the event is then ignored.
		selectedRowsCache = null;

		// set while columns are moved or inserted
		if (suppressEvents)
			return;

		// UI updates run on the display thread via syncExec or refreshRowsViewer; structural
		// header changes go through refreshHeaderLater so that rapid changes trigger one rebuild.
		switch (event.getEventID()) {

		case 1: {
			GProp source = event.getSource();
			PropCnr parent = source.getParent();

			// A change to a value-type property inside a header changes only that column's
			// alignment; a change to the table's "selType" property makes the viewer refresh.
			if (Atom.TYPE.equals(source.getPropAtom()) && parent instanceof EditorVSColumnHeader) {
				getDisplay().syncExec(() -> updateColumnAlignment((EditorVSColumnHeader) parent));

			} else if (parent instanceof EditorVSTable && source.getPropName().equals("selType")) {
				refreshRowsViewer();
			}

			break;
		}

		case 2:
		case 3: {
			// These events carry a container and the property added to or removed from it. Header
			// changes on the table's header row need a full rebuild; value-type and "selType"
			// changes are handled as in event 1.
			PropCnrEvent pce = (PropCnrEvent) event;
			GProp property = pce.getProperty();
			PropCnr container = pce.getContainer();

			if (container == table.getHeader() && property instanceof EditorVSColumnHeader) {
				refreshHeaderLater.trigger();

			} else if (Atom.TYPE.equals(property.getPropAtom()) && container instanceof EditorVSColumnHeader) {
				getDisplay().syncExec(() -> updateColumnAlignment((EditorVSColumnHeader) container));

			} else if (container instanceof EditorVSTable && property.getPropName().equals("selType")) {
				refreshRowsViewer();
			}

			break;
		}

		// A header event of this kind updates only that column's title text, not the whole table.
		case 4: {
			final GProp source = event.getSource();
			if (source instanceof EditorVSColumnHeader) {
				getDisplay().syncExec(() -> updateColumnTitle((EditorVSColumnHeader) source));
			}
			break;
		}

		case 6:
		case 7:
			if (event.getSource() instanceof EditorVSColumnHeader) {
				refreshHeaderLater.trigger();
			}
			break;

		// A row-sourced event of this kind also rebuilds the columns, through the same delayed
		// rebuild.
		case 8:
			if (event.getSource() instanceof EditorVSRow) {
				refreshHeaderLater.trigger();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * syncExec runs the refresh on the display thread and waits, so the caller returns only after
	 * the rows are redrawn.
	 */
	private void refreshRowsViewer() {
		getDisplay().syncExec(() -> {
			rowsViewer.refresh();
		});
	}

	private void updateColumnTitle(EditorVSColumnHeader header) {
		// Header index plus 1 gives the table column; headers that are not yet in the table (index
		// at or beyond the column count, or negative) are skipped.
		int columnIndex = header.getColumnIndex();
		if (columnIndex >= 0) {
			columnIndex++;

			if (columnIndex < rowsTable.getColumnCount()) {
				rowsTable.getColumn(columnIndex).setText(header.getPropName());
			}
		}
	}

	private void updateColumnAlignment(EditorVSColumnHeader header) {

		int columnIndex = header.getColumnIndex();
		if (columnIndex >= 0) {
			columnIndex++;

			if (columnIndex < rowsTable.getColumnCount()) {

				Value.Type type = header.getValueType();
				rowsTable.getColumn(columnIndex).setAlignment(type != null && type.valueObject.isRightAligned() ? SWT.RIGHT : SWT.LEFT);
			}
		}

		// The cursor is drawn over the cell, so it is redrawn to pick up the new alignment.
		cursor.redraw();
	}

	private void clearColumnWidgets() {

		// dispose headers
		Control[] children = tableHolder.getChildren();
		// Disposes everything in tableHolder (header composite and table) in reverse order;
		// buildRowsView must run afterwards to recreate them.
		for (int i = children.length; --i >= 0;)
			children[i].dispose();

		// empty the filters
		filters.clear();
	}

	/**
	 * Rebuilds all column widgets from the model and restores the selection, vertical scroll
	 * position and cursor cell. The cursor column is copied first, because buildRowsView ends in
	 * updateActions, which overwrites selectedColumn.
	 */
	private void rebuildTable() {
		if (rowsTable.isDisposed())
			return;

		// keep the cursor position
		int cursorRowIndex = -1;
		int selectedColumnIndex = this.selectedColumn;

		// The cursor row is remembered only when the cursor is visible on a column; otherwise it
		// is not restored.
		if (cursor.isVisible() && this.selectedColumn >= 0) {
			TableItem item = cursor.getRow();
			if (item != null)
				cursorRowIndex = rowsTable.indexOf(item);
		}

		// save the table viewer selection
		int[] indices = rowsTable.getSelectionIndices();
		// The scroll position is restored below only when it is above 0, since 0 is where a new
		// table starts anyway.
		ScrollBar bar = rowsTable.getVerticalBar();
		int selection = bar != null ? bar.getSelection() : -1;

		// need to re-populate the column labels
		clearColumnWidgets();
		buildRowsView();

		// The old selection indexes may be out of range for the rebuilt table, for example after
		// rows were removed, so failures are ignored.
		try {
			rowsTable.setSelection(indices);
		} catch (Exception e) {
		}

		if (selection > 0) {
			try {
				bar = rowsTable.getVerticalBar();
				if (bar != null)
					bar.setSelection(selection);
			} catch (Exception e) {
			}
		}

		// The cursor returns to the same item position and column; after a row is removed this may
		// land on a different row.
		if (cursorRowIndex >= 0 && selectedColumnIndex >= 0)
			cursor.setSelection(cursorRowIndex, selectedColumnIndex);

		update();
	}

	// ------------------------------------------------------------------------
	// shutdown

	public void widgetDisposed(DisposeEvent event) {

	}

	// ------------------------------------------------------------------------

	// called whenever the table selection is changed
	private void onSelectionChanged2() {
		// Any selection change can change which commands apply, so all action states are
		// recomputed.
		updateActions();
	}

	// recompute the enabled state of the part action menu items
	private void updateActions() {
		// Recomputes the shared cursor state and then every action's enabled state, label and
		// check mark by calling each command with doIt = false. It also feeds the cell value panel
		// and the cursor colours, so it must run after any change to the cursor, selection or
		// model.
		selectedRowsCache = null;

		// In an empty table the cursor has no cell, so the clicked header column stands in for it;
		// otherwise the cursor column is used, with the same fallback when the cursor is hidden.
		if (rowsTable.getItemCount() == 0) {
			// if the table empty, the cursor column becomes the sort column
			selectedColumn = sortColumn == null || sortColumn.isDisposed() ? -1 : rowsTable.indexOf(sortColumn);
		} else {
			selectedColumn = cursor.isDisposed() || !cursor.isVisible() || rowsTable.getColumnCount() <= 0 ? -1 : cursor.getColumn();
			if (selectedColumn < 0)
				selectedColumn = sortColumn == null || sortColumn.isDisposed() ? -1 : rowsTable.indexOf(sortColumn);
		}

		// A hidden column (width 0) counts as no column, so cell and column commands are disabled
		// while the cursor sits on it.
		if (selectedColumn >= 0)
			if (rowsTable.getColumn(selectedColumn).getWidth() == 0)
				selectedColumn = -1;

		// The row comes from the cursor's item, not from the selection; column commands and the
		// value panel work on this row only, and with no column there is no row.
		selectedRow = null;
		selectedRowIndex = -1;
		if (selectedColumn >= 0 && !cursor.isDisposed()) {
			TableItem item = cursor.getRow();
			if (item != null) {
				Object element = rowsViewer.getViewerRowFromItem(item).getElement();
				if (element instanceof EditorVSRow) {
					selectedRow = (EditorVSRow) element;
					selectedRowIndex = selectedRow.getRowIndex();
				}
			}
		}

		// trigger the style to update
		updateCursorStyle(selectedRow == null || selectedColumn <= 0 ? null : selectedRow.getField(selectedColumn - 1));

		// editors
		boolean b = pasteRows(false, false);

		// pasteRows was queried once above and its result enables both paste actions, since before
		// and after differ only in the insertion point.
		copyAction.setEnabled(copyOrCutRows(false, false));
		cutAction.setEnabled(copyOrCutRows(false, true));

		pasteBeforeAction.setEnabled(b);
		pasteAfterAction.setEnabled(b);

		insertRowBeforeAction.setEnabled(insertRow(false, false));
		insertRowAfterAction.setEnabled(insertRow(false, true));

		insertColumnBeforeAction.setEnabled(insertColumn(false, false));
		insertColumnAfterAction.setEnabled(insertColumn(false, true));

		b = deleteRows(false);
		deleteRowAction.setEnabled(b);
		EditorVSRow[] rows = getSelectedRows();
		// The label shows the count when several rows are selected, for example "Delete 3 rows".
		deleteRowAction.setText(rows.length > 1 ? "Delete " + rows.length + " &rows" : "Delete &row");

		deleteColumnAction.setEnabled(deleteColumn(false));

		moveRowUpAction.setEnabled(moveRow(false, false));
		moveRowDownAction.setEnabled(moveRow(false, true));

		moveColumnLeftAction.setEnabled(moveColumn(false, false));
		moveColumnRightAction.setEnabled(moveColumn(false, true));

		// With doIt false editCellValue only looks up the cursor field, or returns null on the
		// line-number column, and that field is shown in the value panel.
		EditorVSField field = editCellValue(false, false);
		clearTableAction.setEnabled(clearTable(false));

		hideColumnAction.setEnabled(hideColumn(false));
		editValueAction.setEnabled(field != null);

		fitColumnWidthAction.setEnabled(fitColumn(false));

		showGridLinesAction.setChecked(isLinesVisible());
		showLineNumbersAction.setChecked(isLineNumbersShown());

		// The cell value panel is created by the editor and may be absent.
		if (editor.cellValuePanel != null)
			editor.cellValuePanel.setField(field);

		// The selected rows are passed in so the four state queries share one lookup; the
		// selected-state result also controls the visibility of the submenu.
		boolean selectable = updateSelectedState(false, rows);
		selectedAction.setEnabled(selectable);

		b = updateEnabledState(false, rows);
		enabledAction.setEnabled(b);

		b = updateReadOnlyState(false, rows);
		readOnlyAction.setEnabled(b);

		b = updateVisibleState(false, rows);
		visibleAction.setEnabled(b);

		// The submenu is hidden rather than disabled when the table has no row selection type or
		// no rows are selected.
		rowStateMenu.setVisible(selectable);

		// singular or plural label
		rowStateMenu.setText(rows.length > 1 ? "Row states" : "Row state");
	}

	/**
	 * Colours the cursor by the cell's error severity: cases 0, 1 and 2 use the info, warning and
	 * error cursor backgrounds; any other value keeps the selection colours. Italic marks a null
	 * value in the default case and is kept for all three severity cases.
	 */
	private void updateCursorStyle(EditorVSField field) {

		if (cursor.isDisposed())
			return;

		Color foreground = appUI.listSelectionForeground;
		Color background = appUI.listSelectionBackground;
		// The italic font is only the starting choice; the default branch clears it unless the
		// field exists and is null.
		Font font = appUI.getItalicFont();

		// severity
		switch (field != null ? field.getPropTreeErrorSeverity(true) : -1) {

		// Reached with severity -1 when there is no field, as well as for severities without a
		// case.
		default:
			if (field == null || !field.isNull())
				font = null;
			break;

		case 0:
			foreground = appUI.entryFieldBackground;
			background = appUI.infoBackgroundCursor;
			break;

		case 1:
			foreground = appUI.entryFieldForeground;
			background = appUI.warningBackgroundCursor;
			break;

		case 2:
			foreground = appUI.entryFieldBackground;
			background = appUI.errorBackgroundCursor;
			break;
		}

		cursor.setBackground(background);
		cursor.setForeground(foreground);
		cursor.setFont(font);
	}

	/**
	 * Returns the field under the cursor, or null for the line-number column or when there is no
	 * cursor row. With doIt true it edits: non-dynamic calls (Enter, menu) just focus an enabled
	 * value panel; dynamic calls (double-click) toggle row selection on the line-number column or
	 * open FieldValueDialog on a cell. A missing field is created first so that the dialog has one
	 * to edit.
	 */
	private EditorVSField editCellValue(boolean doIt, boolean dynamic) {

		// focus the cell value panel when it is available
		if (doIt && editor.cellValuePanel != null && editor.cellValuePanel.isEnabled()) {
			// Focus moves to the value panel; only a double-click goes on to the dialog as well.
			editor.cellValuePanel.setFocus();

			if (!dynamic) {
				return null;
			}
		}

		// is there selection?
		TableItem item = cursor.getRow();
		// No cursor row or no row under it means nothing can be edited.
		if (item == null)
			return null;

		if (selectedRowIndex < 0)
			return null;

		EditorVSRow row = selectedRow;
		if (row == null)
			return null;

		// Column 0 is the line-number column: a double-click there changes the row's selected
		// state instead of editing.
		if (selectedColumn <= 0) {

			// toggle the row selection
			if (dynamic && doIt) {

				// The toggle waits 30 ms and then runs asynchronously, so it happens after the
				// double-click event handling has finished.
				Display display = Display.getDefault();

				display.timerExec(30, () -> display.asyncExec(() -> {

					// do the toggle operation - inserting or deleting properties
					switch (table.getSelectionType()) {
					default:
						break;

					// -------------------------------------------------------------
					// single selection
					// -------------------------------------------------------------

					case 1:
						// For single selection, the rows selected before are recorded as the undo
						// selection, then the SELECTED property is set on the cursor row and
						// removed from every other row, all in one operation.
						ComplexOperation operation = new ComplexOperation("Set single selection to row " + (selectedRowIndex + 1), TablePanel.this, editor);

						// remember the rows selected before
						ArrayList<ContainerSelection> list = new ArrayList<ContainerSelection>();
						EditorVSRow[] rows = table.getRows();

						for (EditorVSRow other : rows)
							if (other.isSelected())
								list.add(operation.newContainerSelection(other.getParent(), other.getPropAtom()));

						operation.setSelectionBefore(list.isEmpty() ? null : list.toArray(new ContainerSelection[list.size()]));

						// select the cursor row, deselect all others
						for (EditorVSRow other : rows) {

							// A row counts as selected through a SELECTED property that is true;
							// deselecting removes the property instead of setting it to false.
							BoolProp prop = other.getProp(Atom.SELECTED, BoolProp.class);
							if (other == selectedRow) {
								if (prop == null) {
									operation.addProp(other, new BoolProp(Atom.SELECTED, Boolean.TRUE));

								} else if (!prop.getBool()) {
									operation.setPropValue(prop, Boolean.TRUE);
								}
							} else {
								if (prop != null) {
									operation.removeProp(prop);
								}
							}
						}

						// The operation is executed only if it changed something, for example not
						// when the row was already the only selected one.
						if (operation.hasPerformedAnOperation()) {
							executeOperation(operation);
						}

						// fireRowSelection is called even when nothing changed.
						table.fireRowSelection();
						break;

					// -------------------------------------------------------------
					// multiple, just toggle the selected property
					// -------------------------------------------------------------

					case 2:
						// For multiple selection only the cursor row flips, adding or removing its
						// SELECTED property.
						boolean selected = !row.isSelected();
						operation = new ComplexOperation("Set row selected state to " + selected, TablePanel.this, editor);

						BoolProp prop = row.getProp(Atom.SELECTED, BoolProp.class);
						if (selected) {
							if (prop == null) {
								operation.addProp(row, new BoolProp(Atom.SELECTED, Boolean.TRUE));

							} else if (!prop.getBool()) {
								operation.setPropValue(prop, Boolean.TRUE);
							}
						} else {
							if (prop != null) {
								operation.removeProp(prop);
							}
						}

						if (operation.hasPerformedAnOperation()) {
							executeOperation(operation);
						}

						table.fireRowSelection();
						break;
					}
				}));
			}

			return null;
		}

		EditorVSColumnHeader[] columnHeaders = table.getHeader().getColumnHeaders();
		int columnHeaderCount = columnHeaders.length;
		// Header index of the cursor column; a cursor beyond the last header, or a table without
		// headers, gives no field.
		int column = selectedColumn - 1;
		if (columnHeaderCount == 0 || column >= columnHeaderCount)
			return null;

		// field exists?
		EditorVSField[] fields = row.getFields();
		// A row may hold fewer fields than there are headers; the missing cell reads as null and
		// is created on demand below.
		EditorVSField field = column < fields.length ? fields[column] : null;

		if (doIt) {
			EditorVSColumnHeader headerPCN = columnHeaders[column];
			Value.Type valueType = headerPCN.getValueType();

			// error, no field nor value type
			if (field == null && valueType == null) {
				// Without a field and without a value type no empty field can be made, so the user
				// is offered the header's type property in the editor instead.
				int resp = Activator.messageBox(getShell(), "Edit cell", "Cannot edit cell, the column headerBackground value type is not defined.\n\n"
						+ "Do you wish to edit the value type now?", SWT.ICON_QUESTION | SWT.YES | SWT.NO);

				if (resp == SWT.YES) {
					ValueTypeProp prop = headerPCN.getProp(Atom.TYPE, ValueTypeProp.class);

					editor.doOpen(prop != null ? prop : headerPCN, -1, null);
					editor.propertyEditor.setFocus(Atom.TYPE, -1);
				}

				return null;
			}

			// A copy of the field before editing, used to restore the cell if the dialog is
			// cancelled; null when the cell had no field.
			EditorVSField backupField = field != null ? field.clone() : null;

			// make sure field is not empty
			if (field == null) {
				// The empty field is inserted through its own executed operation so the dialog
				// edits a field that is already part of the row.
				field = headerPCN.createEmptyField();
				ComplexOperation operation = new ComplexOperation("Edit field cell (add default value)", TablePanel.this, editor);
				row.insertField(field, column, operation);
				executeOperation(operation);
			}

			// open the field value dialog
			FieldValueDialog dialog = new FieldValueDialog(getShell(), editor, field, false);
			// openAndWait returns false on cancel; the changes made so far are then reversed in a
			// new operation.
			if (!dialog.openAndWait()) {

				// restore field, even if current field was null
				// get the field again, it might have been re-created
				field = row.getField(column);
				// The field is read again because the edit may have replaced it; the current field
				// is removed and the backup put back at the same column, which also removes a
				// field created just for the dialog.
				if (field != null || backupField != null) {

					// cancel the change done so far
					ComplexOperation operation = new ComplexOperation("Cancel field value edit", TablePanel.this, editor);

					if (field != null) {
						operation.removeProp(field);
					}

					if (backupField != null) {
						operation.insertProp(row, backupField, column);
					}

					executeOperation(operation);
				}
			}

			// The dialog may have changed the value or severity, so the cursor colours and value
			// panel are refreshed.
			updateActions();
		}

		// When called with doIt false this is the lookup used by updateActions and the value
		// panel.
		return field;
	}

	private void onRowDoubleClick() {
		editCellValue(true, true);
	}

	private void onCursorDoubleClick() {
		editCellValue(true, true);
	}

	/**
	 * Line numbers are on unless the table carries "showLineNumbers" = false.
	 */
	private boolean isLineNumbersShown() {
		return table.getBool("showLineNumbers", true);
	}

	/**
	 * Shows the line-number column packed to its content, at least 10 pixels, or hides it at width
	 * 0, then stores the state. Shown is the default, so the property is removed rather than set
	 * to true. The property is changed directly, not through a ComplexOperation.
	 */
	private void setLineNumbersVisible(boolean visible) {
		TableColumn firstColumn = rowsTable.getColumn(0);
		if (visible) {
			firstColumn.pack();
			if (firstColumn.getWidth() < 10)
				firstColumn.setWidth(10);
		} else {
			firstColumn.setWidth(0);
		}

		BoolProp prop = table.getProp("showLineNumbers", BoolProp.class);
		if (visible) {
			if (prop != null) {
				table.removeProp2(prop);
			}

		} else {
			if (prop == null) {
				prop = new BoolProp(Atom.get("showLineNumbers"), false);
				table.addProp2(prop);
			} else {
				prop.setPropValue(false);
			}
		}

		updateActions();
	}

	/**
	 * Grid lines are on unless the table carries "showLines" = false.
	 */
	private boolean isLinesVisible() {
		return table.getBool("showLines", true);
	}

	private void setGridLinesVisible(boolean visible) {
		// UI only
		rowsTable.setLinesVisible(visible);

		BoolProp prop = table.getProp("showLines", BoolProp.class);
		// The stored property changes only when it differs from the requested state; no property
		// counts as visible.
		if (visible != (prop == null || prop.getBool())) {
			if (visible) {
				if (prop != null) {
					table.removeProp2(prop);
				}

			} else {
				if (prop == null) {
					prop = new BoolProp(Atom.get("showLines"), false);
					table.addProp2(prop);
				} else {
					prop.setPropValue(false);
				}
			}
		}

		updateActions();
	}

	private void populateHiddenColumnsMenu(IzMenu menu) {
		// Runs each time the menu opens, so action states match the cursor before the menu is
		// shown.
		updateActions();

		// remove trailing "show column" menu items
		IzMenuItem[] items = menu.getItems();
		// Removes the "Show column" entries added the last time the menu opened; only items beyond
		// the fixed menuItems are removed.
		for (int i = menu.getItemCount(); --i >= menuItems.length;)
			items[i].dispose();

		// associate showing hidden columns with context menu
		ArrayList<String> list = new ArrayList<String>();
		EditorVSColumnHeader[] headers = table.getHeader().getColumnHeaders();
		TableColumn[] columns = rowsTable.getColumns();

		// Table columns run from the last down to 1 (0 is line numbers), and only those with a
		// matching header are checked; each width-0 column contributes its header name.
		for (int i = columns.length; --i > 0;)
			if (i <= headers.length)
				if (columns[i].getWidth() == 0)
					list.add(headers[i - 1].getPropName());

		if (!list.isEmpty()) {
			// Names are sorted with the collator for display; the order of the columns does not
			// matter.
			Collections.sort(list, Utilities.COLLATOR);

			if (menu.getItemCount() > 0)
				menu.addSeparator();

			// Each entry captures its name, and showColumn finds the column by name.
			for (String s : list)
				menu.add("Show column '" + s + "'", appUI.imageVSColumn, event -> showColumn(s));
		}
	}

	// ------------------------------------------------------------------------

	// filtering from entry fields
	public void onFilter(String oldContent) {
		// Refreshing the viewer runs textFilter again with the current filter texts; the old
		// content is not needed.
		rowsViewer.refresh();
	}

	private void onCursorChanged() {
		updateActions();
	}

	// ------------------------------------------------------------------------
	// column size handling

	private void sizeColumns(EditorVSColumnHeader[] propCnrs) {
		// Sets the starting column widths. A stored "columnWidth" of 0 or more wins, so hidden
		// columns stay hidden; otherwise columns are packed to their content when there are rows,
		// or estimated from the length of the type's default value. Each computed width is stored
		// on its header.
		boolean pack = rowsTable.getItemCount() > 0;

		TableColumn firstColumn = rowsTable.getColumn(0);

		// compute the line number column width
		int lineWidth = 0;

		// The line-number column is packed to its content (at least 10) when there are rows, 20
		// pixels when empty, and 0 when hidden.
		if (isLineNumbersShown()) {
			if (pack) {
				firstColumn.pack();
				lineWidth = Math.max(firstColumn.getWidth(), 10);
			} else {
				lineWidth = 20;
			}
		}

		// layout the first column
		firstColumn.setWidth(lineWidth);

		// free space
		int rf = 0;
		// rf counts the headers that already have a stored width above 0.
		for (int i = 0, n = propCnrs.length; i < n; i++)
			if (propCnrs[i].getInt("columnWidth", -1) > 0)
				rf++;

		// df is the fallback width: cx(100), or the free width shared among the rf headers, never
		// below cx(50). Example with cx as identity: parent 800 wide, line column 20, rf = 3 gives
		// (780 - 35) / 3 = 248.
		Point size = getParent().getSize();
		int avail = size.x - lineWidth;
		int df = appUI.cx(100);
		if (rf > 0)
			df = (avail - appUI.cx(35)) / rf;
		df = Math.max(appUI.cx(50), df);

		for (int i = propCnrs.length; --i >= 0;) {
			TableColumn column = rowsTable.getColumn(i + 1);

			// stored column width
			int width = propCnrs[i].getInt("columnWidth", -1);
			// A stored width of 0 means a hidden column and is applied as it is.
			if (width >= 0) {
				column.setWidth(width);
				continue;
			}

			// pack lines
			if (pack) {
				column.pack();
				width = Math.max(column.getWidth(), appUI.cx(10));

			// estimate from the default value
			} else {
				// Without rows the width is 6 pixels per character of the type's default value:
				// "0" gives 6, and an empty default uses a 15-character sample string, giving 90.
				// If the default cannot be obtained, for example when the header has no type, the
				// exception is ignored and df is used.
				width = df;

				Value.Type type = propCnrs[i].getValueType();
				String value = null;
				try {
					value = type.createDefault().getString(null, null);
					if (value.isEmpty())
						value = "123456789012345";
				} catch (Exception e) {
				}

				if (value != null)
					width = value.length() * 6;
			}

			column.setWidth(width);
			// The computed width is stored at once, so the next build finds it.
			propCnrs[i].setInt("columnWidth", width);
		}
	}

	// attach a listener to the horizontal scrollbar, for layout
	private void hookHorizontalScrollBar() {
		// The scroll bar can only be found once the table exists; the listener is added once per
		// scroll-bar instance, so calling this on every resize does not add it twice.
		ScrollBar bar = rowsTable.getHorizontalBar();
		if (horizontalBar != bar && bar != null) {
			horizontalBar = bar;
			horizontalBar.addListener(SWT.Selection, resizeListener);
		}
	}

	/**
	 * Copies every table column's width into its header's "columnWidth", including 0 for hidden
	 * columns. It is called from the delayed layout and before column inserts and moves, so widths
	 * follow their headers across rebuilds.
	 */
	private void saveColumnWidths() {
		// nothing to do when disposed
		if (isDisposed() || table.isDisposed()) {
			return;
		}

		// When the table columns no longer match the headers one to one, for example after a
		// header was added but before the rebuild, nothing is stored, because widths would land on
		// the wrong headers.
		EditorVSColumnHeader[] columnHeaders = table.getHeader().getColumnHeaders();
		TableColumn[] tableColumns = rowsTable.getColumns();

		// table not ready for update
		if (tableColumns.length != columnHeaders.length + 1)
			return;

		// NOTE; first column is the line column that is an SWT thing, not part of the virtual space
		for (int i = tableColumns.length; --i > 0;) {
			int width = tableColumns[i].getWidth();
			columnHeaders[i - 1].setInt("columnWidth", width);
		}
	}

	// ------------------------------------------------------------------------

	// cached until the selection changes
	private EditorVSRow[] getSelectedRows() {

		// Rows whose parent is null are no longer in the model, even though the viewer may still
		// have them selected, so they are left out.
		if (selectedRowsCache == null) {
			ArrayList<EditorVSRow> list = new ArrayList<EditorVSRow>();

			for (Object element : (IStructuredSelection) rowsViewer.getSelection()) {
				if (element instanceof EditorVSRow) {
					EditorVSRow row = (EditorVSRow) element;
					if (row.getParent() != null)
						list.add(row);
				}
			}

			selectedRowsCache = list.toArray(new EditorVSRow[list.size()]);
		}

		return selectedRowsCache;
	}

	// ------------------------------------------------------------------------

	private boolean insertRow(boolean doIt, boolean after) {
		// Inserts an empty row before or after the cursor row, or adds one. Without a cursor row
		// only "after" is allowed, and only in an empty table. Each new row gets one empty field
		// per header with atoms "0", "1", and so on.
		int rowIndex = selectedRowIndex;

		if (rowIndex < 0 && (rowsTable.getItemCount() > 0 || !after))
			return false;

		EditorVSColumnHeader[] headers = table.getHeader().getColumnHeaders();
		int columnCount = headers.length;

		// cannot insert rows in a table without columns
		if (columnCount == 0)
			return false;

		// After the cursor row means at its model index plus 1, for example row 4 gives insertion
		// index 5.
		if (after && rowIndex >= 0)
			rowIndex++;

		if (doIt) {

			// The undo label is "Add row" when appending: with no cursor row, or with the index at
			// the end of the shown items.
			ComplexOperation operation = new ComplexOperation(
					after && (rowIndex < 0 || rowIndex == rowsTable.getItemCount()) ? "Add row" : "Insert row " + (after ? "after" : "before"), TablePanel.this,
					editor);
			EditorVSRows parent = table.getRowsContainer();

			// add empty rows up to the insertion index
			while (parent.getRowCount() < rowIndex) {
				// Pads the rows container with empty rows up to the insertion index, so insertProp
				// never gets an index past the end.
				EditorVSRow row = new EditorVSRow(parent.createUniqueAtom(""));

				for (int i = 0; i < columnCount; i++) {
					row.addProp2(headers[i].createEmptyField(Atom.get(Integer.toString(i))));
				}

				operation.addProp(parent, row);
			}

			// and create row
			EditorVSRow row = new EditorVSRow(parent.createUniqueAtom(""));
			for (int i = 0; i < columnCount; i++) {
				row.addProp2(headers[i].createEmptyField(Atom.get(Integer.toString(i))));
			}

			// Index -1 means no cursor row and an empty table, so the row is appended.
			if (rowIndex < 0) {
				operation.addProp(parent, row);
			} else {
				operation.insertProp(parent, row, rowIndex);
			}

			rowsViewer.refresh();
			rowsViewer.setSelection(new StructuredSelection(row), true);

			executeOperation(operation);

			// An appended row can need an extra digit, so the line-number column is packed again.
			if (rowIndex < 0 && isLineNumbersShown())
				rowsTable.getColumn(0).pack();
		}

		else if (after) {
			// In query mode the after action is relabelled "Add row" when it would append.
			insertRowAfterAction.setText(rowIndex < 0 || rowIndex == rowsTable.getItemCount() ? "Add row" : "Insert row &after");
		}

		return true;
	}

	private boolean deleteRows(boolean doIt) {
		// Removes all selected rows in one undoable operation, then puts the selection and cursor
		// back at the same item position, clamped to the last row.
		EditorVSRow[] selection = getSelectedRows();

		int n = selection.length;
		if (n == 0 || table.getColumnCount() == 0)
			return false;

		if (doIt) {
			ComplexOperation operation = new ComplexOperation("Delete selected row" + (n > 1 ? "s" : ""), TablePanel.this, editor);

			// The cursor's position among the shown items is remembered before the rows go.
			TableItem item = cursor.getRow();
			int selectedRowIndex = item != null ? rowsTable.indexOf(item) : -1;

			// Rows are removed from the end of the selection backwards.
			while (--n >= 0) {
				EditorVSRow row = selection[n];
				operation.removeProp(row);
			}

			// ni keeps the old item position but no higher than the last row: cursor on item 4, 3
			// rows left, gives row 2.
			rowsViewer.refresh();

			// select the same row in the table, which now may be another
			int ni = Math.min(selectedRowIndex, table.getRowCount() - 1);

			// set the selected row and also move the cursor
			if (ni >= 0) {
				EditorVSRow row = table.getRow(ni);
				if (row != null) {
					rowsViewer.setSelection(new StructuredSelection(row));

					if (selectedColumn >= 0)
						cursor.setSelection(ni, selectedColumn);

					// need to reset the selection state
					selectedRowsCache = null;
					// The cache is cleared so getSelectionBefore reads the new selection, which
					// the operation then records as its selection after.
					operation.setSelectionAfter(getSelectionBefore(operation));
				}
			}

			// PropHelper is called directly here because the selection after was already set
			// above.
			PropHelper.executeOperation(getShell(), operation);
			updateActions();
		}

		return true;
	}

	/**
	 * Moves the selected rows up one position (second = false) or down (second = true). It applies
	 * only when no selected row is already at the top or bottom, and in query mode it relabels the
	 * action with the row count.
	 */
	private boolean moveRow(boolean doIt, boolean second) {
		EditorVSRow[] selection = getSelectedRows();

		int n = selection.length;
		if (n == 0) {
			return false;
		}

		// test precondition
		if (second) {
			int rowCount = table.getRowCount();
			for (EditorVSRow row : selection) {
				if (row.getRowIndex() + 1 >= rowCount)
					return false;
			}
		} else {
			for (EditorVSRow row : selection) {

				if (row.getRowIndex() == 0)
					return false;
			}
		}

		String label = (n > 1 ? "Move " + n + " rows" : "Move row") + (second ? " down" : " up");
		if (doIt) {
			ComplexOperation operation = new ComplexOperation(label, TablePanel.this, editor);
			EditorVSRows parent = table.getRowsContainer();

			// Moving down walks the selection from the end and moving up from the start, so with
			// rows 2 and 3 selected in that order, 3 moves down before 2 takes its place.
			if (second) {
				while (--n >= 0) {
					EditorVSRow row = selection[n];
					operation.moveProp(row, parent, null, row.getRowIndex() + 1);
				}
			} else {
				for (int i = 0; i < n; i++) {
					EditorVSRow row = selection[i];
					operation.moveProp(row, parent, null, row.getRowIndex() - 1);
				}
			}

			// and do it
			executeOperation(operation);

		} else {
			(second ? moveRowDownAction : moveRowUpAction).setText(label);
		}

		return true;
	}

	/**
	 * Puts the selected rows on the clipboard; a cut also removes them in one operation and puts
	 * the cursor back at the first cut row's index, clamped to the last item.
	 */
	private boolean copyOrCutRows(boolean doIt, boolean isCut) {
		EditorVSRow[] selection = getSelectedRows();

		int n = selection.length;
		if (n == 0 || table.getColumnCount() == 0)
			return false;

		if (doIt) {

			ClipboardHelper.setClipboard(selection, null, false);

			if (isCut) {

				// must remember since the cut operation may move the cursor
				int column = selectedColumn;
				// Column and row are read before the removal, because the operation refreshes the
				// actions and changes selectedColumn.
				int selectedRowIndex = selection[0].getRowIndex();

				ComplexOperation operation = new ComplexOperation("Cut selected row" + (n > 1 ? "s" : ""), TablePanel.this, editor);

				while (--n >= 0) {
					EditorVSRow row = selection[n];
					operation.removeProp(row);
				}

				executeOperation(operation);

				// select the real row index -- the deletion may have moved the cursor up
				if (column >= 0) {
					int rowIndex = Math.min(rowsTable.getItemCount() - 1, selectedRowIndex);
					if (rowIndex >= 0)
						cursor.setSelection(rowIndex, column);
				}

				updateActions();
			}
		}

		return true;
	}

	/**
	 * Inserts the clipboard rows at the cursor row (after = below it), or appends them to an empty
	 * table. It applies only when the table has columns and the clipboard holds rows and nothing
	 * else; each pasted row is rebuilt to fit this table's columns.
	 */
	private boolean pasteRows(boolean doIt, boolean after) {
		if (table.getColumnCount() == 0)
			return false;

		int rowIndex = selectedRowIndex;
		if (rowIndex < 0 && (rowsTable.getItemCount() > 0 || !after))
			return false;

		GProp[] properties = ClipboardHelper.getClipboardProps();
		if (properties == null || properties.length == 0)
			return false;

		for (GProp property : properties)
			if (!(property instanceof EditorVSRow))
				return false;

		if (doIt) {
			// The array is copied because its entries are replaced by the new rows below and then
			// used as the new selection.
			properties = properties.clone();
			ComplexOperation operation = new ComplexOperation("Paste row" + (properties.length > 1 ? "s" : ""), TablePanel.this, editor);

			if (after && rowIndex >= 0)
				rowIndex++;

			// create empty fields to either column headers or inserted fields
			EditorVSColumnHeader[] headers = table.getColumnHeaders();

			EditorVSRows parent = table.getRowsContainer();
			int j = 0;
			int columnCount = headers.length;
			for (GProp old : properties) {

				// A new row with a unique atom receives clones of the old fields, cut to the
				// column count, then empty fields for the rest. A 5-field row in a 3-column table
				// keeps 3 clones; a 2-field row gets 2 clones and 1 empty field.
				EditorVSRow row = new EditorVSRow(parent.createUniqueAtom(""));
				EditorVSRow oldRow = (EditorVSRow) old;

				// first add old fields
				int i = 0;
				for (EditorVSField field : oldRow.getFields()) {
					row.addProp2(field.clone());

					// The clone loop stops once the column count is reached, so extra fields are
					// dropped.
					if (++i == columnCount)
						break;
				}

				// then add missing fields
				while (i < columnCount) {
					row.addProp2(headers[i].createEmptyField(row.createUniqueAtom("")));
					i++;
				}

				if (rowIndex < 0) {
					operation.addProp(parent, row);
				} else {
					// The index goes up after each insert, so pasted rows keep their clipboard
					// order.
					operation.insertProp(parent, row, rowIndex++);
				}

				properties[j++] = row;
			}

			executeOperation(operation);

			// directly set the kept selection array as the new selection
			rowsViewer.setSelection(new StructuredSelection(properties), true);
			// The pasted rows were selected directly above, and that selection is recorded as the
			// selection after.
			operation.setSelectionAfter(getSelectionBefore(operation));
			updateActions();

			if (rowIndex < 0 && isLineNumbersShown())
				rowsTable.getColumn(0).pack();
		}

		return true;
	}

	// ------------------------------------------------------------------------
	// moving columns

	// post column reordering action
	private void onColumnReordered() {
		// Turns a user drag of a column into a reorder of the header properties. A drag of the
		// line-number column, or a move the checks cannot place, snaps back to the natural order;
		// otherwise the headers are reordered to match the new table order and the table is
		// rebuilt.
		if (isDisposed())
			return;

		// a new order is detected, compute the column reordering operation that
		// needs to be added to the UNDO stack
		int[] newOrder = rowsTable.getColumnOrder();

		// find the first position that differs from the natural order
		int i, j = 0, n = newOrder.length;
		// i is the first position whose column differs from its natural index, and j is the column
		// now there.
		for (i = 0; i < n; i++) {
			j = newOrder[i];
			if (j != i)
				break;
		}

		// the column order is unchanged, bail out
		if (i == n)
			return;

		int index1 = -1;
		int index2 = -1;

		// a column was moved to the right
		if (j == i + 1) {
			// When the next column sits at i, column i was dragged right and the changed span ends
			// at the last differing position. Example: [0,2,3,1,4] gives i = 1, j = 2, span 1 to
			// 3.
			index1 = i;
			index2 = n - 1;

			// find the last position that differs
			while (newOrder[index2] == index2)
				index2--;

		// a column was moved to the left
		} else {
			// Otherwise column j was dragged left to i. Example: [0,3,1,2,4] gives index1 = 3 and
			// index2 = 1.
			index1 = j;
			index2 = i;
		}

		// deal with the line-number column
		if (index2 == 0 && index1 == 1 || index1 == 0) {

			// moving line-number column is not allowed
			resetColumnOrder();
			// A span that starts at the line-number column means that column moved, so the order
			// is reset.
			return;
		}

		// skip the line-number column
		if (index2 > 0)
			index2--;

		// Both indexes are turned into header indexes; they are used only for these checks, while
		// the reorder below follows newOrder.
		index1--;

		// invalid move, restore the order
		if (index1 < 0 || index2 < 0 || index2 == index1) {
			resetColumnOrder();
			return;
		}

		// current virtual space column state
		EditorVSRow headerParent = table.getHeader();
		// The new header order follows the table's visual order without the line-number column.
		EditorVSColumnHeader[] headers = headerParent.getColumnHeaders();

		// Header children that are not column headers are added after the headers, so the reorder
		// is given every child of the header row.
		ArrayList<Atom> reorderList = new ArrayList<Atom>();
		for (int column : newOrder)
			if (column > 0)
				reorderList.add(headers[column - 1].getPropAtom());

		for (GProp property : headerParent.getProps()) {
			if (!(property instanceof EditorVSColumnHeader))
				reorderList.add(property.getPropAtom());
		}

		// Events are suppressed so the model change does not start a second rebuild; widths are
		// saved first so each header keeps its width after the rebuild.
		suppressEvents = true;
		try {
			// temporary save of all columns
			saveColumnWidths();

			ComplexOperation operation = new ComplexOperation("Move column", null, editor);
			operation.reorderProps(headerParent, reorderList.toArray(new Atom[reorderList.size()]));

			executeOperation(operation);
			// The rebuild creates columns in the new model order, so the SWT column order is back
			// to natural.
			rebuildTable();

		} finally {
			suppressEvents = false;
		}

		updateActions();
	}

	private void resetColumnOrder() {

		// if cannot do operation, reset the column order
		int n = rowsTable.getColumnCount();
		// Builds the natural order 0, 1, 2, ... and applies it to the table.
		int[] newOrder = new int[n];

		while (--n >= 0)
			newOrder[n] = n;

		rowsTable.setColumnOrder(newOrder);
	}

	// ------------------------------------------------------------------------
	// table level editors

	private boolean fitColumn(boolean doIt) {
		// Allowed on any visible column, including line numbers; it fails when there is no column
		// or the index is not valid.
		if (selectedColumn < 0)
			return false;

		try {
			TableColumn column = rowsTable.getColumn(selectedColumn);
			if (doIt) {
				column.pack();

				// A packed column is never narrower than cx(10), so an empty column stays
				// clickable.
				int minWidth = appUI.cx(10);
				if (column.getWidth() < minWidth)
					column.setWidth(minWidth);
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Shows a hidden column again at its stored width, or packed to at least cx(10) when the
	 * stored width is not above 0. Headers are searched by name, so with duplicate names only the
	 * first is shown.
	 */
	private void showColumn(String propName) {
		int i = 0;
		int minWidth = appUI.cx(10);
		for (EditorVSColumnHeader propCnr : table.getHeader().getColumnHeaders()) {
			i++;

			if (!propName.equals(propCnr.getPropName()))
				continue;

			if (i < rowsTable.getColumnCount()) {
				TableColumn column = rowsTable.getColumn(i);

				// i counts headers from 1, so it is already the table column index.
				int width = propCnr.getInt("columnWidth");
				if (width > 0) {
					column.setWidth(width);

				} else {
					column.pack();
					if (column.getWidth() < minWidth)
						column.setWidth(minWidth);
				}

				rowsViewer.refresh();
				updateActions();
			}

			return;
		}
	}

	private boolean hideColumn(boolean doIt) {
		EditorVSColumnHeader[] headers = table.getHeader().getColumnHeaders();

		// dont hide line numbers
		int column = selectedColumn;
		// Only data columns can be hidden: the cursor must be on a header column (1 to the header
		// count) that is visible.
		if (column <= 0 || column > headers.length) {
			return false;
		}

		TableColumn tableColumn = rowsTable.getColumn(column);
		if (tableColumn.getWidth() == 0) {
			return false;
		}

		// keep at least one visible column
		int i = 0;

		// Counts the visible data columns, stopping at two; hiding needs at least two, so the last
		// visible one always stays.
		for (int n = rowsTable.getColumnCount(); --n > 0;) {
			if (rowsTable.getColumn(n).getWidth() > 0) {
				if (++i > 1)
					break;
			}
		}

		if (i < 2) {
			return false;
		}

		if (doIt) {
			// Width 0 is the hidden state: filters skip the column, its filter is hidden and the
			// context menu offers it back, and saveColumnWidths stores the 0.
			tableColumn.setWidth(0);

			rowsViewer.refresh();
			updateActions();
		}

		return true;
	}

	/**
	 * Inserts a column header before or after the cursor column, with an empty field in every row,
	 * in one operation. Without a cursor column it only applies as "after" on a table with no
	 * columns, where it becomes "Add column".
	 */
	private boolean insertColumn(boolean doIt, boolean after) {
		EditorVSRow propCnr = table.getHeader();

		EditorVSColumnHeader[] headers = propCnr.getColumnHeaders();
		int columns = headers.length;

		// A cursor beyond the last header has no column to insert next to.
		if (selectedColumn > columns) {
			return false;
		}

		if (!after && selectedColumn == 0) {
			return false;
		}

		// With no column, or the line-number column, only the first column of an empty header row
		// can be added.
		if (selectedColumn <= 0 && (columns > 0 || !after)) {
			return false;
		}

		// The cursor table column already equals the header index after it, so "after" keeps it
		// and "before" subtracts one: cursor on table column 2 gives index 2 after and 1 before.
		int index = selectedColumn;
		if (index <= 0) {
			index = 0;

		} else {
			if (!after) {
				index--;
			}
		}

		if (doIt) {

			// remember the cursor row
			int selectedRowIndex = 0;

			// The cursor row is remembered as an item position, at least 0.
			TableItem item = cursor.getRow();
			if (item != null) {
				selectedRowIndex = Math.max(0, rowsTable.indexOf(item));
			}

			// Events are suppressed while the header and fields are inserted, since the table is
			// rebuilt here once anyway.
			suppressEvents = true;
			try {
				// save the column widths so far
				saveColumnWidths();

				// The header gets a unique atom based on "column"; inserting at the header count
				// appends.
				ComplexOperation operation = new ComplexOperation(index == columns ? "Add column" : "Insert column", null, editor);

				// add the header
				EditorVSColumnHeader column = new EditorVSColumnHeader(propCnr.createUniqueAtom("column"));
				operation.insertProp(propCnr, column, index);

				// create fields for each child
				for (EditorVSRow child : table.getRows()) {
					// Each row gets an empty field for the new column at the same index, so the
					// row's fields stay aligned with the headers.
					EditorVSField field = column.createEmptyField(child.createUniqueAtom(""));
					child.insertField(field, index, operation);
				}

				PropHelper.executeOperation(getShell(), operation);

				// rebuild the table and select the new column
				rebuildTable();
				// After the rebuild the new column becomes the sort column, is packed and gets the
				// cursor, and its header is opened in the editor.
				sortColumn = rowsTable.getColumn(index + 1);
				sortColumn.pack();
				rowsTable.setSortColumn(sortColumn);
				rowsTable.setSortDirection(SWT.DOWN);

				if (selectedRowIndex < 0 || selectedRowIndex >= rowsTable.getItemCount()) {
					updateActions();
				} else {
					cursor.setSelection(selectedRowIndex, index + 1);
				}

				// invoke the column header editor
				column = table.getColumnHeader(index);
				// The editor's viewer is refreshed so the new header is there before it is opened.
				editor.viewer.refresh();
				editor.doOpen(column, -1, null);

			} finally {
				suppressEvents = false;
			}

		} else if (after) {
			// In query mode the after action names itself "Add column" when the insert would
			// append.
			if (index == columns) {
				insertColumnAfterAction.setText("Add column");
				insertColumnAfterAction.setToolTipText("Adds a column to the table");
			} else {
				insertColumnAfterAction.setText("I&nsert column after");
				insertColumnAfterAction.setToolTipText("Inserts a column after the cursor");
			}
		}

		return true;
	}

	private boolean deleteColumn(boolean doIt) {
		EditorVSRow propCnr = table.getHeader();

		EditorVSColumnHeader[] headers = propCnr.getColumnHeaders();
		int columns = headers.length;
		int pos = selectedColumn;

		// Deleting needs a header column under the cursor and at least two columns, so the table
		// never loses its last column.
		if (pos <= 0 || pos > headers.length || columns < 2) {
			return false;
		}

		pos--;
		if (doIt) {
			EditorVSColumnHeader column = headers[pos];

			// Deletion is left to PropHelper.doDelete, which receives the header and the editor.
			PropHelper.doDelete("Delete column", new GProp[] { column }, editor, null);
		}

		return true;
	}

	/**
	 * Swaps the cursor column with its left (second = false) or right (second = true) neighbour by
	 * reordering the header's children, rebuilds the table and moves the cursor along with the
	 * column.
	 */
	private boolean moveColumn(boolean doIt, boolean second) {
		EditorVSRow header = table.getHeader();
		EditorVSColumnHeader[] headers = header.getColumnHeaders();
		int columns = headers.length;
		int pos = selectedColumn;

		// Needs a header column under the cursor, at least two columns, and a neighbour on the
		// side of the move.
		if (pos <= 0 || pos > headers.length || columns < 2) {
			return false;
		}

		pos--;
		if (second) {
			if (pos == columns - 1)
				return false;
		} else {
			if (pos == 0)
				return false;
		}

		if (doIt) {
			// remember the cursor row
			int selectedRowIndex = -1;

			// The item position is remembered because the rebuild resets the cursor.
			TableItem item = cursor.getRow();
			if (item != null) {
				selectedRowIndex = rowsTable.indexOf(item);
			}

			// table move column within the children container (headers)
			ArrayList<Atom> moveList = new ArrayList<Atom>();
			// The atom list has the headers in order followed by all other children, since the
			// reorder must name every child.
			for (EditorVSColumnHeader column : headers)
				moveList.add(column.getPropAtom());

			for (GProp property : header.getProps())
				if (!(property instanceof EditorVSColumnHeader))
					moveList.add(property.getPropAtom());

			// pos indexes the header part of the list; for example pos 1 moving right swaps
			// entries 1 and 2, and the cursor goes from table column 2 to 3.
			Atom[] names = moveList.toArray(new Atom[moveList.size()]);
			Atom swap = names[pos];

			// swap around
			int i = second ? 1 : -1;

			names[pos] = names[pos + i];
			names[pos + i] = swap;

			// the cursor column after the move
			int newSelectedColumn = selectedColumn + i;

			// Widths are saved before the reorder so each header keeps its own width.
			suppressEvents = true;
			try {
				// save the column widths so far
				saveColumnWidths();

				ComplexOperation operation = new ComplexOperation("Move column", null, editor);
				operation.reorderProps(header, names);

				executeOperation(operation);

				// invoke UI rebuild
				rebuildTable();

				// re-position cursor (do this AFTER rebuild)
				if (newSelectedColumn >= 0 && selectedRowIndex >= 0)
					cursor.setSelection(selectedRowIndex, newSelectedColumn);

			} finally {
				suppressEvents = false;
			}

			updateActions();
		}

		return true;
	}

	// ..................................................................

	private boolean clearTable(boolean doIt) {
		// Removes every row of the table in one undoable operation; not available when there are
		// no rows.
		if (table.getRowCount() == 0)
			return false;

		if (doIt) {
			// delete all rows
			ComplexOperation operation = new ComplexOperation("Clear table", TablePanel.this, editor);

			// Only row children of the rows container are removed, from last to first; other
			// children stay.
			GProp[] properties = table.getRowsContainer().getProps();

			int j = properties.length;
			while (--j >= 0)
				if (properties[j] instanceof EditorVSRow)
					operation.removeProp(properties[j]);

			executeOperation(operation);
		}

		return true;
	}

	/**
	 * Refreshes the viewer, records the current row selection as the selection after the
	 * operation, runs it through PropHelper and updates the actions.
	 */
	private void executeOperation(ComplexOperation operation) {
		rowsViewer.refresh();
		operation.setSelectionAfter(getSelectionBefore(operation));
		PropHelper.executeOperation(getShell(), operation);
		updateActions();
	}

	// ------------------------------------------------------------------------
	// implements UNDO/REDO selection management interface

	public void doComplexOperationSelection(GProp<?>[] finalSelection) {
		// Called for undo and redo to bring back the rows selected at that time; the viewer is
		// refreshed first so the rows it is given are present.
		rowsViewer.refresh();
		rowsViewer.setSelection(new StructuredSelection(finalSelection), true);
	}

	public boolean isReturningSelectionBeforeOperation() {
		return true;
	}

	/**
	 * Records each selected row as a container selection on the given operation; null means no row
	 * was selected.
	 */
	public ContainerSelection[] getSelectionBefore(ComplexOperation operation) {
		ArrayList<ContainerSelection> selection = new ArrayList<ContainerSelection>();

		for (EditorVSRow bp : getSelectedRows())
			selection.add(operation.newContainerSelection(bp.getParent(), bp.getPropAtom()));

		return selection.isEmpty() ? null : selection.toArray(new ContainerSelection[selection.size()]);
	}

	// ------------------------------------------------------------------------
	// context menu for the views that delegate the context menu handling

	public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp prop) {

		// Context menu for the field actor list: a new actor is always offered; a selected actor
		// also gets an edit entry and, if it resolves to a Java element, an entry to open it in
		// the Java editor.
		menu.add("&New Field Actor...", appUI.imageNewFieldActor, event -> newFieldActor());

		DesignerProp designerProp = Activator.getFirstSelectedProperty(viewer.getSelection());
		if (designerProp != null) {

			PropCnr choice = designerProp.getPropCnr();
			if (choice instanceof EditorFieldActor) {
				menu.add("&Edit Field Actor...", appUI.imageEditPen, event -> editFieldActor()). //
						addSeparator();

				// resolve reports a method or a type; the menu text names a method by name and a
				// class by its qualified name.
				MethodLookup lookup = ((EditorFieldActor) choice).resolve();
				if (lookup.element != null) {

					String what;
					if (lookup.element instanceof IMethod) {
						what = "Show method '" + ((IMethod) lookup.element).getElementName() + "' in Java editor";
					} else {
						what = "Show class '" + ((IType) lookup.element).getFullyQualifiedName('.') + "' in Java editor";
					}

					menu.add(what, appUI.imageGotoInput, event -> gotoJava(what));
				}
			}
		}
	}

	public void appendMenuItems(Viewer viewer, IzMenu menu, DesignerProp prop) {
	}

	public boolean doAddExpandCollapseAll(final Viewer viewer, IzMenu menu, DesignerProp prop) {
		return false;
	}

	/**
	 * The field actors container of the selected header, or null when the whole table is selected.
	 */
	public DesignerProp getTarget() {
		return selectedHeader != null ? selectedHeader.getActors().getDesigner() : null;
	}

	private void newFieldActor() {

		FieldActorMethodDialog dialog = new FieldActorMethodDialog(getShell(), table, null);
		// showAndGetMethodName returns null when cancelled, and then nothing is added.
		String methodName = dialog.showAndGetMethodName();
		if (methodName != null) {

			// execute as operation
			int actorIndex = -1;

			// The actor is inserted below the selected actor; with no selection the index stays
			// -1.
			DesignerProp designerProp = Activator.getFirstSelectedProperty(methodsViewer.getSelection());
			if (designerProp != null)
				actorIndex = designerProp.getPropCnr().getPropIndex() + 1;

			EditorFieldActors parent = selectedHeader.getActors();
			EditorFieldActor actor = new EditorFieldActor(parent.createUniqueAtom(""), methodName);

			ComplexOperation operation = new ComplexOperation("New column field actor", null, editor);
			operation.insertProp(parent, actor, actorIndex);

			PropHelper.executeOperation(getShell(), operation);
		}
	}

	/**
	 * Changes the method of the selected actor through the dialog, prefilled with the current
	 * method name; the change is recorded in an operation so it can be undone.
	 */
	private void editFieldActor() {
		DesignerProp designerProp = Activator.getFirstSelectedProperty(methodsViewer.getSelection());
		if (designerProp != null) {

			PropCnr choice = designerProp.getPropCnr();
			if (choice instanceof EditorFieldActor) {

				EditorFieldActor actor = (EditorFieldActor) choice;
				FieldActorMethodDialog dialog = new FieldActorMethodDialog(getShell(), table, actor.getMethodName());

				String methodName = dialog.showAndGetMethodName();
				if (methodName != null) {

					// perform as operation
					ComplexOperation operation = new ComplexOperation("Edit column field actor", null, editor);
					actor.setMethodName(methodName, operation);

					PropHelper.executeOperation(getShell(), operation);
				}
			}
		}
	}

	/**
	 * Opens the Java element of the selected field actor, if it resolves to one; the menu text is
	 * passed on as the title.
	 */
	private void gotoJava(String title) {
		DesignerProp designerProp = Activator.getFirstSelectedProperty(methodsViewer.getSelection());
		if (designerProp != null) {

			PropCnr choice = designerProp.getPropCnr();
			if (choice instanceof EditorFieldActor) {

				MethodLookup lookup = ((EditorFieldActor) choice).resolve();
				if (lookup.element != null) {
					JavaHelper.gotoJava(getShell(), title, lookup.element);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// connection listener view

	static class ConnectionNode extends TreeItemNavigatorPresentation implements INavigatorTooltip {
		/**
		 * Connected component shown in the connections list; the first column uses the designer's
		 * text and image, and the reference column its reference property name.
		 */
		private final DesignerProp designerProp;

		ConnectionNode(DesignerProp designerProp, Object parent) {
			super(designerProp.getCNText(0), designerProp.getCNImage(0), parent);

			this.designerProp = designerProp;
		}

		public String getCNText(int columnIndex, int customFlags) {
			// Every column index shows the reference name, since the only text column it is asked
			// for is the reference column.
			return designerProp.getPropCnr().getReferencePropName();
		}

		public boolean hasCNToolTip(ViewerCell cell) {
			return designerProp.hasCNToolTip(cell);
		}

		public Composite createCNToolTip(Event event, final ViewerCell cell, Composite parent) {
			return designerProp.createCNToolTip(event, cell, parent);
		}
	}

	/**
	 * Rebuilds the connections list from the listeners of the selected header, or of the table
	 * when none is selected. Returns whether any connection was listed; onEditedProperty uses that
	 * to choose the tab.
	 */
	private boolean refreshConnections() {
		if (isDisposed())
			return false;

		boolean any = false;
		rootPresentation.removeAllChildren();
		// The flag is cleared here so the next onConnections queues another refresh.
		connectionsPending = false;

		if (selectedHeader != null) {
			// TablePanel listeners are skipped, since this panel listens to the model itself and
			// is not a connection.
			IVSColumnListener[] columnListeners = selectedHeader.getColumnListeners();
			for (IVSColumnListener listener : columnListeners) {

				// skip this panel
				if (listener instanceof TablePanel)
					continue;

				if (listener instanceof IPropDesigner) {
					rootPresentation.addChild(new ConnectionNode(((IPropDesigner) listener).getDesigner(), rootPresentation));
					any = true;

				} else {
					// A listener that is not a designer cannot be shown or opened, so it is only
					// reported on the error stream.
					System.err.println("Connection in VSColumnHeader is not a Designer Property: " + listener);
				}
			}
		}

		else {
			IVSTableListener[] tableListeners = table.getTableListeners();
			for (IVSTableListener listener : tableListeners) {

				// skip this panel
				if (listener instanceof TablePanel)
					continue;

				if (listener instanceof IPropDesigner) {
					rootPresentation.addChild(new ConnectionNode(((IPropDesigner) listener).getDesigner(), rootPresentation));
					any = true;

				} else {
					System.err.println("Connection in VSTable is not a Designer Property: " + listener);
				}
			}
		}

		connectionsViewer.refresh();
		return any;
	}

	// ------------------------------------------------------------------------
	// IVSColumnListener

	public Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> reference) {
		return null;
	}

	public void onResolved(VSRelativeReference<?> reference, VSColumnHeader columnHeader) {
	}

	public void onBroken(VSRelativeReference<?> reference, VSColumnHeader columnHeader) {
	}

	public void onStateChanged(VSColumnHeader columnHeader, IVSComponentState.State state, boolean willDispose) {
	}

	public void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean isSet) {
	}

	public void onSingleSelectionChanged(VSColumnHeader columnHeader, int rowIndex) {
	}

	public void onSelectionChanged(VSColumnHeader columnHeader, VSRow selectedRow, int rowIndex, boolean selected) {
	}

	public void onStateChanged(VSColumnHeader columnHeader, VSField forField, IVSComponentState.State state, boolean forSelection) {
	}

	public void onCellValueChanged(VSColumnHeader columnHeader, VSField forField, Value oldValue, GProp<?> vetoProperty, IPostEventProcessing postEventProcessing) {
	}

	public void onRowAdded(VSColumnHeader columnHeader, VSRow row, int rowIndex) {
	}

	public void onRowRemoved(VSColumnHeader columnHeader, VSRow row, int rowIndex) {
	}

	// ------------------------------------------------------------------------
	// IVSTableListener

	public void onResolved(VSRelativeReference<?> reference, VSTable table) {
	}

	public void onBroken(VSRelativeReference<?> reference, VSTable table) {
	}

	public void onStateChanged(VSTable table, IVSComponentState.State state, boolean forSelection) {
	}

	public void onSingleSelectionChanged(VSTable table, int rowIndex) {
	}

	public void onRowAdded(VSRow row, int rowIndex) {
	}

	public void onRowRemoved(VSRow row, int rowIndex) {
	}

	public void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean forSelection) {
	}

	public void onCellStateChanged(VSField forField, IVSComponentState.State state, boolean forSelection) {
	}

	public void onCellValueChanged(VSField forField, Value oldValue, GProp<?> vetoProperty, IPostEventProcessing postEventProcessing) {
	}

	// ------------------------------------------------------------------------

	public void onConnections(IVSColumnListener[] columnListeners) {
		// Queues one asynchronous refresh; further calls are ignored while it is pending.
		if (!connectionsPending) {
			connectionsPending = true;
			getDisplay().asyncExec(() -> refreshConnections());
		}
	}

	public void onConnections(IVSTableListener[] tableListeners) {
		if (!connectionsPending) {
			connectionsPending = true;
			getDisplay().asyncExec(() -> refreshConnections());
		}
	}

	/**
	 * Opens the connected component's property in its editor on double-click.
	 */
	private void onConnectionDoubleClick() {
		Object element = ((IStructuredSelection) connectionsViewer.getSelection()).getFirstElement();
		if (element instanceof ConnectionNode) {
			PropHelper.doOpen(true, new GProp[] { (GProp<?>) ((ConnectionNode) element).designerProp.getPropCnr() });
		}
	}

	// ------------------------------------------------------------------------
	// editors

	private boolean updateSelectedState(boolean doIt, EditorVSRow[] selection) {
		// Handles the "Selected" row state. Query mode checks the action if any selected row is
		// selected and returns false when the table has no selection type (0) or no rows are
		// selected. In doIt mode a single-selection table (type 1) selects only the cursor row and
		// clears all others, while other types set or clear each selected row.
		int selectionType = table.getSelectionType();

		if (selectionType == 0)
			return false;

		if (selection == null)
			selection = getSelectedRows();

		// The check mark means at least one selected row is selected.
		boolean state = false;
		for (EditorVSRow row : selection) {
			if (row.isSelected()) {
				state = true;
				break;
			}
		}

		if (!doIt) {
			selectedAction.setChecked(state);
		}

		if (selection.length == 0)
			return false;

		if (doIt) {
			// The new state comes from the action's checked flag, not from the rows.
			state = selectedAction.isChecked();
			ComplexOperation operation = new ComplexOperation("Set row selected state to " + state, this, editor);
			boolean singleSelectionTable = selectionType == 1;

			// For single selection every row of the table is visited, so at most one row keeps
			// SELECTED.
			for (EditorVSRow row : singleSelectionTable ? table.getRows() : selection) {

				BoolProp prop = row.getProp(Atom.SELECTED, BoolProp.class);
				if (singleSelectionTable ? state && row == selectedRow : state) {
					if (prop == null) {
						operation.addProp(row, new BoolProp(Atom.SELECTED, Boolean.TRUE));

					} else if (!prop.getBool()) {
						operation.setPropValue(prop, Boolean.TRUE);
					}
				} else {
					if (prop != null) {
						operation.removeProp(prop);
					}
				}

			}

			if (operation.hasPerformedAnOperation()) {
				executeOperation(operation);
			}

			table.fireRowSelection();
		}

		return true;
	}

	/**
	 * Handles the "Read only" row state: checked if any selected row is read-only; applying adds
	 * or sets READONLY = true, or removes the property, on each selected row.
	 */
	private boolean updateReadOnlyState(boolean doIt, EditorVSRow[] selection) {
		if (selection == null)
			selection = getSelectedRows();

		boolean state = false;
		for (EditorVSRow row : selection) {
			if (row.isReadOnly()) {
				state = true;
				break;
			}
		}

		if (!doIt) {
			readOnlyAction.setChecked(state);
		}

		if (selection.length == 0)
			return false;

		if (doIt) {
			state = readOnlyAction.isChecked();
			ComplexOperation operation = new ComplexOperation("Set row read only state to " + state, this, editor);

			for (EditorVSRow row : selection) {

				BoolProp prop = row.getProp(Atom.READONLY, BoolProp.class);
				if (state) {
					if (prop == null) {
						operation.addProp(row, new BoolProp(Atom.READONLY, Boolean.TRUE));

					} else if (!prop.getBool()) {
						operation.setPropValue(prop, Boolean.TRUE);
					}

				} else {
					if (prop != null) {
						operation.removeProp(prop);
					}
				}
			}

			if (operation.hasPerformedAnOperation()) {
				executeOperation(operation);
			}
		}

		return true;
	}

	/**
	 * Handles the "Enabled" row state: checked only if all selected rows are enabled. Enabled is
	 * the default, so enabling removes the ENABLED property and disabling stores it as false.
	 */
	private boolean updateEnabledState(boolean doIt, EditorVSRow[] selection) {
		if (selection == null)
			selection = getSelectedRows();

		boolean state = true;
		for (EditorVSRow row : selection) {
			if (!row.isEnabled()) {
				state = false;
				break;
			}
		}

		if (!doIt) {
			enabledAction.setChecked(state);
		}

		if (selection.length == 0)
			return false;

		if (doIt) {
			state = enabledAction.isChecked();
			ComplexOperation operation = new ComplexOperation("Set row enabled state to " + state, this, editor);

			for (EditorVSRow row : selection) {

				BoolProp prop = row.getProp(Atom.ENABLED, BoolProp.class);
				if (state) {
					if (prop != null) {
						operation.removeProp(prop);
					}

				} else {
					if (prop == null) {
						operation.addProp(row, new BoolProp(Atom.ENABLED, Boolean.FALSE));

					} else if (prop.getBool()) {
						operation.setPropValue(prop, Boolean.FALSE);
					}
				}
			}

			if (operation.hasPerformedAnOperation()) {
				executeOperation(operation);
			}
		}

		return true;

	}

	/**
	 * Handles the "Visible" row state like the enabled state: checked only if all selected rows
	 * are visible, with VISIBLE stored only as false and removed to make a row visible again.
	 */
	private boolean updateVisibleState(boolean doIt, EditorVSRow[] selection) {
		if (selection == null)
			selection = getSelectedRows();

		boolean state = true;
		for (EditorVSRow row : selection) {
			if (!row.isVisible()) {
				state = false;
				break;
			}
		}

		if (!doIt) {
			visibleAction.setChecked(state);
		}

		if (selection.length == 0)
			return false;

		if (doIt) {
			state = visibleAction.isChecked();
			ComplexOperation operation = new ComplexOperation("Set row visible state to " + state, this, editor);

			for (EditorVSRow row : selection) {

				BoolProp prop = row.getProp(Atom.VISIBLE, BoolProp.class);
				if (state) {
					if (prop != null) {
						operation.removeProp(prop);
					}

				} else {
					if (prop == null) {
						operation.addProp(row, new BoolProp(Atom.VISIBLE, Boolean.FALSE));

					} else if (prop.getBool()) {
						operation.setPropValue(prop, Boolean.FALSE);
					}
				}
			}

			if (operation.hasPerformedAnOperation()) {
				executeOperation(operation);
			}
		}

		return true;
	}

	// ------------------------------------------------------------------------

	private class RunnableAction extends PartAction {

		/**
		 * Action that runs its lambda after updateActions, so the command sees the current cursor
		 * cell and selection.
		 */
		private final Runnable runnable;

		private RunnableAction(String label, String toolTip, ImageDescriptor imageDescriptor, Runnable runnable) {
			super(editor, label, toolTip, imageDescriptor);

			this.runnable = runnable;
		}

		private RunnableAction(String label, String toolTip, ImageDescriptor imageDescriptor, ImageDescriptor disabledImageDescriptor,
                                               Runnable runnable) {
			super(editor, label, toolTip, imageDescriptor, disabledImageDescriptor);

			this.runnable = runnable;
		}

		@Override
		public void run() {
			// The cursor or selection may have changed since the last update, for example through
			// the keyboard, so the shared state is recomputed first.
			updateActions();

			runnable.run();
		}
	}

}
