/*
 * Edits a base text table of KString entries alongside parallel text tables in one JFace table:
 * column 0 holds the text ID and column k holds the entry of textTables.get(k - 1). Cursor and
 * selection changes run updateStatesEx, which sets activeColumn, activeRow, activeProp and
 * selectedProp, and most actions pick their target table from these through getActiveTable. Model
 * changes are built as ComplexOperations and run through runOperation. Translation replies arrive
 * asynchronously and are either counted by a progress runnable or written straight into the target
 * table; the static currentProp holds back automatic translation of an entry until the user leaves
 * it. Open parallel tables persist in the base table's "$last" property.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.IClipboardSelection;
import com.zaltenex.editor.IContextMenuContributor;
import com.zaltenex.editor.IContextMenuContributorFormControl;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.ContainerParticipant;
import com.zaltenex.editor.complex.ContainerSelection;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.handler.ISelectionEnablerHandler;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FilePropSaveable;
import com.zaltenex.prop.MementoPropCnr;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.swt.IFilterListener;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.IzTableCursor;
import com.zaltenex.swt.IzToolTipImpl;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.text.prop.TextTableDesignerProp;
import com.zaltenex.text.prop.ValidateKStringPropSubOperation;
import com.zaltenex.translate.EditorTranslationEngine;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringArrayProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.TTableItem;
import com.galvedor.swt.widget.IZ_CLabel;
import com.galvedor.swt.widget.IZ_Label;
import com.galvedor.swt.widget.IZ_Text;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.translate.ITranslationEngine;
import com.galvedor.translate.ITranslationReply;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PartInitException;

/**
 * Implements the complex-operation selection callbacks, the selection-enabler checks for cut,
 * copy, paste and delete, column filter notifications, prop events from the listened tables,
 * KString rendering info and double clicks, so one instance answers all of these interfaces
 * itself.
 */
