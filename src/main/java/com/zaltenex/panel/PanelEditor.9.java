package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EUISwapContainer;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.prop.vs.VirtualSpace;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	private static final boolean debugEnabled;
	private static final boolean debugEnabled2;

	private static AddComponentAction sharedHelper;

	private String text;
	private FilteredCommonViewer treeViewer;
	private ToolItem absoluteToolItem;
	private PartAction absoluteAction;
	private PartAction absoluteMoveAction;
	private PartAction copyAction;
	private PartAction absoluteResetAction;
	private PartAction absoluteOptionAction;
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
	private boolean gridMode;
	private PartAction alignCenterAction2;
	private PartAction alignMiddleAction3;
	private PartAction distributeHAction;
	private PartAction autoHideScrollbarsAction;
	private PartAction externalizeTextsAction;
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
	private PartAction extraAction8;
	private PartAction extraAction9;
	private PartAction extraAction10;
	private PartAction extraAction11;
	private PartAction extraAction12;
	private PartAction extraAction13;

// Absolute mode ------------------------------------------------------------------------------------------------------------------------------------------------

	private class AbsoluteMoveSizeAction extends PartAction {
		private final boolean firstMode, horizontal;

		private AbsoluteMoveSizeAction(final String description, final String tooltip, final boolean f, final boolean h) {
			super(PanelEditor.this, description, PanelEditor.this.ir.get(tooltip), AS_CHECK_BOX);
			firstMode = f;
			horizontal = h;
		}

		@Override
		public void run() {
			// Modes are 1 for move and 2 for size. Only components with absolute layout data are
			// changed. The operation runs only if at least one setter actually recorded a change,
			// so an empty or non-absolute selection adds no undo step.
			final List<UIComp> comps = getSelectedComponents(gridMode, true);
			// 1: move, 2: size
			final int mode = firstMode ? 1 : 2;
			final ComplexOperation co = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
			for(final UIComp comp : comps) {
				final Object aData = comp.getLayout();
				if(aData instanceof AbsoluteData) {
					((AbsoluteData)aData).setMoveSize(horizontal, mode, co);
				}
			}
			if(co.hasPerformedAnOperation()) {
				PropHelper.executeOperation(PanelEditor.this.getShell(), co);
			}
		}
	}

	/**
	 * Computes the checked and enabled state of the absolute move and size toggles from the
	 * current selection. Each counter is 0 when no selected component has that flag, 1 when
	 * exactly one has it, and -1 when two or more have it. A toggle is checked only at 1 and
	 * disabled at -1.
	 */
	private void updateAbsoluteActions() {
		int moveH = 0, moveV = 0, sizeH = 0, sizeV = 0;
		// 0: nothing selected, 1: only absolute layouts, -1: some other layout selected
		int absLayouts = 0;
		final List<UIComp> comps = getSelectedComponents(gridMode, false);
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
				// Once a component with a different layout is seen, the flag stays -1 and the
				// absolute tool item remains disabled for this selection.
				absLayouts = -1;
			}
		}
		absoluteToolItem.setEnabled(absLayouts == 1);
		absoluteAction.setChecked(moveH > 0);
		absoluteMoveAction.setChecked(moveV > 0);
		copyAction.setChecked(sizeH > 0);
		absoluteResetAction.setChecked(sizeH > 0);
		absoluteAction.setEnabled(moveH >= 0);
		absoluteMoveAction.setEnabled(moveV >= 0);
		copyAction.setEnabled(sizeH >= 0);
		absoluteResetAction.setEnabled(sizeH >= 0);
		// Called with apply false, this only asks whether any selected component still has a move
		// or size flag to reset.
		absoluteOptionAction.setEnabled(applyAbsoluteMoveSize(false, comps));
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
	 * Clears both the horizontal and the vertical move/size flag on every selected absolute
	 * component that has one set. With apply false it changes nothing and returns on the first
	 * match. The result is true when at least one component had a flag.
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
		// The operation exists only in apply mode and is executed even when no component changed.
		if(co != null) {
			PropHelper.executeOperation(getShell(), co);
		}
		return ret;
	}

