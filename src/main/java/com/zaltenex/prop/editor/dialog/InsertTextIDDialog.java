/*
 * Runs a modal dialog that lets the user type a text reference or pick one from a two-column tree
 * of text IDs and their texts, with the workspace root as the tree's input. open() builds the
 * widgets through createContents, then runs a nested event loop until OK, Remove, Cancel or
 * closing the window disposes the shell, and returns resultCode. modifyText resolves the typed
 * reference against rootContainer and enables OK only for a KStringProp whose parent is an
 * EditorTextTable, and confirm() acts only while OK is enabled. A row of two filter fields sits
 * above the tree and is kept aligned with its columns by filterLayout, which layoutListener
 * re-runs whenever the tree or a column is resized or moved, or the tree scrolls sideways.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.dnd.DndHelper;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.EndNodeTextFilter;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.swt.IFilterListener;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;
import com.zaltenex.text.TextTableLabelProvider;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.WidgetSelected;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Prop editor dialog for creating and editing text references
 */
public class InsertTextIDDialog extends Dialog implements ModifyListener {
    /**
     * Declared before filterLayout, so it is already set when filterLayout's rowHeight initializer
     * calls cyProperty().
     */
    private final ApplicationUI applicationUI = ApplicationUI.getInstance();
    private final PropCnr rootContainer;
    /**
     * Caller-owned array whose index 0 carries the reference in and out. A non-null index 0 means
     * editing, which changes the title, adds a Remove button and preselects that reference in the
     * tree.
     */
    private final String[] referenceHolder;
    private CommonViewerEx viewer;
    private Shell shell;
    private Tree tree;
    private Text referenceText;
    /**
     * Returned by open(): stays 0 on Cancel or window close, becomes 1 on OK and 2 on Remove.
     */
    private int resultCode = 0;
    private IzFilter idFilter;
    private IzFilter textFilter;
    /**
     * Last text reported by the text filter and read by propFilter. While it is null, every valid
     * string prop passes.
     */
    private String filterText;
    /**
     * Tree scroll bar that has layoutListener attached. filterLayout subtracts its selection so
     * the filter fields scroll with the columns.
     */
    private ScrollBar horizontalBar;
    private Composite filterComposite;
    private Button okButton;

    /**
     * Shared by tree resize, column resize and move, and scroll bar selection. It tries
     * attachHorizontalBar again on each event, so a scroll bar that is only returned later still
     * gets hooked. It then lays out the filter row again, and update() repaints it at once.
     */
    private final Listener layoutListener = new Listener() {
        @Override
        public void handleEvent(Event event) {
            attachHorizontalBar();
            filterComposite.layout(true);
            filterComposite.update();
        }
    };

    public InsertTextIDDialog(Shell parent, ModuleModel moduleModel, String[] referenceHolder) {
        super(parent, SWT.NONE);
        this.setText(referenceHolder[0] != null ? "Edit text ID" : "Insert text ID");
        this.referenceHolder = referenceHolder;

        // Resolves typed references in modifyText and the initial reference for preselection.
        rootContainer = moduleModel.getRootContainer();
    }

    /**
     * Blocks the caller until the shell is disposed. Only the OK, Remove and Cancel handlers, or
     * closing the window, end the loop.
     */
    public int open() {
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return resultCode;
    }

    private void createContents() {

        // shell
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
        shell.setImage(applicationUI.imageInsertTextID);
        shell.setText(getText());

        applicationUI.center(shell, this.getClass(),696,795);

        GridData data;
        GridLayout layout;

        // shell layout
        layout = new GridLayout(1, true);
        // No margins or spacing at shell level, so the main composite, separator line and button
        // row stack flush.
        layout.marginTop = layout.marginHeight = layout.marginWidth = layout.verticalSpacing = layout.horizontalSpacing = 0;

        shell.setLayout(layout);

        // properties
        layout = new GridLayout(2, false);
        // The scaled margin is kept and reused as the button row's top and bottom margin.
        int margin = layout.marginHeight = layout.marginWidth = applicationUI.s10();

        // main composite
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // label layout data
        GridData labelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);

        // reference label
        Label label = new Label(composite, SWT.NONE);
        label.setText("Text ID reference:");
        label.setLayoutData(labelData);

        // test if control is already bound
        String reference = referenceHolder[0];

        // control data
        GridData controlData = new GridData(SWT.FILL, SWT.CENTER, true, false);

        // reference text
        referenceText = new Text(composite, SWT.BORDER);
        referenceText.setLayoutData(controlData);

        // restore reference text
        if (reference != null) {
            // The text is restored before the modify listener is added, so this setText does not
            // run modifyText. OK stays disabled until the field changes again.
            referenceText.setText(reference);
        }

        // enable OK only for valid references
        referenceText.addModifyListener(this);


