package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Preference;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.comm.PanelEditorTransactionProcessor;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EBorderLayout;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EMUIHeading;
import com.zaltenex.panel.prop.EMUISwitch;
import com.zaltenex.panel.prop.EMUITabBar;
import com.zaltenex.panel.prop.EUIAccordion;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUICalendar;
import com.zaltenex.panel.prop.EUICheckBox;
import com.zaltenex.panel.prop.EUICheckedMenuItem;
import com.zaltenex.panel.prop.EUIComboBox;
import com.zaltenex.panel.prop.EUIContainer;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.panel.prop.EUIDateTime;
import com.zaltenex.panel.prop.EUIGauge;
import com.zaltenex.panel.prop.EUIImage2;
import com.zaltenex.panel.prop.EUIImage;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIMedia;
import com.zaltenex.panel.prop.EUIMenu;
import com.zaltenex.panel.prop.EUIMenuBar;
import com.zaltenex.panel.prop.EUIMenuItem;
import com.zaltenex.panel.prop.EUIMenuSeparator;
import com.zaltenex.panel.prop.EUIOutput;
import com.zaltenex.panel.prop.EUIPanelPart;
import com.zaltenex.panel.prop.EUIPanelPartCnr;
import com.zaltenex.panel.prop.EUIProgress;
import com.zaltenex.panel.prop.EUIRadioButton;
import com.zaltenex.panel.prop.EUIRadioMenuItem;
import com.zaltenex.panel.prop.EUISlider;
import com.zaltenex.panel.prop.EUISpinner;
import com.zaltenex.panel.prop.EUISwapContainer;
import com.zaltenex.panel.prop.EUITabContainer;
import com.zaltenex.panel.prop.EUIText;
import com.zaltenex.panel.prop.EUITextArea;
import com.zaltenex.panel.prop.EUITitlePane;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.IEUIPanel;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.panel.prop.calendar.ECalendarEvent;
import com.zaltenex.panel.prop.calendar.EUICalendarList;
import com.zaltenex.panel.prop.chart.EUIChart;
import com.zaltenex.panel.prop.map.EMapMarkerProp;
import com.zaltenex.panel.prop.map.EMapMarkers;
import com.zaltenex.panel.prop.map.EUIMap;
import com.zaltenex.panel.prop.mlist.EMLGroup;
import com.zaltenex.panel.prop.mlist.EMLItemProp;
import com.zaltenex.panel.prop.mlist.EMList;
import com.zaltenex.panel.prop.table.EUITable;
import com.zaltenex.panel.prop.table.EUITableColumn;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.editor.ReferencePropEditor;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.ExternalizeTextsDialog;
import com.zaltenex.text.NewTextTableWizard;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.api.AnnotationType;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.Styles;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.AbstractUIAction;
import com.galvedor.prop.ui.ILayoutDataAlignX;
import com.galvedor.prop.ui.ILayoutDataAlignY;
import com.galvedor.prop.ui.IUIComp;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.DeviceProp;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.ui.mlist.MLItemType;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import com.galvedor.swt.SWTHelper;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import swing2swt.layout.FlowLayout;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	/**
	 * Menu and toolbar action that sets the in-cell alignment of the selected components through
	 * alignComponents; alignMode is one of the negative codes from alignmentFlagTable, such as -44
	 * for horizontal center.
	 */
	private class AlignAction extends PartAction {
		private final int alignMode;

		private AlignAction(String text, String iconId, int alignMode, int accelerator) {
			// The final argument IAction.AS_CHECK_BOX is passed through to PartAction unchanged;
			// ArrangeComponentsAction uses the constructor without it.
			super(PanelEditor.this, text, PanelEditor.this.ir.get(iconId), IAction.AS_CHECK_BOX);
			this.alignMode = alignMode;
			setAccelerator(accelerator);
		}

		@Override
		public void run() {
			// The selection list is passed in, so the sign of alignMode plays no part in how the
			// components are gathered; only its absolute value is looked up in the flag table. The
			// second argument true lets the 500 ms selection cache be reused.
			PanelEditor.this.alignComponents(true, this.alignMode, PanelEditor.this.getSelectedComponents(PanelEditor.this.gridMode, true));
		}
	}

	/**
	 * Menu and toolbar action that aligns the bounds of the selected components to the first one
	 * through alignBounds; alignment is a negative code from alignmentLabels, for example -6 for
	 * right.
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
			// Passes the negative code, so alignBounds collects the marked components only when
			// gridMode is true and otherwise uses the tree selection.
			PanelEditor.this.alignBounds(true, this.alignment);
		}
	}
	  /**
	   * Both parts must hold: development mode and the com.galvedor.browser.Dev system property set
	   * exactly to "true".
	   */
	  private static final boolean debugEnabled = SystemConfig.isDevelopmentMode && "true".equals(System.getProperty("com.galvedor.browser.Dev"));
	  /**
	   * The editor id is the fully qualified class name, so anything that opens this editor by id
	   * must use that same string.
	   */
	  public static final String ID = PanelEditor.class.getName();
	  /**
	   * Read once when the class loads. When true, createEditorComposite builds the link page
	   * instead of an embedded browser, refresh only asks a connected client to reload, and
	   * waitForClientSideEditor returns at once.
	   */
	  private static final boolean externalBrowser = Boolean.parseBoolean(System.getProperty("com.zaltenex.externalBrowser"));

	/**
	 * Static and shared by all editors; when non-null, restoreSelectedComponent picks it before
	 * the saved preference and the first component action.
	 */
	private static AddComponentAction sharedHelper;

	/**
	 * Shared by all editors, so the user-agent INFO line is written only when a browser reports an
	 * agent different from the last one logged.
	 */
	private static String browserUserAgent;

	/**
	 * Set in initEditor before any widget exists; almost every other method reads it without a
	 * null check.
	 */
	UIPanelBase panel;
	
	LocaleInfo locale;
	
	/**
	 * Stays null when SWTHelper could not create a browser or when externalBrowser is set;
	 * startBrowser, loadUrl and the cache-clearing item all check it.
	 */
	Browser browser;

	/**
	 * Designer parameters from the Preference singleton, not from the panel. They hold the grid
	 * insert style, grid size mode, empty-cell display, selection options and mouse options;
	 * eventListener keeps the menus in step when they change.
	 */
	PropCnr panelProps;

	/**
	 * Either the Browser, the failure composite returned by SWTHelper, or the link page; the
	 * canvas context menu is attached to it.
	 */
	Composite canvasComposite;

	private PropertyEditor propertyEditor;

	/**
	 * Token returned when transactionProcessor is registered with WebSocketServer. Null means
	 * registration failed: the link page then shows a failure message, startBrowser shows an error
	 * page instead of loading a URL, and dispose skips unregistering.
	 */
	private String panelResource;

	private FilteredCommonViewer treeViewer;

	private IzFilter componentFilter;

	IzMenu contextMenu;

	private IzMenu secondaryMenu;

	/**
	 * The same item list is added to the canvas menu and to the structure tree menu, so both menus
	 * offer the same entries.
	 */
	private Object[] contextMenuItems;

	private Label stateLabel;

	private Button disconnectButton;

	private Button pauseButton;

	/**
	 * The editor that receives selection, zoom, theme and locale messages. It is only set by
	 * onConnection, by the EclipseSend and EclipseStarted callbacks, or by the page-load listener
	 * in startBrowser.
	 */
	private ClientSideEditor activeEditor;

	/**
	 * Created by each startBrowser call and promoted to activeEditor once the page calls
	 * EclipseSend or EclipseStarted or finishes loading.
	 */
	private ClientSideEditor pendingClientEditor;

	private IzMenuItem inputOutputItem;

	/**
	 * Mirrors the client.view.inputOutput preference; it is read at toolbar creation and rewritten
	 * whenever the check item is toggled.
	 */
	boolean inputOutputMode;
	
	/**
	 * Listeners for connections to this editor; every access synchronizes on the list itself,
	 * because they are added and removed from communication threads.
	 */
	private final ArrayList<ViewTransactionCommListener> connectionListeners = new ArrayList<ViewTransactionCommListener>();

	/**
	 * Components currently marked in the client designer. They are the source for alignment, grid
	 * and absolute actions while gridMode is true, and they are filled by restoreMarks,
	 * dropComponents and tree selection changes.
	 */
	private final ArrayList<UIComp> selectedComps = new ArrayList<>();

	private ToolItem absoluteToolItem;

	private ToolItem gridLayoutToolItem;

	private PartAction insertRowBeforeAction;

	private PartAction insertRowAfterAction;

	private PartAction insertColumnBeforeAction;

	private PartAction insertColumnAfterAction;

	private PartAction deleteRowAction;

	private PartAction deleteColumnAction;

	private PartAction clearCellsAction;

	private PartAction extendOverwriteHorzAction;
	
	private PartAction extendOverwriteVertAction;

	private PartAction extendInsertHorzAction;

	private PartAction extendInsertVertAction;

	private PartAction shrinkHorzAction;
	
	private PartAction shrinkVertAction;
	
	private PartAction shrinkCompactVertAction;

	private IzMenuItem gridSizeItem;

	private IzMenuItem emptyCellsItem;

	/**
	 * True after the client marked components (restoreMarks) or after a drop (dropComponents); set
	 * back to false when the tree selection changes or no client editor exists.
	 */
	private boolean gridMode;

	/**
	 * Index 0 to 4 of the grid drop style, matching the slots of gridInsertItems; 2 is horizontal
	 * overwrite. createEditorComposite replaces it with the stored gridInsertControlsStyle value.
	 */
	private int dropMode = 2;

	private ToolItem gridDropItem;

	/**
	 * Five radio items indexed by drop mode; addGridStyleItem fills each slot with the mode passed
	 * to it.
	 */
	private IzMenuItem[] gridInsertItems = new IzMenuItem[5];

	private DropdownSelectionListener gridInsertDropdown;

	/**
	 * The canvas zoom level
	 */
	int zoomLevel = 100;

	private PartAction dragDropEnabledAction;

	private PartAction moveLockedToContainerAction;

	private PartAction absoluteResponsiveAction;

	private PartAction autoHideScrollbarsAction;

	private PartAction pauseAction;

	private PartAction layoutAction;

	private PartAction externalizeTextsAction;

	/**
	 * When false, the tree filter built in createStructurePanel hides the EditorStyles nodes; the
	 * value is loaded from and saved to the panel.editor.includeStyles preference.
	 */
	private boolean includeStyles;

	private FlatToolbarButton includeStylesButton;

	/**
	 * Device shared by all editors; loadClientDeviceSettings loads it once from the client.device
	 * preference, and applyDevice replaces it.
	 */
	private static GSimpleDevice clientDevice;

	private GSimpleDevice currentDevice;

	private ToolItem deviceItem;

	private ToolItem gridToolItem;

	private ToolItem castItem;

	private IzMenuItem castAllItem;

	/**
	 * Recomputed from panel.isMobileType() in updateThemes and updateStatesEx; it chooses the
	 * component list, the component images, device filtering and the theme rules.
	 */
	private boolean mobileMode;

	/**
	 * Initialized from static fields when the instance is created, so these start as the built-in
	 * default theme names unless the statics were set earlier.
	 */
	private String desktopTheme = desktopThemeName;

	/**
	 * An empty string stands for the "(None)" mobile theme; getThemes sends it as the part after
	 * the comma.
	 */
	private String mobileTheme = mobileThemeName;

	/**
	 * Theme type menu items
	 */
	private final HashMap<UIThemes.Name, IzMenuItem> themeItems = new HashMap<>();

	private ToolItem themeItem;

	/**
	 * The "(None)" radio item, kept outside themeItems so loops over themeItems never touch it.
	 */
	private IzMenuItem noMobileThemeItem;

	private IzMenuItem chromeItem;

	private IzMenuItem chromeCanaryItem;

	private IzMenuItem edgeItem;

	private IzMenuItem customThemeItem;
	
	private IzMenuItem operaItem;
	
	private IzMenuItem exportThemeItem;
	
	/**
	 * Static, so the file-system probes in detectBrowsers run once per JVM; a browser installed
	 * later is not found until restart.
	 */
	private static boolean browsersDetected;
	
	/**
	 * On Windows these fields hold canonical executable paths; on macOS they hold application
	 * names for "open -a"; null means not found, and null paths leave out the matching menu items
	 * and buttons.
	 */
	private static String chromePath;
	
	private static String chromeCanaryPath;
	
	private static String edgePath;
	
	private static String firefoxPath;
	
	private static String operaPath;
	
	private static String safariPath;
	
	private ToolItem languageToolItem;

	/**
	 * Null means editing in the default text table; otherwise the language code of a derived text
	 * table, also stored in the panel's editor properties.
	 */
	private String languageCode;

	private ToolItem containerLayoutToolItem;

	private PartAction showInContainerAction;

	private PartAction alignTopAction;

	private PartAction showVirtualSpaceAction;

	private PartAction showVSComponentAction;

	private PartAction alignLeftAction;

	private PartAction showVSFocusActionAction;

	private PartAction showVSActionAction;

	private PartAction alignRightAction;

	private PartAction showVSFieldAction;

	private PartAction showVSTableAction;

	private PartAction showVSTableColumnAction;

	/**
	 * Parallel to vsAnnotationTypes: slot 0 opens the connected class and the other slots open
	 * event methods; updateGeneralActions enables each slot by the type at the same index.
	 */
	private PartAction[] vsAnnotationActions;

	private PartAction[] panelAnnotationActions;

	/**
	 * Result of the last copySelectionNames call, kept so performCopyFullPath can refuse without
	 * checking the selection again.
	 */
	private boolean fullPathEnabled;
	  /**
	   * Prototype layout managers offered in the container layout menu; assignLayout clones them,
	   * so the shared instances are never attached to a container.
	   */
	  private static final IELayoutMgrDND<?>[] layoutManagers = 
	  {
		  new EAbsoluteLayout(Atom.LAYOUT_MANAGER),
		  new EBorderLayout(Atom.LAYOUT_MANAGER),
		  new EFlexLayout(Atom.LAYOUT_MANAGER),
		  createDefaultGridLayout()
	  };

	/**
	 * Layout menu items
	 */
	private final HashMap<IELayoutMgrDND<?>, IzMenuItem> layoutMenuItems = new HashMap<>();

	  /**
	   * Null entries become separators. Development mode adds EUITitlePane and EUICalendarList;
	   * containerItems is sized and indexed to match this array.
	   */
	  private static final IEUIContainer[] containerTypes = SystemConfig.isDevelopmentMode ?
	    new IEUIContainer[] {
	      new EUIContainer(),
	      new EUITitlePane(),
	      null,
	      new EUISwapContainer(),
	      new EUITabContainer(),
	      new EUIAccordion(),
	      null,
	      new EMUITabBar(),
	      new EMUIHeading(),
	      null,
	      new EMList(),
	      new EMLGroup(),
	      new EUITable(),
	      null,
	      new EUICalendarList(),
	      new EUIMap(),
	      new EMapMarkers(),
	      null,
	      new EUIMenuBar(),
	      new EUIContextMenu(),
	      new EUIMenu(),
	      null,
	      new EUIPanelPartCnr()
	    } 
	  : 
	    new IEUIContainer[] {
	      new EUIContainer(),
	      null,
	      new EUISwapContainer(),
	      new EUITabContainer(),
	      new EUIAccordion(),
	      null,
	      new EMUITabBar(),
	      new EMUIHeading(),
	      null,
	      new EMList(),
	      new EMLGroup(),
	      new EUITable(),
	      null,
	      new EUIMap(),
	      new EMapMarkers(),
	      null,
	      new EUIMenuBar(),
	      new EUIContextMenu(),
	      new EUIMenu(),
	      null,
	      new EUIPanelPartCnr()
	    };

	  /**
	   * Desktop palette with null entries as separators; development mode adds ECalendarEvent, and
	   * desktopComponentItems follows the same indexes.
	   */
	  private static final IEUIComp[] desktopComponents = SystemConfig.isDevelopmentMode ? 
	    new IEUIComp[] {
	      new EUILabel(),
	      new EUIOutput(),
	      null,
	      new EUIText(),
	      new EUITextArea(),
	      new EUISpinner(),
	      new EUIDateTime(),
	      new EUIComboBox(),
	      null,
	      new EUIButton(),
	      new EUICheckBox(),
	      new EUIRadioButton(),
	      null,
	      new EUITableColumn(),
	      null,
	      new EUICalendar(),
	      new EUIGauge(),
	      new EUIProgress(),
	      new EUISlider(),
	      null,
	      new EUIImage(),
	      new EUIImage2(),
	      new EUIMedia(),
	      new EUIChart(),
	      null,
	      new ECalendarEvent(),
	      new EMapMarkerProp(),
	      null,
	      new EUIMenuItem(),
	      new EUICheckedMenuItem(),
	      new EUIRadioMenuItem(),
	      new EUIMenuSeparator()
	    } : 
	    new IEUIComp[] {
	      new EUILabel(),
	      new EUIOutput(),
	      null,
	      new EUIText(),
	      new EUITextArea(),
	      new EUISpinner(),
	      new EUIDateTime(),
	      new EUIComboBox(),
	      null,
	      new EUIButton(),
	      new EUICheckBox(),
	      new EUIRadioButton(),
	      null,
	      new EUITableColumn(),
	      null,
	      new EUICalendar(),
	      new EUIGauge(),
	      new EUIProgress(),
	      new EUISlider(),
	      null,
	      new EUIImage(),
	      new EUIImage2(),
	      new EUIMedia(),
	      new EUIChart(),
	      null,
	      new EMapMarkerProp(),
	      null,
	      new EUIMenuItem(),
	      new EUICheckedMenuItem(),
	      new EUIRadioMenuItem(),
	      new EUIMenuSeparator()
	    };

	  /**
	   * Mobile palette, including the EMLItemProp variants for each list item type; development
	   * mode adds ECalendarEvent before EMapMarkerProp.
	   */
	  private static final IEUIComp[] mobileComponents = SystemConfig.isDevelopmentMode ? 
	    new IEUIComp[] {
	      new EUILabel(),
	      new EUIOutput(),
	      null,
	      new EUIText(),
	      new EUITextArea(),
	      new EUISpinner(),
	      new EUIDateTime(),
	      new EUIComboBox(),
	      null,
	      new EUIButton(),
	      new EUICheckBox(),
	      new EMUISwitch(),
	      new EUIRadioButton(),
	      null,
	      new EMLItemProp(),
	      new EMLItemProp(MLItemType.CHECKBOX),
	      new EMLItemProp(MLItemType.SWITCH),
	      new EMLItemProp(MLItemType.RADIO_BUTTON),
	      null,
	      new EMLItemProp(MLItemType.TEXT_ENTRY),
	      new EMLItemProp(MLItemType.COMBOBOX),
	      new EMLItemProp(MLItemType.DATE_TIME),
	      null,
	      new EMLItemProp(MLItemType.SLIDER),
	      null,
	      new EUITableColumn(),
	      null,
	      new EUICalendar(),
	      new EUIGauge(),
	      new EUIProgress(),
	      new EUISlider(),
	      null,
	      new EUIImage(),
	      new EUIImage2(),
	      new EUIMedia(),
	      new EUIChart(),
	      null,
	      new ECalendarEvent(),
	      new EMapMarkerProp()
	    } :
	    new IEUIComp[] {
	      new EUILabel(),
	      new EUIOutput(),
	      null,
	      new EUIText(),
	      new EUITextArea(),
	      new EUISpinner(),
	      new EUIDateTime(),
	      new EUIComboBox(),
	      null,
	      new EUIButton(),
	      new EUICheckBox(),
	      new EMUISwitch(),
	      new EUIRadioButton(),
	      null,
	      new EMLItemProp(),
	      new EMLItemProp(MLItemType.CHECKBOX),
	      new EMLItemProp(MLItemType.SWITCH),
	      new EMLItemProp(MLItemType.RADIO_BUTTON),
	      null,
	      new EMLItemProp(MLItemType.TEXT_ENTRY),
	      new EMLItemProp(MLItemType.COMBOBOX),
	      new EMLItemProp(MLItemType.DATE_TIME),
	      null,
	      new EMLItemProp(MLItemType.SLIDER),
	      null,
	      new EUITableColumn(),
	      null,
	      new EUICalendar(),
	      new EUIGauge(),
	      new EUIProgress(),
	      new EUISlider(),
	      null,
	      new EUIImage(),
	      new EUIImage2(),
	      new EUIMedia(),
	      new EUIChart(),
	      null,
	      new EMapMarkerProp()
	    };

	private ToolItem componentsToolItem;

	/**
	 * Parallel to the palette arrays: createComponentAction writes the select action at the
	 * palette index, and the slots at separator positions stay null.
	 */
	private final Object[] mobileComponentItems = new Object[mobileComponents.length];

	private final Object[] desktopComponentItems = new Object[desktopComponents.length];

	private final Object[] containerItems = new Object[containerTypes.length];

	/**
	 * Add actions whose enabled state follows the current target; restoreSelectedComponent also
	 * looks up the saved action id here.
	 */
	private final ArrayList<AddComponentAction> componentActions = new ArrayList<>();

	/**
	 * Select actions shown in the component and container dropdowns; running one changes the
	 * chosen component rather than adding it.
	 */
	private final ArrayList<AddComponentAction> componentMenuActions = new ArrayList<>();

	/**
	 * The component or container prototype chosen in the dropdowns and shown in the two labels;
	 * copy, drag and default editing all start from a clone of it.
	 */
	private IEUICompBase component;

	private Label componentImageLabel;

	private Label componentNameLabel;

	/**
	 * The clone made in dragStart; dragSetData hands it out for the PropertiesTransfer type.
	 */
	private PropCnr draggedCnr;

	  /**
	   * Order in which the transfer types are offered by the label drag sources; dragSetData
	   * answers each one.
	   */
	  private static final Transfer[] dragTransfers = { LocalSelectionTransfer.getTransfer(), PropertiesTransfer.getInstance(), TextTransfer.getInstance() };
    /**
     * One listener shared by both label drag sources, so they share one drag image; dispose
     * releases it.
     */
    private final ComponentDragListener dragListener = new ComponentDragListener();


	/**
	 * Last themes mask read from the panel; onEditedPropertyChangedForVerify compares against it
	 * to skip redundant theme updates.
	 */
	private GThemes themes;

	/**
	 * True while some selected theme item is not allowed by the folder's themes mask, or a mobile
	 * panel has no mobile theme; it keeps the theme timer running.
	 */
	private boolean busy;

	/**
	 * Phase of the theme tool image timer: 0 means no timer is running; a non-zero value is
	 * carried from tick to tick.
	 */
	private int pendingCount;

	private ProgressListener loadProgressListener;

	/**
	 * Set by the EclipseStarted callback; once true, loadUrl and its retry timers stop reloading
	 * the page.
	 */
	private boolean browserStarted;

	/**
	 * Number of setUrl calls in the current generation; loadUrl stops scheduling retries once it
	 * reaches 10.
	 */
	private int browserLoadAttempt;

	/**
	 * Incremented on each startBrowser call; retry timers carry the value they were started with
	 * and give up when it no longer matches.
	 */
	private int browserGeneration;

	/**
	 * Property containers of the previous tree selection; selectionChangedEx compares with
	 * Arrays.equals and resends marks only when the array differs.
	 */
	private PropCnr[] lastSelectedCnrs;

	/**
	 * True only while the tree selection is set from marks, so selectionChangedEx neither resends
	 * the selection nor resets gridMode.
	 */
	private boolean settingSelection;
	
	/**
	 * System.nanoTime stamps of the cached lists; resetSelectionCache sets them to 0 and nulls the
	 * lists.
	 */
	private long cachedMarkedTime;

	private long cachedSelectionTime;

	private List<UIComp> cachedMarkedList;

	private List<UIComp> cachedSelectionList;

	/**
	 * -1 unknown, 0 desktop, 1 mobile; updateStatesEx updates the components tool item only when
	 * this disagrees with mobileMode.
	 */
	private int mobileState = -1;

	/**
	 * Kept in a field so dispose can remove the same listener instance from panelProps.
	 */
	private final EventListener eventListener = (evt) -> onPropertyChanged(evt);

	/**
	 * Bridge registered with WebSocketServer; socket clients for this panel are routed through
	 * these callbacks, which read and replace activeEditor.
	 */
	private final PanelEditorTransactionProcessor transactionProcessor = new PanelEditorTransactionProcessor() {
		@Override
		public UIPanelBase getEditedPanel() {
			return panel; 
		}

		@Override
		public boolean canAcceptExternalBrowserEditor() {
			// An outside client is accepted only while no client editor is active.
			return getClientSideEditor() == null; 
		}

		@Override
		public String getEditedPanelDisplayName() {
			return filePropCnr != null ? filePropCnr.getReferencePropName() : null;
		}

		@Override
		public String getPanelResource() {
			String s = panelResource;
			// Falls back to "editor=0" when registration returned no resource.
			return s != null ? s : "editor=0";
		}

		@Override
		public ITransactionProcessor getViewOnlyConnectionListener() {
			// A new view-only listener per call, and none when the editor has no file container.
			return filePropCnr != null ? new ViewTransactionCommListener( PanelEditor.this, panel ) : null;
		}

		// When a client editor already exists the new session is disposed, so only one client
		// edits the panel. Otherwise the session becomes the active editor and is marked
		// initialized at once.
		public void onConnection(SessionTransMgr session) {
			ClientSideEditor pendingEditor = getClientSideEditor();
			if( pendingEditor != null )
				session.dispose( true );
			else {
				activeEditor = new ClientSideEditor( PanelEditor.this, session, true );
				activeEditor.setInitialized();
				updateState();
			}
		}

		// Runs on a communication thread; syncExec hands the transaction to the editor on the UI
		// thread and blocks until it has been handled.
		public void processTransaction(SessionTransMgr session, ReadTransaction transaction) {
			ClientSideEditor pendingEditor = getClientSideEditor();
			if( pendingEditor != null )
				Display.getDefault().syncExec( () -> pendingEditor.handleTransaction( transaction ) );
		}

		// Only refreshes the Paused or Connected label; the session state itself is read in
		// updateState.
		public void onPause(SessionTransMgr session) {
			updateState();
		}

		// The existing editor keeps its state and switches to the new session object.
		public void onReconnected(SessionTransMgr session) {
			ClientSideEditor pendingEditor = getClientSideEditor();
			if( pendingEditor != null )
				pendingEditor.setSessionTransMgr( session );
			updateState();
		}

		// disposeClientSideEditor clears activeEditor before disposing it, so a session disposal
		// triggered by the editor itself does not loop back here with an editor.
		public void onDisposed(SessionTransMgr session) {
			disposeClientSideEditor();
		}
	};

	ToolItem boundsAlignTool;

	IzMenuItem distributeMenuItem;

	private PartAction alignCenterAction;

	private PartAction alignMiddleAction;

	private PartAction alignBottomAction;

	private PartAction alignHeightAction;

	private PartAction removePaddingAction;

	private PartAction distributeHorizontalAction;

	private PartAction distributeVerticalAction;
	
	  /**
	   * Pairs of (bounds code, label) read by alignBounds with a step of two; code 5 aligns the
	   * full size and appears only here, not in alignmentFlagTable.
	   */
	  private static final Object[] alignmentLabels = 
	  {
	      4, "left", 44, "horizontal center", 6, "right", 8, "top", 88, "vertical middle", 2, "bottom", 
	      66, "width", 22, "height", 5, "size"
	  };
	
	  /**
	   * Groups of four: code, vertical flag, alignment value 1 to 4, label. For example 88 maps to
	   * vertical, value 2, "vertical middle"; alignComponents steps through it four slots at a
	   * time.
	   */
	  private static final Object[] alignmentFlagTable = 
	  {
	      4, Boolean.FALSE, 1, "left", 44, Boolean.FALSE, 2, "horizontal center", 6, Boolean.FALSE, 3, "right", 66, Boolean.FALSE, 4, "horizontal fill", 8, Boolean.TRUE, 1, "top", 88, Boolean.TRUE, 2, "vertical middle", 2, Boolean.TRUE, 3, "bottom", 22, Boolean.TRUE, 4, "vertical fill"
	  };

	private ToolItem horizontalAlignTool;

	private ToolItem filterToolItem;

	/**
	 * Indexed by alignment value minus one, so updateComponentAlignState can copy the image of the
	 * item matching the current alignment onto the tool.
	 */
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

	  /**
	   * Static list of view listeners for all editors, guarded by its own lock; adding or removing
	   * one refreshes every open panel editor.
	   */
	  private static final ArrayList<ViewTransactionCommListener> allListeners = new ArrayList<ViewTransactionCommListener>();

	/**
	 * The cast menu items
	 */
	private final HashMap<ViewTransactionCommListener, IzMenuItem> castMenuItems = new HashMap<>();

	/**
	 * Casts the panel to every listener showing another panel and reports the failures.
	 */
	private Listener castAllListener = (evt) -> {
		// Counts failed casts; a listener already showing this panel is not cast again and cannot
		// fail.
		int errors = 0;
		ArrayList<String> messages = new ArrayList<>();

		for( ViewTransactionCommListener l : getViewTransactionListeners() ) {
			if( l.getPanelBase() == panel )
				continue;
			// refreshFromEditor returns false on failure; the status text names the device in the
			// report, and null becomes "Unknown device".
			if( !l.refreshFromEditor( PanelEditor.this ) ) {
				String name = l.getStatusText();
				messages.add( name != null ? name : "Unknown device" );
				errors += 1;
			}
		}

		// One failure gives "to device.", three give "to 3 devices.", followed by one line per
		// device name.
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
	  private PartAction copyNameAction;
	  private PartAction copyPropertiesAction;
	  /**
	   * Shared theme names that new editors start from; loadClientDeviceSettings reads them from
	   * preferences and the theme menus write them back.
	   */
	  private static String desktopThemeName = UIThemes.DEFAULT_DESKTOP_NAME.name;
	  private static String mobileThemeName = UIThemes.DEFAULT_MOBILE_NAME.name;
	  /**
	   * Slot 0 is the type used for the "connected Java class" action; the other slots get
	   * event-method actions, in the same order as vsAnnotationActions.
	   */
	  private static AnnotationType[] vsAnnotationTypes =
	  {
		  AnnotationType.VS, AnnotationType.OnVSCreate, AnnotationType.OnVSDestroy,
		  AnnotationType.OnVSAction, AnnotationType.OnVSField, AnnotationType.OnVSChange,
		  AnnotationType.OnVSFocus, AnnotationType.OnVSState
	  };
	  /**
	   * Same layout as vsAnnotationTypes: slot 0 is the class-level type, the rest are panel event
	   * types matched by index with panelAnnotationActions.
	   */
	  private static AnnotationType[] uiAnnotationTypes =
	  {
		  AnnotationType.UI, AnnotationType.OnUIConnect, AnnotationType.OnUICreate,
		  AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus, AnnotationType.OnUIAction,
		  AnnotationType.OnUIBack, AnnotationType.OnUITextChange, AnnotationType.OnUIValueChange,
		  AnnotationType.OnUISelection
	  };


	//------------ Absolute ---

	private class AbsoluteMoveSizeAction extends PartAction
	{
		/**
		 * Toggle action that sets the absolute move or size attribute of one axis on every
		 * selected component with AbsoluteData; horizontal picks the axis.
		 */
		private final boolean horizontal;
		/**
		 * True gives mode 1 (move) and false gives mode 2 (size), the same values that
		 * updateAbsoluteActions reads back with getMoveSizeX and getMoveSizeY.
		 */
		private final boolean firstMode;

		private AbsoluteMoveSizeAction( String label, String image, boolean firstMode, boolean horizontal  )
		{
			super( PanelEditor.this, label, ir.get( image ), SWT.TOGGLE );

			this.firstMode = firstMode; 
			this.horizontal = horizontal;
		}

		@Override
		public void run()
		{
			// Uses the marks in gridMode, otherwise the tree selection, and accepts a cached list
			// up to 0.5 s old.
			List<UIComp> selected = getSelectedComponents( gridMode, true );
			int mode = firstMode? 1 : 2;

			ComplexOperation op = new ComplexOperation( "Absolute move/size attributes", null, PanelEditor.this );
			for( UIComp comp : selected ) {
				// Components in other layouts are skipped without a message; only AbsoluteData
				// layouts take part.
				if( comp.getLayout() instanceof AbsoluteData ld ) {
					ld.setMoveSize( horizontal, mode, op );
				}
			}
			// The operation runs only when at least one setMoveSize call recorded a change, so a
			// selection without absolute layouts does nothing.
			if( op.hasPerformedAnOperation() ) PropHelper.executeOperation( getShell(), op );
		}
	}

	  /**
	   * Clears the preview browser cache when forced or when the zalteNex build has changed.
	   * Returns a description of what was cleared, or null if nothing was done.
	   */
	  public static String clearInternalBrowserCache(IPreferenceStore store, boolean force, Browser browser)
	  {
	    String message = null;
	    // The key holds the build and compression string at the time of the last clear; a missing
	    // key reads as a different value, so the first run clears too.
	    String storedVersion = store.getString("com.zaltenex.panel.browser.systemVersion");
	    // Either a new build or a change of the compression setting counts as a new version and
	    // starts a clear.
	    String currentVersion = SystemConfig.VERSION_BUILD + "-" + SystemConfig.WEB_COMPRESS;
	    boolean sameVersion = storedVersion.equals(currentVersion);
	    if (force || !sameVersion)
	    {
	      if (SystemConfig.isWindows)
	      {
	        // The control panel helper is run and waited for, so the method returns only after the
	        // cache deletion has finished.
	        if (SWTHelper.isUsingMSIE())
	        {
	          try
	          {
	            Runtime.getRuntime()
	                .exec(new String[] {"RunDll32.exe", "InetCpl.cpl", "ClearMyTracksByProcess", "8"})
	                .waitFor();
	            message = "Cleared the Microsoft Internet Explorer Temporary Internet Files cache";
	          }
	          catch (Throwable e)
	          {
	            ILog.WARNING(PanelEditor.class,
	                "Failed to delete the Microsoft Internet Explorer Temporary Internet Files", e);
	          }
	        }
	        else
	        {
	          // Collects one IOException per file the recursive delete could not remove; each one
	          // is appended to the message as its own line.
	          LinkedHashMap map = new LinkedHashMap<>();
	          String appName = Display.getAppName();
	          // The cache lives in LOCALAPPDATA under the display's application name, so each
	          // workbench application has its own directory.
	          File file = new File(System.getenv("LOCALAPPDATA") + "\\" + appName + "\\EBWebView");
	          if (file.isDirectory())
	          {
	            try
	            {
	              Utilities.deleteDirectoryRecursive(file.toPath(), map);
	              message = "Cleared entire Microsoft Edge cache for " + appName + " in directory " + file;
	            }
	            catch (Throwable e)
	            {
	              ILog.WARNING(PanelEditor.class,
	                  "Failed to delete files in the Microsoft Edge cache in directory " + file, e);
	            }
	            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet())
	            {
	              message = message + "\n - " + entry.getKey() + ": " + ((IOException) entry.getValue()).getMessage();
	            }
	          }
	        }
	      }
	      else if (!SystemConfig.isWindows && browser != null)
	      {
	        // evaluate only starts the promise chain and returns; the Cache Storage entries are
	        // deleted asynchronously inside the page.
	        browser.evaluate("caches.keys().then((keyList)=>Promise.all(keyList.map((key)=>caches.delete(key))))");
	        message = "Cleared browser cache";
	      }
	    }
	    // The version is stored only after something was reported, so a skipped or failed clear is
	    // tried again on the next call. With a new version the message ends in "due to new ...
	    // version" even when forced; " -- forced" is added only for an unchanged version.
	    if (message != null)
	    {
	      if (!sameVersion)
	      {
	        message = message + " due to new zalteNex version";
	      }
	      else if (force)
	      {
	        message = message + " -- forced";
	      }
	      ILog.INFO(PanelEditor.class, message);
	      store.setValue("com.zaltenex.panel.browser.systemVersion", currentVersion);
	    }
	    return message;
	  }

	  /**
	   * Runs its body only while clientDevice is null, so preferences are read once per JVM. A
	   * device string that GSimpleDevice cannot parse falls back to BROWSER.
	   */
	  private static void loadClientDeviceSettings()
	  {
	    if (clientDevice == null)
	    {
	      IPreferenceStore preferenceStore = Activator.getInstance().getPreferenceStore();
	      String device = preferenceStore.getString("client.device");
	      try
	      {
	        clientDevice = new GSimpleDevice(device);
	      }
	      catch (Exception e)
	      {
	        clientDevice = GSimpleDevice.BROWSER;
	      }
	      // The defaults are set before reading, so getString returns the built-in theme names
	      // when the user never chose one.
	      preferenceStore.setDefault("client.theme.desktop", UIThemes.DEFAULT_DESKTOP_NAME.name);
	      preferenceStore.setDefault("client.theme.mobile", UIThemes.DEFAULT_MOBILE_NAME.name);
	      desktopThemeName = preferenceStore.getString("client.theme.desktop");
	      mobileThemeName = preferenceStore.getString("client.theme.mobile");
	    }
	  }

	  /**
	   * Tells the superclass which property type this editor opens.
	   */
	  public PanelEditor()
	  {
	    super(UIPanelBase.class);
	  }

	  @Override
	  protected void initEditor(PropCnr cnr) throws PartInitException
	  {
	    // Only stores the panel; all widgets and actions are created later in
	    // createEditorComposite.
	    panel = (UIPanelBase) cnr;
	  }

	  @Override
	  public void onClose()
	  {
	    // Saves the tree state into the file resource only when the resource is still accessible
	    // and the tree was built.
	    if (fileResource != null && fileResource.isAccessible() && treeViewer != null)
	    {
	      PropHelper.saveViewer(fileResource, treeViewer);
	    }
	  }

	  @Override
	  protected void saveStateImpl(IMemento memento)
	  {
	    // The client editor saves its part of the state first, then the tree selection goes under
	    // the treeSelection key that createEditorComposite restores.
	    ClientSideEditor editor = getClientSideEditor();
	    if (editor != null)
	    {
	      editor.saveState(memento);
	    }
	    PropHelper.saveViewer(memento, "treeSelection", treeViewer);
	  }

	  /**
	   * Returns only the active editor; a pendingClientEditor does not count until a callback
	   * promotes it.
	   */
	  ClientSideEditor getClientSideEditor()
	  {
	    return activeEditor;
	  }

	  public UIPanelBase getEditedPanel()
	  {
	    return panel;
	  }

	  @Override
	  public void dispose()
	  {
	    // A non-null panelResource is the condition under which the transaction processor is
	    // unregistered.
	    if (panelResource != null)
	    {
	      WebSocketServer.unregisterTransactionProcessor(transactionProcessor);
	    }
	    if (panelProps != null)
	    {
	      panelProps.removePropListener(eventListener);
	    }
	    // Also calls updateState, which posts itself to the UI thread when needed.
	    disposeClientSideEditor();
	    disposeConnectionListeners();
	    // Releases the drag image, which is an operating system resource held by the listener.
	    dragListener.disposeDragImage();
	    super.dispose();
	  }

	  /**
	   * activeEditor and pendingClientEditor are cleared before dispose runs, so callbacks fired
	   * during disposal, such as onDisposed, find no editor and do nothing more.
	   */
	  private void disposeClientSideEditor()
	  {
	    ClientSideEditor editor = this.activeEditor;
	    if (editor != null)
	    {
	      this.activeEditor = null;
	      pendingClientEditor = null;
	      editor.dispose();
	    }
	    updateState();
	  }

	  /**
	   * Asks the connected client to reload its content without restarting the browser page.
	   */
	  private void reloadClientSideEditor()
	  {
	    ClientSideEditor editor = this.activeEditor;
	    if (editor != null)
	    {
	      editor.sendRefresh();
	    }
	  }

	  /**
	   * Copies the list under the lock and disposes outside it, so the list is not held locked
	   * during disposal and listeners that remove themselves do not disturb the loop.
	   */
	  private void disposeConnectionListeners()
	  {
	    ViewTransactionCommListener[] listeners;
	    synchronized (connectionListeners)
	    {
	      if (connectionListeners.isEmpty())
	      {
	        return;
	      }
	      listeners = connectionListeners.toArray(new ViewTransactionCommListener[connectionListeners.size()]);
	    }
	    for (ViewTransactionCommListener listener : listeners)
	    {
	      listener.dispose();
	    }
	  }

	  void addConnectionListener(ViewTransactionCommListener listener)
	  {
	    synchronized (connectionListeners)
	    {
	      connectionListeners.add(listener);
	    }
	  }

	  void removeConnectionListener(ViewTransactionCommListener listener)
	  {
	    synchronized (connectionListeners)
	    {
	      connectionListeners.remove(listener);
	    }
	  }
	
	  /**
	   * Clears the selection cache so the state update that follows reads the current selection.
	   */
	  @Override
	  protected void onUpdateStates()
	  {
	    resetSelectionCache();
	  }
	
	  /**
	   * The cache is cleared before the states are recomputed, because selection may have changed
	   * while another part had focus.
	   */
	  @Override
	  public void onSetFocus(){
	    resetSelectionCache();
	    if (browser != null) 
	    {
	      browser.setFocus();
	    }
	    updateStates();
	  }
	
	  @Override
	  protected boolean usePasteBeforeAfter() {
	    return true;
	  }
	
	  /**
	   * Both paste commands are enabled by dry runs of pasteElements with perform false.
	   */
	  @Override
	  protected void updateStatesPasteBeforeAfter()
	  {
	    pasteBeforeAction.setEnabled(pasteElements(gridMode, true, false));
	    pasteAfterAction.setEnabled(pasteElements(gridMode, false, false));
	  }
	
	  @Override
	  public void performPasteBefore()
	  {
	    // Runs the check first so an invalid paste does nothing and shows no error.
	    if (pasteElements(gridMode, true, false))
	      pasteElements(gridMode, true, true);
	  }
	
	  @Override
	  public void performPasteAfter()
	  {
	    if (pasteElements(gridMode, false, false))
	      pasteElements(gridMode, false, true);
	  }
	private PartAction removeAction;
	private IzSubMenu mobileComponentMenu;
	private IzSubMenu desktopComponentMenu;
	private IzSubMenu containerSubMenu;
	private PartAction pasteElementsBeforeAction;
	private PartAction pasteElementsAfterAction;

	/**
	 * With useSelected the anchor is the first mark for paste-before and the last mark for
	 * paste-after; otherwise it is the first or last IPropDesigner in the tree selection. The
	 * paste goes before the anchor (offset -1) or after it (offset 1), and the result tells
	 * whether it is possible or done.
	 */
	private boolean pasteElements(boolean useSelected, boolean pasteBefore, boolean perform) {
		GProp selectedGProp = null;
		if (useSelected) {
			if (this.selectedComps.size() == 0) {
				return false;
			}
			selectedGProp = pasteBefore ? this.selectedComps.get(0) : this.selectedComps.get(this.selectedComps.size()-1);
			// Marks are expected to be designer-backed components; the assert only fires when
			// assertions are enabled.
			assert selectedGProp instanceof IPropDesigner : "Selected paste-before-after component(s) is not OK: "+selectedGProp;
		} else {
			GProp[] selectionArray = Activator.getSelectedGProps(treeViewer.getSelection());
			// paste before
			if (pasteBefore) {
				for (GProp gprop : selectionArray) {
					if (gprop instanceof IPropDesigner) {
						selectedGProp = gprop;
						break;
					}
				}
			}
			// paste after
			else{
				// Scans from the end so paste-after uses the last designer-backed item of the
				// selection.
				for (int iY=selectionArray.length; --iY >= 0;) {
					if (selectionArray[iY] instanceof IPropDesigner) {
						selectedGProp = selectionArray[iY];
						break;
					}
				}
			}
			if (selectedGProp == null) { 
				return false;
			}
		}
		// No clipboard properties means nothing can be pasted, whichever anchor was found.
		if (ClipboardHelper.getClipboardProps() == null) {
			return false;
		}
		// Only a real paste changes the target viewer, so enablement checks leave it alone.
		if (perform) setTargetViewer(treeViewer);
		PasteFeedback feedback = DropAdapterAssistant.paste(perform, ((IPropDesigner)selectedGProp).getDesigner(), pasteBefore ? -1 : 1, this);
		if (perform && !feedback.isOK()) {
			Activator.openError(getShell(), "Paste Elements", feedback.getStatus());
		}
		return feedback.isOK();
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
    protected boolean performCopyReference(boolean copyToClipboard) {
    	return copySelectionNames(copyToClipboard, true);
    }
	/**
	 * Checks that every selected item is a UI component with a usable UI reference, then copies
	 * either the references or the full property names, one per line. For example two selected
	 * buttons give two lines joined by a newline.
	 */
	private boolean copySelectionNames(boolean copyToClipboard, boolean forReference) {
		boolean ok=false;
		GProp[] gprops = null;
		if (treeViewer != null && !isDisposed()) {
			try {
				gprops = Activator.getSelectedGProps(treeViewer.getSelection());
				// An empty selection leaves ok false, so nothing is copied and the full-path
				// command stays disabled.
				if (gprops.length > 0) {
					ok = true;
					for (GProp gprop : gprops) {
						if (!(gprop instanceof IUIComp)) {
							ok = false;
							break;
						}
						IUIComp uiComp = (IUIComp)gprop;
						uiComp.getUIRef();	// may throw; then the selection cannot be copied
					}
				}
			} catch (Exception e) {
				ok = false;
			}
		}
		fullPathEnabled = ok;	// remembered for performCopyFullPath()
		if (copyToClipboard && ok && gprops != null) {
			StringBuilder sb = new StringBuilder();
			for (GProp gprop : gprops) {
				IUIComp uiComp = (IUIComp)gprop;
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(forReference ? uiComp.getUIRef() : uiComp.getFullPropName());
			}
			// The clipboard gets plain text only.
			ClipboardHelper.setClipboard(sb.toString());
			return ok;
		}
		return ok;
	}
	/**
	 * Depends on fullPathEnabled from an earlier copySelectionNames run, which is done by the
	 * copy-reference command or its enablement check.
	 */
	@Override
	protected boolean performCopyFullPath(boolean copyToClipboard) {
		if (!fullPathEnabled) { return false; }
		return copySelectionNames(copyToClipboard, false);
	}

	/**
	 * The grid prototype starts with one column, so a container switched to grid layout starts as
	 * a single column.
	 */
	private static EGridLayout createDefaultGridLayout() {
		EGridLayout eGridLayout = new EGridLayout(Atom.LAYOUT_MANAGER);
		eGridLayout.setColumnCount(1);
		return eGridLayout;
	}
	
	/**
	 * With perform false this only reports whether the command can run; with true it may ask for
	 * or create a default text table, then opens ExternalizeTextsDialog on the selection. If no
	 * default table exists, the check returns true for any IEUIPanel without looking at the
	 * selection.
	 */
	private boolean externalizeTexts(boolean perform) {
		if (this.treeViewer == null) {
			return false;
		}
		TextTable defaultTextTable = panel.getDefaultTextTable();
		if (defaultTextTable == null) {
			if (!(panel instanceof IEUIPanel)) {
				return false;
			}
			if (!perform) {
				return true;
			}
			// Counts the text tables of the module; with none the user is offered a wizard to
			// create one first.
			EditorTextTable[] textTables = getModuleModel().getTextTableModuleFolder().getContainer().getAllProps(EditorTextTable.class);
			if (textTables.length == 0) {
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", "In order to externalize texts, "
						+ "you must first create a text table."
						+ "\n\nDo you wish to create one now?")) {
					return false;
				}
				NewTextTableWizard newTextTableWizard = new NewTextTableWizard(false);
				if (new WizardDialog(getShell(), newTextTableWizard).open() != Window.OK) {
					return false;
				}
				TextTable textTable = newTextTableWizard.getTextTable();
				if (textTable == null) {
					return false;
				}
				String msg = "Do you wish to set the text table \"" + textTable.getReferencePropName() + "\" as default text table?";
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", msg)) {
					return false;
				}
				ComplexOperation complexOperation = new ComplexOperation("Assign default text table", null, this);
				// Updates an existing defaultTextTable reference in place, otherwise adds a new
				// reference property, both inside one undoable operation.
				TextTableReference reference = panel.getProp("defaultTextTable", TextTableReference.class);
				if (reference != null) {
					complexOperation.setPropValue((GProp) reference, new ReferenceString(textTable.getReferencePropName()));
				} else {
					TextTableReference textReference = new TextTableReference(Atom.get("defaultTextTable"), textTable.getReferencePropName());
					complexOperation.addProp(panel, (GProp) textReference);
				}
				PropHelper.executeOperation(getShell(), complexOperation);
				// Read again after the operation, because the new reference must resolve before
				// texts can be externalized.
				defaultTextTable = panel.getDefaultTextTable();
				if (defaultTextTable == null) {
					return false;
				}
			} else {
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", 
						"In order to externalize texts, you must first defined a Default text table."
						+ "\n\nDo you wish to define it now?")) {
					return false;
				}
				// When tables exist, the property editor is focused on defaultTextTable and its
				// list opened; the old tree selection is put back only after a table was chosen.
				ITreeSelection oldSelection = treeViewer.getStructuredSelection();
				PropHelper.setSelection(treeViewer, ((IPropDesigner)panel).getDesigner());
				propertyEditor.setFocus((GProp)panel, -1, "defaultTextTable");
				// Stops unless the focused editor is a reference editor and the user picked a
				// value from its list.
				if (!(propertyEditor.getFocusedBaseEditor() instanceof ReferencePropEditor editor) || !editor.onList(true)) {
					return false;
				}
				defaultTextTable = panel.getDefaultTextTable();
				if (defaultTextTable == null) {
					return false;
				}
				treeViewer.setSelection(oldSelection);
			}
		}
		List selection;
		// In gridMode the marked components are turned into their designer nodes, so the dialog
		// receives the same kind of items as a tree selection.
		if (gridMode) {
			List<UIComp> comps = getSelectedComponents(true, true);
			if (comps.isEmpty()) {
				return false;
			}
			selection = new ArrayList<>();
			for (UIComp comp : comps) {
				selection.add(((IPropDesigner)comp).getDesigner());
			}
		} else {
			selection = Activator.getSelectedProps(treeViewer.getSelection());			
		}
		if (perform) {
			new ExternalizeTextsDialog(getShell(), (EditorTextTable) defaultTextTable, selection, this).open();
			return true; 
        }
        // The check is left to ExternalizeTextsDialog, which decides from the selected items.
        return ExternalizeTextsDialog.canExternalizeTexts(selection);
	}

	/**
	 * Needs the move/size, general and grid actions to exist already, because it adds them to the
	 * dropdowns; createEditorComposite calls the creators first.
	 */
	private void createToolbarItems() {
		addToolbarSeparator();
		createAddMenus();
		createComponentAlignActions();
		addToolbarSeparator();
		createBoundsAlignActions();
		addToolbarSeparator();
		absoluteToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		absoluteToolItem.setToolTipText("Absolute layout actions");
		absoluteToolItem.setImage(appUI.getImage("absolute_edit.png"));
		absoluteToolItem.setDisabledImage(appUI.getImage("absolute_edit_disabled.png"));
		DropdownSelectionListener absItem = new DropdownSelectionListener(absoluteToolItem, false);
		absItem.getMenu().omitDisabled();
		// Each time the dropdown opens, the absolute actions are recomputed, and omitDisabled then
		// hides the disabled ones.
		absItem.addInitializer(dropdown -> updateAbsoluteActions(), -1);
		absItem.add(moveHorizontallyAction);
		absItem.add(sizeHorizontallyAction);
		absItem.addSeparator(); 
		absItem.add(moveVerticallyAction);
		absItem.add(sizeVerticallyAction);
		absItem.addSeparator();
		absItem.add(resetMoveSizeAction);
		
		gridLayoutToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		gridLayoutToolItem.setToolTipText("Grid layout actions");
		gridLayoutToolItem.setImage(appUI.getImage("grid_edit.gif"));
		gridLayoutToolItem.setDisabledImage(appUI.getImage("grid_edit_disabled.gif"));
		DropdownSelectionListener gridItemDrop = new DropdownSelectionListener(gridLayoutToolItem, false);
		gridItemDrop.getMenu().omitDisabled();
		gridItemDrop.addInitializer(dropdown -> updateGridActions(), -1);
		gridItemDrop.add(this.clearCellsAction);
		gridItemDrop.addSeparator();
		gridItemDrop.add(this.insertRowBeforeAction);
		gridItemDrop.add(this.insertRowAfterAction);
		gridItemDrop.addSeparator();
		gridItemDrop.add(this.insertColumnBeforeAction);
		gridItemDrop.add(this.insertColumnAfterAction);
		gridItemDrop.addSeparator();
		gridItemDrop.add(this.deleteRowAction);
		gridItemDrop.add(this.deleteColumnAction);
		gridItemDrop.addSeparator();
		gridItemDrop.add(this.extendOverwriteHorzAction);
		gridItemDrop.add(this.extendInsertHorzAction);
		gridItemDrop.addSeparator();
		gridItemDrop.add(this.extendOverwriteVertAction);
		gridItemDrop.add(this.extendInsertVertAction);
		gridItemDrop.addSeparator();
		gridItemDrop.add(this.shrinkHorzAction);
		gridItemDrop.add(this.shrinkCompactHorzAction);
		gridItemDrop.addSeparator();
		gridItemDrop.add(this.shrinkVertAction);
		gridItemDrop.add(this.shrinkCompactVertAction);
		gridItemDrop.addSeparator();
		// Stored as 1 or 0 under gridSizeMode; onPropertyChanged reads it back when the parameters
		// change elsewhere.
		gridSizeItem = gridItemDrop.add("Sizing cell changes the cell span", SWT.CHECK, (e) -> saveGridSizeMode());
		gridSizeItem.setSelection(this.panelProps.getInt("gridSizeMode", 0) != 0);
		gridItemDrop.addSeparator();
		emptyCellsItem = gridItemDrop.add("Show empty cells", SWT.CHECK, (e) -> saveEmptyCellsDisplayed());
		emptyCellsItem.setSelection(this.panelProps.getBool("areEmptyCellsDisplayed", true));
		
		addToolbarSeparator();
		
		ToolItem mouseToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		mouseToolItem.setToolTipText("Mouse options");
		mouseToolItem.setImage(appUI.getImage("mousePointer.png"));
		DropdownSelectionListener mouseDropdown = new DropdownSelectionListener(mouseToolItem, false);
		// The tooltip states that Shift inverts this option while dragging.
		mouseDropdown.add(this.moveLockedToContainerAction)
			.setToolTipText("Use the Shift key to invert or toggle this state during a drag-drop or move operation");
		mouseDropdown.add(this.absoluteResponsiveAction).setToolTipText("Enables Responsive processing in Absolute layout containers"
				+ ",\ni.e. to move or size components with Responive horizontal or vertial settings");
		mouseDropdown.addSeparator();
		mouseDropdown.add(this.dragDropEnabledAction);		
		mouseDropdown.addSeparator();
		mouseDropdown.add(this.autoHideScrollbarsAction);
		
		addToolbarSeparator();

		// <-- Drop insert mode
		gridDropItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		// Kept in a field because setInsertStyle and onPropertyChanged change its default item
		// later.
		gridInsertDropdown = new DropdownSelectionListener(gridDropItem, false);
		gridInsertDropdown.getMenu().omitDisabled();
		// Syncs the radio items to dropMode each time the menu opens, so a change made from the
		// client or another editor is shown.
		gridInsertDropdown.addMenuListener(() -> {
					int guard = 0;
					for (IzMenuItem item : gridInsertItems) {
						boolean sel = dropMode == guard;
						item.setSelection(sel);
						if (sel) {
							updateDropTooltip(guard);
						}
						++guard;
					}
				});
		// The last argument is both the slot in gridInsertItems and the stored drop mode value.
		addGridStyleItem("&Horizontal insert\tCtrl+Right (when moving)", "grid_insert_horz.png", 0);
		addGridStyleItem("&Vertical insert\tCtrl+Down (when moving)", "grid_insert_vert.png", 1);
		gridInsertDropdown.addSeparator();
		addGridStyleItem("H&orizontal overwrite\tCtrl+Shift+Right (when moving)", "grid_overwrite_horz.png", 2);
		addGridStyleItem("Ho&rizontal overwrite &wrapping\tCtrl+Shift+Left (when moving)", "grid_overwrite_horz_wrap.png", 3);
		addGridStyleItem("V&ertical overwrite\tCtrl+Shift+Down (when moving)", "grid_overwrite_vert.png", 4);
		updateDropTooltip(dropMode);
		// /--> Drop insert mode

		addToolbarSeparator();
		createSelectionActions();
		addToolbarSeparator();
		
		containerLayoutToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		containerLayoutToolItem.setToolTipText("Container layout");
		containerLayoutToolItem.setImage(appUI.imageUILayouts);
		DropdownSelectionListener layout = new DropdownSelectionListener(containerLayoutToolItem, false);
		layout.getMenu().omitDisabled();
		// One check item per layout prototype; only checking an item assigns a layout, unchecking
		// does nothing.
		for (IELayoutMgrDND<?> lm : layoutManagers) {
			IzMenuItem layoutMenuItem = layout.add(lm.getCNDescriptionType(),
								lm.getCNImage(mobileMode), SWT.CHECK, (e) -> {
						if (IzMenuItem.fromEvent(e).getSelection()) {
							assignLayout(lm);
						}
					});
			layoutMenuItems.put(lm, layoutMenuItem);
		}		

		addToolbarSeparator();
		ToolItem containersToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		containersToolItem.setToolTipText("Containers");
		containersToolItem.setImage(appUI.imageUIContainer);
		DropdownSelectionListener containerDropdown = new DropdownSelectionListener(containersToolItem, false);
		containerDropdown.getMenu().omitDisabled();
		// The container items are added on every open, after updateSelectionState has refreshed
		// which ones are enabled.
		containerDropdown.addInitializer(dropdown -> {
			updateSelectionState();
			dropdown.getMenu().addItems(containerItems);
		}, 0);
		
		addToolbarSeparator();
		
		componentsToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		DropdownSelectionListener componentDropdown = new DropdownSelectionListener(componentsToolItem, false);
		componentDropdown.getMenu().omitDisabled();
		// Adds the mobile or desktop palette depending on mobileMode at the moment the menu opens.
		componentDropdown.addInitializer(dropdown -> {
			updateSelectionState();
			dropdown.getMenu().addItems(mobileMode ? mobileComponentItems : desktopComponentItems);
		}, 0);
	}

	/**
	 * Called from updateStatesEx only when mobileState changes, so the tool item is not redrawn on
	 * every update.
	 */
	private void updateComponentsToolItem() {
		if (componentsToolItem != null) {
			String label;
			String imageName;
			if (mobileMode) {
				label = "Mobile components";
				imageName = "device_mobile.gif";
			} else {
				label = "Desktop components";
				imageName = "device_desktop.gif";
			}
			componentsToolItem.setToolTipText(label);
			componentsToolItem.setImage(appUI.getImage(imageName));
		}
	}

	/**
	 * The index also advances on separators, so the item arrays keep the same positions as the
	 * palette arrays they come from.
	 */
	private void createAddMenus() {
		int index = 0;
		mobileComponentMenu = new IzSubMenu("Add component", appUI.imageUIComponent);
		for (IEUIComp comp : mobileComponents) {
			if (comp == null) {
				mobileComponentMenu.addSeparator();
			} else {
				mobileComponentMenu.add(createComponentAction(comp, true, mobileComponentItems, index));
			}
			index++;
		}
		int desktopIndex = 0;
		desktopComponentMenu = new IzSubMenu("Add component", appUI.imageUIComponent);
		for (IEUIComp comp : desktopComponents) {
			if (comp == null) {
				desktopComponentMenu.addSeparator();
			} else {
				desktopComponentMenu.add(createComponentAction(comp, false, desktopComponentItems, desktopIndex));
			}
			desktopIndex++;
		}
		int containerIndex = 0;
		containerSubMenu = new IzSubMenu("Add container", appUI.imageUIContainer);
		for (IEUIContainer container : containerTypes) {
			if (container == null) {
				containerSubMenu.addSeparator();
			} else {
				containerSubMenu.add(createComponentAction(container, false, containerItems, containerIndex));
			}
			containerIndex++;
		}
	}

	/*
	 * Creates the menu action for a component type; a second action that selects
	 * the component is stored in items at the given index.
	 */
	private AddComponentAction createComponentAction(IEUICompBase comp, boolean mobile, Object[] items, int index) {
		// Replaces the passed prototype with the sample stored in the workspace, so both actions
		// work on the stored defaults.
		IEUICompBase sample = registerSampleComponent(comp);
		AddComponentAction action = new AddComponentAction(this, sample, mobile);
		// The anonymous subclass only changes what run does; enabling and the action id come from
		// AddComponentAction.
		AddComponentAction selectAction = new AddComponentAction(this, sample, mobile) {
			@Override
			public void run() {
				PanelEditor.this.selectComponent(this);
			}
		};
		items[index] = selectAction;
		componentActions.add(action);
		componentMenuActions.add(selectAction);
		return action;
	}

	/**
	 * Finds the stored sample in the workspace container under the class name, plus "-" and the
	 * creation type name for components that have one. If none exists, or the stored one has
	 * another creation type, the passed prototype itself is renamed, filled with sample data and
	 * stored under that name.
	 */
	IEUICompBase registerSampleComponent(IEUICompBase comp) {
		PropCnr toolsContainer = WorkspaceProperties.getPropertyContainer(IEUICompBase.class);
		PropCnr propCnr = (PropCnr) comp;
		Class<?> clazz = propCnr.getClass();
		String className = clazz.getName();
		String sampleName = className;
		if (propCnr instanceof IEUIComponentCreationType) {
			sampleName += "-"
					+ ((IEUIComponentCreationType)propCnr).getCreationTypeName();
		}
		Atom atom = Atom.get(sampleName);
		PropCnr prop = (PropCnr) toolsContainer.getProp(atom, clazz);
		// The stored sample must have the same creation type as the requested one; otherwise it is
		// dropped and replaced below.
		if (prop instanceof IEUIComponentCreationType) {		// the stored sample must have the same creation type
			IEUIComponentCreationType origDefinitionType = (IEUIComponentCreationType) prop;
			String differentName = className + "-" + origDefinitionType.getCreationTypeName();
			if (!differentName.equals(sampleName)) {
				prop = null;
			}
		}
		if (prop == null) {
			prop = propCnr;
			// The prototype instance is renamed and becomes the stored sample; any earlier entry
			// under that name is removed first so no duplicate remains.
			prop.renameProp2(atom);
			if (prop instanceof IInitializeSampleData) {
				((IInitializeSampleData)prop).initializeSampleData(0);
			}
			toolsContainer.removeProp2(atom);
			toolsContainer.addProp2((IGProp) prop);
		} else {
			if (prop instanceof IInitializeSampleData) {
				((IInitializeSampleData)prop).initializeSampleData(0);
			}
		}
		return (IEUICompBase) prop;
	}

	// the container that holds the current selection target, or null
	private UIContainer findTargetContainer() {
		// Walks up from the selection target: a container is returned as it is, a component
		// returns the container owning its UIComps list, and a layout manager returns its
		// container. The walk stops at the property file.
		DesignerProp target = selectionEnabler.target;
		if (target == null) {
			return null;
		}
		for (PropCnr propCnr = target.getPropCnr(); propCnr != null && !propCnr.isPropFile(); propCnr = propCnr.getParent()) {
			if (propCnr instanceof UIContainer container) {
				return container;
			}
			// A component that is not directly inside a container's UIComps list has no target
			// container, so the walk ends with null.
			if (propCnr instanceof UIComp) {
				PropCnr parent = propCnr.getParent();
				if (parent instanceof UIComps && parent.getParent() instanceof UIContainer parentContainer) {
					return parentContainer;
				}
				return null;
			}
			if (propCnr instanceof LayoutMgr layoutMgr) {
				return layoutMgr.getUIContainer();
			}
		}
		return null;
	}
    private String panelName;
    private PartAction insertRowAction, insertColumnAction, sameWidthAction;
    private PartAction sameHeightAction;

    /**
     * Shows the current layout's image and checks its menu item, then enables the menu items of
     * the layouts the container accepts. The tool stays disabled when there is no target container
     * or it accepts none of the layouts.
     */
    private void updateLayoutButton()
    {
        boolean add = false;
        Image img = appUI.imageUILayouts;
        UIContainer ui = findTargetContainer();
        if (ui != null)
        {
            LayoutMgr lm = ui.getLayoutMgr();
            if (lm instanceof IELayoutMgr)
            {
                IELayoutMgr ppr = (IELayoutMgr)lm;
                // Only a replaceable layout manager shows its own image and checks its item.
                if (ppr.isReplaceable())
                {
                    img = ppr.getCNImage(mobileMode);
                    add = true;
                    Class<?> mgrType = lm.getClass();
                    for (Map.Entry<IELayoutMgrDND<?>, IzMenuItem> mi : layoutMenuItems.entrySet())
                    {
                        // An item is checked when its prototype is an instance of the current
                        // manager's class.
                        boolean isSelection = mgrType.isInstance(mi.getKey());
                        IzMenuItem mi2 = mi.getValue();
                        if (mi2.getSelection() != isSelection)
                            mi2.setSelection(isSelection);
                    }
                }
                for (Map.Entry<IELayoutMgrDND<?>, IzMenuItem> mi : layoutMenuItems.entrySet())
                {
                    boolean enabled = false;
                    IELayoutMgrDND<?> key = mi.getKey();
                    for (Class<?> type : ((IEUIContainer)ui).getAcceptedLayoutMgrs())
                        if (type.isInstance(key))
                        {
                            enabled = true;
                            add = true;
                            break;
                        }
                    mi.getValue().setEnabled(enabled);
                }
            }
        }
        // The image is set only when it changed, which avoids a toolbar redraw on each state
        // update.
        if (containerLayoutToolItem.getImage() != img)
            containerLayoutToolItem.setImage(img);
        containerLayoutToolItem.setEnabled(add);
    }

    /**
     * Asks for confirmation, then replaces the target container's layout with a clone of the
     * chosen prototype; replaceLayout returns an error text or null.
     */
    @SuppressWarnings("unchecked")
    private void assignLayout(IELayoutMgrDND<?> layout)
    {
        UIContainer ui = findTargetContainer();
        if (ui != null)
        {
            Class<?> type = layout.getClass();
            
            LayoutMgr origLayout = ui.getLayoutMgr();
            if (origLayout != null && type.equals(origLayout.getClass()))
                MessageDialog.openInformation(getShell(), "Assign layout", "The " + layout.getCNDescriptionType() + " is already assigned to the selected container.");
            else if (MessageDialog.openQuestion(getShell(), "Assign layout", "Do you wish to assign the " + layout.getCNDescriptionType() + " to the selected container?"))
            {
                // Cloning keeps the static prototype shared by all editors from being attached to
                // one container.
                LayoutMgr clone = ((LayoutMgr)layout).clone();
                UIContainerDesignerProp uic = (UIContainerDesignerProp)((IPropDesigner)ui).getDesigner(); 
                String err = uic.replaceLayout((IELayoutMgrDND<?>)clone, this);
                if (err != null)
                    MessageDialog.openQuestion(getShell(), "Assign layout", "Failed assigning layout.\n\nCause: " + err);
                else 
                {
                    treeViewer.refresh();
                    treeViewer.setSelection(new StructuredSelection(uic), true);
                    treeViewer.getControl().setFocus();
                }
            }
        }
    }

    /**
     * Shows the chosen prototype in the two labels and stores its action id, so the next editor
     * opened restores the same choice.
     */
    private void selectComponent(AddComponentAction aca)
    {
        IEUICompBase com = aca.getComponent();
        this.component = com;
        componentImageLabel.setImage(com.getCNImage(mobileMode));
        // An ampersand is doubled so the label shows it instead of treating it as a mnemonic.
        componentNameLabel.setText(com.getCNDescriptionType().replace("&", "&&"));

        Activator.getInstance().getPreferenceStore().setValue("panel.editor.lastComponentOrContainer", aca.getActionId());
    }
    
    /**
     * deviceType 0 or below is allowed on mobile panels and 0 or above on desktop panels, so 0
     * fits both; for example type 1 dims the labels on a mobile panel.
     */
    private void updateSelectionState()
    {
        IEUICompBase com = component;
        if (com != null)
        {
            int deviceType = ((UIComp) com).getDeviceType();
            boolean enabled = mobileMode ? deviceType <= 0 : deviceType >= 0; 
            componentImageLabel.setEnabled(enabled);
            componentNameLabel.setEnabled(enabled);
            mobileComponentMenu.setEnabled(mobileMode);
            desktopComponentMenu.setEnabled(!mobileMode);
            for (AddComponentAction aca : componentActions)
                aca.refreshEnabledFor(selectionEnabler.target, mobileMode);
            for (AddComponentAction aca : componentMenuActions)
                aca.refreshEnabled(mobileMode);
        }
    }

    /**
     * Each label gets a context menu for copy and default editing, plus a drag source whose effect
     * forces a copy operation.
     */
    private void setupLabelMenu(Label label)
    {
        new IzMenu(label).setMenu(label, false).omitDisabled()
            .add("&Copy", appUI.getWorkBenchImage("IMG_TOOL_COPY"), e -> copyComponentToClipboard())
            .addSeparator()
            .add("&Edit default properties...", appUI.imageEditProperties, e -> editDefaultProperties());
        
        // Copy and default drops only; a prototype is never moved out of the palette.
        DragSource dragSource = new DragSource(label, DND.DROP_COPY | DND.DROP_DEFAULT);
        dragSource.setTransfer(dragTransfers);
        dragSource.addDragListener(dragListener);
        dragSource.setDragSourceEffect(new DragSourceEffect(label)
        {
            @Override
            public void dragSetData(DragSourceEvent e) {e.detail = DND.DROP_COPY;}
        });
    }
    
    private void createComponentLabels()
    {
        // Four columns are added to the toolbar parent's grid to make room for two divider lines,
        // the image label and the name label; moveBelow keeps them after the toolbar.
        Composite parent = toolBar.getParent();

        ((GridLayout) parent.getLayout()).numColumns += 4;

        int s4 = appUI.s4();


        GridData gd = new GridData(SWT.CENTER, SWT.FILL, false, true);
        gd.horizontalIndent = 4;
        LineWidget lw = new LineWidget(parent, false, SWT.NONE, 1);
        lw.moveBelow(toolBar);
        lw.setLayoutData(gd);


        gd = new GridData(SWT.CENTER, SWT.FILL, false, true);
        gd.horizontalIndent = s4 / 2;
        LineWidget lw2 = new LineWidget(parent, false, SWT.NONE, 1);
        lw2.moveBelow(lw);
        lw2.setLayoutData(gd);

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.horizontalIndent = s4;
        componentImageLabel = new Label(parent, SWT.NONE);
        componentImageLabel.setLayoutData(gd);
        componentImageLabel.moveBelow(lw2);

        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalIndent = appUI.s5();
        componentNameLabel = new Label(parent, SWT.NONE);
        componentNameLabel.setLayoutData(gd);
        componentNameLabel.moveBelow(componentImageLabel);

        setupLabelMenu(componentImageLabel);
        setupLabelMenu(componentNameLabel);
    }

    /**
     * Order of choice: the shared helper, then the action whose id was saved in preferences, then
     * the first component action.
     */
    private void restoreSelectedComponent()
    {
        AddComponentAction indicated = sharedHelper;
        if (indicated == null)
        {
            String saved = Activator.getInstance().getPreferenceStore().getString("panel.editor.lastComponentOrContainer");
            if (saved != null && !saved.isEmpty())
                for (AddComponentAction aca : componentActions)
                    if (aca.getActionId().equals(saved))
                    {
                        indicated = aca;
                        break;
                    }
            // The palette arrays always produce actions, so componentActions is not empty at this
            // point.
            if (indicated == null)
                indicated = componentActions.get(0);
        }
        selectComponent(indicated);
    }

    /**
     * Prefers the stored default sample with the same name over the prototype, so the clone
     * carries the stored defaults; returns null when nothing is chosen or cloning fails.
     */
    @SuppressWarnings("unchecked")
    private PropCnr cloneComponentProp()
    {
        try
        {
            PropCnr com = (PropCnr) component;
            if (com != null)
            {
                PropCnr defProps = WorkspaceProperties.getPropertyContainer(IEUICompBase.class);
                Class<?> type = com.getClass();
                String name = type.getName();
                if (com instanceof IEUIComponentCreationType)
                    name += "-" + ((IEUIComponentCreationType) com).getCreationTypeName();
                PropCnr cnr = (PropCnr)defProps.getProp(name, type);
                if (cnr != null)
                    com = cnr;
                else if (com.getPropAtom() == null)
                    com.renameProp2(Atom.get(name));
                com = com.clone();
            }
            return com;
        }
        catch (CloneNotSupportedException e) {ILog.SEVERE(getClass(), "Failed cloning property", e);}
        return null;
    }

    /**
     * The clone is named after the component's description type, then put on the clipboard with
     * its designer node as the selection.
     */
    private void copyComponentToClipboard()
    {
        try
        {
            PropCnr com = cloneComponentProp();
            if (com != null)
            {
                // The new name becomes the default name of the pasted component.
                com.renameProp(Atom.get(component.getCNDescriptionType()));
                DesignerProp dp = ((IEUICompBase)com).getDesigner();
                ClipboardHelper.setClipboard(new GProp[] { (GProp) com }, new StructuredSelection(dp), true);
            }
        }
        catch (PropException e) { ILog.SEVERE(getClass(), "Failed setting clipboard data", e); }
    }


    /**
     * Works on a clone, so the dialog never edits the chosen prototype directly.
     */
    private void editDefaultProperties()
    {
        PropCnr com = cloneComponentProp();
        if (com != null)
            new DefaultsDialog(getShell(), getModuleModel(), com, component.getCNImage(mobileMode), component.getCNDescriptionType()).open();
    }


    private void saveGridSizeMode()
    {
        panelProps.setInt("gridSizeMode", gridSizeItem.getSelection() ? 1 : 0);
    }
    
    private void saveEmptyCellsDisplayed()
    {
        panelProps.setBool("areEmptyCellsDisplayed", emptyCellsItem.getSelection());
    }

    /**
     * Reacts only to changes of the themes property, and only when the mask really differs,
     * comparing null safely.
     */
    @Override
    protected void onEditedPropertyChangedForVerify(GEvent ev)
    {
        if (Atom.THEMES.equals(ev.getEventTarget().getPropAtom()))
        {
            GThemes th = panel.getThemes();
            if (th != null ? !th.equals(themes) : themes != null)
            {
                themes = th;
                updateThemes();
            }
        }
    }

    /**
     * Called from outside when folder settings change, because the folder's theme mask limits
     * which theme items are allowed.
     */
    public void onFolderSettingsChanged()
    {
        updateThemes();
    }

    /**
     * Reconciles the theme menu with the panel type and the folder's allowed themes, and saves the
     * mobile theme if it had to change. Calls from other threads are posted to the UI thread.
     */
    private void updateThemes()
    {
        if (isDisposed())
            return;
        Display display = Display.getDefault();
        if (display.getThread() != Thread.currentThread())
            display.asyncExec(() -> updateThemes());
        else
        {
            // The mobile theme before this update, compared at the end to decide whether to save
            // and apply.
            String pr = mobileTheme;
            mobileMode = panel.isMobileType();
            // A mobile panel always uses the default desktop and mobile themes; the bootstrap
            // desktop item is disabled and unchecked, and "(None)" is unchecked.
            if (mobileMode)
            {
                desktopTheme = UIThemes.DEFAULT_DESKTOP_NAME.name;
                mobileTheme  = UIThemes.DEFAULT_MOBILE_NAME.name;
                themes = GThemes.DEFAULT_MOBILE;

                IzMenuItem mi1 = themeItems.get(UIThemes.Name.DESKTOP_DBOOTSTRAP);
                mi1.setEnabled(false);
                if (mi1.getSelection())
                    mi1.setSelection(false);

                mi1 = themeItems.get(UIThemes.DEFAULT_DESKTOP_NAME);
                mi1.setEnabled(false);
                if (!mi1.getSelection())
                    mi1.setSelection(true);

                if (noMobileThemeItem.getSelection())
                    noMobileThemeItem.setSelection(false);

                mi1 = themeItems.get(UIThemes.DEFAULT_MOBILE_NAME);
                if (!mi1.getSelection())
                    mi1.setSelection(true);
            }

            // A desktop panel whose themes mask has no mobile themes gets "(None)" as its mobile
            // theme.
            if (!mobileMode && themes != null && !themes.isMobile() && !noMobileThemeItem.getSelection())
            {
                for (Map.Entry<UIThemes.Name, IzMenuItem> en: themeItems.entrySet())
                    if (en.getKey().isMobile)
                        en.getValue().setSelection(false);
                noMobileThemeItem.setSelection(true);
                if (!mobileTheme.isEmpty())
                    mobileTheme = "";
            }

            // A mobile panel must have a mobile theme, so an empty one counts as a conflict.
            boolean changed = mobileMode && mobileTheme.isEmpty();

            // The folder's mask applied to the panel's themes; null means no restriction, which
            // also allows mobile themes.
            FolderPropCnr rd = (FolderPropCnr) filePropCnr.getParent();
            GThemes ft = rd.getThemesMask(themes);
            boolean mt = ft == null || ft.isMobile();
            // Each call disables the items the mask does not allow and reports a conflict when
            // such an item is checked.
            changed |= updateThemeItems(false, ft != null ? ft.getDesktopThemes() : null, mt);
            noMobileThemeItem.setEnabled(mt && !mobileMode);
            changed |= updateThemeItems(true, ft != null ? ft.getMobileThemes() : null, mt);

            // busy keeps the theme timer running while a conflict remains.
            busy = changed;

            if (busy)
            {
                // Blinks the themes tool item while a selected theme is not available.
                if (pendingCount == 0)
                {
                    pendingCount = 1;
                    themeItem.setImage(appUI.imageThemesError);
                    // The timer re-arms itself every 400 ms and computes the next phase as 2 minus
                    // the current one; it stops and resets pendingCount to 0 once busy is false or
                    // the tool item is disposed.
                    display.timerExec(400, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (pendingCount > 0 && busy && !themeItem.isDisposed())
                            {
                                display.timerExec(400, this);
                                themeItem.setImage(pendingCount == 1 ? appUI.imageThemes : appUI.imageThemesError);
                                pendingCount = 2 - pendingCount;
                            }
                            else
                            {
                                pendingCount = 0;
                            }
                        }
                    });
                }
            }
            else
            {
                themeItem.setImage(appUI.imageThemes);
            }

            // A mobile theme changed here is written to the shared field and the preference, then
            // sent to the client and the listeners.
            if (!pr.equals(mobileTheme))
            {
                mobileThemeName = mobileTheme;
                Activator.getInstance().getPreferenceStore().setValue("client.theme.mobile", mobileThemeName);
                saveAndApplyThemes();
            }
        }
    }

    /**
     * themes null means no restriction for that kind of item; when mobile themes are not allowed
     * at all, the empty NONE list is used instead. Only items whose isMobile matches the mobile
     * argument are touched.
     */
    private boolean updateThemeItems(boolean mobile, UIThemes.Name[] themes, boolean mt)
    {
        if (!mt && themes == null)
            themes = UIThemes.NONE;
        boolean changed = false;

        if (themes == null)
        {
            for (Map.Entry<UIThemes.Name, IzMenuItem> en : themeItems.entrySet())
                if (en.getKey().isMobile == mobile)
                    en.getValue().setEnabled(true);
        }
        else
        {
            for (Map.Entry<UIThemes.Name, IzMenuItem> en: themeItems.entrySet())
            {
                UIThemes.Name key = en.getKey();
                if (key.isMobile == mobile)
                {
                    boolean match = false;
                    for (UIThemes.Name name : themes)
                        if (name.equals(key))
                        {
                            match = true;
                            break;
                        }
                    IzMenuItem ti = en.getValue();
                    ti.setEnabled(match);
                    // A checked item that is no longer allowed is reported back as a conflict.
                    if (!match && ti.getSelection())
                        changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Adds a desktop theme radio item; on selection it unchecks the other desktop items itself,
     * since desktop and mobile items share one menu.
     */
    private IzMenuItem addDesktopThemeItem(DropdownSelectionListener menuHandler, UIThemes.Name name)
    {
        IzMenuItem ti = menuHandler.add(name.description, SWT.RADIO, e->
        {
            final IzMenuItem tmi = IzMenuItem.fromEvent(e);
            if (tmi.getSelection())
            {
                for (Map.Entry<UIThemes.Name, IzMenuItem> en : themeItems.entrySet())
                    if (!en.getKey().isMobile)
                    {
                        IzMenuItem ti2 = en.getValue();
                        if (ti2 != tmi)
                            ti2.setSelection(false);
                    }

                // The instance field, the shared default and the preference change together, then
                // the themes are saved to the panel and sent.
                if (!name.name.equals(desktopTheme))
                {
                    desktopThemeName = desktopTheme = name.name;
                    Activator.getInstance().getPreferenceStore().setValue("client.theme.desktop", desktopThemeName);
                    saveAndApplyThemes();
                }

                updateThemes();
            }
        });

        // Checks the item that matches the editor's desktop theme when the menu is built.
        if (name.name.equals(desktopTheme))
            ti.setSelection(true);

        themeItems.put(name, ti);
        return ti;
    }

    /**
     * Adds one radio item to the mobile theme menu. A null name creates the "(None)" item, which
     * is kept as noMobileThemeItem instead of in themeItems, and it maps to the empty theme name.
     */
    private IzMenuItem addMobileThemeItem(DropdownSelectionListener menuHandler, UIThemes.Name name)
    {
        String text = name != null ? name.description : "(None)";
        String mn = name != null ? name.name : "";

        // Selecting a mobile item unchecks "(None)" and the other mobile items; selecting "(None)"
        // sets the mobile theme to the empty string.
        IzMenuItem ti = menuHandler.add(text, SWT.RADIO, e->
        {
            final IzMenuItem tmi = IzMenuItem.fromEvent(e);
            if (tmi.getSelection())
            {
                if (tmi != noMobileThemeItem)
                    noMobileThemeItem.setSelection(false);

                for (Map.Entry<UIThemes.Name, IzMenuItem> en : themeItems.entrySet())
                    if (en.getKey().isMobile)
                    {
                        IzMenuItem ti2 = en.getValue();
                        if (ti2 != tmi)
                            ti2.setSelection(false);
                    }
                // Saves and sends only when the choice changed, but updateThemes runs after every
                // selection.
                if (!mn.equals(mobileTheme))
                {
                    mobileTheme = mn;
                    mobileThemeName = mobileTheme;
                    Activator.getInstance().getPreferenceStore().setValue("client.theme.mobile", mobileThemeName);
                    saveAndApplyThemes();
                }

                updateThemes();
            }
        });

        if (mn.equals(mobileTheme))
            ti.setSelection(true);

        if (name != null)
            themeItems.put(name, ti);
        else
            noMobileThemeItem = ti;
        return ti;
    }

    /**
     * Format "desktop,mobile"; with "(None)" the part after the comma is empty.
     */
    @Override
    public String getThemes()
    {
        return desktopTheme + "," + mobileTheme;
    }

    /**
     * Saves both theme names in the panel's editor properties, then sends the combined string to
     * the client editor, to this editor's connection listeners and to the view listeners showing
     * this panel.
     */
    void saveAndApplyThemes()
    {
        EditorPropCnr epc = ((IEUICompCommon) panel).getEditorPropCnr(true);
        epc.setString("desktopTheme", desktopTheme);
        epc.setString("mobileTheme", mobileTheme);
        String themes = getThemes();
        ClientSideEditor pse = getClientSideEditor();
        if (pse != null)
            pse.applyThemes(themes);
        
        for (ViewTransactionCommListener conl : connectionListeners)
            conl.setThemes(themes);

        // Listeners showing other panels keep their own themes.
        for (ViewTransactionCommListener vtcl : getViewTransactionListeners())
            if (vtcl.getPanelBase() == panel)
                vtcl.setThemes(themes);
    }

    /**
     * Reads the themes saved for a panel and falls back to the shared defaults. It calls
     * loadClientDeviceSettings first so that those defaults are loaded before they are used.
     */
    static String getThemesOf(UIPanelBase panel)
    {
        loadClientDeviceSettings();

        // The panel's stored names win; the shared defaults fill in either part that is missing.
        EditorPropCnr epc = ((IEUICompCommon) panel).getEditorPropCnr(true);
        return epc.getString("desktopTheme", desktopThemeName) + "," + epc.getString("mobileTheme", mobileThemeName);
    }
    
    /**
     * Returns the item that should be checked: an exact device match replaces any earlier choice,
     * while an orientation-free match is used only when nothing was chosen yet.
     */
    private IzMenuItem addDeviceItem(DropdownSelectionListener menuHandler, GSimpleDevice dev, IzMenuItem radioItem)
    {
        IzMenuItem radio = menuHandler.add(dev.getName(), SWT.RADIO, e -> applyDevice(dev, true));
        
        if (dev != GSimpleDevice.BROWSER)
            radio.setImage(dev.isPortrait() ? appUI.imageDevicePortrait : appUI.imageDeviceLandscape);
        
        if (dev.equals(currentDevice))
            radioItem = radio;
        else if (radioItem == null && dev.equalsNoOrientation(currentDevice))
            radioItem = radio;
        
        return radioItem;
    }

    /**
     * Goes through applyDevice without the undoable property change.
     */
    public void setDevice(GSimpleDevice device)
    {
        applyDevice(device, false);
    }
	private ToolItem orientationItem;
	private IzMenuItem firefoxItem;
	private IzMenuItem safariItem;
	
	/*
	 * ** Apply specified device info to this editor and client
	 */
	private void applyDevice(GSimpleDevice d, boolean update) {

		// A null device is ignored. Otherwise the device is saved to preferences, becomes the
		// current and shared device, and is written to the panel.
		if (d != null) {
			IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();

			// Remember device
			prefs.setValue("client.device", d.dataToString());

			// Set current device
			currentDevice = d;

			// Set client device to global
			clientDevice = d;

			// With update the device property changes through setPropertyValue; without it the
			// property is replaced directly with setProp2.
			if (update) {
				// Get or create a device property
				DeviceProp dev = panel.getProp(Atom.DEVICE, DeviceProp.class);

				if (dev == null)
					dev = new DeviceProp(Atom.DEVICE, d);

				// Set device to panel
				setPropertyValue(panel, dev, d);

			} else {
				// Create a device property
				DeviceProp dev = new DeviceProp(Atom.DEVICE, d);

				// No update, try replace
				panel.setProp2(dev);
			}

			// Update orientation button
			updateOrientationButton();
		}
	}

	/**
	 * Only applies when changing the orientation returns another device than the current one.
	 */
	private void toggleOrientation(GSimpleDevice d) {
		if (d != null) {
			GSimpleDevice n = d.changeOrientation();

			if (n != currentDevice)
				applyDevice(n, true);
		}
	}

	/**
	 * The button is disabled when there is no device or it cannot rotate, and its tooltip tells
	 * which orientation a click gives.
	 */
	private void updateOrientationButton() {
		GSimpleDevice d = currentDevice;
		boolean canChange = d != null ? d.canChangeOrientation() : false;
		boolean portrait = d != null ? d.isPortrait() : false;

		orientationItem.setEnabled(canChange);
		orientationItem.setImage(appUI.getImage(portrait ? "device_portrait.gif" : "device_landscape.gif"));
		orientationItem
				.setToolTipText(!canChange ? "Selects device orientation\n(Cannot change orientation)" : portrait ? "Portrait orientation\nClick for Landscape" : "Landscape orientation\nClick for Portrait");
	}

	/**
	 * Saved per panel in the editor properties; createEditorComposite accepts a stored value only
	 * between 5 and 1000.
	 */
	void setZoomLevel(int zoomLevel) {
		EditorPropCnr editorProps = ((IEUICompCommon) panel).getEditorPropCnr(true);

		this.zoomLevel = zoomLevel;
		editorProps.setInt("zoomLevel", zoomLevel);
	}

	/**
	 * Builds the second toolbar: reload and cache, device, orientation, cast, theme and browser
	 * launch, language and zoom. It also loads the panel's stored theme names first, and a mobile
	 * panel without a mobile theme gets the default one saved.
	 */
	private void createToolbar2() {

		// Get editor properties
		EditorPropCnr editorProps = ((IEUICompCommon) panel).getEditorPropCnr(true);
		
		// A null value keeps the shared default that the field already holds.
		String dt = editorProps.getString("desktopTheme");

		if (dt != null)
			desktopTheme = dt;

		dt = editorProps.getString("mobileTheme");

		if (dt != null)
			mobileTheme = dt;

		// Ensure mobile theme is defined
		if (panel.isMobileType() && mobileTheme.isEmpty()) {
			// We have a mobile panel and no mobile theme set, set it to default
			mobileTheme = UIThemes.DEFAULT_MOBILE_NAME.name;
			editorProps.setString("mobileTheme", mobileTheme);
		}

		// Theme names must be loaded before the theme items are built, because each item checks
		// itself against them.
		addToolbar2Separator();

		// Reload
		ToolItem reload = new ToolItem(toolBar2, SWT.DROP_DOWN);

		reload.setToolTipText("Reload or Clear cache");
		Image ri = appUI.getImage("refresh.gif");
		reload.setImage(ri);

		DropdownSelectionListener dlsReload = new DropdownSelectionListener(reload, false);

		// Reload item
		dlsReload.add("&Reload JavaScript Panel Designer", ri, (v) -> {
			refresh();
		});

		// Separator
		dlsReload.addSeparator();

		// Clean local browser cache item
		IzMenuItem miBrowserCache = dlsReload.add(SystemConfig.isWindows ? (SWTHelper.isUsingMSIE() ? "&Delete cached files for Internet Explorer Browser" : "&Delete cached files for Microsoft Edge Browser") : "&Delete cached browser files", appUI.getImage(ImageRegistry.getInstance().idRemoveAll), (v) -> {
			// Clearing is forced and needs the browser, because on non-Windows systems the page's
			// own caches are deleted through it.
			if (browser == null) {
				MessageDialog.openError(getShell(), "Browser Error", "Browser failed to create for Panel Editor: cannot clear cache");
			} else {
				// A null result means nothing was reported as cleared, and no reload is offered.
				String deletedFiles = clearInternalBrowserCache(Activator.getInstance().getPreferenceStore(), true, browser);

				if (deletedFiles != null) {
					if (MessageDialog.openQuestion(getShell(), "Browser Cache", "Just cleaned up temporary browser files.\n\nWould you like to Reload the JavaScript Panel Designer?"))
						refresh();
				}
			}
		});

		// The item is added on every system but enabled only on Windows.
		if (!SystemConfig.isWindows)
			miBrowserCache.setEnabled(false);

		addToolbar2Separator();

		// Device
		deviceItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
		deviceItem.setToolTipText("Device");
		deviceItem.setImage(appUI.getImage("devices.gif"));

		DropdownSelectionListener dlsDevice = new DropdownSelectionListener(deviceItem, false);

		// Initializer
		dlsDevice.addInitializer((s) -> {
			// A panel part has one fixed device, shown as a checked, disabled item.
			if (panel instanceof EUIPanelPart) {
				s.add(currentDevice.getName(), null).setSelection(true).setEnabled(false);
			} else {
				// add browser item
					IzMenuItem last = addDeviceItem(s, GSimpleDevice.BROWSER, null);

					// Separator
					s.addSeparator();

					// Get device list
					List<GSimpleDevice> devices = UIDevices.getSortedSelectedDevices(mobileMode);
					// The landscape devices are listed first and the portrait ones after, each
					// group followed by a separator only when it had entries.
					boolean sep = false;

					// Landscape
					for (GSimpleDevice d : devices) {

						if (!d.isPortrait()) {
							last = addDeviceItem(s, d, last);
							sep = true;
						}
					}

					// Separator
					if (sep)
						s.addSeparator();

					// Portrait
					sep = false;

					for (GSimpleDevice d : devices) {

						if (d.isPortrait()) {
							last = addDeviceItem(s, d, last);
							sep = true;
						}
					}
					
					// Clear image from last item (will be set thru radio)
					if (last != null) {
						last.setImage(null);
						last.setSelection(true);
					}
					
					// Separator?
					if (sep)
						s.addSeparator();

					// Device dialog
					s.add("Edit device list...", (v) -> {
						new DeviceDialog(getShell()).open();
					});
			}
		}, 0);

		// Orientation
		orientationItem = addToolbar2PushButton("Orientation", appUI.getImage("device_portrait.gif"), (v) -> {
			// Orientation follows the current device, and applyDevice stores the result on the
			// panel through an undoable change.
			toggleOrientation(currentDevice);
		});

		// Cast
		castItem = new ToolItem(toolBar2, SWT.DROP_DOWN);

		castItem.setToolTipText("Cast to Device");
		castItem.setImage(appUI.deviceCast);
		castItem.setDisabledImage(appUI.deviceCastDisabled);

		DropdownSelectionListener dlsCast = new DropdownSelectionListener(castItem, true);

		// Cast All menu item
		castAllItem = dlsCast.add("Cast to All Devices", appUI.deviceCast, castAllListener);
		// "Cast to All Devices" is the default, so clicking the tool button itself casts to all.
		dlsCast.setDefaultSelected(castAllItem, true);

		// Separator
		dlsCast.addSeparator();

		// Initializer
		dlsCast.addInitializer((s) -> {
			// Fill the cast menu
			fillCastMenu(s);
		}, 2);

		// Device
		loadClientDeviceSettings();
		// newDevice is the device stored on the panel; when currentDevice ends up different,
		// setDevice writes it back. For example a panel without a device takes the shared client
		// device and stores it.
		GSimpleDevice newDevice = null;
		
		// Panel parts are forced to the PANEL_PART device, and the device menu is disabled for
		// them.
		if (panel instanceof EUIPanelPart) {
			currentDevice = panel.getPropValue(Atom.DEVICE, GSimpleDevice.class);

			if (!GSimpleDevice.PANEL_PART.equals(currentDevice))
				panel.setProp2(new DeviceProp(Atom.DEVICE, currentDevice = GSimpleDevice.PANEL_PART));

			newDevice = currentDevice;

			deviceItem.setEnabled(false);

		} else {
			// Current device, client dependant
			newDevice = currentDevice = panel.getPropValue(Atom.DEVICE, GSimpleDevice.class);

			// Handle global device
			if (currentDevice == null)
				currentDevice = clientDevice;

			// A mobile panel never shows the plain browser device; it starts on a landscape tablet
			// device instead.
			if (currentDevice.isBrowser() && mobileMode)
				currentDevice = GSimpleDevice.IPAD_LANDSCAPE;
		}

		// Update orientation button
		updateOrientationButton();

		// Separator
		addToolbar2Separator();

		// Set device
		if (currentDevice != newDevice) {
			setDevice(currentDevice);
		}

		// Themes
		themes = panel.getThemes();
		
		// Themes
		themeItem = new ToolItem(toolBar2, SWT.DROP_DOWN);

		themeItem.setToolTipText("Theme and Client");
		themeItem.setImage(appUI.imageThemes);

		// Desktop themes, "(None)", mobile themes and the viewer launch items all go into this one
		// dropdown.
		DropdownSelectionListener dlsDesktop = new DropdownSelectionListener(themeItem, false);

		// Desktop themes
		for (UIThemes.Name n : UIThemes.getAllDesktopThemes())
			addDesktopThemeItem(dlsDesktop, n);

		// Separator
		dlsDesktop.addSeparator();

		// Mobile themes
		addMobileThemeItem(dlsDesktop, null);

		for (UIThemes.Name n : UIThemes.getAllMobileThemes())
			addMobileThemeItem(dlsDesktop, n);

		// Separator
		dlsDesktop.addSeparator();

		// Update themes
		updateThemes();
		
		// i/o mode item
		IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();
		
		// The check item starts from the stored preference.
		inputOutputMode = prefs.getBoolean("client.view.inputOutput");
		
		inputOutputItem = dlsDesktop.add("Enable input/output View mode", SWT.CHECK, (v) -> {
			onInputOutputToggled();
		});
		
		inputOutputItem.setSelection(inputOutputMode);
		
		// Separator
		dlsDesktop.addSeparator();

		// Default browser display item
		dlsDesktop.add("Launch Design Viewer in default browser", (v) -> {
			try {
				// Opens the design viewer address in the system's default browser; a failure is
				// shown as an error dialog.
				Desktop.getDesktop().browse(new URI(getDesignViewerUrl()));

			} catch (Exception ee) {
				Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", ee);
			}
		});

		// Detect browsers
		detectBrowsers();

		// Update menu items
		updateBrowserItems();

		// Safari item
		if (safariPath != null)
			safariItem = dlsDesktop.add("Launch Design Viewer in Safari", (v) -> {
				// Items exist only for browsers found by detectBrowsers; a browser found later
				// gets no item in this editor.
				launchBrowser(safariPath, getDesignViewerUrl());
			});

		// Chrome item
		if (chromePath != null)
			chromeItem = dlsDesktop.add("Launch Design Viewer in Chrome", (v) -> {
				launchBrowser(chromePath, getDesignViewerUrl());
			});

		// Chrome Canary item
		if (chromeCanaryPath != null)
			chromeCanaryItem = dlsDesktop.add("Launch Design Viewer in Chrome Canary", (v) -> {
				launchBrowser(chromeCanaryPath, getDesignViewerUrl());
			});

		// Edge item
		if (edgePath != null)
			edgeItem = dlsDesktop.add("Launch Design Viewer in Edge", (v) -> {
				launchEdge(getDesignViewerUrl());
			});

		// Firefox item
		if (firefoxPath != null)
			firefoxItem = dlsDesktop.add("Launch Design Viewer in Firefox", (v) -> {
				launchBrowser(firefoxPath, getDesignViewerUrl());
			});

		// Opera item
		if (operaPath != null)
			operaItem = dlsDesktop.add("Launch Design Viewer in Opera", (v) -> {
				launchBrowser(operaPath, getDesignViewerUrl());
			});

		// Detect browsers on menu open
		dlsDesktop.getMenu().addMenuListener(() -> detectBrowsers());

		// Separator
		dlsDesktop.addSeparator();

		// Copy URL
		dlsDesktop.add("Copy Design Viewer URL to clipboard", (v) -> {
			Utilities.setClipboard(getDesignViewerUrl());
		});

		// Language item
		addToolbar2Separator();

		languageToolItem = new ToolItem(toolBar2, SWT.DROP_DOWN);

		languageToolItem.setToolTipText("Select language for panel editing");
		languageToolItem.setImage(appUI.imageTranslate);
		languageToolItem.setDisabledImage(appUI.getImage("translate_disabled.gif"));

		// The language menu is rebuilt on each open from the current text tables.
		DropdownSelectionListener delLocales = new DropdownSelectionListener(languageToolItem, false);

		delLocales.addInitializer((s) -> {
			fillLanguageMenu(s.getMenu());
		}, 0);

		addToolbar2Separator();

		ToolItem zoom = new ToolItem(toolBar2, SWT.DROP_DOWN);

		zoom.setToolTipText("Zoom");
		zoom.setImage(appUI.getImage("zoom.png"));

		DropdownSelectionListener dlsZoom = new DropdownSelectionListener(zoom, false);

		// Reset/fit
		addZoomItem(dlsZoom, "Fit now", "zoom-reset.png", 2);
		
		// Levels 2, 1 and 0 are commands (fit, zoom in, zoom out) sent to the client; percentages
		// start at 50, so any level above 2 is a zoom value.
		dlsZoom.addSeparator();
		
		// Zoom-in
		addZoomItem(dlsZoom, "Zoom &in\tCtrl +", "zoom-in.png", 1);
		
		// Zoom-out
		addZoomItem(dlsZoom, "Zoom &out\tCtrl -", "zoom-out.png", 0);

		// Separator
		dlsZoom.addSeparator();

		// Fixed zoom levels are stored in the panel and sent to the client.
		addZoomItem(dlsZoom, "50%", null, 50);
		addZoomItem(dlsZoom, "75%", null, 75);
		addZoomItem(dlsZoom, "100%", null, 100);
		addZoomItem(dlsZoom, "125%", null, 125);
		addZoomItem(dlsZoom, "150%", null, 150);
		addZoomItem(dlsZoom, "200%", null, 200);
		addZoomItem(dlsZoom, "300%", null, 300);
		addZoomItem(dlsZoom, "400%", null, 400);
		addZoomItem(dlsZoom, "600%", null, 600);
	}

	/**
	 * Windows probes executable files in fixed install locations and stores canonical paths; macOS
	 * checks application bundles and stores the application name. On other systems every path
	 * stays null.
	 */
	private static void detectBrowsers() {
		// Detect only once
		if (browsersDetected)
			return;

		// Set before probing, so a failing probe is not repeated on the next call.
		browsersDetected = true;

		// Windows detection
		if (SystemConfig.isWindows) {
			// Chrome
			try {
				// Each probe has its own try block, so one failure leaves the other paths
				// unaffected.
				File f = new File(System.getenv("ProgramFiles") + "\\Google\\Chrome\\Application\\chrome.exe");
				chromePath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				chromePath = null;
			}

			// Chrome Canary
			try {
				File f = new File(System.getProperty("user.home") + "\\AppData\\Local\\Google\\Chrome SxS\\Application\\chrome.exe");
				chromeCanaryPath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				chromeCanaryPath = null;
			}

			// Edge
			String pf = System.getenv("ProgramW6432");

			// edgePath holds the command interpreter because launchEdge starts the browser through
			// "cmd /c start" with a protocol address.
			try {
				File f = new File(System.getenv("windir") + "\\system32\\cmd.exe");
				edgePath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				edgePath = null;
			}

			// Firefox
			try {
				// Uses ProgramW6432, the 64-bit program files directory, unlike the probe above,
				// which uses ProgramFiles.
				File f = new File(pf + "\\Mozilla Firefox\\firefox.exe");
				firefoxPath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				firefoxPath = null;
			}

			// Opera
			try {
				File f = new File(System.getProperty("user.home") + "\\AppData\\Local\\Programs\\Opera\\launcher.exe");
				operaPath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				operaPath = null;
			}

		} else if (SystemConfig.isMac) {
			// Detect edge
			edgePath = new File("/Applications/Microsoft Edge.app").isDirectory() ? "Microsoft Edge" : null;

			// If safari is installed...
			safariPath = new File("/Applications/Safari.app").isDirectory() ? "Safari" : null;

			// If Chrome is installed...
			chromePath = new File("/Applications/Google Chrome.app").isDirectory() ? "Google Chrome" : null;

			// If Chrome Canary is installed...
			chromeCanaryPath = new File("/Applications/Google Chrome Canary.app").isDirectory() ? "Google Chrome Canary" : null;

			// If Firefox is installed...
			firefoxPath = new File("/Applications/Firefox.app").isDirectory() ? "Firefox" : null;

			// If Opera is installed...
			operaPath = new File("/Applications/Opera.app").isDirectory() ? "Opera" : null;
		}
	}

	/**
	 * Update browser item states
	 */
	private void updateBrowserItems() {
		// Edge
		if (edgeItem != null)
			edgeItem.setEnabled(edgePath != null);

		// Safari
		if (safariItem != null)
			safariItem.setEnabled(chromeCanaryPath != null);

		// Chrome Item
		if (chromeItem != null)
			chromeItem.setEnabled(chromePath != null);

		// Chrome Canary Item
		if (chromeCanaryItem != null)
			chromeCanaryItem.setEnabled(chromeCanaryPath != null);

		// Firefox
		if (firefoxItem != null)
			firefoxItem.setEnabled(firefoxPath != null);

		// Opera
		if (operaItem != null)
			operaItem.setEnabled(operaPath != null);
	}

	/**
	 * The panel's reference name is URL-encoded because it becomes a query parameter.
	 */
	private String getDesignViewerUrl() {
		return "http://localhost:" + InternalWebServer.getInstance().getWebServerPort() + "/zalteNexDesignViewer.html?panel=" + Utilities.encodeURIComponent(panel.getReferencePropName());
	}

	/**
	 * The new mode is only stored in the preference; nothing else is updated at this point.
	 */
	private void onInputOutputToggled() {
		inputOutputMode = inputOutputItem.getSelection();
		
		IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();
		prefs.setValue("client.view.inputOutput", inputOutputMode);
	}
	/**
	 * Levels above 2 are also stored in the panel; every level, including the commands 0, 1 and 2,
	 * is sent to the client when one is connected.
	 */
	private void addZoomItem(DropdownSelectionListener dlsZoom, String caption, String imgID, int level) {
		dlsZoom.add(caption, imgID != null ? appUI.getImage(imgID) : null, (v) -> {
			if (level > 2)
				setZoomLevel(level);

			ClientSideEditor e = getClientSideEditor();

			if (e != null)
				e.sendZoom(level);
		});
	}

	/**
	 * Waits up to 40 times 500 ms, that is 20 s, for a client whose root is alive; it blocks the
	 * calling thread and ignores interruption.
	 */
	public void waitForClientSideEditor() {
		// When the external browser flag is set this returns at once without waiting for the client.
		if (externalBrowser)
			return;

		// Wait time
		int wait = 40;

		// Wait for client to be available
		while (--wait >= 0) {
			ClientSideEditor e = getClientSideEditor();

			if (e != null && e.isRootAlive())
				return;

			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * Sends zoom command 2, the same code as the "Fit now" item.
	 */
	public void setFitNow() {
		ClientSideEditor e = getClientSideEditor();
		
		if (e != null)
			e.sendZoom(2);
	}

	/**
	 * The item is stored at slot mode, and the item whose mode equals dropMode becomes the
	 * dropdown default.
	 */
	private void addGridStyleItem(String caption, String img, int mode) {
		IzMenuItem mi = gridInsertItems[mode] = gridInsertDropdown.add(caption, appUI.getImage(img), SWT.RADIO, (v) -> {
			setGridStyle(mode);
		});

		if (mode == dropMode)
			gridInsertDropdown.setDefaultSelected(mi);
	}

	/**
	 * Only writes the parameter; dropMode itself changes in onPropertyChanged, which the property
	 * listener calls.
	 */
	private void setGridStyle(int dropMode) {
		panelProps.setInt("gridInsertControlsStyle", dropMode);
		updateDropTooltip(dropMode);
	}

	/**
	 * A mode outside 0 to 4 leaves the tooltip without the item name.
	 */
	private void updateDropTooltip(int dropMode) {
		String tt = "Distribute dropped controls";

		if (dropMode >= 0 && dropMode < gridInsertItems.length)
			tt += " - " + gridInsertItems[dropMode].getText();

		gridDropItem.setToolTipText(tt);
	}

	public int getDropMode() {
		return dropMode;
	}
	/**
	 * Builds the external-browser page in a two-column grid: a label or blank cell on the left and
	 * a link or buttons on the right. It adds an optional secure section and ends with the
	 * connection state and its buttons.
	 */
	private Composite createWebPanel(Composite parent) {
		detectBrowsers();
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 20;
		gridLayout.marginWidth = 20;
		Composite panel = new Composite(parent, SWT.NONE);
		{	GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true);
			panel.setLayoutData( gridData);
		}
		panel.setLayout( gridLayout);
		// Without a registered resource there is no address to show, so only the failure text is
		// added.
		if (panelResource == null) {
			final Label failureMessage = new Label( panel, SWT.WRAP);
			GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true);
			failureMessage.setLayoutData( gridData);
			failureMessage.setText("The internal web server has failed to start.\nSee the Console output for more information.");
			failureMessage.setFont( appUI.getBoldFont() );
			return panel;
		}
		final int webServerPort = InternalWebServer.getInstance().getWebServerPort();
		{	GridData gridData = new GridData( SWT.LEFT, SWT.CENTER, false, false);
			Label xx = new Label( panel, SWT.NONE);
			xx.setLayoutData( gridData);
			xx.setText("&Normal:");
		}
		final Text text = new Text( panel, SWT.READ_ONLY | SWT.BORDER);
		{	GridData gridData = new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1);
			text.setLayoutData( gridData);
			text.setText( "http://localhost:" + webServerPort + "/zalteNexDesigner.html?" + panelResource);
		}
		// Empty label filling the left cell, so the buttons line up under the address field.
		new Label( panel, SWT.NONE);
		{
			Composite panel2 = new Composite( panel, SWT.NONE);
			panel2.setLayout( new FlowLayout( 2));
			{
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Launch Default  ");
				b.addListener( SWT.Selection, event -> {
						try {
							Desktop.getDesktop().browse( new URI( text.getText()));
						} catch ( Exception e) {
							Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", e);
						}
				});
			}
			if (chromePath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  C&hrome  ");
				b.addListener( SWT.Selection, event -> launchBrowser( chromePath, text.getText()));
			}
			if (chromeCanaryPath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  Chrome C&anary  ");
				b.addListener( SWT.Selection, event -> launchBrowser( chromeCanaryPath, text.getText()));
			}
			if (edgePath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Edge  ");
				b.addListener( SWT.Selection, event -> launchEdge( text.getText()));
			}
			if (firefoxPath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Firefox  ");
				b.addListener( SWT.Selection, event -> launchBrowser( firefoxPath, text.getText()));
			}
			if (safariPath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Safari  ");
				b.addListener( SWT.Selection, event -> launchBrowser( safariPath, text.getText()));
			}
			{
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Copy link  ");
				b.addListener( SWT.Selection, event -> Utilities.setClipboard( text.getText()));
			}
		}
		final int secureWebServerPort = InternalWebServer.getInstance().getSecureWebServerPort();
		// The secure section is shown only when the secure port is positive.
		if (secureWebServerPort > 0) {
			{	GridData gridData = new GridData( SWT.LEFT, SWT.CENTER, false, false);
				gridData.verticalIndent = 20;
				Label xx = new Label( panel, SWT.NONE);
				xx.setLayoutData( gridData);
				xx.setText("&Secure:");
			}
			{	GridData gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
				gridData.verticalIndent = 20;
				final Text text2 = new Text( panel, SWT.READ_ONLY | SWT.BORDER);
				text2.setLayoutData( gridData);
				text2.setText( "https://localhost:" + secureWebServerPort + "/zalteNexDesigner.html?" + panelResource);
				new Label( panel, SWT.NONE);
				Composite panel2 = new Composite( panel, SWT.NONE);
				panel2.setLayout( new FlowLayout( 2));
				{
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  &Launch Default  ");
					b.addListener( SWT.Selection, event -> {
							try {
								Desktop.getDesktop().browse( new URI( text2.getText()));
							} catch ( Exception e) {
								Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", e);
							}
					});
				}
				if (chromePath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  C&hrome  ");
					b.addListener(SWT.Selection, event -> launchBrowser( chromePath, text2.getText()));
				}
				if (chromeCanaryPath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  Chrome C&anary  ");
					b.addListener( SWT.Selection, event -> launchBrowser( chromeCanaryPath, text2.getText()));
				}
				if (edgePath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  &Edge  ");
					b.addListener( SWT.Selection, event -> launchEdge( text2.getText()));
				}
				if (firefoxPath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  &Firefox  ");
					b.addListener( SWT.Selection, event -> launchBrowser( firefoxPath, text2.getText()));
				}
				if (safariPath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  &Safari  ");
					b.addListener( SWT.Selection, event -> launchBrowser( safariPath, text2.getText()));
				}
				{
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  C&opy link  ");
					b.addListener( SWT.Selection, event -> Utilities.setClipboard( text2.getText()));
				}
			}
		}
		{	GridData data = new GridData( SWT.LEFT, SWT.CENTER, false, false);
			data.verticalIndent = 20;
			Label xx = new Label( panel, SWT.NONE);
			xx.setLayoutData( data);
			xx.setText("State:");
		}
		stateLabel = new Label( panel, SWT.NONE);
		{	GridData data = new GridData( SWT.FILL, SWT.CENTER, true, false);
			data.verticalIndent = 20;
			stateLabel.setLayoutData( data);
		}
		new Label( panel, SWT.NONE);
		final int buttonWidth;
		{	GridData data = new GridData( SWT.LEFT, SWT.CENTER, false, false);
			// Both buttons get the same width hint so they line up.
			buttonWidth = data.widthHint = appUI.cx( 100);
			disconnectButton = new Button( panel, SWT.NONE);
			disconnectButton.setLayoutData( data);
			disconnectButton.setText("&Disconnect");
			disconnectButton.addListener( SWT.Selection, event -> {
					// updateState runs both inside disposeClientSideEditor and again here; the
					// extra call is harmless because it only sets enablement and the label.
					PanelEditor.this.disposeClientSideEditor();
					PanelEditor.this.updateState();
			});
		}
		new Label( panel, SWT.NONE);
		{	GridData data = new GridData( SWT.LEFT, SWT.CENTER, false, false);
			data.widthHint = buttonWidth;
			pauseButton = new Button( panel, SWT.NONE);
			pauseButton.setLayoutData( data);
			pauseButton.setText("&Pause");
			pauseButton.addListener( SWT.Selection, event -> {
					PanelEditor.this.pauseClientSideEditor();
					PanelEditor.this.updateState();
			});
		}
		updateState();
		return panel;
	}

	/**
	 * Windows starts the executable with the address; macOS uses "open -a" with the application
	 * name. Other systems raise an IOException that is shown as an error dialog.
	 */
	private void launchBrowser( String browserPath, String uri) {
		try {
			if (SystemConfig.isWindows) {
				new ProcessBuilder( browserPath, uri).start();
			} else if (SystemConfig.isMac) {
				new ProcessBuilder( "open", "-a", browserPath, uri).start();
			} else {
				throw new IOException( "Cannot launch browser under Linux yet");
			}
		} catch (IOException e) {
			Activator.openError(getShell(), "Error launching browser", "Failed to launch browser.", e);
		}
	}
	/**
	 * Characters that the command interpreter treats specially are escaped with a caret; for
	 * example "a&b" becomes "a^&b". On macOS the browser opens by application name instead.
	 */
	private void launchEdge( String uri) {
		if (SystemConfig.isWindows) {
			try {
				new ProcessBuilder( edgePath, "/c", "start", "microsoft-edge:" + uri.replace( "&", "^&").replace( "|", "^|").replace( "*", "^*")).start();
			} catch (IOException e) {
				Activator.openError(getShell(), "Error launching browser", "Failed to launch browser.", e);
			}
		} else {
			launchBrowser( edgePath, uri);
		}
	}

	/**
	 * Pauses the session of the client-side editor, if any.
	 */
	private void pauseClientSideEditor() {
		ClientSideEditor editor = getClientSideEditor();
		if (editor != null)
			editor.pauseSession();
	}

	/**
	 * Runs on the UI thread and only updates the controls of the link page; with the embedded
	 * browser disconnectButton is null, so nothing happens.
	 */
	private void updateState() {
		Display display = Display.getDefault();
		if (display.getThread() != Thread.currentThread()) {
			display.asyncExec(() -> PanelEditor.this.updateState());
		} else {
			if (disconnectButton != null && !disconnectButton.isDisposed()) {
				ClientSideEditor editor = getClientSideEditor();
				boolean isConnected = editor != null,
						flag = isConnected && editor.isSessionPaused();
				disconnectButton.setEnabled(isConnected);
				pauseButton.setEnabled(isConnected && !flag);
				// A paused session shows "Paused" even though it is still connected.
				stateLabel.setText(flag ? "Paused" : (isConnected ? "Connected" : "Not connected"));
			}
		}
	}

	/**
	 * Either a browser or a composite with a failure message is created; only a browser gets the
	 * four JavaScript callbacks and a startBrowser call.
	 */
	private Composite createBrowserPanel(Composite composite) {
		Composite browserOrFailure = SWTHelper.createBrowserOrCompositeForFailure(composite, appUI.widgetBackground);
		{	GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true);
			browserOrFailure.setLayoutData( gridData);
		}
		if (browserOrFailure instanceof Browser) {
			Display display = browserOrFailure.getDisplay();
			browser = (Browser) browserOrFailure;
			new BrowserFunction( browser, "EclipseLog") {
				public Object function( Object[] arguments) {
					Object arg0, arg1;
					// The page passes a numeric level and a text; JavaScript numbers arrive as
					// Double and are cut to int.
					if (arguments.length == 2 && (arg0 = arguments[0]) instanceof Double && (arg1 = arguments[1]) instanceof String)
						ClientSideEditor.logJsMessage( ((Double) arg0).intValue(), (String) arg1);
					else
						ILog.WARNING( PanelEditor.class, "Invalid parameters to EclipseLog function");
					return null;
				}
			};
			new BrowserFunction( browser, "EclipseSend") {
				public Object function( Object[] arguments) {
					Object arg0;
					if (arguments.length == 1 && (arg0 = arguments[0]) instanceof String) {
						String str = (String) arg0;
						if (!Workbench.getInstance().isClosing()) {
							// Any message from the page promotes the pending editor first, so
							// inbound data reaches the editor created by the last startBrowser.
							activeEditor = pendingClientEditor;
							try {
								int len = str.length();
								if (len == 0) {
									ILog.SEVERE( getClass(), "Received a zero-length transaction from JavaScript in 'EclipseSend'");
								} else {
									byte[] data = new byte[len];
									// Fills the array from the end; the byte order matches the
									// string.
									while (len-- > 0)
										data[len] = (byte) str.charAt( len);
									ClientSideEditor editor = PanelEditor.this.getClientSideEditor();
									if (editor != null)
										editor.processInbound( data);
								}
							} catch (Throwable e) {
								ILog.SEVERE( PanelEditor.class, "Failed EclipseSend", e);
							}
						}
					} else {
						ILog.WARNING( PanelEditor.class, "Invalid parameters to EclipseSend function");
					}
					return null;
				}
			};
			new BrowserFunction( browser, "EclipseOffsetCursor") {
				public Object function( Object[] arguments) {
					Object arg0, arg1;
					// Moves the mouse pointer by the offsets from the page, relative to where it
					// is now.
					if (arguments.length != 2 || !((arg0 = arguments[0]) instanceof Double) || !((arg1 = arguments[1]) instanceof Double)) {
						ILog.WARNING( PanelEditor.class, "Invalid parameters to EclipseOffsetCursor function");
						return null;
					}
					int dx = ((Double) arg0).intValue(),
						dy = ((Double) arg1).intValue();
					try {
						if (!display.isDisposed() && !Workbench.getInstance().isClosing()) {
							Point pt = display.getCursorLocation();
							display.setCursorLocation( pt.x + dx, pt.y + dy);
						}
					} catch (Throwable e) {
						ILog.SEVERE( PanelEditor.class, "Failed EclipseOffsetCursor", e);
					}
					return null;
				}
			};
			// The first argument is checked for a document mode number on the older browser
			// engine, and the second holds the user agent; both are optional.
			new BrowserFunction( browser, "EclipseStarted") {
				public Object function( Object[] arguments) {
					if (!Workbench.getInstance().isClosing()) {
						try {
							Object arg0;
							if (arguments.length > 0 && (arg0 = arguments[0]) instanceof String) {
								String str = (String) arg0;
								String userAgent = "<unknown>";
								Object arg1;
								if (arguments.length > 1 && (arg1 = arguments[1]) instanceof String)
									userAgent = (String) arg1;
								if (!SWTHelper.isUsingMSIE()) {
									final String browserTypeStr;
									switch (SWTHelper.getBrowserType()) {
									case 3	: browserTypeStr = "WebKit"; break;
									case 1	: browserTypeStr = "Default"; break;
									case 2	: browserTypeStr = "Microsoft Edge"; break;
									case 0	: browserTypeStr = "not tested yet"; break;
									default	: browserTypeStr = "UNKNOWN"; break;
									}
									userAgent = "[type=" + browserTypeStr + "] : " + userAgent;
								} else {
									try {
										// Quotes around the number are removed before parsing;
										// modes below 11 are logged as severe, and text that is
										// not a number is ignored.
										int len = str.length() - 1;
										if (len > 1 && str.charAt(0) == '"' && str.charAt( len) == '"')
											str = str.substring( 1, len);
										int mode = Integer.parseInt( str);
										if (mode >= 11)
											userAgent += ", MSIE document mode = " + mode;
										else
											ILog.SEVERE( PanelEditor.class, "MSIE document mode = " + mode + ", less than Microsoft Internet Explorer 11!"); 
									} catch (Throwable ignore) {}
								}
								if (!userAgent.equals( browserUserAgent)) {
									browserUserAgent = userAgent;
									ILog.INFO( PanelEditor.class, "Browser user agent = " + userAgent);
								}
							}
							// Stops the retry timers and promotes the pending editor.
							PanelEditor.this.browserStarted = true;
							activeEditor = pendingClientEditor;
							ILog.WARNING( PanelEditor.class, "EclipseStarted invoked successfully from JS: browserLoadAttempt = " + browserLoadAttempt);
						} catch (Throwable e) {
							ILog.SEVERE( PanelEditor.class, "Failed EclipseStarted", e);
						}
					}
					return null;
				}
			};
			startBrowser();
		}
		return browserOrFailure;
	}
	/**
	 * Disposes any active editor, then creates a new pending one. Without a registered resource an
	 * error page is shown and the editor becomes active at once; otherwise the designer address is
	 * loaded with retries.
	 */
	private void startBrowser() {
		if (browser == null)
			return;
		if (activeEditor != null)
			activeEditor.dispose();
		final ClientSideEditor editor = pendingClientEditor = new ClientSideEditor( this, null, false);
		if (panelResource == null) {
			browser.setText("<html><body><p style='font:bold 30px sans-serif'>Failed WebSocket communication, cannot start Panel Designer.");
			activeEditor = pendingClientEditor = editor;
		} else {
			// When the page finishes loading and no initialized editor exists, this startup's
			// editor becomes active; the listener removes itself so it fires once.
			loadProgressListener = new ProgressAdapter() {
				@Override
				public void completed( ProgressEvent arg0) {
					browser.removeProgressListener( this);
					if (activeEditor == null || !activeEditor.isInitialized()) {
						activeEditor = editor;
						editor.setInitialized();
						ILog.WARNING( PanelEditor.class, "Browser client has connected: browserStarted = " + browserStarted + ", browserLoadAttempt = " + browserLoadAttempt);
					}
				}
			};
			// "browserGeneration" is a generation number of the browser startups, so that retry timers started
			// by an earlier startup do not affect the current one.
			String url = "http://localhost:" + InternalWebServer.getInstance().getWebServerPort() + "/zalteNexDesigner.html";
			if (debugEnabled)
				url += "?Dev";
			// Counters are reset before the generation is bumped, so the first loadUrl is attempt
			// 1 of the new generation.
			browserStarted = false;
			browserLoadAttempt = 0;
			loadUrl( url, ++browserGeneration);
		}
	}

	private void loadUrl( final String url, final int generation) {
		// A call from an older generation (generation != browserGeneration) or one made after the page has
		// started does nothing, so stale timers never reload the page.
		if (browser == null || browser.isDisposed() || generation != browserGeneration || browserStarted)
			return;
		// Removed before being added again, so a retry never registers the listener twice.
		if (loadProgressListener != null)
			browser.removeProgressListener( loadProgressListener);
		browser.addProgressListener( loadProgressListener);
		// The counter is increased before the limit check, so attempt 10 is still loaded but
		// schedules no further retry: attempts run at 0, 6, 12 and so on up to 54 seconds.
		browserLoadAttempt++;
		browser.setUrl( url);
		ILog.WARNING( PanelEditor.class, "Browser load URL (" + url + "): browserLoadAttempt = " + browserLoadAttempt);
		if (browserLoadAttempt >= 10) {
			ILog.WARNING( PanelEditor.class, "Browser did not signal EclipseStarted after 10 setUrl attempt(s): " + url);
			return;
		}
		// Each attempt schedules its own retry after 6000 ms. The retry is dropped if a newer
		// startup has bumped browserGeneration, if EclipseStarted has arrived, or if the browser is gone. For
		// example, after attempt 3 the next load is attempt 4, six seconds later.
		browser.getDisplay().timerExec( 6000, () -> {
				if (browser == null || browser.isDisposed() || generation != browserGeneration || browserStarted)
					return;
				// The page has not signalled EclipseStarted in time: load it again within the same generation.
				ILog.WARNING( PanelEditor.class, "Browser EclipseStarted not seen in 6000ms - retrying setUrl (attempt " + (browserLoadAttempt + 1) + ")");
				loadUrl( url, generation);
		});
	}
	/**
	 * With the embedded browser a refresh reloads the whole designer page and creates a new
	 * pending client editor.
	 */
	private void refresh() {
		// With externalBrowser set, a connected editor is only asked to refresh. Otherwise the whole
		// browser page is restarted.
		if (externalBrowser) {
			ClientSideEditor editor = getClientSideEditor();
			if (editor != null)
				editor.sendRefresh();
		} else {
			startBrowser();
		}
	}

	/**
	 * Order matters: device and theme defaults are loaded, transactionProcessor is registered, the
	 * designer parameters are read, the actions are built, then the toolbars, the tree and
	 * property editor, and the browser or link page. The saved selection and component choice are
	 * restored last.
	 */
	@Override
	protected void createEditorComposite(Composite parent)
	{
		// Loads the shared device and theme defaults before the theme fields are set from them.
		loadClientDeviceSettings();
		
		// The instance theme names are refreshed from the shared defaults, because other editors
		// may have changed them since this instance was built.
		desktopTheme = desktopThemeName;
		mobileTheme = mobileThemeName;
		// When mobileThemeName holds a non-empty value, the desktop theme becomes the built-in
		// default desktop name in place of desktopThemeName.
		if (mobileTheme != null && !mobileTheme.isEmpty()) {
			desktopTheme = UIThemes.DEFAULT_DESKTOP_NAME.name;
		}
		
		// The returned value is kept in panelResource.
		panelResource = WebSocketServer.registerTransactionProcessor(transactionProcessor);

		// The listener added here is removed in dispose; it keeps the grid and selection option
		// menus in step with the parameters.
		panelProps = Preference.getInstance().getDesignerParameters();
		panelProps.addPropListener( eventListener  );
		
		// 2, horizontal overwrite, is used when the parameter was never stored.
		dropMode = panelProps.getInt( "gridInsertControlsStyle", 2 );

		// The actions are created before the toolbars because the toolbar code adds them to
		// dropdowns.
		createMoveSizeActions();
		createGeneralActions();
		createGridActions();
		createToolbarItems();
		createToolbar2();
		createComponentLabels();

		//
		// Components tree
		//
		parent.setLayout( new FillLayout() );
		// Horizontal split: the tree and properties on the left, the browser on the right, with
		// weights 2 to 5 set at the end.
		SashForm ss = new SashForm( parent, SWT.HORIZONTAL | SWT.SMOOTH );

		Composite tree = new Composite( ss, SWT.NONE );
		GridLayout layout = new GridLayout( 2, false );
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		tree.setLayout( layout );

		// Vertical split between the structure tree and the property editor, set to equal weights
		// below.
		SashForm components = new SashForm( tree, SWT.VERTICAL | SWT.SMOOTH );
		components.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

		LineWidget line = new LineWidget( tree, false, 0, -1 );
		line.setLayoutData( new GridData( SWT.CENTER, SWT.FILL, false, true ) );

		GridLayout layout3 = new GridLayout( 1, false );
		layout3.verticalSpacing = 0;
		layout3.marginWidth = 0;
		layout3.marginHeight = 0;
		Composite treeCmp = new Composite( components, SWT.NONE );
		treeCmp.setLayout( layout3 );
		createStructurePanel( treeCmp );
		new LineWidget( treeCmp, true, 0, -1 ).setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

		GridLayout layout4 = new GridLayout( 1, false );
		layout4.marginWidth = 0;
		layout4.marginHeight = 0;
		layout4.verticalSpacing = 0;
		Composite propsCmp = new Composite( components, SWT.NONE );
		propsCmp.setLayout( layout4 );
		new LineWidget( propsCmp, true, 0, -1 ).setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

		Composite styleVContainer = new Composite( propsCmp, SWT.NONE );
		styleVContainer.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		styleVContainer.setLayout( new FillLayout() );
		

		/*
		 * Properties box
		 */
		try {
			// The editor cannot work without the property editor, so a failure here is raised as
			// an InternalError.
			propertyEditor = new PropertyEditor( this, styleVContainer, Activator.setupPanel, true, true, null );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			throw new InternalError( "Cannot create properties", e );
		}
		propertyEditor.setFixedTooltips();
		components.setWeights( new int[] { 5, 5 } );

		/*
		 * Browser composite
		 */
		Composite browserCmp = new Composite( ss, SWT.NONE );
		GridLayout layout2 = new GridLayout( 2, false );
		layout2.horizontalSpacing = 0;
		layout2.marginWidth = 0;
		layout2.marginHeight = 0;
		browserCmp.setLayout( layout2 );
		
		LineWidget line2 = new LineWidget( browserCmp, false, 0, -1 );
		line2.setLayoutData( new GridData( SWT.CENTER, SWT.FILL, false, true ) );
	
		int lev = ((IEUICompCommon)panel).getEditorPropCnr( true ).getInt( "zoomLevel" );

		// Unset or out-of-range values keep 100; for example a stored 0 leaves zoomLevel at 100.
		if( lev >= 5 && lev <= 1000 ) zoomLevel = lev;
		
		canvasComposite = externalBrowser? createWebPanel( browserCmp ) : createBrowserPanel( browserCmp );

		//
		// Edit menu
		//
		IzSubMenu alignComponents = new IzSubMenu( "Component alignment", appUI.getImage( "comp_align_left.gif" ) );
		// Submenus are filled after the shared list is built; they are the same objects as those
		// in contextMenuItems.
		IzSubMenu alignSurround = new IzSubMenu( "Align components", appUI.getImage( "alignleft.png" ) );
		IzSubMenu distribute = new IzSubMenu( "Distribute components", appUI.getImage( "distribute_horizontal_centers.gif" ) );
		IzSubMenu coordinatesEdit = new IzSubMenu( "Absolute layout", appUI.getImage( "absolute_edit.png" ) );
		IzSubMenu gridEdit = new IzSubMenu( "Grid", appUI.getImage( "grid_edit.gif" ) );

		IzSubMenu show = new IzSubMenu( "Show", appUI.getImage( "show.gif" ) );

		// A null entry places a separator. The same list is kept in contextMenuItems so the
		// structure tree context menu shows the same entries as the canvas menu.
		Object[] ctx = //
			new Object[] { //
				mobileComponentMenu, //
				desktopComponentMenu, //
				containerSubMenu, //
				null, //
				pasteOverAction, //
				duplicateAction, //
				null, //
				pauseAction, //
				layoutAction, //
				null, //
				show, // Show sub menu
				null, //
				alignComponents, //
				alignSurround, //
				distribute, //
				null, //
				coordinatesEdit, //
				gridEdit//
		};
		this.contextMenuItems = ctx;

		// The canvas menu refreshes all actions when it opens, then shows the shared items
		// followed by the clipboard actions and externalize texts.
		this.contextMenu = new IzMenu( canvasComposite );
		this.contextMenu.setMenu( canvasComposite, false ).omitDisabled().addMenuListener( () -> updateMenuActions() ).addItems( ctx, null, //
			cutAction, copyAction, pasteBeforeAction, pasteAction, pasteAfterAction, //
			null, deleteAction, //
			null, externalizeTextsAction );
		
		// The Show submenu lists container and VirtualSpace navigation, then the VirtualSpace
		// annotation actions and the panel annotation actions, with separators between them.
		show.add( showInContainerAction,
			null, showVirtualSpaceAction, showVSComponentAction,
			showVSFocusActionAction, showVSActionAction, showVSFieldAction, showVSTableAction, showVSTableColumnAction, null );
		for ( PartAction a : vsAnnotationActions ) {
			show.add( a );
		}
		show.addSeparator();
		for ( PartAction a : panelAnnotationActions ) {
			show.add( a );
		}
		
		gridEdit.add( //
			clearCellsAction, null, //
			insertRowBeforeAction, insertRowAfterAction, null, //
			insertColumnBeforeAction, insertColumnAfterAction, null, //
			deleteRowAction, deleteColumnAction, null, //
			extendOverwriteHorzAction, extendInsertHorzAction, null, //
			extendOverwriteVertAction, extendInsertVertAction, null, //
			shrinkHorzAction, shrinkCompactHorzAction, null, // 
			shrinkVertAction, 
			shrinkCompactVertAction
		);

		coordinatesEdit.add( //
			moveHorizontallyAction, sizeHorizontallyAction, null, //
			moveVerticallyAction, sizeVerticallyAction, null, //
			resetMoveSizeAction );

		alignComponents.add( //
			alignComponentLeftAction, //
			alignComponentCenterAction, //
			alignComponentRightAction, //
			alignComponentFillAction, //
			null, //
			alignComponentTopAction, //
			alignComponentMiddleAction, //
			alignComponentBottomAction, //
			alignComponentVFillAction//
		);

		alignSurround.add( //
			alignLeftAction, //
			alignCenterAction, //
			alignRightAction, //
			null, //
			alignTopAction, //
			alignMiddleAction, //
			alignBottomAction, //
			null, //
			alignWidthAction, //
			alignHeightAction, //
			alignSizeAction );

		distribute.add( distributeHorizontalAction, distributeVerticalAction );


		ss.setWeights( new int[] { 2, 5 } );
		
		/*
		 * Restore selection from memento.
		 */
		ClientSideEditor editor = getClientSideEditor();
		if (editor != null && restoreMemento != null )
			editor.saveState( restoreMemento );

		// The tree selection saved by saveStateImpl under treeSelection is restored after the tree
		// exists.
		PropHelper.restoreTree( fileResource, restoreMemento, "treeSelection", treeViewer, panel );
		// Needs componentActions and the labels, so it runs after the toolbars and labels are
		// built.
		restoreSelectedComponent();

		// Applies the stored language only if a derived text table still has that code.
		refreshLanguage();
	}

	
	/*
	 * Shared actions - update at menu init.
	 */
	private void updateMenuActions()
	{
		// Refreshes every action group before a menu shows, so items are enabled correctly when
		// omitDisabled hides the others.
		updateSelectionState();
		updateAbsoluteActions();
		updateGeneralActions();
		updateGridActions();
	}

	/**
	 * Returns early when nothing changes; otherwise the button, the preference and the tree filter
	 * are updated together.
	 */
	public void setIncludeStyles(boolean yes) {
		if (yes == includeStyles)
			return;
		includeStyles = yes;
		includeStylesButton.setSelection(yes);
		Activator.getInstance().getPreferenceStore().setValue("panel.editor.includeStyles", yes);
		treeViewer.refresh();
	}

	public boolean areStylesIncluded() {
		return includeStyles;
	}
	
	public FilteredCommonViewer getTreeViewer() {
		return treeViewer;
	}

	
	private void createStructurePanel( Composite tree )
	{
		GridData gd = new GridData( SWT.FILL, SWT.FILL, true, false );
		gd.heightHint = appUI.cyProperty() + 6;
		
		GridLayout grid = new GridLayout( 3, false );
		// The side margins are half the column spacing.
		grid.marginWidth = (grid.horizontalSpacing = appUI.s4()) / 2;
		grid.marginHeight = 0;

		Composite header = new Composite( tree, SWT.NONE );
		header.setLayoutData( gd );
		header.setLayout( grid );
		appUI.applyHeaderGradient( header );
		
		CLabel structureIcon = new CLabel( header, SWT.NONE );
		structureIcon.setLayoutData( new GridData( SWT.LEFT, SWT.FILL, false, true ) );
		structureIcon.setImage( appUI.getImage( "panel_structure.gif" ) );
		structureIcon.setText( "Structure      " );
		structureIcon.setToolTipText( "Right-click to show the Structure context menu" );
		appUI.applyHeaderGradient( structureIcon );

		secondaryMenu = new IzMenu( structureIcon );
		secondaryMenu.setMenu( structureIcon, false );

		componentFilter = new IzFilter( header );
		componentFilter.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, true ) );
		
		includeStyles = Activator.getInstance().getPreferenceStore().getBoolean( "panel.editor.includeStyles" );
		// Hides the designer nodes of EditorStyles unless includeStyles is set; all other elements
		// pass.
		ViewerFilter filterStyles = new ViewerFilter() {
			@Override
			public boolean select( Viewer viewer, Object parentElement, Object element ) {
				if ( element instanceof DesignerProp ) {
					if ( ((DesignerProp)element).getPropCnr() instanceof EditorStyles ) {
						return includeStyles;	
					}
				}
				return true;
			}
		};

		GridData gd3 = new GridData( SWT.LEFT, SWT.CENTER, false, true );
		includeStylesButton = new FlatToolbarButton( header, appUI.imageStyles, b -> { setIncludeStyles( !b.getSelection() ); } );
		includeStylesButton.setToolTipText( "Include Styles" );
		includeStylesButton.setLayoutData( gd3 );
		includeStylesButton.setSelection( includeStyles );
		

		new LineWidget( tree, true, 0, -1 ).setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

		this.treeViewer = createFilteredCommonViewer( tree, componentFilter );
		treeViewer.addFilter( filterStyles );
		
		// The tree becomes the default selection provider, so the workbench sees its selection
		// when no other viewer is active.
		getMultiSelectionProvider().setDefaultProvider( treeViewer );

        ViewerToolTipSupport.enableFor(treeViewer);
        
		// The tree context menu starts with the shared items, after refreshing the actions, and
		// ends with externalize texts.
		registerViewer( treeViewer, 0, new ContextMenuContributorAdapter() {

			@Override
			public void prependMenuItems( Viewer viewer, IzMenu menu, DesignerProp selected ) {
				updateMenuActions();
				menu.addItems( contextMenuItems );
			}

			@Override
			public void appendMenuItems( Viewer viewer, IzMenu menuMgr, DesignerProp selected ) {
				menuMgr.addSeparator().add( externalizeTextsAction );
			}
			
		} );

		treeViewer.getTree().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

		secondaryMenu.add( new ExpandAllAction( this, treeViewer ) );
		secondaryMenu.add( new CollapseAllAction( this, treeViewer ) );
		
		DesignerProp input = ((IPropDesigner)panel).getDesigner();
		treeViewer.setComparator( new ViewerComparator() );
		// Keeps the root visible whatever the filter text is.
		treeViewer.getFilterInstance().addUnfiltered( input );
		treeViewer.setInput( new Object[] { input }  );
		treeViewer.expandAll();
	}

	@Override
	protected void selectionChangedEx(SelectionChangedEvent event)
	{
		// Selection events can arrive before the widgets exist; they are ignored until both are
		// built.
		if( propertyEditor == null || treeViewer == null ) return;
		
		// Update main selection properties for the properties forms.
		PropCnr[] propCnrs = propertyEditor.setViewerEditedProperties( treeViewer );
		
		// Sends the tree selection to the client as marks, but not while the marks themselves are
		// setting the tree, and not when the selection did not change.
		ClientSideEditor editor = getClientSideEditor();
		
		// With no client there is nothing to mark, so actions fall back to the tree selection.
		if (editor == null) {
			gridMode = false;
		}
		else if( !settingSelection && ! Arrays.equals( propCnrs, lastSelectedCnrs ) ) {
			gridMode = false;
			selectedComps.clear();
			for( PropCnr cnr : propCnrs ) {
				// A selected styles node stands for its owning component.
				if( cnr instanceof Styles ) {
					cnr = cnr.getParent();
				}
			
				// Only components that allow marking are sent; others stay selected in the tree
				// without a mark.
				if( cnr instanceof IEUICompCommon && ((IEUICompCommon) cnr).canMark() ) 
					selectedComps.add( (UIComp) cnr );
			}
			editor.sendSelection( selectedComps );
		}
		// Updated even when nothing was sent, so the next comparison uses the latest selection.
		lastSelectedCnrs = propCnrs;
	}

	/**
	 * Designer nodes of the marked components that are not disposed.
	 */
	public ArrayList<DesignerProp> getMarkedComponents()
	{
		ArrayList<DesignerProp> designer = new ArrayList<DesignerProp>();
		for( UIComp comp : selectedComps ) {
			if( ! comp.isDisposed() )
				designer.add( ((IPropDesigner) comp).getDesigner() );
		}
		return designer;
	}

	/**
	 * Both stamps are reset and both lists nulled, so the null check makes the next call rebuild
	 * the list.
	 */
	private void resetSelectionCache() {
		this.cachedSelectionTime = 0; 
		this.cachedMarkedTime = 0; 
		this.cachedSelectionList = null;
		this.cachedMarkedList = null;
	}
	/**
	 * With marked true the list is the non-disposed marks; otherwise it is the tree selection, and
	 * only when every selected item is a UI component. With useCache a list built less than 0.5 s
	 * ago is reused; the result cannot be modified.
	 */
	List<UIComp> getSelectedComponents(boolean marked, boolean useCache) {
		long t = System.nanoTime();
		long lastTime;
		List<UIComp> cachedList;
		
		if (useCache) {
			if (marked) {
				lastTime = cachedMarkedTime;
				cachedList = cachedMarkedList;
			}
			else {
				lastTime = cachedSelectionTime;
				cachedList = cachedSelectionList;
			}
			
			// 500_000_000 ns is 0.5 s; a list built 0.3 s ago is reused, one built 0.6 s ago is
			// rebuilt.
			if (t - lastTime < 500_000_000 && cachedList != null)
				return cachedList;
		}
		
		ArrayList<UIComp> list = new ArrayList<UIComp>();
		UIComp rootComp = null;
		if (marked) {
			for( UIComp comp : selectedComps ) {
				if( comp.isDisposed() ) 
					continue;
				list.add( comp );						
			}
		}
		else
		if (treeViewer != null) {
			// A tree selection that mixes a component with, for example, a styles node gives an
			// empty list, which disables the component actions.
			for( GProp<?> prop : Activator.getSelectedGProps( treeViewer.getSelection() ) ) {
				if( prop instanceof UIComp ) {
					UIComp comp = (UIComp) prop;
					
					if ( rootComp == null	 )
						rootComp = comp;
					
					list.add( comp );
				} else {
					// All must be UIComps.
					list.clear();
					break;
				}
			}
		}
		
		// Even an uncached request updates the cache, so the next cached call within 0.5 s reuses
		// this list.
		cachedList = Collections.unmodifiableList(list);
		if (marked) {
			cachedMarkedTime = t;
			cachedMarkedList = cachedList;
		}
		else {
			cachedSelectionTime = t;
			cachedSelectionList = cachedList;
		}
		return cachedList;
	}

	/**
	 * Reads a count and that many component paths from the client, replaces the marks with them
	 * and selects their designer nodes in the tree.
	 */
	void restoreMarks( ReadTransaction tr ) {
		selectedComps.clear();
		int cnt = tr.readUnsigned(); 
		while( --cnt >= 0 ) {
			String path = tr.readString();
			// A path without the components atom stands for the panel itself; otherwise everything
			// before that atom is cut away and the rest is resolved from the panel.
			int compIdx = path.indexOf( Atom.COMPONENTS.getAtomName() );
			GProp<?> prop;
			if( compIdx < 0 ) {
				prop = (GProp<?>) panel;
			}
			else {
				// Cut the panel path part.
				path = path.substring( compIdx );
				prop = panel.getPropFromPath( path );
			}
			if( prop instanceof UIComp ) {
				selectedComps.add( (UIComp) prop );
			} else {
				ILog.SEVERE( "Marked component '" + path + "' is not UIComp: " + prop );
			}
		}
		// gridMode is on whenever any mark exists.
		gridMode = !selectedComps.isEmpty();
		
		// settingSelection is held true while the tree selection is set from the marks, so
		// selectionChangedEx skips resending the selection to the client editor and leaves
		// gridMode and the marks unchanged.
		settingSelection = true;
		ArrayList<DesignerProp> designer = new ArrayList<>();
		for( UIComp comp : selectedComps ) {
			if ( comp instanceof IPropDesigner ) 
				designer.add( ((IPropDesigner) comp).getDesigner() );
		}
		// Returns how many items were selected; the assert below compares it with the designer
		// count.
		int numberOfItems = PropHelper.setSelection( treeViewer, designer );
		settingSelection = false;
		
		updateStatesEx();

		// Sanity check that every mark got selected.
		assert numberOfItems == designer.size() : "Failed setting selection, got " + numberOfItems + " items instead of " + designer.size() + " marks: " + Arrays.toString( selectedComps.toArray() );
	}
	
	/**
	 * Moves the pointer by an offset; calls from other threads wait on the UI thread through
	 * syncExec.
	 */
	void moveCursor( int x, int y )
	{
		final int xx = x;
		final int yy = y;
		Display display = Display.getDefault();
		if( display.getThread() != Thread.currentThread() ) {
			display.syncExec( () -> moveCursor( xx, yy ) );
			return;
		}
		Point p = display.getCursorLocation();
		display.setCursorLocation( p.x + x, p.y + y );
	}

	@Override
	public void doComplexOperationSelection( GProp<?>[] selection) {
		PropHelper.setSelection( treeViewer, PropHelper.getDesignerProps( selection )  );
	}

	/**
	 * Reads a drop from the client. Link drops open the link dialog for the target container;
	 * other drops add components, which become the marks and the tree selection and are sent back
	 * to the client.
	 */
	void dropComponents( ReadTransaction tr ) {
		DropInfo dropInfo;
		
		try {
			// A transaction that cannot be read is logged and dropped without telling the user.
			dropInfo = new DropInfo( tr, this, panel );
		} catch( Exception ex ) {
			ILog.SEVERE( this.getClass(), ex.getMessage() );
			return;
		}

		if (dropInfo.isLink) {
			ClientSideEditor editor = getClientSideEditor();
			if (editor != null) {
				// The editor is activated and the tree focused before the link dialog opens.
				getSite().getPage().activate( this );
				
				treeViewer.getControl().setFocus();
				editor.getDragDropPropCnr().getLinkData( dropInfo.getTargetContainer() ).doLink( true, getShell(), true );
			}
			return;
		}

		UIComp[] comps = dropInfo.performDrop();
		if( comps != null ) {
			
			treeViewer.refresh();
			
			// The dropped components become the marks, so later actions apply to them.
			gridMode = true;
			selectedComps.clear();
			selectedComps.addAll( List.of( comps ) );
			
			settingSelection = true;
			ArrayList<DesignerProp> designer = new ArrayList<>();
			for( UIComp comp : selectedComps ) {
				designer.add( ((IPropDesigner) comp).getDesigner() );
			}
			int numberOfItems = PropHelper.setSelection( treeViewer, designer );
			settingSelection = false;
			
			// States are updated before the property editor reads the new tree selection.
			updateStatesEx();
			
			// Update main selection properties for the properties forms.
			lastSelectedCnrs = propertyEditor.setViewerEditedProperties( treeViewer );
			
			ClientSideEditor editor = getClientSideEditor();
			if (editor != null) {
				// The dropped components are recorded as the last selection, so a following tree
				// event with the same containers does not send the marks again.
				lastSelectedCnrs = comps.clone();
				editor.sendSelection(selectedComps);
			}
			
			// Sanity check that every dropped component got selected.
			assert numberOfItems == designer.size() : "Failed setting selection, got " + numberOfItems + " items instead of " + designer.size() + " marks: " + Arrays.toString( selectedComps.toArray() );
			
		}
	}
	
	/**
	 * Updates selection, layout, language, alignment and cast controls after each state change;
	 * the components tool item changes only when the panel switches between mobile and desktop.
	 */
	@Override
	protected void updateStatesEx()
	{
		updateSelectionActions();
		mobileMode = panel.isMobileType();
		// Parsed as (mobileState != 0) != mobileMode; with mobileState 1 and mobileMode false this
		// is true != false, so the tool item is updated.
		if( mobileState < 0 || mobileState != 0 != mobileMode ) {
			mobileState = mobileMode? 1 : 0;	
			updateComponentsToolItem();
		}
		updateLayoutButton();
		updateLanguageItems();
		updateComponentAlignState();
		updateBoundsAlignState();
		updateCastMenu();
	}

	/**
	 * Focuses the tree before selecting, so the selection is shown in a focused viewer.
	 */
	@Override
	public boolean doOpen( GProp<?>[] props )
	{
		treeViewer.getControl().setFocus();
		PropHelper.selectPropsAndFocusTreeViewer( props, treeViewer );
		return true;
	}

	@Override
	public boolean doOpen( GProp<?> prop, int columnIndex, String eventBindingName )
	{
		// setFocus returns a negative value when the property could not be reached.
		return setFocus( panel, treeViewer, componentFilter, propertyEditor, prop, columnIndex, eventBindingName ) >= 0;
	}
	/**
	 * The value must be 0 to 4, since it indexes gridInsertItems.
	 */
	void setInsertStyle( int insertStyle )
	{
		dropMode = insertStyle;
		gridInsertDropdown.setDefaultSelected( gridInsertItems[dropMode] );
		updateDropTooltip( dropMode );
	}
	
	/**
	 * Any designer parameter change brings the drop mode, selection options, grid size check and
	 * empty-cell check back in step with the stored values.
	 */
	private void onPropertyChanged( GEvent event )
	{
		// Insert mode
		int mode = panelProps.getInt( "gridInsertControlsStyle" );
		if( mode != dropMode ) {
			dropMode = mode;
			gridInsertDropdown.setDefaultSelected( gridInsertItems[mode] );
		}
		loadSelectionOptions();
		gridSizeItem.setSelection( panelProps.getInt( "gridSizeMode", 0 ) != 0 );

		updateGridState();
	}

	/**
	 * Shows the stored "Show empty cells" choice in its menu item.
	 */
	private void updateGridState()
	{
		emptyCellsItem.setSelection( panelProps.getBool( "areEmptyCellsDisplayed", true ) );
	}

	private PartAction shrinkCompactHorzAction;
	private PartAction alignWidthAction;
	private static AddComponentAction propAdd;

	private String nameToInspect;
	private PartAction moveHorizontallyAction;
	private PartAction moveVerticallyAction;
	private PartAction sizeHorizontallyAction;
	private PartAction sizeVerticallyAction;
	private PartAction resetMoveSizeAction;
	private PartAction actionCpm3;
	private PartAction actionCpm5;
	private PartAction visualAction;
	private PartAction selectParentAction;
	private PartAction selectChildAction;
	private PartAction keepAddingAction;
	private PartAction actionCpm11;
	private PartAction extraAction5;
	private PartAction actionCpm8;
	private PartAction actionCpm5a;
	private PartAction alignSizeAction;

	private ToolItem verticalAlignTool;
	private final IzMenuItem[] verticalAlignItems = new IzMenuItem[4];
	private PartAction selectNextAction;
	private PartAction selectPreviousAction;
	private PartAction rectangleMarkComponentsAction;
	private PartAction rectangleMarkContainersAction;
	private PartAction pathMarkComponentsAction;

	/**
	 * The print command is sent to the client editor as an editor reset; nothing is printed
	 * locally.
	 */
	@Override
	protected void performPrint()
	{
		ClientSideEditor ces = getClientSideEditor();
		if (ces != null) ces.sendEditorReset();
	}

	/**
	 * Creates the bounds alignment actions with negative codes, so they follow gridMode, and puts
	 * them in a dropdown whose default item is left.
	 */
	private void createBoundsAlignActions()
	{
		alignLeftAction = new ArrangeComponentsAction("&Left", "alignleft.png", -4,
		        SWT.MOD1 | SWT.ARROW_LEFT);
		alignCenterAction = new ArrangeComponentsAction("&Center", "aligncenter.png", -44,
		        SWT.MOD1 | SWT.SHIFT | SWT.ARROW_LEFT);
		alignRightAction = new ArrangeComponentsAction("&Right", "alignright.png", -6,
		        SWT.MOD1 | SWT.ARROW_RIGHT);
		alignTopAction = new ArrangeComponentsAction("&Top", "aligntop.png", -8,
		        SWT.MOD1 | SWT.ARROW_UP);
		alignMiddleAction = new ArrangeComponentsAction("&Middle", "alignmid.png", -88,
		        SWT.MOD1 | SWT.SHIFT | SWT.ARROW_UP);
		alignBottomAction = new ArrangeComponentsAction("&Bottom", "alignbottom.png", -2,
		        SWT.MOD1 | SWT.ARROW_DOWN);
		alignWidthAction = new ArrangeComponentsAction("&Width", "alignwidth.gif", -66,
		        SWT.MOD1 | SWT.SHIFT | SWT.ARROW_RIGHT);
		alignHeightAction = new ArrangeComponentsAction("&Height", "alignheight.gif", -22,
		        SWT.MOD1 | SWT.SHIFT | SWT.ARROW_DOWN);
		alignSizeAction = new ArrangeComponentsAction("&Size", "alignsize.gif", -5,
		        SWT.MOD2 | SWT.ARROW_RIGHT);

		// A dropdown whose button runs the default item, here align left.
		boundsAlignTool = new ToolItem(toolBar, SWT.DROP_DOWN);
		boundsAlignTool.setToolTipText("Align components");
		DropdownSelectionListener dl = new DropdownSelectionListener(boundsAlignTool, true);
		dl.getMenu().omitDisabled();
		dl.setDefaultSelected(dl.add(alignLeftAction));
		dl.add(alignCenterAction);
		dl.add(alignRightAction);
		dl.addSeparator();
		dl.add(alignTopAction);
		dl.add(alignMiddleAction);
		dl.add(alignBottomAction);
		dl.addSeparator();
		dl.add(alignWidthAction);
		dl.add(alignHeightAction);
		dl.add(alignSizeAction);
		dl.addSeparator();

		distributeHorizontalAction = new PartAction(this, "Distribute horizontally",
		        ir.get("distribute_horizontal_spacing.gif"))
		        .with(() -> distributeComponents(true, true));
		distributeVerticalAction = new PartAction(this, "Distribute vertically",
		        ir.get("distribute_vertical_spacing.gif"))
		        .with(() -> distributeComponents(true, false));

		// Distribute gets its own cascade submenu inside the dropdown.
		distributeMenuItem = new IzMenuItem(dl.getMenu(), SWT.CASCADE, "Distribute",
		        appUI.getImage("distribute_horizontal_centers.gif"));
		IzMenu distMenu = new IzMenu(distributeMenuItem);
		distributeMenuItem.setMenu(distMenu);
		new IzMenuItem(distMenu, distributeHorizontalAction);
		new IzMenuItem(distMenu, distributeVerticalAction);
	}

	/**
	 * The tree selection must hold at least two components with bounds, none of them a panel; each
	 * action is then enabled by a dry run, and the tool only when some action can run.
	 */
	private void updateBoundsAlignState()
	{
		List<UIComp> v = getSelectedComponents(false, false);
		boolean multi = v.size() >= 2;
		boolean positioned = true;
		if (multi)
			for (UIComp pe : v)
			{
				if (pe instanceof UIPanelBase || !(pe instanceof IEUICompCommon)
				        || ((IEUICompCommon) pe).getBounds() == null) multi = false;
				// Distribution also needs every component's layout to accept a position.
				positioned &= pe.getLayout().canSetPosition();
			}
		boolean left, center, right, top, middle, bottom, width, height, size, distH, distV;
		alignLeftAction.setEnabled(left = multi && alignBounds(false, -4));
		alignCenterAction.setEnabled(center = multi && alignBounds(false, -44));
		alignRightAction.setEnabled(right = multi && alignBounds(false, -6));
		alignTopAction.setEnabled(top = multi && alignBounds(false, -8));
		alignMiddleAction.setEnabled(middle = multi && alignBounds(false, -88));
		alignBottomAction.setEnabled(bottom = multi && alignBounds(false, -2));
		alignWidthAction.setEnabled(width = multi && alignBounds(false, -66));
		alignHeightAction.setEnabled(height = multi && alignBounds(false, -22));
		alignSizeAction.setEnabled(size = multi && alignBounds(false, -5));

		distributeHorizontalAction.setEnabled(distH = positioned && multi && distributeComponents(false, true));
		distributeVerticalAction.setEnabled(distV = positioned && multi && distributeComponents(false, false));
		// The tool stays disabled unless one of the actions can run.
		boundsAlignTool.setEnabled(multi && (left || center || right || top || middle || bottom || width || height || size || distH || distV));
	}

	boolean alignBounds(boolean apply, int alignment)
	{
		// The sign of the code picks how the selection is gathered: the actions pass negative
		// codes, so only a positive code forces the first argument to true regardless of
		// gridMode. The sign is dropped just below, so -4 and 4 align the same way.
		List<UIComp> selected = getSelectedComponents(alignment > 0 || gridMode, apply);
		// Fewer than two components leave nothing to align to the first one.
		if (selected.size() < 2) return false;
		// Every component needs its own bounds and its parent's client bounds, and none may be a
		// panel.
		for (UIComp comp : selected)
		{
			if (!(comp instanceof UIPanelBase) && comp instanceof IEUICompCommon
			        && ((IEUICompCommon) comp).getBounds() != null
			        && ((IEUICompCommon) comp).getParentClientBounds() != null) continue;
			return false;
		}
		alignment = Math.abs(alignment);
		String s = null;
		// The increment inside the condition skips the label slot, so only codes are compared; a
		// code not in the table returns false.
		for (int i = 0; i < alignmentLabels.length; i++)
		{
			if ((int) alignmentLabels[i++] != alignment) continue;
			s = (String) alignmentLabels[i];
			break;
		}
		if (s == null) return false;
		// The first component is the reference, and the loop below moves or sizes all the others
		// to match it.
		IEUICompCommon master = (IEUICompCommon) selected.get(0);
		GRect r = master.getBounds();
		if (r == null) return false;
		ComplexOperation op = apply ? new ComplexOperation("Align components " + s, null, this) : null;
		boolean changed = false;
		// Runs from the last component down to index 1, so the reference at index 0 is never
		// changed.
		for (int i = selected.size(); --i > 0; )
		{
			IEUICompCommon f = (IEUICompCommon) selected.get(i);
			GRect bounds = f.getBounds();
			GRect parentBounds = f.getParentClientBounds();
			if (bounds == null || parentBounds == null) continue;
			// Bounds are absolute, while positions are stored relative to the parent's client
			// area, so the parent origin is subtracted. For example, reference x=100 and width 50,
			// component width 30, origin x=10: right alignment gives nx = 100+50-30-10 = 110.
			int ox = parentBounds.getX(), oy = parentBounds.getY();
			Integer nx = null;
			Integer ny = null;
			Integer newCX = null;
			Integer newCY = null;
			switch (alignment)
			{
				case 2:
					ny = r.getY() + r.getCY() - bounds.getCY() - oy;
					break;
				case 4:
					nx = r.getX() - ox;
					break;
				// Size sets both width and height, then falls through into the default case's
				// break.
				case 5:
					newCX = r.getCX();
					newCY = r.getCY();
				default:
					break;
				case 6:
					nx = r.getX() + r.getCX() - bounds.getCX() - ox;
					break;
				case 8:
					ny = r.getY() - oy;
					break;
				case 22:
					newCY = r.getCY();
					break;
				case 44:
					nx = r.getX() + (r.getCX() - bounds.getCX()) / 2 - ox;
					break;
				case 66:
					newCX = r.getCX();
					break;
				case 88:
					ny = r.getY() + (r.getCY() - bounds.getCY()) / 2 - oy;
			}
			boolean change = false;
			LayoutProp layoutProp = f.getLayout();
			// Position changes apply only when the layout accepts a position; in a dry run a
			// possible change counts as a change.
			if ((nx != null || ny != null) && layoutProp.canSetPosition())
			{
				GUnit x = nx != null ? new GUnit(nx) : null;
				GUnit y = ny != null ? new GUnit(ny) : null;
				if (op != null) change = layoutProp.setPosition(x, y, op);
				else change = true;
			}
			// A size change needs at least one requested dimension that the layout accepts.
			if ((newCX != null && layoutProp.canSetWidth())
			        || (newCY != null && layoutProp.canSetHeight()))
			{
				GUnit width = newCX != null ? new GUnit(newCX) : null;
				GUnit height = newCY != null ? new GUnit(newCY) : null;
				if (op != null) change = layoutProp.setSize(width, height, op);
				else change = true;
			}
			changed |= change;
		}
		// The operation runs even when no component changed.
		if (op != null) PropHelper.executeOperation(getShell(), op);
		return changed;
	}

	/**
	 * Keeps the first component in place and places the others one after another in list order,
	 * separated by the cxDistribute or cyDistribute gap (default 5). For example with the first at
	 * x=100 and width 50, the second starts at 155; if it is 40 wide, the third starts at 200.
	 */
	private boolean distributeComponents(boolean execute, boolean horizontal)
	{
		List<UIComp> v = getSelectedComponents(gridMode, execute);
		if (v.size() < 2) return false;
		for (UIComp pe : v)
		{
			if (!pe.getLayout().canSetPosition()) return false;
			if (!(pe instanceof UIPanelBase) && pe instanceof IEUICompCommon
			        && ((IEUICompCommon) pe).getBounds() != null
			        && ((IEUICompCommon) pe).getParentClientBounds() != null) continue;
			return false;
		}
		// The dry run stops here; the checks above are all that enabling needs.
		if (!execute) return true;
		PropCnr cnr = Preference.getInstance().getDesignerParameters();
		int cx = cnr.getInt("cxDistribute", 5);
		int cy = cnr.getInt("cyDistribute", 5);
		GRect r = ((IEUICompCommon) v.get(0)).getBounds();
		int xpos = r.getX() + r.getCX() + cx;
		int ypos = r.getY() + r.getCY() + cy;
		GUnit x = null;
		GUnit y = null;
		ComplexOperation update = new ComplexOperation("Distribute components "
		                          + (horizontal ? "horizontally" : "vertically"), null, this);
		// Each position is made relative to that component's own parent client area before it is
		// set.
		for (int i = 1, n = v.size(); i < n; i++)
		{
			IEUICompCommon comp = (IEUICompCommon) v.get(i);
			GRect bs = comp.getBounds();
			GRect rc = comp.getParentClientBounds();
			if (horizontal)
			{
				x = new GUnit(xpos - rc.getX());
				xpos += bs.getCX() + cx;
			} else
			{
				y = new GUnit(ypos - rc.getY());
				ypos += bs.getCY() + cy;
			}
			comp.getLayout().setPosition(x, y, update);
		}
		// All moves run as one operation.
		PropHelper.executeOperation(getShell(), update);
		return true;
	}

	/**
	 * Creates the in-cell alignment actions and two dropdowns, one per axis; the accelerators
	 * combine SWT.MOD3 with a modifier and an arrow key.
	 */
	private void createComponentAlignActions()
	{
		alignComponentLeftAction = new AlignAction("&Left", "comp_align_left.gif", -4,
		        SWT.MOD3 | SWT.MOD1 | SWT.ARROW_LEFT);
		alignComponentCenterAction = new AlignAction("&Center", "comp_align_hcenter.gif", -44,
		        SWT.MOD3 | SWT.SHIFT | SWT.ARROW_LEFT);
		alignComponentRightAction = new AlignAction("&Right", "comp_align_right.gif", -6,
		        SWT.MOD3 | SWT.MOD1 | SWT.ARROW_RIGHT);
		alignComponentFillAction = new AlignAction("&Fill", "comp_align_hfill.gif", -66,
		        SWT.MOD3 | SWT.SHIFT | SWT.ARROW_RIGHT);
		alignComponentTopAction = new AlignAction("&Top", "comp_align_top.gif", -8,
		        SWT.MOD3 | SWT.MOD1 | SWT.ARROW_UP);
		alignComponentMiddleAction = new AlignAction("&Middle", "comp_align_vcenter.gif", -88,
		        SWT.MOD3 | SWT.SHIFT | SWT.ARROW_UP);
		alignComponentBottomAction = new AlignAction("&Bottom", "comp_align_bottom.gif", -2,
		        SWT.MOD3 | SWT.MOD1 | SWT.ARROW_DOWN);
		alignComponentVFillAction = new AlignAction("F&ill", "comp_align_vfill.gif", -22,
		        SWT.MOD3 | SWT.SHIFT | SWT.ARROW_DOWN);

		horizontalAlignTool = new ToolItem(toolBar, SWT.DROP_DOWN);
		horizontalAlignTool.setImage(appUI.getImage("comp_align_left.gif"));
		horizontalAlignTool.setToolTipText("Horizontal component alignment");
		DropdownSelectionListener dl = new DropdownSelectionListener(horizontalAlignTool, false);
		dl.getMenu().omitDisabled();
		// Slots 0 to 3 match alignment values 1 to 4, which updateComponentAlignState uses to pick
		// the tool image.
		horizontalAlignItems[0] = dl.add(alignComponentLeftAction);
		horizontalAlignItems[1] = dl.add(alignComponentCenterAction);
		horizontalAlignItems[2] = dl.add(alignComponentRightAction);
		dl.addSeparator();
		horizontalAlignItems[3] = dl.add(alignComponentFillAction);

		verticalAlignTool = new ToolItem(toolBar, SWT.DROP_DOWN);
		verticalAlignTool.setImage(appUI.getImage("comp_align_top.gif"));
		verticalAlignTool.setToolTipText("Vertical component alignment");
		dl = new DropdownSelectionListener(verticalAlignTool, false);
		dl.getMenu().omitDisabled();
		verticalAlignItems[0] = dl.add(alignComponentTopAction);
		verticalAlignItems[1] = dl.add(alignComponentMiddleAction);
		verticalAlignItems[2] = dl.add(alignComponentBottomAction);
		dl.addSeparator();
		verticalAlignItems[3] = dl.add(alignComponentVFillAction);
	}

	/**
	 * Sets the checks and enabled state of both axes' alignment actions from a dry run; the tool
	 * image shows the common alignment, or a mixed image when the components differ.
	 */
	private void updateComponentAlignState()
	{
		// The selection is read once and passed to alignComponents for both axes.
		List<UIComp> v = getSelectedComponents(gridMode, false);
		boolean canHFill = true;
		boolean canVFill = true;
		for (UIComp pe : v)
		{
			if (!pe.canFillX()) canHFill = false;
			if (!pe.canFillY()) canVFill = false;
		}
		int xAlign;
		// 0 means the components differ, a positive value is their common alignment, and -1 or a
		// negated value disables the actions.
		boolean x = (xAlign = alignComponents(false, 4, v)) >= 0;
		int flag = Math.abs(xAlign);
		alignComponentLeftAction.setChecked(flag == 1);
		alignComponentLeftAction.setEnabled(x);
		alignComponentCenterAction.setChecked(flag == 2);
		alignComponentCenterAction.setEnabled(x);
		alignComponentRightAction.setChecked(flag == 3);
		alignComponentRightAction.setEnabled(x);
		alignComponentFillAction.setChecked(flag == 4);
		alignComponentFillAction.setEnabled(x && canHFill);
		horizontalAlignTool.setEnabled(x);
		// A mixed result shows the multi image; otherwise the image of the matching item, with
		// slot 0 for a non-positive flag.
		horizontalAlignTool.setImage(xAlign == 0 ? appUI.getImage("comp_align_hmulti.gif") :
		                             horizontalAlignItems[flag > 0 ? flag - 1 : 0].getImage());

		int y;
		x = (y = alignComponents(false, 8, v)) >= 0;
		flag = Math.abs(y);
		alignComponentTopAction.setChecked(flag == 1);
		alignComponentTopAction.setEnabled(x);
		alignComponentMiddleAction.setChecked(flag == 2);
		alignComponentMiddleAction.setEnabled(x);
		alignComponentBottomAction.setChecked(flag == 3);
		alignComponentBottomAction.setEnabled(x);
		alignComponentVFillAction.setChecked(flag == 4);
		alignComponentVFillAction.setEnabled(x && canVFill);
		verticalAlignTool.setEnabled(x);
		verticalAlignTool.setImage(y == 0 ? appUI.getImage("comp_align_vmulti.gif") :
		                           verticalAlignItems[flag > 0 ? flag - 1 : 0].getImage());
	}

	/**
	 * Returns -1 if the list is empty or some component cannot be aligned on that axis, 0 if the
	 * alignments differ, otherwise their common value from 1 to 4. In a dry run that value is
	 * negated when no component got it from its layout data, which disables the actions. With
	 * apply it sets the alignment in one operation.
	 */
	int alignComponents(boolean apply, int alignment, List<UIComp> v)
	{
		// A null list is fetched here; a positive code then uses the marks.
		if (v == null) v = getSelectedComponents(alignment > 0, apply);
		if (v.isEmpty()) return -1;
		for (UIComp comp : v)
		{
			if (comp instanceof IEUICompCommon) continue;
			return -1;
		}
		// Only the size of the code matters from here on, so -44 and 44 both mean horizontal
		// center.
		alignment = Math.abs(alignment);
		boolean match = false;
		int newAlignment = 0;
		String s = null;

		// Steps four slots at a time through alignmentFlagTable; a code missing from it, such as
		// 5, returns -1.
		for (int i = 0; i < alignmentFlagTable.length; i += 4)
		{
			if ((int) alignmentFlagTable[i] != alignment) continue;
			match = (boolean) alignmentFlagTable[i + 1];
			newAlignment = (int) alignmentFlagTable[i + 2];
			s = (String) alignmentFlagTable[i + 3];
			break;
		}
		if (s == null) return -1;
		ComplexOperation operation = null;
		if (apply)
			operation = new ComplexOperation("Set component alignment to " + s, null, this);

		// Records whether some value came from layout data rather than from a forced alignment.
		boolean hasAlignedOne = false;
		int alignn = 0;
		boolean first = true;

		for (UIComp comp : v)
		{
			int al;
			// match is the vertical flag; a component that cannot align on that axis reports its
			// forced alignment instead.
			if (match && !comp.canAlignY()) al = comp.getForcedAlignY();
			else if (!match && !comp.canAlignX()) al = comp.getForcedAlignX();
			else
			{
				LayoutProp layoutProp = comp.getLayout();
				if (match)
				{
					if (layoutProp instanceof ILayoutDataAlignY)
						if (apply)
							al = ((ILayoutDataAlignY) layoutProp).setAlignY(newAlignment, operation);
						else al = layoutProp.getInt(Atom.get("alignY"), newAlignment);
					else al = -1;
				} else if (layoutProp instanceof ILayoutDataAlignX)
					if (apply)
						al = ((ILayoutDataAlignX) layoutProp).setAlignX(newAlignment, operation);
					else al = layoutProp.getInt(Atom.get("alignX"), newAlignment);
				else al = -1;
				// The dry-run read falls back to the requested value when none is stored.
				if (al > 0) hasAlignedOne = true;
			}
			// One component that cannot report an alignment makes the whole result -1.
			if (al < 0)
			{
				alignn = -1;
				break;
			} else if (first)
			{
				alignn = al;
				first = false;
			} else if (alignn != al) alignn = 0;
		}
		// With apply, either the changes are executed or the user is told nothing changed; the
		// state is then refreshed.
		if (operation != null)
		{
			if (operation.hasPerformedAnOperation())
				PropHelper.executeOperation(getShell(), operation);
			else MessageDialog.openInformation(getShell(), "Align Operation",
				                                   "The align operation did not produce changes.");
			// Re-reads the alignments, so the checked items follow the new values.
			updateComponentAlignState();
		} else if (alignn > 0 && !hasAlignedOne) alignn = -alignn;
		return alignn;
	}

	/**
	 * Navigation actions go to the client; the four check options are stored in panelProps and
	 * loaded right after creation.
	 */
	private void createSelectionActions()
	{
		selectNextAction = new PartAction(this,
		        "Select &next\tTab", ir.getWorkbenchShared("IMG_TOOL_FORWARD"))
		        .with(() -> selectSibling(true));
		selectPreviousAction = new PartAction(this, "Select &previous\tShift+Tab",
		        ir.getWorkbenchShared("IMG_TOOL_BACK"))
		        .with(() -> selectSibling(false));
		selectParentAction = new PartAction(this,
		        "Select parent &container under mouse-marked component\tAlt+PageUp",
		        ir.get("selectParentUnderMouseMark.png"))
		        .with(() -> selectRelative(true));
		selectChildAction = new PartAction(this, "Select child co&mponent under mouse-marked container\tAlt+PageDown",
		        ir.get("selectChildUnderMouseMark.png"))
		        .with(() -> selectRelative(false));
		rectangleMarkComponentsAction = new PartAction(this, "&Rectangle marking intersection for components", IAction.AS_CHECK_BOX)
		        .with(() -> panelProps.setBool("isRectangleMarkIntersectionSufficient", rectangleMarkComponentsAction.isChecked()));
		rectangleMarkContainersAction = new PartAction(this, "R&ectangle marking intersection for containers", IAction.AS_CHECK_BOX)
		        .with(() -> panelProps.setBool("isRectangleMarkIntersectionSufficientC", rectangleMarkContainersAction.isChecked()));
		pathMarkComponentsAction = new PartAction(this, "P&ath marking intersection for components", IAction.AS_CHECK_BOX)
		        .with(() -> panelProps.setBool("isPathMarkIntersectionSufficient", pathMarkComponentsAction.isChecked()));
		pathContainersAction = new PartAction(this, "Path &marking intersection for containers", IAction.AS_CHECK_BOX)
		        .with(() -> panelProps.setBool("isPathMarkIntersectionSufficientC", pathContainersAction.isChecked()));
		// Needs all four check actions to exist; onPropertyChanged calls it again when the
		// parameters change.
		loadSelectionOptions();

		ToolItem selectionTool = new ToolItem(toolBar, SWT.DROP_DOWN);
		selectionTool.setToolTipText("Selection tools and options");
		selectionTool.setImage(appUI.getImage("select_control.gif"));
		DropdownSelectionListener dl = new DropdownSelectionListener(selectionTool, false);
		dl.add(selectNextAction);
		dl.add(selectPreviousAction);
		dl.addSeparator();
		dl.add(rectangleMarkComponentsAction);
		dl.add(rectangleMarkContainersAction);
		dl.addSeparator();
		dl.add(pathMarkComponentsAction);
		dl.add(pathContainersAction);
	}

	private void loadSelectionOptions()
	{
		rectangleMarkComponentsAction.setChecked(panelProps.getBool("isRectangleMarkIntersectionSufficient", false));
		rectangleMarkContainersAction.setChecked(panelProps.getBool("isRectangleMarkIntersectionSufficientC", false));
		pathMarkComponentsAction.setChecked(panelProps.getBool("isPathMarkIntersectionSufficient", false));
		pathContainersAction.setChecked(panelProps.getBool("isPathMarkIntersectionSufficientC", false));
	}

	/**
	 * Called from outside with enablement that only the client knows, which depends on the marked
	 * component under the mouse.
	 */
	void setParentChildEnabled(boolean parentEnabled, boolean childEnabled)
	{
		selectParentAction.setEnabled(parentEnabled);
		selectChildAction.setEnabled(childEnabled);
	}

	/**
	 * The client performs the selection and sends marks back.
	 */
	private void selectRelative(boolean flag)
	{
		ClientSideEditor ces = getClientSideEditor();
		if (ces != null) ces.sendSelectRelative(flag);
	}

	/**
	 * Moving to the next or previous item needs a connected client editor.
	 */
	private void updateSelectionActions()
	{
		boolean canDo = getClientSideEditor() != null;
		selectNextAction.setEnabled(canDo);
		selectPreviousAction.setEnabled(canDo);
	}

	private void selectSibling(boolean flag)
	{
		ClientSideEditor ces = getClientSideEditor();
		if (ces != null) ces.sendSelectSibling(flag);
	}

	private void createMoveSizeActions()
	{
		moveHorizontallyAction = new AbsoluteMoveSizeAction("Move &horizontally", "move_x.png", true, true);
		sizeHorizontallyAction = new AbsoluteMoveSizeAction("Size h&orizontally", "size_x.png", false, true);
		moveVerticallyAction = new AbsoluteMoveSizeAction("Move &vertically", "move_y.png", true, false);
		sizeVerticallyAction = new AbsoluteMoveSizeAction("Size v&ertically", "size_y.png", false, false);
		// Reset clears both axes on the components, using the marks in gridMode.
		resetMoveSizeAction = new PartAction(this, "&Reset move/size attributes")
		        .with(() -> applyAbsoluteMoveSize(true, getSelectedComponents(gridMode, true)));
	}

	private String text;
	private PartAction extraAction8;
	private PartAction extraAction9;
	private PartAction extraAction10;
	private PartAction extraAction11;
	private PartAction extraAction12;
	private PartAction extraAction13;

	/**
	 * Sets the checks and enablement of the absolute actions from the selection, and lists the
	 * active attributes in the tool tip.
	 */
	private void updateAbsoluteActions() {
		int moveH = 0, moveV = 0, sizeH = 0, sizeV = 0;
		// 0: nothing selected, 1: only absolute layouts, -1: some other layout selected
		int absLayouts = 0;
		// In gridMode the marks are used, otherwise the tree selection; the cache is not reused
		// here.
		final List<UIComp> comps = getSelectedComponents(gridMode, false);
		// Counters: the first component with an attribute sets 1 and any later one sets -1, which
		// unchecks and disables the action; for example two components that both move horizontally
		// give -1.
		for(final UIComp comp : comps) {
			final Object aData = comp.getLayout();
			if(aData instanceof AbsoluteData) {
				if(absLayouts == 0) {
					absLayouts = 1;
				}
				// 1: move, 2: size
				switch(((AbsoluteData)aData).getMoveSizeX()) {
				default: break;
				case 1: moveH = moveH == 0 ? 1 : -1; break;
				case 2: sizeH = sizeH == 0 ? 1 : -1; break;
				}
				switch(((AbsoluteData)aData).getMoveSizeY()) {
				default: break;
				case 1: moveV = moveV == 0 ? 1 : -1; break;
				case 2: sizeV = sizeV == 0 ? 1 : -1; break;
				}
			} else {
				absLayouts = -1;
			}
		}
		// The tool is enabled only when every selected component uses AbsoluteData and at least
		// one is selected.
		absoluteToolItem.setEnabled(absLayouts == 1);
		moveHorizontallyAction.setChecked(moveH > 0);
		moveVerticallyAction.setChecked(moveV > 0);
		sizeHorizontallyAction.setChecked(sizeH > 0);
		sizeVerticallyAction.setChecked(sizeV > 0);
		moveHorizontallyAction.setEnabled(moveH >= 0);
		moveVerticallyAction.setEnabled(moveV >= 0);
		sizeHorizontallyAction.setEnabled(sizeH >= 0);
		sizeVerticallyAction.setEnabled(sizeV >= 0);
		// Enabled by a dry run that stops at the first component with a move or size attribute.
		resetMoveSizeAction.setEnabled(applyAbsoluteMoveSize(false, comps));
		// The tool tip names at most one attribute per axis, move before size.
		final StringBuilder sb = new StringBuilder().append("Absolute layout actions");
		if(moveH > 0 || moveV > 0 || sizeH > 0 || sizeV > 0) {
			sb.append(':');
			if(moveH > 0) {
				sb.append("\n - Move horizontally");
			} else if(sizeH > 0) {
				sb.append("\n - Size horizontally");
			}
			if(moveV > 0) {
				sb.append("\n - Move vertically");
			} else if(sizeV > 0) {
				sb.append("\n - Size vertically");
			}
		}
		absoluteToolItem.setToolTipText(sb.toString());
	}

	/**
	 * Dry run: returns at the first absolute component with a move or size value above 0. Apply:
	 * sets both axes back to 0 on every such component in one operation.
	 */
	private boolean applyAbsoluteMoveSize(final boolean apply, final List<UIComp> comps) {
		boolean ret = false;
		final ComplexOperation co = !apply ? null : new ComplexOperation("Absolute move/size attributes", null, this);
		for(final UIComp comp : comps) {
			final Object aData = comp.getLayout();
			if(aData instanceof AbsoluteData && (((AbsoluteData)aData).getMoveSizeX() > 0 || ((AbsoluteData)aData).getMoveSizeY() > 0)) {
				ret = true;
				if(!apply) {
					break;
				}
				((AbsoluteData)aData).setMoveSize(true, 0, co);
				((AbsoluteData)aData).setMoveSize(false, 0, co);
			}
		}
		if(co != null) {
			PropHelper.executeOperation(getShell(), co);
		}
		return ret;
	}

