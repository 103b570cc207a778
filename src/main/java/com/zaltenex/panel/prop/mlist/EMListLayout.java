/*
 * Layout manager of the list component, paired with EMListData. It reports EMListData as its data
 * class and builds default data from a component. In checkReplaceLayoutData it swaps a component's
 * layout prop for a fresh EMListData when the current one is of another type. Its designer belongs
 * to each instance and is rebuilt on clone; its tooltip and transfer lists are null.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.IELayoutMgrSimpleDND;
import com.zaltenex.panel.prop.UIDesignerProp;
import com.zaltenex.panel.prop.UILayoutDesignerProp;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.mlist.MListLayout;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EMListLayout extends MListLayout implements IELayoutMgrSimpleDND<EMListData> {
	private UILayoutDesignerProp designerProp = new UILayoutDesignerProp(this);

	public EMListLayout() {
		super();
	}

	public EMListLayout(Atom name) {
		super(name);
	}

	@Override
	public Class<EMListData> getLayoutDataClass() {
		return EMListData.class;
	}

	@Override
	public UIDesignerProp getDesigner() {
		return designerProp;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup() {
		// Zero length, so the property editor shows no layout-data entries.
		return EMListData.emptyProps;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUILayouts;
	}

	@Override
	public String getCNDescriptionType() {
		return "List layout";
	}

	/*
	 * List layout data is required; any other layout data is replaced with a new list layout data.
	 */
	@Override
	public void checkReplaceLayoutData(ComplexOperation operation, UIComp comp) {
		LayoutProp data = comp.getLayout();
		if (!(data instanceof EMListData)) {
			EMListData newData = new EMListData(Atom.LAYOUT);
			// The old data is removed before the new one is added, because both are named
			// Atom.LAYOUT.
			comp.removeProp2((IGProp) data);
			comp.addProp2(newData);
		}
	}

	@Override
	public EMListLayout clone() {
		// Replaces designerProp with one bound to the copy.
		EMListLayout result = (EMListLayout) super.clone();
		result.designerProp = new UILayoutDesignerProp(result);
		return result;
	}

	@Override
	public EMListData createDefaultLayoutProp(UIComp cnr) {
		return new EMListData(cnr);
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}

	@Override
	public Object[] getTransferProps() {
		return null;
	}
}
