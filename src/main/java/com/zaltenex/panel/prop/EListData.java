/*
 * Editor-side list layout data with no properties of its own: its transfer props, group text and
 * tooltip list are all null. It also holds the empty array that the list layout uses as its data
 * editor setup.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.ListData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EListData extends ListData implements IELayoutProp
{
	public EListData()
	{
		super();
	}

	public EListData(Atom group)
	{
		super(group);
	}

	public EListData(UIComp parent)
	{
		super(Atom.LAYOUT);
	}

	public EListData(Atom group, GProp<?>[] properties) throws PropException
	{
		super(group, properties);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "List data";
	}

	/**
	 * Used by EListLayout.getPropertyEditorLayoutDataSetup, while getTransferProps below returns
	 * null.
	 */
	static final String[] emptyProps = new String[0];

	@Override
	public Object[] getTransferProps()
	{
		// Yes, not emptyProps
		return null;
	}
	
	@Override
	public String getGroupText(PropCnr[] cnrs, StringBuilder treeHtml, boolean[] html)
	{
		// Null means no group text, and the HTML builder is not touched.
		return null;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return null;
	}

}
