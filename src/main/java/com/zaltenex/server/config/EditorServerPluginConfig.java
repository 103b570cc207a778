/*
 * Adapts ServerPluginConfig for the designer with its own ServerConfigDesignerProp and a short
 * tooltip showing the identifier and description.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.server.prop.ServerPluginConfig;

import java.util.Arrays;
import java.util.List;

public class EditorServerPluginConfig extends ServerPluginConfig 
	implements
		IPropDesigner,
		ITooltipPropList {

	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorServerPluginConfig() {
		super();
	}

	public EditorServerPluginConfig(Atom typeAtom) {
		super(typeAtom);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorServerPluginConfig clone() {
		EditorServerPluginConfig edPluginProps = (EditorServerPluginConfig)super.clone();
		// The copy gets a designer bound to itself rather than to the source.
		edPluginProps.designer = new ServerConfigDesignerProp(edPluginProps);
		return edPluginProps;
	}

	// Tool tip
	private static final List<TooltipItem> tooltipList = Arrays.asList (
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newID("ID"),
		TooltipItem.newNormal("Description",Atom.DESCR)
	);

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		// The list comes from Arrays.asList, so it is fixed in size but its elements can be
		// replaced. It is shared by every instance.
		return tooltipList;
	}


}