// Absolute mode ------------------------------------------------------------------------------------------------------------------------------------------------

// Grid Editing ------------------------------------------------------------------------------------------------------------------------------------------------

	private void createGridActions() {
		// Grid actions follow gridMode, so they apply to marks or to the tree selection; the first
		// argument of the insert calls chooses before or after.
		insertRowBeforeAction = new PartAction(this, "Insert row &before", ir.get("grid_insert_row_before.gif")).with(() -> performInsertRow(false, gridMode, true));
		insertRowAfterAction = new PartAction(this, "Insert row &after", ir.get("grid_insert_row_after.gif")).with(() -> performInsertRow(true, gridMode, true));
		insertColumnBeforeAction = new PartAction(this, "&Insert column before", ir.get("grid_insert_column_before.gif")).with(() -> performInsertColumn(false, gridMode, true));
		insertColumnAfterAction = new PartAction(this, "I&nsert column after", ir.get("grid_insert_column_after.gif")).with(() -> performInsertColumn(true, gridMode, true));

		deleteRowAction = new PartAction(this, "Delete &row", ir.get("grid_delete_row.gif")).with(() -> performDeleteRow(gridMode, true));
		deleteColumnAction = new PartAction(this, "Delete &column", ir.get("grid_delete_column.gif")).with(() -> performDeleteColumn(gridMode, true));
		clearCellsAction = new PartAction(this, "C&lear", ir.get("grid_clear.gif")).with(() -> performClearCells(gridMode, true));
		extendOverwriteHorzAction = new PartAction(this, "&Extend overwrite horizontally", ir.get("grid_extend_overwrite_horz.gif")).with(() -> shrinkExtendOverwriteCells(gridMode, true, 1, 0));
		extendOverwriteVertAction = new PartAction(this, "E&xtend overwrite vertically", ir.get("grid_extend_overwrite_vert.gif")).with(() -> shrinkExtendOverwriteCells(gridMode, true, 0, 1));
		extendInsertHorzAction = new PartAction(this, "Ex&tend insert horizontally", ir.get("grid_extend_insert_horz.gif")).with(() -> shrinkExtendInsertCells(gridMode, true, 1, 0));
		extendInsertVertAction = new PartAction(this, "Exten&d insert vertically", ir.get("grid_extend_insert_vert.gif")).with(() -> shrinkExtendInsertCells(gridMode, true, 0, 1));
		shrinkHorzAction = new PartAction(this, "&Shrink horizontally", ir.get("grid_shrink_horz.gif")).with(() -> shrinkExtendOverwriteCells(gridMode, true, -1, 0));
		shrinkCompactHorzAction = new PartAction(this, "S&hrink compact horizontally", ir.get("grid_shrink_compact_horz.gif")).with(() -> shrinkExtendInsertCells(gridMode, true, -1, 0));
		shrinkVertAction = new PartAction(this, "Shrin&k vertically", ir.get("grid_shrink_vert.gif")).with(() -> shrinkExtendOverwriteCells(gridMode, true, 0, -1));
		shrinkCompactVertAction = new PartAction(this, "Shrink c&ompact vertically", ir.get("grid_shrink_compact_vert.gif")).with(() -> shrinkExtendInsertCells(gridMode, true, 0, -1));
	}

	/**
	 * Each grid action is enabled by a dry run with its own arguments.
	 */
	private void updateGridActions() {
		insertRowBeforeAction.setEnabled(performInsertRow(false, gridMode, false));
		insertRowAfterAction.setEnabled(performInsertRow(true, gridMode, false));
		insertColumnBeforeAction.setEnabled(performInsertColumn(false, gridMode, false));
		insertColumnAfterAction.setEnabled(performInsertColumn(true, gridMode, false));
		deleteRowAction.setEnabled(performDeleteRow(gridMode, false));
		deleteColumnAction.setEnabled(performDeleteColumn(gridMode, false));
		clearCellsAction.setEnabled(performClearCells(gridMode, false));
		extendOverwriteHorzAction.setEnabled(shrinkExtendOverwriteCells(gridMode, false, 1, 0));
		extendOverwriteVertAction.setEnabled(shrinkExtendOverwriteCells(gridMode, false, 0, 1));
		extendInsertHorzAction.setEnabled(shrinkExtendInsertCells(gridMode, false, 1, 0));
		extendInsertVertAction.setEnabled(shrinkExtendInsertCells(gridMode, false, 0, 1));
		shrinkHorzAction.setEnabled(shrinkExtendOverwriteCells(gridMode, false, -1, 0));
		shrinkCompactHorzAction.setEnabled(shrinkExtendInsertCells(gridMode, false, -1, 0));
		shrinkVertAction.setEnabled(shrinkExtendOverwriteCells(gridMode, false, 0, -1));
		shrinkCompactVertAction.setEnabled(shrinkExtendInsertCells(gridMode, false, 0, -1));
	}

	/**
	 * Groups the selected components that share one grid layout manager, so each grid is edited
	 * once per operation.
	 */
	public static class GridInfo {
		public HashSet<UIComp> comps;
		public HashSet<Integer> values;
		public EGridLayout layoutManager;
	}

	/**
	 * Returns null when nothing is selected or any selected component lacks a UI parent with a
	 * grid layout; otherwise it fills list with one GridInfo per grid and returns a new operation.
	 */
	private ComplexOperation createGridOperation(final String opName, final boolean fromEditor, final ArrayList<GridInfo> list, final boolean doIt) {
		final List<UIComp> selectedComps = getSelectedComponents(fromEditor, doIt);
		final HashMap<Object, GridInfo> map = new HashMap<>();
		final PanelEditor pe = fromEditor ? this : null;
		final ComplexOperation co = new ComplexOperation(opName, pe, this);
		for(final UIComp comp : selectedComps) {
			final UIComp uiParent = comp.getUIParent();
			// A component outside a grid layout stops the whole grid operation.
			if(uiParent == null) {
				return null;
			}
			final Object layoutMgr = uiParent.getLayoutMgr();
			if(!(layoutMgr instanceof EGridLayout)) {
				return null;
			}
			// Grouping is by layout manager, so components of one grid share a GridInfo.
			GridInfo gi = map.get(layoutMgr);
			if(gi == null) {
				gi = new GridInfo();
				gi.layoutManager = (EGridLayout)layoutMgr;
				gi.comps = new HashSet<>();
				map.put(layoutMgr, gi);
				list.add(gi);
			}
			gi.comps.add(comp);
		}
		return list.isEmpty() ? null : co;
	}

	/**
	 * Collects one target row per component: its own row, or the row after its vertical span when
	 * belowSelected is set. Duplicates merge, and rows are inserted from the bottom up.
	 */
	public boolean performInsertRow(final boolean belowSelected, final boolean gridMode, final boolean doPerform) {
		final ArrayList<GridInfo> list = new ArrayList<>();
		final ComplexOperation co = createGridOperation("Insert row", gridMode, list, doPerform);
		if(co == null) {
			return false;
		}
		if(doPerform) {
			for(final GridInfo gi : list) {
				final HashSet<Integer> values = new HashSet<>();
				final EGridLayout.Grid grid = gi.layoutManager.getGrid();
				for(final UIComp comp : gi.comps) {
					int y = grid.getRow(comp);
					if(belowSelected) {
						y += Math.max(1, comp.getLayout().getInt("spanY", 1));
					}
					values.add(Integer.valueOf(y));
				}
				final List<Integer> sortedValues = new ArrayList<>(values);
				Collections.sort(sortedValues);
				// Inserting the highest row first keeps lower indexes valid; components at rows 2
				// and 5 with span 1 and belowSelected give inserts at 6, then 3.
				Collections.reverse(sortedValues); // reverse order
				for(final Integer value : sortedValues) {
					grid.insertRow(co, value);
				}
				// Each grid is consolidated after its inserts, inside the same operation.
				grid.consolidateGrid(co);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

	/**
	 * Same as performInsertRow for columns, using spanX; columns are inserted from the right so
	 * lower indexes stay valid.
	 */
	public boolean performInsertColumn(final boolean afterSelected, final boolean gridMode, final boolean doPerform) {
		final ArrayList<GridInfo> list = new ArrayList<>();
		final ComplexOperation co = createGridOperation("Insert column", gridMode, list, doPerform);
		if(co == null) {
			return false;
		}
		if(doPerform) {
			for(final GridInfo gi : list) {
				final HashSet<Integer> values = new HashSet<>();
				final EGridLayout.Grid grid = gi.layoutManager.getGrid();
				for(final UIComp comp : gi.comps) {
					int x = grid.getColumn(comp);
					if(afterSelected) {
						x += Math.max(1, comp.getLayout().getInt("spanX", 1));
					}
					values.add(Integer.valueOf(x));
				}
				final List<Integer> sortedValues = new ArrayList<>(values);
				Collections.sort(sortedValues);
				Collections.reverse(sortedValues);
				for(final Integer value : sortedValues) {
					grid.insertColumn(co, value);
				}
				grid.consolidateGrid(co);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

	/**
	 * Deletes every row a selected component covers. A component at row 3 with spanY 2 deletes
	 * rows 4 and 3, highest first so the remaining indexes stay valid.
	 */
	public boolean performDeleteRow(final boolean gridMode, final boolean doPerform) {
		final ArrayList<GridInfo> list = new ArrayList<>();
		final ComplexOperation co = createGridOperation("Delete row", gridMode, list, doPerform);
		if(co == null) {
			return false;
		}
		if(doPerform) {
			for(final GridInfo gi : list) {
				final HashSet<Integer> values = new HashSet<>();
				final EGridLayout.Grid grid = gi.layoutManager.getGrid();
				for(final UIComp comp : gi.comps) {
					final int y = grid.getRow(comp);
					// A span below 1 still counts as one row.
					for(int count = Math.max(1, comp.getLayout().getInt("spanY", 1)); --count >= 0;) {
						values.add(Integer.valueOf(y + count));
					}
				}
				final List<Integer> sortedValues = new ArrayList<>(values);
				Collections.sort(sortedValues);
				Collections.reverse(sortedValues);
				for(final Integer value : sortedValues) {
					grid.deleteRow(co, value);
				}
				grid.consolidateGrid(co);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

	/**
	 * Same as performDeleteRow for columns, using spanX.
	 */
	public boolean performDeleteColumn(final boolean gridMode, final boolean doPerform) {
		final ArrayList<GridInfo> list = new ArrayList<>();
		final ComplexOperation co = createGridOperation("Delete column", gridMode, list, doPerform);
		if(co == null) {
			return false;
		}
		if(doPerform) {
			for(final GridInfo gi : list) {
				final HashSet<Integer> values = new HashSet<>();
				final EGridLayout.Grid grid = gi.layoutManager.getGrid();
				for(final UIComp comp : gi.comps) {
					final int x = grid.getColumn(comp);
					for(int count = Math.max(1, comp.getLayout().getInt("spanX", 1)); --count >= 0;) {
						values.add(Integer.valueOf(x + count));
					}
				}
				final List<Integer> sortedValues = new ArrayList<>(values);
				Collections.sort(sortedValues);
				Collections.reverse(sortedValues);
				for(final Integer value : sortedValues) {
					grid.deleteColumn(co, value);
				}
				grid.consolidateGrid(co);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

	/**
	 * Clears the cells of the selected components in each grid; the grid decides what clearing
	 * means.
	 */
	public boolean performClearCells(final boolean gridMode, final boolean doPerform) {
		final ArrayList<GridInfo> list = new ArrayList<>();
		final ComplexOperation co = createGridOperation("Clear grid", gridMode, list, doPerform);
		if(co == null) {
			return false;
		}
		if(doPerform) {
			for(final GridInfo gi : list) {
				gi.layoutManager.getGrid().clearCells(co, gi);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

	/**
	 * The sign of deltaX or deltaY picks extend (positive) or shrink (negative) on that axis; with
	 * both zero nothing happens. Every grid must pass a dry run before any change is made.
	 */
	private boolean shrinkExtendOverwriteCells(final boolean gridMode, final boolean doPerform, final int deltaX, final int deltaY) {
		String opName;
		if(deltaX > 0) {
			opName = "Extend overwrite cell horizontally";
		} else if(deltaX < 0) {
			opName = "Shrink cell horizontally";
		} else if(deltaY > 0) {
			opName = "Extend overwrite cell vertically";
		} else if(deltaY < 0) {
			opName = "Shrink cell vertically";
		} else {
			return false;
		}
		final ArrayList<GridInfo> list = new ArrayList<>();
		final ComplexOperation co = createGridOperation(opName, gridMode, list, doPerform);
		if(co == null) {
			return false;
		}
		// If any grid cannot do it, false is returned and the command is disabled.
		for(final GridInfo gi : list) {
			if(!gi.layoutManager.getGrid().shrinkExtendOverwrite(false, co, gi, deltaX, deltaY)) {
				return false;
			}
		}
		// A second pass makes the changes; a failure there returns before the operation is
		// executed.
		if(doPerform) {
			for(final GridInfo gi : list) {
				if(!gi.layoutManager.getGrid().shrinkExtendOverwrite(true, co, gi, deltaX, deltaY)) {
					return false;
				}
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

	/**
	 * Like shrinkExtendOverwriteCells, but extending inserts cells and shrinking compacts them,
	 * through the grid's shrinkExtendInsert method.
	 */
	private boolean shrinkExtendInsertCells(final boolean gridMode, final boolean doPerform, final int deltaX, final int deltaY) {
		String opName;
		if(deltaX > 0) {
			opName = "Extend insert cell horizontally";
		} else if(deltaX < 0) {
			opName = "Shrink compact cell overwrite horizontally";
		} else if(deltaY > 0) {
			opName = "Extend insert cell vertically";
		} else if(deltaY < 0) {
			opName = "Shrink compact cell overwrite vertically";
		} else {
			return false;
		}
		final ArrayList<GridInfo> list = new ArrayList<>();
		final ComplexOperation co = createGridOperation(opName, gridMode, list, doPerform);
		if(co == null) {
			return false;
		}
		for(final GridInfo gi : list) {
			if(!gi.layoutManager.getGrid().shrinkExtendInsert(false, co, gi, deltaX, deltaY)) {
				return false;
			}
		}
		if(doPerform) {
			for(final GridInfo gi : list) {
				if(!gi.layoutManager.getGrid().shrinkExtendInsert(true, co, gi, deltaX, deltaY)) {
					return false;
				}
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

// Grid Editing ------------------------------------------------------------------------------------------------------------------------------------------------

	// Intentionally does nothing.
	public static void doFlash(final Composite comp, final UIComp propComp) {}

// VirtualSpace -------------------------------------------------------------------------------------------------------------------------------------------------

	private void createGeneralActions() {
		// Option actions write their check state to panelProps when run; updateOptionChecks sets
		// their initial checks from the stored values.
		dragDropEnabledAction = new PartAction(this, "Enable drag-drop between Panel Editors", IAction.AS_CHECK_BOX).with(() -> dragDropEnabled(true, dragDropEnabledAction.isChecked()));
		moveLockedToContainerAction = new PartAction(this, "Lock moved components to container", IAction.AS_CHECK_BOX).with(() -> moveLockedToContainer(true, moveLockedToContainerAction.isChecked()));
		absoluteResponsiveAction = new PartAction(this, "Enable responsive absolute layouts", IAction.AS_CHECK_BOX).with(() -> absoluteResponsive(true, absoluteResponsiveAction.isChecked()));
		autoHideScrollbarsAction = new PartAction(this, "Auto-hide scrollbars", IAction.AS_CHECK_BOX).with(() -> autoHideScrollbars(true, autoHideScrollbarsAction.isChecked()));
		updateOptionChecks();
		externalizeTextsAction = new PartAction(this, "E&xternalize texts...", ir.get("externalize_texts.gif")).with(() -> externalizeTexts(true));
		// The Show actions receive null, so they read the tree selection themselves when run.
		showInContainerAction = new PartAction(this, "Show in container", ir.get("goto_input.gif")).with(() -> selectSwapContainers(true, null));
		showVirtualSpaceAction = new PartAction(this, "Show VirtualSpace", ir.get("virtualspace.gif")).with(() -> openVirtualSpace(true, null));
		showVSComponentAction = new PartAction(this, "Show VS state and focus", ir.get("vs_group.gif")).with(() -> openVSComponent(true, null));
		showVSFocusActionAction = new PartAction(this, "Show VS focus action", ir.get("set_focus.gif")).with(() -> openFocusVSComponent(true, null));
		showVSActionAction = new PartAction(this, "Show VS action", ir.get("vs_action.png")).with(() -> openRelativeReference(true, null, VSActionReference.class));
		showVSFieldAction = new PartAction(this, "Show VS field", ir.get("vs_field.gif")).with(() -> openRelativeReference(true, null, VSFieldReference.class));
		showVSTableAction = new PartAction(this, "Show VS table", ir.get("vs_table.gif")).with(() -> openRelativeReference(true, null, VSTableReference.class));
		showVSTableColumnAction = new PartAction(this, "Show VS table column", ir.get("vs_column.gif")).with(() -> openRelativeReference(true, null, VSTableColumnReference.class));
		// Builds one action per annotation type, indexed as in the type arrays.
		vsAnnotationActions = createJavaActions("VirtualSpace", vsAnnotationTypes);
		panelAnnotationActions = createJavaActions("Panel", uiAnnotationTypes);
	}

	/**
	 * A get-style call with false reads each option from panelProps.
	 */
	private void updateOptionChecks() {
		dragDropEnabledAction.setChecked(dragDropEnabled(false, false));
		moveLockedToContainerAction.setChecked(moveLockedToContainer(false, false));
		absoluteResponsiveAction.setChecked(absoluteResponsive(false, false));
		autoHideScrollbarsAction.setChecked(autoHideScrollbars(false, false));
	}

	/**
	 * Reads the tree selection once and passes it to every enablement check.
	 */
	private void updateGeneralActions() {
		externalizeTextsAction.setEnabled(externalizeTexts(false));
		final GProp<?>[] selectedObjects = Activator.getSelectedGProps(treeViewer.getSelection());
		showInContainerAction.setEnabled(selectSwapContainers(false, selectedObjects));
		showVirtualSpaceAction.setEnabled(openVirtualSpace(false, selectedObjects));
		showVSComponentAction.setEnabled(openVSComponent(false, selectedObjects));
		showVSFocusActionAction.setEnabled(openFocusVSComponent(false, selectedObjects));
		showVSActionAction.setEnabled(openRelativeReference(false, selectedObjects, VSActionReference.class));
		showVSFieldAction.setEnabled(openRelativeReference(false, selectedObjects, VSFieldReference.class));
		showVSTableAction.setEnabled(openRelativeReference(false, selectedObjects, VSTableReference.class));
		showVSTableColumnAction.setEnabled(openRelativeReference(false, selectedObjects, VSTableColumnReference.class));
		// The loops count down, but each index still pairs an action with the type at the same
		// position.
		for(int i = vsAnnotationTypes.length; --i >= 0;) {
			vsAnnotationActions[i].setEnabled(showJavaSource(false, selectedObjects, vsAnnotationTypes[i]));
		}
		for(int i = uiAnnotationTypes.length; --i >= 0;) {
			panelAnnotationActions[i].setEnabled(showJavaSource(false, selectedObjects, uiAnnotationTypes[i]));
		}
	}

	/**
	 * Walks up from each selected item to the panel. At each swap container it finds which child
	 * holds the item, using the nearest container below it on the path; the action is enabled when
	 * that child is not the one shown, and doIt switches to it. For example, a button on page 2 of
	 * a swap container showing page 0 switches it to page 2.
	 */
	private boolean selectSwapContainers(final boolean doIt, GProp<?>[] selectedObjects) {
		if(selectedObjects == null) {
			selectedObjects = Activator.getSelectedGProps(treeViewer.getSelection());
		}
		boolean enabled = false;
		for(final GProp<?> o : selectedObjects) {
			GProp<?> last = null, current = o;
			do {
				if(current instanceof UIPanelBase) {
					break;
				}
				// last is null until a container was passed, so a selected swap container is not
				// switched by itself.
				if(current instanceof EUISwapContainer && last != null) {
					final EUISwapContainer swp = (EUISwapContainer)current;
					final int index = swp.getCompsCnr().getPropIndex(last);
					if(index >= 0 && swp.getSelectedIndex() != index) {
						enabled = true;
						if(doIt) {
							swp.setSelection(index);
						}
					}
				}
				if(current instanceof UIContainer) {
					last = current;
				}
			} while((current = (GProp<?>)current.getParent()) != null);
			// Stops at the first selected item that needs a switch.
			if(enabled) {
				break;
			}
		}
		return enabled;
	}

	/**
	 * The first selected component decides: its panel's VirtualSpace is opened if connected,
	 * otherwise false.
	 */
	private boolean openVirtualSpace(final boolean doIt, GProp<?>[] selectedObjects) {
		if(selectedObjects == null) {
			selectedObjects = Activator.getSelectedGProps(treeViewer.getSelection());
		}
		for(final GProp<?> o : selectedObjects) {
			if(o instanceof UIComp) {
				final UIComp comp = (UIComp)o;
				final UIPanelBase panel = comp.getUIPanel();
				if(panel != null) {
					final VSParticipant vsPart = panel.getVSParticipant();
					if(vsPart != null) {
						final VirtualSpace vs = vsPart.getVirtualSpace();
						if(vs != null) {
							return PropHelper.doOpenAndFocus(doIt, (GProp<?>)vs, -1);
						}
					}
					return false;
				}
			}
		}
		return false;
	}


    private PartAction addComponentAction;

    /**
     * For each selected item, walks up to the first folder and opens the first container whose
     * vsSF reference leads to an existing VirtualSpace component.
     */
    private boolean openVSComponent(boolean doAction, GProp<?>[] selection) {
        if (selection == null)
            selection = Activator.getSelectedGProps(treeViewer.getSelection());
        for (GProp<?> prop : selection)
            for (GProp<?> p = prop; ; ) {
                if (p instanceof UIContainer) {
                    VSComponentReference ref = ((UIContainer)p).getProp("vsSF", VSComponentReference.class);
                    if (ref != null) {
                        VSComponent vsComp = ref.getVSTarget();
                        if (vsComp != null)
                            return PropHelper.doOpenAndFocus(doAction, (GProp<?>)vsComp, -1);
                    }
                }
                // Walk up the parents until a folder is reached
                p = (GProp<?>)p.getParent();
                if (p == null || p.isPropFolder())
                    break;
            }
        return false;
    }

    /**
     * Same walk as openVSComponent, but looks for the focus reference on any UI component.
     */
    private boolean openFocusVSComponent(boolean doAction, GProp<?>[] selection) {
        if (selection == null)
            selection = Activator.getSelectedGProps(treeViewer.getSelection());
        for (GProp<?> prop : selection)
            for (GProp<?> p = prop; ; ) {
                if (p instanceof UIComp) {
                    VSFocusReference ref = ((UIComp)p).getProp(AbstractUIAction.VS_FOCUS_ATOM, VSFocusReference.class);
                    if (ref != null) {
                        VSComponent vsComp = ref.getVSTarget();
                        if (vsComp != null)
                            return PropHelper.doOpenAndFocus(doAction, (GProp<?>)vsComp, -1);
                    }
                }
                // Walk up the parents until a folder is reached
                p = (GProp<?>)p.getParent();
                if (p == null || p.isPropFolder())
                    break;
            }
        return false;
    }

    /**
     * Only direct children of the selected components are checked; the first reference of the
     * given class with an existing target is opened.
     */
    private boolean openRelativeReference(boolean doAction, GProp<?>[] selection,
                                          Class<? extends VSRelativeReference<?>> refClass) {
        if (selection == null)
            selection = Activator.getSelectedGProps(treeViewer.getSelection());
        for (GProp<?> prop : selection) {
            if (!(prop instanceof UIComp)) continue;
            for (GProp<?> child : ((UIComp)prop).getProps()) {
                if (!refClass.isInstance(child)) continue;
                VSComponent vsComp = (VSComponent)
                    ((VSRelativeReference<?>)child).getVSTarget();
                if (vsComp == null) continue;
                return PropHelper.doOpenAndFocus(doAction, (GProp<?>)vsComp, -1);
            }
        }
        return false;
    }

    /**
     * Slot 0 opens the connected class; the other slots open the method for their event type. Each
     * lambda captures its own type, so actions keep their type after the loop ends.
     */
    private PartAction[] createJavaActions(String prefix, AnnotationType[] types) {
        PartAction[] actions = new PartAction[types.length];
        actions[0] = new PartAction(this, "Go to " + prefix + " connected Java class",
            ir.get("class.gif")).with(() -> showJavaSource(true, null, types[0]));

        // Listeners
        ImageDescriptor id = ir.get("java_listener_method.gif");
        for (int ix = actions.length; --ix > 0; ) {
            AnnotationType type = types[ix];
            actions[ix] = new PartAction(this, "Go to Java method for event " + type, id)
                .with(() -> showJavaSource(true, null, type));
        }
        return actions;
    }

    /**
     * Shows Java source for method defined in a AnnotationType
     *
     * @param type event type descriptor
     */
    private boolean showJavaSource(boolean doAction, GProp<?>[] selection, AnnotationType type) {
        // The first selected item that can show Java source decides; the shell is passed only when
        // actually opening.
        if (selection == null)
            selection = Activator.getSelectedGProps(treeViewer.getSelection());
        for (GProp<?> prop : selection)
            if (prop instanceof IShowJavaSource)
                return ((IShowJavaSource)prop).showJava(doAction, type,
                    !doAction ? null : getShell());
        return false;
    }

    /**
     * With set the value is written to panelProps; otherwise the stored value is read. Either way
     * the current value is returned; the next three helpers follow the same pattern for their
     * keys.
     */
    private boolean dragDropEnabled(boolean set, boolean drop) {
        if (set)
            panelProps.setBool("isDragDropEnabled", drop);
        else
            drop = panelProps.getBool("isDragDropEnabled");
        return drop;
    }

    private boolean moveLockedToContainer(boolean set, boolean locked) {
        if (set)
            panelProps.setBool("isMoveLockedToContainer", locked);
        else
            locked = panelProps.getBool("isMoveLockedToContainer");
        return locked;
    }

    private boolean absoluteResponsive(boolean set, boolean responsive) {
        if (set)
            panelProps.setBool("absoluteResponsive", responsive);
        else
            responsive = panelProps.getBool("absoluteResponsive");
        return responsive;
    }

    private boolean autoHideScrollbars(boolean set, boolean autoHide) {
        if (set)
            panelProps.setBool("autoHideScrollbars", autoHide);
        else
            autoHide = panelProps.getBool("autoHideScrollbars");
        return autoHide;
    }

    /**
     * Selects the designer node only when the property belongs to this editor's file; other
     * properties are ignored.
     */
    public boolean setTreeSelection(GProp<?> prop) {
        // Is parent?
        DesignerProp designer = PropHelper.getDesignerProp(prop);
        if (designer == null || !designer.getPropCnr().isPropChildOf(filePropCnr)) return false;
        // Select
        PropHelper.setSelection(treeViewer, designer);
        return false;
    }

    /**
     * When no VirtualSpace is connected the user can connect an existing one, create a new one,
     * skip, or cancel. Skip returns EditorVirtualSpace.NONE, and cancel or closing the dialog
     * returns null.
     */
    public EditorVirtualSpace getVirtualSpace() {
        EditorVirtualSpace vs = (EditorVirtualSpace)panel.getVirtualSpace();
        if (vs == null) {
            // Connect?
            Shell shell = getShell();
            int ix = new MessageDialog(shell, "Create/Connect VirtualSpace",
                appUI.imageVirtualSpace, "The VirtualSpace connection is not set for the "
                + ((IPropDesigner)panel).getDesigner().getCNDescriptionType()
                + ".\n\nDo you wish to Connect to an existing VirtualSpace or to Create and connect to a New VirtualSpace?",
                MessageDialog.QUESTION, new String[] { "Connect", "Create", "Skip", "Cancel" }, 0).open();

            if (ix == 0) {
                // Get reference to the VirtualSpace
                String reference = new SelectPropDialog(shell, "Select VirtualSpace for Connection",
                    appUI.imageVirtualSpace, getModuleModel(), null,
                    new SelectPropViewerFilter(new Class[] { EditorVirtualSpace.class }),
                    new Class[] { EditorVirtualSpace.class }, "", 4).open();
                // A closed selection dialog ends with null before any change is made.
                if (reference == null)
                    return null;
                Object found = panel.getPropFromReference(reference);
                if (!(found instanceof EditorVirtualSpace)) {
                    ILog.WARNING(VSRelativeReference.class, "Selected VirtualSpace " + reference + " not found!");
                    return null;
                }
                vs = (EditorVirtualSpace)found;
            }
            else if (ix == 1) {
                // Call new VS wizard
                NewVirtualSpaceWizard wzd = new NewVirtualSpaceWizard(false);
                if (new WizardDialog(shell, wzd).open() != Window.OK)
                    return null;
                vs = wzd.getVirtualSpace();
            }
            else
                return ix == 2 ? EditorVirtualSpace.NONE : null;

            // Perform changes
            ComplexOperation op = new ComplexOperation("Set VirtualSpace connection", null, getUndoRedo());
            // The panel is added as a participant and the reference is set in one operation, so
            // both change together.
            vs.getParticipantsHolder().add(panel, op);
            PropHelper.queueVerify(panel);
            PropHelper.queueVerify(vs);

            String vsRef = vs.getReferencePropName();
            VSParticipant part = panel.getVSParticipant();
            // A missing participant property is created with the reference; an existing one only
            // gets its value replaced.
            if (part == null) {
                part = new VSParticipant(Atom.VIRTUALSPACE);
                try {
                    part.setPropValue(vsRef);
                }
                catch (PropException ex) {
                    // Can't happen!
                    throw new InternalError("Shouldn't be", ex);
                }
                op.addProp(panel, (GProp<?>)part);
            }
            else
                op.setPropValue((GProp<?>)part, new ReferenceString(vsRef));
            PropHelper.executeOperation(shell, op);

        }
        return vs;
    }

    /**
     * Uses the stored language code only if a derived text table of the default table still has
     * it; otherwise the previous code stays.
     */
    private void refreshLanguage() {
        String newCode = ((IEUICompCommon)panel).getEditorPropCnr(true).getString("languageCode");
        if (newCode == null)
            return;
        EditorTextTable mainTab = ((EditorTextTable)panel.getDefaultTextTable());
        if (mainTab != null)
            for (TextTable tt : mainTab.getDerivedTextTables())
                if (newCode.equals(tt.getLanguageCode())) {
                    languageCode = newCode;
                    locale = LocaleInfo.getLocaleInfo(newCode);
                    return;
                }
    }

    /**
     * Enables the language tool only when derived text tables exist; if the current code is no
     * longer among them, it is cleared later on the UI thread.
     */
    private TextTable[] updateLanguageItems() {
        TextTable defaultTT = panel.getDefaultTextTable();
        TextTable[] textTables =
            defaultTT != null ? defaultTT.getDerivedTextTables() : EditorTextTable.EMPTY_ARRAY;
        languageToolItem.setEnabled(textTables.length > 0);
        String code = languageCode;
        if (code != null) {
            boolean found = false;
            for (TextTable lt : textTables)
                if (code.equals(lt.getLanguageCode())) {
                    found = true;
                    break;
                }
            // The reset is posted to run later and skips a disposed editor, so it does not change
            // the language in the middle of a state update.
            if (!found)
                Display.getDefault().asyncExec(() -> {
                    if (isDisposed()) return;
                    setLanguage((String)null);
                });
        }
        return textTables;
    }

    private void fillLanguageMenu(IzMenu izMenu) {
        TextTable[] textTables = updateLanguageItems();
        if (textTables.length > 0) {
            // The default table comes first, checked when no code is set, followed by each derived
            // table.
            addLanguageMenuItem(izMenu, panel.getDefaultTextTable());
            for (TextTable lt : textTables)
                addLanguageMenuItem(izMenu, lt);
        }
    }

    /**
     * The label is the language description, or "Language code" plus the code when no description
     * exists, plus the table's description when present; a table without a code shows "Unknown
     * language".
     */
    private void addLanguageMenuItem(IzMenu parentItem, final TextTable textTable) {
        final String code = textTable.getLanguageCode();
        String name;
        if (code == null)
            name = "Unknown language";
        else {
            name = textTable.getLanguageDescription();
            if (name == null)
                name = "Language code " + textTable.getLanguageCode();
        }
        String desc = textTable.getDescription();
        if (desc != null)
            name += " - " + desc;
        final IzMenuItem item = new IzMenuItem(parentItem, SWT.RADIO, name);
        if (languageCode == null && textTable == panel.getDefaultTextTable() ||
            languageCode != null && languageCode.equals(textTable.getLanguageCode()))
            item.setSelection(true);
        // Radio items also fire when unchecked, so only the newly checked item sets the language.
        item.addListener(SWT.Selection, event -> {
            if (item.getSelection())
                setLanguage(code);
        });
    }

    /**
     * @return the current language code
     */
    public String getCurrentLanguageCode() {
        return languageCode;
    }

    /**
     * Stores or removes the code in the editor properties, refreshes the client's texts, and for a
     * non-null code sends the new locale to the client and to view sessions showing this panel.
     */
    private void setLanguage(String code) {
        EditorPropCnr ePropCnr = ((IEUICompCommon)panel).getEditorPropCnr(true);
        if (code == null)
            ePropCnr.removeProp2("languageCode");
        else
            ePropCnr.setString("languageCode", code);
        languageCode = code;
        ClientSideEditor clientSide = getClientSideEditor();
        if (clientSide != null)
            clientSide.refreshKStrings();
        if (code != null) {
            // Locale?
            locale = LocaleInfo.getLocaleInfo(code);
            if (clientSide != null)
                clientSide.applyLocale(locale);

            // Set listeners language
            for (ViewTransactionCommListener ov : getViewTransactionListeners()) {
                // Only listeners with a session for this panel change locale.
                ClientViewSession handler = ov.getHandlerFor(panel);
                if (handler != null)
                    handler.setLocale(locale);
            }
        }
    }

    /**
     * Called for every open panel editor when the list of view listeners changes.
     */
    private void refreshState() {
        updateStates();
    }

    /**
     * Returns a copy taken under the lock, so callers can loop without holding it.
     */
    private static ViewTransactionCommListener[] getViewTransactionListeners() {
        synchronized (allListeners) {
            return allListeners.toArray(new ViewTransactionCommListener[allListeners.size()]);
        }
    }

    /**
     * Every panel editor is refreshed so its cast menu shows the new listener.
     */
    static void addViewTransactionListener(ViewTransactionCommListener vtcl) {
        synchronized (allListeners) {
            allListeners.add(vtcl);
        }
        refreshAllEditors();
    }

    static void removeViewTransactionListener(ViewTransactionCommListener vtcl) {
        synchronized (allListeners) {
            // Removing an unknown listener returns early without refreshing the editors.
            if (!allListeners.remove(vtcl))
                return;
        }
        refreshAllEditors();
    }

    /**
     * Checks before posting and again when the task runs, since the workbench or display may close
     * in between.
     */
    private static void refreshAllEditors() {
        Display display = Display.getDefault();
        if (!PlatformUI.isWorkbenchRunning() || display.isDisposed())
            return;
        display.asyncExec(() -> {
            if (!PlatformUI.isWorkbenchRunning() || display.isDisposed())
                return;
            for (PropEditorPart part : getEditors())
                if (part instanceof PanelEditor)
                    if (!part.isDisposed()) ((PanelEditor)part).refreshState();
        });
    }

    /**
     * Enables the cast tool when any listener exists. Menu items whose listener is gone are
     * disabled, and the others are checked when their listener already shows this panel.
     */
    private void updateCastMenu() {
        // Refresh
        ViewTransactionCommListener[] listeners = getViewTransactionListeners();
        castItem.setEnabled(listeners.length > 0);
        for (Map.Entry<ViewTransactionCommListener, IzMenuItem> entry : castMenuItems.entrySet()) {
            ViewTransactionCommListener listener = entry.getKey();
            String name = listener.getStatusText();
            // Items of listeners without status text keep their old label and state.
            if (name == null)
                continue;
            IzMenuItem item = entry.getValue();
            item.setText(name);
            boolean found = false;
            for (ViewTransactionCommListener l : listeners)
                if (l == listener) {
                    item.setEnabled(true);
                    item.setSelection(listener.getPanelBase() == panel);
                    found = true;
                    break;
                }
            if (!found)
                item.setEnabled(false);
        }
    }

    /**
     * Rebuilds the listener items each time the menu opens and enables "Cast to All Devices" only
     * when some listener shows another panel.
     */
    private void fillCastMenu(DropdownSelectionListener listener) {
        castMenuItems.clear();
        int enabledCount = 0;
        /* Add each one */
        for (final ViewTransactionCommListener lstr : getViewTransactionListeners()) {
            String name = lstr.getStatusText();
            if (name == null) continue;
            // A click resets the default back to "Cast to All Devices" later on the UI thread,
            // then casts unless that listener already shows this panel.
            IzMenuItem item = listener.add(name, SWT.CHECK, event -> {
                Shell shell = getShell();
                shell.getDisplay().asyncExec(() -> listener.setDefaultSelected(castAllItem, true));
                // Eventually cast
                if (lstr.getPanelBase() != panel && !lstr.refreshFromEditor(PanelEditor.this))
                    Activator.messageBox(shell, "Cast to Device", "Failed casting panel "
                        + panel.getReferencePropName() + " to device.",
                        SWT.OK | SWT.ICON_ERROR);
            });
            // The check shows which devices already display this panel; they do not count toward
            // enabling "Cast to All Devices".
            boolean selected = lstr.getPanelBase() == panel;
            item.setSelection(selected);
            if (!selected)
                enabledCount++;
            castMenuItems.put(lstr, item);
        }
        castAllItem.setEnabled(enabledCount > 0);
        listener.setDefaultSelected(castAllItem, true);
    }

    /**
     * Drags a clone of the chosen component from the palette labels as a copy, offering it as
     * properties, as the local selection, and as a text address.
     */
    private class ComponentDragListener implements DragSourceListener {
        private PropCnr draggedProps;
        private Image dragImage;

        private void disposeDragImage() {
            if (dragImage != null) {
                dragImage.dispose();
                dragImage = null;
            }
        }

        @Override
        public void dragStart(DragSourceEvent event) {
            try {
                // Without a chosen component or a successful clone the drag is cancelled.
                PropCnr cnr = cloneComponentProp();
                if (cnr == null) {
                    event.doit = false;
                    return;
                }
                String type = component.getCNDescriptionType();
                cnr.renameProp(Atom.get(type));
                draggedCnr = cnr;
                DesignerProp designer = ((IEUICompBase)cnr).getDesigner();
                // The dragging flag marks the clone while it is in flight; dragFinished removes
                // it.
                cnr.setBool("dragging", true);
                draggedProps = cnr;
                // Components that can prompt for details get this editor to open their wizard when
                // dropped.
                if (cnr instanceof IAddUICompProvider)
                    ((IAddUICompProvider)cnr).setWizardPrompting(PanelEditor.this);
                disposeDragImage();

                // Drag image: component icon followed by its type name
                GC gc = new GC(componentNameLabel);
                Font font = componentNameLabel.getFont();
                gc.setFont(font);
                Point extent = gc.stringExtent(type);
                gc.dispose();
                // The image is at least 16 pixels high for the 16-pixel icon, and the text starts
                // at x 20. For a text of 60 by 14 pixels the image is 80 by 16, with the text
                // drawn at y 1.
                int height = Math.max(extent.y, 16);
                dragImage = new Image(componentNameLabel.getDisplay(), extent.x + 20, height);
                GC imageGC = new GC(dragImage);
                imageGC.setFont(font);
                imageGC.drawImage(component.getCNImage(mobileMode), 0, (height - 16) / 2);
                imageGC.drawString(type, 20, (height - extent.y) / 2, true);
                imageGC.dispose();
                event.detail = DND.DROP_COPY;
                event.image = dragImage;
                StructuredSelection selection = new StructuredSelection(designer);
                // The client editor is told which selection is being dragged, and dragFinished
                // clears it.
                ClientSideEditor.setDragging(selection);
                LocalSelectionTransfer.getTransfer().setSelection(selection);
            }
            catch (Throwable t) {
                ILog.SEVERE(PanelEditor.class, "Failed initializing widget component drag-drop", t);
                event.doit = false;
            }
        }

        @Override
        public void dragSetData(DragSourceEvent event) {
            TransferData dataType = event.dataType;
            // Each transfer type gets its own form of the clone; an unsupported type cancels the
            // data request.
            if (PropertiesTransfer.getInstance().isSupportedType(dataType)) {
                event.detail = DND.DROP_COPY;
                event.data = new GProp[] { (GProp<?>)draggedCnr };
            }
            else if (LocalSelectionTransfer.getTransfer().isSupportedType(dataType)) {
                event.detail = DND.DROP_COPY;
                event.data = LocalSelectionTransfer.getTransfer().getSelection();
            }
            else if (TextTransfer.getInstance().isSupportedType(dataType)) {
                event.detail = DND.DROP_COPY;
                // Text drops get an address such as "NewPanelComponent:/" plus the clone's name,
                // with the container prefix used for containers.
                event.data = (draggedProps instanceof UIContainer ? "NewPanelContainer:/" : "NewPanelComponent:/")
                    + draggedProps.getPropName();
            }
            else
                event.doit = false;
        }

        @Override
        public void dragFinished(DragSourceEvent event) {
            // Cleanup runs whether the drop succeeded or not: the flag, the image and the client's
            // drag selection are all cleared.
            if (draggedProps != null) {
                draggedProps.removeProp2("dragging");
                draggedProps = null;
            }
            disposeDragImage();
            ClientSideEditor.setDragging(null);
        }
    }
}
