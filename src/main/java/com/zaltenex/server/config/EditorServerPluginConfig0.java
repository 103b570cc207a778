/*
 * Supplies the editor property layout for a plugin config, holding only the description entry and
 * built once with Activator.setupServerConfig.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EditorServerPluginConfig0  implements IPropCnrEditorProperties  {

	private static final Object[] propertyNames = {
		"$descr=plugin_descr"
	};
    private static final PropCnrEditorProperties editProperties =
    		new PropCnrEditorProperties(Activator.setupServerConfig,
		propertyNames);
		
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr container) {
		// Returns the same shared instance for any container.
		return editProperties;
	}

}
