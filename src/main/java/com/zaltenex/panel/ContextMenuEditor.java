/*
 * Builds an editor for a context-menu model: a horizontal sash with a toolbar, a structure tree
 * and a property editor on the left and a browser on the right. The toolbar and tree-menu
 * operations take an execute or paste flag and return whether they can run, so updateStatesEx
 * enables each action by calling the same method that later performs it. Adds and moves are
 * collected in a ComplexOperation and run through PropHelper.executeOperation. The page signals
 * readiness through the onJSInitialized browser function, and property changes queue a refresh on
 * the display thread only after that.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.panel.prop.EUICheckedMenuItem;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.panel.prop.EUIMenu;
import com.zaltenex.panel.prop.EUIMenuItem;
import com.zaltenex.panel.prop.EUIMenuSeparator;
import com.zaltenex.panel.prop.EUIRadioMenuItem;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTBorderLayout;
import com.galvedor.swt.SWTHelper;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * Editor for a context menu: a structure tree of menus, menu items, check and radio menu items and separators,
 * a property editor, and a browser.
 */
public class ContextMenuEditor extends PropEditorPart
{
  public static final String ID = ContextMenuEditor.class.getName();

  private SashForm mainSash;
  private PropertyEditor propertyEditor;
  /**
   * Set in initEditor from the edited container; it is the root target for adds when nothing is
   * selected.
   */
  private EUIContextMenu contextMenu;
  private IzFilter filterBox;
  private FilteredCommonViewer treeViewer;

  private Browser browser;
  /**
   * Folds a burst of property changes into one pending asyncExec until refreshTask runs and clears
   * it.
   */
  private boolean refreshScheduled;
  /**
   * False until the page first calls onJSInitialized; it is set on the display thread.
   */
  private boolean browserReady;

  public ContextMenuEditor()
  {
    super(EUIContextMenu.class);
  }

  @Override
  protected void initEditor(PropCnr cnr) throws PartInitException
  {
    // The container is cast without a check, so any other container type throws ClassCastException
    // here.
    contextMenu = (EUIContextMenu)cnr;
  }

  /**
   * Creates the actions of the toolbar and of the structure tree menu.
   */
  private void createActions()
  {
    // Each action runs its method with true; updateStatesEx calls the same method with false to
    // decide whether the action is enabled.
    addMenuAction = new PartAction(this, "Add &menu", "Add a menu", appUI.getNewImageDescriptor(appUI.imageUIMenu)).with(() -> addMenu(true));
    addMenuItemAction = new PartAction(this, "Add menu &item", "Add a menu item", appUI.getNewImageDescriptor(appUI.imageUIMenuItem)).with(() -> addMenuItem(true));
    addCheckedItemAction = new PartAction(this, "Add &checked menu item", "Add a checked menu item", appUI.getNewImageDescriptor(appUI.imageUICheckedMenuItem)).with(
        () -> addCheckedMenuItem(true));
    addRadioItemAction = new PartAction(this, "Add &radio menu item", "Add a radio menu item", appUI.getNewImageDescriptor(appUI.imageUIRadioMenuItem)).with(
        () -> addRadioMenuItem(true));
    addSeparatorAction = new PartAction(this, "Add &separator", "Add a separator", appUI.getNewImageDescriptor(appUI.imageUIMenuSeparator)).with(() -> addSeparator(true));
    // The move actions also get a disabled image, because they are greyed out whenever nothing
    // visible lies beside the selection.
    moveUpAction = new PartAction(this, "Move up", "Moves the item up", ir.get("move_up.gif"), ir.get("move_up_disabled.gif")).with(() -> moveUp(true));
    moveDownAction = new PartAction(this, "Move down", "Moves the item down", ir.get("move_down.gif"), ir.get("move_down_disabled.gif")).with(() -> moveDown(true));
  }

