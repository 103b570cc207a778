/*
 * Shows the components connected to a VirtualSpace group as rows in a two-column table inside a
 * vertically scrolling area, and keeps those rows current. rebuildRows takes each of the group's
 * component listeners that is an IPropDesigner, adds one row for its designer property, attaches
 * propListener to that property's container and refreshes the viewer. Property events and the
 * onResolved and onBroken callbacks only call refreshLater.trigger(), so event-driven rebuilds all
 * go through that one path. The content composite recomputes the scroller's minimum height
 * whenever its width changes, and double-clicking a row opens that row's property container.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.IContextMenuContributor;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.vs.prop.EditorVSGroup;
import com.galvedor.event.EventListener;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSGenericComponentListener;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;

import java.util.HashSet;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

@SuppressWarnings( { "boxing", "synthetic-access" } )
public class GroupPanel implements IContextMenuContributor, IVirtualSpacePanel, IVSGenericComponentListener
{
  // Replaced by onEditedProperty; rebuildRows reads its component listeners afresh on every call.
  private EditorVSGroup group;
  private TableViewer tableViewer;

  private Table table;

  private final ScrolledComposite scrolled;
  // Root object given to the viewer as input; rebuildRows clears it and refills it with one
  // DesignerPropItem per row.
  private final TreeItemNavigatorPresentation navigatorRoot = new TreeItemNavigatorPresentation("root");
  private final Composite content;
  // Width used for the last minimum-height computation; -1 means no width has been measured yet.
  private int lastWidth = -1;
  // Designer props whose containers currently carry propListener; stays null until the first
  // rebuildRows, which also registers the dispose hook that empties it.
  private HashSet<DesignerProp> listenedProps;
  // Event handlers call trigger() on this instead of calling rebuildRows directly; rebuildRows is
  // the action it was built with.
  private final InvokeSWTLater refreshLater = new InvokeSWTLater(500, () -> rebuildRows() );

  // Reacts only to verify events and to events whose ID is 17; every other event is ignored.
  private final EventListener propListener = event ->
  {
    if (event.isVerifyEvent() || event.getEventID() == 17)
      refreshLater.trigger();
  };

  GroupPanel(VirtualSpaceEditor view, EditorVSGroup prop,
             ApplicationUI ui, Composite parent, CLabel vsElementLabel)
  {
    scrolled = new ScrolledComposite(parent, SWT.V_SCROLL);
    scrolled.setLayoutData(new GridData( GridData.FILL, GridData.FILL, true, true ));
    
    group = prop;
    
    vsElementLabel.setImage(ui.imageVSGroup);
    vsElementLabel.setText("Group");

    GridLayout layout = new GridLayout( 1, false);
    layout.verticalSpacing = 0;
    layout.marginHeight = 0;
    layout.marginWidth = 0;

    // Overriding both setBounds and setSize makes every width the scroller assigns recompute the
    // minimum height, so the vertical scrollbar matches content laid out at that width.
    content = new Composite( scrolled, 0 )
    {
      @Override public void setBounds(int x, int y, int w, int h)
      {
        updateMinHeight( w );
        super.setBounds(x, y, w, h);
      }

      @Override public void setSize(int w, int h)
      {
        updateMinHeight( w );
        super.setSize(w, h);
      }
    };
    content.setLayout(layout);

    Composite tableComposite = new Composite(content, 0);
    GridData gridData = new GridData( GridData.FILL, GridData.FILL, true, true );
    tableComposite.setLayoutData(gridData);
    
    // Single selection fits openSelected, which only ever uses the first selected element.
    tableViewer = new TooltipTableViewer( tableComposite, SWT.SINGLE | SWT.FULL_SELECTION);
    table = tableViewer.getTable();
    
    TableColumnLayout layout2 = new TableColumnLayout();
    tableComposite.setLayout(layout2);

    final TableColumn typeColumn = new TableColumn(table, SWT.NONE );
    typeColumn.setAlignment(SWT.LEFT);
    typeColumn.setImage(ui.imageVSType);
    typeColumn.setText("Type");
    // Type gets weight 20 with a minimum of ui.cx(80) and Reference gets weight 90, so spare width
    // splits about 20/110 to Type and 90/110 to Reference.
    layout2.setColumnData(typeColumn, new ColumnWeightData( 20, ui.cx(80)) );

    final TableColumn referenceColumn = new TableColumn(table, SWT.LEFT);
    referenceColumn.setImage(ui.imageVSReference);
    referenceColumn.setAlignment(SWT.LEFT);
    referenceColumn.setText("Reference");
    layout2.setColumnData(referenceColumn, new ColumnWeightData( 90) );
    table.setHeaderVisible(true);
    table.setLinesVisible(true);

    SWTHelper.addTableSorter( table );
    table.setSortColumn( referenceColumn );
    // Reference is marked as the sort column with direction SWT.NONE, so no sort arrow shows at
    // first.
    table.setSortDirection( SWT.NONE );

    ViewerToolTipSupport.enableFor(tableViewer);

    tableViewer.addDoubleClickListener( event -> openSelected() );

    tableViewer.setContentProvider(new ContentProvider(64));
    tableViewer.setLabelProvider(new LabelProvider());
    tableViewer.setInput(navigatorRoot);

    scrolled.setShowFocusedControl( true );

    scrolled.setExpandHorizontal(true);
    scrolled.setExpandVertical(true);
    scrolled.setContent(content);

    // -1 is SWT.DEFAULT, giving the preferred height with no width hint; it serves as the minimum
    // until the first resize calls updateMinHeight.
    int h = content.computeSize( -1, -1 ).y;
    scrolled.setMinHeight( h );

    // Fills the table right away; later rebuilds come from events.
    rebuildRows();
  }

  @Override
  public void saveSettings()
  {
  }


  // A negative width means use the current size and always recomputes; a repeated non-negative
  // width returns early, so two setSize(300, h) calls compute once and a later 320 computes again.
  private void updateMinHeight(int w)
  {
    int h;
    if (w < 0)
    {
      w = content.getSize().x;
    }
    else if (lastWidth == w)
      return;

    lastWidth = w;
    h = content.computeSize( w, -1 ).y;
    scrolled.setMinHeight( h );
  }

  @Override
  public DesignerProp getTarget()
  {
    return group.getDesigner();
  }

  private void scheduleRefresh()
  {
    refreshLater.trigger();
  }
  
  // Detaches propListener from every container attached in the previous rebuild and empties the
  // set; runs before each rebuild and on dispose so listeners don't pile up.
  private void unlistenProps()
  {
    for (DesignerProp prop : listenedProps)
      prop.getPropCnr().removePropListener( propListener );

    listenedProps.clear();
  }
  
  private boolean rebuildRows()
  {
    // A deferred trigger can fire after the widgets are disposed; returning false skips all widget
    // access.
    if (scrolled.isDisposed())
      return false;

    // The first call creates the set and registers the dispose hook exactly once; later calls
    // detach the previous round's listeners before collecting again.
    if (listenedProps == null)
    {
      listenedProps = new HashSet<>();
      scrolled.addListener( SWT.Dispose, e -> unlistenProps() );
    }
    else
      unlistenProps();

    boolean result = false;
    IVSGenericComponentListener[] listeners = group.getComponentListeners();

    navigatorRoot.removeAllChildren();
    for (IVSGenericComponentListener cl : listeners)
    {
      // Other group panels listening to the group get no row.
      if (cl instanceof GroupPanel)
        continue;

      // Listeners that aren't designers are logged to stderr and skipped.
      if (!(cl instanceof IPropDesigner))
      {
        System.err.println( "Connection in VSField is not a Designer Property: " + cl );
        continue;
      }

      DesignerProp dp = ((IPropDesigner)cl).getDesigner();
      navigatorRoot.addChild(new ValuePanel.DesignerPropItem(dp, navigatorRoot));
      // true means at least one row was added; an empty listener array leaves the table empty and
      // returns false.
      result = true;

      // The set's add result stops the same container from getting the listener twice when a
      // designer prop turns up more than once in one pass.
      if (listenedProps.add( dp ))
        dp.getPropCnr().addPropListener(propListener);
    }

    tableViewer.refresh();

    return result;
  }

  @Override
  public void onEditedProperty( GProp<?> prop )
  {
    // The cast requires the edited property to be an EditorVSGroup; anything else throws
    // ClassCastException.
    group = (EditorVSGroup)prop;
    rebuildRows();
  }

  private void openSelected()
  {
    final IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
    // getFirstElement is null on an empty selection, which fails the instanceof check, so nothing
    // opens.
    final Object firstElement = selection.getFirstElement();
    if (firstElement instanceof ValuePanel.DesignerPropItem)
    {
      final DesignerProp dp = ((ValuePanel.DesignerPropItem)firstElement).prop;
      // Passes the row's property container, cast to GProp, as a one-element array.
      PropHelper.doOpen( true, new GProp[] { (GProp<?>)dp.getPropCnr() } );
    }
  }

  // Both reference callbacks only request a rebuild through refreshLater.
  @Override
  public void onResolved( VSComponentReference ref, VSComponent component )
  {
    scheduleRefresh();
  }

  @Override
  public void onBroken( VSComponentReference ref, VSComponent component )
  {
    scheduleRefresh();
  }

  // Component and parent state changes don't trigger a rebuild.
  @Override
  public void onStateChanged( VSComponent component, IVSComponentState.State newValue, boolean doSet )
  {
  }

  @Override
  public void onParentStateChanged( IVSComponent parent, IVSComponentState.State newValue, boolean doSet )
  {
  }

  // Contributes no context-menu entries, and doAddExpandCollapseAll returns false.
  @Override
  public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp prop)
  {
  }

  @Override
  public void appendMenuItems(Viewer viewer, IzMenu menu, DesignerProp prop)
  {
  }

  @Override
  public boolean doAddExpandCollapseAll( Viewer viewer, IzMenu menu, DesignerProp prop )
  {
    return false;
  }
}
