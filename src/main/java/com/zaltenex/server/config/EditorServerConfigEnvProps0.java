/*
 * Provides the editor property layout for a server environment, created once from a static name
 * list and Activator.setupServerConfig.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EditorServerConfigEnvProps0  implements IPropCnrEditorProperties  {

	private static final Object[] propertyNames = {
		"$",
		"$descr=env_descr",
		"allowedDomains",
		"requireTLS",
		"customApp",
		"allowParallelSessions",
		"maxClientsPerAppSession",
		"appTimeout",
	};
    private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
		Activator.setupServerConfig,
		propertyNames);
		
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr container) {
		// The container is not consulted; all callers share one instance.
		return editProperties;
	}

}
