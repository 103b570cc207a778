/*
 * Extends ServerConfigEnvProps for the designer with its own ServerConfigDesignerProp, a fixed
 * tooltip layout, and child types limited to plugin and app configs. EditorServerAppConfig relies
 * on this nesting when it looks up its server directory through a ServerConfigEnvProps parent.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.server.prop.ServerConfigEnvProps;

import java.util.List;

public class EditorServerConfigEnvProps extends ServerConfigEnvProps 
	implements
		IPropDesigner,
		ITooltipPropList {

	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorServerConfigEnvProps() {
		super();
	}

	public EditorServerConfigEnvProps(Atom typeAtom) {
		super(typeAtom);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	// Editor
	private static Class<?>[] possibleChildren = {
		EditorServerPluginConfig.class,
		EditorServerAppConfig.class
	};

	@Override
	public EditorServerConfigEnvProps clone() {
		EditorServerConfigEnvProps edEnvProps = (EditorServerConfigEnvProps)super.clone();
		// The copy gets a designer bound to itself, not to the source.
		edEnvProps.designer = new ServerConfigDesignerProp(edEnvProps);
		return edEnvProps;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		// Returns the shared static array itself, so a write into it changes the allowed children
		// for every instance.
		return possibleChildren;
	}

	// Tool tip
	private static final List<TooltipItem> tooltipList = List.of (
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newID("Name"),
		TooltipItem.newNormal("Description",Atom.DESCR),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal("Allow parallel sessions","allowParallelSessions"),
		TooltipItem.newNormal("Max client sessions/app session","maxClientsPerAppSession"),
		TooltipItem.newNormal("App session timeout","appTimeout")
	);

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipList;
	}


}