        // filters
        label = new Label(composite, SWT.NONE);
        label.setText("&Filters:");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        // filter composite
        filterComposite = new Composite(composite, SWT.NONE);
        filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // A custom layout instead of a grid, so each filter field can be placed over its tree
        // column.
        filterComposite.setLayout(filterLayout);

        // id filter
        idFilter = new IzFilter(filterComposite, null);

        // Stores the filter text and refreshes the viewer, so propFilter runs again with the new
        // text.
        IFilterListener filterListener = new IFilterListener() {
            public void onFilter(String text) {
                filterText = text;
                viewer.refresh();
            }
        };

        // text filter
        textFilter = new IzFilter(filterComposite, filterListener);

        // For a KStringProp, it passes only when the parent is an EditorTextTable, the prop
        // reports no error, the KString is non-null, and either no filter text is set or
        // relaxedSearchIndexOf finds it in the raw string. Every other element is left to
        // SelectPropViewerFilter, configured with EditorTextTable.
        ViewerFilter propFilter = new SelectPropViewerFilter(new Class[]{EditorTextTable.class}) {
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if(element instanceof KStringProp) {
                    KStringProp prop = (KStringProp)element;
                    if (prop.getParent() instanceof EditorTextTable && prop.getPropError(null) == null) {
                        KString kString = prop.getKString();
                        if (kString != null){
                            if(filterText ==null) return true;
                            else if(Utilities.relaxedSearchIndexOf(kString.getRawString(), filterText) >= 0) return true;
                        }
                    }
                    return false; // don't traverse past the string prop
                }
                return super.select(viewer, parentElement, element);
            }
        };

        // control label
        label = new Label(composite, SWT.NONE);
        label.setText("Select Text ID:");
        label.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));

        ViewerToolbar toolbar = new ViewerToolbar(composite, SWT.FLAT | SWT.RIGHT);
        toolbar.toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));

        // main layout
        data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        Composite treeComposite = new Composite(composite, SWT.BORDER);
        treeComposite.setLayoutData(data);

        viewer = new CommonViewerEx(treeComposite, SWT.FULL_SELECTION | SWT.SINGLE, 131184);
        toolbar.createExpandAll(viewer);
        toolbar.createCollapseAll(viewer);
        ViewerToolTipSupport.enableFor(viewer);

        tree = viewer.getTree();
        // A tree resize moves the filter fields to match.
        tree.addListener(SWT.Resize, layoutListener);

        TreeColumnLayout columnLayout = new TreeColumnLayout();
        treeComposite.setLayout(columnLayout);

        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.setLabelProvider(DndHelper.createCommonLabelProvider());
        TreeColumn column0 = column.getColumn();
        column0.setAlignment(SWT.LEFT);
        column0.setText("Text ID");
        // Resizing or moving the ID column shifts both filter fields.
        column0.addListener(SWT.Resize, layoutListener);
        column0.addListener(SWT.Move, layoutListener);
        // With equal weights of 50, the two columns share the tree width evenly.
        columnLayout.setColumnData(column0, new ColumnWeightData(50));

        // column filters
        ArrayList<IzFilter> filters = new ArrayList<IzFilter>();
        filters.add(textFilter);

        TextTableLabelProvider textLabelProvider = new TextTableLabelProvider(filters);
        textLabelProvider.set2ColumnTreeTable();

        column = new TreeViewerColumn(viewer, SWT.NONE);
        column.setLabelProvider(textLabelProvider);
        TreeColumn column1 = column.getColumn();
        column1.setAlignment(SWT.LEFT);
        column1.setText("Text");
        // Resizing or moving the text column also lays out the filter row again.
        column1.addListener(SWT.Resize, layoutListener);
        column1.addListener(SWT.Move, layoutListener);

        columnLayout.setColumnData(column1, new ColumnWeightData(50));

        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        // The ID filter is applied to column 0.
        EndNodeTextFilter textPropFilter = new EndNodeTextFilter(viewer, idFilter);
        textPropFilter.setFilterColumn(0);

        // JFace shows an element only when every filter selects it, so an ID match and propFilter
        // must both hold.
        viewer.setFilters(new ViewerFilter[]{textPropFilter, propFilter});
        viewer.setAutoExpandLevel(4);

        // the workspace root is the tree input
        viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());

        // selection listener
        viewer.addSelectionChangedListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            Object element = selection.getFirstElement();
            if (element instanceof KStringProp) {
                referenceText.setText(((KStringProp) element).getReferencePropName());
            }
        });

        // Goes through confirm(), so double-clicking does nothing while OK is disabled.
        viewer.addDoubleClickListener(doubleClickEvent ->  confirm() );

        LineWidget lineWidget = new LineWidget(shell, true, 0, 1);
        lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // With three equal columns in edit mode (OK, Remove, Cancel) and two otherwise, the button
        // count must match this value.
        int containerLength = reference!=null ? 3 : 2;

        // button container
        layout = new GridLayout(containerLength, true);
        layout.marginBottom = layout.marginTop = margin;
        layout.verticalSpacing = layout.marginHeight = 0;
        layout.marginRight = applicationUI.s5();
        Composite buttonComposite = new Composite(shell, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        buttonComposite.setLayout(layout);

        // button layout
        GridData buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        int buttonWidth = buttonLayoutData.widthHint = applicationUI.cx(80);

        // ok button
        okButton = new Button(buttonComposite, SWT.PUSH);
        okButton.setLayoutData(buttonLayoutData);
        okButton.setText("OK");
        // Starts disabled. Only modifyText turns it on.
        okButton.setEnabled(false);
        okButton.addSelectionListener(new WidgetSelected(event->confirm() ));
        // Pressing Enter in the dialog activates OK.
        shell.setDefaultButton(okButton);

        if (reference != null) {
            buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
            buttonLayoutData.widthHint = buttonWidth;
            Button removeButton = new Button(buttonComposite, SWT.PUSH);
            removeButton.setLayoutData(buttonLayoutData);
            removeButton.setText("Remove");
            removeButton.addSelectionListener(new WidgetSelected(event->{
                // Marks removal and leaves referenceHolder untouched for the caller.
                resultCode = 2;
                shell.dispose();
            }));
        }

        // cancel button
        buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        buttonLayoutData.widthHint = buttonWidth;
        Button cancelButton = new Button(buttonComposite, SWT.PUSH);
        cancelButton.setLayoutData(buttonLayoutData);
        cancelButton.setText("Cancel");
        // Closes with resultCode still 0.
        cancelButton.addSelectionListener(new WidgetSelected(event->shell.dispose() ));

        // select the current reference in the tree
        if(reference!= null){
            GProp prop = rootContainer.getPropFromReference(reference);
            if(prop instanceof KStringProp){
                viewer.expandAll();

                List<Object> arrayList = new ArrayList<Object>();

                ITreeContentProvider provider = (ITreeContentProvider) viewer.getContentProvider();
                Object rootElement = prop;

                while (rootElement != null) {
                    arrayList.add(rootElement);
                    rootElement = provider.getParent(rootElement);
                }

                // The walk gathers the prop first, but TreePath needs root-first order. For
                // example, [prop, table, root] becomes [root, table, prop].
                Collections.reverse(arrayList);

                TreePath path = new TreePath(arrayList.toArray());
                PropHelper.expandAllInPath(viewer,path);

                viewer.setSelection(new TreeSelection(path), true);

                // The selection can come back empty, for example when propFilter hides a prop that
                // has an error. In that case the tree is left fully expanded.
                ISelection treeSelection = viewer.getSelection();
                if (!treeSelection.isEmpty()) {
                    // Collapses everything, then reselects with reveal, so only the branch leading
                    // to the selected item stays open.
                    viewer.collapseAll();
                    viewer.setSelection(treeSelection, true);
                }
            }
        }
    }

    /**
     * The identity check means a listener is added only when a new bar appears, not on every
     * resize event.
     */
    private void attachHorizontalBar(){
        ScrollBar scrollBar = tree.getHorizontalBar();
        if (horizontalBar != scrollBar && scrollBar != null) {
            horizontalBar = scrollBar;
            horizontalBar.addListener(SWT.Selection, layoutListener);
        }
    }

    /**
     * Writes only index 0 of referenceHolder, and only while OK is enabled.
     */
    private void confirm(){
        if(okButton.isEnabled()){
            resultCode = 1;
            referenceHolder[0] = referenceText.getText();
            shell.dispose();
        }
    }

    /**
     * Places idFilter at x = 2 minus the scroll offset and textFilter one column width further on,
     * each 4 pixels narrower than its column. For example, with column widths 200 and 300 and
     * scroll 50: idFilter sits at x -48 with width 196, and textFilter at x 152 with width 296.
     */
    private final Layout filterLayout = new Layout() {

        private final int rowHeight = applicationUI.cyProperty()+2;

        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            // Only the height matters here. The width comes from the grid data that fills the row.
            return new Point(0, rowHeight);
        }

        protected void layout(Composite composite, boolean flushCache) {
            int offset = 2;
            if (horizontalBar != null) {
                offset -= horizontalBar.getSelection();
            }
            int cx0 = tree.getColumn(0).getWidth();
            // Math.max keeps the width at zero or more when a column is narrower than 4 pixels.
            idFilter.setBounds(offset, 0, Math.max(0, cx0 - 4), rowHeight);

            offset += cx0;
            TreeColumn column = tree.getColumn(1);
            textFilter.setBounds(offset, 0, Math.max(0, column.getWidth() - 4), rowHeight);
        }
    };

    @Override
    public void modifyText(ModifyEvent modifyEvent) {
        String reference = referenceText.getText();
        GProp prop = rootContainer.getPropFromReference(reference);

        boolean valid = prop instanceof KStringProp && prop.getParent() instanceof EditorTextTable;
        okButton.setEnabled(valid);
    }
}
