/*
 * Hosts the editor for one virtual space: a filtered tree of its components on top, and below it a
 * split holding the property editor (with an optional table cell value editor above it) and a
 * panel that depends on the kind of the selected element. Static context menu actions are
 * registered through Startup.callOnStart and also run from the part's Add dropdown. Each one walks
 * up from the target's container to a valid parent, adds a new component through PropHelper.doAdd
 * with undo support, then moves focus to the property editor. Selection changes feed the property
 * editor first and rebuild the detail panel only when the selected kind changes. Column widths,
 * sash weights, tree and property state and the locale are read from the virtual space's
 * persistent memento before the widgets are built, and written back on close; the sort flags are
 * static, so every editor instance shares them.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.Startup;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.ContextMenuActionAdapter;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVSGroup;
import com.zaltenex.vs.prop.EditorVSRow;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.prop.IEVSComponent;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSAccessor;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.swt.CustomSashForm;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTBorderLayout;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_CLabel;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;

public class VirtualSpaceEditor extends PropEditorPart implements IVSAccessor, IDoubleClickListener {

	/**
	 * Part identifier, equal to this class's fully qualified name.
	 */
	public static final String ID = VirtualSpaceEditor.class.getName();

	/**
	 * Tests only the container that Activator.fileToData maps the prop to, without walking up. A
	 * VSComponent, a VSTable or the EditorVirtualSpace itself qualifies, and a null prop never
	 * does. The field, table, group and action actions and the column paste action use this test
	 * for enablement.
	 */
	private static boolean isVirtualSpaceTarget(DesignerProp prop) {
		if (prop == null) return false;
		PropCnr cnr = Activator.fileToData(prop).getPropCnr();
		if (cnr instanceof VSComponent) return true;
		if (cnr instanceof VSTable) return true;
		if (cnr instanceof EditorVirtualSpace) return true;
		return false;
	}

	private static boolean isInVSTable(DesignerProp prop) {
		if (prop == null) return false;
		PropCnr cnr = Activator.fileToData(prop).getPropCnr();
		// Climbs while every container is a VSComponent, until it reaches a VSTable. For a chain
		// column -> header row -> table this is true if the column and the row are VSComponents.
		// The first container that is not a VSComponent, or a null parent, ends the walk with
		// false.
		while (cnr != null) {
			if (cnr instanceof VSTable) return true;
			if (!(cnr instanceof VSComponent)) return false;
			cnr = cnr.getParent();
		}
		return false;
	}

	/**
	 * Does nothing unless the undo/redo target reports a StructuredViewer. When the target is this
	 * editor, it also reveals the lower sash and the property editor side of the detail sash, then
	 * focuses the "$" entry of the property editor.
	 */
	private static void focusAddedComponent(VSComponent vsComponent, IPropUndoRedo redo) {
		Object provider = redo.getTargetViewer();
		if (provider instanceof StructuredViewer) {
			StructuredViewer viewer = (StructuredViewer) provider;
			viewer.getControl().setFocus();
			if (redo instanceof VirtualSpaceEditor) {
				VirtualSpaceEditor editor = (VirtualSpaceEditor) redo;
				editor.mainSash.setSecondSashVisible();
				editor.detailSash.setFirstSashVisible();
				editor.propertyEditor.setFocus("$");
			}
		}
	}

	/**
	 * Focuses the editor in the same way as focusAddedComponent, and in addition replaces the
	 * viewer selection with the designer props that PropHelper derives from the given components.
	 */
	private static void focusAddedComponents(VSComponent[] vsComponents, IPropUndoRedo redo) {
		Object provider = redo.getTargetViewer();
		if (provider instanceof StructuredViewer) {
			StructuredViewer viewer = (StructuredViewer) provider;
			viewer.getControl().setFocus();
			if (redo instanceof VirtualSpaceEditor) {
				VirtualSpaceEditor editor = (VirtualSpaceEditor) redo;
				editor.mainSash.setSecondSashVisible();
				editor.detailSash.setFirstSashVisible();
				editor.propertyEditor.setFocus("$");
				viewer.setSelection(new StructuredSelection(PropHelper.getDesignerProps(vsComponents).toArray()));
			}
		}
	}

	/**
	 * Adds a field named from "f" and made unique in the chosen container. Because run climbs to
	 * the nearest EditorVirtualSpace or EditorVSGroup, a field added while a table or another
	 * field is selected lands beside it in the enclosing group or space.
	 */
	private static final ContextMenuActionAdapter addFieldAction = new ContextMenuActionAdapter() {

		@Override
		public boolean isEnabled(DesignerProp target) {
			return isVirtualSpaceTarget(target);
		}

		@Override
		public void run(DesignerProp target, IPropUndoRedo redo) {

			PropCnr refCnr = Activator.fileToData(target).getPropCnr();
			// If no EditorVirtualSpace or EditorVSGroup exists above the target, the walk ends at
			// null and the guard below makes run do nothing.
			while (refCnr != null && !(refCnr instanceof EditorVirtualSpace) && !(refCnr instanceof EditorVSGroup)) {
				refCnr = refCnr.getParent();
			}

			if (refCnr != null && (refCnr instanceof EditorVirtualSpace || refCnr instanceof EditorVSGroup)) {

				EditorVSField field = new EditorVSField(refCnr.createUniqueAtom("f"));
				// The new field gets an initial raw value before it is added, so it never enters
				// the model without one.
				field.setRawValue(new Value(""), null);

				PropHelper.doAdd("Add field", refCnr, field, redo, true);
				focusAddedComponent(field, redo);
			}
		}
	};

	/**
	 * Turns clipboard column headers into fields of the enclosing group or space, so table columns
	 * can be copied as plain fields.
	 */
	private static final ContextMenuActionAdapter pasteColumnsAction = new ContextMenuActionAdapter() {

		// Keeps only the VSColumnHeader entries from the clipboard. The result is empty when the
		// clipboard has no props. The clipboard is read again on every call, so run acts on the
		// clipboard content at run time, not on what was there when the menu was enabled.
		ArrayList<VSColumnHeader> clipboardColumnHeaders() {
			ArrayList<VSColumnHeader> result = new ArrayList<>();
			GProp[] props = ClipboardHelper.getClipboardProps();
			if (props != null) {
				for (GProp p : props) {
					if (p instanceof VSColumnHeader) {
						result.add((VSColumnHeader) p);
					}
				}
			}
			return result;
		}

		@Override
		public boolean isEnabled(DesignerProp target) {
			// The action is enabled only when the target qualifies and at least one column header
			// is on the clipboard.
			if (isVirtualSpaceTarget(target)) {
				ArrayList<VSColumnHeader> result = clipboardColumnHeaders();
				if (!result.isEmpty()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void run(DesignerProp target, IPropUndoRedo redo) {

			PropCnr refCnr = Activator.fileToData(target).getPropCnr();
			while (refCnr != null && !(refCnr instanceof EditorVirtualSpace) && !(refCnr instanceof EditorVSGroup)) {
				refCnr = refCnr.getParent();
			}

			if (refCnr != null && (refCnr instanceof EditorVirtualSpace || refCnr instanceof EditorVSGroup)) {


				ArrayList<VSColumnHeader> clip = clipboardColumnHeaders();
				// Each header becomes its own doAdd step, named after the header's prop name made
				// unique in the container. For headers "id" and "name" this creates fields from
				// createUniqueAtom("id") and createUniqueAtom("name").
				for (VSColumnHeader ch : clip){

					EditorVSField field = new EditorVSField(refCnr.createUniqueAtom(ch.getPropName()));
					Value.Type t = ch.getValueType();
					// Only when the header carries a value type does the field copy the
					// null-allowed flag and get that type's default value. Without a type, the
					// field keeps what its constructor gave it.
					if (t != null) {
						boolean nullAllowed = ch.isNullAllowed();
						field.setNullAllowed(nullAllowed);
						field.setRawValue(t.getDefaultValue(nullAllowed), null);
					}

					PropHelper.doAdd("Add field", refCnr, field, redo, true);
				}
				
				// Focus and selection are driven by the clipboard headers passed here, after every
				// field has been added.
				focusAddedComponents(clip.toArray(new VSColumnHeader[clip.size()]), redo);
			}
		}
	};


	/**
	 * Adds a table named from "t" to the nearest enclosing group or virtual space. The parent
	 * search works the same way as in addFieldAction.
	 */
	private static final ContextMenuActionAdapter addTableAction = new ContextMenuActionAdapter() {

		@Override
		public boolean isEnabled(DesignerProp target) {
			return isVirtualSpaceTarget(target);
		}

		@Override
		public void run(DesignerProp target, IPropUndoRedo redo) {

			PropCnr refCnr = Activator.fileToData(target).getPropCnr();
			while (refCnr != null && !(refCnr instanceof EditorVirtualSpace) && !(refCnr instanceof EditorVSGroup)) {
				refCnr = refCnr.getParent();
			}

			if (refCnr != null && (refCnr instanceof EditorVirtualSpace || refCnr instanceof EditorVSGroup)) {

				EditorVSTable block = new EditorVSTable(refCnr.createUniqueAtom("t"));
				PropHelper.doAdd("Add table", refCnr, block, redo, true);
				focusAddedComponent(block, redo);
			}
		}
	};

	/**
	 * Adds a column to the header row of the enclosing table. The action is enabled only when
	 * isInVSTable finds a table above the target.
	 */
	private static final ContextMenuActionAdapter addColumnAction = new ContextMenuActionAdapter() {

		@Override
		public boolean isEnabled(DesignerProp target) {
			return isInVSTable(target);
		}

		@Override
		public void run(DesignerProp target, IPropUndoRedo redo) {

			PropCnr refCnr = Activator.fileToData(target).getPropCnr();

			// The walk stops at an EditorVSTable. The first container that is not a VSComponent,
			// including a null parent, makes run return without adding anything.
			while (!(refCnr instanceof EditorVSTable)) {
				if (!(refCnr instanceof VSComponent)) return; // not in vs
				refCnr = refCnr.getParent();
			}

			EditorVSTable table = (EditorVSTable) refCnr;
			EditorVSRow hRow = table.getHeader();
			// The column name comes from "col" and is made unique within the header row, not
			// within the table.
			EditorVSColumnHeader column = new EditorVSColumnHeader(hRow.createUniqueAtom("col"));

			PropHelper.doAdd("Add column", hRow, column, redo, true);
			focusAddedComponent(column, redo);
		}
	};

	/**
	 * The reverse of pasteColumnsAction: clipboard fields become column headers in the header row
	 * of the enclosing table.
	 */
	private static final ContextMenuActionAdapter pasteFieldsAction = new ContextMenuActionAdapter() {

		// Keeps only the VSField entries from the clipboard, giving an empty list when the
		// clipboard has no props. It is read again at run time.
		ArrayList<VSField> clipboardFields() {
			ArrayList<VSField> result = new ArrayList<>();
			GProp[] props = ClipboardHelper.getClipboardProps();
			if (props != null) {
				for (GProp p : props) {
					if (p instanceof VSField) {
						result.add((VSField) p);
					}
				}
			}
			return result;
		}


		@Override
		public boolean isEnabled(DesignerProp target) {
			// The action is enabled only inside a table and only when at least one field is on the
			// clipboard.
			if (isInVSTable(target)) {
				ArrayList<VSField> fields = clipboardFields();
				if (!fields.isEmpty()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void run(DesignerProp target, IPropUndoRedo redo) {

			PropCnr refCnr = Activator.fileToData(target).getPropCnr();

			while (!(refCnr instanceof EditorVSTable)) {
				if (!(refCnr instanceof VSComponent)) return; // not in vs
				refCnr = refCnr.getParent();
			}

			EditorVSTable table = (EditorVSTable) refCnr;
			EditorVSRow hRow = table.getHeader();

			ArrayList<VSField> fields = clipboardFields();

			// Each field becomes a separately added column header that copies the field's value
			// type and null-allowed flag. Its name is derived from the field's prop name and made
			// unique in the header row.
			for (VSField field : fields){

				EditorVSColumnHeader column = new EditorVSColumnHeader(hRow.createUniqueAtom(field.getPropName()));
				column.setValueType(field.getValueType());
				column.setNullAllowed(field.isNullAllowed());
				PropHelper.doAdd("Add column", hRow, column, redo, true);
			}

			focusAddedComponents(fields.toArray(new VSField[fields.size()]), redo);
		}
	};

	/**
	 * Adds a group named from "g" to the nearest enclosing group or virtual space, so groups can
	 * nest.
	 */
	private static final ContextMenuActionAdapter addGroupAction = new ContextMenuActionAdapter() {

		@Override
		public boolean isEnabled(DesignerProp target) {
			return isVirtualSpaceTarget(target);
		}

		@Override
		public void run(DesignerProp target, IPropUndoRedo redo) {

			PropCnr refCnr = Activator.fileToData(target).getPropCnr();
			while (refCnr != null && !(refCnr instanceof EditorVirtualSpace) && !(refCnr instanceof EditorVSGroup)) {
				refCnr = refCnr.getParent();
			}

			if (refCnr != null && (refCnr instanceof EditorVirtualSpace || refCnr instanceof EditorVSGroup)) {

				EditorVSGroup group = new EditorVSGroup(refCnr.createUniqueAtom("g"));
				PropHelper.doAdd("Add group", refCnr, group, redo, true);
				focusAddedComponent(group, redo);
			}
		}
	};

	/**
	 * Adds an action element named from "a" to the nearest enclosing group or virtual space.
	 */
	private static final ContextMenuActionAdapter addActionAction = new ContextMenuActionAdapter() {

		@Override
		public boolean isEnabled(DesignerProp target) {
			return isVirtualSpaceTarget(target);
		}

		@Override
		public void run(DesignerProp target, IPropUndoRedo redo) {

			PropCnr refCnr = Activator.fileToData(target).getPropCnr();
			while (refCnr != null && !(refCnr instanceof EditorVirtualSpace) && !(refCnr instanceof EditorVSGroup)) {
				refCnr = refCnr.getParent();
			}

			if (refCnr != null && (refCnr instanceof EditorVirtualSpace || refCnr instanceof EditorVSGroup)) {

				EditorVSAction action = new EditorVSAction(refCnr.createUniqueAtom("a"));
				PropHelper.doAdd("Add action", refCnr, action, redo, true);
				focusAddedComponent(action, redo);
			}
		}
	};

	static {
		// Menu registration is deferred to Startup.callOnStart. Each ContextMenuItem joins a
		// label, a one-character string, an image and one of the static actions above, and is
		// contributed only for the listed designer classes. The two column items are limited to
		// tables and column headers, while the others also appear on fields, actions and groups.
		Startup.callOnStart(() -> {

			ApplicationUI ui = ApplicationUI.getInstance();
			ContextMenuItem item;

			item = new ContextMenuItem("Add VS Field", "i", ui.getNewImageDescriptor(ui.imageVSField), addFieldAction);
			// The separator sets the virtual space items apart from the menu entries that come
			// before them.
			item.setSeparatorBefore();
			DesignerProp.addCommandContributionItem(item, EditorVirtualSpace.class, EditorVSGroup.class,
					EditorVSTable.class, EditorVSColumnHeader.class, EditorVSField.class, EditorVSAction.class);

			item = new ContextMenuItem("Paste columns as fields", "c", ui.getNewImageDescriptor(ui.imageVSField), pasteColumnsAction);
			DesignerProp.addCommandContributionItem(item, EditorVirtualSpace.class, EditorVSGroup.class,
					EditorVSTable.class, EditorVSColumnHeader.class, EditorVSField.class, EditorVSAction.class);

			item = new ContextMenuItem("Add VS Table", "T", ui.getNewImageDescriptor(ui.imageVSTable), addTableAction);
			DesignerProp.addCommandContributionItem(item, EditorVirtualSpace.class, EditorVSGroup.class,
					EditorVSTable.class, EditorVSColumnHeader.class, EditorVSField.class, EditorVSAction.class);

			item = new ContextMenuItem("Add VS Column", "C", ui.getNewImageDescriptor(ui.imageVSColumn), addColumnAction);
			DesignerProp.addCommandContributionItem(item, EditorVSTable.class, EditorVSColumnHeader.class);

			item = new ContextMenuItem("Paste fields as columns", "F", ui.getNewImageDescriptor(ui.imageVSColumn), pasteFieldsAction);
			DesignerProp.addCommandContributionItem(item, EditorVSTable.class, EditorVSColumnHeader.class);

			item = new ContextMenuItem("Add VS Group", "r", ui.getNewImageDescriptor(ui.imageVSGroup), addGroupAction);
			DesignerProp.addCommandContributionItem(item, EditorVirtualSpace.class, EditorVSGroup.class, EditorVSTable.class,
					EditorVSColumnHeader.class, EditorVSField.class, EditorVSAction.class);

			item = new ContextMenuItem("Add VS Action", "A", ui.getNewImageDescriptor(ui.imageVSAction), addActionAction);
			DesignerProp.addCommandContributionItem(item, EditorVirtualSpace.class, EditorVSGroup.class, EditorVSTable.class,
					EditorVSColumnHeader.class, EditorVSField.class, EditorVSAction.class);
		});
	}

	/**
	 * Each editor has its own comparator, but it is configured from the static sort flags when the
	 * composite is created.
	 */
	private final ViewerComparator viewerComparator;
	/**
	 * Static, so shared by all editors. A change made in one editor refreshes only that editor's
	 * viewer, and other editors pick it up the next time their composite is built.
	 */
	public static boolean isReversed = false;
	public static boolean isSortedByType = true;

	/**
	 * Registers defaults for the two sort keys that loadPreferences and savePreferences use:
	 * ascending order, sorted by type.
	 */
	public static void setDefaultPreferences(IPreferenceStore store)    {
		store.setDefault("nsSortZ2A", false);
		store.setDefault("nsSortByType", true);
	}

	/**
	 * Copies the stored sort flags into the shared statics. Call this before editors build their
	 * viewers so they start with the stored order.
	 */
	public static void loadPreferences(IPreferenceStore store) {
		isReversed = store.getBoolean("nsSortZ2A");
		isSortedByType = store.getBoolean("nsSortByType");
	}

	public static void savePreferences(IPreferenceStore store) {
		store.setValue("nsSortZ2A", isReversed);
		store.setValue("nsSortByType", isSortedByType);
	}

	/**
	 * Tells the base part that this editor edits EditorVirtualSpace containers.
	 */
	public VirtualSpaceEditor() {
		super(EditorVirtualSpace.class);
		this.viewerComparator = new ViewerComparator();
	}

	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException {
		// The container is cast without a check, so a container of any other type fails here with
		// a ClassCastException.
		virtualSpace = (EditorVirtualSpace) propCnr;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void onClose() {
		// State is saved only when an editor was actually bound to a virtual space.
		if (virtualSpace != null) saveEditorState();
	}

	private EditorVirtualSpace virtualSpace;

	@Override
	public EditorVirtualSpace getVirtualSpace() {
		return virtualSpace;
	}

	private CustomSashForm mainSash;
	private CustomSashForm detailSash;
	private IzFilter filter;
	private Tree tree;
	/**
	 * Children 0 and 1 are the panel header and the line below it. updatePanel disposes every
	 * child after these two.
	 */
	private Composite panelHost;
	/**
	 * Starts at -2, a value updatePanel never assigns, so the first selection always builds a panel,
	 * even the "nothing editable" kind -1.
	 */
	private int panelKind = -2;
	private IZ_CLabel headerLabel;
	/**
	 * The detail panel for the current selection kind, or null while the placeholder is shown.
	 */
	private IVirtualSpacePanel panel;

	/**
	 * The left side of the detail sash: a two-column grid holding the cell value pane above the
	 * property editor, with a vertical line on the right.
	 */
	private Composite editorPane;
	/**
	 * Kept at height 0 while no cell value editor exists, so it takes no space.
	 */
	private Composite cellValuePane;
	/**
	 * Non-null only while the table cell value editor is shown. Its presence tells
	 * setCellValuePanelVisible whether to build the editor or reuse it.
	 */
	FieldValueEditor cellValuePanel;
	FilteredCommonViewer viewer;
	PropertyEditor propertyEditor;
	/**
	 * The prop last passed to panel.onEditedProperty. updatePanel compares against it to skip
	 * redundant notifications.
	 */
	GProp<?> editedProp;
	int selectedIndex;
	int lastIndex;
	int tabSashWeights[]; // will be used in saving state

	boolean connectionsTabSelected;

	ToolBar panelToolBar;
	/**
	 * Starts as the JVM default and is replaced by every setLocale call. It is the fallback locale
	 * when neither the memento nor the preferences supply one.
	 */
	private static Locale defaultLocale = Locale.getDefault();

	/**
	 * Points at the "locale" child of the restore memento, and after a save at the "locale" child
	 * of the saved memento.
	 */
	private IMemento localeMemento;
	private Locale locale;

	private ToolItem addToolItem;
	private IzMenuItem addGroupItem;
	private IzMenuItem addTableItem;
	private IzMenuItem addColumnItem;
	private IzMenuItem addFieldItem;
	private IzMenuItem	addActionItem;

	private IzMenuItem	sortDescItem;
	private IzMenuItem	sortAscItem;
	private IzMenuItem	sortByTypeItem;

	/**
	 * Index 0 (the class annotation) feeds the "connected Java class" action, and each later entry
	 * feeds one "Java method for event" action. partActions is kept parallel to this array.
	 */
	private static AnnotationType[] annotationTypes = new AnnotationType[] {
			AnnotationType.VS,
			AnnotationType.OnVSCreate,
			AnnotationType.OnVSDestroy,
			AnnotationType.OnVSAction,
			AnnotationType.OnVSField,
			AnnotationType.OnVSChange,
			AnnotationType.OnVSFocus,
			AnnotationType.OnVSState
	};

	/**
	 * With no selection passed in, the viewer selection is used. Only the first selected prop
	 * implementing IShowJavaSource is asked, and its answer is returned; with none, the result is
	 * false. With forAction false, no shell is passed, which the context menu uses to probe
	 * whether an action applies; the menu then reads contextProps[0].
	 */
	private boolean showJavaSource(boolean forAction, GProp<?>[] selectedGProps, AnnotationType annotationType, GProp<?>[] contextProps) {
		if (selectedGProps == null) selectedGProps = Activator.getSelectedGProps(viewer.getSelection());
		for (GProp<?> p : selectedGProps) {
			if (p instanceof IShowJavaSource) {
				return ((IShowJavaSource) p).showJava(forAction, annotationType, forAction ? getShell() : null, contextProps);
			}
		}
		return false;
	}

	private PartAction[] partActions;

	/**
	 * Null until restoreMemento reads saved widths. Index order matches the five tree columns:
	 * name, type, state, message, description.
	 */
	private int colWidths[];
	/**
	 * -1 means no saved weight, and createEditorComposite then uses 1:1 for the vertical sash and
	 * 1:2 for the horizontal sash.
	 */
	private int sash0 = -1, sash1 = -1, hSash0 = -1, hSash1 = -1;
	private IMemento treeState, propState;
	/**
	 * Set only when restoreMemento found a "props" child, which stops finishPostponedInit from
	 * restoring again.
	 */
	private boolean initialized;
	/**
	 * Result of the last copyToClipboard check. performCopyFullPath refuses to copy until a
	 * reference copy has succeeded.
	 */
	private boolean canCopy;

	@Override
	protected void createEditorComposite(Composite parent) {

		// Must run first, because it fills colWidths, the sash weights, treeState, propState and
		// localeMemento that the code below reads.
		finishPostponedInit();

		// The locale is resolved in order: the memento, if it holds all three parts; then the
		// preference store, if it has a non-empty language; otherwise the shared defaultLocale.
		if (localeMemento != null) {
			String language = localeMemento.getString("vs.locale.language");
			String country = localeMemento.getString("vs.locale.country");
			String variant = localeMemento.getString("vs.locale.variant");
			if (language != null && country != null && variant != null) {
				locale = Locale.of(language, country, variant);
			}
		}
		if (locale == null) {
			IPreferenceStore pref = Activator.getInstance().getPreferenceStore();
			String language = pref.getString("vs.locale.language");
			String country = pref.getString("vs.locale.country");
			String variant = pref.getString("vs.locale.variant");
			if (language != null && country != null && variant != null && !language.isEmpty()) {
				locale = Locale.of(language, country, variant);
			} else {
				locale = defaultLocale;
			}
		}

		// Fills the part's toolbars before the content widgets are built.
		createPartLayout();


		parent.setLayout(new FillLayout());
		Composite pane, pane2;
		GridLayout g;

		// The vertical sash: the filter header and the tree go on top, the detail area goes below.
		mainSash = new CustomSashForm(parent, SWT.SMOOTH | SWT.VERTICAL);

		pane = new Composite(mainSash, SWT.NONE);
		pane.setLayout(g = new GridLayout(1, false));
		g.verticalSpacing = g.marginWidth = g.marginHeight = 0;

		CLabel clabel = new CLabel(pane, SWT.NONE);
		GridData filterHeaderData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The same height is reused for the panel header, so both headers line up.
		int headerHeight = appUI.cyProperty() + 6;
		filterHeaderData.heightHint = headerHeight;
		clabel.setLayoutData(filterHeaderData);
		clabel.setLayout(g = new GridLayout(2, false));
		g.marginWidth = appUI.s2();
		g.marginHeight = 0;
		g.horizontalSpacing = appUI.s5();

		CLabel clabelForFilter = new CLabel(clabel, SWT.NONE);
		clabelForFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		clabelForFilter.setText("Elements filter");
		appUI.applyHeaderGradient(clabel);
		appUI.applyHeaderGradient(clabelForFilter);

		// partActions has the same length as annotationTypes, so the context menu below can pair
		// them by index.
		partActions = new PartAction[annotationTypes.length];
		// clicking on class name
		partActions[0] = new PartAction(this, "Go to VirtualSpace connected Java class", ir.get("class.gif")).with(() -> showJavaSource(true, null, annotationTypes[0], null));

		// clicking on one of methods
		ImageDescriptor methodDescriptor = ir.get("java_listener_method.gif");

		// The pre-decrement test runs i from the last index down to 1 (7 to 1 for eight types) and
		// leaves index 0 to the class action. A final local gives each lambda its own annotation
		// type.
		for (int i = annotationTypes.length; --i > 0;) {
			final AnnotationType annotationType = annotationTypes[i];
			partActions[i]= new PartAction(this, "Go to Java method for event " + annotationType, methodDescriptor).with(() -> showJavaSource(true, null, annotationType, null));
		}

		viewerComparator.setReverseSortOrdering(isReversed);
		viewerComparator.setSortByCategory(isSortedByType);

		filter = new IzFilter(clabel);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		new LineWidget(pane, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		pane2 = new Composite(pane, SWT.NONE);
		pane2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new LineWidget(pane, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		viewer = createFilteredCommonViewer(pane2, SWT.MULTI | SWT.FULL_SELECTION, filter);
		viewer.setProviderFlags(32);

		// Builds the Java navigation entries each time the menu opens. Each part action is enabled
		// by a probe call to showJavaSource. An enabled action is added with a tooltip naming the
		// associated designer's description type and reference name when the context prop is an
		// IPropDesigner, and with no tooltip otherwise.
		registerViewer(viewer, 0, new ContextMenuContributorAdapter() {

			/**
			 * Appends menu items where this part acts as a source
			 */
			@Override
			public void appendMenuItems(Viewer proxy, IzMenu pageMenu, DesignerProp element) {

				pageMenu.addSeparator();

				GProp<?>[] contextProps = new GProp[1];
				GProp<?>[] gProps = Activator.getSelectedGProps(viewer.getSelection());

				int index = 0;
				// index advances once per action, so action i is probed with annotationTypes[i].
				for (PartAction pa : partActions) {
					pa.setEnabled(showJavaSource(false, gProps, annotationTypes[index++], contextProps));
					if (pa.isEnabled()) {
						GProp<?> prop = contextProps[0];
						String tip = prop instanceof IPropDesigner
								? "Associated with " + ((IPropDesigner) prop).getDesigner().getCNDescriptionType() + " " + prop.getReferencePropName()
										: null;
								pa.setToolTipText(tip);
								pageMenu.add(pa);
					}
				}
			}
		});

		viewer.setComparator(this.viewerComparator);

		tree = viewer.getTree();

		// Five weighted columns (80, 30, 30, 50, 150). A saved width sets both the initial width
		// and the minimum width in ColumnWeightData. Without one, type and state get a minimum of
		// appUI.cx(80) and the other columns get no minimum. The column order must match the
		// "colWidth" indexes used in save and restore.
		TreeColumnLayout layout = new TreeColumnLayout();
		pane2.setLayout(layout);

		TreeColumn tc;
		tc = new TreeColumn(tree, SWT.NONE);
		tc.setImage(appUI.imageVSName);
		tc.setText("Name");
		if (this.colWidths != null && this.colWidths[0] > 0) tc.setWidth(this.colWidths[0]);
		layout.setColumnData(tc, this.colWidths != null && this.colWidths[0] > 0 ? new ColumnWeightData(80, this.colWidths[0]) : new ColumnWeightData(80));
		tc = new TreeColumn(tree, SWT.NONE);
		tc.setImage(appUI.imageVSType);
		tc.setText("Type");
		if (this.colWidths != null && this.colWidths[1] > 0) tc.setWidth(this.colWidths[1]);
		layout.setColumnData(tc, this.colWidths != null && this.colWidths[1] > 0 ? new ColumnWeightData(30, this.colWidths[1]) : new ColumnWeightData(30, appUI.cx(80)));
		tc = new TreeColumn(tree, SWT.NONE);
		tc.setImage(appUI.imageVSState);
		tc.setText("State");
		if (this.colWidths != null && this.colWidths[2] > 0) tc.setWidth(this.colWidths[2]);
		layout.setColumnData(tc, this.colWidths != null && this.colWidths[2] > 0 ? new ColumnWeightData(30, this.colWidths[2]) : new ColumnWeightData(30, appUI.cx(80)));
		tc = new TreeColumn(tree, SWT.NONE);
		tc.setImage(appUI.imageVSMessage);
		tc.setText("Message");
		if (this.colWidths != null && this.colWidths[3] > 0) tc.setWidth(this.colWidths[3]);
		layout.setColumnData(tc, this.colWidths != null && this.colWidths[3] > 0 ? new ColumnWeightData(50, this.colWidths[3]) : new ColumnWeightData(50));
		tc = new TreeColumn(tree, SWT.NONE);
		tc.setImage(appUI.imageDescription);
		tc.setText("Description");
		if (this.colWidths != null && this.colWidths[4] > 0) tc.setWidth(this.colWidths[4]);
		layout.setColumnData(tc, this.colWidths != null && this.colWidths[4] > 0 ? new ColumnWeightData(150, this.colWidths[4]) : new ColumnWeightData(150));

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		// The input is a one-element array holding the space's designer, so the space itself is
		// the single root, expanded two levels.
		viewer.setInput(new Object[] {virtualSpace.getDesigner()});
		viewer.expandToLevel(2);
		viewer.addDoubleClickListener(this);

		ViewerToolTipSupport.enableFor(viewer); // enabling show long phrases

		Composite pane31;
		pane31 = new Composite(mainSash, SWT.NONE);
		pane31.setLayout(new SWTBorderLayout());

		new LineWidget(pane31, true, 0, -1).setLayoutData(new SWTBorderLayout.Layout(0));


		detailSash = new CustomSashForm(pane31, SWT.SMOOTH | SWT.HORIZONTAL);
		detailSash.setLayoutData(new SWTBorderLayout.Layout(2));

		// The editor pane is a two-column grid: the cell value pane and then the property editor
		// fill column 0, while the vertical line created below spans both rows in column 1.
		pane31 = new Composite(detailSash, SWT.NONE);
		pane31.setLayout(g = new GridLayout(2, false));
		g.horizontalSpacing = 0;
		g.verticalSpacing = 0;
		g.marginHeight = 0;
		g.marginWidth = 0;

		editorPane = pane31;

		// pane for the table cell value editor, hidden until needed
		pane31 = new Composite(editorPane, SWT.NONE);
		pane31.setLayout(g = new GridLayout(1, true));
		g.marginHeight = 0;
		g.marginWidth = 0;
		g.verticalSpacing = 0;
		GridData cellValueData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// A height hint of 0 collapses the pane. setCellValuePanelVisible sets it to -1
		// (SWT.DEFAULT) to let the pane take its content's height.
		cellValueData.heightHint = 0;
		pane31.setLayoutData(cellValueData);
		cellValuePane = pane31;


		new LineWidget(editorPane, false, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2));

		// A failure to build the property editor is fatal to the part and is rethrown as
		// InternalError with the cause kept.
		try {
			propertyEditor = new PropertyEditor(this, editorPane, Activator.setupVS, false, propState);
		} catch(Exception e) {
			throw new InternalError("Cannot create properties", e);
		}
		propertyEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite pane32 = new Composite(detailSash, SWT.NONE);
		pane32.setLayout(new SWTBorderLayout());
		new LineWidget(pane32, false, 0, -1).setLayoutData(new SWTBorderLayout.Layout(4));

		g = new GridLayout(1, false);
		g.marginHeight = 0;
		g.marginWidth = 0;
		g.verticalSpacing = 0;
		g.horizontalSpacing = 0;

		// panelHost gets the header (child 0) and a line (child 1). Panels add their widgets after
		// these.
		pane32 = panelHost = new Composite(pane32, SWT.NONE);
		pane32.setLayoutData(new SWTBorderLayout.Layout(2));
		pane32.setLayout(g);
		pane32.setBackground(appUI.widgetBackground);

		Composite panelHeader = new Composite(panelHost, SWT.NONE);
		g = new GridLayout(2, false);
		g.horizontalSpacing = 0;
		g.marginHeight = 0;
		g.marginWidth = 0;


		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = headerHeight;

		panelHeader.setLayout(g);
		panelHeader.setLayoutData(gd);
		panelHeader.setBackground(appUI.headerBackground);

		headerLabel = new IZ_CLabel(panelHeader, SWT.NONE);
		headerLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		headerLabel.setRightMargin(appUI.cx(16));
		headerLabel.setBackground(appUI.headerBackground);

		panelToolBar = new ToolBar(panelHeader, SWT.FLAT);
		panelToolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		panelToolBar.setBackground(appUI.headerBackground);

		new LineWidget(panelHost, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Saved weights are applied only when both values of a sash were restored.
		mainSash.setWeights(sash0 >= 0 && sash1 >= 0 ? new int[] {sash0, sash1} : new int[] {1, 1});
		detailSash.setWeights(hSash0 >= 0 && hSash1 >= 0 ? new int[] {hSash0, hSash1} : new int[] {1, 2});

		// Tree expansion and selection are restored only after the viewer has its input and
		// columns, and are resolved against the module root.
		ModuleRootPropCnr root = filePropCnr.getDesigner().getRoot();
		PropHelper.restoreState(viewer, root, treeState);
	}

	// Finish what may be finished delayed
	private void finishPostponedInit()  {

		// Skips the restore once a previous restore completed. Otherwise it reads the space's
		// persistent memento; the save path requests the same memento with true.
		if (initialized) return;
		restoreMemento = virtualSpace.getPersistentMemento(false);
		if (restoreMemento != null) {
			restoreMemento();
		}
	}




	@Override
	protected void restoreMemento() {
		// Without a "props" child nothing else is read, so colWidths stays null, the sashes keep
		// -1 and initialized stays false, and defaults apply.
		if (restoreMemento == null) return;

		propState = restoreMemento.getChild("props");
		if (propState == null) return;

		colWidths = new int[5];
		// Fills colWidths[4] down to colWidths[0] from the keys "colWidth4" to "colWidth0".
		for (int i = colWidths.length; --i >= 0;) {
			colWidths[i] = restoreMemento.getInteger("colWidth" + i);
		}

		sash0 = restoreMemento.getInteger("vSash0");
		sash1 = restoreMemento.getInteger("vSash1");
		hSash0 = restoreMemento.getInteger("hSash0");
		hSash1 = restoreMemento.getInteger("hSash1");

		Integer tpS0 = restoreMemento.getInteger("tpSash0");
		Integer tpS1 = restoreMemento.getInteger("tpSash1");
		// Tab sash weights are restored only as a complete pair.
		if (tpS0 != null && tpS1 != null) this.tabSashWeights = new int[] {tpS0, tpS1};

		treeState = restoreMemento.getChild("tree");

		localeMemento = restoreMemento.getChild("locale");

		initialized = true;
	}

	// When actual editor is closed
	private void saveEditorState() {
		saveStateImpl(virtualSpace.getPersistentMemento(true));
	}

	@Override
	protected void saveStateImpl(IMemento savedMemento) {

		// Does nothing when there is no memento or when the widgets were never created (tree is
		// null).
		if (savedMemento == null) return;
		if (tree == null) return;
		
		// The panel saves its own settings before the editor's layout values are written.
		if (this.panel != null) this.panel.saveSettings();

		int i = 5;
		while (--i >= 0) {
			savedMemento.putInteger("colWidth" + i, tree.getColumn(i).getWidth());
		}

		int weights[] = mainSash.getWeightsForSave();
		savedMemento.putInteger("vSash0", weights[0]);
		savedMemento.putInteger("vSash1", weights[1]);
		weights = detailSash.getWeightsForSave();
		savedMemento.putInteger("hSash0", weights[0]);
		savedMemento.putInteger("hSash1", weights[1]);
		if (this.tabSashWeights != null) {
			savedMemento.putInteger("tpSash0", this.tabSashWeights[0]);
			savedMemento.putInteger("tpSash1", this.tabSashWeights[1]);
		}

		// The "props", "tree" and "locale" children are reused when present and created otherwise,
		// so repeated saves never add duplicate children.
		IMemento props = savedMemento.getChild("props");
		if (props == null) props = savedMemento.createChild("props"); // always saved
		propertyEditor.saveState(props);

		IMemento tree = savedMemento.getChild("tree");
		if (tree == null) tree = savedMemento.createChild("tree"); // always saved
		PropHelper.saveState(viewer, tree);

		// The locale child is kept in the field, so the editor refers to what it just wrote.
		this.localeMemento = savedMemento.getChild("locale");
		if (localeMemento == null) localeMemento = savedMemento.createChild("locale"); // always saved
		localeMemento.putString("vs.locale.language", locale.getLanguage());
		localeMemento.putString("vs.locale.country", locale.getCountry());
		localeMemento.putString("vs.locale.variant", locale.getVariant());
	}

	Locale getLocale() {
		return locale;
	}

	/**
	 * Updates this editor and the shared default that later editors without a saved locale start
	 * with. Only with saveAsDefault is the locale also written to the preference store keys that
	 * createEditorComposite reads.
	 */
	void setLocale(Locale locale, boolean saveAsDefault) {
		this.locale = locale;
		defaultLocale = locale;
		if (saveAsDefault)   {
			IPreferenceStore pref = Activator.getInstance().getPreferenceStore();
			pref.setValue("vs.locale.language", locale.getLanguage());
			pref.setValue("vs.locale.country", locale.getCountry());
			pref.setValue("vs.locale.variant", locale.getVariant());
		}
	}

	@Override
	public void doubleClick(DoubleClickEvent event) {
		GProp<?>[] selectedGProps = Activator.getSelectedGProps(event.getSelection());
		// Only a single selected virtual space component reveals the detail area and focuses the
		// property editor. Other double clicks change nothing here.
		if (selectedGProps.length == 1  && selectedGProps[0] instanceof IEVSComponent) {
			mainSash.setSecondSashVisible();
			detailSash.setFirstSashVisible();
			propertyEditor.setFocus("$");
		}
	}


	@Override
	protected void selectionChangedEx(SelectionChangedEvent event) {
		// The property editor is updated before the panel, so a panel rebuilt below sees the newly
		// edited properties.
		propertyEditor.setViewerEditedProperties(viewer);
		updatePanel();
	}

	private void updatePanel() {

		// Kinds: 0 space, 1 field, 2 action, 3 table, 4 group, and -1 for an empty or multiple
		// selection, any other type, or a column header whose table cannot be reached. A column
		// with a table shares kind 3, so the table panel receives the column itself. The first
		// matching instanceof branch wins.
		GProp<?>[] props = Activator.getSelectedGProps(viewer.getSelection());
		int newKind = -1;
		GProp<?> prop = null;
		EditorVSField field = null;
		EditorVSGroup group = null;

		if (props.length == 1) {
			prop = props[0];
			if (prop instanceof EditorVirtualSpace) {
				newKind = 0;
			} else if (prop instanceof EditorVSField) {
				newKind = 1;
				field = (EditorVSField) prop;
			} else if (prop instanceof EditorVSAction) {
				newKind = 2;
			} else if (prop instanceof EditorVSTable) {
				newKind = 3;
			} else if (prop instanceof EditorVSGroup) {
				newKind = 4;
				group = (EditorVSGroup) prop;
			} else if (prop instanceof EditorVSColumnHeader) {
				EditorVSColumnHeader column = (EditorVSColumnHeader) prop;
				if (column.getTable() != null) {
					// table is reachable for this column
					newKind = 3;
					prop = column;
				}
			}
		}

		// A change of kind rebuilds the panel. The same kind with another prop only notifies the
		// existing panel: selecting field A and then field B keeps the ValuePanel that was built
		// for A and passes B to onEditedProperty.
		if (newKind != this.panelKind) {
			if (this.panel instanceof ISavePanel) {
				((ISavePanel)panel).saveSettings();
			}
			// Disposing from the last child down to index 2 keeps the header and its line. The
			// toolbar items and the cell value editor of the old panel go too.
			Control[] children = this.panelHost.getChildren();
			// keep the panel header and the line below it
			for (int i = children.length; --i >= 2;) {
				children[i].dispose();
			}
			for (ToolItem item : this.panelToolBar.getItems()) {
				item.dispose();
			}
			removeCellValuePanel();

			panelKind = newKind;
			editedProp = prop;
			switch (newKind) {
			case 0:
				this.panel = new ParticipantsPanel(this, appUI, panelHost, headerLabel);
				break;
			case 1:
				this.panel = new ValuePanel(this, field, appUI, panelHost, headerLabel);
				break;
			case 2:
				this.panel = new ActionsPanel(this, appUI, panelHost, headerLabel);
				break;
			case 3:
				this.panel = new TablePanel(this, appUI, panelHost, headerLabel);
				break;
			case 4:
				this.panel = new GroupPanel(this, group, appUI, panelHost, headerLabel);
				break;
			default:
				this.panel = null;
				showPlaceholder();
			}

			// Gives every toolbar item the new panel added a transparent background, so it blends
			// with the header.
			for (ToolItem item : this.panelToolBar.getItems()) {
				item.setBackground(appUI.transparent);
			}

			// The new panel gets the prop right away, then panelHost is laid out again to show the
			// new widgets.
			if (this.panel != null) this.panel.onEditedProperty(prop);
			this.panelHost.layout(true, true);

		} else if (this.editedProp != prop) {
			this.editedProp = prop;
			if (this.panel != null) this.panel.onEditedProperty(prop);
		}

	}

	/**
	 * Fills panelHost for kind -1 with an information header and a greyed note, placed after the
	 * two kept children.
	 */
	private void showPlaceholder() {
		headerLabel.setImage(appUI.imageInformationCircle);
		headerLabel.setText("Edit selection pane");
		GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.verticalIndent = gd.horizontalIndent = appUI.s5();
		Label l = new Label(panelHost, SWT.NONE);
		l.setLayoutData(gd);
		l.setText("(Cannot display this pane for current selection)");
		l.setForeground(appUI.disabledForeground);
	}

	@Override
	protected boolean supportsCopyReference() {
		return true;
	}

	@Override
	protected boolean supportsCopyFullPath() {
		return true;
	}

	@Override
	protected boolean performCopyReference(boolean useShortRef) {
		return copyToClipboard(useShortRef, true);
	}

	/**
	 * Copying needs a non-empty selection in which every prop is an IVSComponent whose getVSRef
	 * call throws nothing; any exception clears the flag. The clipboard is written only when
	 * useShortRef is true, one prop per line. With fallbackToFullPath true each line is the VS
	 * ref, and with false it is the full prop name; for two selected fields, two refs are joined
	 * by a newline.
	 */
	private boolean copyToClipboard(boolean useShortRef, boolean fallbackToFullPath) {

		boolean canCopy = false;
		GProp<?>[] selection = null;

		if (viewer != null && !isDisposed()) try {
			selection = Activator.getSelectedGProps(viewer.getSelection());
			if (selection.length > 0) {
				canCopy = true;
				for (GProp<?> p: selection) {
					if (!(p instanceof IVSComponent)) {
						canCopy = false;
						break;
					}
					((IVSComponent) p).getVSRef(); // must be okay without exception
				}
			}
		} catch(Exception e) {
			canCopy = false;
		}

		// Stored even when nothing is copied, so the check alone enables a later full path copy.
		this.canCopy = canCopy;

		if (useShortRef && canCopy && selection != null) {
			StringBuilder sb = new StringBuilder();
			for (GProp<?> p : selection) {
				if (sb.length() > 0) sb.append('\n');
				sb.append(fallbackToFullPath ? ((IVSComponent) p).getVSRef() : ((IVSComponent) p).getFullPropName());
			}
			ClipboardHelper.setClipboard(sb.toString());
		}

		return canCopy;
	}

	@Override
	protected boolean performCopyFullPath(boolean useShortRef) {
		// Returns false until a prior reference copy or check has succeeded.
		if (!canCopy) return false;
		return copyToClipboard(useShortRef, false);
	}

	/**
	 * Creates actions in designer part layout
	 */
	private void createPartLayout()  {

		ToolItem item;
		DropdownSelectionListener listener;

		// Builds the Add dropdown and the view menu. The items' enabled states are set later by
		// updateStatesEx.
		addToolbarSeparator();

		addToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		addToolItem.setToolTipText("Add VirtualSpace elements");
		addToolItem.setImage(appUI.imageAdd);
		listener = new DropdownSelectionListener(this.addToolItem, false);
		listener.getMenu().omitDisabled();

		// Each menu item runs the same static action as the matching context menu entry, through
		// runAddAction.
		addFieldItem = listener.add("Add &field", appUI.getNewImage(appUI.imageVSField), (e) -> runAddAction(addFieldAction));
		addTableItem = listener.add("Add &table", appUI.getNewImage(appUI.imageVSTable), (e) -> runAddAction(addTableAction));
		addColumnItem = listener.add("Add &column", appUI.getNewImage(appUI.imageVSColumn), (e) -> runAddAction(addColumnAction));
		addGroupItem = listener.add("Add &group", appUI.getNewImage(appUI.imageVSGroup), (e) -> runAddAction(addGroupAction));
		addActionItem = listener.add("Add &action", appUI.getNewImage(appUI.imageVSAction), (e) -> runAddAction(addActionAction));

		addToolbarSeparator();
		addToolbar2Separator();

		addToolbarPushButton(toolBar2, "Expand all", appUI.imageExpandAll, (e) -> SWTHelper.expandAll(viewer));
		addToolbarPushButton(toolBar2, "Collapse all", appUI.imageCollapseAll, (e) -> this.viewer.collapseAll());

		addToolbar2Separator();

		item = new ToolItem(toolBar2, SWT.DROP_DOWN);
		item.setToolTipText("View");
		item.setImage(appUI.imageShow);
		listener = new DropdownSelectionListener(item, false);

		// The "descending" item sets isReversed to false and the "ascending" item sets it to true.
		// They are radio items, so only one is checked.
		this.sortDescItem = listener.add("Sort alphabetically &descending", appUI.imageSortA2Z, SWT.RADIO, (e) -> applySortOrder(false));
		this.sortAscItem = listener.add("Sort alphabetically &ascending", appUI.imageSortZ2A, SWT.RADIO, (e) -> applySortOrder(true));
		listener.addSeparator();
		this.sortByTypeItem = listener.add("Sort by &type", appUI.imageSortByType, SWT.CHECK, (e) -> applySortByType());

		// Each time the menu opens, the check marks are synced with the shared static flags, which
		// another editor may have changed.
		listener.addMenuListener(() -> {
			this.sortDescItem.setSelection(!isReversed);
			this.sortAscItem.setSelection(isReversed);
			this.sortByTypeItem.setSelection(isSortedByType);
		});

	}

	private void applySortByType() {
		// Reads the check box after SWT has toggled it, stores it in the shared flag and re-sorts
		// this viewer only.
		isSortedByType = sortByTypeItem.getSelection();
		this.viewerComparator.setSortByCategory(isSortedByType);
		viewer.refresh();
	}

	private void applySortOrder(boolean reversed) {
		isReversed = reversed;
		this.viewerComparator.setReverseSortOrdering(reversed);
		this.viewer.refresh();
	}


	@Override
	protected void updateStatesEx() {
		// Returns before the widgets exist. With no selection the actions are checked against the
		// space's own designer, so the space-level add items stay usable.
		if (this.viewer == null) return;

		DesignerProp prop = Activator.getFirstSelectedProperty(this.viewer.getSelection());
		if (prop == null) prop = this.virtualSpace.getDesigner();

		addFieldItem.setEnabled(addFieldAction.isEnabled(prop));
		addTableItem.setEnabled(addTableAction.isEnabled(prop));
		addColumnItem.setEnabled(addColumnAction.isEnabled(prop));
		addGroupItem.setEnabled(addGroupAction.isEnabled(prop));
		addActionItem.setEnabled(addActionAction.isEnabled(prop));
	}

	@Override
	protected boolean usePasteBeforeAfter() {
		return true;
	}

	@Override
	protected void performPrint()   {
		// does nothing
	}

	@Override
	public boolean doOpen(GProp<?>[] props) {
		// Focuses the tree before selecting, so the selection is made in a focused viewer.
		tree.setFocus();
		PropHelper.selectPropsAndFocusTreeViewer(props, viewer);
		return true;
	}

	@Override
	public boolean doOpen(GProp<?> prop, int flags, String message) {

		// Any non-negative result from setFocus counts as opened.
		if (setFocus(virtualSpace, viewer, filter, propertyEditor, prop, flags, message) >= 0) {
			return true;
		}

		return false;
	}


	@Override
	protected int setFocus(PropCnr partCnr, StructuredViewer viewer, IzFilter filter, PropertyEditor editor, GProp<?> prop, int flags, String message) {
		// A field, or a prop whose parent is a field, that belongs to a table is focused through
		// the table: the table is focused first, and then the table panel is asked to focus the
		// field's cell, returning 1 on success. Otherwise, or when the cell focus fails, the prop
		// itself is focused by the base implementation.
		EditorVSField field = null;
		if (prop instanceof EditorVSField) {
			field = (EditorVSField) prop;
		} else {
			PropCnr parent = prop.getParent();
			if (parent instanceof EditorVSField) field = (EditorVSField) parent;
		}
		if (field != null) {
			EditorVSTable table = field.getTable();
			if (table != null) {
				// This runs before the TablePanel check, so a cell focus is tried only on the
				// panel present after the table was focused.
				super.setFocus(partCnr, viewer, filter, editor, table, flags, message);
				if (this.panel instanceof TablePanel) {
					if (((TablePanel) panel).setCellFocus(field)) return 1;
				}
			}
		}
		return super.setFocus(partCnr, viewer, filter, editor, prop, flags, message);
	}

	private void runAddAction(ContextMenuActionAdapter action) {
		// Setting the target viewer first lets focusAddedComponent find a StructuredViewer.
		// Passing this editor as the undo/redo target selects the branch that reveals the detail
		// area. The falls back to the space's designer when nothing is selected, and updateStates
		// refreshes the item states afterwards.
		setTargetViewer(viewer);
		DesignerProp target = selectionEnabler.target;
		if (target == null)target = virtualSpace.getDesigner();
		action.run(target, this);
		updateStates();
	}

	/**
	 * Builds the cell value editor lazily, only on the first visible request; later visible
	 * requests reuse it. A hidden request disposes it through removeCellValuePanel.
	 */
	void setCellValuePanelVisible(boolean visible) {
		if (visible) {
			if (cellValuePanel == null) {
				((GridData) cellValuePane.getLayoutData()).heightHint = -1;

				CLabel clabel = new CLabel(cellValuePane, SWT.NONE);
				clabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
				clabel.setText("Table cell value");
				clabel.setImage(appUI.imageVSValue);
				appUI.applyHeaderGradient(clabel);
				new LineWidget(cellValuePane, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
				gd.verticalIndent = 5;
				// The anonymous editor lays out the whole editor pane again whenever its preview
				// or layout changes, so the property editor below is resized with it.
				cellValuePanel = new FieldValueEditor(this, null, appUI, cellValuePane, true, null) {
					@Override
					protected void onPreviewChanged() {
						editorPane.layout(true, true);
					}
					@Override
					protected void onLayoutChanged() {
						editorPane.layout(true, true);
					}
				};
				cellValuePanel.setLayoutData(gd);
				gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.verticalIndent = 5;
				new LineWidget(cellValuePane, true, 0, -1).setLayoutData(gd);
			}

		} else {
			removeCellValuePanel();
		}

		// Runs for both calls, so a reused editor is laid out again too.
		this.editorPane.layout(true, true);

	}

	// removes the table cell value editor, if shown
	private void removeCellValuePanel()  {
		// Does nothing when no cell editor is shown. Otherwise it clears the reference first,
		// disposes the header, lines and editor, and collapses the pane back to height 0.
		if (cellValuePanel != null) {
			cellValuePanel = null;
			for (Control c: this.cellValuePane.getChildren()) {
				c.dispose();
			}

			((GridData) cellValuePane.getLayoutData()).heightHint = 0;

			this.editorPane.layout(true, true);

		}



	}



}
