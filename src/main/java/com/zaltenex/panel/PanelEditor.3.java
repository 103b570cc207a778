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
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.IEUIPanel;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.editor.ReferencePropEditor;
import com.zaltenex.text.ExternalizeTextsDialog;
import com.zaltenex.text.NewTextTableWizard;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.IUIComp;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolItem;

@SuppressWarnings("nls")
public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	
	private static final boolean debugEnabled;

	private static AddComponentAction sharedHelper;

	//---------------------------------------------------------------------------------------------------------------------------------------
	// Instance variables
	//---------------------------------------------------------------------------------------------------------------------------------------
	
	/** the panel being edited */
	UIPanelBase panel;
	
	/** the property container for this editor */
	PropCnr panelProps;

	private PropertyEditor propertyEditor;
	private FilteredCommonViewer treeViewer;

	/** The selected UI components; may be empty. */
	private final ArrayList<UIComp> selectedComps = new ArrayList<UIComp>();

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
	private int dropMode = 2;
	private ToolItem gridDropItem;
	private IzMenuItem[] gridInsertItems = new IzMenuItem[5];
	private DropdownSelectionListener gridInsertDropdown;
	private PartAction alignCenterAction2;
	private PartAction alignMiddleAction3;
	private PartAction distributeHAction;
	private PartAction autoHideScrollbarsAction;
	private PartAction layoutAction;
	private boolean mobileMode;
	private ToolItem containerLayoutToolItem;
	private PartAction cutAction;
	private PartAction pasteAction;
	private PartAction removeAction;
	private boolean fullPathEnabled;
	
	private static final IELayoutMgrDND<?>[] layoutManagers;
	private final HashMap<IELayoutMgrDND<?>, IzMenuItem> layoutMenuItems = new HashMap<>();

	private static final IEUIContainer[] containerTypes;
	private static final IEUIComp[] desktopComponents;
	private static final IEUIComp[] mobileComponents;

	private ToolItem deviceToolItem2;
	private IzSubMenu mobileComponentMenu;
	private IzSubMenu desktopComponentMenu;
	private IzSubMenu containerSubMenu;
	private final Object[] mobileComponentItems = new Object[mobileComponents.length];
	private final Object[] componentValues = new Object[desktopComponents.length];
	private final Object[] containerItems = new Object[containerTypes.length];
	private final ArrayList<AddComponentAction> componentActions = new ArrayList<>();
	private final ArrayList<AddComponentAction> componentMenuActions = new ArrayList<>();
	private PartAction pasteElementsBeforeAction;
	private PartAction pasteElementsAfterAction;

	private class AbsoluteMoveSizeAction extends PartAction {
		private final boolean enable;
		private final boolean move;

		private AbsoluteMoveSizeAction(String actionName, String iconName, boolean move, boolean enable) {
			super(PanelEditor.this, actionName, PanelEditor.this.ir.get(iconName), 2);
			this.move = move;
			this.enable = enable;
		}

		@Override
		public void run() {
			// Acts only on selected components that have absolute layout data; others are skipped.
			List<UIComp> comps = PanelEditor.this.getSelectedComponents(PanelEditor.this.gridMode, true);
			// Kind 1 sets the move attribute, kind 2 the size attribute.
			int kind = move ? 1 : 2;
			ComplexOperation operation = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
			for (UIComp comp : comps) {
				if (comp.getLayout() instanceof AbsoluteData data) {
					data.setMoveSize(enable, kind, operation);
				}
			}
			// Executed only if at least one component was changed, so no empty operation is
			// recorded.
			if (operation.hasPerformedAnOperation()) {
				PropHelper.executeOperation(PanelEditor.this.getShell(), operation);
			}
		}
	}

	private class ArrangeComponentsAction extends PartAction {
		private final int alignment;
		private ArrangeComponentsAction(String actionName, String iconName, int alignment, int acceleratorKey) {
			super(PanelEditor.this, actionName, PanelEditor.this.ir.get(iconName));
			setAccelerator(acceleratorKey);
			this.alignment = alignment;
		}
		@Override
		public void run() {
			PanelEditor.this.alignBounds(true, this.alignment);
		}
	}

	/**
	 * Pastes clipboard props before or after a designer prop. With useSelected the first (before)
	 * or last (after) selected component is the anchor; otherwise the first or last IPropDesigner
	 * in the tree selection is used. Returns false when there is no anchor or no clipboard
	 * content.
	 */
	private boolean pasteElements(boolean useSelected, boolean pasteBefore, boolean checkClipboard) {
		GProp selectedGProp = null;
		if (useSelected) {
			if (this.selectedComps.size() == 0) {
				return false;
			}
			selectedGProp = pasteBefore ? this.selectedComps.get(0) : this.selectedComps.get(this.selectedComps.size()-1);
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
				// Scans the tree selection from the end so that "paste after" anchors on the last
				// designer prop.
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
		if (ClipboardHelper.getClipboardProps() == null) {
			return false;
		}
		// The target viewer is set only for a real paste; the check-only call leaves it unchanged.
		if (checkClipboard) setTargetViewer(treeViewer);
		// Position -1 inserts before the anchor, 1 after it.
		PasteFeedback feedback = DropAdapterAssistant.paste(checkClipboard, ((IPropDesigner)selectedGProp).getDesigner(), pasteBefore ? -1 : 1, this);
		// Errors are shown only for a real paste; the check-only call just reports whether the
		// paste is possible.
		if (checkClipboard && !feedback.isOK()) {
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
	 * Copies the UI references or full property names of the selected tree items, one per line.
	 * Succeeds only when every selected item is an IUIComp whose UI reference can be obtained; an
	 * empty selection or any exception gives false.
	 */
	private boolean copySelectionNames(boolean copyToClipboard, boolean forReference) {
		boolean ok=false;
		GProp[] gprops = null;
		if (treeViewer != null && !isDisposed()) {
			try {
				gprops = Activator.getSelectedGProps(treeViewer.getSelection());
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
		// Stored on every call, including check-only calls, and read by performCopyFullPath, which
		// returns false until a call here has succeeded.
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
			ClipboardHelper.setClipboard(sb.toString());
			return ok;
		}
		return ok;
	}
	@Override
	protected boolean performCopyFullPath(boolean copyToClipboard) {
		if (!fullPathEnabled) { return false; }
		return copySelectionNames(copyToClipboard, false);
	}

	/**
	 * A grid layout with a single column.
	 */
	private static EGridLayout createDefaultGridLayout() {
		EGridLayout eGridLayout = new EGridLayout(Atom.LAYOUT_MANAGER);
		eGridLayout.setColumnCount(1);
		return eGridLayout;
	}
	
	/**
	 * With perform false, only reports whether externalizing is possible; with perform true, it
	 * may ask the user to create or assign a default text table first. A panel without a default
	 * text table that is not an IEUIPanel can never externalize.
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
			// Without a default text table the check reports true, because the user is offered to
			// set one up when performing.
			if (!perform) {
				return true;
			}
			EditorTextTable[] textTables = (EditorTextTable[]) getModuleModel().getTextTableModuleFolder().getContainer().getAllProps(EditorTextTable.class);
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
				// The default text table reference is updated in place when present, or added to
				// the panel otherwise, within one undoable operation.
				TextTableReference reference = (TextTableReference) panel.getProp("defaultTextTable", TextTableReference.class);
				if (reference != null) {
					complexOperation.setPropValue((GProp) reference, new ReferenceString(textTable.getReferencePropName()));
				} else {
					TextTableReference textReference = new TextTableReference(Atom.get("defaultTextTable"), textTable.getReferencePropName());
					complexOperation.addProp(panel, (GProp) textReference);
				}
				PropHelper.executeOperation(getShell(), complexOperation);
				// Read again after the operation, since the operation may not have been applied.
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
				// The panel is selected so the property editor can focus its defaultTextTable
				// property; the earlier selection is restored only when a table ends up assigned.
				ITreeSelection oldSelection = treeViewer.getStructuredSelection();
				PropHelper.setSelection(treeViewer, ((IPropDesigner)panel).getDesigner());
				propertyEditor.setFocus((GProp)panel, -1, "defaultTextTable");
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
		// In grid mode the selection comes from the selected components' designers rather than
		// from the tree viewer.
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
        return ExternalizeTextsDialog.canExternalizeTexts(selection);
	}

	/**
	 * Builds the editor toolbar. The actions added to the dropdowns must be created before this
	 * runs, because they are added by reference.
	 */
	private void createPasteButton() {
		addToolbarSeparator();
		createAddMenus();
		createComponentAlignActions();
		addToolbarSeparator();
		createBoundsAlignActions();
		addToolbarSeparator();
		absoluteToolItem = new ToolItem(toolBar, 4);
		absoluteToolItem.setToolTipText("Absolute layout actions");
		absoluteToolItem.setImage(appUI.getImage("absolute_edit.png"));
		absoluteToolItem.setDisabledImage(appUI.getImage("absolute_edit_disabled.png"));
		DropdownSelectionListener absItem = new DropdownSelectionListener(absoluteToolItem, false);
		absItem.getMenu().omitDisabled();
		absItem.addInitializer(dropdown -> updateAbsoluteActions(), -1);
		absItem.add(absoluteAction);
		absItem.add(copyAction);
		absItem.addSeparator(); 
		absItem.add(absoluteMoveAction);
		absItem.add(absoluteResetAction);
		absItem.addSeparator();
		absItem.add(absoluteOptionAction);
		
		deviceToolItem = new ToolItem(toolBar, 4);
		deviceToolItem.setToolTipText("Grid layout actions");
		deviceToolItem.setImage(appUI.getImage("grid_edit.gif"));
		deviceToolItem.setDisabledImage(appUI.getImage("grid_edit_disabled.gif"));
		DropdownSelectionListener deviceItemDrop = new DropdownSelectionListener(deviceToolItem, false);
		deviceItemDrop.getMenu().omitDisabled();
		deviceItemDrop.addInitializer(dropdown -> updateGridActions(), -1);
		deviceItemDrop.add(this.bottomAction);
		deviceItemDrop.addSeparator();
		deviceItemDrop.add(this.gridShowAction);
		deviceItemDrop.add(this.gridClearAction);
		deviceItemDrop.addSeparator();
		deviceItemDrop.add(this.gridMergeAction);
		deviceItemDrop.add(this.alignLeftAction3);
		deviceItemDrop.addSeparator();
		deviceItemDrop.add(this.deleteRowAction);
		deviceItemDrop.add(this.deleteColumnAction);
		deviceItemDrop.addSeparator();
		deviceItemDrop.add(this.centerAction);
		deviceItemDrop.add(this.alignBottomAction2);
		deviceItemDrop.addSeparator();
		deviceItemDrop.add(this.alignTopAction2);
		deviceItemDrop.add(this.distributeAction);
		deviceItemDrop.addSeparator();
		deviceItemDrop.add(this.gridColorAction);
		deviceItemDrop.add(this.deleteAction);
		deviceItemDrop.addSeparator();
		deviceItemDrop.add(this.gridPreviewAction);
		deviceItemDrop.add(this.gridEnableAction);
		deviceItemDrop.addSeparator();
		gridSizeItem = deviceItemDrop.add("Sizing cell changes the cell span", SWT.CHECK, (e) -> saveGridSizeMode());
		// Any nonzero stored grid size mode turns the check item on; a missing value counts as 0,
		// i.e. off.
		gridSizeItem.setSelection(this.panelProps.getInt("gridSizeMode", 0) != 0);
		deviceItemDrop.addSeparator();
		copyMenuItem = deviceItemDrop.add("Show empty cells", SWT.CHECK, (e) -> saveEmptyCellsDisplayed());
		copyMenuItem.setSelection(this.panelProps.getBool("areEmptyCellsDisplayed", true));
		
		addToolbarSeparator();
		
		ToolItem mouseOuterToolItem = new ToolItem(toolBar, 4);
		mouseOuterToolItem.setToolTipText("Mouse options");
		mouseOuterToolItem.setImage(appUI.getImage("mousePointer.png"));
		DropdownSelectionListener mouseOuter = new DropdownSelectionListener(mouseOuterToolItem, false);
		mouseOuter.add(this.alignMiddleAction3)
			.setToolTipText("Use the Shift key to invert or toggle this state during a drag-drop or move operation");
		mouseOuter.add(this.distributeHAction).setToolTipText("Enables Responsive processing in Absolute layout containers"
				+ ",\ni.e. to move or size components with Responive horizontal or vertial settings");
		mouseOuter.addSeparator();
		mouseOuter.add(this.alignCenterAction2);		
		mouseOuter.addSeparator();
		mouseOuter.add(this.autoHideScrollbarsAction);
		
		addToolbarSeparator();

		// <-- Drop insert mode
		gridDropItem = new ToolItem(toolBar, 4);
		gridInsertDropdown = new DropdownSelectionListener(gridDropItem, false);
		gridInsertDropdown.getMenu().omitDisabled();
		// Each time the menu opens, the item whose index equals dropMode is checked and its
		// tooltip shown; the loop index matches the mode numbers 0 to 4 passed to
		// addGridStyleItem.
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
		// The five items fill gridInsertItems in mode order 0 to 4, which the menu listener relies
		// on.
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
		
		containerLayoutToolItem = new ToolItem(toolBar, 4);
		containerLayoutToolItem.setToolTipText("Container layout");
		containerLayoutToolItem.setImage(appUI.imageUILayouts);
		DropdownSelectionListener layout = new DropdownSelectionListener(containerLayoutToolItem, false);
		layout.getMenu().omitDisabled();
		for (IELayoutMgrDND<?> lm : layoutManagers) {
			IzMenuItem layoutMenuItem = layout.add(lm.getCNDescriptionType(),
								lm.getCNImage(mobileMode), SWT.CHECK, (e) -> {
						// Only a checked item assigns a layout; unchecking an item does nothing.
						if (IzMenuItem.fromEvent(e).getSelection()) {
							assignLayout(lm);
						}
					});
			layoutMenuItems.put(lm, layoutMenuItem);
		}		

		addToolbarSeparator();
		ToolItem containerMenuTallItem = new ToolItem(toolBar, 4);
		containerMenuTallItem.setToolTipText("Containers");
		containerMenuTallItem.setImage(appUI.imageUIContainer);
		DropdownSelectionListener containerDropdown = new DropdownSelectionListener(containerMenuTallItem, false);
		containerDropdown.getMenu().omitDisabled();
		// The container and component items are added when the dropdown is built, after the
		// selection state is refreshed, so their enablement follows the current selection.
		containerDropdown.addInitializer(dropdown -> {
			updateSelectionState();
			dropdown.getMenu().addItems(containerItems);
		}, 0);
		
		addToolbarSeparator();
		
		deviceToolItem2 = new ToolItem(toolBar, 4);
		DropdownSelectionListener composite = new DropdownSelectionListener(deviceToolItem2, false);
		composite.getMenu().omitDisabled();
		composite.addInitializer(dropdown -> {
			updateSelectionState();
			// Shows mobile or desktop component items depending on the current mode.
			dropdown.getMenu().addItems(mobileMode ? mobileComponentItems : componentValues);
		}, 0);
	}

	/**
	 * Updates the component dropdown's tooltip and icon to match the mobile or desktop mode; does
	 * nothing before the toolbar item exists.
	 */
	private void createActions() {
		if (deviceToolItem2 != null) {
			String label;
			String imageName;
			if (mobileMode) {
				label = "Mobile components";
				imageName = "device_mobile.gif";
			} else {
				label = "Desktop components";
				imageName = "device_desktop.gif";
			}
			deviceToolItem2.setToolTipText(label);
			deviceToolItem2.setImage(appUI.getImage(imageName));
		}
	}

	/**
	 * The item arrays are indexed in step with the type arrays; a null type entry becomes a
	 * separator in the submenu and leaves its array slot null.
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
				desktopComponentMenu.add(createComponentAction(comp, false, componentValues, desktopIndex));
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
		IEUICompBase sample = registerSampleComponent(comp);
		AddComponentAction action = new AddComponentAction(this, sample, mobile);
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
	 * Returns the sample component kept in the workspace tools container for this component's
	 * class and creation type, creating or replacing it as needed; sample data is initialized in
	 * both cases.
	 */
	IEUICompBase registerSampleComponent(IEUICompBase comp) {
		PropCnr toolsContainer = WorkspaceProperties.getPropertyContainer(IEUICompBase.class);
		PropCnr propCnr = (PropCnr) comp;
		Class<?> clazz = propCnr.getClass();
		String className = clazz.getName();
		// The sample name is the class name, plus "-" and the creation type name for creation-type
		// components, so each creation type of one class keeps its own sample in the workspace
		// container.
		String sampleName = className;
		if (propCnr instanceof IEUIComponentCreationType) {
			sampleName += "-"
					+ ((IEUIComponentCreationType)propCnr).getCreationTypeName();
		}
		Atom atom = Atom.get(sampleName);
		PropCnr prop = (PropCnr) toolsContainer.getProp(atom, clazz);
		// A stored sample of a creation-type component is reused only when its creation type
		// matches the requested one; otherwise the passed component replaces it under the same
		// atom.
		if (prop instanceof IEUIComponentCreationType) {		// the stored sample must have the same creation type
			IEUIComponentCreationType origDefinitionType = (IEUIComponentCreationType) prop;
			String differentName = className + "-" + origDefinitionType.getCreationTypeName();
			if (!differentName.equals(sampleName)) {
				prop = null;
			}
		}
		// The passed component becomes the sample: it is renamed to the sample atom, initialized,
		// and any existing entry with that atom is removed before adding it, so the container
		// never holds two props with the same name.
		if (prop == null) {
			prop = propCnr;
			prop.renameProp2(atom);
			if (prop instanceof IInitializeSampleData) {
				((IInitializeSampleData)prop).initializeSampleData(0);
			}
			toolsContainer.removeProp2(atom);
			toolsContainer.addProp2((IGProp) prop);
		} else {
			// A reused sample is initialized again each time it is registered.
			if (prop instanceof IInitializeSampleData) {
				((IInitializeSampleData)prop).initializeSampleData(0);
			}
		}
		return (IEUICompBase) prop;
	}

	// the container that holds the current selection target, or null
	private UIContainer findTargetContainer() {
		DesignerProp target = selectionEnabler.target;
		if (target == null) {
			return null;
		}
		// Walks up from the target's container, stopping before a prop file; the first container,
		// component or layout manager met decides the result.
		for (PropCnr propCnr = target.getPropCnr(); propCnr != null && !propCnr.isPropFile(); propCnr = propCnr.getParent()) {
			if (propCnr instanceof UIContainer container) {
				return container;
			}
			// A component resolves to its parent container only when it sits in a UIComps list
			// directly under a UIContainer; any other placement yields null without searching
			// further up.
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
}