// Absolute mode ------------------------------------------------------------------------------------------------------------------------------------------------

// Grid Editing ------------------------------------------------------------------------------------------------------------------------------------------------

	private class AlignComponentsAction extends PartAction {
		private final int alignment;
		private AlignComponentsAction(final String name, final String img, final int a, final int accelerator) {
			super(PanelEditor.this, name, PanelEditor.this.ir.get(img), AS_CHECK_BOX);
			alignment = a;
			setAccelerator(accelerator);
		}
		@Override
		public void run() {
			alignComponents(true, alignment, getSelectedComponents(gridMode, true));
		}
	}

	private class ArrangeComponentsAction extends PartAction {
		private final int alignment;
		private ArrangeComponentsAction(final String name, final String img, final int a, final int accelerator) {
			super(PanelEditor.this, name, PanelEditor.this.ir.get(img));
			setAccelerator(accelerator);
			alignment = a;
		}
		@Override
		public void run() {
			alignBounds(true, alignment);
		}
	}

	private void createGridActions() {
		gridShowAction = new PartAction(this, "Insert row &before", ir.get("grid_insert_row_before.gif")).with(() -> performInsertRow(false, gridMode, true));
		gridClearAction = new PartAction(this, "Insert row &after", ir.get("grid_insert_row_after.gif")).with(() -> performInsertRow(true, gridMode, true));
		gridMergeAction = new PartAction(this, "&Insert column before", ir.get("grid_insert_column_before.gif")).with(() -> performInsertColumn(false, gridMode, true));
		alignLeftAction3 = new PartAction(this, "I&nsert column after", ir.get("grid_insert_column_after.gif")).with(() -> performInsertColumn(true, gridMode, true));

		deleteRowAction = new PartAction(this, "Delete &row", ir.get("grid_delete_row.gif")).with(() -> performDeleteRow(gridMode, true));
		deleteColumnAction = new PartAction(this, "Delete &column", ir.get("grid_delete_column.gif")).with(() -> performDeleteColumn(gridMode, true));
		bottomAction = new PartAction(this, "C&lear", ir.get("grid_clear.gif")).with(() -> performClearCells(gridMode, true));
		centerAction = new PartAction(this, "&Extend overwrite horizontally", ir.get("grid_extend_overwrite_horz.gif")).with(() -> shrinkExtendOverwriteCells(gridMode, true, 1, 0));
		alignTopAction2 = new PartAction(this, "E&xtend overwrite vertically", ir.get("grid_extend_overwrite_vert.gif")).with(() -> shrinkExtendOverwriteCells(gridMode, true, 0, 1));
		alignBottomAction2 = new PartAction(this, "Ex&tend insert horizontally", ir.get("grid_extend_insert_horz.gif")).with(() -> shrinkExtendInsertCells(gridMode, true, 1, 0));
		distributeAction = new PartAction(this, "Exten&d insert vertically", ir.get("grid_extend_insert_vert.gif")).with(() -> shrinkExtendInsertCells(gridMode, true, 0, 1));
		gridColorAction = new PartAction(this, "&Shrink horizontally", ir.get("grid_shrink_horz.gif")).with(() -> shrinkExtendOverwriteCells(gridMode, true, -1, 0));
		deleteAction = new PartAction(this, "S&hrink compact horizontally", ir.get("grid_shrink_compact_horz.gif")).with(() -> shrinkExtendInsertCells(gridMode, true, -1, 0));
		gridPreviewAction = new PartAction(this, "Shrin&k vertically", ir.get("grid_shrink_vert.gif")).with(() -> shrinkExtendOverwriteCells(gridMode, true, 0, -1));
		gridEnableAction = new PartAction(this, "Shrink c&ompact vertically", ir.get("grid_shrink_compact_vert.gif")).with(() -> shrinkExtendInsertCells(gridMode, true, 0, -1));
	}

	private void updateGridActions() {
		gridShowAction.setEnabled(performInsertRow(false, gridMode, false));
		gridClearAction.setEnabled(performInsertRow(true, gridMode, false));
		gridMergeAction.setEnabled(performInsertColumn(false, gridMode, false));
		alignLeftAction3.setEnabled(performInsertColumn(true, gridMode, false));
		deleteRowAction.setEnabled(performDeleteRow(gridMode, false));
		deleteColumnAction.setEnabled(performDeleteColumn(gridMode, false));
		bottomAction.setEnabled(performClearCells(gridMode, false));
		centerAction.setEnabled(shrinkExtendOverwriteCells(gridMode, false, 1, 0));
		alignTopAction2.setEnabled(shrinkExtendOverwriteCells(gridMode, false, 0, 1));
		alignBottomAction2.setEnabled(shrinkExtendInsertCells(gridMode, false, 1, 0));
		distributeAction.setEnabled(shrinkExtendInsertCells(gridMode, false, 0, 1));
		gridColorAction.setEnabled(shrinkExtendOverwriteCells(gridMode, false, -1, 0));
		deleteAction.setEnabled(shrinkExtendInsertCells(gridMode, false, -1, 0));
		gridPreviewAction.setEnabled(shrinkExtendOverwriteCells(gridMode, false, 0, -1));
		gridEnableAction.setEnabled(shrinkExtendInsertCells(gridMode, false, 0, -1));
	}

	public static class GridInfo {
		public HashSet<UIComp> comps;
		public HashSet<Integer> values;
		public EGridLayout layoutManager;
	}

	/**
	 * Groups the selected components by the grid layout of their parent and fills the list with
	 * one GridInfo per distinct layout, in first-seen order. Returns null if any selected
	 * component has no UI parent or a parent that is not an EGridLayout, so one such component
	 * disables the whole grid action. It also returns null when nothing is selected. The operation
	 * targets this editor only when fromEditor is true.
	 */
	private ComplexOperation createGridOperation(final String opName, final boolean fromEditor, final ArrayList<GridInfo> list, final boolean doIt) {
		final List<UIComp> selectedComps = getSelectedComponents(fromEditor, doIt);
		final HashMap<Object, GridInfo> map = new HashMap<>();
		final PanelEditor pe = fromEditor ? this : null;
		final ComplexOperation co = new ComplexOperation(opName, pe, this);
		for(final UIComp comp : selectedComps) {
			final UIComp uiParent = comp.getUIParent();
			if(uiParent == null) {
				return null;
			}
			final Object layoutMgr = uiParent.getLayoutMgr();
			if(!(layoutMgr instanceof EGridLayout)) {
				return null;
			}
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
	 * With doPerform false this only reports whether the action is possible, which is how the
	 * enabled state of the grid actions is computed. Insertion is allowed only when every selected
	 * component sits in a grid layout.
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
						// Inserting below a component goes past its whole vertical span, so a
						// component at row 3 spanning 2 rows inserts at row 5. A span of 0 or less
						// counts as 1.
						y += Math.max(1, comp.getLayout().getInt("spanY", 1));
					}
					values.add(Integer.valueOf(y));
				}
				final List<Integer> sortedValues = new ArrayList<>(values);
				Collections.sort(sortedValues);
				Collections.reverse(sortedValues); // reverse order
				// Rows are inserted from the highest index down so an insertion never shifts a row
				// index still waiting in the list. Example: inserting at 2 and 5 in ascending
				// order would move the old row 5 to 6, so the second insert would land one row too
				// high.
				for(final Integer value : sortedValues) {
					grid.insertRow(co, value);
				}
				// Consolidation runs once per grid after all insertions, inside the same
				// operation, so the whole change undoes as one step.
				grid.consolidateGrid(co);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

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
						// Inserting after a component skips its whole horizontal span, so a
						// component at column 1 spanning 3 columns inserts at column 4.
						x += Math.max(1, comp.getLayout().getInt("spanX", 1));
					}
					values.add(Integer.valueOf(x));
				}
				final List<Integer> sortedValues = new ArrayList<>(values);
				Collections.sort(sortedValues);
				Collections.reverse(sortedValues);
				// Descending order keeps the pending insertion points valid, as with row
				// insertion.
				for(final Integer value : sortedValues) {
					grid.insertColumn(co, value);
				}
				grid.consolidateGrid(co);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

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
					// Every row the component covers is collected, so a component at row 4
					// spanning 3 rows marks rows 6, 5 and 4 for deletion. Rows shared by several
					// selected components are deleted only once because the set drops duplicates.
					for(int count = Math.max(1, comp.getLayout().getInt("spanY", 1)); --count >= 0;) {
						values.add(Integer.valueOf(y + count));
					}
				}
				final List<Integer> sortedValues = new ArrayList<>(values);
				Collections.sort(sortedValues);
				Collections.reverse(sortedValues);
				// Deleting from the highest row down keeps the lower indices in the set valid,
				// since removing a row shifts only the rows after it.
				for(final Integer value : sortedValues) {
					grid.deleteRow(co, value);
				}
				grid.consolidateGrid(co);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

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
					// Every column the component covers is collected, so a component at column 2
					// spanning 2 columns marks columns 3 and 2. A span of 0 or less still deletes
					// one column.
					for(int count = Math.max(1, comp.getLayout().getInt("spanX", 1)); --count >= 0;) {
						values.add(Integer.valueOf(x + count));
					}
				}
				final List<Integer> sortedValues = new ArrayList<>(values);
				Collections.sort(sortedValues);
				Collections.reverse(sortedValues);
				// Columns are removed from the highest index down so each deletion leaves the
				// remaining lower indices unchanged.
				for(final Integer value : sortedValues) {
					grid.deleteColumn(co, value);
				}
				grid.consolidateGrid(co);
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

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
	 * The sign of deltaX or deltaY picks the direction, and deltaX wins when both are set. With
	 * both at zero there is no operation and the action is disabled. With doPerform false the
	 * method only reports whether the change is possible.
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
		// Every grid is checked with a dry run before any of them changes. If one grid refuses the
		// change, nothing is applied and the action reports itself disabled.
		for(final GridInfo gi : list) {
			if(!gi.layoutManager.getGrid().shrinkExtendOverwrite(false, co, gi, deltaX, deltaY)) {
				return false;
			}
		}
		if(doPerform) {
			for(final GridInfo gi : list) {
				// The second pass applies the change now that every grid has accepted the dry run.
				// A failure at this point returns before the operation is executed.
				if(!gi.layoutManager.getGrid().shrinkExtendOverwrite(true, co, gi, deltaX, deltaY)) {
					return false;
				}
			}
			PropHelper.executeOperation(getShell(), co);
		}
		return true;
	}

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
		// A dry run over all grids runs first, so the change is applied to all of them or to none.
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
		alignCenterAction2 = new PartAction(this, "Enable drag-drop between Panel Editors", IAction.AS_CHECK_BOX).with(() -> dragDropEnabled(true, alignCenterAction2.isChecked()));
		alignMiddleAction3 = new PartAction(this, "Lock moved components to container", IAction.AS_CHECK_BOX).with(() -> moveLockedToContainer(true, alignMiddleAction3.isChecked()));
		distributeHAction = new PartAction(this, "Enable responsive absolute layouts", IAction.AS_CHECK_BOX).with(() -> absoluteResponsive(true, distributeHAction.isChecked()));
		autoHideScrollbarsAction = new PartAction(this, "Auto-hide scrollbars", IAction.AS_CHECK_BOX).with(() -> autoHideScrollbars(true, autoHideScrollbarsAction.isChecked()));
		// The option actions must exist before their checked state is read from the current
		// settings.
		updateOptionChecks();
		externalizeTextsAction = new PartAction(this, "E&xternalize texts...", ir.get("externalize_texts.gif")).with(() -> externalizeTexts(true));
		importAction = new PartAction(this, "Show in container", ir.get("goto_input.gif")).with(() -> selectSwapContainers(true, null));
		alignTopAction = new PartAction(this, "Show VirtualSpace", ir.get("virtualspace.gif")).with(() -> openVirtualSpace(true, null));
		extraAction2 = new PartAction(this, "Show VS state and focus", ir.get("vs_group.gif")).with(() -> openVSComponent(true, null));
		alignLeftAction = new PartAction(this, "Show VS focus action", ir.get("set_focus.gif")).with(() -> openFocusVSComponent(true, null));
		extraAction4 = new PartAction(this, "Show VS action", ir.get("vs_action.png")).with(() -> openRelativeReference(true, null, VSActionReference.class));
		alignRightAction = new PartAction(this, "Show VS field", ir.get("vs_field.gif")).with(() -> openRelativeReference(true, null, VSFieldReference.class));
		extraAction6 = new PartAction(this, "Show VS table", ir.get("vs_table.gif")).with(() -> openRelativeReference(true, null, VSTableReference.class));
		extraAction7 = new PartAction(this, "Show VS table column", ir.get("vs_column.gif")).with(() -> openRelativeReference(true, null, VSTableColumnReference.class));
		contextActions = createJavaActions("VirtualSpace", annotationTypes);
		panelAnnotationActions = createJavaActions("Panel", legacyAnnotationTypes);
	}

	private void updateOptionChecks() {
		alignCenterAction2.setChecked(dragDropEnabled(false, false));
		alignMiddleAction3.setChecked(moveLockedToContainer(false, false));
		distributeHAction.setChecked(absoluteResponsive(false, false));
		autoHideScrollbarsAction.setChecked(autoHideScrollbars(false, false));
	}

	private void updateGeneralActions() {
		externalizeTextsAction.setEnabled(externalizeTexts(false));
		final GProp<?>[] selectedObjects = Activator.getSelectedGProps(treeViewer.getSelection());
		importAction.setEnabled(selectSwapContainers(false, selectedObjects));
		alignTopAction.setEnabled(openVirtualSpace(false, selectedObjects));
		extraAction2.setEnabled(openVSComponent(false, selectedObjects));
		alignLeftAction.setEnabled(openFocusVSComponent(false, selectedObjects));
		extraAction4.setEnabled(openRelativeReference(false, selectedObjects, VSActionReference.class));
		alignRightAction.setEnabled(openRelativeReference(false, selectedObjects, VSFieldReference.class));
		extraAction6.setEnabled(openRelativeReference(false, selectedObjects, VSTableReference.class));
		extraAction7.setEnabled(openRelativeReference(false, selectedObjects, VSTableColumnReference.class));
		// Indices match those of createJavaActions, so each action lines up with the annotation
		// type at the same position.
		for(int i = annotationTypes.length; --i >= 0;) {
			contextActions[i].setEnabled(showJavaSource(false, selectedObjects, annotationTypes[i]));
		}
		for(int i = legacyAnnotationTypes.length; --i >= 0;) {
			panelAnnotationActions[i].setEnabled(showJavaSource(false, selectedObjects, legacyAnnotationTypes[i]));
		}
	}

	/**
	 * Walks up from each selected object toward its panel. Whenever it reaches a swap container
	 * whose shown child is not the one leading to the selection, it selects that child. Only
	 * UIContainer ancestors count as the child to select, and the walk stops at the first
	 * UIPanelBase. Processing stops after the first selected object that needed a change.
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
			if(enabled) {
				break;
			}
		}
		return enabled;
	}

	/**
	 * Uses the first selected UIComp that belongs to a panel. If that panel has no VirtualSpace,
	 * the result is false and later selections are not tried. A null selection array means the
	 * current tree selection is used.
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

// VirtualSpace -------------------------------------------------------------------------------------------------------------------------------------------------
}
