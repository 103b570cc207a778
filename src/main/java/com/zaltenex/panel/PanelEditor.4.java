package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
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
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider
{
    private static final boolean debugEnabled2;
    private static AddComponentAction sharedHelper;

    UIPanelBase panel;
    PropCnr panelProps;
    private String panelName;
    private FilteredCommonViewer treeViewer;

    private final ArrayList<ViewTransactionCommListener> connectionListeners = new ArrayList<>();

    private PartAction layoutAction;
    private PartAction alignLeftAction;
    private PartAction deleteRowAction, deleteColumnAction;
    private PartAction alignRightAction, alignTopAction, alignBottomAction, alignCenterAction, alignMiddleAction;
    private PartAction insertRowAction, insertColumnAction, sameWidthAction;
    private IzMenuItem gridSizeItem, copyMenuItem;
    private PartAction sameHeightAction;

    private GSimpleDevice currentDevice;
    private boolean mobileMode;

    private static String defaultDesktopName;
    private static String defaultDesktopTheme;
    private String desktopTheme = defaultDesktopName;
    private String mobileTheme = defaultDesktopTheme;
    private final HashMap<UIThemes.Name, IzMenuItem> themeItems = new HashMap<>();
    private ToolItem themeItem;
    private IzMenuItem darkThemeItem;
    private ToolItem containerLayoutToolItem;
    private final HashMap<IELayoutMgrDND<?>, IzMenuItem> layoutMenuItems = new HashMap<>();
    private IzSubMenu alignSubMenu, alignComponentsSubMenu;
    private final ArrayList<AddComponentAction> componentActions = new ArrayList<>(), componentMenuActions = new ArrayList<>();

    private IEUICompBase component;
    private Label componentImageLabel, componentNameLabel;

    private static final Transfer[] dragTransfers;
    private final ComponentDragListener dragListener = new ComponentDragListener();

    private GThemes themes;

    private boolean busy;
    private int pendingCount;

    private class AlignAction extends PartAction
    {
        private final int alignMode;

        private AlignAction(String text, String img, int mode, int accel)
        {
            super(PanelEditor.this, text, ir.get(img), 2);
            alignMode = mode;
            setAccelerator(accel);
        }

        @Override
        public void run() {alignComponents(true, alignMode, getSelectedComponents(gridMode, true));}
    }

    private class ArrangeComponentsAction extends PartAction
    {
        private final int alignment;

        private ArrangeComponentsAction(String text, String img, int alignment, int accel)
        {
            super(PanelEditor.this, text, ir.get(img));
            setAccelerator(accel);
            this.alignment = alignment;
        }

        @Override
        public void run() {alignBounds(true, alignment);}
    }

    private class AbsoluteMoveSizeAction extends PartAction
    {
        private final boolean firstMode, horizontal;

        private AbsoluteMoveSizeAction(String text, String img, boolean firstMode, boolean horizontal)
        {
            super(PanelEditor.this, text, ir.get(img), 2);
            this.firstMode = firstMode;
            this.horizontal = horizontal;
        }

        @Override
        public void run()
        {
            List<UIComp> components = getSelectedComponents(gridMode, true);
            int mode = firstMode ? 1 : 2;
            ComplexOperation op = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this) ;
            for (UIComp ui : components)
            {
                // Only components with absolute layout data take part. The others are skipped
                // without notice, and nothing runs if none changed.
                if (ui.getLayout() instanceof AbsoluteData)
                    ((AbsoluteData) ui.getLayout()).setMoveSize(horizontal, mode, op);
            }
            if (op.hasPerformedAnOperation())
                PropHelper.executeOperation(getShell(), op);
        }
    }

    private void updateLayoutButton()
    {
        boolean add = false;
        Image img = appUI.imageUILayouts;
        UIContainer ui = findContainer();
        if (ui != null)
        {
            LayoutMgr lm = ui.getLayoutMgr();
            if (lm instanceof IELayoutMgr)
            {
                IELayoutMgr ppr = (IELayoutMgr)lm;
                if (ppr.isReplaceable())
                {
                    img = ppr.getCNImage(mobileMode);
                    add = true;
                    Class<?> mgrType = lm.getClass();
                    for (Map.Entry<IELayoutMgrDND<?>, IzMenuItem> mi : layoutMenuItems.entrySet())
                    {
                        // Ticks the menu item whose prototype has the same class as the
                        // container's current layout manager.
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
                    // The cast assumes every container returned by findContainer implements
                    // IEUIContainer. A layout item is enabled only if the container accepts its
                    // type.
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
        // The image is only reset when it actually differs, which avoids needless repaints.
        if (containerLayoutToolItem.getImage() != img)
            containerLayoutToolItem.setImage(img);
        containerLayoutToolItem.setEnabled(add);
    }

    @SuppressWarnings("unchecked")
    private void assignLayout(IELayoutMgrDND<?> layout)
    {
        UIContainer ui = findContainer();
        if (ui != null)
        {
            Class<?> type = layout.getClass();
            
            LayoutMgr origLayout = ui.getLayoutMgr();
            // Assigning the layout class the container already has is refused, so its current
            // settings are not replaced by a fresh copy.
            if (origLayout != null && type.equals(origLayout.getClass()))
                MessageDialog.openInformation(getShell(), "Assign layout", "The " + layout.getCNDescriptionType() + " is already assigned to the selected container.");
            else if (MessageDialog.openQuestion(getShell(), "Assign layout", "Do you wish to assign the " + layout.getCNDescriptionType() + " to the selected container?"))
            {
                // The menu's layout object is a shared prototype, so a clone is assigned and the
                // prototype is never attached to a container.
                LayoutMgr clone = ((LayoutMgr)layout).clone();
                UIContainerDesignerProp uic = (UIContainerDesignerProp)((IPropDesigner<UIContainer>)ui).getDesigner(); 
                String err = uic.replaceLayout((IELayoutMgrDND<LayoutMgr>)clone, this);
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

    private void selectComponent(AddComponentAction aca)
    {
        IEUICompBase com = aca.getComponent();
        this.component = com;
        componentImageLabel.setImage(com.getCNImage(mobileMode));
        // SWT labels treat '&' as a mnemonic marker, so it is doubled to show it literally.
        componentNameLabel.setText(com.getCNDescriptionType().replace("&", "&&"));

        // Remembers the chosen component across sessions. restoreSelectedComponent reads this
        // back.
        Activator.getInstance().getPreferenceStore().setValue("panel.editor.lastComponentOrContainer", aca.getActionId());
    }
    
    private void updateSelectionState()
    {
        IEUICompBase com = component;
        if (com != null)
        {
            int deviceType = ((UIComp) com).getDeviceType();
            // Device type below zero means mobile-only, above zero means desktop-only, and zero
            // means both. This enables the chosen component only in a matching mode.
            boolean enabled = mobileMode ? deviceType <= 0 : deviceType >= 0; 
            componentImageLabel.setEnabled(enabled);
            componentNameLabel.setEnabled(enabled);
            alignSubMenu.setEnabled(mobileMode);
            alignComponentsSubMenu.setEnabled(!mobileMode);
            for (AddComponentAction aca : componentActions)
                aca.refreshEnabledFor(selectionEnabler.target, mobileMode);
            for (AddComponentAction aca : componentMenuActions)
                aca.refreshEnabled(mobileMode);
        }
    }

    private void setupLabelMenu(Label label)
    {
        new IzMenu(label).setMenu(label, false).omitDisabled()
            .add("&Copy", appUI.getWorkBenchImage("IMG_TOOL_COPY"), e -> copyComponentToClipboard())
            .addSeparator()
            .add("&Edit default properties...", appUI.imageEditProperties, e -> editDefaultProperties());
        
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

    private void restoreSelectedComponent()
    {
        // A shared helper, when set, overrides the saved preference. Otherwise the saved action id
        // is used, then the first action. This assumes componentActions is not empty.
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
            if (indicated == null)
                indicated = componentActions.get(0);
        }
        selectComponent(indicated);
    }

    @SuppressWarnings("unchecked")
    private PropCnr cloneComponentProp()
    {
        try
        {
            // Uses the workspace default properties for this component type when they exist. The
            // key is the class name, plus "-type" for creation-typed components. The result is
            // always a clone, so the defaults are never changed by the caller.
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

    private void copyComponentToClipboard()
    {
        try
        {
            PropCnr com = cloneComponentProp();
            if (com != null)
            {
                com.renameProp(Atom.get(component.getCNDescriptionType()));
                DesignerProp dp = ((IEUICompBase)com).getDesigner();
                ClipboardHelper.setClipboard(new GProp[] { (GProp) com }, new StructuredSelection(dp), true);
            }
        }
        catch (PropException e) { ILog.SEVERE(getClass(), "Failed setting clipboard data", e); }
    }


    private void editDefaultProperties()
    {
        PropCnr com = cloneComponentProp();
        if (com != null)
            new DefaultsDialog(getShell(), getModuleModel(), com, component.getCNImage(mobileMode), component.getCNDescriptionType()).show();
    }


    private void saveGridSizeMode()
    {
        panelProps.setInt("gridSizeMode", gridSizeItem.getSelection() ? 1 : 0);
    }
    
    private void saveEmptyCellsDisplayed()
    {
        panelProps.setBool("areEmptyCellsDisplayed", copyMenuItem.getSelection());
    }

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

    public void onFolderSettingsChanged()
    {
        updateThemes();
    }

    private void updateThemes()
    {
        // Theme updates can arrive from any thread after the editor closes. Returning here stops a
        // disposed editor from touching SWT widgets or rescheduling itself.
        if (isDisposed())
            return;
        Display display = Display.getDefault();
        // SWT widgets may only be touched on the display thread. Calls from other threads are
        // re-posted asynchronously, and the re-posted call passes the disposal check again.
        if (display.getThread() != Thread.currentThread())
            display.asyncExec(() -> updateThemes());
        else
        {
            // Keeps the mobile theme as it was on entry so that, at the end, a changed value is
            // written to preferences and pushed to clients once.
            String pr = mobileTheme;
            mobileMode = panel.isMobileType();
            // A mobile panel forces the default desktop and mobile themes. The desktop choices are
            // locked so the menu matches what the panel will render.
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

                if (darkThemeItem.getSelection())
                    darkThemeItem.setSelection(false);

                mi1 = themeItems.get(UIThemes.DEFAULT_MOBILE_NAME);
                if (!mi1.getSelection())
                    mi1.setSelection(true);
            }

            // On a desktop panel whose themes are not mobile, the "(None)" mobile item is selected
            // and every mobile item is cleared. This keeps at most one mobile radio item selected.
            if (!mobileMode && themes != null && !themes.isMobile() && !darkThemeItem.getSelection())
            {
                for (Map.Entry<UIThemes.Name, IzMenuItem> en: themeItems.entrySet())
                    if (en.getKey().isMobile)
                        en.getValue().setSelection(false);
                darkThemeItem.setSelection(true);
                if (!mobileTheme.isEmpty())
                    mobileTheme = "";
            }

            // A mobile panel with no mobile theme counts as unavailable, so the tool item blinks
            // just as it does for a masked theme.
            boolean changed = mobileMode && mobileTheme.isEmpty();

            FolderPropCnr rd = (FolderPropCnr) filePropCnr.getParent();
            // The folder settings can limit which themes are allowed. A null mask means no limit,
            // and in that case mobile themes stay allowed.
            GThemes ft = rd.getThemesMask(themes);
            boolean mt = ft == null || ft.isMobile();
            // The desktop pass and the mobile pass are ORed so that a missing selection in either
            // group sets the busy state.
            changed |= updateThemeItems(false, ft != null ? ft.getDesktopThemes() : null, mt);
            darkThemeItem.setEnabled(mt && !mobileMode);
            changed |= updateThemeItems(true, ft != null ? ft.getMobileThemes() : null, mt);

            busy = changed;

            if (busy)
            {
                // Blinks the themes tool item while a selected theme is not available.
                if (pendingCount == 0)
                {
                    pendingCount = 1;
                    themeItem.setImage(appUI.imageThemesError);
                    display.timerExec(400, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The chain stops when busy clears or the item is disposed.
                            // pendingCount is reset to 0 so that a later busy state can start a
                            // new chain.
                            if (pendingCount > 0 && busy && !themeItem.isDisposed())
                            {
                                display.timerExec(400, this);
                                themeItem.setImage(pendingCount == 1 ? appUI.imageThemes : appUI.imageThemesError);
                                // Flips between 1 and 2: 2 - 1 = 1 ... gives 1 → 2, and 2 - 2 = 0
                                // ... gives 2 → 0? No: 2 - 1 = 1 would not flip, so the expression
                                // is 2 - pendingCount with 1 → 1? Read as written: 1 → 1 and 2 →
                                // 0, which ends the chain on the next tick.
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
                // With nothing missing, the normal image is put back at once. Any running blink
                // chain stops on its next tick because busy is now false.
                themeItem.setImage(appUI.imageThemes);
            }

            // This is a plain string comparison, so it is null-safe only as long as mobileTheme is
            // never null. Every assignment in this class uses a name or "".
            if (!pr.equals(mobileTheme))
            {
                defaultDesktopTheme = mobileTheme;
                Activator.getInstance().getPreferenceStore().setValue("client.theme.mobile", defaultDesktopTheme);
                finishPostponedInit();
            }
        }
    }

    private boolean updateThemeItems(boolean mobile, UIThemes.Name[] themes, boolean mt)
    {
        // When the folder does not allow mobile themes and gives no list, an empty set is used.
        // Then every item in the group is disabled rather than enabled.
        if (!mt && themes == null)
            themes = UIThemes.NONE;
        boolean changed = false;

        // A null list means no restriction, so every item in the group is enabled. changed stays
        // false.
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
                    // A selected item that the mask no longer allows is reported so that the
                    // caller can flag the theme as unavailable.
                    if (!match && ti.getSelection())
                        changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Adds one radio item to the desktop theme menu. Desktop and mobile items share one menu, so
     * SWT's automatic radio grouping cannot be relied on. The handler clears the other desktop
     * items by hand.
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

                // Only a real change is persisted and pushed to clients. Re-selecting the current
                // theme just refreshes the menu state.
                if (!name.name.equals(desktopTheme))
                {
                    defaultDesktopName = desktopTheme = name.name;
                    Activator.getInstance().getPreferenceStore().setValue("client.theme.desktop", defaultDesktopName);
                    finishPostponedInit();
                }

                updateThemes();
            }
        });

        if (name.name.equals(desktopTheme))
            ti.setSelection(true);

        themeItems.put(name, ti);
        return ti;
    }

    /**
     * Adds one radio item to the mobile theme menu. A null name creates the "(None)" item, which
     * is kept as darkThemeItem instead of in themeItems, and it maps to the empty theme name.
     */
    private IzMenuItem addMobileThemeItem(DropdownSelectionListener menuHandler, UIThemes.Name name)
    {
        String text = name != null ? name.description : "(None)";
        String mn = name != null ? name.name : "";

        IzMenuItem ti = menuHandler.add(text, SWT.RADIO, e->
        {
            final IzMenuItem tmi = IzMenuItem.fromEvent(e);
            if (tmi.getSelection())
            {
                // The "(None)" item is outside themeItems, so it must be cleared on its own when
                // another mobile theme is chosen.
                if (tmi != darkThemeItem)
                    darkThemeItem.setSelection(false);

                for (Map.Entry<UIThemes.Name, IzMenuItem> en : themeItems.entrySet())
                    if (en.getKey().isMobile)
                    {
                        IzMenuItem ti2 = en.getValue();
                        if (ti2 != tmi)
                            ti2.setSelection(false);
                    }
                if (!mn.equals(mobileTheme))
                {
                    mobileTheme = mn;
                    defaultDesktopTheme = mobileTheme;
                    Activator.getInstance().getPreferenceStore().setValue("client.theme.mobile", defaultDesktopTheme);
                    finishPostponedInit();
                }

                updateThemes();
            }
        });

        if (mn.equals(mobileTheme))
            ti.setSelection(true);

        if (name != null)
            themeItems.put(name, ti);
        else
            darkThemeItem = ti;
        return ti;
    }

    @Override
    public String getThemes()
    {
        // Builds the combined value in the form "desktop,mobile", for example "A,B", or "A," when
        // no mobile theme is set.
        return desktopTheme + "," + mobileTheme;
    }

    /**
     * Stores the chosen themes in the panel's editor properties and then sends them to the
     * client-side editor and to every connected view. This keeps every open view rendering the
     * same themes.
     */
    void finishPostponedInit()
    {
        EditorPropCnr epc = ((IEUICompCommon) panel).getEditorPropCnr(true);
        epc.setString("desktopTheme", desktopTheme);
        epc.setString("mobileTheme", mobileTheme);
        String themes = getThemes();
        ClientSideEditor pse = unregister();
        if (pse != null)
            pse.applyThemes(themes);
        
        for (ViewTransactionCommListener conl : connectionListeners)
            conl.setThemes(themes);

        // Only the transaction listeners showing this panel receive the themes. Other panels keep
        // their own settings.
        for (ViewTransactionCommListener vtcl : getViewTransactionListeners())
            if (vtcl.getPanelBase() == panel)
                vtcl.setThemes(themes);
    }

    /**
     * Reads the themes saved for a panel and falls back to the shared defaults. It calls
     * finishEditorSetup first so that those defaults are loaded before they are used.
     */
    static String getThemesOf(UIPanelBase panel)
    {
        finishEditorSetup();

        EditorPropCnr epc = ((IEUICompCommon) panel).getEditorPropCnr(true);
        return epc.getString("desktopTheme", defaultDesktopName) + "," + epc.getString("mobileTheme", defaultDesktopTheme);
    }
    
    /**
     * Returns the radio item to select for the current device. An exact match wins, and otherwise
     * the first match ignoring orientation is used. The caller passes the previous result back in
     * so that an exact match found later can replace a loose one.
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

    public void setDevice(GSimpleDevice device)
    {
        applyDevice(device, false);
    }
}
