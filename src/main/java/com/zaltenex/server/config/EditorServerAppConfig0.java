/*
 * Supplies the editor property layout for an app config, built once from a static name list and
 * Activator.setupServerConfig.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EditorServerAppConfig0  implements IPropCnrEditorProperties  {

	private static final Object[] propertyNames = {
		"app$",
		"fileName=app_filename",
		"$descr=app_descr",
		"groups=app_groups",
	};
    private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
		Activator.setupServerConfig,
		propertyNames);
		
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr container) {
		// Every container gets the same shared instance.
		return editProperties;
	}

}