@SuppressWarnings({"restriction", "nls"})
public class TextTableEditor extends PropEditorPart
		implements IComplexOperationSelection, ISelectionEnablerHandler, IFilterListener, EventListener, IKStringInfoProvider, IDoubleClickListener {

	public static final String ID = TextTableEditor.class.getName();
	/**
	 * Classes selectable as parallel text tables
	 */
	public static final Class<?>[] TEXT_TABLE_CLASSES = new Class<?>[] { EditorTextTable.class };

	/** Editor base text table */
	private EditorTextTable textTable;
	// Base table first, then each parallel table in column order, so index i feeds table column i
	// + 1. Index 0 holds the editor's own table, added first in createEditorComposite, and the
	// close methods remove indices of 1 and up.
	private final ArrayList<EditorTextTable> textTables = new ArrayList<>();

	// Common GUI
	private IZ_CLabel selectedIdLabel;
	private IZ_CLabel headerLabel;

	// Text input GUI (the text table)
	private TooltipTableViewer viewer;
	private TextTableContentProvider contentProvider;
	private TextTableLabelProvider labelProvider;
	private IZ_Label idLabel;
	private IZ_Label textLabel;
	private Table table;
	private IzTableCursor tableCursor;
	private ScrollBar horizontalScrollBar;
	private IZ_Text idText;
	private KStringStyledText textStyledText;

	// Actions
	private ToolItem editableToolItem;
	private PartAction openParallelAction;
	private PartAction closeParallelAction;
	private PartAction closeAllParallelAction;
	private PartAction settingsAction;
	private PartAction translateFromAction;
	private PartAction translateToAction;
	private PartAction validateAction;
	private PartAction invalidateAction;
	private PartAction createMissingAction;
	private PartAction selectMissingAction;
	private PartAction removeMissingAction;
	private PartAction importAction;
	private PartAction exportAction;
	private PartAction addPlainTextAction;
	private PartAction addPlainTextTagAction;
	private PartAction addHtmlTextAction;
	private PartAction addHtmlTextTagAction;
	private PartAction nextInvalidAction;
	private PartAction previousInvalidAction;

	// Basic
	private boolean directEditEnabled;

	// Part layout
	private Composite editorComposite;
	private ToolItem translateToolItem;
	// Set only while restoreCursorRow selects the cursor row, so that selection does not lead back
	// into another cursor-row selection.
	private boolean selectingCursorRow;
	// Table column of the current cell: 0 for the ID column, k for textTables.get(k - 1). Set from
	// the cursor in updateStatesEx, or from cellText while a cell is being edited in place.
	private int activeColumn;
	// Row index of the current cell in the table; selectInvalidEntry starts its scan from it and
	// refuses to scan while it is negative.
	private int activeRow;
	private CommonTextActions commonTextActions;
	private Object[] cellMenuItems;
	private Object[] textControlMenuItems;
	private IzSubMenu addTextSubMenu;
	private ToolItem viewModeToolItem;
	// Radio items indexed by view mode: 0 shows base table entries only, 1 entries from all
	// tables, 2 only entries common to all tables, matching the labels set in
	// createEditorComposite.
	private final IzMenuItem[] viewModeItems = new IzMenuItem[3];
	private int viewMode;
	// Weights of the entry pane and the table pane in the sash form; replaced by the "top" and
	// "bottom" memento values when both are stored, and written back by layoutLater.
	private int[] sashWeights = { 1, 8 };
	private SashForm sashForm;
	private MementoPropCnr memento;

	// Selection
	private KStringProp activeProp;
	// The activeProp at the time the ID field was last written or edited; while it still equals
	// activeProp, updateStatesEx keeps what the user typed in the focused ID field instead of
	// overwriting it.
	private KStringProp lastIdProp;
	// Entry shown in the text field: the prop with the active row's ID in the active column's
	// table, or the row prop itself when the ID column is active.
	private KStringProp selectedProp;
	// True while the code itself writes the ID field or renames props, so validateIdRename ignores
	// the modify events those writes raise.
	private boolean updatingIdText;
	private String[] selectedIds;

	// Triggered by layoutListener on resizes of the two sash panes; when it runs it reads the
	// current sash weights and writes them to the memento under "top" and "bottom", which
	// createEditorComposite reads back the next time the editor opens.
	private final InvokeSWTLater layoutLater = new InvokeSWTLater(500, () -> {
		if(sashForm != null && !sashForm.isDisposed()) {
			sashWeights = sashForm.getWeights();
			memento.setInt("top", sashWeights[0]);
			memento.setInt("bottom", sashWeights[1]);
		}
	});

	private Listener layoutListener = e -> {
		layoutLater.trigger();
	};

	// Lays out one filter field per table column inside the header label, so the filter row lines
	// up with the columns below it.
	private final Layout headerLayout = new Layout() {
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			return new Point(0, appUI.cyProperty() + 6);
		}

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			// Each filter is cyProperty() + 2 high and placed 2 pixels from the top of a header
			// that computeSize makes cyProperty() + 6 high.
			int y = appUI.cyProperty() + 2;
			int w;
			int nl = table.getColumnCount();
			int x = 2;
			if(horizontalScrollBar != null) {
				// Shifts the filters left by the horizontal scroll offset so they follow scrolled
				// columns. Example: column widths 150 and 200 with the bar scrolled by 30 put
				// filter 0 at x = -28 with width 146, and filter 1 at x = 122 with width 196.
				x -= horizontalScrollBar.getSelection();
			}
			for(int l = 0; l < nl; l++) {
				w = table.getColumn(l).getWidth();
				// columnFilters holds one filter per table column, as createLayout adds one for
				// the ID column and one per text table, so index l addresses the filter of column
				// l.
				columnFilters.get(l).setBounds(x, 2, Math.max(0, w - 4), y);
				x += w;
			}
		}
	};

	private final Listener headerListener = new Listener() {
		@Override
		public void handleEvent(Event e) {
			// Runs on table resize, column resize or move, and horizontal scrolling; it hooks the
			// scroll bar if the table has a new one and lays the filters out again at the new
			// column positions.
			hookScrollBar();
			headerLabel.layout(true);
			headerLabel.update();
		}
	};

	// Filtering
	private final ArrayList<IzFilter> columnFilters = new ArrayList<>();
	private final ViewerFilter rowFilter = new ViewerFilter() {
		@Override
		public boolean select(Viewer unused, Object parent, Object element) {
			if(!(element instanceof KStringProp)) {
				return false;
			}
			// column counts in step with the filters, so a filter's text is compared with the
			// label of its own column using the relaxed search from Utilities; a null label never
			// matches and an element that is not a KStringProp is never shown.
			int column = 0;
			if(!columnFilters.isEmpty()) {
				for(IzFilter columnFilter : columnFilters) {
					String filter = columnFilter.getText();
					if(!filter.isEmpty()) {
						String column_text = labelProvider.getColumnText(element, column);
						return column_text == null ? false : Utilities.relaxedSearchIndexOf(column_text, filter) >= 0;
					}
					column++;
				}
				return true;
			}
			return true;
		}
	};

	/** The prop currently being edited and whether it has been changed since it became current */
	private static KStringProp currentProp;
	// Both fields are static and so shared by every open editor of this class: one entry across
	// all of them is current at a time, and onKStringPropChanged consults it before translating.
	private static boolean currentPropEdited;

	// Registers EditorTextTable as the container class this editor part edits.
	public TextTableEditor() {
		super(EditorTextTable.class);
	}

	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException {
		// The editor's own container becomes the base table; the editor listens to it for prop
		// events, which onEvent uses to follow renames of the active entry.
		textTable = (EditorTextTable)propCnr;
		if(textTable.isDisposed()) {
			System.err.println("TextTable disposed of!");
		}
		textTable.addPropListener(this);
	}

	@Override
	public void dispose() {
		// Remove prop listeners
		for(EditorTextTable t : textTables) {
			// Clearing the current prop here may still translate it: if the user had edited an
			// entry of this table, setCurrentProp(null) hands that entry to onKStringPropChanged
			// before the editor goes away.
			t.removePropListener(this);
			clearCurrentProp(t);
		}
		// Dispose menu(s)
		if(commonTextActions != null) {
			commonTextActions.dispose();
		}
		// Super dispose
		super.dispose();
	}

	/**
	 * Creates the editor actions.
	 */
	private void createActions() {
		addPlainTextAction = new PartAction(this, "Plain text", "Adds a new entry as plain text type",
			ir.get("new_text_text.gif")).with(() -> addTextId(false, false));
		addPlainTextTagAction = new PartAction(this, "Plain text with tags",
			"Adds a new entry as plain text type with tag processing", ir.get("new_text_text_tag.gif"))
				.with(() -> addTextId(false, true));
		addHtmlTextAction = new PartAction(this, "HTML text", "Adds a new entry as HTML text type",
			ir.get("new_text_html.gif")).with(() -> addTextId(true, false));
		addHtmlTextTagAction = new PartAction(this, "HTML text with tags",
			"Adds a new entry as HTML text type with tag processing", ir.get("new_text_html_tag.gif"))
				.with(() -> addTextId(true, true));
		// Most of these actions wrap a method taking a do-it flag: the action calls it with true,
		// while updateActionStates and updateStatesEx call the same method with false to learn
		// whether the action should be enabled.
		openParallelAction = new PartAction(this, "Open another text file in parallel...",
			"Select and open another text table in parallel", ir.get("parallel.gif")).with(() -> openParallelPicker(true));
		closeParallelAction = new PartAction(this, "Close parallel text table", "Closes the selected parallel text table",
			ir.get("terminate.gif"), ir.get("terminate_disabled.gif")).with(() -> closeParallelTable(true, -1));
		closeAllParallelAction = new PartAction(this, "Closes all parallel text tables", "Closes all parallel text tables",
			ir.get("terminate_all.gif"), ir.get("terminate_all_disabled.gif")).with(this::closeAllParallel);
		settingsAction = new PartAction(this, "Text table settings...", "Text table settings",
			ir.get("properties_icon.gif")).with(this::openTextSettings);
		previousInvalidAction = new PartAction(this, "Previous invalid entry", "Moves to the previous invalid entry",
			ir.get("move_up.gif"), ir.get("move_up_disabled.gif")).with(() -> selectInvalidEntry(true, false));
		nextInvalidAction = new PartAction(this, "Next invalid entry", "Moves to the next invalid entry",
			ir.get("move_down.gif"), ir.get("move_down_disabled.gif")).with(() -> selectInvalidEntry(true, true));
		// Shared text actions such as rich text, tag insertion and entry type switches, reused by
		// the toolbar and the context menus; updateStatesEx feeds them selectedProp.
		commonTextActions = new CommonTextActions(
			getShell(),
			getModuleModel(),
			this,
			null,
			null,
			this,
			null);
		translateToAction = new PartAction(this, "Translate selection from derived table to this table",
			ir.get("translate_to.gif")).with(() -> translateSelection(true));
		// Passes the editor's own display and shell and no caller operation, so the translation
		// runnable creates its own operation and runs it when done.
		translateFromAction = new PartAction(this, "Translate selection from this table to derived tables",
			ir.get("translate_from.gif")).with(() -> {
				translateToDerived(getShell().getDisplay(), getShell(), true, null, false);
			});
		validateAction = new PartAction(
			this,
			"Validate derived entry",
			"Validates a derived entry (that may have been translated automatically)",
			ir.get("translation_validate.gif")).with(() -> setEntryValidation(true, true));
		invalidateAction = new PartAction(
			this,
			"Invalidate derived entry",
			"Invalidates a derived entry (that may have been translated automatically)",
			ir.get("translation_invalidate.gif")).with(() -> setEntryValidation(true, false));
		createMissingAction = new PartAction(this, "Create missing derived entries").with(() -> createMissingEntries(true));
		// Both missing-entry actions call selectOrRemoveMissing with doit set; the first argument
		// chooses between selecting the over-defined rows and removing them in one operation.
		selectMissingAction = new PartAction(this, "Select entries not present in derived table")
			.with(() -> selectOrRemoveMissing(false, true));
		removeMissingAction = new PartAction(this, "Removes entries not present in derived table")
			.with(() -> selectOrRemoveMissing(true, true));
		importAction = new PartAction(this, "Import texts from file", ir.get("import.gif")).with(() -> importTexts(true));
		exportAction = new PartAction(this, "Exports texts to file", ir.get("export.gif")).with(() -> exportTexts(true));
	}

	// Maps a table column index to a text table: columns 0 and 1 both give the base table, column
	// 3 gives textTables.get(2).
	public EditorTextTable getEditedTextTable(int index) {
		return textTables.get((index > 1) ? (index - 1) : 0);
	}

	// Called while a cell is edited: records the cell's column, row and prop as the active ones so
	// actions triggered during editing target that cell, and returns the row's ID text from column
	// 0.
	String cellText(ViewerCell cell, int columnIndex) {
		activeColumn = columnIndex;
		ViewerRow viewerRow = cell.getViewerRow();
		TableItem item = (TableItem)viewerRow.getItem();
		activeRow = table.indexOf(item);
		Object o = viewerRow.getElement();
		activeProp = o instanceof KStringProp ? (KStringProp)o : null;
		selectedProp = activeProp;
		return item != null ? item.getText(0) : null;
	}

	void registerTextMenu(Text control) {
		registerFormControl(control);
		// The editing control's menu gets the add-text submenu first and the cell items last, and
		// targets the designer of the active column's table; action states are refreshed before
		// the menu fills.
		createMenu(control, new IContextMenuContributorFormControl() {
			public void prependItems(Control parent, IzMenu menu, DesignerProp target) {
				updateActionStates();
				menu.add(addTextSubMenu);
			}

			public void appendItems(Control parent, IzMenu menu, DesignerProp target) {
				menu.addItems(cellMenuItems);
			}

			@Override
			public DesignerProp getTarget() {
				return getActiveTable().getDesigner();
			}

			@Override
			public void appendMenuItems(Object object, IzMenu menu, DesignerProp target) {
				appendItems((Control)object, menu, target);
			}

			@Override
			public void prependMenuItems(Object object, IzMenu menu, DesignerProp target) {
				prependItems((Control)object, menu, target);
			}
		});
	}

	void editCell(ViewerCell cell) {
		viewer.editElement(cell.getElement(), cell.getColumnIndex());
	}

	// IDs come from column 0 of the selected items, so they name rows regardless of which tables
	// contain them; each caller looks the IDs up in the table it needs.
	private String[] getSelectedIds() {
		// Cache the IDs of the selected rows
		ArrayList<String> list = new ArrayList<>();
		for(TableItem item : table.getSelection()) {
			list.add(item.getText(0));
		}
		return selectedIds = list.toArray(new String[list.size()]);
	}

	@Override
	protected void onUpdateStates() {
		// Drops the stored ID list at each state update; getSelectedIds rebuilds it from the table
		// whenever it is called.
		selectedIds = null;
	}

	@Override
	protected void updateStatesEx() {
		// Nothing exists to update before createLayout has run or while disposeLayout has the
		// viewer nulled.
		if(viewer == null) {
			return;
		}
		// Returns early when restoreCursorRow has just selected the cursor row, leaving the rest
		// of the update undone for this call.
		if(restoreCursorRow()) {
			return;
		}
		// The cursor decides the active cell when present, which is only in read-only mode; in
		// editable mode activeColumn and activeRow come from cellText instead.
		if(tableCursor != null) {
			activeColumn = tableCursor.getColumn();
			TableItem item = tableCursor.getRow();
			Object o = null;
			if(item != null) {
				activeRow = table.indexOf(item);
				o = viewer.getViewerRowFromItem(item).getElement();
			}
			activeProp = (o instanceof KStringProp) ? (KStringProp)o : null;
			selectedProp = activeProp;
			// The cursor's foreground takes the background color the label provider gives that
			// cell, falling back to the list selection foreground when there is none.
			Color bg = labelProvider.getBackground(activeProp, activeColumn);
			tableCursor.setForeground((bg != null) ? bg : appUI.listSelectionForeground);
		}
		// Switches selectedProp to the active column's table, looked up by the row prop's atom:
		// with the cursor on column 2 the text field shows textTables.get(1)'s entry for that ID.
		if(activeColumn > 0 && activeProp != null) {
			Atom propAtom = activeProp.getPropAtom();
			selectedProp = textTables.get(activeColumn - 1).getProp(propAtom, KStringProp.class);
		}
		// Update the visual display GProp
		if(textStyledText != null) {
			textStyledText.setKStringProp(selectedProp, getModuleModel());
		}
		if(idText != null) {
			boolean enabled = textStyledText.isEnabled();
			// While the user types in the focused, enabled ID field for the same prop, the typed
			// text is kept; otherwise the field shows the active prop's name, or is empty with no
			// active row.
			String propName = enabled && idText.isFocusControl() && (lastIdProp == activeProp || activeProp == null)
					? idText.getText()
					: (activeProp != null ? activeProp.getPropName() : "");
			if(idText.isEnabled() != enabled) {
				idText.setEnabled(enabled);
			}
			textLabel.setEnabled(enabled);
			idLabel.setEnabled(enabled);
			// Writes the field only when the text differs, with updatingIdText set so the modify
			// listener does not start a rename, and resets any error coloring left by
			// validateIdRename.
			if(!propName.equals(idText.getText())) {
				updatingIdText = true;
				idText.setText(propName);
				idText.setToolTipText(null);
				idText.setForeground(appUI.entryFieldForeground);
				idText.setBackground(appUI.entryFieldBackground);
				updatingIdText = false;
				lastIdProp = activeProp;
			}
		}
		commonTextActions.updateStates(selectedProp, true);
		// The enable checks reuse the action methods with their do-it flag false, so each toolbar
		// button reflects what its action would do right now.
		previousInvalidAction.setEnabled(selectInvalidEntry(false, false));
		nextInvalidAction.setEnabled(selectInvalidEntry(false, true));
		validateAction.setEnabled(setEntryValidation(false, true));
		invalidateAction.setEnabled(setEntryValidation(false, false));
		// An entry stays current only while it is worked on: the text field has focus, or the
		// table or cursor has focus on a text column. Moving elsewhere clears it, which lets
		// setCurrentProp translate an edited entry.
		boolean keepCurrent = (textStyledText != null && textStyledText.isFocusControl())
				|| ((tableCursor != null && tableCursor.isFocusControl() || table.isFocusControl()) && activeColumn > 0);
		setCurrentProp(keepCurrent ? selectedProp : null);
	}

	// Refreshes the actions shown in dropdowns and context menus; it runs from the dropdown menu
	// listeners and the context menu contributors rather than from updateStatesEx.
	private void updateActionStates() {
		openParallelAction.setEnabled(openParallelPicker(false));
		closeParallelAction.setEnabled(closeParallelTable(false, -1));
		closeAllParallelAction.setEnabled(textTables.size() > 1);
		translateFromAction.setEnabled(translateToDerived(null, null, false, null, false));
		translateToAction.setEnabled(translateSelection(false));
		boolean created = createMissingEntries(false);
		createMissingAction.setEnabled(created);
		selectMissingAction.setEnabled(selectOrRemoveMissing(true, false));
		// Both missing-entry actions share one check, called with remove set and doit cleared,
		// which returns true as soon as any active-table entry lacks a counterpart.
		removeMissingAction.setEnabled(selectOrRemoveMissing(true, false));
		importAction.setEnabled(importTexts(false));
		exportAction.setEnabled(exportTexts(false));
	}

	/**
	 * @return the text table of the active column; the base table for the ID column
	 */
	private EditorTextTable getActiveTable() {
		// Clamps activeColumn - 1 into the list: the ID column 0 maps to the base table and a
		// column beyond the open tables maps to the last one, e.g. activeColumn 5 with three
		// tables gives index 2.
		int max = textTables.size() - 1;
		return textTables.get(Math.min(Math.max(0, activeColumn - 1), max));
	}

	private void createMenus() {
		addTextSubMenu = new IzSubMenu("Add new text ID", appUI.imageAdd);
		// The null between the plain and HTML actions sits where the toolbar dropdown places its
		// separator.
		addTextSubMenu
			.add(addPlainTextAction, addPlainTextTagAction, null, addHtmlTextAction, addHtmlTextTagAction);
	}

	@Override
	protected void createEditorComposite(Composite parent) {
		IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();

		// Create actions and menus
		createActions();
		createMenus();

		// Context menus
		cellMenuItems = new Object[15];
		// Slots left null fall between the action groups in the same places as the toolbar
		// separators; slot 0 and the gaps are not filled anywhere else.
		cellMenuItems[1] = commonTextActions.showRichText;
		cellMenuItems[3] = commonTextActions.insertTextIDTag;
		cellMenuItems[4] = commonTextActions.insertTextVSTag;
		cellMenuItems[5] = commonTextActions.insertHyperlink;
		cellMenuItems[6] = commonTextActions.insertImage;
		cellMenuItems[8] = commonTextActions.entryText;
		cellMenuItems[9] = commonTextActions.entryTextTag;
		cellMenuItems[10] = commonTextActions.entryHTML;
		cellMenuItems[11] = commonTextActions.entryHTMLTag;
		cellMenuItems[13] = validateAction;
		cellMenuItems[14] = invalidateAction;
		// The text control's menu lists the entry type switches, both translate actions and
		// validation, again with null slots between the groups.
		textControlMenuItems = new Object[11];
		textControlMenuItems[1] = commonTextActions.entryText;
		textControlMenuItems[2] = commonTextActions.entryTextTag;
		textControlMenuItems[3] = commonTextActions.entryHTML;
		textControlMenuItems[4] = commonTextActions.entryHTMLTag;
		textControlMenuItems[6] = translateFromAction;
		textControlMenuItems[7] = translateToAction;
		textControlMenuItems[9] = validateAction;
		textControlMenuItems[10] = invalidateAction;

		// Setup MAIN toolbar
		addToolbarSeparator();
		addToolbarPushButton(settingsAction);
		addToolbarSeparator();
		ToolItem addTextToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		addTextToolItem.setToolTipText("Add new text ID");
		addTextToolItem.setImage(appUI.imageAdd);
		DropdownSelectionListener addTextSelectionListener = new DropdownSelectionListener(addTextToolItem, true);
		addTextSelectionListener.add(addPlainTextAction);
		addTextSelectionListener.add(addPlainTextTagAction);
		addTextSelectionListener.addSeparator();
		addTextSelectionListener.add(addHtmlTextAction);
		addTextSelectionListener.add(addHtmlTextTagAction);
		addToolbarSeparator();
		addToolbarPushButton(commonTextActions.showRichText);
		addToolbarSeparator();
		addToolbarPushButton(commonTextActions.insertTextIDTag);
		addToolbarPushButton(commonTextActions.insertTextVSTag);
		addToolbarPushButton(commonTextActions.insertHyperlink);
		addToolbarPushButton(commonTextActions.insertImage);
		addToolbarSeparator();
		addToolbarPushButton(commonTextActions.entryText);
		addToolbarPushButton(commonTextActions.entryTextTag);
		addToolbarPushButton(commonTextActions.entryHTML);
		addToolbarPushButton(commonTextActions.entryHTMLTag);
		addToolbarSeparator();
		addToolbarPushButton(nextInvalidAction);
		addToolbarPushButton(previousInvalidAction);

		addToolbarSeparator();
		addToolbarPushButton(validateAction);
		addToolbarPushButton(invalidateAction);

		addToolbarSeparator();
		translateToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		translateToolItem.setToolTipText("Translate");
		translateToolItem.setImage(appUI.imageTranslate);
		DropdownSelectionListener translateSelectionListener = new DropdownSelectionListener(translateToolItem, false);
		// Action states are refreshed as the dropdown opens, since updateStatesEx does not touch
		// the translate actions.
		translateSelectionListener.addMenuListener(this::updateActionStates);
		translateSelectionListener.add(translateFromAction);
		translateSelectionListener.add(translateToAction);
		translateSelectionListener.addSeparator();
		translateSelectionListener.add(
			"Configure translation engine...",
			appUI.getImage("settings.png"),
			e -> configureTranslation());

		addToolbarSeparator();
		ToolItem textFunctionsToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		textFunctionsToolItem.setToolTipText("Text entry functions");
		textFunctionsToolItem.setImage(appUI.getImage("text_functions.gif"));
		DropdownSelectionListener textFunctionsSelectionListener = new DropdownSelectionListener(
			textFunctionsToolItem,
			false);
		textFunctionsSelectionListener.addMenuListener(this::updateActionStates);
		textFunctionsSelectionListener.add(createMissingAction);
		textFunctionsSelectionListener.add(removeMissingAction);
		textFunctionsSelectionListener.addSeparator();
		textFunctionsSelectionListener.add(importAction);
		textFunctionsSelectionListener.add(exportAction);

		// Setup SECOND toolbar
		addToolbarSeparator();
		addToolbar2Separator();
		// Editability toggle button
		directEditEnabled = prefs.getBoolean("texttable.editable.table");
		editableToolItem = addToolbarPushButton(
			this.toolBar2,
			"Toggles the table direct cell editability",
			appUI.imageEditProperties,
			SWT.CHECK,
			e -> toggleDirectEdit());
		editableToolItem.setSelection(directEditEnabled);
		addToolbar2Separator();
		viewModeToolItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
		viewModeToolItem.setToolTipText("Parallel text table entries view modes");
		viewModeToolItem.setImage(appUI.imageShow);
		DropdownSelectionListener viewModeSelectionListener = new DropdownSelectionListener(viewModeToolItem, false);
		viewModeSelectionListener.addMenuListener(this::updateActionStates);
		viewModeSelectionListener.add(openParallelAction);
		viewModeSelectionListener.add(closeParallelAction);
		viewModeSelectionListener.add(closeAllParallelAction);
		viewModeSelectionListener.addSeparator();
		// Items are stored by mode number, not menu order: the first entry shown, all tables, is
		// mode 1.
		viewModeItems[1] = viewModeSelectionListener
			.add("Show entries from all tables", SWT.RADIO, e -> setViewMode(1));
		viewModeItems[0] = viewModeSelectionListener
			.add("Show only base table entries", SWT.RADIO, e -> setViewMode(0));
		viewModeItems[2] = viewModeSelectionListener
			.add("Only show entries common to all tables", SWT.RADIO, e -> setViewMode(2));
		prefs.setDefault("texttable.view.mode", 1);
		// Clamps the stored mode into 0..2 so a bad preference value cannot index past
		// viewModeItems; e.g. 7 becomes 2 and -1 becomes 0.
		viewMode = Math.max(Math.min(prefs.getInt("texttable.view.mode"), 2), 0);
		viewModeItems[viewMode].setSelection(true);

		// Setup viewer
		editorComposite = parent;
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		editorComposite.setLayout(gridLayout);

		// Setup (parallel) table(s)
		EditorTextTable editorTable;
		// The editor's own table is added first, making it index 0 and table column 1.
		textTables.add(editorTable = textTable);
		// The persistent memento stores the sash weights; both must be present and non-negative,
		// -1 marking a missing value.
		memento = textTable.getPersistentMemento(true);
		int top = memento.getInt("top", -1);
		int bottom = memento.getInt("bottom", -1);
		if(top >= 0 && bottom >= 0) {
			sashWeights = new int[] { top, bottom };
		}

		// Parallel text tables
		StringArrayProp sProp = editorTable.getProp("$last", StringArrayProp.class);
		// "$last" holds the references of the parallel tables open when the list was last saved;
		// they are reopened in stored order, each becoming the next column.
		if(sProp != null) {
			String baseRef = editorTable.getDesigner().getModel().getProject().getName() + ":/" + BaseModules.TEXT.getModuleDirectory() + "/";
			String errRef = null;
			for(String s : (List<String>)(List<?>)sProp.getArrayList()) {
				// References without a colon are relative to the project's text module directory,
				// so "sub/file" becomes project name, ":/", module directory, "/sub/file", the
				// reverse of what saveParallelList stores.
				if(s.indexOf(':') < 0) {
					s = baseRef + s;
				}
				// References that do not resolve to an EditorTextTable are gathered into one
				// asynchronous message instead of failing the open; the editor still comes up with
				// the tables that did resolve.
				GProp<?> t = Activator.fileToData(editorTable.getPropFromReference(s));
				if(t instanceof EditorTextTable) {
					EditorTextTable table = (EditorTextTable)t;
					textTables.add(table);
					addOpenFile((FilePropCnr)table.getParent());
				} else {
					errRef = errRef == null ? ("Parallel text table not found:\n\n - " + s) : (errRef + "\n - " + s);
				}
			}
			if(errRef != null) {
				Activator.messageBoxAsync("Open parallel text table", errRef, SWT.ICON_ERROR | SWT.OK);
			}
		}

		// Finish UI
		createLayout();
	}

	/**
	 * @param type the selected view mode
	 */
	private void setViewMode(int type) {
		// Acts only when the chosen radio item is now selected, since SWT also reports the item
		// being deselected, and only when the mode actually changes.
		if(type != viewMode && viewModeItems[type].getSelection()) {
			IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();
			prefs.setValue("texttable.view.mode", type);
			// Settings set; update view
			viewMode = type;
			contentProvider.setType(type);
			viewer.refresh();
		}
	}

	/**
	 * Creates the entry area (unless the table is directly editable) and the table viewer.
	 */
	private void createLayout() {
		// Runs once on open and again through recreateLayout whenever editability or the set of
		// parallel tables changes; disposeLayout nulls the widget fields it sets first.
		Composite viewerParent = editorComposite;
		Composite headerParent;
		boolean editable = editableToolItem.getSelection();

		// Setup definition/text composite
		if(!editable) {
			// Read-only cells: the top pane of a vertical sash holds the ID and text fields for
			// the current cell and the bottom pane the table; both panes report resizes to
			// layoutListener.
			sashForm = new SashForm(editorComposite, SWT.VERTICAL | SWT.SMOOTH);
			sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
			int sashWidth = appUI.s5();
			sashForm.setSashWidth(sashWidth);
			Composite entryComposite;

			// Create ID definition/text composite
			GridLayout gridLayout = new GridLayout();
			gridLayout.verticalSpacing = 0;
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			entryComposite = new Composite(sashForm, 8);
			entryComposite.setLayout(gridLayout);
			entryComposite.addListener(SWT.Resize, layoutListener);
			entryComposite.setBackground(appUI.widgetBackground);
			selectedIdLabel = new IZ_CLabel(entryComposite, SWT.NONE);
			selectedIdLabel.setText("Selected Text ID:");
			selectedIdLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
			selectedIdLabel.setBackground(appUI.headerBackground);
			new LineWidget(entryComposite, true, 0, -1).setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

			// Create viewer header composite
			gridLayout = new GridLayout();
			gridLayout.verticalSpacing = 0;
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			viewerParent = new Composite(sashForm, SWT.NONE);
			viewerParent.setLayout(gridLayout);
			viewerParent.addListener(SWT.Resize, layoutListener);

			// Compose "textEntry"
			GridLayout fl = new GridLayout(2, false);
			int margin10 = appUI.s10();
			fl.horizontalSpacing = margin10;
			fl.verticalSpacing = margin10;
			fl.marginWidth = margin10;
			fl.marginHeight = margin10;
			Composite textEntry = new Composite(entryComposite, SWT.NONE);
			textEntry.setLayoutData(new GridData(GridData.FILL_BOTH));
			textEntry.setLayout(fl);

			idLabel = new IZ_Label(textEntry, SWT.NONE);
			idLabel.setText("ID:");
			GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gridData.minimumWidth = appUI.cx(40);
			gridData.widthHint = appUI.cx(400);
			idText = new IZ_Text(textEntry, SWT.SINGLE | SWT.BORDER);
			idText.setLayoutData(gridData);
			// Each change in the ID field tries a rename: an invalid or already used name only
			// colors the field, while a valid one renames the ID in every open table at once.
			idText.addModifyListener(e -> validateIdRename(idText.getText()));
			idText.setEnabled(false);
			idText.setForeground(appUI.entryFieldForeground);
			idText.setBackground(appUI.entryFieldBackground);
			registerFormControl(idText);
			gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
			gridData.verticalIndent = sashWidth + 1;
			textLabel = new IZ_Label(textEntry, SWT.NONE);
			textLabel.setText("Text:");
			textLabel.setLayoutData(gridData);

			gridData = new GridData(GridData.FILL_BOTH);
			gridData.heightHint = appUI.cy(48);
			textStyledText = new KStringStyledText(
				textEntry,
				SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI,
				this,
				this::updateStates);
			textStyledText.setLayoutData(gridData);
			textStyledText.setMargins(sashWidth, sashWidth, sashWidth, sashWidth);
			registerFormControl(textStyledText);
			createMenu(textStyledText, new IContextMenuContributorFormControl() {
				public void prependItems(Control parent, IzMenu menu, DesignerProp target) {
					updateActionStates();
					menu.add(addTextSubMenu);
				}

				public void appendItems(Control parent, IzMenu menu, DesignerProp target) {
					menu.addItems(textControlMenuItems);
				}

				@Override
				public DesignerProp getTarget() {
					return getActiveTable().getDesigner();
				}

				@Override
				public void appendMenuItems(Object object, IzMenu menu, DesignerProp target) {
					appendItems((Control)object, menu, target);
				}

				@Override
				public void prependMenuItems(Object object, IzMenu menu, DesignerProp target) {
					prependItems((Control)object, menu, target);
				}
			});

			// Finish constructing non-edit version of the table GUI
			new LineWidget(entryComposite, true, 0, -1).setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
			headerParent = viewerParent;
			new LineWidget(headerParent, true, 0, -1).setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
			sashForm.setWeights(sashWeights);
		} else {
			headerParent = viewerParent;
		}

		// Finish off with the table GUI
		commonTextActions.assignTextControl(textStyledText);
		GridData headerGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The header height is fixed at cyProperty() + 6, both in its grid data and in
		// computeSize, matching the height headerLayout reports.
		final int headerHeight = headerGridData.heightHint = appUI.cyProperty() + 6;
		headerLabel = new IZ_CLabel(headerParent, SWT.NONE) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean flush) {
				// Keep the height hint
				Point point = super.computeSize(wHint, hHint, flush);
				point.y = headerHeight;
				return point;
			}
		};
		headerLabel.setLayoutData(headerGridData);
		headerLabel.setLayout(headerLayout);
		appUI.applyHeaderGradient(headerLabel);
		// separator line
		new LineWidget(headerParent, true, 0, -1).setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		// Compose table viewer
		Composite tableParent = new Composite(viewerParent, SWT.NONE);
		tableParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Rows are created as TTableItem instances; a negative row index appends the row at the
		// end of the table.
		viewer = new TooltipTableViewer(
			tableParent,
			SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL) {
			@Override
			protected ViewerRow internalCreateNewRowPart(int style, int rowIndex) {
				return getViewerRowFromItem(
					new TTableItem(table, style, rowIndex >= 0 ? rowIndex : table.getItemCount()));
			}
		};
		ViewerToolTipSupport.enableFor(viewer);
		viewer.addDoubleClickListener(this);
		// Viewer context menus use the text-control item list and never offer expand or collapse
		// all, the table having no tree levels.
		registerViewer(viewer, 0, new IContextMenuContributor() {
			@Override
			public void prependMenuItems(Viewer unused, IzMenu menu, DesignerProp target) {
				updateActionStates();
				menu.add(addTextSubMenu);
			}

			@Override
			public void appendMenuItems(Viewer unused, IzMenu menu, DesignerProp target) {
				menu.addItems(textControlMenuItems);
			}

			@Override
			public boolean doAddExpandCollapseAll(Viewer unused, IzMenu menu, DesignerProp target) {
				return false;
			}

			@Override
			public DesignerProp getTarget() {
				return getActiveTable().getDesigner();
			}
		});
		table = viewer.getTable();
		table.setToolTipText("");
		table.setData("com.zaltenex.textEditor", this);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addListener(SWT.Resize, headerListener);
		hookScrollBar();
		// The popup is shown asynchronously, after the MenuDetect event has finished, using the
		// menu registered for the table.
		table.addListener(
			SWT.MenuDetect,
			e -> Display.getDefault().asyncExec(() -> {
				IzMenu menu = IzMenu.fromControl(table);
				if(menu != null && !menu.isDisposed()) {
					SWTHelper.showPopupMenu(menu);
				}
			}));

		// Setup table metrics
		labelProvider = new TextTableLabelProvider(columnFilters);
		labelProvider.setItalicFont(ApplicationUI.getInstance().getItalicFont());
		// One comparator is shared by the viewer and every column listener, so clicking any header
		// changes the sort of the whole table.
		TableComparator comparator = new TableComparator(labelProvider, table);
		viewer.setComparator(comparator);
		TableColumnLayout tcl = new TableColumnLayout();
		tableParent.setLayout(tcl);
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		if(editable) {
			viewerColumn.setEditingSupport(new TEditingSupport(viewer, 0, this, commonTextActions));
		}
		TableColumn column = viewerColumn.getColumn();
		column.setText("ID");
		column.setMoveable(false);
		column.addListener(SWT.Resize, headerListener);
		column.addListener(SWT.Move, headerListener);
		column.addSelectionListener(new ColumnListener(viewer, 0, comparator));
		// The ID column gets weight 10 and at least 150 pixels; the text columns share the rest.
		tcl.setColumnData(column, new ColumnWeightData(10, 150));
		// Each column gets its own filter field in the header, added in column order so a filter's
		// index equals its column index; filter edits reach onFilter.
		IzFilter izFilter = new IzFilter(headerLabel, this);
		columnFilters.add(izFilter);
		// Integer division splits 90 between the text columns: 1 table gives 90, 3 tables give 30
		// each, 4 give 22 each.
		int columnWidth = 90 / textTables.size();
		int column_index = 0;
		for(EditorTextTable editorTextTable : textTables) {
			column_index++;
			viewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
			if(editable) {
				viewerColumn.setEditingSupport(new TEditingSupport(viewer, column_index, this, commonTextActions));
			}
			column = viewerColumn.getColumn();
			column.setMoveable(false);
			column.setAlignment(SWT.LEFT);
			// Column headings come from each table's designer, in textTables order.
			column.setText(editorTextTable.getDesigner().getCNText(0));
			column.addListener(SWT.Resize, headerListener);
			column.addListener(SWT.Move, headerListener);
			tcl.setColumnData(column, new ColumnWeightData(columnWidth, 50));
			column.addSelectionListener(new ColumnListener(viewer, column_index, comparator));
			izFilter = new IzFilter(headerLabel, this);
			columnFilters.add(izFilter);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The table starts sorted ascending by ID.
		column = table.getColumn(0);
		table.setSortColumn(column);
		table.setSortDirection(SWT.UP);

		// Setup table cursor
		if(!editable) {
			// In read-only mode a table cursor drives the active cell; its selection events run
			// updateStates.
			tableCursor = new IzTableCursor(table, SWT.NONE);
			tableCursor.setForeground(appUI.listSelectionForeground);
			tableCursor.setBackground(appUI.listSelectionBackground);
			tableCursor.addListener(SWT.Selection, e -> updateStates());
			// The callback moves focus to the ID field when the cursor is on column 0 and to the
			// text field otherwise.
			IzTableCursor.initializeFullMultiTableSelection(viewer, tableCursor, () -> {
				if(tableCursor.getColumn() == 0) {
					if(!idText.isFocusControl()) {
						idText.setFocus();
					}
				} else if(!textStyledText.isFocusControl()) {
					textStyledText.setFocus();
				}
			});
			new IzToolTipImpl(tableCursor, false) {
				@Override
				protected Composite createToolTipContentArea(Event event, Composite parent) {
					try {
						KStringProp textProp = null;
						// The tooltip describes the current cell: the row prop for the ID column,
						// otherwise selectedProp from the active column's table; with no active
						// prop both are null.
						String idName = activeProp != null ? activeProp.getPropName() : null;
						if(idName != null) {
							textProp = activeColumn == 0 ? activeProp : selectedProp;
						}
						return TextTableDesignerProp.createCNToolTip(textTable, parent, textProp, idName);
					} catch(SWTError e) {
						// An SWT failure while building the tooltip is logged and replaced with a
						// plain label showing the error message.
						ILog.SEVERE(this.getClass(), "Failed tooltip creation", e);
						Composite composite = new Composite(parent, SWT.NONE);
						composite.setLayout(new FillLayout());
						new Label(composite, SWT.NONE).setText("Failed tooltip creation: " + e.getMessage());
						return composite;
					}
				}
			};
		}
		contentProvider = new TextTableContentProvider();
		contentProvider.setType(viewMode);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(labelProvider);
		// rowFilter reads labelProvider and columnFilters, both set up above, so it is installed
		// only now.
		viewer.setFilters(new ViewerFilter[] { rowFilter });
		// The viewer gets an array copy of textTables, so adding or removing a table reaches it
		// only when createLayout runs again.
		labelProvider.setInput(textTables);
		viewer.setInput(textTables.toArray());
		table.setFocus();
	}

	/**
	 * @return true if row is (now) definitely selected
	 */
	private boolean restoreCursorRow() {
		// With a cursor but no table selection, the cursor row is selected and the update is
		// skipped. The selectingCursorRow flag stops the selection event from re-entering here.
		if(!selectingCursorRow && tableCursor != null && table.getSelectionCount() == 0) {
			TableItem item = tableCursor.getRow();
			if(item != null) {
				selectingCursorRow = true;
				table.setSelection(item);
				selectingCursorRow = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * @param ID the text ID to verify
	 * @return an error string; or null; if ok
	 */
	public static String validateTextID(String ID) {
		// Atom syntax errors get the prefix "Text ID "; names starting with '$' are refused too,
		// the prefix used by internal props such as "$last".
		String error = Atom.validateName(ID);
		if(error != null) {
			error = "Text ID " + error;
		} else if(ID.startsWith("$")) {
			error = "Text ID cannot start with '$'";
		}
		return error;
	}

	/**
	 * Applies a change of the direct cell editability and re-creates the layout
	 */
	private void toggleDirectEdit() {
		if(viewer == null) {
			return;
		}
		// The check item has already toggled when this runs; nothing happens if its state matches
		// the stored setting.
		boolean editable = editableToolItem.getSelection();
		if(directEditEnabled == editable) {
			return;
		}
		// Store bool in prefs
		IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();
		directEditEnabled = editable;
		prefs.setValue("texttable.editable.table", directEditEnabled);
		// Selected props are saved before the rebuild, because disposeLayout throws away the
		// viewer and its selection, and are restored on the new viewer.
		ArrayList<?> selection = Activator.getSelectedRawGProps(viewer.getSelection());
		recreateLayout();
		viewer.refresh();
		viewer.setSelection(new StructuredSelection(selection.toArray()), true);
		updateStates();
		editorComposite.update();
	}

	/**
	 * Partly dispose of the layout items created; all but the buttons
	 */
	private void disposeLayout() {
		// Hides and unhooks the table, saves the sash weights, nulls every widget reference and
		// disposes all children of the editor composite. The toolbars are kept; the layout is
		// rebuilt by createLayout.
		if(table != null) {
			table.setVisible(false);
			table.setSelection(-1);
		}
		if(sashForm != null) {
			sashWeights = sashForm.getWeights();
		}
		table = null;
		activeProp = null;
		selectedProp = null;
		idText = null;
		textStyledText = null;
		textLabel = null;
		idLabel = null;
		tableCursor = null;
		viewer = null;
		sashForm = null;
		columnFilters.clear();
		Control[] controls = editorComposite.getChildren();
		int l = controls.length;
		// Disposes from the last child back to the first.
		while(--l >= 0) {
			controls[l].dispose();
		}
	}

	private void recreateLayout() {
		// Dispose the previous UI layout and re-create it
		disposeLayout();
		// layout(true, true) lays out all descendants, as every control under editorComposite has
		// just been created.
		createLayout();
		editorComposite.layout(true, true);
		editorComposite.update();
	}

	// Refreshes first so the selection matches current rows, records it as the part selection and
	// as the operation's selection after, runs the operation through PropHelper and then
	// recomputes the action states.
	private void runOperation(ComplexOperation operation) {
		viewer.refresh();
		partSelection = (IStructuredSelection)viewer.getSelection();
		operation.setSelectionAfter(getSelectionBefore(
			operation));
		PropHelper.executeOperation(getShell(), operation);
		updateStates();
	}

	@Override
	public boolean doOpen(GProp<?> gProp, int lineNumberOrGo, String identifier) {
		return doOpen(new GProp[] { gProp });
	}

	@Override
	public boolean doOpen(GProp<?>[] g_props) {
		table.setFocus();
		EditorTextTable to;
		int l;
		// i is the number of open tables; with none there is nothing to map props to.
		int i = textTables.size();
		if(i == 0) {
			return false;
		}
		GProp<?> g_prop;
		PropCnr to_cnr;
		ArrayList<GProp<?>> list = new ArrayList<>();
		from: for(GProp<?> prop : g_props) {
			if((prop instanceof KStringProp)) {
				g_prop = prop;
				// Each prop is shown through its base-table counterpart: a prop from a parallel
				// table is replaced by the base prop with the same atom, so entry "title" of
				// column 3's table selects the base row "title".
				to = textTables.get(0);
				to_cnr = g_prop.getParent();
				if(to_cnr != to) {
					l = i;
					to: while(--l > 0) {
						EditorTextTable test = textTables.get(l);
						if(to_cnr == test) {
							g_prop = to.getProp(g_prop.getPropAtom());
							if(g_prop != null) {
								list.add(g_prop);
								continue from;
							}
							// A matching parallel table whose atom is missing from the base table
							// ends the search; the prop is then skipped, like props of tables not
							// open here.
							break to; // The selection should only contain a single table...
						}
					}
					continue;
				}
				list.add(g_prop);
			}
		}
		viewer.refresh();
		viewer.setSelection(new StructuredSelection(list.toArray()), true);
		updateStates();
		// Reports whether at least one prop could be selected.
		return !list.isEmpty();
	}

	public File getWebServerRoot() {
		return InternalWebServer.getInstance().getRootDirectory();
	}

	public String getHTTPServer() {
		int port = InternalWebServer.getInstance().getWebServerPort();
		// Only a positive port counts as a running server; otherwise no URL is offered.
		return port > 0 ? "http://localhost:" + port : null;
	}

	public IImageTarget getImageTarget(String reference) {
		// References resolve relative to the base table; anything that is not an IImageTarget
		// yields null.
		GProp<?> prop = textTable.getPropFromReference(reference);
		return prop instanceof IImageTarget ? (IImageTarget)prop : null;
	}

	public boolean doAddReference() {
		return false;
	}

	public boolean shouldResolve() {
		return true;
	}

	@Override
	public GProp<?> getResolveReferenceProperty() {
		return textTable;
	}

	@Override
	public double getDPR() {
		return 1.0d;
	}

	/**
	 * @return null
	 */
	@Override
	public String getTargetLanguageCode() {
		return null;
	}

	@Override
	public String getResourcePrefix() {
		return "/$";
	}

	public boolean installFont(String file) {
		return false;
	}

	@Override
	public boolean installFonts(List<FontFiles> files) {
		return false;
	}

	private void hookScrollBar() {
		ScrollBar scrollBar = table.getHorizontalBar();
		// Hooks a scroll bar only once, so repeated resizes do not stack listeners; after a layout
		// rebuild the new table's bar differs and gets hooked.
		if(horizontalScrollBar != scrollBar && scrollBar != null) {
			horizontalScrollBar = scrollBar;
			scrollBar.addListener(SWT.Selection, headerListener);
		}
	}

	@Override
	public void onFilter(String filter) {
		// Any filter edit re-runs rowFilter over all elements by refreshing the viewer.
		viewer.refresh();
	}

	/**
	 * Validates the text in the ID field and, if valid, renames the active text ID in all tables.
	 * 
	 * @return an error message; or null
	 */
	String validateIdRename(String text) {
		// Ignore if the idText is programmatically setting the string displayed
		if(updatingIdText) {
			return null;
		}
		// Marks the edited prop, so updateStatesEx keeps the typed text in the field instead of
		// restoring the prop name.
		lastIdProp = activeProp;
		// Check the atom name syntax
		String error = Atom.validateName(text);
		// Same rule as validateTextID, without the prefix, which is added when the error is shown.
		if(error == null && text.startsWith("$")) {
			error = "cannot start with '$'";
		}
		Atom propAtom = null;
		// Syntax is correct: the ID must not be used yet
		if(error == null) {
			// The new ID must be unused in every open table, not just the base, because the rename
			// applies to all of them.
			propAtom = Atom.get(text);
			for(EditorTextTable table : textTables) {
				if(table.containsProp(propAtom)) {
					error = "is already used in text table '" + table.getReferencePropName() + "'";
					break;
				}
			}
		}
		// Valid new ID: rename it in all tables
		if(error == null && propAtom != null) {
			if(idText != null) {
				// Clear all error information
				idText.setToolTipText(null);
				idText.setForeground(appUI.entryFieldForeground);
				idText.setBackground(appUI.entryFieldBackground);
			}
			// Create simple operation
			ComplexOperation op = new ComplexOperation("Edit Text ID", this, this);
			Atom oldPropAtom = activeProp.getPropAtom();
			// The flag stays set during the renames so that any write to the ID field they cause
			// is ignored by this method.
			updatingIdText = true;
			for(EditorTextTable table : textTables) {
				GProp<?> prop = table.getProp(oldPropAtom);
				if(prop != null) {
					op.renameProp(prop, propAtom);
				}
			}
			updatingIdText = false;
			runOperation(op);
			return null;
		}
		// On error the field keeps its text and turns to error colors with the message as its
		// tooltip; nothing is renamed.
		if(idText != null) {
			idText.setToolTipText("Text ID " + error);
			idText.setForeground(appUI.errorForeground);
			idText.setBackground(appUI.errorBackground);
		}
		return error;
	}

	/**
	 * Keeps the ID field in sync when the active text ID is renamed.
	 */
	@Override
	public void onEvent(GEvent event) {
		if(idText != null) {
			// Only track verify events
			GProp<?> eventRoot = event.getSource();
			// Only verify events whose source is the active prop matter; syncExec moves the update
			// to the UI thread, and the dispose checks cover the prop or field having gone away
			// meanwhile.
			if(eventRoot == activeProp && event.isVerifyEvent()) {
				editorComposite.getDisplay().syncExec(() -> {
					String propName = eventRoot.getPropName();
					if(!eventRoot.isDisposed() && !idText.isDisposed()) {
						lastIdProp = activeProp;
						if(!propName.equals(idText.getText())) {
							updatingIdText = true;
							idText.setText(propName);
							updatingIdText = false;
						}
					}
				});
			}
		}
	}

	@Override
	protected void performPrint() {
	}

	/**
	 * Open text settings
	 */
	private void openTextSettings() {
		new TextTableSettingsDialog(getShell(), getActiveTable(), this).open();
	}

	/**
	 * Adds a new text ID.
	 * 
	 * @param html true for an HTML entry, false for plain text
	 * @param useTags true if the entry uses tag processing
	 */
	private void addTextId(boolean html, boolean useTags) {
		// The new KString is empty, with the chosen type and tag flag; if building it throws,
		// kString stays null and the entry is still created.
		KString kString = null;
		try {
			kString = new KString(html ? KString.Type.HTML : KString.Type.PLAIN, "", useTags);
		} catch(KStringException kse) {
			// Ignored
		}
		ComplexOperation operation = new ComplexOperation("Add text ID", this, this);
		IStructuredSelection selection = null;
		// With exactly one row selected whose ID has no text in the active column's table, such as
		// a row present only in a parallel table, the entry is filled in there instead of creating
		// a new ID.
		if(table.getSelectionCount() == 1) {
			String name = table.getItem(table.getSelectionIndex()).getText(0);
			EditorTextTable table = getActiveTable();
			if(table.getText(name) == null) {
				// A prop that exists without text gets the value set; a missing prop is added.
				KStringProp gProp = table.getTextProp(name);
				if(gProp == null) {
					gProp = new KStringProp(Atom.get(name), kString);
					operation.addProp(table, (GProp<?>)gProp);
				} else {
					operation.setPropValue((GProp<?>)gProp, kString);
				}
				selection = new StructuredSelection(gProp);
			}
		}
		// Otherwise the smallest positive number not used as an ID in any open table becomes the
		// new ID, e.g. with "1" and "3" taken it is "2"; the entry is added to every table so the
		// row is filled in all columns.
		if(selection == null) {
			int count = 1;
			String newName;
			scan: while(true) {
				newName = Integer.toString(count++);
				for(EditorTextTable table : textTables) {
					if(table.containsProp(newName)) {
						continue scan;
					}
				}
				break;
			}
			Atom atom = Atom.get(newName);
			for(EditorTextTable table : textTables) {
				KStringProp gProp = new KStringProp(atom, kString);
				operation.addProp(table, (GProp<?>)gProp);
				// The selection is the base table's new prop, the base table coming first in the
				// loop.
				if(selection == null) {
					selection = new StructuredSelection(gProp);
				}
			}
		}
		viewer.refresh();
		viewer.setSelection(selection, true);
		runOperation(operation);
		updateStates();
		// In read-only mode focus goes to the text field; in editable mode the new row's cell in
		// the active column opens for editing.
		if(textStyledText != null) {
			textStyledText.setFocus();
		} else {
			int index = table.getSelectionIndex();
			if(index >= 0) {
				final ViewerRow row = viewer.getViewerRowFromItem(table.getItem(index));
				if(row != null) {
					final ViewerCell cell = row.getCell(activeColumn);
					if(cell != null) {
						editCell(cell);
					}
				}
			}
		}
	}

	/**
	 * @see org.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.eclipse.jface.viewers.DoubleClickEvent)
	 */
	@Override
	public void doubleClick(DoubleClickEvent event) {
		commonTextActions.openRichTextDialog();
	}

	/**
	 * Collects the given table and all tables it derives from or that derive from it.
	 */
	private void collectLinkedTables(EditorTextTable derivedTextTable, HashSet<EditorTextTable> collection) {
		// The set's add result stops the recursion at tables already visited, so a table reached
		// twice through derivation links is handled once.
		if(collection.add(derivedTextTable)) {
			EditorTextTable T = derivedTextTable.getDerives();
			if(T != null) {
				collectLinkedTables(T, collection);
			}
			for(TextTable derived : derivedTextTable.getDerivedTextTables()) {
				collectLinkedTables((EditorTextTable)derived, collection);
			}
		}
	}

	/**
	 * @param show true to show the selection dialog
	 * @return true if a linked table not yet open in parallel exists
	 */
	private boolean openParallelPicker(boolean show) {
		// Gathers every table linked by derivation, in either direction and transitively, to any
		// open table, then removes those already open; only the rest may be picked.
		HashSet<EditorTextTable> collection = new HashSet<>();
		for(EditorTextTable textTable : textTables) {
			collectLinkedTables(textTable, collection);
		}
		collection.removeAll(textTables);
		if(show) {
			// The dialog filter accepts an EditorTextTable only when it is in that remaining set;
			// other containers fall back to the default check.
			SelectPropViewerFilter viewerFilter = new SelectPropViewerFilter(TEXT_TABLE_CLASSES) {
				@Override
				public boolean isValid(PropCnr cnr) {
					return cnr instanceof EditorTextTable ? collection.contains(cnr) : super.isValid(cnr);
				}
			};
			String ref = new SelectPropDialog(
				getShell(),
				"Select parallel text table",
				appUI.imageTextTable,
				getModuleModel(),
				null,
				viewerFilter,
				TEXT_TABLE_CLASSES,
				"",
				-1).open();
			if(ref != null) {
				openInParallel(ref);
			}
		}
		// With show false this only answers whether anything is left to open, which enables the
		// action.
		return !collection.isEmpty();
	}

	/**
	 * 
	 * @param reference string to lookup the TextTable by
	 * @return true if the TextTable reference could be resolved
	 */
	public boolean openInParallel(String reference) {
		if(textTable != null) {
			// Resolves the reference relative to the base table; one that is not an
			// EditorTextTable returns false and changes nothing.
			GProp<?> textTable = Activator.fileToData(this.textTable.getPropFromReference(reference));
			if(textTable instanceof EditorTextTable) {
				ArrayList<?> selection = Activator.getSelectedRawGProps(viewer.getSelection());
				EditorTextTable editorTextTable = (EditorTextTable)textTable;
				// The table is appended before saveParallelList so it gets persisted, and before
				// recreateLayout so it gets its column.
				textTables.add(editorTextTable);
				saveParallelList();
				editorTextTable.addPropListener(this);
				addOpenFile((FilePropCnr)editorTextTable.getParent());
				recreateLayout();
				viewer.refresh();
				viewer.setSelection(new StructuredSelection(selection.toArray()), true);
				updateStates();
				updateTitle();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onFileClosed(FilePropCnr fileCnr) {
		// Closing the file of an open parallel table removes its column; a table not found in
		// textTables is only logged.
		PropCnr textTable = fileCnr.getDataContainer();
		if(textTable instanceof EditorTextTable) {
			int index = textTables.indexOf(textTable);
			if(index < 0) {
				ILog.WARNING(
					getClass(),
					"onFileClosed called for a non-parallel-open text table, file = " + fileCnr.getIFile().getFullPath());
			} else {
				closeParallelTable(true, index);
			}
		}
	}

	/**
	 * @param confirm close
	 * @param editedIndex index in textTables of table to close or -1 if index should be derived from the selected column
	 * @return true if text table was removed
	 */
	private boolean closeParallelTable(boolean confirm, int editedIndex) {
		// Without an index the active column decides, as activeColumn - 1; only indices of 1 and
		// up qualify, so neither the ID column nor the base column closes this way. Example:
		// activeColumn 3 closes textTables.get(2).
		if(editedIndex < 0) {
			editedIndex = activeColumn - 1;
			if(editedIndex < 1 || editedIndex >= textTables.size()) {
				return false;
			}
		}
		// With confirm false the method stops here and only tells whether a closable column is
		// active.
		if(confirm) {
			// Store selection
			ArrayList<?> selection = Activator.getSelectedRawGProps(viewer.getSelection());
			// Remove table
			EditorTextTable table = textTables.get(editedIndex);
			FilePropCnr propCnr = (FilePropCnr)table.getParent();
			FilePropSaveable saveable;
			// A changed file is offered for saving; a failed save cancels the close and keeps the
			// table open, while declining closes it unsaved.
			if(propCnr != null && (saveable = propCnr.getSaveable()) != null && saveable.isDirty() && MessageDialog
				.openQuestion(
					getShell(),
					"Text file " + propCnr.getPropName(),
					"The text file has changed.\n\nDo you wish to save it?")) {
				try {
					saveable.doSave(new NullProgressMonitor());
				} catch(CoreException ce) {
					if(!propCnr.isDisposed()) {
						Activator.openError(
							getShell(),
							"Error saving text file",
							ce);
					}
					return false;
				}
			}
			// The table leaves the list before the rebuild so the new layout has no column for it;
			// its listener, open file and current prop are released as well.
			textTables.remove(editedIndex);
			disposeLayout();
			table.removePropListener(this);
			closeFile((FilePropCnr)table.getParent());
			clearCurrentProp(table);
			// Store open references
			saveParallelList();
			// Finish removal, re-create GUI controls and launch update viewer
			recreateLayout();
			viewer.refresh();
			viewer.setSelection(new StructuredSelection(selection.toArray()), true);
			updateStates();
			updateTitle();
		}
		return true;
	}

	/**
	 * Close all parallel tables
	 */
	private void closeAllParallel() {
		// Store selection
		ArrayList<?> selection = Activator.getSelectedRawGProps(viewer.getSelection());
		// Ok to remove all parallels...
		String name = "";
		String saveName = name;
		FilePropCnr cnr;
		// Index 0 is the base table and is not visited, in this loop or in the ones below.
		int indx = textTables.size();
		while(--indx > 0) {
			cnr = (FilePropCnr)textTables.get(indx).getParent();
			if(cnr.getSaveable().isDirty()) {
				name = "\n - " + cnr.getReferencePropName() + name;
				// saveName becomes the only dirty file's name after the first dirty table and null
				// after a second, choosing between the singular and plural question; names are
				// prepended while walking down, so they end up in column order.
				saveName = saveName != null && saveName.isEmpty() ? cnr.getReferencePropName() : null;
			}
		}
		String title;
		if(!name.isEmpty()) {
			if(saveName != null) {
				title = "Text file " + saveName;
				saveName = "The text file has changed.\n\nDo you wish to save it?";
			} else {
				title = "Text files";
				saveName = "The text files have changed:" + name + "\n\nDo you wish to save them?";
			}
			// Declining saves nothing but still closes all parallels; a save error returns at
			// once, leaving every table open.
			if(MessageDialog.openQuestion(getShell(), title, saveName)) {
				indx = textTables.size();
				while(--indx > 0) {
					cnr = (FilePropCnr)textTables.get(indx).getParent();
					if(cnr.getSaveable().isDirty()) {
						try {
							cnr.getSaveable().doSave(new NullProgressMonitor());
						} catch(CoreException ce) {
							Activator.openError(
								getShell(),
								"Error saving text file " + cnr.getReferencePropName(),
								ce);
							return;
						}
					}
				}
			}
		}
		disposeLayout();
		EditorTextTable t;
		indx = textTables.size();
		// Removes from the end so the remaining indices stay valid, stopping before the base
		// table.
		while(--indx > 0) {
			t = textTables.remove(indx);
			t.removePropListener(this);
			closeFile((FilePropCnr)t.getParent());
			clearCurrentProp(t);
		}
		// Store open references
		saveParallelList();
		recreateLayout();
		viewer.refresh();
		viewer.setSelection(new StructuredSelection(selection.toArray()), true);
		updateStates();
		updateTitle();
	}

	/**
	 * Persist all container references, from the base text table, to all displayed parallel text tables
	 */
	@SuppressWarnings({ "boxing" })
	private void saveParallelList() {
		StringArrayProp sProp = textTable.getProp("$last", StringArrayProp.class);
		int end = textTables.size();
		// With only the base table open the property is removed rather than stored empty.
		if(end != 1) {
			ArrayList<String> list = new ArrayList<>();
			String module;
			for(int i = 1; i < end; i++) {
				module = textTables.get(i).getReferencePropName();
				// Keeps what follows the second '/', e.g. a name "p:/d/x/y" is stored as "x/y";
				// createEditorComposite puts the project and text module prefix back on references
				// without a colon.
				list.add(module.substring(module.indexOf('/', module.indexOf('/') + 1) + 1));
			}
			try {
				if(sProp != null) {
					sProp.setPropValue(list);
				} else {
					textTable.addProp((IGProp)new StringArrayProp(Atom.get("$last"), list));
				}
			} catch(PropException pe) {
				ILog.SEVERE(getClass(), "Failed saving last opened parallel text tables", pe);
			}
		} else if(sProp != null) {
			textTable.removeProp2("$last");
		}
	}

	/**
	 * @see com.zaltenex.handler.ISelectionEnablerHandler#isSelectionEnablerProcessingEnabled(com.zaltenex.handler.SelectionEnabler)
	 */
	@Override
	public boolean isSelectionEnablerProcessingEnabled(SelectionEnabler enabler) {
		// Takes over the cut, copy, paste and delete checks only when a viewer exists and no
		// synthetic clipboard selection is active; otherwise it returns false.
		if(viewer != null && getSyntClipboardSelection() == null) {
			if(partSelection != null) {
				boolean inBase = false, inParallel = false;
				// Cache the selected IDs
				String[] ids = getSelectedIds();
				// Check whether the selection is in the active table and in any of the open tables
				EditorTextTable baseTextTable = getActiveTable();
				// Cut and copy need a selected ID in the active table, since they work on that
				// table's props; delete needs one in any open table, since it removes the ID from
				// all of them.
				for(String id : ids) {
					if(baseTextTable.containsProp(id)) {
						inBase = true;
						break;
					}
				}
				for(EditorTextTable parallelTextTable : textTables) {
					for(String id : ids) {
						if(parallelTextTable.containsProp(id)) {
							inParallel = true;
							break;
						}
					}
				}
				enabler.canDelete = inParallel;
				enabler.canCut = enabler.canCopy = inBase;
				// Paste is allowed only when the clipboard holds props and every one of them is a
				// KStringProp.
				GProp<?>[] gProps = ClipboardHelper.getClipboardProps();
				if(gProps != null && gProps.length > 0) {
					enabler.canPaste = true;
					for(GProp<?> gProp : gProps) {
						if(!(gProp instanceof KStringProp)) {
							enabler.canPaste = false;
							break;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isReturningSelectionBeforeOperation() {
		return true;
	}

	@Override
	public ContainerSelection[] getSelectionBefore(ComplexOperation operation) {
		// Records each selected prop as its container plus atom, so the operation can restore the
		// selection; returns null when no KStringProp with a parent is selected.
		ArrayList<ContainerSelection> sels = new ArrayList<>();
		for(Object obj : (IStructuredSelection)viewer.getSelection()) {
			if(obj instanceof KStringProp) {
				KStringProp g_prop = (KStringProp)obj;
				PropCnr cnr = g_prop.getParent();
				if(cnr != null) {
					sels.add(operation.newContainerSelection(cnr, g_prop.getPropAtom()));
				}
			}
		}
		return sels.isEmpty() ? null : sels.toArray(new ContainerSelection[sels.size()]);
	}

	@Override
	public void doComplexOperationSelection(GProp<?>[] props) {
		// Refreshes before selecting so that props added by the operation already have rows.
		viewer.refresh();
		viewer.setSelection(new StructuredSelection((Object[])props), true);
	}

	/**
	 * @return a set of the active table's KStringProps for the selected text IDs
	 */
	private LinkedHashSet<KStringProp> getSelectedTextProps() {
		// Kept in selection order; IDs missing from the active table, or without a KString value,
		// are left out.
		LinkedHashSet<KStringProp> set = new LinkedHashSet<>();
		EditorTextTable editor = getActiveTable();
		for(String id : getSelectedIds()) {
			// Key is not present in textTable; this is a parallel only entry; ignore...
			KStringProp prop = editor.getTextProp(id);
			if(prop != null && prop.getKString() != null) {
				set.add(prop);
			}
		}
		return set;
	}

	@Override
	public void performCopy() {
		if(copyAction.isEnabled()) {
			IClipboardSelection selection = getSyntClipboardSelection();
			if(selection != null) {
				selection.copy();
			} else if(partSelection != null) {
				LinkedHashSet<KStringProp> set = getSelectedTextProps();
				if(!set.isEmpty()) {
					ClipboardHelper.setClipboard(set.toArray(set.toArray(new GProp[set.size()])), partSelection, true);
					viewer.refresh();
					updateStates();
				}
			}
		}
	}

	@Override
	public void performCut() {
		if(cutAction.isEnabled()) {
			IClipboardSelection selection = getSyntClipboardSelection();
			if(selection != null) {
				selection.cut();
			} else if(partSelection != null) {
				LinkedHashSet<KStringProp> set = getSelectedTextProps();
				if(!set.isEmpty()) {
					// Cut puts the props on the clipboard with false where copy passes true, then
					// removes them from the active table only; the same ID in other tables stays.
					ClipboardHelper.setClipboard(set.toArray(set.toArray(new GProp[set.size()])), partSelection, false);
					ComplexOperation operation = new ComplexOperation(set.size() == 1 ? "Cut text ID" : "Cut " + set.size() + " text IDs", this, this);
					for(KStringProp prop : set) {
						operation.removeProp((GProp<?>)prop);
					}
					runOperation(operation);
				}
			}
		}
	}

	@Override
	public void performPaste() {
		if(pasteAction.isEnabled()) {
			IClipboardSelection selection = getSyntClipboardSelection();
			if(selection != null) {
				selection.paste();
			} else if(partSelection != null) {
				// Get target table
				EditorTextTable table = getActiveTable();
				// Get data to process and create operation
				GProp<?>[] props = ClipboardHelper.getClipboardProps();
				if(props != null && props.length > 0) {
					ComplexOperation operation = new ComplexOperation(
						props.length == 1 ? "Paste text ID" : "Paste " + props.length + " text IDs",
						this,
						this);
					String id;
					// Each pasted entry is added to the active table when its ID is new there; an
					// existing entry is overwritten only if its KString differs, and any error on
					// it is cleared. Equal entries add no step, so pasting unchanged texts reports
					// nothing to perform.
					for(GProp<?> prop : props) {
						if(prop instanceof KStringProp) {
							KString string = ((KStringProp)prop).getKString();
							if(string != null) {
								Atom atom = prop.getPropAtom();
								id = atom.getAtomName();
								KStringProp textProp = table.getTextProp(id);
								if(textProp == null) {
									textProp = new KStringProp(atom, string);
									operation.addProp(table, (GProp<?>)textProp);
								} else if(!string.equals(textProp.getKString())) {
									operation.setPropValue((GProp<?>)textProp, string);
									if(textProp.getPropError(null) != null) {
										operation.removePropError((GProp<?>)textProp, null);
									}
								}
							}
						}
					}
					if(operation.hasPerformedAnOperation()) {
						runOperation(operation);
					} else {
						Activator.messageBox(getShell(), "Paste operation", "Nothing to perform.", SWT.ICON_INFORMATION | SWT.OK);
					}
				}
			}
		}
	}

	@Override
	public void performDelete() {
		if(deleteAction.isEnabled()) {
			IClipboardSelection selection = getSyntClipboardSelection();
			if(selection != null) {
				selection.delete();
			} else if(partSelection != null) {
				// Delete works on whole rows: each selected ID is removed from every open table
				// that has it.
				String[] ids = getSelectedIds();
				ComplexOperation operation = new ComplexOperation(
					ids.length == 1 ? "Delete text ID" : "Delete " + ids.length + " text IDs",
					this,
					this);
				// Scan all tables for the text IDs
				for(EditorTextTable table : textTables) {
					for(String id : ids) {
						KStringProp prop = table.getTextProp(id);
						if(prop != null) {
							operation.removeProp((GProp<?>)prop);
						}
					}
				}
				if(operation.hasPerformedAnOperation()) {
					runOperation(operation);
				} else {
					Activator.messageBox(getShell(), "Delete operation", "Nothing to perform.", SWT.ICON_INFORMATION | SWT.OK);
				}
			}
		}
	}

	/**
	 * Launches the translation configuration dialog
	 */
	private void configureTranslation() {
		EditorTranslationEngine.configure(getShell());
	}

	/**
	 * Translates the selected entries from the table this table derives from into this table.
	 * 
	 * @return true if there is something to translate
	 */
	private boolean translateSelection(boolean yes) {
		// A non-null ready state means the engine cannot translate now, which disables the action.
		if(TranslationEngine.getInstance().getReadyState() != null) {
			return false;
		}
		// The active table is the target and needs a language code; the source is the table from
		// getDerives, and only selected IDs that have a KString there are translated.
		EditorTextTable table = getActiveTable();
		String targetLanguageCode = table.getLanguageCode();
		if(targetLanguageCode == null || targetLanguageCode.isEmpty()) {
			return false;
		}
		// The source is the table this table derives from
		EditorTextTable derivedTextTable = table.getDerives();
		if(derivedTextTable == null) {
			return false;
		}
		KStringProp prop;
		LinkedHashSet<KStringProp> props = new LinkedHashSet<>();
		for(String id : getSelectedIds()) {
			prop = derivedTextTable.getTextProp(id);
			// Text must exist and contain a KString value
			if(prop != null && prop.getKString() != null) {
				props.add(prop);
			}
		}
		if(props.isEmpty()) {
			return false;
		}
		if(yes) {
			String label = "Translate " + (props.size() > 1 ? props.size() + " entries" : "entry");
			ComplexOperation operation = new ComplexOperation(label, this, this);
			// Launch worker and wait for completion
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				private IProgressMonitor monitor;
				private int total;
				private int finished;

				// Each reply increments finished and wakes the waiting run loop; monitor.worked
				// advances the progress by one entry.
				private synchronized void replyProcessed() {
					monitor.worked(1);
					synchronized(this) {
						finished++;
						notifyAll();
					}
				}

				@Override
				public void run(IProgressMonitor monitor) {
					// total is set before any request goes out, since replies may arrive while the
					// loop is still sending.
					total = props.size();
					this.monitor = monitor;
					monitor.beginTask(operation.getLabel(), total);
					try {
						String fromLanguageCode = derivedTextTable.getLanguageCode();
						for(KStringProp prop : props) {
							KString string = prop.getKString();
							if(string != null) {
								translateAndStore(
									table,
									prop.getPropName(),
									string,
									fromLanguageCode,
									targetLanguageCode,
									operation,
									this::replyProcessed);
							}
						}
						// Waits on this object until every reply has arrived or the user cancels;
						// cancelPressed calls notifyAll on the same object so the wait ends at
						// once.
						while(!monitor.isCanceled()) {
							synchronized(this) {
								if(finished == total) {
									return;
								}
								try {
									this.wait();
								} catch(Exception ignore) {
									// Woken up
								}
							}
						}
					} finally {
						// The finally block runs the collected operation on the UI thread even
						// after cancel, so replies that already arrived are applied.
						monitor.done();
						// Report back to UI thread
						if(operation != null) {
							Display.getDefault().syncExec(() -> runOperation(operation));
						}
					}
				}
			};
			ProgressMonitorDialog monitorDialog = new ProgressMonitorDialog(getShell()) {
				@Override
				protected void cancelPressed() {
					super.cancelPressed();
					TranslationEngine.getInstance().cancel();
					synchronized(runnable) {
						runnable.notifyAll();
					}
				}
			};
			try {
				// fork and cancelable are both true, so the runnable runs off the UI thread while
				// the dialog stays responsive.
				monitorDialog.run(true, true, runnable);
			} catch(InvocationTargetException | InterruptedException e) {
				Activator.openError(getShell(), "Failed translation", e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * Translates all entries of the active table to its derived tables.
	 * 
	 * @param display to run the final operation on
	 * @param shell to open dialogs under
	 */
	void translateFromThis(Display display, Shell shell) {
		translateToDerived(display, shell, true, null, true);
	}

	/**
	 * @return true if there is something to translate
	 */
	private boolean translateToDerived(Display display, Shell dialogShell, boolean yes, ComplexOperation complexOperation, boolean immediate) {
		ITranslationEngine engine = TranslationEngine.getInstance();
		if(engine.getReadyState() != null) {
			return false;
		}
		EditorTextTable table = getActiveTable();
		LinkedHashSet<KStringProp> props;
		// With immediate set every KStringProp of the active table is translated; otherwise only
		// the selected IDs present there.
		if(immediate) {
			props = new LinkedHashSet<>(List.of(table.getProps(KStringProp.class)));
		} else {
			props = getSelectedTextProps();
			if(props.isEmpty()) {
				// If no directly selected text IDs are included...
				return false;
			}
		}
		String fromLanguageCode = table.getLanguageCode();
		// Define target text table(s) (need a language code and have an engine translation match)
		ArrayList<EditorTextTable> tables = new ArrayList<>();
		// Targets are derived tables with a language code that the engine can translate into from
		// the active table's code.
		for(TextTable derivedTextTable : table.getDerivedTextTables()) {
			String toLanguageCode = derivedTextTable.getLanguageCode();
			if(toLanguageCode != null && !toLanguageCode.isEmpty()) {
				if(engine.canTranslate(fromLanguageCode, toLanguageCode)) {
					tables.add((EditorTextTable)derivedTextTable);
				}
			}
		}
		// Ok if at least one table could be found
		if(tables.isEmpty()) {
			return false;
		}
		// Do translations and maybe change selection(s) and update UI
		if(yes) {
			// Label example: 4 entries and 2 tables give "Translate 4 entries to 2 tables".
			String label = "Translate " + props.size() + " entries to " + tables.size() + " table";
			if(tables.size() > 1) {
				label = label + "s";
			}
			// A caller-supplied operation collects the changes but is not run here;
			// reportOperation is set only for an operation created here, which the finally block
			// runs on the given display.
			ComplexOperation operation = complexOperation != null ? complexOperation : new ComplexOperation(label, this, this);
			// Launch worker and wait for completion
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				private IProgressMonitor monitor;
				private final ComplexOperation reportOperation;
				private int total;
				private int finished;

				{
					reportOperation = complexOperation == null ? operation : null;
				}

				private synchronized void replyProcessed() {
					monitor.worked(1);
					synchronized(this) {
						finished++;
						notifyAll();
					}
				}

				@Override
				public void run(IProgressMonitor monitor) {
					// One reply is expected per entry and target table, e.g. 5 entries to 2 tables
					// wait for 10 replies.
					total = props.size() * tables.size();
					this.monitor = monitor;
					monitor.beginTask(operation.getLabel(), total);
					try {
						String toLanguageCode;
						for(EditorTextTable table : tables) {
							// Cancel is checked between target tables, so the requests for a table
							// already started are still sent.
							if(monitor.isCanceled()) {
								return;
							}
							toLanguageCode = table.getLanguageCode();
							for(KStringProp prop : props) {
								KString string = prop.getKString();
								if(string != null) {
									translateAndStore(
										table,
										prop.getPropName(),
										string,
										fromLanguageCode,
										toLanguageCode,
										operation,
										this::replyProcessed);
								}
							}
						}
						while(!monitor.isCanceled()) {
							synchronized(this) {
								if(finished == total) {
									return;
								}
								try {
									this.wait();
								} catch(Exception ignore) {
									// Woken up
								}
							}
						}
					} finally {
						monitor.done();
						// Report back to UI thread
						if(reportOperation != null) {
							display.syncExec(() -> runOperation(reportOperation));
						}
					}
				}
			};
			ProgressMonitorDialog monitorDialog = new ProgressMonitorDialog(dialogShell) {
				@Override
				protected void cancelPressed() {
					super.cancelPressed();
					TranslationEngine.getInstance().cancel();
					synchronized(runnable) {
						runnable.notifyAll();
					}
				}
			};
			try {
				monitorDialog.run(true, true, runnable);
			} catch(InvocationTargetException | InterruptedException e) {
				Activator.openError(dialogShell, "Failed translation", e.getMessage(), e);
			}
		}
		return true;
	}

	private boolean setEntryValidation(boolean to, boolean validate) {
		// Entry verification must be enabled
		EditorTextTable table = getActiveTable();
		// Validation applies only to tables with entry verification enabled; with to false this is
		// the enable check for both validation actions.
		if(!table.isEntryVerificationEnabled()) {
			return false;
		}
		// Create operation
		ComplexOperation complexOperation = null;
		ContainerParticipant participant = null;
		if(to) {
			complexOperation = new ComplexOperation("", this, this);
			// The selection after the operation is the current one, so validating leaves the rows
			// selected.
			complexOperation.setSelectionAfter(
				getSelectionBefore(complexOperation));
			participant = complexOperation.getContainerParticipant(table);
		}
		int valid = 0;
		for(String textID : getSelectedIds()) {
			// Only entries present in the active table
			KStringProp prop = table.getTextProp(textID);
			// Counts selected entries of the active table whose validated state differs from the
			// wanted one; e.g. three selected with two unvalidated gives the label "Validate 2
			// entries".
			if(prop != null && prop.isUserValidated() != validate) {
				valid++;
				if(complexOperation != null) {
					complexOperation.addOperation(new ValidateKStringPropSubOperation(participant, prop, validate));
				}
			}
		}
		if(complexOperation != null && complexOperation.hasPerformedAnOperation()) {
			if(valid == 1) {
				complexOperation.setLabel(validate ? "Validate entry" : "Invalidate entry");
			} else {
				complexOperation.setLabel(
					validate ? "Validate " + valid + " entries" : "Invalidate " + valid + " entries");
			}
			runOperation(complexOperation);
		}
		// Returns whether any selected entry would change, which enables the action.
		return valid > 0;
	}

	/**
	 * @return if at least one entry required to be defined is missing
	 */
	private boolean createMissingEntries(boolean to) {
		EditorTextTable table = getActiveTable();
		// Only for tables that must define the entries of the table from getDerives; an entry is
		// missing when its ID is in that table but not in the active one.
		if(!table.mustDefineDerivedEntries()) {
			return false;
		}
		// The table this table derives from
		EditorTextTable derivedTextTable = table.getDerives();
		if(derivedTextTable == null) {
			return false;
		}
		// Translation related...
		String fromLanguageCode = null;
		String toLanguageCode = null;
		boolean translate = false;
		boolean present = false;
		// Create operation
		ComplexOperation complexOperation = null;
		if(to) {
			complexOperation = new ComplexOperation("Create undefined entry", this, this);
			complexOperation.setSelectionAfter(
				getSelectionBefore(complexOperation));
			// Translating the new entries needs both tables to allow it, a ready engine and a
			// handled target language; an unhandled source language or pair only logs a warning
			// and falls back to copying.
			translate = derivedTextTable.isAutomaticTranslationFromTableEnabled()
					&& table.isAutomaticTranslationToTableEnabled()
					&& TranslationEngine.getInstance().getReadyState() == null
					&& table.hasLanguageCode()
					&& TranslationEngine.getInstance().isLanguageHandled(table.getLanguageCode());
			if(translate) {
				fromLanguageCode = derivedTextTable.getLanguageCode();
				String forError = fromLanguageCode;
				// Source language must be handled
				if(fromLanguageCode != null && !fromLanguageCode.isEmpty()) {
					if(!TranslationEngine.getInstance().isLanguageHandled(fromLanguageCode)) {
						ILog.WARNING(
							TextTableEditor.class,
							"Automatic translation not supported for source language ID '" + fromLanguageCode + "'");
						translate = false;
					}
				} else {
					// An empty source code lets the engine detect the language; "<auto-detect>"
					// only appears in the warning text.
					forError = "<auto-detect>";
				}
				if(translate) {
					toLanguageCode = table.getLanguageCode();
					if(toLanguageCode != null && !toLanguageCode.isEmpty()
							&& !TranslationEngine.getInstance().canTranslate(fromLanguageCode, toLanguageCode)) {
						ILog.WARNING(
							TextTableEditor.class,
							"Automatic translation not supported from language ID '" + forError + "' to '" + toLanguageCode + "'");
						translate = false;
					}
				}
			}
		}
		// Do processing
		int missing = 0;
		for(GProp<?> prop : derivedTextTable.getProps()) {
			if(prop instanceof KStringProp) {
				String textID = prop.getPropName();
				if(!table.containsProp(textID)) {
					present = true;
					// Only create an operation?
					if(complexOperation != null) {
						KString kString = ((KStringProp)prop).getKString();
						KStringProp derivedTextProp = new KStringProp(prop.getPropAtom(), kString);
						// Translated entries start as a copy prefixed "(auto-translating) " and
						// are added by the operation; the reply later writes the translation
						// straight into the table, outside the operation.
						if(translate) {
							try {
								// Placeholder text until the translation arrives
								KString placeholder = new KString(
									kString.getType(),
									"(auto-translating) " + kString.getRawString(),
									kString.usesTagProcessing());
								derivedTextProp.setPropValue(placeholder);
							} catch(KStringException | PropException ignore) {
								// Ignored
							}
							complexOperation.addProp(table, (GProp<?>)derivedTextProp);
							translateAndStore(table, textID, kString, fromLanguageCode, toLanguageCode, null, null);
						} else {
							complexOperation.addProp(table, (GProp<?>)derivedTextProp);
						}
						missing++;
					} else {
						// No need to scan further (just trying to see if any missing entries are present or not)
						break;
					}
				}
			}
		}
		if(complexOperation != null && complexOperation.hasPerformedAnOperation()) {
			if(missing > 1) {
				complexOperation.setLabel("Create " + missing + " undefined entries");
			}
			runOperation(complexOperation);
		}
		// With to false the scan stops at the first missing entry, making this a quick enable
		// check.
		return present;
	}

	/**
	 * @param remove true to remove the entries, false to select them
	 * @param doit true to perform the selection or removal
	 * @return if at least one entry is not present in the derived table
	 */
	private boolean selectOrRemoveMissing(boolean remove, boolean doit) {
		// Collects active-table entries whose ID has no text prop in the table from getDerives.
		EditorTextTable base = getActiveTable();
		EditorTextTable derived = base.getDerives();
		if(derived == null) {
			return false;
		}
		HashSet<String> baseMissingIDs = new HashSet<>();
		// Props are kept only when they are going to be removed.
		HashSet<GProp<?>> baseProps = doit && remove ? new HashSet<>() : null;
		for(GProp<?> prop : base.getProps()) {
			if(prop instanceof KStringProp) {
				String textID = prop.getPropName();
				if(derived.getTextProp(textID) == null) {
					baseMissingIDs.add(textID);
					if(baseProps != null) {
						baseProps.add(prop);
					}
				}
			}
		}
		if(baseMissingIDs.isEmpty()) {
			return false;
		} else if(!remove) {
			// Select mode matches table rows by their ID in column 0, so only rows the current
			// filter and view mode show can be selected.
			ArrayList<Integer> selectionIndexes = new ArrayList<>();
			int indx = 0;
			for(TableItem item : table.getItems()) {
				if(baseMissingIDs.contains(item.getText(0))) {
					selectionIndexes.add(Integer.valueOf(indx));
				}
				indx++;
			}
			if(selectionIndexes.isEmpty()) {
				return false;
			} else if(doit) {
				int[] indices = new int[selectionIndexes.size()];
				indx = indices.length;
				while(--indx >= 0) {
					indices[indx] = selectionIndexes.get(indx).intValue();
				}
				table.setSelection(indices);
				return true;
			} else {
				return true;
			}
		} else if(baseProps != null) {
			ComplexOperation operation = new ComplexOperation(
				baseMissingIDs.size() == 1
						? "Remove over-defined entry"
						: "Remove " + baseMissingIDs.size() + " over-defined entries",
				this,
				this);
			for(GProp<?> prop : baseProps) {
				operation.removeProp(prop);
			}
			runOperation(operation);
			return true;
		} else {
			// Reached for remove without doit: reports that over-defined entries exist.
			return true;
		}
	}

	/**
	 * Imports texts from a plain-text or a NetPhantom file
	 * 
	 * @return true if the import-dialog was closed without canceling
	 */
	@SuppressWarnings("boxing")
	private boolean importTexts(boolean doit) {
		if(doit) {
			FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
			fileDialog.setFilterExtensions(new String[] { "*.TXT;*.PHM" });
			String fileName = fileDialog.open();
			if(fileName == null) {
				return false;
			}
			String prefix = "";
			int skipped = 0;
			LinkedHashMap<String, KStringProp> map = new LinkedHashMap<>();
			String error = "Failed loading text file '" + fileName + "'";
			try {
				// The canonical path is the name used in the messages and in the operation label.
				fileName = new File(fileName).getCanonicalPath();
				// A .phm file is loaded by a helper class from another bundle, found by
				// reflection; its Hashtable maps IDs to plain strings, and IDs that Atom rejects
				// are logged and counted as skipped.
				if(fileName.toLowerCase().endsWith(".phm")) {
					error = "Failed invoking the NetPhantom plugin";
					prefix = "NetPhantom ";
					Hashtable<?, ?> table = (Hashtable<?, ?>)Platform
						.getBundle("com.zaltenex.netphantom")
						.loadClass("com.zaltenex.netphantom.Helper")
						.getMethod("loadTextFile", String.class)
						.invoke(null, fileName);
					String id;
					for(Map.Entry<?, ?> entry : table.entrySet()) {
						id = (String)entry.getKey();
						Atom atom;
						try {
							atom = Atom.get(id);
						} catch(Exception ignore) {
							ILog.WARNING(getClass(), "Ignoring import NetPhantom Text ID: " + id);
							skipped++;
							continue;
						}
						map.put(id, new KStringProp(atom, KString.newPlainKString((String)entry.getValue())));
					}
				} else {
					// Other files are read as UTF-8, one tab-separated entry per line; blank lines
					// are skipped.
					try(BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
						String line;
						String txt;
						while((line = reader.readLine()) != null) {
							txt = line.trim();
							if(txt.isEmpty()) {
								continue;
							}
							StringTokenizer tokenizer = new StringTokenizer(txt, "\t");
							try {
								KString.Type type = KString.Type.PLAIN;
								boolean tags = false;
								String id;
								// More than two tokens means the four-field form TYPE, tag flag,
								// ID, text, as exportTexts writes it, e.g. HTML, true, greeting,
								// Hi there; otherwise the line is ID then text, read as plain text
								// without tags.
								if(tokenizer.countTokens() > 2) {
									type = KString.Type.valueOf(tokenizer.nextToken().trim().toUpperCase());
									// Only "true", in any case, turns tag processing on; any other
									// word leaves it off.
									tags = Boolean.valueOf(tokenizer.nextToken().trim().toLowerCase());
								}
								id = tokenizer.nextToken();
								// An ID the editor would refuse (e.g. with a space) skips the line
								if(Atom.validateName(id) != null) {
									throw new IllegalArgumentException("Invalid text ID: " + id);
								}
								Atom atom = Atom.get(id);
								// An empty delimiter set returns the rest of the line as one
								// token, keeping tabs inside the text; that token still starts
								// with the tab after the ID, which is dropped next.
								String text = tokenizer.nextToken("");
								if(text.startsWith("\t")) {
									text = text.substring(1);
								}
								// A later line with the same ID replaces the earlier entry while
								// keeping its position in the map.
								map.put(id, new KStringProp(atom, new KString(type, text, tags)));
							} catch(Exception ignore) {
								ILog.WARNING(getClass(), "Ignoring import text file line: " + txt);
							}
						}
					}
				}
			} catch(Exception error_) {
				Activator.openError(getShell(), "Import failed", error, error_);
				return false;
			}
			// Apply the parsed/imported KStrings
			int added = 0;
			int changed = 0;
			// Parsed entries go to the active table: existing ones are overwritten only when
			// different, new IDs are added, and the touched props are selected before the
			// operation runs.
			if(!map.isEmpty()) {
				EditorTextTable table = getActiveTable();
				KStringProp prop;
				KString string;
				ComplexOperation operation = new ComplexOperation("Import text file '" + fileName + "'", this, this);
				ArrayList<Object> list = new ArrayList<>();
				for(KStringProp prop_ : map.values()) {
					prop = table.getTextProp(prop_.getPropName());
					if(prop != null) {
						string = prop_.getKString();
						if(!string.equals(prop.getKString())) {
							operation.setPropValue((GProp<?>)prop, string);
							changed++;
							list.add(prop);
						}
					} else {
						operation.addProp(table, (GProp<?>)prop_);
						list.add(prop_);
						added++;
					}
				}
				if(operation.hasPerformedAnOperation()) {
					viewer.refresh();
					viewer.setSelection(new StructuredSelection(list.toArray()), true);
					runOperation(operation);
				}
			}
			// The summary is logged whether or not anything changed.
			ILog.INFO(
				getClass(),
				"Imported " + prefix + "text table entries from '" + fileName + "': added " + added + ", overwritten " + changed
						+ ", skipped " + skipped);
			return true;
		}
		// With doit false the import action is always enabled.
		return true;
	}

	/**
	 * Exports texts to a plain-text file
	 * 
	 * @return true if the export-dialog was closed without canceling
	 */
	private boolean exportTexts(boolean doit) {
		String[] ids = getSelectedIds();
		EditorTextTable table = getActiveTable();
		// The enable check only needs one selected ID present in the active table.
		if(!doit) {
			for(String id : ids) {
				if(table.containsProp(id)) {
					return true;
				}
			}
			return false;
		}
		LinkedHashSet<KStringProp> props = getSelectedTextProps();
		FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
		// setOverwrite makes the dialog ask before replacing an existing file.
		fileDialog.setOverwrite(true);
		fileDialog.setFilterExtensions(new String[] { "*.TXT" });
		String fileName = fileDialog.open();
		if(fileName == null) {
			return false;
		}
		// Write the selected text file to disk
		try {
			File file = new File(fileName);
			fileName = file.getCanonicalPath();
			try(PrintWriter writer = new PrintWriter(
				new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
				KString string;
				for(KStringProp prop : props) {
					string = prop.getKString();
					// Each line holds type name, tag flag, ID and raw text, separated by tabs, the
					// four-field form importTexts reads back.
					writer.println(
						string.getType().name() + "\t" + string.usesTagProcessing() + "\t" + prop.getPropName()
								+ "\t" + string.getRawString());
				}
			}
		} catch(IOException error) {
			Activator.openError(
				getShell(),
				"Export failed",
				"Failed writing exported entries to file '" + fileName + "'.",
				error);
		}
		// A write error is reported but still returns true, the dialog not having been canceled.
		return true;
	}

	/**
	 * @param to true to move the selection to the found entry
	 * @param next if the next entry should be selected; otherwise the previous
	 * @return true if such an entry exists
	 */
	private boolean selectInvalidEntry(boolean to, boolean next) {
		// Works only on derived tables with entry verification enabled, and needs a current row to
		// start from.
		if(activeRow < 0) {
			return false;
		}
		EditorTextTable table = getActiveTable();
		if(!table.isEntryVerificationEnabled()) {
			return false;
		} else if(!table.isTableDerived()) {
			return false;
		}
		int valid = -1;
		if(next) {
			int end = this.table.getItemCount();
			KStringProp prop;
			// Scans rows after activeRow, or before it for previous, looking up each row's ID in
			// the active table; the first prop not validated by the user wins and rows whose ID
			// that table lacks are passed over. Example: activeRow 4 scans 5, 6 and on forward.
			for(int i = activeRow; ++i < end;) {
				prop = table.getProp(this.table.getItem(i).getText(0), KStringProp.class);
				if(prop != null && !prop.isUserValidated()) {
					valid = i;
					break;
				}
			}
		} else {
			KStringProp prop;
			for(int i = activeRow; --i >= 0;) {
				prop = table.getProp(this.table.getItem(i).getText(0), KStringProp.class);
				if(prop != null && !prop.isUserValidated()) {
					valid = i;
					break;
				}
			}
		}
		if(valid < 0) {
			return false;
		}
		if(to) {
			this.table.setSelection(valid);
			if(tableCursor != null) {
				// Read-only mode moves the cursor; editable mode opens the found cell for editing.
				tableCursor.setSelection(valid, activeColumn);
			} else {
				ViewerRow row = viewer.getViewerRowFromItem(this.table.getItem(valid));
				if(row != null) {
					ViewerCell cell = row.getCell(activeColumn);
					if(cell != null) {
						editCell(cell);
					}
				}
			}
			// activeRow is set directly so the next scan starts from the found row.
			activeRow = valid;
			updateStates();
		}
		return true;
	}

	/**
	 * Translates a changed entry automatically to the derived tables of its table.
	 * 
	 * @param table the table of the entry
	 * @param prop the changed entry
	 */
	public static void onKStringPropChanged(EditorTextTable table, KStringProp prop) {
		KString value = prop.getKString();
		// Empty values and tables without automatic translation from them are ignored; so is the
		// current prop, which markPropEdited only flags so that setCurrentProp translates it once
		// the user moves on.
		if(value == null || value.isEmpty() || !table.isAutomaticTranslationFromTableEnabled() || markPropEdited(prop)) {
			return;
		}
		TextTable[] derivedTextTables = table.getDerivedTextTables();
		if(derivedTextTables.length > 0) {
			// Translation related...
			String fromLanguageCode = table.getLanguageCode();
			String forError = fromLanguageCode;
			// Source language must be handled, if given
			boolean unsupported = fromLanguageCode != null && !fromLanguageCode.isEmpty()
					&& !TranslationEngine.getInstance().isLanguageHandled(fromLanguageCode);
			if(fromLanguageCode == null || fromLanguageCode.isEmpty()) {
				forError = "<auto-detect>";
			}
			String toLanguageCode;
			String textID = prop.getPropAtom().getAtomName();
			for(TextTable derivedTextTable : derivedTextTables) {
				EditorTextTable tt = (EditorTextTable)derivedTextTable;
				// A derived table is a target when it accepts automatic translation, or when it
				// must define derived entries and still lacks this ID.
				if(tt.isAutomaticTranslationToTableEnabled()
						|| !tt.containsProp(textID) && tt.mustDefineDerivedEntries()) {
					toLanguageCode = tt.getLanguageCode();
					if(toLanguageCode != null && !toLanguageCode.isEmpty()) {
						// An unhandled source language ends the whole call with one warning, as it
						// rules out every target; an unsupported pair only skips that table.
						if(unsupported) {
							ILog.WARNING(
								TextTableEditor.class,
								"Automatic translation not supported for source language ID '" + fromLanguageCode + "', "
									+ "text = " + value.getRawString());
							return;
						}
						if(!TranslationEngine.getInstance().canTranslate(fromLanguageCode, toLanguageCode)) {
							ILog.WARNING(
								TextTableEditor.class,
								"Automatic translation not supported from language ID '" + forError + "' to '" + toLanguageCode + "', "
									+ "text = " + value.getRawString());
						} else {
							// No operation and no callback: the reply writes into the derived
							// table directly.
							translateAndStore(tt, textID, value, fromLanguageCode, toLanguageCode, null, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Translates a KString and stores the result in a table entry
	 * 
	 * @param table the target table
	 * @param key the text ID of the target entry
	 * @param toMe the text to translate
	 * @param fromLanguageCode the source language code
	 * @param toLanguageCode the target language code
	 * @param operation if an operation is used
	 * @param finished run when the reply has been processed; may be null
	 */
	private static void translateAndStore(EditorTextTable table, String key, KString toMe, String fromLanguageCode,
			String toLanguageCode, ComplexOperation operation, Runnable finished) {
		// The reply may come later and on another thread; it finds or creates the target entry by
		// key at that moment.
		TranslationEngine.getInstance().translate(toMe, fromLanguageCode, toLanguageCode, new ITranslationReply() {
			@Override
			public void onTranslationReply(Translation translation) {
				try {
					if(translation.success) {
						boolean isNew = false;
						KStringProp derivedProp = table.getTextProp(key);
						if(derivedProp == null) {
							isNew = true;
							derivedProp = new KStringProp(Atom.get(key));
						}
						try {
							// Apply translation
							try {
								// The translation keeps the source's type and tag setting.
								KString derivedKString = new KString(
									toMe.getType(),
									translation.translatedText,
									toMe.usesTagProcessing());
								// Existing entries change through the operation when one is given;
								// new entries, and all entries without an operation, get the value
								// set directly, and new ones are then added through the operation
								// or set into the table.
								if(operation != null && !isNew) {
									operation.setPropValue((GProp<?>)derivedProp, derivedKString);
								} else {
									derivedProp.setPropValue(derivedKString);
								}
								// Clear a previous error
								if(!isNew && derivedProp.getPropError(null) != null) {
									if(operation != null) {
										operation.removePropError((GProp<?>)derivedProp, null);
									} else {
										derivedProp.removePropError(null);
									}
								}
							} catch(KStringException e) {
								// If the translated text is not a valid KString, the source text
								// is stored instead and the translated text is attached as an
								// error with the parse message.
								PropErrorItemValue message = new PropErrorItemValue(translation.translatedText, e.getMessage());
								if(operation != null && !isNew) {
									operation.setPropValue((GProp<?>)derivedProp, toMe);
									operation.addPropError((GProp<?>)derivedProp, message);
								} else {
									derivedProp.setPropValue(toMe);
									derivedProp.addPropError(message);
								}
							}
							// New entry?
							if(isNew) {
								if(operation != null) {
									operation.addProp(table, (GProp<?>)derivedProp);
								} else {
									table.setProp((IGProp)derivedProp);
								}
							}
							// A table with no editor open is written to its file right away.
							saveIfNotOpen(table);
						} catch(PropException | CoreException error) {
							ILog.WARNING(TextTableEditor.class, "Failed setting the translated text", new Object[] { translation, error });
						}
					}
				} finally {
					// finished runs whatever happened, failed replies included, so the waiting
					// runnable's count can reach its total.
					if(finished != null) {
						finished.run();
					}
				}
			}
		});
	}

	/**
	 * Saves the file of a table that no editor has open: an editor's save writes only the files it
	 * has open, so a change made elsewhere would otherwise stay in the model.
	 * 
	 * @param table the changed table
	 */
	static void saveIfNotOpen(EditorTextTable table) throws CoreException {
		// Only a FilePropCnr parent without an active editor is saved; IWorkspace.AVOID_UPDATE
		// holds back resource change notifications until the save has finished.
		if(table.getParent() instanceof FilePropCnr file && !file.hasActiveEditors()) {
			// Replies arrive on several threads at once: the file's rule lets one save at a time, so
			// each writes the table as it then is while the saveable's saving flag is its own.
			ResourcesPlugin.getWorkspace().run(monitor -> {
				file.getSaveable().onDirtyChanged();
				if(file.getSaveable().isDirty()) {
					file.saveFile(monitor);
				}
			}, file.getIFile(), IWorkspace.AVOID_UPDATE, new NullProgressMonitor());
		}
	}

	/** Sets the current prop; a previous current prop that was edited gets translated */
	private static void setCurrentProp(KStringProp prop) {
		// currentProp is switched before the call below so that markPropEdited, checked inside
		// onKStringPropChanged, no longer sees lastProp as current and lets the translation run.
		if(currentProp != prop) {
			boolean edited = currentPropEdited;
			KStringProp lastProp = currentProp;
			currentProp = prop;
			currentPropEdited = false;
			// Has last prop been edited?
			if(edited && lastProp != null && !lastProp.isDisposed() && lastProp.getParent() instanceof EditorTextTable) {
				// Only an edited, undisposed prop still inside a text table is translated; setting
				// the same prop again changes nothing.
				onKStringPropChanged((EditorTextTable)lastProp.getParent(), lastProp);
			}
		}
	}

	/** Remove any current prop if part of given disposed text table */
	private static void clearCurrentProp(EditorTextTable table) {
		KStringProp prop = currentProp;
		// Used when a table closes or the editor goes away; a current prop of another table is
		// left alone.
		if(prop != null && prop.getParent() == table) {
			setCurrentProp(null);
		}
	}

	/** Marks the prop as edited if it is the current prop; returns true in that case */
	private static boolean markPropEdited(KStringProp prop) {
		// A call for the current prop only sets the flag and returns true, so onKStringPropChanged
		// stops; the translation happens once, when setCurrentProp later replaces this prop.
		if(currentProp != prop) {
			return false;
		}
		currentPropEdited = true;
		return true;
	}
}
