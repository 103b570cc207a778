/*
 * Adds designer support to ServerAppConfig: its own ServerConfigDesignerProp, a tooltip layout, an
 * empty set of child types, and a lookup of the settings file through its parents.
 * getServerDirectory walks up to the enclosing ServerConfigEnvProps and from there to an
 * EditorServerSettings.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerConfigEnvProps;

import java.io.File;
import java.util.List;

public class EditorServerAppConfig extends ServerAppConfig 
	implements
		IPropDesigner,
		ITooltipPropList {

	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorServerAppConfig() {
		super();
	}

	public EditorServerAppConfig(Atom typeAtom) {
		super(typeAtom);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * @return the configuration file of the enclosing server settings, or {@code null}
	 */
	public File getServerDirectory() {
		File tempDir = null;
		// This is a two-level lookup: null comes back if either the environment parent or the
		// settings above it is absent.
		ServerConfigEnvProps envConfig = getParent(ServerConfigEnvProps.class);
		if (envConfig!=null) {
			EditorServerSettings ess = envConfig.getParent(EditorServerSettings.class);
			if (ess!=null) {
				tempDir = ess.getConfigFile();
			}
		}
		return tempDir;
	}

	// Editor
	static final Class<?>[] possibleChildren = {
	};

	/**
	 * Returns the shared empty array, so no child types are offered under an app config.
	 */
	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public EditorServerAppConfig clone() {
		EditorServerAppConfig edAppProps = (EditorServerAppConfig)super.clone();
		// The copy gets a designer bound to itself.
		edAppProps.designer = new ServerConfigDesignerProp(edAppProps);
		return edAppProps;
	}

	// Tool tip
	private static final List<TooltipItem> tooltipList = List.of (
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newNormal("Jar file name", (String)null, (cnr,prop,value)->((EditorServerAppConfig)cnr).getFileName()),
		TooltipItem.newNormal("Description",Atom.DESCR),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal("Allowed user groups","groups")
	);

	/**
	 * The file name row casts the container to EditorServerAppConfig and shows getFileName.
	 */
	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipList;
	}

}
