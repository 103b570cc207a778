/*
 * Provides an SWT editor panel for a server configuration file. With no file loaded, it shows a
 * link to open or create one and a list of recent files. With a file loaded, it shows a toolbar, a
 * tree and a property editor over the file's settings. setServerConfigFile swaps the loaded file,
 * releases the previous one, rebuilds the children of contentComposite and re-registers for prop
 * events; createControls must run before it because it creates contentComposite. Tree selection
 * flows through selectionChanged into the property editor and updateStates, which recomputes each
 * action's enablement by calling that action's method with doAction false. Property edits go
 * through PropHelper with this object as the undo/redo target, and prop events are batched through
 * a delayed trigger into updateStates and into refreshing an optional error panel.
 */
package com.zaltenex.server;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.IDraggingFix;
import com.zaltenex.editor.MultiSelectionProvider;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.handler.CommonActions;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.editor.dialog.SelectProjectDialog;
import com.zaltenex.server.config.EditorLetsEncryptDomain;
import com.zaltenex.server.config.EditorMailProps;
import com.zaltenex.server.config.EditorServerAppConfig;
import com.zaltenex.server.config.EditorServerConfigEnvProps;
import com.zaltenex.server.config.EditorServerPluginConfig;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.server.config.EditorWebServerPortConfig;
import com.zaltenex.server.launch.DevelServerLaunchConfigurationTab;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.OutlinedComposite;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.PropException;
import com.galvedor.server.prop.IServerApplicationSetup;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;
import com.galvedor.swt.IzMenu;

import jakarta.mail.Address;
import jakarta.mail.Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The class serves as its own property-editor controller, undo/redo holder, file listener, prop
 * event listener and selection listener, so every collaborator it creates calls back into this
 * same instance.
 */
