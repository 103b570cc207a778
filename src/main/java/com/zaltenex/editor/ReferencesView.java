/*
 * Shows, in an Eclipse view, where the selected props and Java elements are referenced, as a tree
 * rooted at designers and package fragments. findReferences reads the selection, cancels any
 * earlier search and creates a fresh viewer. It then runs a QueryReferences over every loaded
 * module model and pure Java project in a background Job. On the UI thread, buildResults turns
 * each hit into a path from the viewer's content provider, merges the paths into a NavigatorNode
 * tree, and hands it to showResults. The view's content area swaps between a message label and the
 * tree viewer: showMessage and showResults each dispose the other, and findJob identity discards
 * results from superseded searches. Selection listeners, the filter text and the two toggle states
 * live outside the viewer, so they survive each recreation and a restart.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.event.QueryJavaReference;
import com.zaltenex.event.QueryPropReference;
import com.zaltenex.event.QueryReferences;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.JavaProject;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.SWTHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.part.ViewPart;

/**
 * Registered as the site's selection provider, so other parts see the tree's selection through
 * this object even though the underlying viewer is replaced on every search.
 */
public class ReferencesView extends ViewPart implements ISelectionProvider {

    /**
     * View identifier taken from the fully qualified class name, so moving or renaming the class
     * changes the identifier.
     */
    public static final String ID = ReferencesView.class.getName();

    /**
     * Items offered in the tree's context menu; they are re-added each time the menu opens and
     * disposed together in dispose.
     */
    private final ArrayList<IContributionItem> contributionItems = new ArrayList<>();

    private final IUndoContext undoContext = new UndoContext();

    private MenuManager contextMenuManager;
    /**
     * This is the parent handed to createPartControl, not a child of it. The message label and the
     * viewer's tree are added straight into it below the rows built by createControls.
     */
    private Composite composite;
    /**
     * Null whenever only a message is shown; findReferences creates a new one for each search.
     */
    private FilteredCommonViewer  viewer;
    private Label messageLabel;
    private CLabel selectionLabel;
    /**
     * The viewer's control, set and cleared in step with viewer.
     */
    private Tree tree;
    private IzFilter filter;
    /** Saved state passed to init, restored when the controls are created. */
    private IMemento memento;
    /** Selection listeners, attached to every viewer that is created. */
    private final List<ISelectionChangedListener> selectionListeners = new ArrayList<>();


    /**
     * Read once per search when the QueryReferences is built, so toggling it affects the next
     * search, not the one shown.
     */
    private boolean includeChildren = true;
    /**
     * Mirrors the outbound toggle's checked state and is persisted through the memento.
     */
    private boolean outbound;

    // generic actions (important, also when viewer is empty)
    private final Action openAction = new Action("&Open", ImageRegistry.getInstance().get("open_reference.gif")) {
        @Override
        public void run() {
            openSelected();
        }
    };

    /**
     * Retarget actions keyed by the workbench's standard edit command ids; initActions sets their
     * icons, tooltips and enabled states.
     */
    private final RetargetAction
            undoAction = new RetargetAction("org.eclipse.ui.edit.undo", "Undo") {
        @Override
        public void run() {
        }
    },
            redoAction = new RetargetAction("org.eclipse.ui.edit.redo", "Redo") {
                @Override
                public void run() {
                }
            },
            copyAction = new RetargetAction("org.eclipse.ui.edit.copy", "&Copy session") {
                @Override
                public void run() {
                }
            },
            cutAction = new RetargetAction("org.eclipse.ui.edit.cut", "Cu&t session...") {
                @Override
                public void run() {
                }
            },
            pasteAction = new RetargetAction("org.eclipse.ui.edit.paste", "&Paste session") {
                @Override
                public void run() {
                }
            },
            deleteAction = new RetargetAction("org.eclipse.ui.edit.delete", "&Delete session...") {
                @Override
                public void run() {
                }
            };

