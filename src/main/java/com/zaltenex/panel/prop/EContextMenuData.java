/*
 * Layout data for components in a context-menu layout. It has no setup entries, no transferable
 * properties and no tooltip rows, and only reports its description type.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.ContextMenuData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EContextMenuData extends ContextMenuData implements IELayoutProp
{
	public static final String[] setup =
	{
	};

	public EContextMenuData()
	{}

	public EContextMenuData( Atom name )
	{
		super( name );
	}

	/**
	 * The parent argument is not used; the data is always named with the layout atom.
	 */
	public EContextMenuData( UIComp parent )
	{
		super( Atom.LAYOUT );
	}

	public EContextMenuData( Atom name, GProp<?>[] props ) throws PropException
	{
		super( name, props );
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Context menu data";
	}

	@Override
	public String getGroupText( PropCnr[] props, StringBuilder tooltip, boolean[] html )
	{
		// Empty text means there is no summary, and tooltip and html are left untouched.
		return "";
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