  @Override
  protected void createEditorComposite(Composite parent)
  {
    parent.setLayout(new FillLayout());

    mainSash = new SashForm(parent, SWT.SMOOTH | SWT.HORIZONTAL);

    Composite structurePart = new Composite(mainSash, SWT.NONE);
    {
      structurePart.setLayout(new SWTBorderLayout());

      new LineWidget(structurePart, false, SWT.NONE, -1).setLayoutData(new SWTBorderLayout.Layout(3));

      // Must run before the toolbar buttons below and before createHeader, which puts these action
      // fields into the tree menu array; otherwise both would hold nulls.
      createActions();

      addToolbarSeparator();
      addToolbarPushButton(moveUpAction);
      addToolbarPushButton(moveDownAction);
      addToolbarSeparator();
      addToolbarPushButton(addMenuAction);

      addToolbarSeparator();
      addToolbarPushButton(addMenuItemAction);
      addToolbarPushButton(addCheckedItemAction);
      addToolbarPushButton(addRadioItemAction);

      addToolbarSeparator();
      addToolbarPushButton(addSeparatorAction);

      // Tree above, properties below, split 2:3 by the weights set after both children exist.
      SashForm structureSash = new SashForm(structurePart, SWT.SMOOTH | SWT.VERTICAL);
      structureSash.setLayoutData(new SWTBorderLayout.Layout(2));
      {
        GridLayout gl = new GridLayout();
        gl.verticalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;

        Composite treePanel = new Composite(structureSash, SWT.NONE);
        {
          treePanel.setLayout(gl);

          // createHeader also creates the tree viewer inside treePanel, below the header row.
          createHeader(treePanel);

          new LineWidget(treePanel, true, SWT.NONE, -1).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        }

        Composite propertiesPanel = new Composite(structureSash, SWT.NONE);
        {
          propertiesPanel.setLayout(new SWTBorderLayout());

          new LineWidget(propertiesPanel, true, SWT.NONE, -1).setLayoutData(new SWTBorderLayout.Layout(0));

          // A failure here is wrapped in InternalError, so the editor composite is not built at
          // all.
          try
          {
            propertyEditor = new PropertyEditor(this, propertiesPanel, Activator.setupFont);
          }
          catch(Exception err)
          {
            err.printStackTrace();
            throw new InternalError("Cannot create properties", err);
          }
          propertyEditor.setLayoutData(new SWTBorderLayout.Layout(2));
        }
        structureSash.setWeights(new int[] { 2, 3});
      }
    }

    Composite contentPart = new Composite(mainSash, SWT.NONE);
    {
      contentPart.setLayout(new SWTBorderLayout());

      new LineWidget(contentPart, false, SWT.NONE, -1).setLayoutData(new SWTBorderLayout.Layout(4));

      GridLayout gl = new GridLayout();
      gl.verticalSpacing = 0;
      gl.marginWidth = 0;
      gl.marginHeight = 0;

      Composite browserPanel = new Composite(contentPart, SWT.NONE);
      {
        browserPanel.setLayoutData(new SWTBorderLayout.Layout(2));
        browserPanel.setLayout(gl);

        browser = SWTHelper.createBrowser(browserPanel, appUI.widgetBackground);
        // On the first call the page is not yet ready: the UI work is deferred with asyncExec.
        // Later calls print their first argument to standard error.
        new BrowserFunction(browser, "onJSInitialized")
        {
          @Override
          public Object function(Object[] arguments)
          {
            if(browserReady)
            {
              System.err.println(arguments.length > 0 ? arguments[0] : null);
            }
            else
            {
              // The browser may be disposed before this deferred runnable runs, so it is checked
              // first.
              Display.getDefault().asyncExec(() -> {
                if(!browser.isDisposed())
                {
                  RGB rgb = ApplicationUI.getInstance().widgetBackground.getRGB();
                  // For a background of RGB 240, 240, 240 this evaluates
                  // document.body.style.backgroundColor='rgb(240,240,240)'.
                  browser.evaluate("document.body.style.backgroundColor='rgb(" + rgb.red + "," + rgb.green + "," + rgb.blue + ")';");
                  browserReady = true;
                  // Only after browserReady is set does scheduleRefresh schedule a refresh, so
                  // content edits made before the page loaded are caught up here.
                  scheduleRefresh();
                }
              });
            }
            return null;
          }
        };
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      }
    }

    // The structure side gets about 2/7 of the width and the browser 5/7.
    mainSash.setWeights(new int[] { 2, 5});

    // Until the tree selection changes, the property editor shows the whole edited container.
    propertyEditor.setEditedProperties(new PropCnr[] { editedPropCnr});
  }