    /**
     * For a check-box action JFace flips the checked state before calling run, so run copies the
     * new state into the field.
     */
    private final Action  includeChildrenAction = new Action("&Include children", IAction.AS_CHECK_BOX) {
        @Override
        public void run() {
            includeChildren = includeChildrenAction.isChecked();
        }
    },
            outboundAction = new Action("Show &outbound references", IAction.AS_CHECK_BOX) {
                @Override
                public void run() {
                    outbound = outboundAction.isChecked();
                }
            };


    /** Job that is responsible for finding references */
    private Job findJob;

    /**
     * Actions get their icons and tooltips before they are added to the bars and the context-menu
     * list. The controls are built after that, and the view registers itself as selection provider
     * only once the controls exist.
     */
    @Override
    public void createPartControl(Composite parent) {
        //set-up to get the correct interface
        initActions();
        addToolBarActions();
        addMenuActions();
        addContributionItems();

        // create the composite
        composite = parent;
        // createControls reads the memento that init stored, so init must have run first, which
        // the workbench guarantees.
        createControls( composite );

        //let the View's selection provider be registered as the global selection provider
        getSite().setSelectionProvider(this);
        setPartName( "References" );
    }

    /**
     * The memento is null when no saved state exists; createControls checks for that.
     */
    @Override
    public void init(IViewSite site, IMemento newMemento) throws PartInitException {
        memento = newMemento;
        super.init( site, newMemento );

    }

    /**
     * Saves the filter text and the toggle states.
     */
    @Override
    public void saveState(IMemento aMemento) {
        super.saveState( aMemento );

        aMemento.putString( "filter", filter.getText() );
        aMemento.putBoolean( "outbound", outbound );
        aMemento.putBoolean("includeChildren", includeChildren);
    }


