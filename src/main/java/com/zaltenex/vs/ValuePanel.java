/*
 * Builds a scrollable panel for a virtual-space field: the field's value editor on top, then a tab
 * folder with a table of the field's actors and a table of its connections, which are the field's
 * other listeners. onEditedProperty swaps in a field, gives the actors designer to the actors
 * viewer and rebuilds the connections list. The connections list is rebuilt again, scheduled
 * through refreshLater, when the field reports new connections or a listed prop fires a matching
 * event. The panel adds itself as a field listener through the value editor's attach and detach
 * hooks. It keeps the set of props it has hooked so it can unhook them before each rebuild and on
 * dispose, and it recomputes the content height whenever the width changes so the scroller's
 * minimum height fits the layout.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.IContextMenuContributor;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.INavigatorTooltip;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.actor.EditorFieldActors;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.Value;
import com.galvedor.event.EventListener;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;

import java.util.HashSet;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ValuePanel implements IContextMenuContributor, IVirtualSpacePanel,
    IVSFieldListener
{
  /**
   * Owning editor, used as the context for operations; its selectedIndex keeps the chosen tab from
   * one panel to the next.
   */
  private final VirtualSpaceEditor editor;
  private final ApplicationUI appUI;
  /**
   * Null until onEditedProperty runs; getTarget, addFieldActor and refreshConnections dereference
   * it, so they need a field to be set first.
   */
  private EditorVSField field;

  private TableViewer connectionsViewer;
  private TableViewer actorsViewer;

  private Table connectionsTable;
  private Table actorsTable;

  private final ScrolledComposite scroller;
  /**
   * Hidden root of the connections table; refreshConnections replaces its DesignerPropItem
   * children, and the viewer gets it as input only once.
   */
  private final TreeItemNavigatorPresentation rootItem =
      new TreeItemNavigatorPresentation("root");
  private CTabFolder tabFolder;
  private CTabItem connectionsTab;
  private CTabItem actorsTab;

  private final Composite contentComposite;
  private final FieldValueEditor contentPanel;

  /**
   * Width used for the last height computation; -1 means none yet, so the first setBounds or
   * setSize always recomputes.
   */
  private int lastWidth = -1;
  /**
   * Props whose containers currently carry propListener; created lazily by the first
   * refreshConnections, so it is null before that.
   */
  private HashSet<DesignerProp> listenedProps;

  /**
   * Schedules refreshConnections to run later through InvokeSWTLater with 500 as its first
   * argument, instead of rebuilding the table inside each event.
   */
  private final InvokeSWTLater refreshLater =
      new InvokeSWTLater(500, () -> refreshConnections());

  /**
   * Listens on each connected prop's container and asks for a connections refresh on verify events
   * or on event ID 17.
   */
  private final EventListener propListener = (event) -> {
    if (event.isVerifyEvent() || event.getEventID() == 17)
      refreshLater.trigger();
  };

  /**
   * The header label is set to the "Value" title and image; the scroller becomes this panel's top
   * control inside parent.
   */
  ValuePanel(VirtualSpaceEditor editor,
      EditorVSField field,
      ApplicationUI appUI,
      Composite parent,
      CLabel label)
  {
    this.scroller = new ScrolledComposite(parent, SWT.V_SCROLL);
    this.scroller.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
        true, true));

    this.editor = editor;
    this.appUI = appUI;

    label.setImage(appUI.imageVSValue);
    label.setText("Value");

    GridLayout gl = new GridLayout(1, false);
    gl.verticalSpacing = 0;
    gl.marginHeight = 0;
    gl.marginWidth = 0;

    // Both setBounds and setSize call updateHeight before applying the size, so the scroller's
    // minimum height follows the width the layout will use.
    this.contentComposite = new Composite(scroller, SWT.NONE)
    {
      @Override
      public void setBounds(int x, int y, int width, int height)
      {
        updateHeight(width);
        super.setBounds(x, y, width, height);
      }

      @Override
      public void setSize(int width, int height)
      {
        updateHeight(width);
        super.setSize(width, height);
      }
    };
    this.contentComposite.setLayout(gl);

    // Anonymous subclass: while the value editor is attached, this panel is also a listener of the
    // field, which is how onConnections is reached; preview and layout changes resize the scroll
    // area.
    this.contentPanel =
        new FieldValueEditor(editor, field, appUI, contentComposite, false, null)
    {
      @Override
      protected void attachListener()
      {
        super.attachListener();

        if (field != null)
          field.addListener(ValuePanel.this);
      }

      @Override
      protected void detachListener()
      {
        super.detachListener();

        if (field != null)
          field.removeListener(ValuePanel.this);
      }

      @Override
      protected void onPreviewChanged()
      {
        // -1 makes updateHeight measure the current width and recompute even when the width has
        // not changed, because the preview changed the content height.
        updateHeight(-1);
      }

      @Override
      protected void onLayoutChanged()
      {
        scroller.layout(true, true);
      }
    };
    this.contentPanel
        .setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

    LineWidget line =
        new LineWidget(contentComposite, true, 0, -1);
    GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
    gd.verticalIndent = appUI.s5();
    line.setLayoutData(gd);

    GridData gd2 = new GridData(GridData.FILL, GridData.FILL, true, true);
    gd2.verticalIndent = appUI.s2();

    tabFolder = new CTabFolder(contentComposite, SWT.NONE);
    tabFolder.setLayoutData(gd2);

    this.actorsTab = new CTabItem(tabFolder, SWT.NONE);
    this.actorsTab.setText("Field Actors  ");
    this.actorsTab.setImage(appUI.imageActors);

    this.connectionsTab = new CTabItem(tabFolder, SWT.NONE);
    this.connectionsTab.setText("Connections  ");
    this.connectionsTab.setImage(appUI.imageConnectionsOneToMany);

    // Actors is tab 0 and Connections is tab 1; the editor's stored index restores the last chosen
    // tab, and the listener writes each new choice back.
    tabFolder.setSelection(editor.selectedIndex);
    tabFolder.addListener(SWT.Selection, (e) -> {
      editor.selectedIndex = tabFolder.getSelectionIndex();
    });

    // Actors table
    Composite actorsComposite = new Composite(tabFolder, SWT.NONE);
    this.actorsTab.setControl(actorsComposite);

    // Single, full-row selection; the context menu and the double-click edit both act on the first
    // selected actor.
    this.actorsViewer = new TooltipTableViewer(actorsComposite,
        SWT.FULL_SELECTION | SWT.SINGLE);
    this.actorsTable = this.actorsViewer.getTable();

    TableColumnLayout tableLayout = new TableColumnLayout();
    actorsComposite.setLayout(tableLayout);

    TableColumn tc1 = new TableColumn(actorsTable, SWT.NONE);
    tc1.setAlignment(SWT.LEFT);
    tc1.setText("Type");
    tc1.setImage(appUI.imageVSType);
    // Columns share width by weight (10, 35, 55) with the given minimums; Method and Description
    // can be resized.
    tableLayout.setColumnData(tc1, new ColumnWeightData(10, 90));

    TableColumn tc2 = new TableColumn(actorsTable, SWT.LEFT);
    tc2.setAlignment(SWT.LEFT);
    tc2.setText("Method");
    tc2.setImage(appUI.getImage("java_listener_method.gif"));
    tableLayout.setColumnData(tc2, new ColumnWeightData(35, 150, true));

    TableColumn tc3 = new TableColumn(actorsTable, SWT.LEFT);
    tc3.setAlignment(SWT.LEFT);
    tc3.setText("Description");
    tc3.setImage(appUI.imageDescription);
    tableLayout.setColumnData(tc3, new ColumnWeightData(55, 150, true));

    actorsTable.setHeaderVisible(true);
    actorsTable.setLinesVisible(true);

    actorsViewer.setContentProvider(new ContentProvider());
    actorsViewer.setLabelProvider(new LabelProvider());
    actorsViewer.addDoubleClickListener((e) -> {
      editFieldActor();
    });

    // This panel is passed along as the viewer's context-menu contributor, which is how
    // prependMenuItems is reached.
    editor.registerViewer(actorsViewer, 2, this);
    ViewerToolTipSupport.enableFor(actorsViewer);

    // Connections table
    Composite connectionsComposite = new Composite(tabFolder, SWT.NONE);
    this.connectionsTab.setControl(connectionsComposite);

    this.connectionsViewer = new TooltipTableViewer(connectionsComposite,
        SWT.FULL_SELECTION | SWT.SINGLE);
    this.connectionsTable = this.connectionsViewer.getTable();

    tableLayout = new TableColumnLayout();
    connectionsComposite.setLayout(tableLayout);

    TableColumn tc6 = new TableColumn(connectionsTable, SWT.NONE);
    tc6.setAlignment(SWT.LEFT);
    tc6.setImage(appUI.imageVSType);
    tc6.setText("Type");
    tableLayout.setColumnData(tc6, new ColumnWeightData(20, appUI
        .cx(80)));

    TableColumn tc7 = new TableColumn(connectionsTable, SWT.LEFT);
    tc7.setImage(appUI.imageVSReference);
    tc7.setAlignment(SWT.LEFT);
    tc7.setText("Reference");
    tableLayout.setColumnData(tc7, new ColumnWeightData(90));

    connectionsTable.setHeaderVisible(true);
    connectionsTable.setLinesVisible(true);

    // The table starts sorted on the Reference column, with no direction shown.
    SWTHelper.addTableSorter(connectionsTable);
    connectionsTable.setSortColumn(tc7);
    connectionsTable.setSortDirection(SWT.NONE);
    ViewerToolTipSupport.enableFor(connectionsViewer);

    this.connectionsViewer.addDoubleClickListener((e) -> {
      openSelectedConnection();
    });

    this.connectionsViewer
        .setContentProvider(new ContentProvider(64));
    this.connectionsViewer.setLabelProvider(new LabelProvider());
    // Input is set once; later rebuilds change rootItem's children and call refresh.
    this.connectionsViewer.setInput(rootItem);

    scroller.setShowFocusedControl(true);
    scroller.setExpandHorizontal(true);
    scroller.setExpandVertical(true);
    scroller.setContent(contentComposite);
    // Starting minimum height is the content's natural height; updateHeight replaces it after each
    // width change.
    scroller.setMinHeight(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
  }

  private Shell getShell()
  {
    return scroller.getShell();
  }

  @Override
  public void saveSettings()
  {
  }

  /**
   * prop must be an EditorVSField, or the cast throws. The Connections tab is chosen only when the
   * rebuild finds at least one connection and actorsDesigner.hasCNChildren(SWT.CHECK) is false;
   * otherwise the current tab stays.
   */
  @Override
  public void onEditedProperty(GProp<?> prop)
  {
    this.field = (EditorVSField) prop;
    this.contentPanel.setField(field);

    VirtualSpaceDesignerProp actorsDesigner =
        field.getActors().getDesigner();
    actorsViewer.setInput(actorsDesigner);

    if (refreshConnections())
    {
      if (!actorsDesigner.hasCNChildren(SWT.CHECK))
        tabFolder.setSelection(connectionsTab);
    }
  }

  /**
   * "New Field Actor" is always offered. Edit and Show appear only when the first selected row
   * holds an EditorFieldActor, and Show only when the actor resolves to an element. An element
   * that is not an IMethod is cast to IType, and the menu label also becomes the description
   * passed to openJavaSource.
   */
  @Override
  public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp propCN)
  {
    menu.add("&New Field Actor...", appUI.imageNewFieldActor,
        (e) -> addFieldActor());

    DesignerProp actCN = Activator.getFirstSelectedProperty(viewer.getSelection());
    if (actCN != null && actCN.getPropCnr() instanceof EditorFieldActor)
    {
      menu.add("&Edit Field Actor...", appUI.imageEditPen,
          (e) -> editFieldActor()).addSeparator();

      String label;
      MethodLookup product =
          ((EditorFieldActor) actCN.getPropCnr()).resolve();

      if (product.element != null)
      {
        if (product.element instanceof IMethod)
          label = "Show method '" + ((IMethod) product.element).getElementName()
              + "' in Java editor";
        else
          label = "Show class '"
              + ((IType) product.element).getFullyQualifiedName('.')
              + "' in Java editor";

        menu.add(label, appUI.imageGotoInput, (e) -> openJavaSource(label));
      }
    }
  }

  @Override
  public void appendMenuItems(Viewer viewer, IzMenu menu, DesignerProp prop)
  {
  }

  @Override
  public boolean doAddExpandCollapseAll(Viewer viewer, IzMenu menu,
      DesignerProp designer)
  {
    return false;
  }

  /**
   * Needs onEditedProperty to have set the field.
   */
  @Override
  public DesignerProp getTarget()
  {
    return field.getActors().getDesigner();
  }

  /**
   * Opens the method dialog with no current name; null means it was cancelled. When an actor is
   * selected, the new one goes just after it (selected index 2 gives insertAt 3); with nothing
   * selected, insertAt stays -1 and insertProp decides where it goes. The change is applied as a
   * ComplexOperation through PropHelper, not by changing the holder directly.
   */
  private void addFieldActor()
  {
    String methodName =
        new FieldActorMethodDialog(getShell(), field, null)
            .showAndGetMethodName();
    if (methodName != null)
    {
      int insertAt = -1;
      DesignerProp selProp = Activator.getFirstSelectedProperty(actorsViewer.getSelection());
      if (selProp != null)
      {
        // Insert right after the previous selected field actor.
        insertAt = selProp.getPropCnr().getPropIndex() + 1;
      }

      EditorFieldActors actorsHolder = field.getActors();
      EditorFieldActor fieldActor =
          new EditorFieldActor(actorsHolder.createUniqueAtom(""), methodName);
      ComplexOperation op =
          new ComplexOperation("New field actor", null, editor);
      op.insertProp(actorsHolder, fieldActor, insertAt);
      PropHelper.executeOperation(getShell(), op);
    }
  }

  /**
   * Same as adding, but the dialog starts from the actor's current method name and the rename is
   * recorded into the operation before it runs.
   */
  private void editFieldActor()
  {
    DesignerProp actCN = Activator.getFirstSelectedProperty(actorsViewer.getSelection());
    if (actCN != null && actCN.getPropCnr() instanceof EditorFieldActor)
    {
      EditorFieldActor actor = (EditorFieldActor) actCN.getPropCnr();
      String methodName =
          new FieldActorMethodDialog(getShell(), field, actor.getMethodName())
              .showAndGetMethodName();
      if (methodName != null)
      {
        ComplexOperation op =
            new ComplexOperation("Edit field actor", null, editor);
        actor.setMethodName(methodName, op);
        PropHelper.executeOperation(getShell(), op);
      }
    }
  }

  /**
   * Resolves the selected actor again when clicked, so it goes to what the actor points to at that
   * moment; nothing happens if that is null.
   */
  private void openJavaSource(String desc)
  {
    DesignerProp actCN = Activator.getFirstSelectedProperty(actorsViewer.getSelection());
    if (actCN != null && actCN.getPropCnr() instanceof EditorFieldActor)
    {
      MethodLookup product =
          ((EditorFieldActor) actCN.getPropCnr()).resolve();
      if (product.element != null)
      {
        JavaHelper.gotoJava(getShell(), desc, product.element);
      }
    }
  }

  /**
   * Only schedules a rebuild; the connections array given is not read, because refreshConnections
   * reads the field again.
   */
  @Override
  public void onConnections(IVSFieldListener[] connections)
  {
    refreshLater.trigger();
  }

  /**
   * Removes propListener from every hooked prop and empties the set, so a rebuild or a dispose
   * leaves no stale listeners.
   */
  private void unregisterListeners()
  {
    for (DesignerProp prop : listenedProps)
      prop.getPropCnr().removePropListener(propListener);

    listenedProps.clear();
  }

  /**
   * Returns true when at least one connection became a row, and false when none did or the panel
   * is disposed. The first call creates listenedProps and adds a dispose hook; later calls unhook
   * the previous props first, so listeners never pile up across rebuilds.
   */
  private boolean refreshConnections()
  {
    if (scroller.isDisposed())
      return false;

    if (listenedProps == null)
    {
      listenedProps = new HashSet<>();
      scroller.addListener(SWT.Dispose, (e) -> unregisterListeners());
    }
    else
      unregisterListeners();

    boolean isEmpty = true;
    IVSFieldListener[] fieldListeners = field.getFieldListeners();
    rootItem.removeAllChildren();

    for (IVSFieldListener fieldListener : fieldListeners)
    {
      // Any ValuePanel, this one included, is a field listener too, so it is skipped to keep the
      // panel out of its own list.
      if (fieldListener instanceof ValuePanel)
        continue;

      if (fieldListener instanceof IPropDesigner)
      {
        DesignerProp prop =
            ((IPropDesigner) fieldListener).getDesigner();

        rootItem.addChild(new DesignerPropItem(prop, rootItem));
        isEmpty = false;

        // A prop is hooked only the first time it is added to the set, so a duplicate listener in
        // the array still gets one propListener.
        if (listenedProps.add(prop))
          prop.getPropCnr().addPropListener(propListener);
      }
      else
        System.err.println("Connection in VSField is not a Designer Property: "
            + fieldListener);
    }
    connectionsViewer.refresh();

    return !isEmpty;
  }

  /**
   * The field callbacks below are needed by IVSFieldListener but do nothing here; only
   * onConnections is used.
   */
  @Override
  public void onResolved(VSRelativeReference<?> fieldRef, VSField vsField)
  {
  }

  @Override
  public void onBroken(VSRelativeReference<?> fieldRef, VSField vsField)
  {
  }

  @Override
  public void onStateChanged(VSField vsField, IVSComponentState.State state,
      boolean stateHasBeenReset)
  {
  }

  @Override
  public void onParentStateChanged(IVSComponent source, IVSComponentState.State cause,
      boolean stateHasBeenReset)
  {
  }

  @Override
  public void onValueChanged(VSField vsField, Value value,
      GProp<?> propCnr, IPostEventProcessing postEventProcessing)
  {
  }

  /**
   * This panel offers no preferred value type.
   */
  @Override
  public Value.Type getBestVSFieldValueType(VSRelativeReference<?> fieldRef)
  {
    return null;
  }

  /**
   * Double-clicking a connection opens the prop held by its row; rows of any other kind are
   * ignored.
   */
  private void openSelectedConnection()
  {
    IStructuredSelection sel = (IStructuredSelection) connectionsViewer.getSelection();
    Object item = sel.getFirstElement();
    if (item instanceof DesignerPropItem)
    {
      GProp<?> prop = (GProp<?>) ((DesignerPropItem) item).prop.getPropCnr();
      PropHelper.doOpen(true, new GProp<?>[] { prop });
    }
  }

  /**
   * A negative width means measure the current width and always recompute; a width equal to
   * lastWidth returns early, so calling setSize(300, h) twice measures only once. The preferred
   * height at that width becomes the scroller's minimum height, so narrower widths that wrap the
   * content make it scroll.
   */
  private void updateHeight(int width)
  {
    if (width < 0)
    {
      width = contentComposite.getSize().x;
    }
    else if (lastWidth == width)
      return;

    lastWidth = width;
    width = contentComposite.computeSize(width, SWT.DEFAULT).y;
    scroller.setMinHeight(width);
  }

  /**
   * Connection row for one connected designer prop; the constructor takes the column-0 image and
   * text, but getCNText shows the prop's reference name instead, and tooltips go to the prop.
   */
  static class DesignerPropItem extends TreeItemNavigatorPresentation
      implements INavigatorTooltip
  {
    final DesignerProp prop;

    DesignerPropItem(DesignerProp prop, Object parent)
    {
      super(prop.getCNText(0), prop.getCNImage(0), parent);
      this.prop = prop;
    }

    @Override
    public String getCNText(int col, int level)
    {
      // Shows the reference name of the connected property.
      return prop.getPropCnr().getReferencePropName();
    }

    @Override
    public boolean hasCNToolTip(ViewerCell cell)
    {
      return prop.hasCNToolTip(cell);
    }

    @Override
    public Composite createCNToolTip(Event e, ViewerCell cell,
        Composite pnlGroup)
    {
      return prop.createCNToolTip(e, cell, pnlGroup);
    }
  }
}
