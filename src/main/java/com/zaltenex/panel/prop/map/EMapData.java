/*
 * Layout-data property a component carries when its container uses the map layout; it supplies
 * only a description and returns null for transfer props, group text and the tooltip list.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.panel.prop.IELayoutProp;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.map.MapData;

import java.util.List;

public class EMapData extends MapData implements IELayoutProp {
	/**
	 * Empty array shared with EMapLayout as its layout-data setup, so the property editor lists no
	 * layout-data fields for map layouts.
	 */
	static final String[] noSetup = new String[0];

	/**
	 * Dummy constructor
	 */
	public EMapData() {
	}
	
	public EMapData(Atom name) {
		super(name);
	}
	
	public EMapData(UIComp container) {
		super(Atom.LAYOUT);
	}

	@Override
	public String getCNDescriptionType() {
		return "Map layout data";
	}

	@Override
	public Object[] getTransferProps() {
		return null;
	}
	
	@Override
	public String getGroupText(PropCnr[] properties, StringBuilder sb, boolean[] html) {
		return null;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}
}
