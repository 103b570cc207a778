package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EBorderLayout;
import com.zaltenex.panel.prop.EFlexLayout;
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
import com.zaltenex.panel.prop.EUIImage;
import com.zaltenex.panel.prop.EUIImage2;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIMedia;
import com.zaltenex.panel.prop.EUIMenu;
import com.zaltenex.panel.prop.EUIMenuBar;
import com.zaltenex.panel.prop.EUIMenuItem;
import com.zaltenex.panel.prop.EUIMenuSeparator;
import com.zaltenex.panel.prop.EUIOutput;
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
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUIContainer;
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
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.ui.mlist.MLItemType;
import com.galvedor.swt.SWTHelper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider
{
	  /**
	   * Both parts must hold: development mode and the com.galvedor.browser.Dev system property set
	   * exactly to "true".
	   */
	  private static final boolean debugEnabled = SystemConfig.isDevelopmentMode && "true".equals(System.getProperty("com.galvedor.browser.Dev"));
	  public static final String ID = PanelEditor.class.getName();
	  /**
	   * Boolean.parseBoolean treats a missing property as false.
	   */
	  private static final boolean debugEnabled2 = Boolean.parseBoolean(System.getProperty("com.zaltenex.externalBrowser"));
	  private static PanelCompInfo sharedHelper;
	  UIPanelBase panel;
	  Browser browser;
	  PropCnr panelProps;
	  private String pendingName;
	  private FilteredCommonViewer treeViewer;
	  private ClientSideEditor activeEditor;
	  private ClientSideEditor pendingClientEditor;
	  private final ArrayList<ViewTransactionCommListener> connectionListeners = new ArrayList<ViewTransactionCommListener>();
	  private PartAction gridShowAction;
	  private PartAction autoHideScrollbarsAction;
	  private PartAction copyNameAction;
	  private boolean gridMode;
	  private PartAction copyPropertiesAction;
	  private static GSimpleDevice clientDevice;
	  private static String desktopThemeName = UIThemes.DEFAULT_DESKTOP_NAME.name;
	  private static String mobileThemeName = UIThemes.DEFAULT_MOBILE_NAME.name;
	  private PartAction importAction;
	  private static AnnotationType[] vsAnnotationTypes =
	  {
		  AnnotationType.VS, AnnotationType.OnVSCreate, AnnotationType.OnVSDestroy,
		  AnnotationType.OnVSAction, AnnotationType.OnVSField, AnnotationType.OnVSChange,
		  AnnotationType.OnVSFocus, AnnotationType.OnVSState
	  };
	  private static AnnotationType[] uiAnnotationTypes =
	  {
		  AnnotationType.UI, AnnotationType.OnUIConnect, AnnotationType.OnUICreate,
		  AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus, AnnotationType.OnUIAction,
		  AnnotationType.OnUIBack, AnnotationType.OnUITextChange, AnnotationType.OnUIValueChange,
		  AnnotationType.OnUISelection
	  };
	  /**
	   * There is one layout manager per kind, built once and shared by every editor instance, so
	   * they must not hold per-editor state.
	   */
	  private static final IELayoutMgrDND<?>[] layoutManagers = 
	  {
		  new EAbsoluteLayout(Atom.LAYOUT_MANAGER),
		  new EBorderLayout(Atom.LAYOUT_MANAGER),
		  new EFlexLayout(Atom.LAYOUT_MANAGER),
		  createDefaultGridLayout()
	  };

	  /**
	   * The null entries act as group separators in the palette and are not containers. Any code
	   * that walks this array has to skip them. Development mode adds EUITitlePane and
	   * EUICalendarList.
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
	   * The null entries separate groups, as in containerTypes. Only the development-mode list
	   * includes ECalendarEvent.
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
	   * Mobile palette with the same null-separator convention. Each EMLItemProp entry differs
	   * only by its MLItemType, and the one with no argument is the plain item.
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

	  /**
	   * Drag data is offered in three formats, so a drop target can take a local selection,
	   * serialized properties or plain text, whichever it supports.
	   */
	  private static final Transfer[] dragTransfers = { LocalSelectionTransfer.getTransfer(), PropertiesTransfer.getInstance(), TextTransfer.getInstance() };
	  private final DragSourceHandler dragListener = new DragSourceHandler();
	  private final EventListener eventListener = event -> onPropertyChanged(event);
	
	  /**
	   * Pairs of alignment code and label. The codes are kept as raw ints here, so changing one
	   * means changing it everywhere the same code is used.
	   */
	  private static final Object[] alignmentLabels = 
	  {
	      4, "left", 44, "horizontal center", 6, "right", 8, "top", 88, "vertical middle", 2, "bottom", 
	      66, "width", 22, "height", 5, "size"
	  };
	
	  /**
	   * Groups of four: alignment code, whether the alignment is vertical, position within its
	   * axis (1 to 4), and label. For example, 88 is the vertical middle in position 2, and 66 is
	   * the horizontal fill in position 4.
	   */
	  private static final Object[] alignmentFlagTable = 
	  {
	      4, Boolean.FALSE, 1, "left", 44, Boolean.FALSE, 2, "horizontal center", 6, Boolean.FALSE, 3, "right", 66, Boolean.FALSE, 4, "horizontal fill", 8, Boolean.TRUE, 1, "top", 88, Boolean.TRUE, 2, "vertical middle", 2, Boolean.TRUE, 3, "bottom", 22, Boolean.TRUE, 4, "vertical fill"
	  };

	  /**
	   * This list is static and therefore shared by all editor instances, unlike
	   * connectionListeners, which belongs to one editor.
	   */
	  private static final ArrayList<ViewTransactionCommListener> allListeners = new ArrayList<ViewTransactionCommListener>();

	  private class AbsoluteMoveSizeAction extends PartAction
	  {
	    private final boolean enabled;
	    private final boolean move;

	    private AbsoluteMoveSizeAction(String text, String imageKey, boolean move, boolean enabled)
	    {
	      // The trailing 2 is passed to PartAction the same way in AlignAction. ArrangeAction uses
	      // the constructor without it.
	      super(PanelEditor.this, text, PanelEditor.this.ir.get(imageKey), 2);
	      this.move = move;
	      this.enabled = enabled;
	    }

	    @Override
	    public void run()
	    {
	      // Kind 1 sets the move attribute and kind 2 sets the size attribute. Components without
	      // AbsoluteData are skipped.
	      List<UIComp> list = getSelectedComps(gridMode, true);
	      int kind = move ? 1 : 2;
	      ComplexOperation operation = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
	      for (UIComp comp : list)
	      {
	        if (comp.getLayout() instanceof AbsoluteData data)
	        {
	          data.setMoveSize(enabled, kind, operation);
	        }
	      }
	      // The operation is executed only if at least one component changed, so an empty or
	      // unaffected selection adds nothing to the undo history.
	      if (operation.hasPerformedAnOperation())
	      {
	        PropHelper.executeOperation(PanelEditor.this.getShell(), operation);
	      }
	    }
	  }

	  private class AlignAction extends PartAction
	  {
	    private final int code;

	    private AlignAction(String text, String imageKey, int code, int accelerator)
	    {
	      super(PanelEditor.this, text, PanelEditor.this.ir.get(imageKey), 2);
	      this.code = code;
	      setAccelerator(accelerator);
	    }

	    @Override
	    public void run()
	    {
	      PanelEditor.this.align(true, code, getSelectedComps(gridMode, true));
	    }
	  }

	  private class ArrangeAction extends PartAction
	  {
	    private final int code;

	    private ArrangeAction(String text, String imageKey, int code, int accelerator)
	    {
	      super(PanelEditor.this, text, PanelEditor.this.ir.get(imageKey));
	      setAccelerator(accelerator);
	      this.code = code;
	    }

	    @Override
	    public void run()
	    {
	      PanelEditor.this.arrange(true, code);
	    }
	  }

	  /**
	   * Clears the preview browser cache when forced or when the zalteNex build has changed.
	   * Returns a description of what was cleared, or null if nothing was done.
	   */
	  public static String clearInternalBrowserCache(IPreferenceStore store, boolean force, Browser browser)
	  {
	    String message = null;
	    // A stored value that differs from the current build-plus-compression string means the
	    // cached web files may be stale. An empty stored value also counts as different.
	    String storedVersion = store.getString("com.zaltenex.panel.browser.systemVersion");
	    String currentVersion = SystemConfig.VERSION_BUILD + "-" + SystemConfig.WEB_COMPRESS;
	    boolean sameVersion = storedVersion.equals(currentVersion);
	    // Clearing happens only when forced or when the version changed. Otherwise the method
	    // returns null and the stored version is left unchanged.
	    if (force || !sameVersion)
	    {
	      if (SystemConfig.isWindows)
	      {
	        if (SWTHelper.isUsingMSIE())
	        {
	          try
	          {
	            // waitFor blocks until the clearing process exits, so the message is set only
	            // after it finishes. Any failure is logged, and message stays null.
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
	          // deleteDirectoryRecursive fills this map with path-to-IOException entries for files
	          // it could not delete. The cast in the loop below depends on that.
	          LinkedHashMap map = new LinkedHashMap<>();
	          String appName = Display.getAppName();
	          // This is the per-application EBWebView folder under LOCALAPPDATA. The message is
	          // set only if that folder exists as a directory.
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
	            // If the delete throws, message is still null here, so each failure line would be
	            // appended to "null".
	            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet())
	            {
	              message = message + "\n - " + entry.getKey() + ": " + ((IOException) entry.getValue()).getMessage();
	            }
	          }
	        }
	      }
	      else if (!SystemConfig.isWindows && browser != null)
	      {
	        // The call starts the asynchronous cache deletion and does not wait for it to finish.
	        browser.evaluate("caches.keys().then((keyList)=>Promise.all(keyList.map((key)=>caches.delete(key))))");
	        message = "Cleared browser cache";
	      }
	    }
	    if (message != null)
	    {
	      // A version change takes precedence over force when building the suffix.
	      if (!sameVersion)
	      {
	        message = message + " due to new zalteNex version";
	      }
	      else if (force)
	      {
	        message = message + " -- forced";
	      }
	      ILog.INFO(PanelEditor.class, message);
	      // The current version is stored only when something was cleared. A failed clear is
	      // therefore retried on the next call.
	      store.setValue("com.zaltenex.panel.browser.systemVersion", currentVersion);
	    }
	    return message;
	  }

	  private static void loadClientDeviceSettings()
	  {
	    // Settings load only once per session. Later preference changes are not read again while
	    // clientDevice is non-null.
	    if (clientDevice == null)
	    {
	      IPreferenceStore preferenceStore = Activator.getInstance().getPreferenceStore();
	      String device = preferenceStore.getString("client.device");
	      try
	      {
	        // A device string that cannot be parsed, including an empty one, falls back to the
	        // plain browser device.
	        clientDevice = new GSimpleDevice(device);
	      }
	      catch (Exception e)
	      {
	        clientDevice = GSimpleDevice.BROWSER;
	      }
	      // Defaults are registered before the reads, so an unset preference yields the default
	      // theme name rather than an empty string.
	      preferenceStore.setDefault("client.theme.desktop", UIThemes.DEFAULT_DESKTOP_NAME.name);
	      preferenceStore.setDefault("client.theme.mobile", UIThemes.DEFAULT_MOBILE_NAME.name);
	      desktopThemeName = preferenceStore.getString("client.theme.desktop");
	      mobileThemeName = preferenceStore.getString("client.theme.mobile");
	    }
	  }

	  public PanelEditor()
	  {
	    super(UIPanelBase.class);
	  }

	  @Override
	  protected void initEditor(PropCnr cnr) throws PartInitException
	  {
	    panel = (UIPanelBase) cnr;
	  }

	  @Override
	  public void onClose()
	  {
	    // The tree state is saved only while the file still exists and the viewer was created.
	    if (fileResource != null && fileResource.isAccessible() && treeViewer != null)
	    {
	      PropHelper.saveViewer(fileResource, treeViewer);
	    }
	  }

	  @Override
	  protected void saveStateImpl(IMemento memento)
	  {
	    ClientSideEditor editor = getClientSideEditor();
	    if (editor != null)
	    {
	      editor.saveState(memento);
	    }
	    PropHelper.saveViewer(memento, "treeSelection", treeViewer);
	  }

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
	    // A non-null pendingName is the condition under which the transaction processor is
	    // unregistered.
	    if (pendingName != null)
	    {
	      WebSocketServer.unregisterTransactionProcessor(transactionProcessor);
	    }
	    if (panelProps != null)
	    {
	      panelProps.removePropListener(eventListener);
	    }
	    // The client editor and connection listeners are disposed before super.dispose().
	    disposeClientSideEditor();
	    disposeConnectionListeners();
	    dragListener.dispose();
	    super.dispose();
	  }

	  private void disposeClientSideEditor()
	  {
	    ClientSideEditor editor = this.activeEditor;
	    if (editor != null)
	    {
	      // The fields are cleared before editor.dispose(), so a callback made during disposal
	      // sees no active editor.
	      this.activeEditor = null;
	      pendingClientEditor = null;
	      editor.dispose();
	    }
	    // The preview state is reset even when no editor was active.
	    resetPreviewState();
	  }

	  private void reloadClientSideEditor()
	  {
	    ClientSideEditor editor = this.activeEditor;
	    if (editor != null)
	    {
	      editor.reload();
	    }
	  }

	  private void disposeConnectionListeners()
	  {
	    ViewTransactionCommListener[] listeners;
	    synchronized (connectionListeners)
	    {
	      if (connectionListeners.isEmpty())
	      {
	        return;
	      }
	      // The listeners are copied under the lock and disposed outside it. A listener that
	      // removes itself during dispose would otherwise change the list while it is being
	      // iterated.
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
	
	  @Override
	  protected void onUpdateStates()
	  {
	    resetSelectionCache();
	  }
	
	  @Override
	  public void onSetFocus(){
	    // The selection cache is dropped on focus because the selection may have changed while the
	    // editor was inactive.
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
	
	  @Override
	  protected void updateStatesPasteBeforeAfter()
	  {
	    // The third argument false only checks whether pasting is possible and changes nothing.
	    pasteBeforeAction.setEnabled(pasteElements(gridMode, true, false));
	    pasteAfterAction.setEnabled(pasteElements(gridMode, false, false));
	  }
	
	  @Override
	  public void performPasteBefore()
	  {
	    // The paste is checked first and then performed, so an invalid paste does nothing.
	    if (pasteElements(gridMode, true, false))
	      pasteElements(gridMode, true, true);
	  }
	
	  @Override
	  public void performPasteAfter()
	  {
	    if (pasteElements(gridMode, false, false))
	      pasteElements(gridMode, false, true);
	  }
	
}
