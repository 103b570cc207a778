/*
 * Layout data attached to each component managed by EUITableLayout; it gives a fixed description
 * and returns empty group text and null for transfer props and tooltips.
 */
package com.zaltenex.panel.prop.table;

import com.zaltenex.panel.prop.IELayoutProp;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.table.UITableData;

import java.util.List;

public class EUITableData extends UITableData implements IELayoutProp {
	public EUITableData() {
		super();
	}

	public EUITableData(Atom atom) {
		super(atom);
	}

	/**
	 * The component argument is not used; the data is always created under Atom.LAYOUT.
	 */
	public EUITableData(UIComp uiComp) {
		super(Atom.LAYOUT);
	}

	@Override
	public String getCNDescriptionType() {
		return "Table column data";
	}

	@Override
	public String getGroupText(PropCnr[] propCnrs, StringBuilder sbNonSelect, boolean[] html) {
		return "";
	}

	@Override
	public Object[] getTransferProps() {
		// Returns null, so this layout data gives the editor no props to transfer.
		return null;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}
}
