/*
 * An abstract Eclipse editor part that edits one property container loaded from a workspace file
 * and gives concrete editors shared toolbars, undo/redo, clipboard actions, context menus and
 * selection tracking. init validates the IFile input and then either runs runInit, proceedInit and
 * proceedInitProperty at once to find the data container and attach listeners, or, while the
 * workbench is still starting up, defers that to finishPostponedInit. createPartControl builds the
 * layout, or a loading panel that finishPostponedInit later replaces. Static collections hold
 * every constructed editor and its activation order for lookups, license error broadcasts and
 * project closing. updateStates derives action enablement from the SelectionEnabler or from a
 * focused control's clipboard selection, and dirtiness comes from the saveables of the files in
 * openFiles.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.handler.ISelectionEnablerHandler;
import com.zaltenex.handler.Link;
import com.zaltenex.handler.PasteAfter;
import com.zaltenex.handler.PasteBefore;
import com.zaltenex.handler.PasteLink;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.jface.PartAction;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FilePropSaveable;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.ISaveableEditor;
import com.zaltenex.prop.MultiPropCnr;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.ResourceDesignerProp;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.license.ILicenseSystemError;
import com.galvedor.license.LicenseException;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.NavigationLocation;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Subclasses must supply createEditorComposite and performPrint and may hook into the empty
 * protected methods such as initEditor, onEditorReady, updateStatesEx and restoreMemento. The part
 * acts as its own selection listener, selection provider, undo/redo source and saveables source,
 * so workbench services talk to this object and not to its viewers.
 */
public abstract class PropEditorPart extends EditorPart implements IActivationListener, IDraggingFix, IWorkbenchPartIZ, IPropUndoContext, IPropertyEditorController, IPropUndoRedo, ISelectionChangedListener, ISelectionProvider, INavigationLocationProvider, IPersistableEditor, ISaveablesSource, IGotoMarker
{
    /**
     * Shared zero-length result of getEditors when no editor is registered, so callers can always
     * iterate the returned array without a null check.
     */
    public static final PropEditorPart[] EMPTY = new PropEditorPart[0];

    /**
     * Holds an editor from its constructor until unregisterEditor runs in dispose; every access
     * synchronizes on the set itself.
     */
    private static final HashSet<PropEditorPart> openEditors = new HashSet<>();

    /**
     * Activation order: onActivated moves an editor to the end, so the last element is the one
     * touched most recently and getTopmostEditor scans from the end backwards.
     */
    private static final ArrayList<PropEditorPart> recentEditors = new ArrayList<>();

    /**
     * Copies the set while holding its lock, so callers can iterate the result while editors are
     * added or removed, as onCloseProject does when it closes editors inside its loop.
     */
    public static PropEditorPart[] getEditors()
    {
        synchronized (openEditors)
        {
            return openEditors.isEmpty() ? EMPTY : openEditors.toArray(new PropEditorPart[openEditors.size()]);
        }
    }

    public static void updateAllStates()
    {
        // Each updateStates call returns early for editors that are disposed or whose layout is
        // not built yet, so calling this on every registered editor needs no filtering here.
        for (PropEditorPart editor : getEditors())
            editor.updateStates();
    }

    /** Looks for the current active PropEditorPart in the IWorkbenchWindow. */
    public static PropEditorPart getActiveEditor()
    {
        // The page's active editor can remain a PropEditorPart while a view has the focus;
        // getActivePart below returns null in that case. A missing window or page, or an active
        // editor of another kind, gives null.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null)
        {
            IWorkbenchPage page = window.getActivePage();
            if (page != null)
            {
                IEditorPart part = page.getActiveEditor();
                if (part instanceof PropEditorPart)
                    return (PropEditorPart) part;
            }
        }
        return null;
    }

    /** Gets the active editor part that contains the specified property. */
    public static PropEditorPart getActiveEditor(GProp<?> prop)
    {
        // Climbs the parent chain, starting with prop itself, to the nearest FilePropCnr and asks
        // it for its editor; a chain that reaches the root without a file container gives null,
        // and the file container's answer can itself be null.
        for (; prop != null; prop = (GProp<?>) prop.getParent())
        {
            if (prop instanceof FilePropCnr)
            {
                FilePropCnr fpc = (FilePropCnr) prop;
                return fpc.getActiveEditor();
            }
        }
        return null;
    }

    /**
     * Picks from the given editors the one activated most recently. Example: recentEditors is [A,
     * B, C] and editors is {A, B}; scanning from C backwards, C matches nothing and B matches, so
     * B is returned. An empty array gives null, and an editor list with no entry in the MRU falls
     * back to its last element with a warning.
     */
    public static PropEditorPart getTopmostEditor(PropEditorPart[] editors)
    {
        int count = editors.length;
        if (count == 0)
            return null;
        // I am returning the Top-Most most active editor
        int index;
        synchronized (recentEditors)
        {
            for (index = recentEditors.size(); --index >= 0;)
            {
                PropEditorPart part = recentEditors.get(index);
                for (PropEditorPart editor : editors)
                {
                    if (editor == part)
                        return part;
                }
            }
        }
        // Fallback for editors never activated, since only onActivated adds entries to
        // recentEditors.
        int lastIndex = count - 1;
        PropEditorPart part = editors[lastIndex];
        ILog.WARNING(part.getClass(), "PropEditorPart.getTopmostEditor didn't find an editor in the MRU");
        return part;
    }

    /** Looks for the current activePart in the IWorkbenchWindow. */
    public static PropEditorPart getActivePart()
    {
        // Unlike getActiveEditor, this is non-null only when a PropEditorPart is the focused part
        // of the page, not merely the current editor.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null)
        {
            IWorkbenchPage page = window.getActivePage();
            if (page != null)
            {
                IWorkbenchPart part = page.getActivePart();
                if (part instanceof PropEditorPart)
                    return (PropEditorPart) part;
            }
        }
        return null;
    }

    /**
     * Closes, without a save prompt, each open editor that has at least one open file whose
     * designer belongs to the given project. The work runs at once on the UI thread, or is queued
     * with asyncExec from any other thread.
     */
    public static void onCloseProject(final IProject project)
    {
        Runnable closeFiles = new Runnable()
        {
            @Override
            public void run()
            {
                for (PropEditorPart editor : getEditors())
                {
                    boolean matched = false;
                    // One matching file is enough; the remaining open files of that editor are not
                    // checked.
                    for (FilePropCnr source : editor.openFiles)
                    {
                        if (source.getDesigner().getProject().equals(project))
                        {
                            matched = true;
                            break;
                        }
                    }
                    if (matched)
                    {
                        IWorkbenchPartSite site = editor.getSite();
                        if (site != null)
                        {
                            IWorkbenchPage page = site.getPage();
                            if (page != null)
                            {
                                try
                                {
                                    // Passing false discards unsaved changes of the closing
                                    // project's files instead of asking the user.
                                    page.closeEditor(editor, false);
                                } catch (Throwable e)
                                {
                                    // The failure is logged per editor, so one editor failing to
                                    // close does not stop the loop over the others.
                                    ILog.SEVERE(PropEditorPart.class, "Failed closing an editor part", e);
                                }
                            }
                        }
                    }
                }
            }
        };
        // Widgets may only be touched on the display's thread, hence the direct run there and
        // asyncExec elsewhere.
        Display display = Display.getDefault();
        if (display.getThread() == Thread.currentThread())
            closeFiles.run();
        else
            display.asyncExec(closeFiles);
    }

    /**
     * Created lazily by the first addListener and set back to null when removeListener removes the
     * last listener; both methods are static synchronized.
     */
    private static GenericListener<ILicenseSystemError> licenseListeners;
    private static LicenseException licenseException;

    public static synchronized boolean addListener(ILicenseSystemError listener)
    {
        if (licenseListeners == null)
            licenseListeners = new GenericListener<>(ILicenseSystemError.class);
        return licenseListeners.addListener(listener);
    }

    public static synchronized boolean removeListener(ILicenseSystemError listener)
    {
        if (licenseListeners != null)
        {
            licenseListeners.removeListener(listener);
            if (!licenseListeners.hasListeners())
                licenseListeners = null;
        }
        return false;
    }

    /**
     * Stores the exception before notifying, so editors whose init runs later fail there with its
     * message. syncExec blocks the caller until the UI thread has told every listener and every
     * registered editor.
     */
    public static void invalidLicense(final LicenseException exception)
    {
        licenseException = exception;
        Display.getDefault().syncExec(() ->
        {
            // Read into a local because removeListener may set the field to null.
            GenericListener<ILicenseSystemError> listeners = licenseListeners;
            if (listeners != null)
                listeners.forEach(listener -> listener.onError(exception));
            for (PropEditorPart editor : getEditors())
                editor.showLicenseError(exception);
        });
    }

    public static LicenseException getLicenseException()
    {
        return licenseException;
    }

    /**
     * Uses the stored license exception first and otherwise wraps the given message; with neither,
     * no panel is created and null is returned.
     */
    public static Composite createLicenseExceptionComposite(Composite parent, String message)
    {
        LicenseException exception = licenseException;
        if (exception == null && message != null)
            exception = new LicenseException(message);
        return (exception != null) ? new ErrorPanel(parent, exception) : null;
    }

    /**
     * Required runtime class of the data container; proceedInit rejects a file whose container is
     * not an instance of it.
     */
    private final Class<? extends PropCnr> editedPropClass;

    /**
     * The parent handed to createPartControl; once it is disposed the part reports itself disposed
     * through isDisposed.
     */
    private Composite partComposite;

    protected final ImageRegistry ir;

    protected ApplicationUI appUI;

    /**
     * Stays true while init waits for startup to finish; it blocks updateStates,
     * postAsyncUpdateStates and saveState and makes createPartControl show a loading panel.
     */
    private boolean postponedInit = true;

    /**
     * Filled by restoreState; subclasses read it in their restoreMemento override, which runs only
     * on the postponed init path.
     */
    protected IMemento restoreMemento;

    /**
     * Insertion order fixes the order of names in the title and of saveables; the set also makes
     * addOpenFile a no-op for a file that is already open.
     */
    private final LinkedHashSet<FilePropCnr> openFiles = new LinkedHashSet<>();

    /**
     * The field initializer of multiSelectionProvider runs before this body, so it is ready to be
     * wired here; registering in openEditors makes the editor visible to the static lookups at
     * once.
     */
    public PropEditorPart(Class<? extends PropCnr> editedPropClass)
    {
        multiSelectionProvider.setDraggingFix(this);
        multiSelectionProvider.addSelectionChangedListener(this);
        this.editedPropClass = editedPropClass;
        synchronized (openEditors)
        {
            openEditors.add(this);
        }
        ir = ImageRegistry.getInstance();
    }

    // Objects whose dispose() method is invoked by reflection when this part is disposed of.
    private HashSet<Object> disposables = new HashSet<>();

