/*
 * Extends the Common Navigator view with a header row holding a filter field and a toolbar, and
 * keeps three pieces of state across sessions: the filter text, the link-with-References flag and
 * a bitmask of presentation flags. createPartControl restores that state and builds the header
 * before calling the superclass, so the filter and flags exist when createCommonViewerObject
 * builds the viewer. The View dropdown toggles bits in providerFlags and passes the whole mask to
 * the viewer. While linking is on, selection changes are sent to the References view. During
 * startup the initial input is a placeholder tree, replaced later by the real input or by an error
 * tree.
 */
package com.zaltenex.navigator;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.ReferencesView;
import com.zaltenex.prop.FilePropSaveable;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.swt.IzFilter;
import com.galvedor.ILog;
import com.galvedor.license.ILicenseSystemError;
import com.galvedor.prop.GProp;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.internal.SaveablesList;
import org.eclipse.ui.internal.navigator.CommonNavigatorActionGroup;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.swt.IFocusService;

/**
 * Common Navigator View IZ.
 *
 */
@SuppressWarnings("restriction")
public class CommonNavigatorEx extends CommonNavigator
{

	/**
	 * Used both to find this view in a workbench page and as the focus-tracker id of the viewer
	 * control.
	 */
	static public final String ID = "com.zaltenex.navigator";

	// caption/flag pairs for the "View" dropdown; a null entry adds a separator
	private static final Object[] viewOptions = new Object[] {
	    "Package view", INavigatorPresentation.FLAG_PACKAGE_VIEW, null,
	    "Show empty Module folders", INavigatorPresentation.FLAG_SHOW_EMPTY_MODULE_FOLDERS,
	    "Show empty packages", INavigatorPresentation.FLAG_SHOW_EMPTY_PACKAGES, null,
	    "Show files", INavigatorPresentation.FLAG_SHOW_FILE_ITEMS,
	    "Show DesignerProps", INavigatorPresentation.FLAG_SHOW_DESIGNER_PROPERTIES,
	    "Show sub-properties", INavigatorPresentation.FLAG_SHOW_SUBPROPERTIES, null,
	    "Add package location to folders", INavigatorPresentation.FLAG_ADD_FOLDER_PACKAGE_LOCATION,
	    "Add package location to files", INavigatorPresentation.FLAG_ADD_FILE_ITEM_PACKAGE_LOCATION,
	    "Add project name to folders", INavigatorPresentation.FLAG_ADD_FOLDER_PROJECT,
	    "Add project name to files", INavigatorPresentation.FLAG_ADD_FILE_ITEM_PROJECT,
	};

	/**
	 * Default is 16 | 32, so "Show files" and "Show DesignerProps" start checked; any saved
	 * "com.zaltenex.flags" value replaces this default.
	 */
	private int providerFlags = INavigatorPresentation.FLAGS_NORMAL;

	/**
	 * Assigned in createCommonViewerObject, so it stays null until super.createPartControl has
	 * run.
	 */
	private CommonViewerEx	viewer;
	/**
	 * Created before the viewer because FilteredCommonViewer receives it in its constructor;
	 * saveState reads its text back.
	 */
	private IzFilter		filter;
	private Composite		headerComposite;
	private ToolBar			toolBar;
	/**
	 * When true, each post-selection change is sent to a References view that is already open; no
	 * new view is opened.
	 */
	private boolean			syncWithReferences;

	/**
	 * Select and reveals Properties in the Navigator of the currently active
	 * page. returns false if Navigator could not be shown.
	 */
	public static boolean selectReveal(Object[] input)
	{
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();

		if (page != null)
		{
			// findView returns only a view that is already open, so a closed Navigator makes this
			// method return false rather than opening it.
			IViewPart view = page.findView(ID);

			if (view instanceof CommonNavigatorEx)
			{
				((CommonNavigatorEx) view).selectReveal(new StructuredSelection(input));
				return true;
			}
		}

		return false;
	}

	@Override
	public void init(IViewSite site) throws PartInitException
	{
		super.init(site);
	}

