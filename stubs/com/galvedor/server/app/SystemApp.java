// Stand-in for the runtime library type com.galvedor.server.app.SystemApp (no registry serves it).
package com.galvedor.server.app;

import com.galvedor.prop.IModuleProjectPropProvider;

/**
 * PLAIN STAND-IN for the iiziServer system application (its built-in module, e.g. the panel
 * "panel/DeviceCast"), which is not part of this installation: it has no module and no properties.
 */
public class SystemApp {
	/** @return the module of the system application; null, as there is none here */
	public static IModuleProjectPropProvider getModuleRoot() {
		return null;
	}

	/**
	 * @param reference e.g. "panel/DeviceCast"
	 * @return the property of the system application; null, as there is none here
	 */
	public static Object getProperty(String reference, Class<?> expectedClass) {
		return null;
	}
}
