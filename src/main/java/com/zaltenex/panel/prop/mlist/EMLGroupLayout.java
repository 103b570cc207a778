/*
 * Adapts the list group layout for the editor. Each instance carries its own designer and names
 * EMListData as the layout data it expects on each child. It also gives the icon and description
 * shown for the layout. When a child's layout prop is of another kind, checkReplaceLayoutData
 * swaps it for a fresh EMListData. clone builds a new designer for the copy.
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
import com.galvedor.prop.ui.mlist.MLGroupLayout;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EMLGroupLayout extends MLGroupLayout implements IELayoutMgrSimpleDND<EMListData>
{
	/**
	 * Designer built around this instance; clone replaces it so a copy does not keep a designer
	 * tied to the original.
	 */
	private UILayoutDesignerProp layoutDesigner = new UILayoutDesignerProp(this);

	public EMLGroupLayout()
	{
		super();
	}

	public EMLGroupLayout(Atom atom)
	{
		super(atom);
	}

	@Override
	public Class<EMListData> getLayoutDataClass()
	{
		return EMListData.class;
	}

	@Override
	public UIDesignerProp getDesigner()
	{
		return layoutDesigner;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return EMListData.emptyProps;
	}

	@Override
	public Image getCNImage(boolean mobile)
	{
		return ApplicationUI.getInstance().imageUILayouts;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "List group layout";
	}

	@Override
	public void checkReplaceLayoutData(ComplexOperation co, UIComp uiComp)
	{
		LayoutProp layoutProp = uiComp.getLayout();

		// Any layout that is not an EMListData, including none at all, is replaced by a new
		// EMListData under Atom.LAYOUT; the ComplexOperation argument is not used here.
		if (!(layoutProp instanceof EMListData))
		{
			EMListData newData = new EMListData(Atom.LAYOUT);
			uiComp.removeProp2((IGProp) layoutProp);
			uiComp.addProp2(newData);
		}
	}

	@Override
	public EMLGroupLayout clone()
	{
		EMLGroupLayout clone = (EMLGroupLayout) super.clone();
		// Binds the copy to a designer of its own instead of keeping the one built for this
		// instance.
		clone.layoutDesigner = new UILayoutDesignerProp(clone);
		return clone;
	}

	@Override
	public EMListData createDefaultLayoutProp(UIComp uiComp)
	{
		return new EMListData(uiComp);
	}

	@Override
	public Object[] getTransferProps()
	{
		return null;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return null;
	}

}