public class ServerConfigComposite extends Composite implements IDraggingFix, IPropertyEditorController, 
IServerConfigFileListener, EventListener, IPropUndoRedo, ISelectionChangedListener
{
  /**
   * Merges selections from the registered controls (here only the tree) and asks isDragging
   * through the dragging fix set in the constructor.
   */
  private final MultiSelectionProvider selectionProvider= new MultiSelectionProvider();
  /**
   * A single undo context shared with CommonActions and returned by getUndoContext, so all edits
   * made in this editor land in one undo history.
   */
  private IUndoContext undoContext= new UndoContext();
  private ServerConfigFile serverConfigFile;
  /**
   * Only read when the empty view is built, where its message and stack trace are shown.
   */
  private Exception loadError;
  private Link noFileLink;
  private Composite contentComposite;
  private EditorServerSettings settings;
  
  private CommonViewerEx viewer;
  private SashForm sashForm;
  private PropertyEditor propertyEditor;
  private Tree tree;
  private IzMenu menu;
  private ToolBar toolBar;
  
  private Composite errorComposite;
  
  private CommonActions commonActions;
  /**
   * The last dirty state reported, so dirtyListener fires only when the state actually changes.
   */
  private boolean dirty;
  private final SelectionEnabler selectionEnabler= new SelectionEnabler();
  private final IWorkbenchPart workbenchPart;
  private final IMemento memento;
  private final Runnable dirtyListener;
  /**
   * The error list that was last rendered, compared against a fresh list so the error panel is
   * rebuilt only on a change.
   */
  private ArrayList<PropErrorItemOrigin> errorItems;
  /**
   * Containers behind the current tree selection; null until the first selection event, which
   * makes addAppConfig report disabled until then.
   */
  private PropCnr[] selectedCnrs;

  private final ApplicationUI appUI= ApplicationUI.getInstance();
  private PartAction addPortAction;
  private PartAction addEnvironmentAction;
  private PartAction addAppAction;
  private PartAction addDomainAction;
  private PartAction addMailAction;
  private PartAction sendTestMailAction;
  private PartAction collectPluginsAction;

  /**
   * Counts drags in progress as reported by DragSourceDelegator; only the outermost drag end
   * reaches the selection provider.
   */
  private int dragDepth;
  /**
   * While positive, getTargetViewer returns null; setBlockViewerFocus raises and lowers it.
   */
  private int viewerBlockCount;
  /**
   * Batches bursts of prop events into one later updateStates call on the UI thread, after the
   * given delay of 300.
   */
  private final InvokeSWTLater updateTrigger= new InvokeSWTLater(300, () -> updateStates());

  /*
   * Create editor for a server config file.
   */
  public ServerConfigComposite( IWorkbenchPart workbenchPart, Composite parent, IMemento memento, Runnable dirtyListener)
  {
    super(parent, SWT.NONE);
    this.workbenchPart= workbenchPart;
    this.memento= memento;
    this.dirtyListener= dirtyListener;
    
    // Lets the selection provider ask isDragging, which is driven by DragSourceDelegator.
    selectionProvider.setDraggingFix(this);
    selectionProvider.addSelectionChangedListener(this);
    
    // Routes widget disposal, for example when the parent is disposed, through the override so the
    // file and listeners are released even without a direct dispose() call.
    addListener(SWT.Dispose, e -> dispose());
  }
  
  
  @Override
  public void dispose()
  {
    super.dispose();
    // The override can run twice (a direct call, then the Dispose event); nulling serverConfigFile
    // makes the second pass skip the release.
    if (settings != null) settings.removePropListener(this);
    if (serverConfigFile != null)
    {
      serverConfigFile.removeListener(this);
      serverConfigFile.release();
      serverConfigFile= null;
    }
    loadError= null;
  }
  
  
  /*
   * @return the Server configuration as a file.
   */
  public ServerConfigFile getServerConfigFile()
  {
    return serverConfigFile;
  }
  
  /*
   * @return the Server configuration in memory.
   */
  public EditorServerSettings getSettings()
  {
    return settings;
  }
  
  public void setServerConfigFile(ServerConfigFile serverConfigFile, Exception loadError)
  {
    // The previous file is released only when a different file is passed; passing the current file
    // again keeps it and just rebuilds the controls.
    if (serverConfigFile != this.serverConfigFile && this.serverConfigFile != null)
    {
      if(settings != null) settings.removePropListener(this);
      this.serverConfigFile.removeListener(this);
      this.serverConfigFile.release();
    }
    this.serverConfigFile= serverConfigFile;
    settings= serverConfigFile != null ? serverConfigFile.getSettings() : null;
    this.loadError= loadError;
    // Drops the whole current view; createEditorControls builds the actions, toolbar, tree and
    // property editor again from scratch.
    for (Control child : contentComposite.getChildren()) child.dispose();
    noFileLink= null;
    if (this.serverConfigFile == null) createEmptyControls();
    else createEditorControls();
    updateDirty();
    layout(true, true);
    
    // Registration and the error refresh happen here only when an error panel is attached;
    // otherwise addErrorComposite registers later, once a panel is given.
    if (errorComposite != null && settings != null)
    {
      settings.addPropListener(this);
      refreshErrorComposite();
    }
  }
  
  

  @Override
  public void onServerConfigFileUpdated(ServerConfigFile file)
  {
    updateStates();
  }

  
  private void updateDirty()
  {
    // Having no file counts as not dirty.
    boolean dirty= serverConfigFile != null && serverConfigFile.isDirty();
    if (this.dirty != dirty)
    {
      this.dirty= dirty;
      notifyDirtyListener();
    }
  }
  
  /*
   * @return true if the server config data is dirty.
   */
  public boolean isDirty()
  {
    updateDirty();
    return dirty;
  }
  
  /*
   * Called when the dirty state of the server config data has changed.
   */
  private void notifyDirtyListener()
  {
    dirtyListener.run();
  }

  /*
   * Called from the owning part to store memento data.
   * @param memento shall be not null.
   */
  public void saveState(IMemento memento)
  {
    // An empty path is stored when no file is loaded.
    memento.putString("file", serverConfigFile != null ? serverConfigFile.getPath() : "");
    // Sash weights, tree state and property editor state exist only once the editor view has been
    // built; createEditorControls reads back the same keys.
    if (propertyEditor != null)
    {
      // Exactly two weights are stored, because the sash holds the tree pane and the property
      // pane.
      int[] weights= sashForm.getWeights();
      memento.putInteger("sash.0", weights[0]);
      memento.putInteger("sash.1", weights[1]);

      PropHelper.saveViewer(memento, "tree", viewer);
      propertyEditor.saveState(memento.createChild("propEditor"));
    }
  }
  
  /*
   * Create the main UI controls
   */
  public void createControls()
  {
    GridLayout gridLayout= new GridLayout();
    gridLayout.marginHeight= 1;
    gridLayout.marginWidth= 1;
    setLayout(gridLayout);
    setBackground(appUI.border);
    
    contentComposite= new Composite(this, SWT.NONE);
    contentComposite.setBackground(appUI.widgetBackground);
    contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // The view is chosen by whether settings are loaded, the same choice setServerConfigFile makes
    // through serverConfigFile.
    if (settings == null) createEmptyControls();
    else createEditorControls();
  }
  
  
  private void createEmptyControls()
  {
    GridLayout gridLayout;
    final int margin= appUI.s10(); 
    
    gridLayout= new GridLayout(3, false);
    gridLayout.horizontalSpacing= margin;
    gridLayout.verticalSpacing= margin;
    gridLayout.marginWidth= margin;
    gridLayout.marginHeight= margin;
    contentComposite.setLayout(gridLayout);
    GridData gridData;
    
    noFileLink= new Link(contentComposite, SWT.WRAP);
    // The link spans all three columns, so it sits above the label, combo and button row.
    gridData= new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
    noFileLink.setLayoutData(gridData);
    noFileLink.setText("No Server configuration file is set. Click to <a href=\"open\">open an existing file</a> or use the <a href=\"wizard\">wizard to create a new file</a>.");
    noFileLink.addListener(SWT.Selection, e -> 
    {
      // The anchor text tells the two links apart; any link other than "open" starts the wizard.
      if ("open".equals(e.text))
      {
        FileDialog dlg= new FileDialog(getShell(), SWT.OPEN);
        dlg.setFilterExtensions(new String[] { "*.iiziServer" });
        String path= dlg.open();
        if (path != null)
        {
          // User explicitly chose to open an existing file. Show error in e.g permission denied.
          openServerConfigFile(path, true);
        }
      }
      else
      {
        NewServerConfigWizard wizard= new NewServerConfigWizard();
        wizard.setServerConfigComposite(this);
        WizardDialog dlg= new WizardDialog(contentComposite.getShell(), wizard);
        dlg.setTitle(wizard.getWindowTitle());
        dlg.setTitleImage(appUI.getImage("new_server_config.png"));
        dlg.open();
      }
    });
    
    
    /*
     * Create the history part showing combo filled with recent files.
     */
    List<File> hist= ServerConfigFile.getHistory();
    // The recent-files row is built only when there is some history.
    if (!hist.isEmpty())
    {
      Label lbl= new Label(contentComposite, SWT.LEFT);
      lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
      lbl.setText("Recent file names:");
      gridData= new GridData(SWT.FILL, SWT.CENTER, true, false);
      gridData.minimumWidth= appUI.cx(150);
      final Combo filename= new Combo(contentComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
      filename.setLayoutData(gridData);
      for (File e : hist)
      {
        filename.add(e.getPath());
      }
      
      gridData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
      gridData.widthHint= appUI.cx(80);
      final Button open= new Button(contentComposite, SWT.PUSH);
      open.setLayoutData(gridData);
      open.setText("&Open");
      // The combo is read-only, so its text can only come from the list; Open stays disabled until
      // an entry is picked.
      open.setEnabled(false);
      open.addListener(SWT.Selection, e ->
      {
        String path = filename.getText();
        if (path != null && !path.isEmpty())
        {
          openServerConfigFile(path, true);
        }
      });
      
      filename.addListener(SWT.Selection, e ->
      {
        open.setEnabled(filename.getSelectionIndex() >= 0);
      });
    }
    
    // A load failure is shown full width below everything else, with its full stack trace in the
    // tooltip.
    if (loadError != null)
    {
      CLabel err= new CLabel(contentComposite, SWT.NONE);
      gridData= new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
      err.setLayoutData(gridData);
      err.setImage(ApplicationUI.getInstance().imageError);
      err.setText("Failed to load the Server Configuration file: " + loadError.getMessage());
      err.setToolTipText(Utilities.getStackTrace(loadError));
    }
  }
  
  
  /**
   * Replaces the current file with the one at path and records it in the history only after it has
   * been set. With showError false, open failures are silently ignored.
   */
  void openServerConfigFile(String path, boolean showError)
  {
    try
    {
      ServerConfigFile scf= ServerConfigFile.open(path);
      setServerConfigFile(scf, null);
      scf.updateHistory();
    }
    catch (IOException | PropException e)
    {
      if (showError)
      {
        Activator.openError(getShell(), "Server Configuration", "Failed opening Server Configuration file '" + path + "'.", e);
      }
    }
  }
  
  
  /**
   * Each action calls its method with doAction true; updateStates calls the same methods with
   * false, so the enablement check and the action share one set of conditions.
   */
  private void createActions()
  {
    ImageRegistry imgreg= ImageRegistry.getInstance();
    
    addPortAction= new PartAction(this, "Add port configuration", "Adds a new port configuration for the web server", appUI.getNewImageDescriptor(appUI.getImage("server_port_config.gif"))).with(() -> addPortConfig(true));
    addEnvironmentAction= new PartAction(this, "Add configuration environment", "Adds a new configuration environment", appUI.getNewImageDescriptor(appUI.getImage("server_config_env.gif"))).with(() -> addEnvironment(true));
    addAppAction= new PartAction(this, "Add app configuration", "Adds a new app configuration for server to load at startup.\nThe app must be compiled with App distribution to a Jar file.", appUI.getNewImageDescriptor(appUI.getImage("application_settings.gif"))).with(() -> addAppConfig(true));
    addDomainAction= new PartAction(this, "Add Let's Encrypt domain", "Adds a new Let's Encrypt domain to be used with HTTPS port configuration(s)", appUI.getNewImageDescriptor(appUI.getImage("letsencrypt.png"))).with(() -> addLetsEncryptDomain(true));
    addMailAction= new PartAction(this, "Add new mail sender", "Adds a new mail sender", appUI.getNewImageDescriptor(appUI.getImage("mail_sender.png"))).with(() -> addMailSender(true));
    sendTestMailAction= new PartAction(this, "Send test mail...", "Sends a test mail", imgreg.get("mail.gif")).with(() -> sendTestMail(true));
    collectPluginsAction= new PartAction(this, "Collect plug-in configurations", "Collects configuration(s) from project(s) plug-in(s)", imgreg.get("collect.png")).with(() -> collectPluginConfigs(true));
  }
  
  
  /**
   * Requires the editor view, since commonActions and the actions are created in
   * createEditorControls. Each call with false only tests whether the action could run now.
   */
  @Override
  public void updateStates()
  {
    commonActions.updateStates();
    addPortAction.setEnabled(addPortConfig(false));
    addEnvironmentAction.setEnabled(addEnvironment(false));
    addAppAction.setEnabled(addAppConfig(false));
    addDomainAction.setEnabled(addLetsEncryptDomain(false));
    addMailAction.setEnabled(addMailSender(false));
    sendTestMailAction.setEnabled(sendTestMail(false));
    collectPluginsAction.setEnabled(collectPluginConfigs(false));
    updateDirty();
  }
  
  
  /*
   * Creates the UI controls after successful load of the document.
   */
  private void createEditorControls()
  {
    // Actions must exist before the toolbar and menu are filled below.
    createActions();
    GridLayout gridLayout;
    GridData gridData;
    
    gridLayout= new GridLayout();
    gridLayout.verticalSpacing= 0;
    gridLayout.marginWidth= 0;
    gridLayout.marginHeight= 0;
    contentComposite.setLayout(gridLayout);
    
    toolBar= new ToolBar(contentComposite, SWT.FLAT);
    toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    
    LineWidget lineWidget= new LineWidget(contentComposite, true, 0, SWT.DEFAULT);
    gridData= new GridData(SWT.FILL, SWT.TOP, true, false);
    lineWidget.setLayoutData(gridData);
    
    // CommonActions receives updateStates as a callback, so its own operations also refresh
    // enablement here.
    commonActions= new CommonActions( workbenchPart, this, this, undoContext, selectionProvider,
      null, () -> updateStates(), 7);
    
    sashForm= new SashForm(contentComposite, SWT.VERTICAL | SWT.SMOOTH);
    sashForm.setSashWidth(3);
    sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    OutlinedComposite treeComp= new OutlinedComposite(sashForm);
    // Overrides drag setup so every drag listener is wrapped in DragSourceDelegator, which keeps
    // dragDepth in step with drag start and finish.
    viewer= new CommonViewerEx(treeComp, SWT.MULTI, 32) 
    {
      @Override
      public void addDragSupport(int operations, Transfer[] transferTypes, DragSourceListener listener)
      {
        Control control= getControl();
        DragSource source= new DragSource(control, operations);
        source.setTransfer(transferTypes);
        source.addDragListener(new DragSourceDelegator(listener));
      }
    };
    
    tree= viewer.getTree();
    tree.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
    ViewerToolTipSupport.enableFor(viewer);
    // Post-selection events and the selection provider registered in the constructor both lead
    // into selectionChanged.
    viewer.addPostSelectionChangedListener(this);
    viewer.setComparator(new ViewerComparator());
    treeComp.addLine(SWT.BOTTOM, 0, -1);
    treeComp.setFirstChildAsCenterArea();
    
    menu= new IzMenu(tree);
    menu.setMenu(tree, false).omitDisabled();
    
    selectionProvider.addControl(tree, viewer);
    // Toolbar and context menu get the same actions in the same order through addAction.
    addCommonAction(0);
    addCommonAction(1);
    addSeparators();
    addCommonAction(2);
    addCommonAction(3);
    addCommonAction(4);
    addCommonAction(5);
    
    addSeparators();
    addAction(addPortAction);
    addAction(addDomainAction);
    addSeparators();
    addAction(addEnvironmentAction);
    addAction(collectPluginsAction);
    addSeparators();
    addAction(addAppAction);
    
    addSeparators();
    addAction(addMailAction);
    addAction(sendTestMailAction);

    OutlinedComposite propComp= new OutlinedComposite(sashForm);
    try
    {
      // Without a property editor the view cannot work, so any failure here is rethrown as
      // InternalError.
      propertyEditor= new PropertyEditor(this, propComp, Activator.setupServerConfig, true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new InternalError("Cannot create properties", e);
    }
    propertyEditor.setFixedTooltips();
      
    propComp.addLine(SWT.TOP, 0, -1);
    propComp.setFirstChildAsCenterArea();
    
    // The tree has a single root, the settings designer; selecting it shows the root settings in
    // the property editor at once.
    viewer.setInput(new Object[]{ settings.getDesigner() });
    viewer.refresh();
    viewer.expandAll();
    viewer.setSelection(new StructuredSelection(settings.getDesigner()), true);
    
    if (memento != null)
    {
      IMemento propEditorMem= memento.getChild("propEditor");
      if (propEditorMem != null)
      {
        propertyEditor.restoreState(propEditorMem);
      }
      // Restores what saveState wrote; sash weights apply only when both keys are present.
      PropHelper.restoreTree(null, memento, "tree", viewer, settings);
      Integer x0= memento.getInteger("sash.0");
      Integer x1= memento.getInteger("sash.1");
      if (x0 != null && x1 != null)
      {
        int[] weights= new int[] { x0.intValue(), x1.intValue() };
        sashForm.setWeights(weights);
      }
    }
  }
  
  
  private void addCommonAction(int action)
  {
    addAction(commonActions.get(action));
  }
  
  
  private void addAction(IAction action)
  {
    // Index -1 appends the item to the end of the toolbar.
    new ActionContributionItem(action).fill(toolBar, -1);
    menu.add(action);
  }
  
  
  private void addSeparators()
  {
    PropEditorPart.addToolbarSeparator(toolBar);
    menu.addSeparator();
  }
  
  
  @Override
  public void selectionChanged( SelectionChangedEvent e)
  {
    // Maps the selected tree items to their property containers; the property editor then edits
    // all of them together.
    GProp<?>[] props= Activator.getSelectedGProps(e.getSelection());
    selectedCnrs= Activator.getPropCnrs(props);
    propertyEditor.setEditedProperties(selectedCnrs);
    updateStates();
  }
  
  
  public SelectionEnabler getSelectionEnabler()
  {
    return selectionEnabler;
  }
  
  
  @Override
  public Object getUndoContext()
  {
    return undoContext;
  }

  
  /*
   * Called by IPropertyEditorController
   */
  @Override
  public void setTargetViewer(Object targetViewer) {}

  
  @Override
  public IPropUndoRedo getUndoRedo()
  {
    return this;
  }

  
  protected void onDragBegin()
  {
    dragDepth++;
  }
  
  
  protected void onDragEnd()
  {
    // Only the outermost drag end is forwarded, so nested drags do not end the drag state early.
    if (--dragDepth == 0) selectionProvider.onDragEnd();
  }
  
  
  @Override
  public boolean isDragging()
  {
    return dragDepth > 0 ? true : false;
  }

  @Override
  public ModuleModel getModuleModel()
  {
    // This editor has no module model.
    return null;
  }

  @Override
  public MultiSelectionProvider getMultiSelectionProvider()
  {
    return selectionProvider;
  }
  
  
  @Override
  public Object getTargetViewer()
  {
    return viewerBlockCount > 0 ? null : viewer;
  }
  
  
  @Override
  public void setBlockViewerFocus(boolean block)
  {
    // Block and unblock calls must pair, or the count stays off and getTargetViewer keeps
    // returning null.
    if (block) viewerBlockCount++;
    else viewerBlockCount--;
  }
  
  
  @Override
  public void setPropertyError(GProp<?> theProp, String fldName, IPropErrorItem errorItem)
  {
    // A prop with no parent has its error set directly, outside undo; otherwise PropHelper records
    // the change with this object as the undo target.
    if (theProp.getParent() == null)
    {
      if (errorItem == null) theProp.removePropError(fldName);
      else theProp.addPropError(errorItem);
    }
    else
    {
      PropHelper.setError(theProp, fldName, errorItem, this);
    }
    updateStates();
  }
  
  
  @Override
  public void removePropertyValue(GProp<?> prop)
  {
    // Removal runs as an undoable delete labelled "Un-defined property", then refreshes the
    // actions.
    PropHelper.doDelete("Un-defined property", new GProp<?>[] { prop }, this, () -> updateStates());
  }
  
  
  @Override
  public void setPropertyAttrFlag(GProp<?> prop, int flag, boolean set)
  {
    PropHelper.setAttribute(prop, flag, set, this);
    updateStates();
  }
  
  
  @SuppressWarnings("unchecked")
  @Override
  public void setPropertyValue(PropCnr propCnr, GProp<?> prop, Object value)
  {
    // Three cases: the prop belongs to propCnr and is set directly; propCnr has its own prop with
    // the same atom, which is set instead; or neither, and prop itself is added to propCnr.
    if (prop.getParent() == propCnr)
    {
      /*
       * The case when property has a value.
       */
      GProp<?>[] theProps= { prop };
      PropHelper.setValue("Edit property", theProps, new Object[] { value }, this);
    }
    else
    {
      GProp<?> undef= propCnr.getProp(prop.getPropAtom());
      if (undef != null)
      {
        GProp<?>[] theProps= { undef };
        PropHelper.setValue("Edit property", theProps, new Object[] { value }, this);
      }
      else
      {
        PropHelper.doAdd("Define property", propCnr, prop, this, false);
      }
    }
    
    
    updateStates();
  }
  
  
  public void doSave(IProgressMonitor monitor)
  {
    if (serverConfigFile != null)
    {
      serverConfigFile.doSave(getShell(), monitor);
    }
  }
  
  
  private boolean addPortConfig(boolean doAction)
  {
    if (doAction)
    {
      // createUniqueAtom is given "$port" as its base, so repeated adds get distinct names; the
      // action is always enabled.
      EditorWebServerPortConfig webServerPort= new EditorWebServerPortConfig(settings.createUniqueAtom("$port"));
      PropHelper.doAdd("Add port configuration", settings, webServerPort, this, false);
    }
    return true;
  }
  
  
  private boolean addEnvironment(boolean doAction)
  {
    if (doAction)
    {
      EditorServerConfigEnvProps scfEnv= new EditorServerConfigEnvProps(settings.createUniqueAtom("env"));
      PropHelper.doAdd("Add configuration environment", settings, scfEnv, this, false);
    }
    return true;
  }
  
  
  /*
   * Add application configuration to the currently selected environment.
   */
  private boolean addAppConfig(boolean doAction)
  {
    // Enabled only for exactly one selected container that is an environment or an app config; an
    // app config resolves to its enclosing environment.
    if (selectedCnrs == null || selectedCnrs.length != 1)
    {
      return false;
    }
    
    PropCnr propCnr= selectedCnrs[0];
    if (! (selectedCnrs[0] instanceof EditorServerConfigEnvProps  || 
           selectedCnrs[0] instanceof EditorServerAppConfig)) return false;
    
    EditorServerConfigEnvProps container= propCnr instanceof EditorServerConfigEnvProps
        ? (EditorServerConfigEnvProps) propCnr : propCnr.getParent(EditorServerConfigEnvProps.class);

    if (container == null)
    {
      return false;
    }

    if (doAction)
    {
      String appName = "app";
      int i = 1;
      
      // Search a unique app name across all environments
      while (true)
      {
        boolean nameExists = false;
        EditorServerAppConfig[] serverAppConfigs= settings.getAllProps(EditorServerAppConfig.class);
        for (EditorServerAppConfig config : serverAppConfigs)
        {
          if (appName.equals(config.getPropName()))
          {
            i++;
            nameExists= true;
            appName = "app" + i;
            break;
          }
        }
        
        if (!nameExists) break;
      }
      EditorServerAppConfig serverAppConfig= new EditorServerAppConfig(Atom.get(appName));
      PropHelper.doAdd("Add app configuration", container, serverAppConfig, this, false);
    }

    return true;
  }
  
  
  private boolean addLetsEncryptDomain(boolean doAction)
  {
    if (doAction)
    {
      EditorLetsEncryptDomain domain= new EditorLetsEncryptDomain(settings.createUniqueAtom("my.domain.com"));
      PropHelper.doAdd("Add Let's Encrypt domain", settings, domain, this, false);
    }
    return true;
  }
  
  
  private boolean addMailSender(boolean doAction)
  {
    if (doAction)
    {
      EditorMailProps mailSender= new EditorMailProps(settings.createUniqueAtom("mail"));
      PropHelper.doAdd("Add Main Sender", settings, mailSender, this, false);
    }
    return true;
  }
  
  
  private boolean sendTestMail(boolean doAction)
  {
    // Enabled only for exactly one selected mail sender whose prop tree has no error of severity
    // above 0.
    GProp<?>[] props= Activator.getSelectedGProps(viewer.getSelection());
    if (props.length != 1 || !(props[0] instanceof EditorMailProps)) return false;
    EditorMailProps mailProps= (EditorMailProps) props[0];
    if (mailProps.getPropTreeErrorSeverity(false) > 0) return false;
    
    // A one-element array lets the busy-indicator lambda report a failure back to this method.
    final int maxFails= 1;
    final String[] fail= new String[maxFails];
    
    try
    {
      // Resolved before the doAction check, so a failure to find the server home also disables the
      // action.
      File serverHome= DevelServerLaunchConfigurationTab.getDefaultServerDirectory();

      if (!doAction) return true;
      
      TestMailDialog dlg= new TestMailDialog(getShell());
      final Address[] recipients= dlg.runDialog();
      // A cancelled dialog returns null, and no mail is sent.
      if (recipients == null) return false;
      
      if (fail[0] == null)
      {
        String directory= mailProps.getString("directory");
        if (directory == null || directory.isEmpty())
        {
          fail[0]= "Mail directory must be specified";
        }
        else
        {
          // The mail directory is resolved against the server home; by Path.resolve rules, an
          // absolute directory replaces the home.
          File mailPath= serverHome.toPath().resolve(directory).toFile();
          // Runs synchronously on the UI thread under a busy cursor; any Throwable is caught,
          // logged and stored in fail[0].
          BusyIndicator.showWhile(getShell().getDisplay(), () ->
          {
            try
            {
              final MailSender mailSender= new MailSender(mailProps, null, mailPath);
              Mail mail= mailSender.createMail();
              Message msg= mail.getMessage();
              msg.setRecipients(Message.RecipientType.TO, recipients);
              mail.setSubject("Test mail");
              mail.setText("Hello from IIZI, sent " + new Date());
              mail.send(true);
              mailSender.dispose();
            }
            catch (Throwable e)
            {
              fail[0]= "Failed sending test mail: " + e.getMessage();
              ILog.WARNING(getClass(), fail[0]);
            }
          });
        }
      }
      if (fail[0] != null)
      {
        // A single recipient is shown quoted; several are listed in array form.
        MessageDialog.openError(getShell(), "Failed sending test mail", "Failed sending test mail to recipients " + (recipients.length == 1 ? "\"" + recipients[0].toString() + "\"" : Arrays.toString(recipients)) + "\n\n" + fail[0]);
        return false;
      }
    }
    catch (IOException | InvalidPathException e)
    {
      // A server-home failure is logged as severe, and false is returned without a dialog.
      fail[0]= "Failed getting server home directory";
      ILog.SEVERE(getClass(), fail[0], e);
      fail[0] += ": " + e.getMessage();
      return false;
    }
    return true;
  }
  
  
  private boolean collectPluginConfigs(boolean doAction)
  {
      // Walks up from the first selected property's container to the nearest environment, stopping
      // at the root; selections outside an environment disable the action.
      DesignerProp designerProp= Activator.getFirstSelectedProperty(viewer.getSelection());
      EditorServerConfigEnvProps env= null;
      if (designerProp != null)
      {
        PropCnr propCnr= designerProp.getPropCnr();
        while (propCnr != null && !propCnr.isPropRoot())
        {
          if (propCnr instanceof EditorServerConfigEnvProps props)
          {
            env= props;
            break;
          }
          propCnr= propCnr.getParent();
        }
      }
      
      if (env == null) return false;
      
      if (doAction)
      {
        collectPluginsFrom(env);
      }
      
      return true;
  }
  
  
  private void collectPluginsFrom(EditorServerConfigEnvProps env)
  {
    // Returns null on cancel, and nothing is collected.
    SelectProjectDialog dlg= new SelectProjectDialog( getShell(), "Select Module projects",
        "Select Module projects to collect the plug-in information to the Server configuration environment.", true);
    
    final ModuleModel[] modules= dlg.open();
    if (modules == null) return;
    
    // idMap keeps the last description seen per setup ID; setupMap groups containers by ID, and
    // its LinkedHashSet drops duplicates while keeping their order.
    HashMap<String, String> idMap= new HashMap<>();
    HashMap<String, LinkedHashSet<IServerApplicationSetupPropCnr>> setupMap= new HashMap<>();
    for (ModuleModel module : modules)
    {
      ModuleRootPropCnr root= module.getRootContainer();
      PluginDescriptor[] plugins= module.getPlugins();
      for (PluginDescriptor plugin : plugins)
      {
        
        /*
         * Get plug-in implementation of setup.
         */
        IServerApplicationSetup[] pluginSetups= plugin.getServerApplicationSetupInstances(root);
        // Plug-ins with no setup are skipped, as are setups that return no containers.
        if (pluginSetups == null || pluginSetups.length == 0) continue;
        
        for (IServerApplicationSetup pluginSetup : pluginSetups)
        {
          List<IServerApplicationSetupPropCnr> config= pluginSetup.getSetupPropertyContainers(root);
          if (config.isEmpty()) continue;
          String id= pluginSetup.getID();
          idMap.put(id, pluginSetup.getDescription());
          LinkedHashSet<IServerApplicationSetupPropCnr> propCnrSet= setupMap.get(id);
          if (propCnrSet == null)
          {
            propCnrSet= new LinkedHashSet<>();
            setupMap.put(id, propCnrSet);
          }
          
          propCnrSet.addAll(config);
        }
      }        
    }
    
    /*
     * Create new plug-in containers and add property containers from plug-ins.
     */
    
    ComplexOperation op= new ComplexOperation("Collect plug-in configurations", null, this);
    // An existing plug-in config gets matching containers replaced through undoable steps; a new
    // one is added through the operation and filled directly with clones, skipping atoms already
    // present.
    for (Map.Entry<String, LinkedHashSet<IServerApplicationSetupPropCnr>> e : setupMap.entrySet())
    {
      String pluginID= e.getKey();
      final String descr= idMap.get(pluginID);
      boolean plugInUpdate= true;
      Atom atom= Atom.get(pluginID);
      EditorServerPluginConfig plugConfig= env.getProp(atom, EditorServerPluginConfig.class);
      if (plugConfig == null)
      {
        plugConfig= new EditorServerPluginConfig(atom);
        plugConfig.setString(Atom.DESCR, descr);
        op.addProp(env, plugConfig);
        plugInUpdate= false;
      }
      
      for (IServerApplicationSetupPropCnr setup : e.getValue())
      {
        try
        {
          // A clone is added so the environment owns its own copy; the cast goes through Object
          // because the interface type cannot be cast straight to PropCnr.
          PropCnr setupClone= ((PropCnr) (Object) setup).clone();
          Atom propAtom= setupClone.getPropAtom();
          
          
          if (plugInUpdate)
          {
            /*
             * Overwrite existing plug-in property containers with the new ones.
             */
            
            GProp<?> oldProp= plugConfig.getProp(propAtom);
            if (oldProp != null)
            {
              op.removeProp(oldProp);
            }
            op.addProp(plugConfig, (GProp<?>) setupClone);
          }
          else if (!plugConfig.containsProp(propAtom))
          {
            plugConfig.addProp2((IGProp) setupClone);
          }
        }
        catch (CloneNotSupportedException e1)
        {
          ILog.SEVERE(getClass(), "Clone failed", new Object[] { setup, e1 });
        }
      }
    }
    
    // Runs the operation and refreshes the tree only when something was actually recorded; the
    // environment is then fully expanded.
    if (op.hasPerformedAnOperation())
    {
      PropHelper.executeOperation(getShell(), op);
      viewer.refresh();
      viewer.expandToLevel(env.getDesigner(), -1);
    }
    
    updateStates();
  }
  

  /**
   * Attaches the error panel. The whole settings tree is verified first, so existing errors show
   * at once.
   */
  public void addErrorComposite(Composite errComp)
  {
    errorComposite= errComp;
    GridLayout gridLayout= new GridLayout(2, false);
    gridLayout.marginWidth= 0;
    gridLayout.marginHeight= 0;
    errorComposite.setLayout(gridLayout);
    if (settings != null)
    {
      settings.addPropListener(this);

      // Set errors with PropTreeError
      PropHelper.doVerify(settings.getRootParent());
    }
    refreshErrorComposite();
  }
  
  
  /*
   * Refresh the error list.
   */
  private void refreshErrorComposite()
  {
    // Skips quietly when no panel is attached or either widget is disposed.
    if (errorComposite == null || isDisposed() || errorComposite.isDisposed()) return;
    
    ArrayList<PropErrorItemOrigin> errorItems= new ArrayList<>();
    if (settings != null) settings.getErroredPropItems(errorItems, true);
    
    boolean use= errorItems.isEmpty() ? false : true;
    
    errorComposite.setVisible(use);
    ((GridData)errorComposite.getLayoutData()).exclude= !use;
    
    // Rebuilding depends on PropErrorItemOrigin equality; an unchanged list leaves the panel's
    // children alone.
    if (!errorItems.equals(this.errorItems))
    {
      this.errorItems= errorItems;
      
      for (Control child : errorComposite.getChildren())
      {
        child.dispose();
      }
      
      if (settings != null) settings.getDesigner().appendTooltipPropErrors(errorComposite);
      
      // Lays out the grandparent, since showing or hiding the panel changes the space in the area
      // around its parent.
      errorComposite.getParent().getParent().layout(true, true);
    }
  }

  @Override
  public void onEvent(GEvent event)
  {
    // Verify events queue a verification that refreshes the error panel afterwards; every event
    // also schedules a delayed updateStates.
    if (settings != null && event.isVerifyEvent()) PropHelper.queueVerify(settings.getRootParent(), () -> refreshErrorComposite());
    updateTrigger.trigger();
  }
  
  
  /**
   * Wraps a drag listener. dragDepth is raised before the delegate's start and lowered after its
   * finish, so isDragging holds through every delegate callback.
   */
  protected final class DragSourceDelegator implements DragSourceListener
  {
    private final DragSourceListener delegate;
    
    protected DragSourceDelegator(DragSourceListener delegate_)
    {
      this.delegate= delegate_;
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
}
