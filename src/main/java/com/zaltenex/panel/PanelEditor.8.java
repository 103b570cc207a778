package com.zaltenex.panel;
import com.zaltenex.Preference;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.ILayoutDataAlignX;
import com.galvedor.prop.ui.ILayoutDataAlignY;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	private static AddComponentAction propAdd;

	PropCnr panelProps;

	private String nameToInspect;
	private PartAction moveHorizontallyAction;
	private PartAction moveVerticallyAction;
	private PartAction sizeHorizontallyAction;
	private PartAction sizeVerticallyAction;
	private PartAction resetMoveSizeAction;
	private PartAction actionCpm3;
	private PartAction actionCpm5;
	private boolean useUILocations;
	private PartAction visualAction;
	private PartAction selectParentAction;
	private PartAction selectChildAction;
	private PartAction keepAddingAction;
	private PartAction actionCpm11;
	private PartAction extraAction5;
	private PartAction extraAction6;
	private PartAction extraAction7;
	private PartAction actionCpm8;
	private PartAction actionCpm5a;
	ToolItem boundsAlignTool;
	IzMenuItem distributeMenuItem;
	private PartAction alignLeftAction;
	private PartAction alignCenterAction;
	private PartAction alignRightAction;
	private PartAction alignTopAction;
	private PartAction alignMiddleAction;
	private PartAction alignBottomAction;
	private PartAction alignWidthAction;
	private PartAction alignHeightAction;
	private PartAction alignSizeAction;
	private PartAction distributeHorizontalAction;
	private PartAction distributeVerticalAction;

	// Pairs of alignment code and its label.
	private static final Object[] defaultAlignFormattingOptions;
	// Groups of four: alignment code, vertical flag, alignment value and label.
	private static final Object[] extendedAlignFormattingOptions;

	private ToolItem horizontalAlignTool;
	private ToolItem verticalAlignTool;
	private final IzMenuItem[] horizontalAlignItems = new IzMenuItem[4];
	private final IzMenuItem[] verticalAlignItems = new IzMenuItem[4];
	private PartAction alignComponentLeftAction;
	private PartAction alignComponentCenterAction;
	private PartAction alignComponentRightAction;
	private PartAction alignComponentFillAction;
	private PartAction alignComponentTopAction;
	private PartAction alignComponentMiddleAction;
	private PartAction alignComponentBottomAction;
	private PartAction alignComponentVFillAction;
	private PartAction selectNextAction;
	private PartAction selectPreviousAction;
	private PartAction rectangleMarkComponentsAction;
	private PartAction rectangleMarkContainersAction;
	private PartAction pathMarkComponentsAction;
	private PartAction pathContainersAction;

	private class AbsoluteMoveSizeAction extends PartAction
	{
		private final boolean horizontal;
		private final boolean move;

		private AbsoluteMoveSizeAction(String cmd, String iconId, boolean move, boolean horizontal)
		{
			super(PanelEditor.this, cmd, PanelEditor.this.ir.get(iconId), 2);
			this.move = move;
			this.horizontal = horizontal;
		}

		@Override
		public void run()
		{
			List<UIComp> components = getSelectedComponents(useUILocations, true);
			// Value 1 requests a move attribute and 2 a size attribute on the chosen axis.
			int val = move ? 1 : 2;
			ComplexOperation op = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
			for (UIComp comp : components)
				if (comp.getLayout() instanceof AbsoluteData data)
					data.setMoveSize(horizontal, val, op);
			// The operation is executed only if at least one component actually changed, so no
			// empty undo entry is created.
			if (op.hasPerformedAnOperation()) PropHelper.executeOperation(PanelEditor.this.getShell(), op);
		}
	}

	private class AlignAction extends PartAction
	{
		private final int alignMode;

		private AlignAction(String cmd, String iconId, int mode, int accelerator)
		{
			super(PanelEditor.this, cmd, PanelEditor.this.ir.get(iconId), 2);
			this.alignMode = mode;
			setAccelerator(accelerator);
		}

		@Override
		public void run()
		{
			alignComponents(true, alignMode, getSelectedComponents(useUILocations, true));
		}
	}

	private class ArrangeComponentsAction extends PartAction
	{
		private final int alignment;

		private ArrangeComponentsAction(String cmd, String iconId, int align, int accelerator)
		{
			super(PanelEditor.this, cmd, PanelEditor.this.ir.get(iconId));
			setAccelerator(accelerator);
			this.alignment = align;
		}

		@Override
		public void run()
		{
			alignBounds(true, alignment);
		}
	}

	/**
	 * Printing here does not print anything; it asks the client-side editor, if present, to reset.
	 */
	@Override
	protected void performPrint()
	{
		ClientSideEditor ces = getEditor();
		if (ces != null) ces.sendEditorReset();
	}

	/**
	 * Alignment codes are passed negated. alignBounds only uses their absolute value, and the sign
	 * affects only how the selection is gathered.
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

		boundsAlignTool = new ToolItem(toolBar, SWT.DROP_DOWN);
		boundsAlignTool.setToolTipText("Align components");
		DropdownSelectionListener dl = new DropdownSelectionListener(boundsAlignTool, true);
		dl.getMenu().omitDisabled();
		// Left alignment is the default selection when the tool button itself is pressed.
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

		distributeMenuItem = new IzMenuItem(dl.getMenu(), SWT.CASCADE, "Distribute",
		        appUI.getImage("distribute_horizontal_centers.gif"));
		IzMenu distMenu = new IzMenu(distributeMenuItem);
		distributeMenuItem.setMenu(distMenu);
		new IzMenuItem(distMenu, distributeHorizontalAction);
		new IzMenuItem(distMenu, distributeVerticalAction);
	}

	/**
	 * Enable states are computed by running the align and distribute methods in probe mode.
	 * Panels, components without bounds, or a selection of fewer than two disable all bounds
	 * alignment.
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
				// Distribution also needs every layout to accept a position. Alignment instead
				// checks each layout individually inside alignBounds.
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
		// The dropdown is enabled only while at least one of its entries is usable.
		boundsAlignTool.setEnabled(multi && (left || center || right || top || middle || bottom || width || height || size || distH || distV));
	}

	boolean alignBounds(boolean apply, int alignment)
	{
		// The sign of the code picks how the selection is gathered: the actions pass negative
		// codes, so only a positive code forces the first argument to true regardless of
		// useUILocations. The sign is dropped just below, so -4 and 4 align the same way.
		List<UIComp> selected = getSelectedComponents(alignment > 0 || useUILocations, apply);
		if (selected.size() < 2) return false;
		for (UIComp comp : selected)
		{
			if (!(comp instanceof UIPanelBase) && comp instanceof IEUICompCommon
			        && ((IEUICompCommon) comp).getBounds() != null
			        && ((IEUICompCommon) comp).getParentClientBounds() != null) continue;
			return false;
		}
		alignment = Math.abs(alignment);
		String s = null;
		// The table holds code/label pairs. The extra i++ in the test plus the loop's own i++ step
		// two slots at a time, so i lands on the label only when the code matches.
		for (int i = 0; i < defaultAlignFormattingOptions.length; i++)
		{
			if ((int) defaultAlignFormattingOptions[i++] != alignment) continue;
			s = (String) defaultAlignFormattingOptions[i];
			break;
		}
		if (s == null) return false;
		// The first selected component is the reference. Every other component is aligned to its
		// bounds, and the reference itself never moves.
		IEUICompCommon master = (IEUICompCommon) selected.get(0);
		GRect r = master.getBounds();
		if (r == null) return false;
		ComplexOperation op = apply ? new ComplexOperation("Align components " + s, null, this) : null;
		boolean changed = false;
		// This walks from the last element down to index 1, skipping index 0 because that is the
		// reference.
		for (int i = selected.size(); --i > 0; )
		{
			IEUICompCommon f = (IEUICompCommon) selected.get(i);
			GRect bounds = f.getBounds();
			GRect parentBounds = f.getParentClientBounds();
			if (bounds == null || parentBounds == null) continue;
			// Bounds are absolute, but positions are set relative to the parent client area, so
			// the parent origin is subtracted. For example, centering with r.x=100, r.cx=80,
			// bounds.cx=40 and ox=10 gives nx = 100 + (80-40)/2 - 10 = 110.
			int ox = parentBounds.getX(), oy = parentBounds.getY();
			Integer nx = null;
			Integer ny = null;
			Integer qwidth = null;
			Integer newCY = null;
			switch (alignment)
			{
				case 2:
					ny = r.getY() + r.getCY() - bounds.getCY() - oy;
					break;
				case 4:
					nx = r.getX() - ox;
					break;
				// Code 5 (same size) sets both width and height, then falls through to default's
				// break.
				case 5:
					qwidth = r.getCX();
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
					qwidth = r.getCX();
					break;
				case 88:
					ny = r.getY() + (r.getCY() - bounds.getCY()) / 2 - oy;
			}
			boolean change = false;
			LayoutProp layoutProp = f.getLayout();
			if ((nx != null || ny != null) && layoutProp.canSetPosition())
			{
				GUnit x = nx != null ? new GUnit(nx) : null;
				GUnit y = ny != null ? new GUnit(ny) : null;
				// In probe mode (op is null) nothing is changed. The result only reports that the
				// layout would accept the value, which is what the enable checks in
				// updateBoundsAlignState rely on.
				if (op != null) change = layoutProp.setPosition(x, y, op);
				else change = true;
			}
			if ((qwidth != null && layoutProp.canSetWidth())
			        || (newCY != null && layoutProp.canSetHeight()))
			{
				GUnit width = qwidth != null ? new GUnit(qwidth) : null;
				GUnit height = newCY != null ? new GUnit(newCY) : null;
				if (op != null) change = layoutProp.setSize(width, height, op);
				else change = true;
			}
			changed |= change;
		}
		// In probe mode no operation is created, so nothing is executed.
		if (op != null) PropHelper.executeOperation(getShell(), op);
		return changed;
	}

	/**
	 * With execute false this only checks that distribution is possible. The same validation runs
	 * in both modes, so enablement matches what running the action would do.
	 */
	private boolean distributeComponents(boolean execute, boolean horizontal)
	{
		List<UIComp> v = getSelectedComponents(useUILocations, execute);
		if (v.size() < 2) return false;
		for (UIComp pe : v)
		{
			if (!pe.getLayout().canSetPosition()) return false;
			if (!(pe instanceof UIPanelBase) && pe instanceof IEUICompCommon
			        && ((IEUICompCommon) pe).getBounds() != null
			        && ((IEUICompCommon) pe).getParentClientBounds() != null) continue;
			return false;
		}
		if (!execute) return true;
		// Gaps come from designer preferences, defaulting to 5 pixels. The first component is the
		// anchor, and each following one is placed after the previous one. For example, with
		// anchor x=10 and cx=50, the second component goes to 65. If it is 30 wide, the third goes
		// to 100, and each is offset by its parent client x.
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
			// Only the distributed axis gets a value, so the other coordinate stays unchanged
			// (null).
			comp.getLayout().setPosition(x, y, update);
		}
		PropHelper.executeOperation(getShell(), update);
		return true;
	}

	/**
	 * Component alignment codes use the same negative convention as bounds alignment. The
	 * horizontal and vertical item arrays are filled in menu order so that
	 * updateComponentAlignState can index them by alignment value minus one.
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

	private void updateComponentAlignState()
	{
		List<UIComp> v = getSelectedComponents(useUILocations, false);
		boolean canHFill = true;
		boolean canVFill = true;
		for (UIComp pe : v)
		{
			if (!pe.canFillX()) canHFill = false;
			if (!pe.canFillY()) canVFill = false;
		}
		int xAlign;
		// Positive probe codes 4 (horizontal) and 8 (vertical) select both the table row and the
		// location mode used here. The returned value 1..4 maps to left/center/right/fill, or to
		// top/middle/bottom/fill for the vertical probe.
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
		// A result of 0 means mixed alignment, so the multi icon is shown. Otherwise the icon of
		// the matching menu item is used, with index flag-1 and index 0 as the fallback for -1.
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
	 * Returns -1 when alignment is impossible (empty selection, a non-IEUICompCommon component, an
	 * unknown code or an unalignable layout), 0 when the components disagree, and otherwise the
	 * shared alignment value. If v is null, the current selection is fetched.
	 */
	int alignComponents(boolean apply, int alignment, List<UIComp> v)
	{
		if (v == null) v = getSelectedComponents(alignment > 0, apply);
		if (v.isEmpty()) return -1;
		for (UIComp comp : v)
		{
			if (comp instanceof IEUICompCommon) continue;
			return -1;
		}
		alignment = Math.abs(alignment);
		boolean match = false;
		int newAlignment = 0;
		String s = null;

		// The table is read in groups of four: code, vertical flag, alignment value and label. The
		// vertical flag decides whether Y or X alignment is read or set.
		for (int i = 0; i < extendedAlignFormattingOptions.length; i += 4)
		{
			if ((int) extendedAlignFormattingOptions[i] != alignment) continue;
			match = (boolean) extendedAlignFormattingOptions[i + 1];
			newAlignment = (int) extendedAlignFormattingOptions[i + 2];
			s = (String) extendedAlignFormattingOptions[i + 3];
			break;
		}
		if (s == null) return -1;
		ComplexOperation operation = null;
		if (apply)
			operation = new ComplexOperation("Set component alignment to " + s, null, this);

		boolean hasAlignedOne = false;
		int alignn = 0;
		boolean first = true;

		for (UIComp comp : v)
		{
			int al;
			// A component whose alignment cannot be changed contributes its forced value. That
			// value does not count as an alignable component.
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
				if (al > 0) hasAlignedOne = true;
			}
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
		if (operation != null)
		{
			if (operation.hasPerformedAnOperation())
				PropHelper.executeOperation(getShell(), operation);
			else MessageDialog.openInformation(getShell(), "Align Operation",
				                                   "The align operation did not produce changes.");
			// After applying, the toolbar state is rebuilt so the checked item and tool icon
			// follow the new alignment.
			updateComponentAlignState();
		} else if (alignn > 0 && !hasAlignedOne) alignn = -alignn;
		return alignn;
	}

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
		// Each marking option writes its checked state straight into the panel properties, so the
		// choice persists with the panel.
		rectangleMarkComponentsAction = new PartAction(this, "&Rectangle marking intersection for components", 2)
		        .with(() -> panelProps.setBool("isRectangleMarkIntersectionSufficient", rectangleMarkComponentsAction.isChecked()));
		rectangleMarkContainersAction = new PartAction(this, "R&ectangle marking intersection for containers", 2)
		        .with(() -> panelProps.setBool("isRectangleMarkIntersectionSufficientC", rectangleMarkContainersAction.isChecked()));
		pathMarkComponentsAction = new PartAction(this, "P&ath marking intersection for components", 2)
		        .with(() -> panelProps.setBool("isPathMarkIntersectionSufficient", pathMarkComponentsAction.isChecked()));
		pathContainersAction = new PartAction(this, "Path &marking intersection for containers", 2)
		        .with(() -> panelProps.setBool("isPathMarkIntersectionSufficientC", pathContainersAction.isChecked()));
		// This must run after the four actions exist and before the menu is built, so the stored
		// checked states show from the start.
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

	void setParentChildEnabled(boolean parentEnabled, boolean childEnabled)
	{
		selectParentAction.setEnabled(parentEnabled);
		selectChildAction.setEnabled(childEnabled);
	}

	private void selectRelative(boolean flag)
	{
		ClientSideEditor ces = getEditor();
		if (ces != null) ces.selectUnderMouseMark(flag);
	}

	private void updateSelectionActions()
	{
		// Sibling selection needs a live client-side editor. Without one, both actions are
		// disabled.
		boolean canDo = getEditor() != null;
		selectNextAction.setEnabled(canDo);
		selectPreviousAction.setEnabled(canDo);
	}

	private void selectSibling(boolean flag)
	{
		ClientSideEditor ces = getEditor();
		if (ces != null) ces.selectSibling(flag);
	}

	private void createMoveSizeActions()
	{
		moveHorizontallyAction = new AbsoluteMoveSizeAction("Move &horizontally", "move_x.png", true, true);
		sizeHorizontallyAction = new AbsoluteMoveSizeAction("Size h&orizontally", "size_x.png", false, true);
		moveVerticallyAction = new AbsoluteMoveSizeAction("Move &vertically", "move_y.png", true, false);
		sizeVerticallyAction = new AbsoluteMoveSizeAction("Size v&ertically", "size_y.png", false, false);
		resetMoveSizeAction = new PartAction(this, "&Reset move/size attributes")
		        .with(() -> applyAbsoluteMoveSize(true, getSelectedComponents(useUILocations, true)));
	}

}