  private void createHeader(Composite headerPart)
  {
    GridData gd;
    GridLayout gl;

    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // The header row is fixed to the property row height plus 6 pixels; the computeSize override
    // below forces the same height whatever the content.
    gd.heightHint = appUI.cyProperty() + 6;
    gl = new GridLayout(3, false);
    gl.marginWidth = 2;
    gl.marginHeight = 0;
    gl.horizontalSpacing = 5;

    Composite headerComposite = new CLabel(headerPart, SWT.NONE)
    {
      @Override
      public Point computeSize(int wHint, int hHint, boolean changed)
      {
        Point n = super.computeSize(wHint, hHint, changed);
        n.y = appUI.cyProperty() + 6;
        return n;
      }
    };
    headerComposite.setLayoutData(gd);
    headerComposite.setLayout(gl);

    CLabel header = new CLabel(headerComposite, SWT.NONE);
    header.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
    header.setImage(appUI.getImage("image_structure.gif"));
    header.setText("Structure      ");
    header.setToolTipText("Right-click to show the Structure context menu");

    appUI.applyHeaderGradient(headerComposite);
    appUI.applyHeaderGradient(header);

    // The right-click menu on the label later gets the expand-all and collapse-all actions.
    IzMenu menu = new IzMenu(header);
    menu.setMenu(header, false);

    filterBox = new IzFilter(headerComposite);
    filterBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

    // A one-element array lets the filter and the toggle button lambda share and change the flag;
    // it starts from the stored preference.
    final boolean[] includeStyles = { Activator.getInstance().getPreferenceStore().getBoolean("contextMenu.editor.includeStyles")};
    ViewerFilter viewerFilter;
    {
      viewerFilter = new ViewerFilter()
      {
        @Override
        public boolean select(Viewer viwer, Object parentElement, Object element)
        {
          // Only designers whose container is EditorStyles depend on the toggle; every other
          // element passes. With includeStyles false, a styles node is hidden.
          return element instanceof DesignerProp pd && pd.getPropCnr() instanceof EditorStyles ? includeStyles[0] : true;
        }
      };
    }
    GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    gridData.verticalIndent = 1;

    // Inverts the button state, stores it in the preference store, and refreshes the tree so the
    // filter is applied again.
    FlatToolbarButton includeStylesButton = new FlatToolbarButton(headerComposite, appUI.imageStyles, (b) -> {
      boolean newState = !b.getSelection();
      includeStyles[0] = newState;
      b.setSelection(newState);

      Activator.getInstance().getPreferenceStore().setValue("contextMenu.editor.includeStyles", newState);
      treeViewer.refresh();
    });
    includeStylesButton.setToolTipText("Include Styles");
    includeStylesButton.setLayoutData(gridData);
    includeStylesButton.setSelection(includeStyles[0]);

    new LineWidget(headerPart, true, SWT.NONE, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // null entries separate the groups in the context menu
    final Object[] actions = new Object[] {
    //
        addMenuAction, null, addMenuItemAction, addCheckedItemAction, addRadioItemAction, null, addSeparatorAction,
        //
        null, moveUpAction, moveDownAction};
    // The viewer takes the filter box, so filterBox must already exist here.
    treeViewer = createFilteredCommonViewer(headerPart, filterBox);
    treeViewer.addFilter(viewerFilter);
    {
      // Applies the typed text to the viewer's filter, then runs the browser init step.
      filterBox.setListener((s) -> {
        treeViewer.getFilterInstance().onFilter(s);
        runInit();
      });
      getMultiSelectionProvider().setDefaultProvider(treeViewer);

      ViewerToolTipSupport.enableFor(treeViewer);

      // The contributor puts the action array at the top of the tree's popup menu; the null
      // entries become group breaks.
      registerViewer(treeViewer, 0, new ContextMenuContributorAdapter()
      {
        @Override
        public void prependMenuItems(Viewer viwer, IzMenu popup, DesignerProp selectedDesigner)
        {
          popup.addItems(actions);
        }
      });

      treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      menu.add(new ExpandAllAction(this, treeViewer)).add(new CollapseAllAction(this, treeViewer));

      UIContainerDesignerProp objectStructure = contextMenu.getDesigner();
      // The input is a one-element array, so the structure designer is the single top node.
      treeViewer.setComparator(new ViewerComparator());
      treeViewer.setInput(new Object[] { objectStructure});
      // always include the tree root in the filter cache
      treeViewer.getFilterInstance().addUnfiltered(objectStructure);
      treeViewer.expandAll();

    }
  }

  @Override
  protected boolean usePasteBeforeAfter()
  {
    // Turns on paste-before and paste-after for this editor.
    return true;
  }

  @Override
  protected void updateStatesPasteBeforeAfter()
  {
    // Both calls pass paste false, so they only test whether a paste would succeed.
    pasteBeforeAction.setEnabled(pasteSelected(true, false));
    pasteAfterAction.setEnabled(pasteSelected(false, false));
  }

  @Override
  public void performPasteBefore()
  {
    // Checks again right before pasting, since the clipboard or selection may have changed since
    // the state update.
    if(pasteSelected(true, false))
    {
      pasteSelected(true, true);
    }
  }

  @Override
  public void performPasteAfter()
  {
    if(pasteSelected(false, false))
    {
      pasteSelected(false, true);
    }
  }

  /**
   * Picks the anchor from the tree selection: the first UIComp for a paste before, the last for a
   * paste after. With selection [A, B] both UIComp, before anchors on A and after on B. The
   * clipboard must hold only UIComp props. With paste false it is a dry run that only reports the
   * result.
   */
  private boolean pasteSelected(boolean before, boolean paste)
  {
    UIComp uiComp = null;
    GProp[] gprops = Activator.getSelectedGProps(treeViewer.getSelection());
    if(before)
    {
      for(GProp gprop : gprops)
      {
        if(gprop instanceof UIComp c)
        {
          uiComp = c;
          break;
        }
      }
    }
    else
    {
      // Walks backwards so the last UIComp in the selection wins.
      for(int i = gprops.length; --i >= 0;)
      {
        GProp gprop = gprops[i];
        if(gprop instanceof UIComp c)
        {
          uiComp = c;
          break;
        }
      }
    }
    if(uiComp == null)
    {
      return false;
    }
    // Nothing on the clipboard disables the paste.
    GProp[] gpropsOrg = ClipboardHelper.getClipboardProps();
    if(gpropsOrg == null)
    {
      return false;
    }
    // A single non-UIComp entry rejects the whole paste; an empty array passes this loop.
    for(GProp gprop : gpropsOrg)
    {
      if(!(gprop instanceof UIComp))
      {
        return false;
      }
    }
    if(paste)
    {
      // The target viewer is set only for a real paste, not for the enable check.
      setTargetViewer(treeViewer);
    }
    // Offset -1 places before the anchor and 1 after it. The anchor is cast to IPropDesigner, so a
    // UIComp that does not implement it throws ClassCastException.
    PasteFeedback result = DropAdapterAssistant.paste(paste, (((IPropDesigner)uiComp).getDesigner()), before ? -1 : 1, this);
    if(paste && !result.isOK())
    {
      // Errors are shown only for a real paste; the dry run just disables the action.
      Activator.openError(getShell(), "Paste Elements", result.getStatus());
    }
    return result.isOK();
  }

  @Override
  protected void performPrint()
  {
  }

  @Override
  protected void onEditedPropertyChangedForVerify(GEvent evt)
  {
    // Every property change during verification asks for a browser refresh.
    scheduleRefresh();
  }

  /**
   * Does nothing until the page is ready; afterwards at most one refresh is queued at a time.
   */
  private void scheduleRefresh()
  {
    if(browserReady)
    {
      synchronized(refreshTask)
      {
        if(!refreshScheduled)
        {
          refreshScheduled = true;
          Display.getDefault().asyncExec(refreshTask);
        }
        // else already scheduled
      }
    }
  }

  /**
   * Clears the flag before runInit, so a change made while it runs queues a new refresh. A
   * disposed editor skips both steps.
   */
  private final Runnable refreshTask = () -> {
    if(isDisposed() == false)
    {
      synchronized(ContextMenuEditor.this)
      {
        refreshScheduled = false;
      }
      runInit();
    }
  };

  // **************** all actions in the structure-tree-menu:

  private PartAction addMenuAction;
  private PartAction addMenuItemAction;
  private PartAction addCheckedItemAction;
  private PartAction addRadioItemAction;
  private PartAction addSeparatorAction;

  /**
   * Each action is enabled by a dry run of its own method with false.
   */
  @Override
  protected void updateStatesEx()
  {
    // the actions exist only once the editor composite has been created
    if(addMenuItemAction != null)
    {
      addMenuAction.setEnabled(addMenu(false));
      addMenuItemAction.setEnabled(addMenuItem(false));
      addCheckedItemAction.setEnabled(addCheckedMenuItem(false));
      addRadioItemAction.setEnabled(addRadioMenuItem(false));
      addSeparatorAction.setEnabled(addSeparator(false));

      moveUpAction.setEnabled(moveUp(false));
      moveDownAction.setEnabled(moveDown(false));
    }
  }

  @Override
  protected void selectionChangedEx(SelectionChangedEvent event)
  {
    // The tree is null until the editor composite is built, and selection events may arrive before
    // that.
    if(treeViewer != null)
    {
      // The property editor follows the tree selection.
      propertyEditor.setViewerEditedProperties(treeViewer);
      runInit();
    }
  }

  //******************  go to designer or item
  @Override
  public boolean doOpen(GProp<?>[] selectedGProps)
  {
    // Returns false while the tree does not exist yet; otherwise it focuses the tree and selects
    // the given props.
    if(treeViewer != null)
    {
      treeViewer.getControl().setFocus();
      PropHelper.selectPropsAndFocusTreeViewer(selectedGProps, treeViewer);

      return true;
    }
    return false;
  }

  @Override
  public boolean doOpen(GProp<?> gprop, int tab, String text)
  {
    if(contextMenu != null)
    {
      // A negative result from setFocus means the target was not shown, and the method returns
      // false.
      if(setFocus(contextMenu, treeViewer, filterBox, propertyEditor, gprop, tab, text) >= 0)
      {
        return true;
      }
      return false;
    }
    return true;
  }

  // ************** component adding functions

  private boolean addMenu(boolean execute)
  {
    // The last argument is the prefix handed to createUniqueAtom for the new component's atom.
    return addComponent(execute, "menu", EUIMenu.class, "menu");
  }

  private boolean addMenuItem(boolean execute)
  {
    return addComponent(execute, "menu item", EUIMenuItem.class, "item");
  }

  private boolean addCheckedMenuItem(boolean execute)
  {
    return addComponent(execute, "check menu item", EUICheckedMenuItem.class, "check");
  }

  private boolean addRadioMenuItem(boolean execute)
  {
    return addComponent(execute, "radio menu item", EUIRadioMenuItem.class, "radio");
  }

  private boolean addSeparator(boolean execute)
  {
    return addComponent(execute, "menu separator", EUIMenuSeparator.class, "sep");
  }

  /**
   * Resolves the target container from the selection: a selected container itself; for an item or
   * separator, its nearest EUIComps ancestor; for the context menu or a menu, its comps container;
   * with nothing selected, the root container. Any other single selection or a multiple selection
   * returns false. With execute false it stops once a container is found, so the action is enabled
   * exactly when a target exists.
   */
  private boolean addComponent(boolean execute, String name, Class<? extends UIComp> compClass, String prefix)
  {
    UIComp uiComp = null;
    EUIComps compCnr = null;
    GProp[] gprops = Activator.getSelectedGProps(treeViewer.getSelection());

    if(gprops.length == 1)
    {
      GProp selectedProp = gprops[0];
      if(selectedProp instanceof EUIComps c)
      {
        compCnr = c;
      }
      else if(selectedProp instanceof EUIMenuItem || selectedProp instanceof EUICheckedMenuItem || selectedProp instanceof EUIRadioMenuItem || selectedProp instanceof EUIMenuSeparator)
      {
        compCnr = (EUIComps)selectedProp.getParent(EUIComps.class);
      }
      else if(selectedProp == contextMenu)
      {
        compCnr = contextMenu.getCompsCnr();
      }
      else if(selectedProp instanceof EUIMenu menu)
      {
        compCnr = menu.getCompsCnr();
      }
      else
      {
        return false;
      }
    }
    else if(gprops.length == 0)
    {
      compCnr = contextMenu.getCompsCnr();
    }
    else
    {
      return false;
    }

    if(!execute)
    {
      return true;
    }

    try
    {
      // The component class needs a public constructor taking an Atom; any reflection failure is
      // logged and returns false.
      uiComp = compClass.getConstructor(new Class[] { Atom.class }).newInstance(new Object[] { compCnr.createUniqueAtom(prefix) });
    }
    catch(Exception err)
    {
      ILog.SEVERE(getClass(), "Failed creating a new " + name, err);
      return false;
    }
    // One operation holds the whole add, under a label such as Add menu item.
    ComplexOperation operation = new ComplexOperation("Add " + name, null, this);
    // The container's layout manager adds the entry, with the layout data of that layout.
    try
    {
      compCnr.getUIContainer().getLayoutMgr().add(uiComp, -1, operation);
    }
    catch(PropException err)
    {
      ILog.SEVERE(getClass(), "Failed adding a new " + name, err);
      return false;
    }
    // The tree is refreshed first so the new designer has a node to select; the operation is
    // executed last.
    treeViewer.refresh();
    PropHelper.setSelection(treeViewer, ((IPropDesigner)uiComp).getDesigner());
    PropHelper.executeOperation(getShell(), operation);
    return true;
  }

  // ****************** Move Up / Move Down
  private PartAction moveUpAction;
  private PartAction moveDownAction;

  /**
   * For each selected prop whose parent uses prop indexes, finds the nearest earlier sibling whose
   * designer is visible and moves the prop to that index. With index 0 visible, 1 hidden and the
   * prop at 2, the search skips 1 and moves it to 0. In a dry run the first movable prop returns
   * true; in execute mode it returns true even if nothing was moved.
   */
  private boolean moveUp(boolean execute)
  {
    ComplexOperation operation = null;
    if(execute)
    {
      operation = new ComplexOperation("Move up", null, this);
    }
    for(GProp gprop : Activator.getSelectedGProps(treeViewer.getSelection()))
    {
      PropCnr parent = gprop.getParent();
      if(parent != null && parent.usesPropIndex())
      {
        int start_index = gprop.getPropIndex();
        // Hidden siblings are skipped, so a move never stops next to a node the tree does not
        // show.
        int prev_index = start_index;
        while(--prev_index >= 0)
        {
          GProp prev_gprop = parent.getProp(prev_index);
          if(prev_gprop instanceof IPropDesigner pd && pd.getDesigner().isCNVisible(0))
          {
            break;
          }
        }
        if(prev_index >= 0)
        {
          if(operation == null)
          {
            return true;
          }
          operation.moveProp(gprop, gprop.getParent(), null, prev_index);
        }
      }
    }

    if(operation == null)
    {
      return false;
    }
    PropHelper.executeOperation(getShell(), operation);
    return true;
  }

  /**
   * Same as moveUp, walking forward instead: with three props and the selection at 1 and a visible
   * prop at 2, it moves to 2.
   */
  private boolean moveDown(boolean execute)
  {
    ComplexOperation operation = null;
    if(execute)
    {
      operation = new ComplexOperation("Move down", null, this);
    }
    for(GProp gprop : Activator.getSelectedGProps(treeViewer.getSelection()))
    {
      PropCnr parent = gprop.getParent();
      if(parent != null && parent.usesPropIndex())
      {
        int start_index = gprop.getPropIndex();
        // This walks forward to the nearest later visible sibling; reaching count means nothing
        // visible lies below.
        int next_index = start_index;
        int count = parent.getPropCount();

        while(++next_index < count)
        {
          GProp next_gprop = parent.getProp(next_index);
          if(next_gprop instanceof IPropDesigner pd && pd.getDesigner().isCNVisible(0))
          {
            break;
          }
        }
        // The prop moves only when a visible later sibling was found.
        if(next_index < count)
        {
          if(operation == null)
          {
            return true;
          }
          operation.moveProp(gprop, parent, null, next_index);
        }
      }
    }
    if(operation == null)
    {
      return false;
    }
    PropHelper.executeOperation(getShell(), operation);
    return true;
  }

  private void runInit()
  {
    // Nothing happens before the page has reported readiness.
    if(browserReady == false)
    {
      return;
    }
  }
}