    /**
     * Creates the filter, the toolbar and the selection label above the result area.
     */
    private void createControls(Composite parent) {
        ApplicationUI ui = ApplicationUI.getInstance();

        // the layout is always the same
        GridLayout layout = new GridLayout(1, false);
        // Zero margins and spacing let the rows sit flush with the view's edges.
        layout.marginHeight = layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        parent.setLayout( layout);

        // painted frame around the filter and toolbar
        Composite border = new Composite( parent, SWT.NONE );
        border.setBackground( ui.border);
        GridLayout borderlayout = new GridLayout(1, false);
        // A one-pixel margin inside a composite painted in the border colour shows as a thin frame
        // around the search row.
        borderlayout.marginWidth = borderlayout.marginHeight = 1;
        border.setLayout( borderlayout);
        border.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false ) );

        // widgets creation
        GridData gdc = new GridData(SWT.FILL, SWT.FILL, true, true );
        // The row height follows the property row height plus a few pixels of padding.
        gdc.heightHint = ui.cyProperty() + 6;

        // complete composite
        Composite search = new Composite( border, SWT.NONE );
        search.setBackground( ui.widgetBackground);
        GridLayout searchlayout = new GridLayout(2, false);
        searchlayout.horizontalSpacing = 4;
        searchlayout.marginHeight = 0;
        searchlayout.marginWidth = 0;
        searchlayout.marginLeft = 2;
        searchlayout.marginRight = 1;
        search.setLayout( searchlayout);
        search.setLayoutData( gdc );


        // the property and class filter text
        filter = new IzFilter( search );
        filter.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, true ) );
        // if settings were saved load them now
        if (memento != null) {
            String filterText = memento.getString( "filter" );
            if (filterText != null) {
                filter.setText( filterText );
            }

            Boolean aBoolean = memento.getBoolean( "outbound" );
            if (aBoolean != null) {
                outbound = aBoolean.booleanValue();
                outboundAction.setChecked( outbound );
            }

            aBoolean = memento.getBoolean( "includeChildren" );
            if (aBoolean != null) {
                includeChildren = aBoolean.booleanValue();
                includeChildrenAction.setChecked( includeChildren );
            }
        }

        // separate toolbar for the viewer icons
        ToolBar toolBar = new ToolBar(search, SWT.FLAT );
        toolBar.setLayoutData( new GridData(SWT.END, SWT.CENTER, false, true ) );
        ToolItem dropDown = new ToolItem(toolBar, SWT.DROP_DOWN);
        dropDown.setToolTipText( "View" );
        dropDown.setImage( ui.imageShow );
        DropdownSelectionListener listener = new DropdownSelectionListener( dropDown, false );
        listener
            .addMenuListener(() -> {})
        ;
        PropEditorPart.addToolbarSeparator( toolBar );
        // The lambdas read the viewer field at click time, so they act on whichever viewer is
        // current.
        PropEditorPart.addToolbarPushButton( toolBar, "Expand all", ui.imageExpandAll, e -> { SWTHelper.expandAll(viewer); });
        PropEditorPart.addToolbarPushButton( toolBar, "Collapse all", ui.imageCollapseAll, e -> { viewer.collapseAll(); });

        // selected element in addition to the viewer, initialized to no-selection
        selectionLabel = new CLabel( parent, SWT.WRAP );
        selectionLabel.setText( "no selection" );
        GridData gdl = new GridData(SWT.FILL, SWT.CENTER, true, false );
        selectionLabel.setLayoutData( gdl );

        // widgets creation
        LineWidget lines = new LineWidget(parent, true, SWT.NULL,-1 );
        lines.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false ) );

        // settings are created, now create message widget
        showMessage( "No references found." );
    }

    /**
     * Switches the content area to a text message. It disposes the context menu manager, viewer
     * and tree if present, creates the label on first use or just updates its text, and then
     * relayouts.
     */
    private void showMessage(String message) {

        if (viewer != null) {
            // Focus moves to the filter before the focused tree is disposed, so the view keeps a
            // focused control.
            if (tree.isFocusControl()){
                filter.setFocus();
            }
            if(contextMenuManager != null) {
                contextMenuManager.dispose();
                // Reset so showResults builds a fresh menu for the next tree.
                contextMenuManager = null;
            }
            viewer.dispose();
            tree.dispose();
            viewer = null;
            tree = null;
        }

        // A Label treats & as a mnemonic marker, so each one is doubled: "A & B" becomes "A && B"
        // and displays as "A & B". A null message shows an empty label.
        String msg = message != null ? message.replace("&", "&&") : "";
        if (messageLabel == null) {
            messageLabel = new Label(composite, SWT.WRAP);
            GridData gd = new GridData( SWT.LEFT, SWT.TOP, true, false );
            gd.horizontalIndent = gd.verticalIndent = 10;
            messageLabel.setLayoutData( gd );
            messageLabel.setText( msg );
        }
        else {
            messageLabel.setText( msg );
        }
        composite.layout();
    }


    /**
     * Switches the content area to the tree. It removes the message label, creates a viewer only
     * if none exists (findReferences normally already made one), gives the tree layout data and a
     * context menu, and sets the root as input.
     */
    private void showResults(NavigatorNode root) {
        boolean changed = false;

        // if message is created, first get rid of it
        if (messageLabel != null) {
            messageLabel.dispose();
            messageLabel = null;
            // A relayout is needed only when the label was removed and the tree takes its space.
            changed = true;
        }

        // create the viewer if necessary
        if (viewer == null) {
            // Listeners registered earlier through addSelectionChangedListener are re-attached,
            // since they are stored in this view rather than in a viewer.
            viewer = new FilteredCommonViewer( composite, SWT.MULTI, filter);
            viewer.addDoubleClickListener( e -> onDoubleClick() );
            for (ISelectionChangedListener each : selectionListeners) {
                viewer.addSelectionChangedListener( each );
            }
        }


        // configure the viewer
        tree = (Tree) viewer.getControl();
        GridData gdv = new GridData(SWT.FILL, SWT.FILL, true, true );
        gdv.verticalIndent = 1;
        tree.setLayoutData( gdv );

        // context menu
        if (contextMenuManager == null) {
            contextMenuManager = new MenuManager();
            tree.setMenu( contextMenuManager.createContextMenu( tree ));
            // With remove-all-when-shown, the menu is emptied each time it opens and the listener
            // re-adds only the contribution items that are enabled at that moment.
            contextMenuManager.setRemoveAllWhenShown( true );
            contextMenuManager.addMenuListener( new IMenuListener() {
                public void menuAboutToShow(IMenuManager manager) {
                    for (IContributionItem each : contributionItems) {
                        if (each.isEnabled()) {
                            manager.add( each );
                        }
                    }
                }
            } );
        }

        // relayout and show the viewer
        if (changed) {
            composite.layout();
        }

        // use the root to know what we show
        root.setLabelProvider((ILabelProvider)viewer.getLabelProvider());

        // show it
        System.out.println("References found:");
        root.printTree( "  " );
        viewer.setInput( root );
    }

    /**
     * findJob is cleared before cancelling, so callbacks from a job that is still running see a
     * mismatch and skip their UI work. The menu manager and contribution items are disposed after
     * super.dispose.
     */
    @Override
    public void dispose() {
        Job cancel = findJob;
        findJob = null;
        if (cancel != null) {
            cancel.cancel();
        }
        super.dispose();
        if (contextMenuManager != null) {
            contextMenuManager.dispose();
            contextMenuManager = null;
        }

        for (IContributionItem each : contributionItems) {
            each.dispose();
        }
        contributionItems.clear();
    }

    /**
     * Only the two toggles go on the view toolbar.
     */
    private void addToolBarActions() {
        // these actions are always available on the toolbar
        IActionBars bars  = getViewSite().getActionBars();
        IToolBarManager toolbar = bars.getToolBarManager();

        toolbar.add(includeChildrenAction);
        toolbar.add(outboundAction);
    }

    /**
     * The view's pull-down menu carries open, a separator and both toggles.
     */
    private void addMenuActions() {
        IActionBars bars = getViewSite().getActionBars();
        IMenuManager manager = bars.getMenuManager();

        manager.add(openAction);
        manager.add(new Separator());
        manager.add(includeChildrenAction);
        manager.add(outboundAction);
    }

    /**
     * Mirrors the view menu for the tree's context menu; the separator is re-added along with the
     * actions whenever it reports enabled.
     */
    private void addContributionItems() {
        contributionItems.add(new ActionContributionItem(openAction));
        contributionItems.add( new Separator() );
        contributionItems.add(new ActionContributionItem(includeChildrenAction));
        contributionItems.add(new ActionContributionItem(outboundAction));
    }


    /**
     * While only a message is shown, no control is given focus.
     */
    @Override
    public void setFocus() {
        if (viewer != null) {
            viewer.getControl().setFocus();
        }
    }

    /**
     * Only GProps are taken from the tree selection; when none are selected, nothing is opened.
     */
    private void openSelected() {
        if (viewer != null) {
            GProp[] gProps = Activator.getSelectedGProps( viewer.getSelection() );
            if (gProps.length > 0) {
                PropHelper.doOpen(true, gProps);
            }
        }
    }

    private void onDoubleClick() {
        openSelected();
    }

    /**
     * redo starts disabled and the other edit actions start enabled. The two toggles use one image
     * for both normal and hover states.
     */
    private void initActions() {
        ImageRegistry registry = ImageRegistry.getInstance();

        openAction.setToolTipText( "Open in Editor" );

        ImageDescriptor id = registry.get("include_children.gif");
        includeChildrenAction.setImageDescriptor( id );
        includeChildrenAction.setHoverImageDescriptor( id );
        includeChildrenAction.setToolTipText( "Include children in references search" );

        id = registry.get("outbound_references.png");
        outboundAction.setImageDescriptor( id );
        outboundAction.setHoverImageDescriptor( id );
        outboundAction.setToolTipText( "Toggles display of outbound references" );

        // icons for the retargeted edit actions
        undoAction.setEnabled( true );
        undoAction.setImageDescriptor(registry.idUndo);
        undoAction.setDisabledImageDescriptor(registry.idUndoDisabled);

        redoAction.setEnabled( false );
        redoAction.setImageDescriptor(registry.idRedo);
        redoAction.setDisabledImageDescriptor(registry.idRedoDisabled);

        cutAction.setEnabled( true );
        cutAction.setImageDescriptor(registry.idCut);
        cutAction.setDisabledImageDescriptor(registry.idCutDisabled);
        cutAction.setToolTipText( "Cut" );

        copyAction.setEnabled( true );
        copyAction.setImageDescriptor(registry.idCopy);
        copyAction.setDisabledImageDescriptor(registry.idCopyDisabled);
        copyAction.setToolTipText( "Copy" );

        pasteAction.setEnabled( true );
        pasteAction.setImageDescriptor(registry.idPaste);
        pasteAction.setDisabledImageDescriptor(registry.idPasteDisabled);
        pasteAction.setToolTipText( "Paste" );

        deleteAction.setEnabled( true );
        deleteAction.setImageDescriptor(registry.idDelete);
        deleteAction.setDisabledImageDescriptor(registry.idDeleteDisabled);
        deleteAction.setToolTipText( "Delete" );
    }


    /**
     * The listener is kept in selectionListeners so every viewer created later receives it, and it
     * is also attached to the current viewer if one exists.
     */
    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        selectionListeners.add( listener );
        if (viewer != null) {
            viewer.addSelectionChangedListener( listener );
        }
    }

    /**
     * Without a viewer the selection is empty rather than null.
     */
    @Override
    public ISelection getSelection() {
        return viewer != null
            ? viewer.getSelection()
            : StructuredSelection.EMPTY
        ;
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        // Removed from the stored list as well, so later viewers no longer receive it.
        selectionListeners.remove( listener );
        if (viewer != null) {
            viewer.removeSelectionChangedListener( listener );
        }
    }

    /**
     * The selection is revealed in the tree; it is ignored while no viewer exists.
     */
    @Override
    public void setSelection(ISelection selection) {
        if (viewer != null) {
            viewer.setSelection( selection, true );
        }
    }

    /**
     * Starts a background search for references to the selected props and Java elements.
     */
    public void findReferences(ISelection structuredSelection) {
        // findJob is cleared before cancel, so the old job's pending callbacks no longer match and
        // are ignored.
        Job cancel = findJob;
        if (cancel != null) {
            findJob = null;
            cancel.cancel();
        }

        GProp[] gProps  = Activator.getSelectedGProps( structuredSelection );
        IJavaElement[] elements = JavaHelper.getSelection( structuredSelection );
        // Props and Java elements are counted together; for example, two props and one element
        // give 3 and the label reads "3 elements selected".
        int count = gProps.length + elements.length;

        // With nothing selected, the label and message are reset and no job is started.
        if (count == 0) {
            selectionLabel.setImage( null );
            selectionLabel.setText("No selection");
            composite.layout();

            showMessage("No references found.");
            return;
        }

        // showMessage disposes any previous viewer. The new viewer is created right away, while
        // the message is still shown, because its content provider is needed for building paths
        // and its label provider for the selection label.
        showMessage( "Searching for references...");
        // must change the viewer as we are asynchronous now
        viewer = new FilteredCommonViewer( composite, SWT.MULTI, filter);
        viewer.addDoubleClickListener( e -> onDoubleClick() );
        for (ISelectionChangedListener each : selectionListeners) {
            viewer.addSelectionChangedListener( each );
        }
        tree = (Tree) viewer.getControl();
        tree.setBounds(0,0,0,0);

        // Captured here and passed to buildResults so the paths are computed against this search's
        // viewer.
        final ITreeContentProvider provider = (ITreeContentProvider)viewer.getContentProvider();

        // limit and update the selection field
        if (count > 1) {
            selectionLabel.setImage( null );
            selectionLabel.setText(count + " elements selected");
            composite.layout();
        } else {
            // For a single item, the label uses the designer of the first GProp, which is cast to
            // IPropDesigner, or else the first Java element.
            Object designer = gProps.length > 0 ? ((IPropDesigner)gProps[0]).getDesigner() : elements[0];
            ILabelProvider labels = (ILabelProvider) viewer.getLabelProvider();
            selectionLabel.setImage(labels.getImage( designer ));
            selectionLabel.setText(labels.getText( designer ));
            composite.layout();
        }

        // prepare to find the references
        final QueryReferences query = new QueryReferences( gProps, elements, includeChildren );

        // do the query in a background job
        Job job = new Job("Find references") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {

                // The job's own identity, compared with findJob on the UI thread where findJob is
                // changed.
                Job currentJob = this;
                monitor.beginTask( "Finding references", 1  );
                try {
                    // possible traverse everything
                    for (ModuleModel each : ProjectManager.getInstance().getLoadedModuleModels()) {
                        if (!monitor.isCanceled()) {
                            each.getRootContainer().onEvent( query );
                        }
                    }
                    for (JavaProject each : JavaManager.getInstance().getPureJavaProjects()) {
                        if (!monitor.isCanceled()) {
                            each.getJavaRootContainer().onEvent( query );
                        }
                    }
                    if (monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }

                    Display display = PlatformUI.getWorkbench().getDisplay();
                    display.asyncExec( () -> {
                        // Checked on the UI thread because a newer search or dispose may have
                        // replaced findJob after this job finished.
                        if (currentJob == findJob) {
                            buildResults( query, provider );
                        }
                    } );
                    return Status.OK_STATUS;
                } catch (Throwable cause) {
                    if (currentJob == findJob) {
                        Display display = Display.getDefault();
                        if (!display.isDisposed()) {
                            display.asyncExec(() -> {
                                if (currentJob == findJob && !display.isDisposed() && PlatformUI.isWorkbenchRunning()) {
                                    showMessage("Failed finding references: " + cause);
                                }
                            });
                        }
                    }
                    ILog.SEVERE( ReferencesView.class, "Failed finding references", cause);
                    return new Status(IStatus.ERROR, "com.zaltenex", "Failed finding references", cause);
                }
                finally {
                    // Runs on every exit: success, cancellation or failure.
                    monitor.done();
                }

            }

        };
        // findJob is set before scheduling so the job's identity checks find it; INTERACTIVE
        // priority favours this user-started search.
        findJob = job;
        job.setPriority( Job.INTERACTIVE);
        job.schedule();
    }

    @SuppressWarnings("unchecked")
    private void buildResults(final QueryReferences query, ITreeContentProvider provider) {
        // get the results
        Set<QueryPropReference> propReferences = query.getReferencedProps();
        List<QueryJavaReference> javaReferences = query.getReferencedJavaElements();
        // Both result sets empty means no tree is built.
        if (propReferences.isEmpty() && javaReferences.isEmpty())  {
            showMessage( "No references found." );
            return;
        }

        // build a tree of only references
        NavigatorNode root = new NavigatorNode();
        // iterate properties
        for (QueryPropReference each : propReferences) {
            DesignerProp[] path = getPropPath( provider, each.getProp());
            if (path == null) {
                continue;
            }
            // Walks the path from the root, reusing an existing child for each step or adding one.
            NavigatorNode node = root;
            NavigatorNode last = null;
            for (DesignerProp prop : path) {
                last = node.getChild( prop );
                if (last == null) {
                    last = node.addChild( prop );
                }
                node = last;
            }
            // last stays null only for an empty path. The final node records the referencing
            // source prop and the referenced prop.
            if (last != null) {
                last.addProp( each.getSource());
                last.addExtraProp( each.getProp() );
            }
        }
        // iterate java-elements
        for (QueryJavaReference each : javaReferences) {
            Object[] path = getJavaPath(provider, each.getJavaElement());
            if (path == null) {
                continue;
            }
            NavigatorNode node = root;
            NavigatorNode last = null;
            for (Object prop : path) {
                last = node.getChild( prop );
                if (last == null) {
                    last = node.addChild( prop );
                }
                node = last;
            }
            // The final node of a Java path records the referenced Java element.
            if (last != null) {
                last.setJavaElement( each.getJavaElement() );
            }
        }

        // Every path may have been skipped, leaving the root without children, so this case needs
        // its own message.
        if (!root.hasChildren()) {
            showMessage( "No references found." );
        } else {
            // show the references
            showResults(root);
        }

    }


    /**
     * @return A path of designers for given gProp in correct order, root first. May be null.
     */
    private DesignerProp[] getPropPath(ITreeContentProvider contentProvider, GProp<?> prop) {
        ArrayList<DesignerProp> props = new ArrayList<>();

        // store only designers (not files)
        GProp<?> p = prop;
        while (p != null) {

            if (p instanceof IPropDesigner) {
                p = Activator.dataToFile( p );
                if (p instanceof IPropDesigner) {
                    IPropDesigner designer = (IPropDesigner)p;
                    DesignerProp designerProp = designer.getDesigner();
                    // only add designers that have a parent in the content provider
                    if (contentProvider.getParent( designerProp ) != null) {
                        props.add( 0, designerProp );
                    }
                }
            }

            // move up to the parent until the root is reached
            if (p.isPropRoot() == false) {
                p = (GProp<?>) p.getParent();
                continue;
            }

            // When the root is reached with no designers collected, the loop breaks and null is
            // returned.
            if (!props.isEmpty()) {
                // validate the path against the content provider
                int len = props.size();
                // Each entry is checked against its predecessor: for [A, B], the provider's parent
                // of B must be dataToFile(A) or fileToData(A). A mismatch is only printed and the
                // path is still returned.
                for (int i_prop = 1; i_prop < len; i_prop++) {
                    Object parent = contentProvider.getParent( props.get( i_prop) );
                    if (parent != Activator.dataToFile( props.get( i_prop-1) ) && parent != Activator.fileToData( props.get( i_prop-1)) ) {
                        System.err.println("getPath[prop]: path validation failed, index="+i_prop+": "+props.get( i_prop )+" has wrong parent "+props.get( i_prop-1)+" with the content provider = "+parent );
                    }
                }


                return props.toArray(new DesignerProp[len]);
            }
            break;
        }
        System.err.println("getPath[prop]: parent "+p+": "+prop);
        return null;
    }

    /**
     * Climbs from the element through the content provider's getParent, prepending each step, and
     * stops at the first IPackageFragment, which becomes the first entry. For example, if the
     * provider reports method → type → compilation unit → package, the result is [package, unit,
     * type, method]. A missing parent before a package gives null.
     */
    private Object[] getJavaPath(ITreeContentProvider contentProvider, IJavaElement element) {
        ArrayList<Object> java = new ArrayList<>();

        // collect the path up to the package fragment
        for (Object work = element; work != null; ) {

            // The parent is looked up before the package check, so the provider is also queried
            // for the package itself.
            Object parent = contentProvider.getParent( work );
            if(work instanceof IPackageFragment) {
                java.add( 0, work );
                return java.toArray();
            }

            if (parent == null) {
                System.err.println("getPath[java]: no parent for element "+work.getClass().getName()+": "+work+", Original element: "+element.getClass().getName()+": "+element);
                return null;
            }

            java.add( 0, work );
            work = parent;
        }

        System.err.println("getPath[java]: no package found: "+element.getClass().getName()+": "+element);
        return null;
    }


}
