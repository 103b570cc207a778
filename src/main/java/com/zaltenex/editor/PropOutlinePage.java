/*
 * An outline page that shows one DesignerProp in a filtered tree viewer, with a filter field and a
 * toolbar above it. The toolbar's dropdown switches sort order, sort by type and hiding of values,
 * and two buttons expand or collapse the tree. The page is its site's selection provider: it
 * listens to the viewer's post-selection events and passes each selection on to its own listeners.
 * Double-clicking, or choosing "Show in editor" from the context menu, focuses the owning editor
 * part and opens the selected properties there. The viewer exists only after createControl, so
 * getSelection and setSelection check it for null.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.IzFilter;
import com.galvedor.prop.GProp;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

class PropOutlinePage extends Page implements ISelectionChangedListener, IContentOutlinePage {
	/**
	 * One comparator instance is installed in the viewer and changed in place by the menu
	 * handlers, which then refresh the viewer.
	 */
	private final ViewerComparator comparator = new ViewerComparator();
	private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<ISelectionChangedListener>();

	private Control control;
	private FilteredCommonViewer viewer;
	private DesignerProp designerProp;
	private PropEditorPart editorPart;

	private IzFilter filter;
	private IzMenuItem sortDescendingItem;
	private IzMenuItem sortAscendingItem;
	private IzMenuItem sortByTypeItem;
	private IzMenuItem hideValuesItem;

	/**
	 * These defaults are copied into the dropdown's check and radio items each time the menu
	 * opens.
	 */
	private boolean sortAscending;
	private boolean sortByCategory = true;
	private boolean showValues = true;

	private final ViewerFilter viewerFilter = new ViewerFilter() {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// With values hidden, only DesignerProp elements pass, so every other element is left
			// out of the tree.
			if (showValues || element instanceof DesignerProp) {
				return true;
			}
			return false;
		}
	};

	PropOutlinePage(PropEditorPart editorPart, DesignerProp designerProp) {

		this.editorPart = editorPart;
		this.designerProp = designerProp;
	}

	@Override
	public void init(IPageSite pageSite) {
		super.init(pageSite);
		// Makes the workbench read this page's selection through getSelection and the listener
		// methods below.
		pageSite.setSelectionProvider(this);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {

		selectionListeners.add(listener);
	}

	@Override
	public void createControl(Composite parent) {
		ApplicationUI application = ApplicationUI.getInstance();

		// This is our base composite
		Composite base = new Composite(parent, SWT.NONE);
		control = base;
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 1;
		base.setLayout(layout);

		// Add a one pixel space and do a border --------------------------------
		Composite compFilters = new Composite(base, SWT.NONE);
		compFilters.setBackground(application.border);
		layout = new GridLayout(1, false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		compFilters.setLayout(layout);
		compFilters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Level 2 --------------------------------
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The filter bar's height is the property row height plus 6 pixels.
		gridData.heightHint = application.cyProperty() + 6;
		Composite line = new Composite(compFilters, SWT.NONE);
		line.setBackground(application.widgetBackground);
		layout = new GridLayout(2, false);
		layout.horizontalSpacing = 4;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 2;
		layout.marginRight = 1;
		line.setLayout(layout);
		line.setLayoutData(gridData);
		// Filter text
		filter = new IzFilter(line);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// Tool bar
		ToolBar toolBar = new ToolBar(line, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));

		ToolItem toolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		toolItem.setToolTipText("View");
		toolItem.setImage(application.imageShow);
		DropdownSelectionListener dropdownListener = new DropdownSelectionListener(toolItem, false);
		sortDescendingItem = dropdownListener.add("Sort alphabetically &descending",
				application.imageSortA2Z,
				SWT.RADIO,
				event -> {
					sortAscending = false;
					// The ascending flag itself is passed as the reverse-ordering switch, so
					// "descending" passes false and "ascending" passes true.
					comparator.setReverseSortOrdering(sortAscending);
					viewer.refresh();
				});
		sortAscendingItem = dropdownListener.add("Sort alphabetically &ascending",
				application.imageSortZ2A,
				SWT.RADIO,
				event -> {
					sortAscending = true;
					comparator.setReverseSortOrdering(sortAscending);
					viewer.refresh();
				});
		dropdownListener.addSeparator();
		sortByTypeItem = dropdownListener.add("Sort by &type",
				application.imageSortByType,
				SWT.CHECK,
				event -> applySortByCategory());

		hideValuesItem = dropdownListener.add("Hide &values",
				application.imageHideValues,
				SWT.CHECK,
				event -> applyHideValues());

		// Syncs the items from the fields each time the dropdown opens; the hide item shows the
		// inverse of showValues.
		dropdownListener.addMenuListener(() -> {
			sortDescendingItem.setSelection(!sortAscending);
			sortAscendingItem.setSelection(sortAscending);
			sortByTypeItem.setSelection(sortByCategory);
			hideValuesItem.setSelection(!showValues);
		});

		// Separator
		PropEditorPart.addToolbarSeparator(toolBar);
		// ExpandAll
		PropEditorPart.addToolbarPushButton(toolBar,
				"Expand all",
				application.imageExpandAll,
				event -> SWTHelper.expandAll(viewer));
		// CollapseAll
		PropEditorPart.addToolbarPushButton(toolBar,
				"Collapse all",
				application.imageCollapseAll,
				event -> viewer.collapseAll());

		// This is the end of filter bar creation

		// Finally comes the viewer ---------------------------------------------
		viewer = editorPart.createFilteredCommonViewer(base, filter);
		// 112 is 0x70, which includes the 0x40 bit that applyHideValues toggles, matching
		// showValues starting as true.
		viewer.setProviderFlags(112);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setComparator(comparator);
		// Show/Hide values of the viewer
		viewer.setFilters(viewerFilter);

		// The viewer input is a one-element array holding the result of Activator.dataToFile for
		// this page's DesignerProp.
		viewer.setInput(new Object[] { Activator.dataToFile(designerProp) });
		SWTHelper.expandAll(viewer);

		// Post-selection events are used, so listeners get the selection once keyboard navigation
		// settles instead of at each step.
		viewer.addPostSelectionChangedListener(this);

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				GProp[] gProps = Activator.getSelectedGProps(event.getSelection());
				// An empty selection is ignored; otherwise the editor part is activated in its
				// page before it gets focus and opens the properties.
				if (gProps.length > 0) {
					editorPart.getEditorSite().getPage().activate(editorPart);
					editorPart.setFocus();
					editorPart.doOpen(gProps);
				}
			}
		});

		// Setup context menu
		editorPart.createMenu(viewer, new ContextMenuContributorAdapter() {
			@Override
			public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp designerProp) {
				// The "Show in editor" item is added only when the menu is built for a non-null
				// DesignerProp.
				if (designerProp != null) {
					menu.add("&Show in editor", ApplicationUI.getInstance().imageShowInEditor, event -> openSelection());
				}
			}
		});
	}

	private void applyHideValues() {

		// The new check state is read from the item, and the field is updated before the flags so
		// that viewerFilter sees the same value.
		showValues = !hideValuesItem.getSelection();

		// Provider flag 0x40 makes the provider show values
		int providerFlags = viewer.getProviderFlags();
		// For example, flags 0x70 become 0x30 when values are hidden, and 0x30 becomes 0x70 again
		// when they are shown.
		providerFlags = showValues ? (providerFlags | 0x40) :
				(providerFlags & ~0x40);
		viewer.setProviderFlags(providerFlags);
	}

	private void applySortByCategory() {

		// Copies the new check state into the comparator, then refreshes so the tree is sorted
		// again.
		sortByCategory = sortByTypeItem.getSelection();
		comparator.setSortByCategory(sortByCategory);
		viewer.refresh();
	}

	private void openSelection() {

		// The editor gets focus even when nothing is selected; it opens properties only when there
		// is at least one.
		editorPart.setFocus();
		GProp[] gProps = Activator.getSelectedGProps(viewer.getSelection());
		if (gProps.length > 0) {
			editorPart.doOpen(gProps);
		}
	}

	/**
	 * Notifies any selection changed listeners that the viewer's
	 * selection has changed. Only listeners registered at the time
	 * this method is called are notified.
	 */
	private void fireSelectionChanged(final ISelection selection) {
		Object[] listeners = selectionListeners.getListeners();
		if (listeners.length > 0) {
			final SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
			for (int i = 0; i < listeners.length; ++i) {
				final ISelectionChangedListener cl = (ISelectionChangedListener) listeners[i];
				// SafeRunner handles an exception from one listener so that the remaining
				// listeners are still notified.
				SafeRunner.run(() -> cl.selectionChanged(event));
			}
		}
	}

	public Control getControl() {

		// Null until createControl has run.
		return control;
	}

	@Override
	public ISelection getSelection() {

		// Before createControl has run, this returns an empty selection instead of failing.
		return viewer != null ? viewer.getSelection() : StructuredSelection.EMPTY;
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {

		selectionListeners.remove(listener);
	}

	// Forwards the viewer's selection to this page's listeners
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		fireSelectionChanged(event.getSelection());
	}

	public void setFocus() {

		// Needs createControl to have run, because the viewer is used here without a null check.
		viewer.getControl().setFocus();
	}

	@Override
	public void setSelection(ISelection selection) {

		if (viewer != null) {
			// Passing true makes the viewer reveal the newly selected items; before createControl
			// the call does nothing.
			viewer.setSelection(selection, true);
		}
	}
}
