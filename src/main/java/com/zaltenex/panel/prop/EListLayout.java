/*
 * Editor side of a list layout manager. It makes children carry EListData, creates default data
 * and gives the editor its designer, image and description. Its tooltip shows only the header and
 * the vertical scroll atom. It has no transfer properties, and its layout data setup is the empty
 * list from EListData.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.ListLayout;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EListLayout extends ListLayout implements IELayoutMgrSimpleDND<EListData>
{
	public EListLayout()
	{
		super();
	}

	public EListLayout(Atom group)
	{
		super(group);
	}

	@Override
	public Class<EListData> getLayoutDataClass()
	{
		return EListData.class;
	}

	/**
	 * Each layout has its own designer bound to it; clone replaces it so the copy does not share
	 * the original's.
	 */
	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);
	@Override
	public UIDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return EListData.emptyProps; 
	}

	@Override
	public Image getCNImage(boolean mobile)
	{
		return ApplicationUI.getInstance().imageUIAccordionLayout;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "List layout";
	}

	@Override
	public void checkReplaceLayoutData(ComplexOperation op, UIComp comp)
	{
		LayoutProp prop = comp.getLayout();
		if (prop instanceof EListData)
			return;

		// The op argument is not used here; the replacement always acts directly on the component.
		EListData ed = new EListData(Atom.LAYOUT);
		comp.removeProp2((IGProp) prop);
		comp.addProp2(ed);
	}

	@Override
	public EListLayout clone()
	{
		EListLayout cloned = (EListLayout) super.clone();
		cloned.designer = new UILayoutDesignerProp(cloned);
		return cloned;
	}

	@Override
	public EListData createDefaultLayoutProp(UIComp parent)
	{
		return new EListData(parent);
	}

	@Override
	public Object[] getTransferProps()
	{
		return null;
	}

	/**
	 * The tooltip shows only the standard header row and the vertical scroll setting.
	 */
	private static final List<TooltipItem> tooltipList = List.of
	(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME,
		TooltipItem.ATOM_VSCROLL
	);

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipList;
	}

}