	@Override
	public void createPartControl(Composite parent)
	{
		ApplicationUI sgui = ApplicationUI.getInstance();
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 1;
		parent.setLayout(layout);

		{	// create a toolbar on top
			Composite compositeToolbar = new Composite(parent, SWT.NONE);
			compositeToolbar.setBackground(sgui.border);
			layout = new GridLayout(1, false);
			layout.marginHeight = 1;
			layout.marginWidth = 1;
			compositeToolbar.setLayout(layout);
			compositeToolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			// create header composite
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// Header height is one property row plus 6 pixels.
			gd.heightHint = sgui.cyProperty() + 6;

			headerComposite = new Composite(compositeToolbar, SWT.NONE);
			headerComposite.setBackground(sgui.widgetBackground);
			layout = new GridLayout(2, false);
			layout.horizontalSpacing = 4;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.marginLeft = 2;
			layout.marginRight = 1;
			headerComposite.setLayout(layout);
			headerComposite.setLayoutData(gd);

			// add filter field
			filter	= new IzFilter(headerComposite);
			gd		= new GridData(SWT.FILL, SWT.CENTER, true, true);
			filter.setLayoutData(gd);

			// A memento is present only when saved state exists, so a first open keeps the field
			// defaults.
			if (memento != null)
			{
				String filterText = memento.getString("com.zaltenex.filterText");
				if (filterText != null)
					filter.setText(filterText);

				// A missing key gives null, which maps to false.
				syncWithReferences = Boolean.TRUE.equals(memento.getBoolean("com.zaltenex.syncRef"));

				Integer flags = memento.getInteger("com.zaltenex.flags"); 
				if (flags != null)
					providerFlags = flags.intValue();
			}
		}

		{	// initialize the toolbar
			toolBar = new ToolBar(headerComposite, SWT.FLAT);
			GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, true);
			toolBar.setLayoutData(gd);

			PropEditorPart.addToolbarSeparator(toolBar);
			if (linkAction != null)
			{
				// Passing true opens or activates the References view before searching the current
				// selection.
				PropEditorPart.addToolbarPushButton(toolBar, "Open in References", sgui.getImage("references.gif"), menuEvent -> showReferences(true));
				PropEditorPart.addToolbarSeparator(toolBar);
			}

			ToolItem item = new ToolItem(toolBar, SWT.DROP_DOWN);
			item.setToolTipText("View");
			item.setImage(sgui.imageShow);

			DropdownSelectionListener listener = new DropdownSelectionListener(item, false);
			int index = 0;
			// A caption is followed by its Integer flag, so the index moves by two; a null moves
			// it by one and adds a separator. For example, the first three entries give a "Package
			// view" check item followed by a separator.
			while (index < viewOptions.length)
			{
				String caption = (String)viewOptions[index++];
				if (caption == null)
				{
					listener.addSeparator();
					continue;
				}

				int flag = (Integer)viewOptions[index++];
				// Each item's initial check state comes from the restored providerFlags, and the
				// lambda captures this iteration's flag.
				listener.add(caption, SWT.CHECK, event -> toggleViewOption(event, flag)).setSelection((providerFlags & flag) != 0);
			}

			PropEditorPart.addToolbarSeparator(toolBar);
			PropEditorPart.addToolbarPushButton(toolBar, "Expand all", sgui.imageExpandAll, menuEvent -> { SWTHelper.expandAll(getCommonViewer()); });
			PropEditorPart.addToolbarPushButton(toolBar, "Collapse all", sgui.imageCollapseAll, menuEvent -> { getCommonViewer().collapseAll(); });

			// Seven fixed items exist at this point; refreshToolBar inserts contributed items in
			// front of them and never removes these.
			fixedItemCount = toolBar.getItemCount();
		}

		super.createPartControl(parent); // creates viewer
		// the workbench's active focus control (Select All) is known only for tracked controls
		getSite().getService(IFocusService.class).addFocusTracker(viewer.getControl(), ID);

		if (linkAction != null)
			linkAction.setChecked(syncWithReferences);
		// Renders linkAction, which createCommonActionGroup added to toolBarManager during the
		// superclass call.
		refreshToolBar();

