/*
 * Editor side of a heading layout manager. It makes children carry EHeadingData, creates default
 * data, and handles drag-and-drop. onDrop reads the target index and a right-align flag from the
 * transfer data and keeps the flag in a field. onDropCompleted then sets headAlign to 1 on the
 * dropped components, or removes headAlign from them. The two calls must run in that order on the
 * same instance.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.ui.HeadingLayout;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EHeadingLayout extends HeadingLayout implements IELayoutMgrSimpleDND<EHeadingData>
{
	public EHeadingLayout()
	{
		super();
	}

	public EHeadingLayout(Atom group)
	{
		super(group);
	}

	@Override
	public Class<EHeadingData> getLayoutDataClass()
	{
		return EHeadingData.class;
	}

	/**
	 * Each layout has its own designer bound to it, which is why clone builds a fresh one for the
	 * copy.
	 */
	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);
	@Override
	public UILayoutDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		// Reuses the heading data's transfer list as the setup for the layout data editor.
		return EHeadingData.transferProps; 
	}

	@Override
	public Image getCNImage(boolean mobile)
	{
		return ApplicationUI.getInstance().imageUIMenuBar;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Heading layout";
	}

	@Override
	public void checkReplaceLayoutData(ComplexOperation op, UIComp comp)
	{
		LayoutProp prop = comp.getLayout();
		if (prop instanceof EHeadingData)
			return;

		EHeadingData ed = new EHeadingData(Atom.LAYOUT);
		// With no operation, the data is swapped directly on the component; otherwise the removal
		// and addition go through the operation.
		if (op == null)
		{
			comp.removeProp2((IGProp) prop);
			comp.addProp2(ed);
		}
		else
		{
			op.removeProp((GProp) prop);
			op.addProp(comp, ed);
		}
	}

	@Override
	public EHeadingLayout clone()
	{
		EHeadingLayout cloned = (EHeadingLayout) super.clone();
		// Without this, the copy would keep the designer bound to the original layout.
		cloned.designer = new UILayoutDesignerProp(cloned);
		return cloned;
	}

	@Override
	public EHeadingData createDefaultLayoutProp(UIComp parent)
	{
		return new EHeadingData(parent);
	}

	@Override
	public Object[] getTransferProps()
	{
		return null;
	}

	private boolean headAlignRight;

	@Override
	public UIComp[] onDrop(DropInfo info)
	{
		// Reads the unsigned index first, then the boolean; this must match the order in which the
		// transfer data was written.
		int index = info.trans.readUnsigned();
		// Kept in a field because onDropCompleted needs it after the drop has been handled.
		headAlignRight = info.trans.readBoolean();

		return onDropStandard(info, index);
	}

	@Override
	public void onDropCompleted(DropInfo info, UIComp[] droppedComps, ComplexOperation op)
	{
		// Right alignment is set; for left any headAlign is removed, as with no headAlign the data
		// shows as left.
		if (headAlignRight)
		{
			for (UIComp comp : droppedComps)
			{
				LayoutProp layoutData = comp.getLayout();
				IntProp prop = layoutData.getProp("headAlign", IntProp.class);
				// An existing headAlign is updated in place; otherwise a new IntProp with value 1
				// is added to the layout data.
				if (prop != null)
					op.setPropValue(prop, 1);
				else
				{
					try
					{
						prop = new IntProp(Atom.get("headAlign"), 1);
					}
					catch (PropValidateException e)
					{
						// The IntProp constructor declares PropValidateException; creating
						// headAlign with value 1 is expected never to throw it.
						throw new InternalError("Shouldn't be", e);
					}

					op.addProp(layoutData, prop);
				}
			}
		}
		else
		{
			// In both branches op is used without a null check, so this method needs a non-null
			// operation.
			for (UIComp comp : droppedComps)
			{
				IntProp prop = comp.getLayout().getProp("headAlign", IntProp.class);
				if (prop != null)
					op.removeProp((GProp) prop);
			}
		}
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return null;
	}

}
