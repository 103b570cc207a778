package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.AbstractUIAction;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {

    // Statics
    private final static boolean debugEnabled;
    private final static boolean debugEnabled2;

    private static PanelComponentInfo componentInfo;

    // Properties

    /**
     * View design panel object
     */
    UIPanelBase panel;

    /**
     * The current locale
     */
    LocaleInfo locale;

    PropCnr panelProps;

    private PartAction addComponentAction;

    private PartAction copyAction;

    private PartAction gridShowAction;

    private PartAction deleteAction;

    private boolean gridMode;

    private PartAction autoHideScrollbarsAction;

    private PartAction pauseAction;

    private PartAction layoutAction;

    private ToolItem castItem;

    private IzMenuItem castAllItem;

    private boolean mobileMode;

    private ToolItem languageToolItem;

    private String languageCode;

    private IEUICompBase component;

    private Label componentNameLabel;

    private PropCnr draggedCnr;

    private String pendingName;

    private FilteredCommonViewer treeViewer;

    private PartAction alignHeightAction;

    private PartAction alignRightAction;

    private PartAction distributeHorizontalAction;

    private PartAction distributeVerticalAction;

    private static final ArrayList<ViewTransactionCommListener> allListeners;

    private final HashMap<ViewTransactionCommListener, IzMenuItem> castMenuItems = new HashMap<ViewTransactionCommListener, IzMenuItem>();

    private boolean openVSComponent(boolean doAction, GProp<?>[] selection) {
        if (selection == null)
            selection = Activator.getSelectedGProps(treeViewer.getSelection());
        // For each selected prop the walk climbs from the prop to its parents and opens the first
        // VirtualSpace component found. The first match across the whole selection wins, and the
        // walk stops at a folder or at the root.
        for (GProp<?> prop : selection)
            for (GProp<?> p = prop; ; ) {
                if (p instanceof UIContainer) {
                    VSComponentReference ref = (VSComponentReference)((UIContainer)p).getProp("vsSF", VSComponentReference.class);
                    if (ref != null) {
                        VSComponent vsComp = (VSComponent)ref.getVSTarget();
                        if (vsComp != null)
                            return PropHelper.doOpenAndFocus(doAction, (GProp<?>)vsComp, -1);
                    }
                }
                // Walk up the parents until a folder is reached
                p = (GProp<?>)p.getParent();
                // Stopping at a folder keeps the search inside the design object that holds the
                // selection, so a reference on an enclosing folder is never followed.
                if (p == null || p.isPropFolder())
                    break;
            }
        return false;
    }

    /**
     * Same parent walk as openVSComponent, but it follows the VS focus reference of any UIComp
     * instead of the container reference.
     */
    private boolean openFocusVSComponent(boolean doAction, GProp<?>[] selection) {
        if (selection == null)
            selection = Activator.getSelectedGProps(treeViewer.getSelection());
        for (GProp<?> prop : selection)
            for (GProp<?> p = prop; ; ) {
                if (p instanceof UIComp) {
                    VSFocusReference ref = (VSFocusReference)((UIComp)p).getProp(AbstractUIAction.VS_FOCUS_ATOM, VSFocusReference.class);
                    if (ref != null) {
                        VSComponent vsComp = (VSComponent)ref.getVSTarget();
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
     * Unlike the two walks above, this checks only the direct children of each selected UIComp and
     * never climbs to parents. It opens the first child of refClass whose target resolves, and
     * targets that resolve to null are skipped.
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

    private PartAction[] createJavaActions(String prefix, AnnotationType[] types) {
        PartAction[] actions = new PartAction[types.length];
        actions[0] = new PartAction(this, "Go to " + prefix + " connected Java class",
            ir.get("class.gif")).with(() -> showJavaSource(true, null, types[0]));

        // Listeners
        ImageDescriptor id = ir.get("java_listener_method.gif");
        // The loop runs from the last index down to 1 and never touches index 0, which already
        // holds the class action built above. Each lambda captures its own local type, so every
        // action opens the method for its own event. An empty types array throws at the first
        // assignment, so at least one type is required.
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
        if (selection == null)
            selection = Activator.getSelectedGProps(treeViewer.getSelection());
        for (GProp<?> prop : selection)
            if (prop instanceof IShowJavaSource)
                return ((IShowJavaSource)prop).showJava(doAction, type,
                    !doAction ? null : getShell());
        return false;
    }

    /**
     * One method both sets and gets the flag. When set is true the value is stored and echoed
     * back, and otherwise the stored value is returned and the argument is ignored. The three
     * helpers below follow the same pattern.
     */
    private boolean dragDropEnabled(boolean set, boolean drop) {
        if (set)
            panelProps.setBool("isDragDropEnabled", drop);
        else
            drop = panelProps.getBool("isDragDropEnabled");
        return drop;
    }

    private boolean moveLockedToContainer(boolean set, boolean drop) {
        if (set)
            panelProps.setBool("isMoveLockedToContainer", drop);
        else
            drop = panelProps.getBool("isMoveLockedToContainer");
        return drop;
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
     * Only designers inside this editor's file container are selected. The method returns false on
     * every path, so callers cannot use the result to tell whether a selection took place.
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
     * With no VirtualSpace connected, the user is asked to pick one. Connect returns the chosen
     * VirtualSpace, Create returns a new one, and both are wired to the panel as a single undoable
     * operation. Skip returns EditorVirtualSpace.NONE, while Cancel, closing the dialog or a
     * failed choice returns null.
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
            // Registering the panel as a participant and setting its reference prop go into the
            // same operation, so a single undo removes both.
            vs.getParticipantsHolder().add(panel, op);
            PropHelper.queueVerify(panel);
            PropHelper.queueVerify(vs);

            String vsRef = vs.getReferencePropName();
            VSParticipant part = panel.getVSParticipant();
            // If the panel has no participant prop yet, a new one is created and added. Otherwise
            // only its value is changed, so the existing prop keeps its place.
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
     * The stored language code is adopted only if a derived text table still exists for it. If
     * none matches, the current language and locale stay as they are.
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
     * If the active language no longer has a derived text table, the editor falls back to the
     * default language. That reset is deferred and skipped once the editor is disposed, so state
     * is not changed while the menu is still being filled.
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
            if (!found)
                Display.getDefault().asyncExec(() -> {
                    if (isDisposed()) return;
                    setLanguage((String)null);
                });
        }
        return textTables;
    }

    private void fillEditMenu(IzMenu izMenu) {
        TextTable[] textTables = updateLanguageItems();
        // The default table is listed first, and only when derived tables exist. A panel with no
        // translations gets no language items.
        if (textTables.length > 0) {
            addLanguageMenuItem(izMenu, (TextTable)panel.getDefaultTextTable());
            for (TextTable lt : textTables)
                addLanguageMenuItem(izMenu, lt);
        }
    }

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
        // With no language code set, the default table is the selected one. Otherwise the table
        // whose code matches is selected.
        if (languageCode == null && textTable == panel.getDefaultTextTable() ||
            languageCode != null && languageCode.equals(textTable.getLanguageCode()))
            item.setSelection(true);
        // Radio items also send a selection event when they are deselected, so only the item being
        // selected applies its code.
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
     * A null code removes the stored code and restores the default language. In that case the
     * locale and the listener locales are left untouched.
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
                ViewTransactionHandler handler = ov.getHandlerFor(panel);
                if (handler != null)
                    handler.setLocale(locale);
            }
        }
    }

    private void refreshState() {
        updateStates();
    }

    /**
     * A copy is taken under the lock so callers can iterate without holding it while listeners are
     * added or removed.
     */
    private static ViewTransactionCommListener[] getViewTransactionListeners() {
        synchronized (allListeners) {
            return allListeners.toArray(new ViewTransactionCommListener[allListeners.size()]);
        }
    }

    static void addViewTransactionListener(ViewTransactionCommListener vtcl) {
        synchronized (allListeners) {
            allListeners.add(vtcl);
        }
        refreshAllEditors();
    }

    static void removeViewTransactionListener(ViewTransactionCommListener vtcl) {
        synchronized (allListeners) {
            // Removing a listener that was never registered changes nothing, so no editors are
            // refreshed.
            if (!allListeners.remove(vtcl))
                return;
        }
        refreshAllEditors();
    }

    private static void refreshAllEditors() {
        Display display = Display.getDefault();
        if (!PlatformUI.isWorkbenchRunning() || display.isDisposed())
            return;
        // The workbench check is repeated inside the runnable because the display may have shut
        // down before the runnable runs.
        display.asyncExec(() -> {
            if (!PlatformUI.isWorkbenchRunning() || display.isDisposed())
                return;
            for (PropEditorPart part : getEditors())
                if (part instanceof PanelEditor)
                    if (!part.isDisposed()) ((PanelEditor)part).refreshState();
        });
    }

    /**
     * Items belonging to listeners that are no longer registered stay in the menu but are
     * disabled. Items whose listener has no status text are not updated at all.
     */
    private void updateCastMenu() {
        // Refresh
        ViewTransactionCommListener[] listeners = getViewTransactionListeners();
        castItem.setEnabled(listeners.length > 0);
        for (Map.Entry<ViewTransactionCommListener, IzMenuItem> entry : castMenuItems.entrySet()) {
            ViewTransactionCommListener listener = entry.getKey();
            String name = listener.getStatusText();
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
     * castAllItem is enabled only when at least one listener is not already showing this panel,
     * and so could still receive a cast.
     */
    private void fillCastMenu(DropdownSelectionListener listener) {
        castMenuItems.clear();
        int enabledCount = 0;
        /* Add each one */
        for (final ViewTransactionCommListener lstr : getViewTransactionListeners()) {
            String name = lstr.getStatusText();
            if (name == null) continue;
            IzMenuItem item = listener.add(name, SWT.CHECK, event -> {
                Shell shell = getShell();
                // The default selection is restored asynchronously, after the check item has
                // finished toggling.
                shell.getDisplay().asyncExec(() -> listener.setDefaultSelected(castAllItem, true));
                // Eventually cast
                if (lstr.getPanelBase() != panel && !lstr.refreshFromEditor(PanelEditor.this))
                    Activator.messageBox(shell, "Cast to Device", "Failed casting panel "
                        + panel.getReferencePropName() + " to device.",
                        SWT.OK | SWT.ICON_ERROR);
            });
            boolean selected = lstr.getPanelBase() == panel;
            item.setSelection(selected);
            if (!selected)
                enabledCount++;
            castMenuItems.put(lstr, item);
        }
        castAllItem.setEnabled(enabledCount > 0);
        listener.setDefaultSelected(castAllItem, true);
    }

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
                PropCnr cnr = createDragComponent();
                if (cnr == null) {
                    event.doit = false;
                    return;
                }
                // The dragged container is renamed to the component's type, and that name is used
                // later by the text transfer.
                String type = component.getCNDescriptionType();
                cnr.renameProp(Atom.get(type));
                draggedCnr = cnr;
                DesignerProp designer = ((IEUICompBase)cnr).getDesigner();
                // The dragging flag marks the container while the drag is in progress.
                // dragFinished always clears it, whether the drag was dropped or cancelled.
                cnr.setBool("dragging", true);
                draggedProps = cnr;
                if (cnr instanceof IAddUICompProvider)
                    ((IAddUICompProvider)cnr).setWizardPrompting(PanelEditor.this);
                disposeDragImage();

                // Drag image: component icon followed by its type name
                GC gc = new GC(componentNameLabel);
                Font font = componentNameLabel.getFont();
                gc.setFont(font);
                Point extent = gc.stringExtent(type);
                gc.dispose();
                // The image is at least 16 pixels high to fit the icon, and it is 20 pixels wider
                // than the text for the icon plus a gap. For example, text measuring 60 by 12
                // gives an 80 by 16 image, with the text drawn at y 2.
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
                // Text drops receive a prefixed name, which tells a container apart from a plain
                // component.
                event.data = (draggedProps instanceof UIContainer ? "NewPanelContainer:/" : "NewPanelComponent:/")
                    + draggedProps.getPropName();
            }
            else
                event.doit = false;
        }

        @Override
        public void dragFinished(DragSourceEvent event) {
            if (draggedProps != null) {
                draggedProps.removeProp2("dragging");
                draggedProps = null;
            }
            // The image is disposed here and before each new drag so that no native image handle
            // is leaked.
            disposeDragImage();
            ClientSideEditor.setDragging(null);
        }
    }

    private class AbsoluteMoveSizeAction extends PartAction {
        private final boolean horizontal;
        private final boolean firstMode;

        private AbsoluteMoveSizeAction(String name, String image, boolean firstMode, boolean horizontal) {
            super(PanelEditor.this, name, ir.get(image), 2);
            this.firstMode = firstMode;
            this.horizontal = horizontal;
        }

        @Override
        public void run() {
            List<UIComp> components = getSelectedComponents(gridMode, true);
            // firstMode applies the setting to one drag edge, and otherwise to two.
            int dragCount = firstMode ? 1 : 2;
            ComplexOperation op = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
            for (UIComp ui : components) {
                Object layout = ui.getLayout();
                if (layout instanceof AbsoluteData) {
                    AbsoluteData data = (AbsoluteData)layout;
                    data.setMoveSize(horizontal, dragCount, op);
                }
            }
            // The operation is executed only if at least one selected component had absolute
            // layout data. This keeps empty undo entries off the stack.
            if (op.hasPerformedAnOperation())
                PropHelper.executeOperation(getShell(), op);
        }
    }

    public static class GridInfo {
        public HashSet<UIComp> comps;
        public HashSet<Integer> values;
        public EGridLayout layoutManager;
    }

    private class AlignAction extends PartAction {
        private final int alignMode;

        private AlignAction(String label, String icon, int alignMode, int accel) {
            super(PanelEditor.this, label, ir.get(icon), 2);
            this.alignMode = alignMode;
            setAccelerator(accel);
        }

        @Override
        public void run() {
            alignComponents(true, alignMode, getSelectedComponents(gridMode, true));
        }
    }

    private class ArrangeComponentsAction extends PartAction {
        private final int alignment;

        private ArrangeComponentsAction(String label, String icon, int alignment, int accel) {
            super(PanelEditor.this, label, ir.get(icon));
            setAccelerator(accel);
            this.alignment = alignment;
        }

        @Override
        public void run() {
            alignBounds(true, alignment);
        }
    }

}