    protected void addForDisposalAtDispose(Object disposableObject)
    {
        disposables.add(disposableObject);
    }

    @SuppressWarnings("hiding")
    private final MultiSelectionProvider multiSelectionProvider = new MultiSelectionProvider();

    @Override
    public final MultiSelectionProvider getMultiSelectionProvider()
    {
        return multiSelectionProvider;
    }
    
    /**
     * Created in init, so it is null for a part on which init has not run yet.
     */
    private PartExtensionIZ extension;

    @Override
    public PartExtensionIZ getExtension()
    {
        return extension;
    }

    @Override
    public SelectionEnabler getSelectionEnabler()
    {
        return selectionEnabler;
    }

    /**
     * Starts as a private context; proceedInitProperty replaces it with the edited container's
     * context before createActions builds the undo and redo handlers on whatever context is
     * current.
     */
    private IUndoContext undoContext = new UndoContext();

    protected PropCnr rootPropCnr;
    protected IFile fileResource;
    protected FilePropCnr filePropCnr;
    protected PropCnr editedPropCnr;

    /**
     * Last value computed by isDirty; updateStates enables save and revert from this cache rather
     * than recomputing it.
     */
    private boolean dirty;
    /**
     * Set by dispose or by the Dispose event of partComposite, whichever comes first.
     */
    private boolean disposed;
    /**
     * Set when init or the postponed init fails; setFocus then only updates states instead of
     * moving focus.
     */
    private boolean initFailed;

    ////////////////////////////////////////////////////////////////
    /////////////////////////    Actions      //////////////////////
    ////////////////////////////////////////////////////////////////

    public ToolBar toolBar;
    /**
     * Second toolbar, placed at the right of the toolbar row and filled through the addToolbar2
     * helpers.
     */
    protected ToolBar toolBar2;
    /**
     * Never null after selectionChanged, which maps any non-structured selection to the empty one.
     */
    protected IStructuredSelection partSelection = StructuredSelection.EMPTY;
    protected SelectionEnabler selectionEnabler;

    protected PartAction cutAction;
    protected PartAction copyAction;
    protected PartAction pasteAction;
    protected PartAction pasteBeforeAction;
    protected PartAction pasteAfterAction;
    protected PartAction pasteLinkAction;
    protected PartAction deleteAction;
    protected PartAction selectAllAction;
    protected PartAction revertAction;
    protected PartAction saveAction;
    protected PartAction renameAction;
    protected PartAction moveAction;
    protected PartAction linkAction;
    protected PartAction printAction;
    protected PartAction copyReferenceAction;
    protected PartAction copyFullPathAction;

    protected UndoActionHandler undoAction;
    protected RedoActionHandler redoAction;

    // If paste before/after is used, the paste tool item is a drop down
    protected ToolItem tiPaste;
    /**
     * Only created with tiPaste; performPaste opens its menu when both paste-before and
     * paste-after apply.
     */
    protected DropdownSelectionListener dslPaste;

    /**
     * The site's action bars; the undo and redo handlers are registered here as global handlers.
     */
    protected IActionBars globalActionBars;

    public void addToolbarPushButton(ToolBar toolbar, IAction action)
    {
        // An index of -1 appends the item at the end of the toolbar, and the item is disposed with
        // the part.
        ActionContributionItem aci = new ActionContributionItem(action);
        aci.fill(toolbar, -1);
        addForDisposalAtDispose(aci);
    }

    protected void addToolbarPushButton(IAction action)
    {
        addToolbarPushButton(toolBar, action);
    }

    protected void addToolbar2PushButton(IAction action)
    {
        addToolbarPushButton(toolBar2, action);
    }

    /**
     * Steps run in a fixed order: site, extension and SelectionEnabler are set up before any check
     * can throw. A missing IFile adapter, a nonexistent or inaccessible file, or a stored license
     * exception raises PartInitException. During startup the rest is deferred to
     * finishPostponedInit; otherwise runInit runs now and its failures are rethrown as
     * PartInitException.
     */
    public final void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        // From EditorPart
        setSite(site);
        extension = new PartExtensionIZ(this);

        // The part passes itself as handler only when the subclass implements
        // ISelectionEnablerHandler, otherwise null.
        selectionEnabler = new SelectionEnabler(null, this, (this instanceof ISelectionEnablerHandler) ? (ISelectionEnablerHandler) this : null, this, undoContext, StructuredSelection.EMPTY);

        globalActionBars = site.getActionBars();

        fileResource = input.getAdapter(IFile.class);
        if (fileResource == null)
        {
            initFailed = true;
            throw new PartInitException("Editor input is not set (IEditorInput: IFile == null)");
        }

        if (!fileResource.exists())
        {
            initFailed = true;
            throw new PartInitException("File does not exist: " + fileResource.getFullPath());
        }
        if (!fileResource.isAccessible())
            throw new PartInitException("File '" + fileResource.getFullPath() + "' is not accessible");

        // The input is replaced by a FileEditorInput built from the resolved file, whatever kind
        // of input was passed in.
        setInput(new FileEditorInput(fileResource));
        // openFiles is still empty here, so the title falls back to the file name without
        // extension, e.g. "orders.model" becomes "orders".
        updateTitle();

        LicenseException licExc = licenseException;
        if (licExc != null)
        {
            initFailed = true;
            postponedInit = false;
            throw new PartInitException(licExc.getMessage());
        }
        // When the callback is queued, init returns with postponedInit still true, and
        // createPartControl then shows the loading panel until finishPostponedInit runs.
        if (Startup.isStartingUp(() -> finishPostponedInit()))
            return;

