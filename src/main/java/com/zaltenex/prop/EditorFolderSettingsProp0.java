/*
 * Supplies one shared editor-property set, built once from three fixed keys and the setup
 * resource.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.galvedor.prop.PropCnr;

/**
 * Editor properties of the folder settings container.
 */
public class EditorFolderSettingsProp0 implements IPropCnrEditorProperties {
	private static final Object[] editorKeys = new Object[] {
		"$descr",
		"$selector",
		"$themes",
	};
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupResource, EditorFolderSettingsProp0.editorKeys);
	public EditorFolderSettingsProp0() {
		super();
	}

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr pr) {
		return editProperties;
	}
}
