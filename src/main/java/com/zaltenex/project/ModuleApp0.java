/*
 * Supplies the property editor settings for a module application: one shared
 * PropCnrEditorProperties built from a fixed list of property names and the setupModuleApp editor
 * setup.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ModuleApp0 implements IPropCnrEditorProperties {
	/**
	 * Mixes Atom constants with plain strings; the array is handed to the editor properties as is.
	 */
	private static final Object propertyNames[] = {
			"appID",
			"version",
			"localized",
			"defaultTextTable",
			Atom.NAME,
			Atom.DESCR,
			Atom.SELECTOR,
			"appThemes",
			"defaultThemes",
			"iconBitmap",
			"iconSVG",
			"iconBG",
			"tileColor",
			"themeColor",
			"cssAssets",
			Atom.CACHE,
			Atom.VIRTUALSPACE,
			"vsComp",
			"vsFocusProvider",
			"extLogin",
			"userAuth",
			"customApp",
			"izrPhone",
			"izrTablet",
			"izaBrowser",
	};

	private static final PropCnrEditorProperties editProperties =
			new PropCnrEditorProperties(
					Activator.setupModuleApp,
					propertyNames);

	/**
	 * Ignores propCnr and returns the same shared instance for every container.
	 */
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return editProperties;
	}
}
