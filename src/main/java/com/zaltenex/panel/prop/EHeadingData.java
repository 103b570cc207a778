/*
 * Editor-side data for a component in a heading layout. It has one property, headAlign, which it
 * reports as transfer property, tree label, HTML table and tooltip.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.HeadingData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EHeadingData extends HeadingData implements IELayoutProp
{
	public EHeadingData()
	{
		super();
	}

	public EHeadingData(Atom group)
	{
		super(group);
	}

	/**
	 * The parent argument is not used; the data always goes in the Atom.LAYOUT group.
	 */
	public EHeadingData(UIComp parent)
	{
		super(Atom.LAYOUT);
	}

	public EHeadingData(Atom group, GProp<?>[] properties) throws PropException
	{
		super(group, properties);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Heading data";
	}

	static final String[] transferProps = new String[]
	{
		"headAlign"
	};

	@Override
	public Object[] getTransferProps()
	{
		return transferProps;
	}

	@Override
	public String getGroupText(PropCnr[] cnrs, StringBuilder treeHtml, boolean[] html)
	{
		Object headAlignValue = PropHelper.getPropsValue(cnrs, Atom.get("headAlign"));
		// A missing or non-Integer headAlign counts as 0, so only the value 1 shows "right align";
		// any other value, such as 2, shows "left align".
		int alignment = headAlignValue instanceof Integer ? ((Integer) headAlignValue).intValue() : 0;

		String alignStr = alignment == 1 ? "right align" : "left align";

		// Unlike the grid data, this method leaves html[0] untouched.
		treeHtml.append("<u><b>Heading button layout:</b></u><br><table><tr><td>align: " + alignStr + "</td><td></td></tr></table>");

		return alignStr;
	}

	private static final List<TooltipItem> tooltipList = List.of
	(
		TooltipItem.newIntIndex("Horizontal align", "headAlign", new String[]{ "left", "right" })
	);

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipList;
	}

}
