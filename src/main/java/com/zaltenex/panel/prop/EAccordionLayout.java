/*
 * Supplies the editor behavior of an accordion layout. It names EAccordionData as the layout data
 * for each child and provides a designer, an image, a description and the property-editor setup.
 * When a child holds any other kind of layout data, that data is replaced by a fresh
 * EAccordionData, either directly on the component or through a ComplexOperation.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.AccordionLayout;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Editor accordion layout.
 * 
 */
public class EAccordionLayout extends AccordionLayout implements IELayoutMgrSimpleDND<EAccordionData>
{
	private UILayoutDesignerProp layoutDesigner = new UILayoutDesignerProp(this);


	public EAccordionLayout()
	{
	}

	public EAccordionLayout(Atom name)
	{
		super(name);
	}

	@Override
	public Class<EAccordionData> getLayoutDataClass()
	{
		return EAccordionData.class;
	}

	@Override
	public UIDesignerProp getDesigner()
	{
		return layoutDesigner;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return EAccordionData.titleProps;
	}

	@Override
	public Image getCNImage(boolean mobile)
	{
		return ApplicationUI.getInstance().imageUIAccordionLayout;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Accordion layout";
	}

	@Override
	public EAccordionLayout clone()
	{
		EAccordionLayout that = (EAccordionLayout) super.clone();
		// The clone gets a new designer built for the clone, so the copy's designer is bound to
		// the copy rather than to this layout.
		that.layoutDesigner = new UILayoutDesignerProp(that);
		return that;
	}

	@Override
	public EAccordionData createDefaultLayoutProp(UIComp comp)
	{
		return new EAccordionData(Atom.LAYOUT);
	}

	@Override
	public void checkReplaceLayoutData(ComplexOperation complexOperation, UIComp comp)
	{
		LayoutProp layoutData = comp.getLayout();
		// Only layout data that is not already EAccordionData is replaced, and the new
		// EAccordionData carries no values over from the old data.
		if (!(layoutData instanceof EAccordionData))
		{
			LayoutProp convLayoutData = new EAccordionData(Atom.LAYOUT);
			// With no operation the component is edited directly. Otherwise the removal and the
			// addition are recorded on the operation, in that order.
			if (complexOperation == null)
			{
				comp.removeProp2(layoutData);
				comp.addProp2(convLayoutData);
			}
			else
			{
				complexOperation.removeProp(layoutData);
				complexOperation.addProp(comp, convLayoutData);
			}
		}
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