		setPartName("Explorer");
	}

	/**
	 * Reads the item's check state after the click and sets or clears that bit. With the default
	 * 16 | 32 = 48, unchecking "Show files" clears only its bit, then the whole mask is pushed to
	 * the viewer.
	 */
	private void toggleViewOption(Event event, int flag)
	{
		IzMenuItem item = IzMenuItem.fromEvent(event);
		// Events that do not resolve to an IzMenuItem are ignored.
		if (item != null)
		{
			if (item.getSelection())
				providerFlags |= flag;
			else
				providerFlags &= ~flag;

			item.setSelection((providerFlags & flag) != 0);

			viewer.setProviderFlags(providerFlags);
		}
	}

	/**
	 * Registered only during startup; it removes itself on the first license error, and dispose
	 * removes it if no error came.
	 */
	private ILicenseSystemError	licenseErrorListener;
	/**
	 * Never reset, and shared by every delayed setInput of this view. Failures raise it to 1 and
	 * 2, each rescheduling a retry; a third failure raises it to 3 and is logged.
	 */
	private int					retryCount; 

	@Override
	protected Object getInitialInput()
	{
		// The lambda passed to isStartingUp sets the page input through setInputDelayed; while
		// startup is in progress, a placeholder tree is shown instead.
		if (Startup.isStartingUp(() -> setInputDelayed(getSite().getPage().getInput())))
		{	// delay input event
			licenseErrorListener = (error) -> 
			{
				PropEditorPart.removeListener(licenseErrorListener);
				Image icon = ApplicationUI.getInstance().imageError;

				// Replaces the input with a two-level tree: a root and one child holding the error
				// message.
				ItemNavigatorPresentation ip = new ItemNavigatorPresentation("IIZI functions disabled", icon, null);
				ip.add(new ItemNavigatorPresentation(error.getMessage(), icon, ip));
				setInputDelayed(ip);
			}; 

			PropEditorPart.addListener(licenseErrorListener);

			Image icon = ApplicationUI.getInstance().imageIizi;
			ItemNavigatorPresentation ip = new ItemNavigatorPresentation("IIZI Starting up", icon, null);
			ip.add(new ItemNavigatorPresentation("Please wait while loading projects...", icon, ip));

			return ip;
		}

		return super.getInitialInput();
	}

	/**
	 * Set in dispose so delayed inputs arriving afterwards are dropped.
	 */
	private boolean disposed;

	private void setInputDelayed(Object input)
	{
		try
		{
			if (!disposed)
				getCommonViewer().setInput(input);
		}
		catch (Throwable e)
		{
			// Only InterruptedException is retried; any other failure is logged at once.
			if (e instanceof InterruptedException && ++retryCount < 3)
			{	// retry later on the UI thread
				Display.getDefault().asyncExec(() -> setInputDelayed(input));
				return;
			}

			ILog.SEVERE(CommonNavigatorEx.class, "Delayed setInput failed", e);
		}
	}

	/**
	 * A minimal toolbar manager that only collects contribution items; update re-renders them into
	 * the real toolbar when forced or when the manager is dirty.
	 */
	private class ToolBarRefresher extends ContributionManager implements IToolBarManager
	{
		public void update(boolean force)
		{
			if (force || isDirty())
				CommonNavigatorEx.this.refreshToolBar();
		}
	}

	private int fixedItemCount;

	/**
	 * Removes the contributed items at the front, then refills each contribution at a running
	 * index, which advances by however many items fill added. For example, with 8 items and
	 * fixedItemCount 7, the loop disposes only item 0.
	 */
	private void refreshToolBar()
	{
		// Redraw is suspended so the remove-and-refill does not flicker; finally restores it even
		// if a fill throws.
		headerComposite.setRedraw(false);
		try
		{
			int index = toolBar.getItemCount() - fixedItemCount;
			while (--index >= 0)
				toolBar.getItem(index).dispose();

			index = 0;
			for (IContributionItem item : toolBarManager.getItems())
			{
				int count = toolBar.getItemCount();
				item.fill(toolBar, index);
				index += toolBar.getItemCount() - count;
			}
		}
		finally
		{
			headerComposite.setRedraw(true);
		}
	}

    @Override
	protected CommonViewer createCommonViewerObject(Composite aParent)
    {
        // The superclass calls this from createPartControl, by which time filter exists.
        viewer = new FilteredCommonViewer(aParent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, filter);
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.addPostSelectionChangedListener(selectionListener);
		// The flags restored from the memento apply from the first render.
		viewer.setProviderFlags(providerFlags);
		ViewerToolTipSupport.enableFor(viewer);
        return viewer;
    }

	private final ToolBarRefresher	toolBarManager	= new ToolBarRefresher();
	private final ISelectionChangedListener selectionListener = new ISelectionChangedListener()
	{
		@Override
		public void selectionChanged(SelectionChangedEvent event)
		{
			if (syncWithReferences)
				showReferences(false);
		}
	};

	/**
	 * Gives linkAction its image and tooltip and adds it to toolBarManager, so it shows up in the
	 * header toolbar.
	 */
	@Override
	protected ActionGroup createCommonActionGroup()
	{
		if (linkAction != null)
		{
			ImageDescriptor link = ImageRegistry.getInstance().get("link_references.gif");
			linkAction.setImageDescriptor(link);
			linkAction.setHoverImageDescriptor(link);
			linkAction.setToolTipText("Link with References");
			toolBarManager.add(linkAction);
		}

		return new CommonNavigatorActionGroup(this, getCommonViewer(), getLinkHelperService());
	}

	/**
	 * As a check-box action, its checked state is already toggled when run executes; update(false)
	 * re-renders only if the manager is dirty.
	 */
	private final Action linkAction = new Action("Link with &References", IAction.AS_CHECK_BOX)
	{
		@Override
		public void run()
		{
			syncWithReferences = linkAction.isChecked();
			toolBarManager.update(false);
		}
	};

	 /**
	  * These keys must match the ones read in createPartControl.
	  */
	 @Override
	public void saveState(IMemento aMemento)
	{
		super.saveState(aMemento);
		aMemento.putString("com.zaltenex.filterText", filter.getText());
		aMemento.putBoolean("com.zaltenex.syncRef", syncWithReferences);
		aMemento.putInteger("com.zaltenex.flags", providerFlags);
	}

	/**
	 * A file changed in the explorer with no editor open registers itself with the workbench as a
	 * source of its own (FilePropSaveable); Save All saves such sources only along with a dirty part,
	 * so the explorer, where the files are changed, offers the dirty ones as its own.
	 */
	@Override
	public Saveable[] getSaveables()
	{
		ArrayList<Saveable> saveables = new ArrayList<>(Arrays.asList(super.getSaveables()));
		// The lifecycle service is cast to the internal SaveablesList to reach sources not tied to
		// a part; only dirty FilePropSaveable sources are added.
		for (ISaveablesSource source : ((SaveablesList) PlatformUI.getWorkbench().getService(ISaveablesLifecycleListener.class)).getNonPartSources())
			if (source instanceof FilePropSaveable saveable && saveable.isDirty())
				saveables.add(saveable);
		return saveables.toArray(new Saveable[saveables.size()]);
	}

	@Override
	protected void handleDoubleClick(DoubleClickEvent anEvent)
	{
		// Only when no Open handler is registered does it try to open the selected properties;
		// with an empty selection, or when doOpen returns false, the default handling runs.
		if (getViewSite().getActionBars().getGlobalActionHandler("org.eclipse.ui.navigator.Open") == null)
		{
			GProp[] props = Activator.getSelectedGProps(getCommonViewer().getSelection());
			if ((props.length > 0) && PropHelper.doOpen(true, props))
				return;
		}
		super.handleDoubleClick(anEvent);
	}

	/**
	 * With create true, showView opens or activates the view. Otherwise it looks only for an
	 * existing reference and returns null when the view is closed or not yet instantiated.
	 */
	private ReferencesView getReferencesView(boolean create)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();

		if (create)
		{
			try
			{
				IViewPart view = page.showView(ReferencesView.ID);
				return view instanceof ReferencesView ? (ReferencesView) view : null;
			}
			catch (PartInitException e)
			{
				ILog.SEVERE(CommonNavigatorEx.class, "Failed opening References view", e);
				return null;
			}
		}

		IViewReference ref = page.findViewReference(ReferencesView.ID);
		if (ref != null)
		{
			// create is always false on this path, so a view reference that was never restored
			// yields null.
			IViewPart view = ref.getView(create);
			return view instanceof ReferencesView ? (ReferencesView) view : null;
		}
		
		return null;
	}

	/**
	 * Looks up the References view and, if one is available, searches the Navigator's current
	 * selection.
	 */
	private void showReferences(boolean createView)
	{
		ReferencesView view = getReferencesView(createView);
		if (view != null)
			view.findReferences(getCommonViewer().getSelection());
	}

	@Override
	public void dispose()
	{
		// The listener is still registered only if startup ended without a license error.
		if (licenseErrorListener != null)
		{
			PropEditorPart.removeListener(licenseErrorListener);
		}
		// Set before super.dispose so pending asyncExec retries see it and skip setInput.
		disposed = true;
		super.dispose();
	}
}