        postponedInit = false;
        try
        {
            runInit();
        } catch (Throwable e)
        {
            // An exception raised after the part was disposed is dropped. Logging only happens
            // while project and file still exist, so failures caused by a removed file raise the
            // exception without a log entry.
            if (!isDisposed())
            {
                initFailed = true;
                IProject project = fileResource.getProject();
                if (project != null && project.isAccessible() && fileResource.exists())
                    ILog.SEVERE(getClass(), "Failed initialization", e);
                throw (e instanceof PartInitException) ? (PartInitException) e : new PartInitException("Failed initialization", e);
            }
        }
    }

    private void showLicenseError(LicenseException exception)
    {
        // Editors that already finished init keep their content; one waiting for postponed init
        // whose init has not failed is replaced by an error panel.
        if (postponedInit && !initFailed)
            showInitError(exception);
    }

    public boolean hasInitError()
    {
        return initFailed;
    }

    // Replaces the content of the part with an error panel
    private void showInitError(Throwable exception)
    {
        // The flag is set even when no composite exists to show the panel, so setFocus will not
        // try to restore focus.
        initFailed = true;
        if (partComposite != null && !partComposite.isDisposed())
        {
            // License errors are expected to be shown to the user rather than logged as severe
            // failures.
            if (!(exception instanceof LicenseException))
                ILog.SEVERE(getClass(), "Failed initialization", exception);

            for (Control child : partComposite.getChildren())
                child.dispose();

            partComposite.setLayout(new FillLayout());
            new ErrorPanel(partComposite, exception);
            partComposite.layout(true, true);
        }
        else
            ILog.SEVERE(getClass(), "Failed initializing the Editor at postponed creation after loading projects", exception);
    }

    /**
     * Called back by Startup once the projects are loaded. A part disposed in the meantime is left
     * alone; an init failure replaces the loading panel with an error panel; success rebuilds the
     * content in the same order createPartControl uses, plus restoreMemento.
     */
    private void finishPostponedInit()
    {
        if (isDisposed())
            return;
        postponedInit = false;
        try
        {
            runInit();
        } catch (Throwable e)
        {
            showInitError(e);
            return;
        }

        // From createPartControl
        if (partComposite == null || partComposite.isDisposed())
            return;
        // Removes the LoadingComposite, because createPartLayout must run on an empty composite.
        for (Control child : partComposite.getChildren())
            child.dispose();

        restoreMemento();
        createPartLayout();

        partComposite.layout();

        finishEditorSetup();
    }

    private void finishEditorSetup()
    {
        // addOpenFile returns without effect when proceedInit already added the same file, so this
        // call only repeats the registration.
        onEditorReady();
        addOpenFile(filePropCnr);
        extension.onInitializedUI();
    }

    protected void onEditorReady()
    {
    }

    private void runInit() throws PartInitException
    {
        // Cleared here as well so that calls reaching runInit from either path leave the part out
        // of the postponed state.
        postponedInit = false;

        proceedInit();

        // Tells the workbench the input is ready so it re-reads title and input-related state.
        firePropertyChange(IWorkbenchPartConstants.PROP_INPUT);

        // Refreshes the global action bars so handlers contributed by the extension become active.
        PartExtensionIZ.updateActionBars(globalActionBars);
    }

    /**
     * Each failed check raises a PartInitException naming the file, so the error panel or dialog
     * tells the user which file and which stage failed. A designer with a loading exception is
     * rejected with that exception as cause.
     */
    protected void proceedInit() throws PartInitException
    {
        // Here we do the resource related initialization in order to read the
        // property objects to edit

        if (!fileResource.isAccessible())
            throw new PartInitException("File '" + fileResource.getFullPath() + "' is not accessible");
        ResourceDesignerProp resDes = DesignerProp.getInstance(fileResource);
        if (resDes == null)
        {
            // Distinguishes a file whose project is still loading, which may open later, from one
            // with no designer at all.
            if (ProjectManager.getInstance().isStartingUp())
                throw new PartInitException("Project has not completed loading, please reopen the file '" + fileResource.getFullPath() + "' later");
            throw new PartInitException("Editor input is not set, DesignerProp == null, file = " + fileResource.getFullPath());
        }
        FilePropCnr dataHost = resDes.getFilePropCnr();
        // A designer without a file container cannot be edited, so init fails.
        if (dataHost == null)
            throw new PartInitException("Editor input not correct, file container is null, file '" + fileResource.getFullPath() + "'");
        if (dataHost.isDisposed())
            throw new PartInitException("Property is disposed of: file '" + fileResource.getFullPath() + "'");

        Throwable loadingError = resDes.getException();
        if (loadingError != null)
            throw new PartInitException("Failed loading file '" + fileResource.getFullPath() + "'", loadingError);

        PropCnr propCnr = dataHost.getDataContainer();
        if (propCnr == null)
            throw new PartInitException("Editor input not correct, data container is null, file '" + fileResource.getFullPath() + "'");

        if (propCnr.isDisposed())
            throw new PartInitException("Editor input not correct, data container is disposed of");

        // Catches a file of the wrong kind opened in this editor before any listener is attached.
        if (!editedPropClass.isInstance(propCnr))
            throw new PartInitException("Editor input (" + getClass().getName() + ") not correct, data container has wrong class, " + propCnr.getClass().getName() + " instead of " + editedPropClass.getName());

        try
        {
            // Any exception in this block, including the PartInitException for a missing folder
            // and a ClassCastException for a parent of another type, is wrapped as "Failed getting
            // parent folder" with the original as cause.
            FolderPropCnr folderProp = (FolderPropCnr) dataHost.getParent();
            if (folderProp == null)
                throw new PartInitException("Folder of file '" + fileResource.getFullPath() + "' is not accessible");
            DesignerProp folderDesigner = folderProp.getDesigner();
            rootPropCnr = folderDesigner.getRoot();
            // Listening on the folder designer's root lets propEventListener see events of any
            // file container below it; the listener itself keeps only those concerning open files.
            rootPropCnr.addPropListener(propEventListener);
        } catch (Exception e)
        {
            throw new PartInitException("Failed getting parent folder", e);
        }

        // The main file becomes the first entry of openFiles, which drives title, dirty state and
        // saveables.
        filePropCnr = dataHost;
        addOpenFile(filePropCnr);

        proceedInitProperty(propCnr);
    }

    protected void proceedInitProperty(final PropCnr propertyToEdit) throws PartInitException
    {
        // The container must provide both its designer, for title image and menus, and its own
        // undo context.
        if (!(propertyToEdit instanceof IPropDesigner) || !(propertyToEdit instanceof IPropUndoContext))
            throw new PartInitException("Editor input not correct (property container not IPropDesigner and IPropUndoContext instance)");

        this.editedPropCnr = propertyToEdit;

        // From here on undo and redo in this part act on the container's history rather than the
        // part's initial private context.
        undoContext = ((IPropUndoContext) editedPropCnr).getUndoContext();
        selectionEnabler.setUndoContext(undoContext);

        // Index 0 of getCNImage is the image used for both the tab here and getTitleImage.
        setTitleImage(((IPropDesigner) editedPropCnr).getDesigner().getCNImage(0));

        initEditor(editedPropCnr);

        // Called with a null parent here; createPartControl calls it again with the real parent
        // once widgets exist.
        extension.createActivationListener(null, this, multiSelectionProvider);
    }

    public Composite getPartComposite()
    {
        return partComposite;
    }

    @Override
    public final void createPartControl(Composite parent)
    {
        extension.createActivationListener(parent, this, multiSelectionProvider);
        // Must be set before createPartLayout, which takes border and background colors from it.
        appUI = ApplicationUI.getInstance();
        partComposite = parent;
        // The part counts as disposed from the Dispose event of its composite on, which comes before
        // the children are released (a browser's close runs events in between).
        parent.addDisposeListener(e -> disposed = true);
        // Init was deferred, so the editor content is built later by finishPostponedInit on this
        // same composite.
        if (postponedInit)
        {
            // The editor is created when the projects have been loaded
            parent.setLayout(new FillLayout());
            new LoadingComposite(parent);
        }
        else
        {
            createPartLayout();
            finishEditorSetup();
        }
    }

    // The catch is to call this after all children are disposed of.
    private void createPartLayout()
    {
        // Nesting: editorControl draws a one-pixel border with appUI.border around mainWrapper,
        // which stacks the toolbar row, a separator line and the subclass's editor composite
        // vertically.
        Composite editorControl = new Composite(partComposite, SWT.NONE);
        GridLayout glMaster = new GridLayout(1, false);
        glMaster.marginHeight = 1;
        glMaster.marginWidth = 1;
        editorControl.setLayout(glMaster);
        editorControl.setBackground(appUI.border);

        Composite mainWrapper = new Composite(editorControl, SWT.NONE);
        GridLayout glWrapper = new GridLayout(1, false);
        glWrapper.verticalSpacing = 0;
        glWrapper.marginHeight = 0;
        glWrapper.marginWidth = 0;
        mainWrapper.setLayout(glWrapper);
        mainWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mainWrapper.setBackground(appUI.widgetBackground);

        // Must precede fillToolBar1 and createPasteButton, which place these action objects on the
        // toolbar.
        createActions();

        // 1st toolbarRow
        Composite toolbarRow = new Composite(mainWrapper, SWT.NONE);
        // Two columns: toolBar keeps its size at the left and toolBar2 grabs the remaining width,
        // aligned right.
        GridLayout glToolbarRow = new GridLayout(2, false);
        glToolbarRow.marginWidth = 1;
        glToolbarRow.horizontalSpacing = 0;
        glToolbarRow.verticalSpacing = 0;
        glToolbarRow.marginHeight = 0;
        toolbarRow.setLayout(glToolbarRow);
        toolbarRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Toolbar 1
        toolBar = new ToolBar(toolbarRow, SWT.FLAT);
        toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        fillToolBar1();

        // Toolbar 2
        toolBar2 = new ToolBar(toolbarRow, SWT.FLAT);
        toolBar2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

        LineWidget lw = new LineWidget(mainWrapper, true, 0, -1);
        lw.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite editorComposite = new Composite(mainWrapper, SWT.NONE);
        editorComposite.setBackground(appUI.widgetBackground);
        editorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Subclasses build their viewers and controls here and typically register them with
        // registerViewer or registerFormControl.
        createEditorComposite(editorComposite);

        // Marked initialized only after the subclass content exists; the following fire pushes the
        // current selection so partSelection and enablement reflect the new widgets.
        multiSelectionProvider.setInitialized();

        fireSelectionAndStates();
        updateStates();

        PartExtensionIZ.updateActionBars(globalActionBars);

        // Verification runs before the listener is attached, so its changes do not queue state
        // updates through editedPropListener.
        PropHelper.doVerify(editedPropCnr);

        editedPropCnr.addPropListener(editedPropListener);

        // Computes the initial dirty state last, when save and revert actions exist to be enabled.
        verifyDirtyStateChanged();
    }

    private void fillToolBar1()
    {
        // Toolbar order: undo, redo, separator, cut, paste (plain or drop-down), paste-link,
        // separator, delete; copy and the other actions reach the user through menus and key
        // bindings only.
        addToolbarPushButton(undoAction);
        addToolbarPushButton(redoAction);

        addToolbarSeparator();

        addToolbarPushButton(cutAction);
        createPasteButton();
        addToolbarPushButton(pasteLinkAction);

        addToolbarSeparator();

        addToolbarPushButton(deleteAction);

    }

    protected boolean supportsCopyReference()
    {
        return false;
    }

    protected boolean supportsCopyFullPath()
    {
        return false;
    }

    protected boolean usePasteBeforeAfter()
    {
        return false;
    }

    private void createPasteButton()
    {
        // With before/after pasting, the paste button becomes a drop-down offering before, into
        // and after, and the plain paste action is relabelled "Paste into".
        if (!usePasteBeforeAfter())
            addToolbarPushButton(pasteAction);
        else
        {
            pasteAction.setText("&Paste into");
            tiPaste = new ToolItem(toolBar, SWT.DROP_DOWN);
            tiPaste.setToolTipText("Paste actions");
            tiPaste.setImage(appUI.getImage(ImageRegistry.getInstance().idPaste));
            dslPaste = new DropdownSelectionListener(tiPaste, false);
            dslPaste.add(pasteBeforeAction);
            dslPaste.add(pasteAction);
            dslPaste.add(pasteAfterAction);
        }
    }

    protected abstract void createEditorComposite(Composite parent);

    // Action identifiers used by createAction
    private static final int PRINT = 0;
    private static final int CUT = 1;
    private static final int COPY = 2;
    private static final int PASTE = 3;
    private static final int DELETE = 4;
    private static final int SELECT_ALL = 5;
    private static final int REVERT = 6;
    private static final int SAVE = 9;
    private static final int RENAME = 10;
    private static final int MOVE = 11;
    private static final int LINK = 12;
    private static final int PASTE_BEFORE = 13;
    private static final int PASTE_AFTER = 14;
    private static final int PASTE_LINK = 15;

    private void createActions()
    {
        // An accelerator of 0 means none; SWT.MOD1 is Ctrl, or Command on macOS, so Ctrl+Shift+V
        // below triggers paste-link.
        printAction = createAction(PRINT, 0, "org.eclipse.ui.file.print", "Print", "Print", ir.idPrint, ir.idPrintDisabled);

        cutAction = createAction(CUT, SWT.MOD1 | (int) 'X', "org.eclipse.ui.edit.cut", "Cu&t", "Cut", ir.idCut, ir.idCutDisabled);
        copyAction = createAction(COPY, SWT.MOD1 | (int) 'C', "org.eclipse.ui.edit.copy", "&Copy", "Copy", ir.idCopy, ir.idCopyDisabled);
        if (supportsCopyReference())
        {
            // Created only for subclasses that opt in; its enablement comes from a dry run
            // performCopyReference(false) in updateStates.
            copyReferenceAction = new PartAction(this, "copyReference", "Copy reference", "Copies the reference of the selected item(s)", ir.idCopyReference, ir.idCopyReferenceDisabled)
                    .with(() -> performCopyReference(true));
            addForDisposalAtDispose(copyReferenceAction);
        }
        if (supportsCopyFullPath())
        {
            copyFullPathAction = new PartAction(this, "copyFullPath", "Copy full path", "Copies the full path of the selected item(s)", ir.idCopyFullPath, ir.idCopyDisabled)
                    .with(() -> performCopyFullPath(true));
            addForDisposalAtDispose(copyFullPathAction);
        }
        pasteAction = createAction(PASTE, SWT.MOD1 | (int) 'V', "org.eclipse.ui.edit.paste", "&Paste", "Paste", ir.idPaste, ir.idPasteDisabled);
        pasteBeforeAction = createAction(PASTE_BEFORE, 0, PasteBefore.ID, "Paste before", "Paste before", ir.idPasteBefore, ir.idPasteBeforeDisabled);
        pasteAfterAction = createAction(PASTE_AFTER, 0, PasteAfter.ID, "Paste after", "Paste after", ir.idPasteAfter, ir.idPasteAfterDisabled);
        pasteLinkAction = createAction(PASTE_LINK, SWT.MOD1 | SWT.MOD2 | (int) 'V', PasteLink.ID, "&Paste-link", "Paste-link", ir.idPasteLink, ir.idPasteLinkDisabled);
        deleteAction = createAction(DELETE, SWT.DEL, "org.eclipse.ui.edit.delete", "&Delete", "Delete", ir.idDelete, ir.idDeleteDisabled);
        selectAllAction = createAction(SELECT_ALL, SWT.MOD1 | (int) 'A', "org.eclipse.ui.edit.selectAll", "Select &All", "Select All", ir.idSelectAll, ir.idSelectAllDisabled);

        // Revert has no images and, like save, is enabled from the cached dirty flag.
        revertAction = createAction(REVERT, 0, "org.eclipse.ui.file.revert", "Revert file", "Revert file", null, null);

        // Save has no command identifier and relies on its own Ctrl+S accelerator.
        saveAction = createAction(SAVE, SWT.MOD1 | (int) 'S', null, "Save", "Save", ir.idSave, ir.idSaveDisabled);

        renameAction = createAction(RENAME, SWT.F2, "org.eclipse.ui.edit.rename", "Rename...", "Rename", ir.idRename, ir.idRenameDisabled);
        moveAction = createAction(MOVE, 0, "org.eclipse.ui.edit.move", "&Move...", "Move", ir.idMove, ir.idMoveDisabled);
        linkAction = createAction(LINK, 0, Link.ID, "&Link...", "Link", ir.idLink, ir.idLinkDisabled);

        // Handlers bind to undoContext as it is now, which is the container's context after init;
        // setActionsUndoContext can retarget them later.
        undoAction = new UndoActionHandler(getSite(), undoContext);
        undoAction.setPruneHistory(true);
        globalActionBars.setGlobalActionHandler("org.eclipse.ui.edit.undo", undoAction);

        redoAction = new RedoActionHandler(getSite(), undoContext);
        redoAction.setPruneHistory(true);
        globalActionBars.setGlobalActionHandler("org.eclipse.ui.edit.redo", redoAction);

        addForDisposalAtDispose(undoAction);
        addForDisposalAtDispose(redoAction);
    }

    protected boolean performCopyReference(boolean performReally)
    {
        return false;
    }

    protected boolean performCopyFullPath(boolean performReally)
    {
        return false;
    }

    /**
     * Lets a focused sub-editor route undo and redo to its own history; passing null switches back
     * to the part's context.
     */
    public void setActionsUndoContext(IUndoContext context)
    {
        if (context == null)
            context = undoContext;
        undoAction.setContext(context);
        redoAction.setContext(context);
    }

    private PartAction createAction(final int actionID, int acceleratorKey, String ID, String text, String tooltip, ImageDescriptor activeImage, ImageDescriptor grayImage)
    {
        // The runnable re-checks isEnabled, so a key binding or menu invocation while the action
        // is disabled does nothing.
        final PartAction pa = new PartAction(this, ID, text, tooltip, activeImage, grayImage);
        pa.with(() ->
        {
            if (pa.isEnabled())
            {
                switch (actionID)
                {
                case PRINT:
                    performPrint();
                    break;

                case CUT:
                    performCut();
                    break;

                case COPY:
                    performCopy();
                    break;

                case PASTE:
                    performPaste();
                    break;

                case PASTE_BEFORE:
                    performPasteBefore();
                    break;

                case PASTE_AFTER:
                    performPasteAfter();
                    break;

                case PASTE_LINK:
                    performPasteLink();
                    break;

                case DELETE:
                    performDelete();
                    break;

                case SELECT_ALL:
                    performSelectAll();
                    break;

                case REVERT:
                    performRevert();
                    break;

                case SAVE:
                    performSave();
                    break;

                case RENAME:
                    performRename();
                    break;

                case MOVE:
                    performMove();
                    break;

                case LINK:
                    performLink();
                    break;

                }
            }
        });
        if (acceleratorKey != 0)
            pa.setAccelerator(acceleratorKey);

        // Registered so dispose releases each action through its public dispose method.
        addForDisposalAtDispose(pa);

        return pa;
    }

    /**
     * Adds enabled actions in groups (undo/redo, save/revert, clipboard, delete,
     * rename/move/link). A separator is added only if the menu already holds items, so a menu
     * showing just delete has no leading separator. Paste-before and paste-after appear only when
     * usePasteBeforeAfter is on, ordered before, into, after.
     */
    private void fillEditMenu(IzMenu menu)
    {
        if (undoAction.isEnabled() || redoAction.isEnabled())
        {
            if (menu.getItemCount() > 0)
                menu.addSeparator();
            if (undoAction.isEnabled())
                menu.add(undoAction);
            if (redoAction.isEnabled())
                menu.add(redoAction);
        }
        if (saveAction.isEnabled() || revertAction.isEnabled())
        {
            if (menu.getItemCount() > 0)
                menu.addSeparator();
            if (saveAction.isEnabled())
                menu.add(saveAction);
            if (revertAction.isEnabled())
                menu.add(revertAction);
        }
        if (cutAction.isEnabled() || copyAction.isEnabled() || pasteAction.isEnabled() || pasteBeforeAction.isEnabled() || pasteAfterAction.isEnabled() || pasteLinkAction.isEnabled())
        {
            if (menu.getItemCount() > 0)
                menu.addSeparator();

            boolean supportsPasteBeforeAfter = usePasteBeforeAfter();

            if (cutAction.isEnabled())
                menu.add(cutAction);
            if (copyAction.isEnabled())
                menu.add(copyAction);
            if (copyReferenceAction != null && copyReferenceAction.isEnabled())
                menu.add(copyReferenceAction);
            if (copyFullPathAction != null && copyFullPathAction.isEnabled())
                menu.add(copyFullPathAction);

            if (supportsPasteBeforeAfter && pasteBeforeAction.isEnabled())
                menu.add(pasteBeforeAction);
            if (pasteAction.isEnabled())
                menu.add(pasteAction);
            if (supportsPasteBeforeAfter && pasteAfterAction.isEnabled())
                menu.add(pasteAfterAction);

            if (pasteLinkAction.isEnabled())
                menu.add(pasteLinkAction);
        }
        if (deleteAction.isEnabled())
        {
            if (menu.getItemCount() > 0)
                menu.addSeparator();
            menu.add(deleteAction);
        }
        if (renameAction.isEnabled() || moveAction.isEnabled() || linkAction.isEnabled())
        {
            if (menu.getItemCount() > 0)
                menu.addSeparator();
            if (renameAction.isEnabled())
                menu.add(renameAction);
            if (moveAction.isEnabled())
                menu.add(moveAction);
            if (linkAction.isEnabled())
                menu.add(linkAction);
        }
    }

    public UndoActionHandler getUndoAction()
    {
        return undoAction;
    }

    public RedoActionHandler getRedoAction()
    {
        return redoAction;
    }

    /**
     * Registers a plain control that is not a viewer so its focus and selection take part in the
     * part's selection handling.
     */
    public void registerFormControl(Control control)
    {
        multiSelectionProvider.addControl(control);
    }

    @Override
    public final Shell getShell()
    {
        return getSite().getShell();
    }

    @Override
    public final IUndoContext getUndoContext()
    {
        return undoContext;
    }

    @Override
    public final IPropUndoRedo getUndoRedo()
    {
        return this;
    }

    // In/Out

    public boolean isDirty()
    {
        if (isDisposed())
            return false;
        boolean dirty = false;
        if (this instanceof ISaveableEditor && ((ISaveableEditor) this).isAdditionalDataDirty())
        {
            dirty = true;
        }
        else
        {
            for (FilePropCnr openFile : openFiles)
            {
                if (openFile.getSaveable().isDirty())
                {
                    dirty = true;
                    break;
                }
            }
        }
        if (this.dirty != dirty)
        {
            this.dirty = dirty;
            // syncExec blocks a caller on another thread until the UI thread has run the
            // notification, and runs it directly when called on the UI thread.
            Display.getDefault().syncExec(() ->
            {
                if (!isDisposed())
                {
                    for (FilePropCnr openFile : openFiles)
                        openFile.getSaveable().onDirtyChanged();
                    firePropertyChange(IEditorPart.PROP_DIRTY);
                    updateStates();
                    getEditorSite().getActionBars().updateActionBars();
                }
            });
        }
        return dirty;
    }

    public void verifyDirtyStateChanged()
    {
        // Called only for its side effect of notifying when the dirty state changed.
        isDirty();
    }

    public void refreshViewers()
    {
        // Iteration order of the viewer map is unspecified; states are updated once after all
        // refreshes.
        for (StructuredViewer viewer : viewers.keySet())
            viewer.refresh();
        updateStates();
    }

    public boolean doOpen(GProp<?>[] props)
    {
        // Subclasses that can open properties override both doOpen variants; gotoMarker relies on
        // the three-argument one.
        System.err.println("Not overridden: PropEditorPart.doOpen(Property " + Arrays.toString(props) + ")");
        return false;
    }

    public boolean doOpen(GProp<?> prop, int index, String backRefName)
    {
        System.err.println("Not overridden: PropEditorPart.doOpen(Property " + prop + "," + index + ")");
        return false;
    }

    /**
     * Saves every dirty open file inside one workspace operation; AVOID_UPDATE delays resource
     * change notifications until the whole batch is done. On failure the dialog names the last
     * file whose save was started, or the main file when none was reached.
     */
    public void doSave(IProgressMonitor monitor)
    {
        if (isDisposed())
            return;
        final FilePropCnr[] fpc = new FilePropCnr[1];
        try
        {
            ResourcesPlugin.getWorkspace().run(mon ->
            {
                for (FilePropCnr openFile : openFiles)
                {
                    if (openFile.getSaveable().isDirty())
                    {
                        fpc[0] = openFile;
                        openFile.saveFile(mon);
                    }
                }
            }, null, IWorkspace.AVOID_UPDATE, monitor);
        } catch (CoreException ce)
        {
            FilePropCnr file = (fpc[0] != null) ? fpc[0] : this.filePropCnr;
            ErrorDialog.openError(getShell(), "Save File", "Error saving file '" + file.getFileName() + "'.", ce.getStatus());
        }
    }

    @Override
    public final void doSaveAs()
    {
        // isSaveAsAllowed returns false, so the workbench does not offer Save As for this part.
        assert (false) : "Editor is called with doSaveAs(), and this is not supported";
    }

    @Override
    public final boolean isSaveAsAllowed()
    {
        return false;
    }

    /////////////////////////////
    //// Menu Implementation ////
    /////////////////////////////

    public void performUndo()
    {
        if (undoAction.isEnabled())
            undoAction.run();
    }

    public void performRedo()
    {
        if (redoAction.isEnabled())
            redoAction.run();
    }

    /**
     * @return The clipboard selection of the current control, or null if there is none
     */
    public IClipboardSelection getSyntClipboardSelection()
    {
        return multiSelectionProvider.getClipboardSelectionProvider();
    }

    public void performCopy()
    {
        if (isDisposed())
            return;
        if (copyAction.isEnabled())
        {
            // The control's clipboard selection wins; the property selection is used only when the
            // focused control has none.
            IClipboardSelection clip = getSyntClipboardSelection();
            if (clip != null)
                clip.copy();
            else if (partSelection != null)
            {
                // The runner passed here re-fires the selection after the operation so views and
                // states see the changed model.
                PropHelper.doCopy(getSite().getShell(), partSelection, updateSelectionAndStatesRunner);
                updateStates();
            }
        }
    }

    public void performCut()
    {
        if (isDisposed())
            return;
        if (cutAction.isEnabled())
        {
            IClipboardSelection clip = getSyntClipboardSelection();
            if (clip != null)
                clip.cut();
            else if (partSelection != null)
            {
                PropHelper.doCut(partSelection, this, updateSelectionAndStatesRunner);
                updateStates();
            }
        }
    }

    public void performPaste()
    {
        // When paste-into is disabled but before/after pasting is on, the flags are recomputed
        // first: both possible opens the drop-down menu so the user chooses, and exactly one
        // possible runs it directly.
        if (pasteAction.isEnabled())
        {
            IClipboardSelection clip = getSyntClipboardSelection();
            if (clip != null)
                clip.paste();
            else if (partSelection != null)
            {
                // The offset is 0 here, -1 in performPasteBefore and 1 in performPasteAfter.
                PropHelper.doPaste(partSelection, 0, this);
                updateStates();
            }
        }
        else if (usePasteBeforeAfter())
        {
            updateStatesPasteBeforeAfter();
            boolean pastePreviousPossible = pasteBeforeAction.isEnabled();
            boolean pasteNextPossible = pasteAfterAction.isEnabled();

            if (pastePreviousPossible && pasteNextPossible)
                dslPaste.showMenu();
            else if (pastePreviousPossible)
                performPasteBefore();
            else if (pasteNextPossible)
                performPasteAfter();
        }
    }

    public void performPasteBefore()
    {
        if (pasteBeforeAction.isEnabled() && partSelection != null)
        {
            PropHelper.doPaste(partSelection, -1, this);
            updateStates();
        }
    }

    public void performPasteAfter()
    {
        if (pasteAfterAction.isEnabled() && partSelection != null)
        {
            PropHelper.doPaste(partSelection, 1, this);
            updateStates();
        }
    }

    public void performPasteLink()
    {
        if (pasteLinkAction.isEnabled() && partSelection != null)
        {
            PropHelper.doPasteLink(partSelection, this);
            updateStates();
        }
    }

    public void performDelete()
    {
        if (deleteAction.isEnabled())
        {
            IClipboardSelection clip = getSyntClipboardSelection();
            if (clip != null)
                clip.delete();
            else if (partSelection != null)
            {
                PropHelper.doDelete(partSelection, this, updateSelectionAndStatesRunner);
                updateStates();
            }
        }
    }

    /**
     * Unlike the other perform methods, this does not check its action's enablement; without a
     * clipboard control it selects all rows of the target viewer when that is a Tree or a Table.
     */
    public final void performSelectAll()
    {
        IClipboardSelection clip = getSyntClipboardSelection();
        if (clip != null)
            clip.selectAll();
        else if (targetViewer != null)
        {
            Control target = targetViewer.getControl();
            if (target instanceof Tree)
                ((Tree) target).selectAll();
            else if (target instanceof Table)
                ((Table) target).selectAll();
        }
        updateStates();
    }

    public void performMove()
    {
        if (moveAction.isEnabled() && partSelection != null)
        {
            // The designer comes from the edited container when it is one, otherwise from the main
            // file container; it stays null if neither is available.
            DesignerProp designerProp = null;
            if (editedPropCnr instanceof IPropDesigner)
                designerProp = ((IPropDesigner) editedPropCnr).getDesigner();
            else if (filePropCnr != null)
                designerProp = filePropCnr.getDesigner();

            PropHelper.doMove(Activator.fileToData(designerProp), partSelection, this);
            updateStates();
        }
    }

    public void performLink()
    {
        if (linkAction.isEnabled() && partSelection != null)
        {
            DesignerProp designerProp = null;
            if (editedPropCnr instanceof IPropDesigner)
                designerProp = ((IPropDesigner) editedPropCnr).getDesigner();
            else if (filePropCnr != null)
                designerProp = filePropCnr.getDesigner();
            PropHelper.doLink(getShell(), Activator.fileToData(designerProp), partSelection);
            updateStates();
        }
    }

    protected abstract void performPrint();

    protected void performRevert()
    {
        updateStates();
    }

    protected void performSave()
    {
        if (saveAction.isEnabled())
        {
            try
            {
                // Runs on the UI thread (fork false) with a cancelable progress monitor that is
                // handed on to doSave.
                getSite().getWorkbenchWindow().run(false, true, monitor -> doSave(monitor));
            } catch (InterruptedException e)
            {
            } catch (InvocationTargetException e)
            {
            }
        }
    }

    protected void performRename()
    {
        // Rename is attempted only when the first selected element resolves to a DesignerProp;
        // states are updated either way.
        DesignerProp prop = Activator.getFirstSelectedProperty(partSelection);
        if (prop != null)
            PropHelper.doRename(partSelection, this);
        updateStates();
    }

    /**
     * Prefers the target viewer when it is a tree; otherwise it returns the first tree viewer met
     * in the viewer map's unspecified order, or null.
     */
    protected TreeViewer getCurrentTreeViewer()
    {
        TreeViewer treeViewer = null;
        if (targetViewer instanceof TreeViewer)
            treeViewer = (TreeViewer) targetViewer;
        else
        {
            for (StructuredViewer viewer : viewers.keySet())
            {
                if (viewer instanceof TreeViewer)
                {
                    treeViewer = (TreeViewer) viewer;
                    break;
                }
            }
        }
        return treeViewer;
    }

    protected void performCollapseAll()
    {
        TreeViewer treeViewer = getCurrentTreeViewer();
        if (treeViewer != null)
            treeViewer.collapseAll();
    }

    protected void performExpandAll()
    {
        TreeViewer treeViewer = getCurrentTreeViewer();
        if (treeViewer != null)
            SWTHelper.expandAll(treeViewer);
    }

    @Override
    public final void selectionChanged(SelectionChangedEvent event)
    {
        if (isDisposed())
            return;
        ISelection partSelection = event.getSelection();
        // Non-structured selections become the empty selection so partSelection is never null for
        // the enablement code.
        this.partSelection = (partSelection instanceof IStructuredSelection) ? ((IStructuredSelection) partSelection) : StructuredSelection.EMPTY;

        selectionChangedEx(event);

        updateStates();
    }

    public void fireSelectionAndStates()
    {
        // The part is a listener of the provider since the constructor, so the re-fired selection
        // comes back through selectionChanged and updateStates.
        multiSelectionProvider.fireCurrentSelection();
    }

    protected void selectionChangedEx(SelectionChangedEvent event)
    {
    }

    /////////////////////////////////////////
    //////////   ****  Update  ****   /////////
    /////////////////////////////////////////

    @Override
    public final void updateStates()
    {
        // Returns early until the toolbars exist and init is complete, because the actions used
        // below are created with the layout.
        if (isDisposed() || toolBar == null || postponedInit)
            return;
        if (postponedInit || partComposite == null)
            return;
        // Order matters: the hook runs first, then the SelectionEnabler is refreshed, then
        // updateStatesEx, and only afterwards are the base actions set, so values a subclass sets
        // for those actions in its hooks are overwritten.
        onUpdateStates();
        // Update the SelectionEnabler before updating the "our" states:
        selectionEnabler.update(partSelection);
        if (copyReferenceAction != null)
            copyReferenceAction.setEnabled(performCopyReference(false));
        if (copyFullPathAction != null)
            copyFullPathAction.setEnabled(performCopyFullPath(false));

        updateStatesEx();

        // We need to manually add the clipboard button enabling
        IClipboardSelection clip = getSyntClipboardSelection();
        // A focused control with clipboard support decides the clipboard actions itself; actions
        // that only make sense for properties are disabled meanwhile.
        if (clip != null)
        {
            // Do not use the SelectionEnabler in this case
            copyAction.setEnabled(clip.canCopy());
            cutAction.setEnabled(clip.canCut());
            pasteAction.setEnabled(clip.canPaste());
            deleteAction.setEnabled(clip.canDelete());
            renameAction.setEnabled(false);
            moveAction.setEnabled(false);
            linkAction.setEnabled(false);
            pasteBeforeAction.setEnabled(false);
            pasteAfterAction.setEnabled(false);
            pasteLinkAction.setEnabled(false);
        }
        else
        {
            copyAction.setEnabled(selectionEnabler.canCopy);
            cutAction.setEnabled(selectionEnabler.canCut);
            pasteAction.setEnabled(selectionEnabler.canPaste);
            pasteLinkAction.setEnabled(selectionEnabler.canPasteLink);
            deleteAction.setEnabled(selectionEnabler.canDelete);
            renameAction.setEnabled(selectionEnabler.canRename);
            moveAction.setEnabled(selectionEnabler.canMove);
            linkAction.setEnabled(selectionEnabler.canLink);

            updateStatesPasteBeforeAfter();
        }
        if (tiPaste != null)
        {
            // The drop-down stays usable when any of the three paste variants is enabled.
            boolean enablePaste = pasteAction.isEnabled() || (pasteBeforeAction != null && pasteBeforeAction.isEnabled()) || (pasteAfterAction != null && pasteAfterAction.isEnabled());
            tiPaste.setEnabled(enablePaste);
        }
        // save, revert due to dirty

        boolean save = dirty;
        saveAction.setEnabled(save);
        revertAction.setEnabled(save);
    }

    protected void onUpdateStates()
    {
    }

    protected void updateStatesPasteBeforeAfter()
    {
        pasteBeforeAction.setEnabled(selectionEnabler.canPasteBefore);
        pasteAfterAction.setEnabled(selectionEnabler.canPasteAfter);
    }

    /**
     * Completion callback passed to PropHelper operations to re-fire the selection after the model
     * changed.
     */
    public final Runnable updateSelectionAndStatesRunner = () -> fireSelectionAndStates();

    /**
     * Coalesces updates: while one asyncExec is queued, further requests add none. Example: five
     * property events before the UI thread runs produce a single updateStates.
     */
    private boolean asyncUpdatePending;

    private final Runnable asyncUpdateRunner = () ->
    {
        synchronized (this)
        {
            // Cleared before the update runs, so events raised during updateStates can queue
            // another pass.
            asyncUpdatePending = false;
        }
        if (!isDisposed())
            updateStates();
    };

    protected final synchronized void postAsyncUpdateStates()
    {
        if (asyncUpdatePending == false && !postponedInit && !isDisposed())
        {
            asyncUpdatePending = true;
            Display.getDefault().asyncExec(asyncUpdateRunner);
        }
    }

    /**
     * Listed event IDs queue one coalesced state update and call the verify hook; all other IDs
     * are ignored. Events are dropped while the part is disposed or has no composite.
     */
    private final EventListener editedPropListener = (GEvent event) ->
    {
        if (isDisposed() || partComposite == null)
            return;
        switch (event.getEventID())
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 15:
            postAsyncUpdateStates();
            onEditedPropertyChangedForVerify(event);
            break;
        }
    };

    protected void onEditedPropertyChangedForVerify(GEvent event)
    {
    }

    protected void updateStatesEx()
    {
    }

    /**
     * For a MultiPropCnr parent the value is set or the property added directly and failures are
     * logged. Otherwise: the same instance already in the parent gets an undoable "Edit property"
     * unless it is extended, which is logged; another non-extended instance under the same atom is
     * logged and nothing changes; an extended instance or an absent property leads to an undoable
     * "Define property" add.
     */
    @Override
    public void setPropertyValue(PropCnr parent, GProp<?> prop, Object value)
    {
        if (parent instanceof MultiPropCnr)
        {
            try
            {
                if (parent.containsProp(prop.getPropAtom()))
                    ((GProp) prop).setPropValue(value);
                else
                    parent.addProp(prop);
            } catch (PropException e)
            {
                ILog.SEVERE(getClass(), "setPropertyValue " + prop + " in parent " + parent + " failed", e);
            }
        }
        else
        {
            // If the prop is already added we will set the value
            // otherwise we will add it
            GProp<?> propInParent = parent.getProp(prop.getPropAtom());
            if (propInParent != null)
            {
                if (propInParent == prop)
                {
                    if (propInParent.isPropExtended())
                        ILog.SEVERE(getClass(), "setPropertyValue " + prop + " is extended!");
                    else
                    {
                        PropHelper.setValue("Edit property", new GProp<?>[] { prop }, new Object[] { value }, this);
                        updateStates();
                    }
                    return; // ---------------------------------------- Early exit -----------------------------------------
                }
                else if (!propInParent.isPropExtended())
                {
                    ILog.SEVERE(getClass(), "Property " + prop + " found in parent " + parent + " in another instance: " + propInParent);
                    return; // ---------------------------------------- Early exit -----------------------------------------
                }
            }
            PropHelper.doAdd("Define property", parent, prop, this, false);
        }
        updateStates();
    }

    @Override
    public void setPropertyError(GProp<?> prop, String errorString, IPropErrorItem errorItem)
    {
        // Under a MultiPropCnr parent errors are changed directly: a null item removes the error
        // with that text, a non-null one adds it; other parents go through PropHelper.setError.
        if (prop.getParent() instanceof MultiPropCnr)
        {
            if (errorItem == null)
                prop.removePropError(errorString);
            else
                prop.addPropError(errorItem);
        }
        else
            PropHelper.setError(prop, errorString, errorItem, this);
        updateStates();
    }

    @Override
    public void setPropertyAttrFlag(GProp<?> prop, int flag, boolean setFlag)
    {
        PropHelper.setAttribute(prop, flag, setFlag, this);
        updateStates();
    }

    @Override
    public void removePropertyValue(GProp<?> prop)
    {
        // Under a MultiPropCnr parent the property is removed directly; otherwise only a child of
        // the edited container is removed, through an undoable "Un-defined property" delete, and
        // any other property is left untouched.
        if (prop.getParent() instanceof MultiPropCnr)
        {
            try
            {
                prop.getParent().removeProp(prop);
            } catch (PropException e)
            {
                ILog.SEVERE(getClass(), "removePropertyValue " + prop + " failed", e);
            }
            updateStates();
        }
        else if (prop.isPropChildOf(editedPropCnr))
        {
            assert (!prop.isPropExtended()) : "Property " + prop + " is extended and should not be removed using \"removePropertyValue()\"";
            PropHelper.doDelete("Un-defined property", new GProp<?>[] { prop }, this, () -> updateStates());
        }
    }

    //////////////////////////////////////////////////////////////////////
    /////////////////////  Selection change update  //////////////////////
    //////////////////////////////////////////////////////////////////////

    // Selection Provider
    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener)
    {
        multiSelectionProvider.addSelectionChangedListener(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener)
    {
        multiSelectionProvider.removeSelectionChangedListener(listener);
    }

    @Override
    public ISelection getSelection()
    {
        return multiSelectionProvider.getSelection();
    }

    @Override
    public void setSelection(ISelection selection)
    {
        multiSelectionProvider.setSelection(selection);
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////  ToolBar control for derived  //////////////////////
    //////////////////////////////////////////////////////////////////////

    public static ToolItem addToolbarPushButton(ToolBar toolbar, String toolTip, Image image, int style, Listener listener)
    {
        ToolItem toolItem = new ToolItem(toolbar, style);
        toolItem.setToolTipText(toolTip);
        toolItem.setImage(image);
        toolItem.addListener(SWT.Selection, listener);
        return toolItem;
    }

    public static ToolItem addToolbarPushButton(ToolBar toolbar, String toolTip, Image image, Listener listener)
    {
        ToolItem toolItem = new ToolItem(toolbar, SWT.PUSH);
        toolItem.setToolTipText(toolTip);
        toolItem.setImage(image);
        toolItem.addListener(SWT.Selection, listener);
        return toolItem;
    }

    public static ToolItem addToolbarPushButton(ToolBar toolBar, String toolTip, String imageFileName, Listener listener)
    {
        ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setToolTipText(toolTip);
        ApplicationUI.getInstance().loadWorkBenchImages(toolItem, imageFileName);
        toolItem.addListener(SWT.Selection, listener);
        return toolItem;
    }

    protected ToolItem addToolbarPushButton(String toolTip, Image image, Listener listener)
    {
        return addToolbarPushButton(toolBar, toolTip, image, listener);
    }

    protected ToolItem addToolbarPushButton(String toolTip, String imageFileName, Listener listener)
    {
        return addToolbarPushButton(toolBar, toolTip, imageFileName, listener);
    }

    protected ToolItem addToolbar2PushButton(String toolTip, Image image, Listener listener)
    {
        return addToolbarPushButton(toolBar2, toolTip, image, listener);
    }

    public static void addToolbarSeparator(ToolBar toolBar)
    {
        // The separator item is created and owned by the toolbar; nothing else keeps a reference
        // to it.
        new ToolItem(toolBar, SWT.SEPARATOR);
    }

    protected void addToolbarSeparator()
    {
        addToolbarSeparator(toolBar);
    }

    protected void addToolbar2Separator()
    {
        addToolbarSeparator(toolBar2);
    }

    @Override
    public final void onActivated(boolean activated)
    {
        // The part moves to the end of the MRU list on deactivation as well as on activation.
        synchronized (recentEditors)
        {
            recentEditors.remove(this);
            recentEditors.add(this);
        }
        onEditorActivated(activated);
    }

    protected void onEditorActivated(boolean activated)
    {
    }

    /**
     * A null file is ignored and a file already open changes nothing; a new file attaches this
     * editor, then title and dirty state are refreshed.
     */
    protected void addOpenFile(FilePropCnr newFile)
    {
        if (newFile == null)
            return;
        if (openFiles.add(newFile))
        {
            newFile.attachEditor(this);
            updateTitle();
            verifyDirtyStateChanged();
        }
    }

    /**
     * Called by dispose for every open file; once the part is disposed the title and dirty updates
     * are skipped.
     */
    protected void closeFile(FilePropCnr propCnr)
    {
        if (openFiles.remove(propCnr))
        {
            propCnr.detachEditor(this);
            if (!isDisposed())
            {
                updateTitle();
                verifyDirtyStateChanged();
            }
        }
    }

    /**
     * Joins open file names with '+' and their workspace paths with newlines, dropping the leading
     * '/' of each path. Example: files A and B in project p give "A+B" and "p/A.x\np/B.x". With no
     * open file the name falls back to the input file's name without extension. Subclasses can
     * rewrite both texts through getPartName and getTitleToolTip.
     */
    protected void updateTitle()
    {
        String partName = "";
        String tooltip = "";
        for (FilePropCnr openFile : openFiles)
        {
            if (!partName.isEmpty())
            {
                partName += '+';
                tooltip += '\n';
            }
            partName += openFile.getPropName();
            tooltip += openFile.getIFile().getFullPath().toString().substring(1);
        }
        if (partName.isEmpty())
        {
            String name = fileResource.getName();
            int index = name.lastIndexOf('.');
            if (index >= 0)
                name = name.substring(0, index);
            partName = name;
            tooltip = fileResource.getFullPath().toString().substring(1);
        }
        setPartName(getPartName(partName));
        this.titleToolTip = getTitleToolTip(tooltip);
        setTitleToolTip(titleToolTip);
    }

    /**
     * Kept so getTitleToolTip returns the text computed by updateTitle.
     */
    private String titleToolTip;

    @Override
    public String getTitleToolTip()
    {
        return titleToolTip;
    }

    @Override
    public Image getTitleImage()
    {
        // Re-read on each call so the tab follows the designer's current image; before init the
        // superclass image is used.
        PropCnr propCnr = editedPropCnr;
        if (propCnr instanceof IPropDesigner)
        {
            DesignerProp designer = ((IPropDesigner) propCnr).getDesigner();
            return designer.getCNImage(0);
        }
        return super.getTitleImage();
    }

    protected String getPartName(String defaultName)
    {
        return defaultName;
    }

    protected String getTitleToolTip(String defaultTooltip)
    {
        return defaultTooltip;
    }

    @Override
    public ModuleModel getModuleModel()
    {
        if (filePropCnr != null)
            return filePropCnr.getDesigner().getModel();
        return null;
    }

    protected void onFileClosed(FilePropCnr closedFile)
    {
    }

    protected void onPartRenamed(GEvent event)
    {
    }

    /**
     * Runs on the thread that raised the event and forwards only events concerning one of the open
     * files to fileEventListener, synchronously on the UI thread. For ID 3 the file is the event's
     * property; for IDs 4 to 7 it is the event source.
     */
    protected final EventListener propEventListener = new EventListener()
    {
        // Events concerning the open files are handed over to the UI thread
        @Override
        public void onEvent(GEvent event)
        {
            switch (event.getEventID())
            {
            case 3:
                GProp<?> property = ((PropCnrEvent) event).getProperty();
                // contains uses equals on the LinkedHashSet, so events about unrelated containers
                // are dropped here.
                if (openFiles.contains(property))
                    PropHelper.syncExec(event, fileEventListener);
                break;

            case 4:
                if (openFiles.contains(event.getSource()))
                    PropHelper.syncExec(event, fileEventListener);
                break;

            case 5:
                if (openFiles.contains(event.getSource()))
                    PropHelper.syncExec(event, fileEventListener);
                break;

            case 6:
            case 7:
                if (openFiles.contains(event.getSource()))
                    PropHelper.syncExec(event, fileEventListener);
                break;
            }
        }
    };

    /**
     * Runs on the UI thread. IDs 4, 6 and 7 follow a changed IFile of the main container with a
     * new editor input and refresh the title, calling onPartRenamed when the main file is
     * concerned. IDs 3 and 5 close the editor when the main file is the one concerned, otherwise
     * they call onFileClosed.
     */
    private final EventListener fileEventListener = new EventListener()
    {
        @Override
        public void onEvent(GEvent event)
        {
            switch (event.getEventID())
            {
            case 4:
            {
                IFile ifile = filePropCnr.getIFile();
                if (!ifile.equals(fileResource))
                {
                    fileResource = ifile;
                    // setInputWithNotify also fires PROP_INPUT, so the workbench learns of the
                    // renamed or moved file.
                    setInputWithNotify(new FileEditorInput(fileResource));
                }
                updateTitle();
                if (event.getSource() == filePropCnr)
                    onPartRenamed(event);
                break;
            }

            case 5:
                // Closing with save set to true lets the workbench ask about unsaved changes
                // first.
                if (event.getSource() == filePropCnr)
                    getSite().getPage().closeEditor(PropEditorPart.this, true);
                else
                    onFileClosed(((FilePropCnr) event.getSource()));
                break;

            case 6:
            case 7:
            {
                IFile ifile = filePropCnr.getIFile();
                if (!ifile.equals(fileResource))
                {
                    fileResource = ifile;
                    setInputWithNotify(new FileEditorInput(fileResource));
                }
                if (event.getSource() == filePropCnr)
                    onPartRenamed(event);
                updateTitle();
                break;
            }

            case 3:
            {
                Object rawProp = ((PropCnrEvent) event).getProperty();
                if (rawProp == filePropCnr)
                {
                    getSite().getPage().closeEditor(PropEditorPart.this, true);
                }
                else
                    onFileClosed(((FilePropCnr) rawProp));
                break;
            }
            }
        }
    };

    @Override
    public void onClose()
    {
    }

    public boolean isSaveOnCloseNeeded()
    {
        // No save prompt once the part is disposed, the file is gone or inaccessible, or the main
        // container is disposed; in every other case the answer is the current dirty state.
        if (!isDisposed() && (fileResource == null || fileResource.isAccessible()) && (filePropCnr == null || !filePropCnr.isDisposed()))
            return isDirty();

        return false;
    }

    // Removes this editor from the open and recently activated editors.
    void unregister()
    {
        // Package-private entry point for code of this package to drop the editor from both static
        // collections.
        unregisterEditor();
    }

    private void unregisterEditor()
    {
        synchronized (openEditors)
        {
            openEditors.remove(this);
        }
        synchronized (recentEditors)
        {
            recentEditors.remove(this);
        }
    }

    @Override
    public void dispose()
    {
        // Set first so listeners and queued runnables that check isDisposed stop while teardown
        // proceeds.
        disposed = true;
        if (editedPropCnr != null)
            editedPropCnr.removePropListener(editedPropListener);

        if (rootPropCnr != null && !rootPropCnr.isDisposed())
        {
            rootPropCnr.removePropListener(propEventListener);
        }

        FilePropCnr[] files = openFiles.toArray(new FilePropCnr[openFiles.size()]);
        {
            // Files are closed from the last added to the first; since the part is now disposed,
            // closeFile skips title and dirty updates.
            for (int i = files.length; --i >= 0;)
                closeFile(files[i]);
        }

        if (extension != null)
            extension.dispose();

        unregisterEditor();

        if (partComposite != null && !partComposite.isDisposed())
        {
            // Children are disposed here, before the reflective disposal of actions and handlers
            // registered for disposal.
            for (Control child : partComposite.getChildren())
                child.dispose();
        }

        for (Object disposable : disposables)
        {
            try
            {
                // getMethod only finds a public no-argument dispose; a missing or failing one is
                // logged and the loop goes on with the rest.
                disposable.getClass().getMethod("dispose").invoke(disposable);
            } catch (Exception e)
            {
                ILog.SEVERE(getClass(), "Failed to dispose of object", disposable);
            }
        }
        super.dispose();
    }

    @Override
    public boolean isDisposed()
    {
        // True as soon as the part's composite is disposed, even before dispose itself has run.
        return disposed || (partComposite != null && partComposite.isDisposed());
    }

    ///////////////////////////////////
    //////////  Persistence  //////////
    ///////////////////////////////////

    public final void restoreState(IMemento memento)
    {
        // Only stored here; subclasses read it in restoreMemento, which finishPostponedInit calls.
        this.restoreMemento = memento;
    }

    protected void restoreMemento()
    {
    }

    public final void saveState(IMemento memento)
    {
        // Skipped while init is still postponed, when no editor content exists yet.
        if (!postponedInit)
            saveStateImpl(memento);
    }

    protected void saveStateImpl(IMemento memento)
    {
    }

    /////////////////////////////////////////////////////
    //////////////////////// EDITOR /////////////////////
    /////////////////////////////////////////////////////

    protected void initEditor(PropCnr freshPropCnr) throws PartInitException
    {
    }

    ////////////////////////////////////////////////////
    ////////////////////  Selection  ///////////////////
    ////////////////////////////////////////////////////

    protected void registerViewer(final StructuredViewer viewer, int style)
    {
        registerViewer(viewer, style, null);
    }

    /**
     * Registering the same viewer again does nothing. When the viewer's control is disposed, the
     * viewer leaves the map and stops being the target. The style value is stored with the viewer
     * and a context menu is created for it.
     */
    public void registerViewer(final StructuredViewer viewer, int style, IContextMenuContributor contextMenuContributor)
    {
        if (!viewers.containsKey(viewer))
        {
            Control control = viewer.getControl();
            control.addListener(SWT.Dispose, event ->
            {
                viewers.remove(viewer);
                if (targetViewer == viewer)
                    targetViewer = null;
            });
            multiSelectionProvider.addControl(control, viewer);
            viewers.put(viewer, style);
            createMenu(viewer, contextMenuContributor);
        }
    }

    @Override
    public final void setTargetViewer(Object targetViewer)
    {
        // Accepts null; any other object that is not a StructuredViewer fails with
        // ClassCastException.
        this.targetViewer = (StructuredViewer) targetViewer;
    }

    @Override
    public Object getTargetViewer()
    {
        // Hides the target viewer while any focus block is active.
        return (viewerFocusBlocks > 0) ? null : targetViewer;
    }

    private StructuredViewer targetViewer;
    private HashMap<StructuredViewer, Integer> viewers = new HashMap<>();
    private int viewerFocusBlocks;

    /**
     * Blocks nest and must be balanced. Example: block, block, unblock leaves the counter at 1, so
     * getTargetViewer still returns null.
     */
    @Override
    public void setBlockViewerFocus(boolean blockViewerFocus)
    {
        if (blockViewerFocus)
            ++viewerFocusBlocks;
        else
            --viewerFocusBlocks;
    }

    /**
     * The focused control's viewer, if registered, becomes the target viewer; states are updated
     * before it changes.
     */
    public void onComponentFocus(Control control)
    {
        updateStates();
        for (StructuredViewer viewer : viewers.keySet())
        {
            if (viewer.getControl() == control)
            {
                setTargetViewer(viewer);
                break;
            }
        }
    }

    public final CommonViewerEx createCommonViewer(Composite parent)
    {
        // Overrides addDragSupport so every drag listener is wrapped in DragSourceDelegator and
        // drags update the part's drag depth.
        return new CommonViewerEx(parent, 2, 32)
        {
            @Override
            public void addDragSupport(int operations, Transfer[] transferTypes, DragSourceListener listener)
            {
                Control control = getControl();
                DragSource dragSource = new DragSource(control, operations);
                dragSource.setTransfer(transferTypes);
                dragSource.addDragListener(new DragSourceDelegator(listener));
            }
        };
    }

    public final FilteredCommonViewer createFilteredCommonViewer(Composite parent, IzFilter filter)
    {
        return createFilteredCommonViewer(parent, 2, filter);
    }

    public final FilteredCommonViewer createFilteredCommonViewer(Composite parent, int style, IzFilter filter)
    {
        // Same drag wrapping as createCommonViewer, for a viewer with a filter; the two-argument
        // overload passes style 2.
        return new FilteredCommonViewer(parent, style, filter, 32)
        {
            @Override
            public void addDragSupport(int operations, Transfer[] transferTypes, DragSourceListener listener)
            {
                Control control = getControl();
                DragSource dragSource = new DragSource(control, operations);
                dragSource.setTransfer(transferTypes);
                dragSource.addDragListener(new DragSourceDelegator(listener));
            }
        };
    }

    protected void onDragBegin()
    {
        // Counts nested drags; isDragging is true while the count is above zero.
        ++dragDepth;
    }

    protected void onDragEnd()
    {
        // The selection provider hears about the drag end only when the outermost drag finishes.
        // Example: depth 2 falls to 1 without notice, then to 0 with onDragEnd.
        if (--dragDepth == 0)
            multiSelectionProvider.onDragEnd();
    }

    @Override
    public boolean isDragging()
    {
        if (dragDepth > 0)
            return true;
        return false;
    }

    private int dragDepth;

    /**
     * Brackets a drag listener: the depth goes up before the delegate's dragStart and down after
     * its dragFinished, with dragSetData passed through unchanged.
     */
    protected final class DragSourceDelegator implements DragSourceListener
    {
        private final DragSourceListener delegate;

        protected DragSourceDelegator(DragSourceListener delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public void dragStart(DragSourceEvent event)
        {
            onDragBegin();
            delegate.dragStart(event);
        }

        @Override
        public void dragSetData(DragSourceEvent event)
        {
            delegate.dragSetData(event);
        }

        @Override
        public void dragFinished(DragSourceEvent event)
        {
            delegate.dragFinished(event);
            onDragEnd();
        }
    }

    /**
     * The menu is rebuilt each time it is shown. It stays empty before the actions exist, which
     * redoAction being null shows. The viewer becomes the target and the selection is re-fired so
     * enablement is current. The selected property is the first selected element, else the
     * contributor's target, else the edited designer; items come in order: contributor prepend,
     * edit actions, property items, contributor append.
     */
    protected void createMenu(final Viewer viewer, IContextMenuContributor contextMenu)
    {
        Control control = viewer.getControl();
        IzMenu pop = new IzMenu(control);
        // omitDisabled drops disabled items, so the menu shows only what can run now.
        pop.setMenu(control, false).omitDisabled();
        pop.addMenuListener(() ->
        {
            pop.clear();
            if (redoAction == null)
                return;

            // The viewer of the menu becomes the target viewer
            if (viewer != getTargetViewer())
                setTargetViewer(viewer);

            multiSelectionProvider.fireCurrentSelection();
            updateStates();

            DesignerProp selectedProperty = Activator.getFirstSelectedProperty(viewer.getSelection());
            if (selectedProperty == null && contextMenu != null)
                selectedProperty = contextMenu.getTarget();
            if (selectedProperty == null && editedPropCnr instanceof IPropDesigner)
                selectedProperty = ((IPropDesigner) editedPropCnr).getDesigner();

            if (contextMenu != null)
                contextMenu.prependMenuItems(viewer, pop, selectedProperty);

            fillEditMenu(pop);

            // Let the selected property add its own items
            if (selectedProperty != null)
                selectedProperty.addContextMenuItems(viewer, pop, this);

            if (contextMenu != null)
                contextMenu.appendMenuItems(viewer, pop, selectedProperty);
        });
    }

    /**
     * Variant for a form control: the selection comes from the selection provider rather than from
     * a viewer, and the previous items are disposed from last to first before rebuilding in the
     * same order as the viewer menu.
     */
    protected void createMenu(final Control control, IContextMenuContributorFormControl<Control> contextMenuContributor)
    {
        IzMenu pop = new IzMenu(control);
        pop.setMenu(control, false).omitDisabled();
        pop.addMenuListener(() ->
        {
            int index = pop.getItemCount();
            while (--index >= 0) // Remove the previous items
                pop.getItem(index).dispose();

            // Rule: activate pop only from the current control!
            if (control != multiSelectionProvider.getCurrentControl())
                System.err.println("Wrong control active when activating the pop-up!");

            multiSelectionProvider.fireCurrentSelection();
            updateStates();

            DesignerProp selectedProperty = Activator.getFirstSelectedProperty(multiSelectionProvider.getSelection());
            if (selectedProperty == null && contextMenuContributor != null)
                selectedProperty = contextMenuContributor.getTarget();
            if (selectedProperty == null && editedPropCnr instanceof IPropDesigner)
                selectedProperty = ((IPropDesigner) editedPropCnr).getDesigner();

            if (contextMenuContributor != null)
                contextMenuContributor.prependMenuItems(control, pop, selectedProperty);

            fillEditMenu(pop);

            // Let the selected property add its own items
            if (selectedProperty != null)
                selectedProperty.addContextMenuItems(control, pop, this, selectedProperty);

            if (contextMenuContributor != null)
                contextMenuContributor.appendMenuItems(control, pop, selectedProperty);
        });
    }

    ////////////////////////
    /// EditorPart Focus ///
    ////////////////////////

    @Override
    public final void setFocus()
    {
        // The subclass's onSetFocus runs only when init succeeded and the extension did not
        // restore an earlier focus; otherwise just the states are refreshed.
        if (!initFailed && (extension == null || !extension.restoreLastFocus()))
            onSetFocus();
        else
            updateStates();
    }

    /** The implementation will receive the focus if no part has previously been activated. */
    protected void onSetFocus()
    {
        // Gives focus to the first viewer in the map's unspecified iteration order.
        if (!viewers.isEmpty())
        {
            for (StructuredViewer viewer : viewers.keySet())
            {
                Control control = viewer.getControl();
                control.setFocus();
                break;
            }
        }
        updateStates();
    }

    /**
     * Selects the property, or its nearest parent shown in the viewer, and gives the focus to the viewer.
     * Returns -1 if nothing could be selected, 1 if the property editor took the focus, otherwise 0.
     */
    protected int setFocus(PropCnr parent, StructuredViewer viewer, IzFilter filter, PropertyEditor propEditor, GProp<?> child, int columnIndex, String backRefName)
    {
        if (!parent.isChild(child) && child != parent)
            return -1; // ------------------------------------ Early exit ------------------------------------------

        TreePath treePath = null;
        GProp<?> shown = null;
        DesignerProp found = null;
        GProp<?> root = child;
        do
        {
            if (root instanceof IPropDesigner)
            {
                found = ((IPropDesigner) root).getDesigner();
                ViewerFilter[] filters = viewer.getFilters();
                boolean pass = true;
                if (filters != null)
                {
                    for (ViewerFilter filterCur : filters)
                    {
                        if (filterCur.select(viewer, found.getCNParent(0), found))
                            continue;
                        if (filter == null || !(filterCur instanceof EndNodeTextFilter))
                        {
                            pass = false;
                            break;
                        }
                        String txt = filter.getText();
                        if (txt != null && !txt.isEmpty())
                            filter.clearNotify();
                    }
                }
                if (pass)
                {
                    treePath = PropHelper.getSelectionPath(viewer, found);
                    if (treePath != null)
                    {
                        shown = root;
                        break;
                    }
                }
            }
            if (root == parent)
                break;
            root = (GProp<?>) root.getParent();
        } while (root != null);

        if (shown == null)
            return -1;

        viewer.getControl().setFocus();

        PropHelper.expandAllInPath(viewer, treePath);
        viewer.setSelection(new TreeSelection(treePath), true);

        // When the tree-path selection did not land on the found designer, the selection is set
        // again through PropHelper.
        if (found != null && Activator.getFirstSelectedProperty(viewer.getSelection()) != found)
            PropHelper.setSelection(viewer, found);

        PropCnr[] propCnrs = propEditor.getEditedProperties();
        if (propCnrs != null && propCnrs.length == 1)
            return propEditor.setFocus(child, columnIndex, backRefName)? 1 : 0;
        
        return 0;

    }

    @Override
    public <T> T getAdapter(final Class<T> adapter)
    {
        // Saveable returns the first open file's saveable, or null when no file is open.
        if (adapter.equals(Saveable.class))
        {
            final Saveable[] saveables = getSaveables();
            return saveables.length > 0 ? adapter.cast(saveables[0]) : null;
        }
        else if (adapter.equals(ISaveablesSource.class))
        {
            return adapter.cast(this);
        }
        else if (adapter.equals(IResource.class))
        {
            return filePropCnr != null ? adapter.cast(filePropCnr.getDesigner().getIResource()) : null;
        }

        else if (adapter.equals(IFile.class))
        {
            return filePropCnr != null ? adapter.cast(filePropCnr.getIFile()) : null;
        }
        else if (adapter.equals(IContentOutlinePage.class))
        {
            // Created on first request and cached for later ones; when the edited container is not
            // a designer no page is created and null is returned.
            if (outlinePage == null && editedPropCnr instanceof IPropDesigner)
            {
                DesignerProp designerProp = ((IPropDesigner) editedPropCnr).getDesigner();
                outlinePage = new PropOutlinePage(this, designerProp);
            }
            return adapter.cast(outlinePage);
        }
        else if (adapter.equals(IShowInSource.class))
        {
            if (editedPropCnr != null)
            {
                // A new source is created per request; it reads the designer and selection at the
                // moment the workbench asks.
                return adapter.cast(new IShowInSource()
                {
                    @Override
                    public ShowInContext getShowInContext()
                    {
                        return new ShowInContext(((IPropDesigner) editedPropCnr).getDesigner(), multiSelectionProvider.getSelection());
                    }
                });
            }
        }

        return super.getAdapter(adapter);
    }

    private PropOutlinePage outlinePage;

    @Override
    public Saveable[] getSaveables()
    {
        // One saveable per open file in openFiles order; the empty array when the main file is
        // missing or nothing is open.
        int count = openFiles.size();
        if (filePropCnr == null || count == 0)
            return FilePropSaveable.EMPTY;
        Saveable[] sables = new Saveable[count];
        int i = 0;
        for (FilePropCnr openFile : openFiles)
            sables[i++] = openFile.getSaveable();
        return sables;
    }

    @Override
    public Saveable[] getActiveSaveables()
    {
        return getSaveables();
    }

    @Override
    public INavigationLocation createEmptyNavigationLocation()
    {
        // A location carrying no state; returning true from mergeInto folds consecutive locations
        // in this editor into one history entry.
        return (getEditorInput() != null) ? new EditorNavigationLocation() : null;
    }

    @Override
    public INavigationLocation createNavigationLocation()
    {
        return (getEditorInput() != null) ? new EditorNavigationLocation() : null;
    }

    private class EditorNavigationLocation extends NavigationLocation
    {
        private EditorNavigationLocation()
        {
            super(PropEditorPart.this);
        }

        @Override
        public void saveState(IMemento memento)
        {
        }

        @Override
        public void restoreState(IMemento memento)
        {
        }

        @Override
        public void restoreLocation()
        {
        }

        @Override
        public boolean mergeInto(INavigationLocation currentLocation)
        {
            return true;
        }

        @Override
        public void update()
        {
        }
    }

    /**
     * Problem markers of the property type resolve their "com.zaltenex.propref" string in the
     * edited container; a child property is opened with the marker's index (default -1) and a
     * non-empty child name, after activating the editor and refreshing its viewers. Failures are
     * logged. Other marker types open their file when a designer exists for it. A CoreException
     * from reading the marker is logged as a warning.
     */
    @Override
    public void gotoMarker(IMarker marker)
    {
        try
        {
            String type = marker.getType();
            switch (type)
            {
            case "com.zaltenex.moduleproblem.property":
                Object propRefValue = marker.getAttribute("com.zaltenex.propref");
                if (propRefValue instanceof String)
                {
                    String reference = (String) propRefValue;
                    GProp<?> prop = editedPropCnr.getPropFromReference(reference);
                    String failure;
                    if (prop == null)
                        failure = "Reference property not found";
                    else if (!editedPropCnr.isChild(prop))
                        failure = "Not child property of edited container";
                    else
                    {
                        if (!isDisposed())
                        {
                            getEditorSite().getPage().activate(this);
                            refreshViewers();
                            int index = -1;
                            Object indexValue = marker.getAttribute("com.zaltenex.propref.index");
                            if (indexValue instanceof Integer)
                                index = ((Integer) indexValue).intValue();
                            Object backRefValue = marker.getAttribute("com.zaltenex.childName");
                            // An empty child name is passed as null, so doOpen sees null rather
                            // than an empty string.
                            String backRefName = (backRefValue instanceof String && !((String) backRefValue).isEmpty()) ? (String) backRefValue : null;
                            doOpen(prop, index, backRefName);
                            return; // ---------------------------- Early normal exit ------------------------------------
                        }
                        else
                            failure = "Editor part is disposed of";
                    }
                    ILog.INFO(getClass(), "Marker type '" + marker.getType() + "' in gotoMarker failed: " + failure, "Resource = " + marker.getResource(), "Reference = " + reference, "Property = " + prop);
                }
                else
                    ILog.WARNING(getClass(), "Marker type '" + type + "' in gotoMarker has missing reference attribute", "Resource = " + marker.getResource(), "Reference = " + propRefValue);
                break;

            default:
                IResource resource = marker.getResource();
                // Only files with a designer are opened; any other resource is logged as an
                // unknown marker type.
                if(resource instanceof IFile && DesignerProp.getInstance(resource) != null)
                {
                    PropHelper.doOpen((IFile) resource );
                }
                else
                {
                    ILog.WARNING(getClass(), "Unknown marker type '" + type + "' in gotoMarker", "Resource = " + resource.getFullPath());
                }
            }
        } catch (CoreException e)
        {
            ILog.WARNING(getClass(), "gotoMarker failed: " + e.getMessage());
        }
    }

}
