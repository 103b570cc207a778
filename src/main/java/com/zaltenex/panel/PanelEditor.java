package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.comm.PanelEditorTransactionProcessor;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IzFilter;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.api.AnnotationType;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	/**
	 * Menu or toolbar action that aligns the currently selected components using one fixed align
	 * mode.
	 */
	private class AlignAction extends PartAction {
		private final int alignMode;

		private AlignAction(String text, String iconId, int alignMode, int accelerator) {
			// The final argument 2 is passed through to PartAction unchanged;
			// ArrangeComponentsAction uses the constructor without it.
			super(PanelEditor.this, text, PanelEditor.this.ir.get(iconId), 2);
			this.alignMode = alignMode;
			setAccelerator(accelerator);
		}

		@Override
		public void run() {
			// The selection is read when the action runs, not when it is built, so the action
			// always uses the current selection and grid mode.
			PanelEditor.this.alignComponents(true, this.alignMode, PanelEditor.this.getSelectedComponents(PanelEditor.this.gridMode, true));
		}
	}

	/**
	 * Action that aligns the bounds of the selection using one fixed alignment value.
	 */
	private class ArrangeComponentsAction extends PartAction {
		private final int alignment;

		private ArrangeComponentsAction(String text, String imageId, int alignment, int accelerator) {
			super(PanelEditor.this, text, PanelEditor.this.ir.get(imageId));
			setAccelerator(accelerator);
			this.alignment = alignment;
		}

		@Override
		public void run() {
			PanelEditor.this.alignBounds(true, this.alignment);
		}
	}

	private static final boolean debugEnabled;

	public static final String ID;

	private static final boolean debugEnabled2;

	private static AddComponentAction sharedHelper;

	private static String browserUserAgent;

	UIPanelBase panel;
	
	LocaleInfo locale;
	
	Browser browser;

	PropCnr panelProps;

	Composite canvasComposite;

	private PropertyEditor propertyEditor;

	private String pendingName;

	private FilteredCommonViewer treeViewer;

	private IzFilter componentFilter;

	IzMenu contextMenu;

	private IzMenu secondaryMenu;

	private Object[] clipboardItems;

	private Label stateLabel;

	private Button disconnectButton;

	private Button pauseButton;

	private ClientSideEditor activeEditor;

	private ClientSideEditor pendingClientEditor;

	private IzMenuItem inputOutputItem;

	boolean inputOutputMode;
	
	private final ArrayList<ViewTransactionCommListener> connectionListeners = new ArrayList<ViewTransactionCommListener>();

	private final ArrayList<UIComp> selectedComps = new ArrayList<>();

	private ToolItem absoluteToolItem;

	private PartAction absoluteAction;

	private PartAction absoluteMoveAction;

	private PartAction copyAction;

	private PartAction absoluteResetAction;

	private PartAction absoluteOptionAction;
	
	private ToolItem deviceToolItem;

	private PartAction gridShowAction;

	private PartAction gridClearAction;

	private PartAction gridMergeAction;

	private PartAction alignLeftAction3;

	private PartAction deleteRowAction;

	private PartAction deleteColumnAction;

	private PartAction bottomAction;

	private PartAction centerAction;
	
	private PartAction alignTopAction2;

	private PartAction alignBottomAction2;

	private PartAction distributeAction;

	private PartAction gridColorAction;
	
	private PartAction gridPreviewAction;
	
	private PartAction deleteAction;

	private PartAction gridEnableAction;

	private IzMenuItem gridSizeItem;

	private IzMenuItem copyMenuItem;

	private boolean gridMode;

	/**
	 * Starts at 2; its meaning depends on how the drop code reads it.
	 */
	private int dropMode = 2;

	private ToolItem gridDropItem;

	/**
	 * Holds exactly five grid insert menu items.
	 */
	private IzMenuItem[] gridInsertItems = new IzMenuItem[5];

	private DropdownSelectionListener gridInsertDropdown;

	/**
	 * The canvas zoom level
	 */
	int zoomLevel = 100;

	private PartAction alignCenterAction2;

	private PartAction alignMiddleAction3;

	private PartAction distributeHAction;

	private PartAction autoHideScrollbarsAction;

	private PartAction pauseAction;

	private PartAction layoutAction;

	private PartAction externalizeTextsAction;

	private boolean includeStyles;

	private FlatToolbarButton includeStylesButton;

	private static GSimpleDevice clientDevice;

	private GSimpleDevice currentDevice;

	private ToolItem deviceItem;

	private ToolItem gridToolItem;

	private ToolItem castItem;

	private IzMenuItem castAllItem;

	private boolean mobileMode;

	private static String defaultDesktopName;

	private static String defaultDesktopTheme;

	/**
	 * Initialized from static fields when the instance is created, so these start as null unless
	 * the statics were set earlier.
	 */
	private String desktopTheme = defaultDesktopName;

	private String mobileTheme = defaultDesktopTheme;

	/**
	 * Theme type menu items
	 */
	private final HashMap<UIThemes.Name, IzMenuItem> themeItems = new HashMap<>();

	private ToolItem themeItem;

	private IzMenuItem darkThemeItem;

	private IzMenuItem chromeItem;

	private IzMenuItem chromeCanaryItem;

	private IzMenuItem edgeItem;

	private IzMenuItem customThemeItem;
	
	private IzMenuItem operaItem;
	
	private IzMenuItem exportThemeItem;
	
	private static boolean browsersDetected;
	
	private static String chromePath;
	
	private static String chromeCanaryPath;
	
	private static String edgePath;
	
	private static String firefoxPath;
	
	private static String operaPath;
	
	private static String safariPath;
	
	private ToolItem languageToolItem;

	private String languageCode;

	private ToolItem containerLayoutToolItem;

	private PartAction importAction;

	private PartAction alignTopAction;

	private PartAction extraAction2;

	private PartAction alignLeftAction;

	private PartAction extraAction4;

	private PartAction alignRightAction;

	private PartAction extraAction6;

	private PartAction extraAction7;

	private static AnnotationType[] annotationTypes;

	private static AnnotationType[] legacyAnnotationTypes;

	private PartAction[] contextActions;

	private PartAction[] panelAnnotationActions;

	private boolean fullPathEnabled;

	private static final IELayoutMgrDND<?>[] layoutManagers;

	/**
	 * Layout menu items
	 */
	private final HashMap<IELayoutMgrDND<?>, IzMenuItem> layoutMenuItems = new HashMap<>();

	private static final IEUIContainer[] containerTypes;

	private static final IEUIComp[] desktopComponents;

	private static final IEUIComp[] mobileComponents;

	private ToolItem deviceToolItem2;

	private IzSubMenu alignSubMenu;

	private IzSubMenu alignComponentsSubMenu;
	
	private IzSubMenu containerMenu;

	/**
	 * These arrays are sized from the static component and container tables, so those tables must
	 * be filled before any editor is constructed.
	 */
	private final Object[] mobileComponentItems = new Object[mobileComponents.length];

	private final Object[] componentValues = new Object[desktopComponents.length];

	private final Object[] containerItems = new Object[containerTypes.length];

	private final ArrayList<AddComponentAction> componentActions = new ArrayList<>();

	/**
	 * Shared by all editor instances and filled in a static initializer; each editor's
	 * castMenuItems map is keyed by these listeners.
	 */
	private final ArrayList<AddComponentAction> componentMenuActions = new ArrayList<>();

	private IEUICompBase component;

	private Label componentImageLabel;

	private Label componentNameLabel;

	private PropCnr draggedCnr;

	private static final Transfer[] dragTransfers;

	/**
	 * Drag listener
	 */
	private final DragSourceHandler dragListener = new DragSourceHandler();


	private GThemes themes;

	private boolean busy;

	private int pendingCount;

	private ProgressListener loadProgressListener;

	private boolean browserStarted;

	private int browserLoadAttempt;

	private int lastY;

	private PropCnr[] lastSelectedCnrs;

	private boolean autoLayout;
	
	/**
	 * The timestamps go with the cached marked and selected component lists and decide when those
	 * lists must be rebuilt.
	 */
	private long cachedMarkedTime;

	private long cachedSelectionTime;

	private List<UIComp> cachedMarkedList;

	private List<UIComp> cachedSelectionList;

	/**
	 * Starts at -1, a value the state flags do not otherwise use, so the first state change is
	 * always seen as different.
	 */
	private int mobileState = -1;

	/**
	 * Property change events are forwarded to onPropertyChanged through one stable listener
	 * instance, so the same object can later be removed.
	 */
	private final EventListener eventListener = (evt) -> onPropertyChanged(evt);

	private final PanelEditorTransactionProcessor transactionProcessor = new PanelEditorTransactionProcessor() {
		@Override
		public UIPanelBase getEditedPanel() {
			return panel; 
		}

		@Override
		public boolean canAcceptExternalBrowserEditor() {
			// An external browser editor is accepted only while no client-side editor is pending
			// registration.
			return unregister() == null; 
		}

		@Override
		public String getEditedPanelDisplayName() {
			return filePropCnr != null ? filePropCnr.getReferencePropName() : null;
		}

		// Falls back to the resource string "editor=0" when no pending name has been set.
		@Override
		public String getPanelResource() {
			String s = pendingName;
			return s != null ? s : "editor=0";
		}

		@Override
		public ITransactionProcessor getViewOnlyConnectionListener() {
			// A view-only listener is created only once the editor has a file property container;
			// otherwise null is returned.
			return filePropCnr != null ? new ViewTransactionCommListener( PanelEditor.this, panel ) : null;
		}

		// If a client-side editor is still pending, the new session is disposed instead of being
		// attached. Otherwise this editor creates and initializes its own client-side editor and
		// refreshes the state display.
		public void onConnection(SessionTransMgr session) {
			ClientSideEditor pendingEditor = unregister();
			if( pendingEditor != null )
				session.dispose( true );
			else {
				activeEditor = new ClientSideEditor( PanelEditor.this, session, true );
				activeEditor.setInitialized();
				updateState();
			}
		}

		// Transactions reach the pending client-side editor through syncExec, so they run on the
		// SWT display thread and the session thread blocks until each one is handled. Without a
		// pending editor the transaction is dropped.
		public void processTransaction(SessionTransMgr session, ReadTransaction transaction) {
			ClientSideEditor pendingEditor = unregister();
			if( pendingEditor != null )
				Display.getDefault().syncExec( () -> pendingEditor.handleTransaction( transaction ) );
		}

		public void onPause(SessionTransMgr session) {
			updateState();
		}

		// A pending client-side editor is moved to the reconnected session before the state
		// display is refreshed.
		public void onReconnected(SessionTransMgr session) {
			ClientSideEditor pendingEditor = unregister();
			if( pendingEditor != null )
				pendingEditor.setSessionTransMgr( session );
			updateState();
		}

		// Disposing the session re-runs initialization so the editor returns to its starting
		// state.
		public void onDisposed(SessionTransMgr session) {
			runInit();
		}
	};

	ToolItem boundsAlignTool;

	IzMenuItem distributeMenuItem;

	private PartAction alignLeftAction2;

	private PartAction alignCenterAction;

	private PartAction alignEndAction;

	private PartAction alignMiddleAction;

	private PartAction alignMiddleAction2;

	private PartAction alignBottomAction;

	private PartAction alignSpacingAction;

	private PartAction alignHeightAction;

	private PartAction removePaddingAction;

	private PartAction distributeHorizontalAction;

	private PartAction distributeVerticalAction;
	
	private static final Object[] alignmentLabels;

	private static final Object[] alignmentFlagTable;

	private ToolItem horizontalAlignTool;

	private ToolItem filterToolItem;

	private final IzMenuItem[] horizontalAlignItems = new IzMenuItem[4];

	private final IzMenuItem[] pinnedMenuItems = new IzMenuItem[4];

	private PartAction alignComponentLeftAction;

	private PartAction alignComponentCenterAction;

	private PartAction alignComponentRightAction;

	private PartAction alignComponentFillAction;

	private PartAction alignComponentTopAction;

	private PartAction alignComponentMiddleAction;

	private PartAction alignComponentBottomAction;

	private PartAction alignComponentVFillAction;

	private PartAction pasteOverAction;

	private PartAction duplicateAction;

	private PartAction paddingAction;

	private PartAction anchorAction;

	private PartAction dockAction;

	private PartAction pathContainersAction;

	private final static ArrayList<ViewTransactionCommListener> allListeners;

	/**
	 * The cast menu items
	 */
	private final HashMap<ViewTransactionCommListener, IzMenuItem> castMenuItems = new HashMap<>();

	/**
	 * Casts the panel to every listener showing another panel and reports the failures.
	 */
	private Listener castAllListener = (evt) -> {
		int errors = 0;
		ArrayList<String> messages = new ArrayList<>();

		// Casting skips any listener that already shows this exact panel instance, so only devices
		// showing another panel get refreshed.
		for( ViewTransactionCommListener l : getViewTransactionListeners() ) {
			if( l.getPanelBase() == panel )
				continue;
			// A false return counts as a failure; the listener's status text names the device in
			// the report, falling back to a fixed label when it is null.
			if( !l.refreshFromEditor( PanelEditor.this ) ) {
				String name = l.getStatusText();
				messages.add( name != null ? name : "Unknown device" );
				errors += 1;
			}
		}

		// The message box appears only when at least one cast failed, so a fully successful cast
		// gives no feedback. With three failures the first line ends in "to 3 devices." and each
		// failure follows on its own " - " line.
		if( errors > 0 ) {
			// Show a message box containing all error messages
			StringBuilder b = new StringBuilder( "Failed casting panel " )
				.append( panel.getReferencePropName() )
				.append( errors > 1 ? " to " + errors + " devices." : " to device." );
			for( String message : messages )
				b.append( "\n - " ).append( message );

			Activator.messageBox(
				getShell(), "Cast to All Devices", b.toString(), SWT.ICON_ERROR | SWT.OK
			);
		}
	};
}
