/*
 * Layout data for a list component that adds no editable fields. Its tooltip list, transfer props
 * and group text are null, and emptyProps is the zero-length setup EMListLayout hands to the
 * property editor.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.panel.prop.IELayoutProp;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.mlist.MListData;

import java.util.List;

public class EMListData extends MListData implements IELayoutProp {
	final static String emptyProps[] = new String[0];

	public EMListData() {
		super();
	}

	public EMListData(Atom name) {
		super(name);
	}

	/**
	 * The component argument is ignored; the name is always Atom.LAYOUT.
	 */
	public EMListData(UIComp component) {
		super(Atom.LAYOUT);
	}

	@Override
	public String getCNDescriptionType() {
		return "Layout data";
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}

	@Override
	public Object[] getTransferProps() {
		return null;
	}

	@Override
	public String getGroupText(PropCnr[] cnrs, StringBuilder builder, boolean[] flags) {
		return null;
	}
}
