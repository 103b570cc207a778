/*
 * A layout manager for table columns that pairs UITableLayout with EUITableData as its
 * per-component layout data. createDefaultLayoutProp builds that data, and checkReplaceLayoutData
 * swaps any other layout type for it, either directly on the component or through a
 * ComplexOperation when one is given.
 */
package com.zaltenex.panel.prop.table;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.IELayoutMgrSimpleDND;
import com.zaltenex.panel.prop.UILayoutDesignerProp;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.table.UITableLayout;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Bound to this instance; clone replaces it with one bound to the copy.
 */
public class EUITableLayout extends UITableLayout implements IELayoutMgrSimpleDND<EUITableData> {
	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);
	
	public EUITableLayout() {
		super();
	}

	public EUITableLayout(Atom atom) {
		super(atom);
	}

	@Override
	public Class<EUITableData> getLayoutDataClass() {
		return EUITableData.class;
	}

	@Override
	public UILayoutDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup() {
		return null;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return null;
	}

	@Override
	public String getCNDescriptionType() {
		return "Table column layout";
	}

	@Override
	public EUITableLayout clone() {
		EUITableLayout clone = (EUITableLayout) super.clone();
		clone.designer = new UILayoutDesignerProp(clone);
		return clone;
	}
	
	@Override
	public EUITableData createDefaultLayoutProp(UIComp uiComp) {
		// Ends up under Atom.LAYOUT, because the EUITableData constructor ignores the component.
		return new EUITableData(uiComp);
	}
	
	@Override
	public void checkReplaceLayoutData(ComplexOperation complexOperation, UIComp uiComp) {
		LayoutProp layOut = uiComp.getLayout();
		// Existing EUITableData is kept as is; any other layout is replaced by a new one under
		// Atom.LAYOUT.
		if (!(layOut instanceof EUITableData)) {
			EUITableData ld = new EUITableData(Atom.LAYOUT);
			// Without a complex operation the props are edited on the component at once; with one,
			// the remove and add are recorded in it.
			if (complexOperation == null) {
				uiComp.removeProp2((IGProp) layOut);
				uiComp.addProp2(ld);
			}
			else {
				complexOperation.removeProp((GProp) layOut);
				complexOperation.addProp(uiComp, ld);
			}
		}
	}

	@Override
	public Object[] getTransferProps() {
		return null;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}
}
