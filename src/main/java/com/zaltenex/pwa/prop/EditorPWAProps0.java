/*
 * Supplies one fixed PWA editor-properties setup, built once from setupPWA and four listed entries
 * and returned for any container.
 */
package com.zaltenex.pwa.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PWAProps;
import com.galvedor.prop.PropCnr;

/**
 * Editor properties for the default PWA setup.
 */
public class EditorPWAProps0 implements IPropCnrEditorProperties {

	public static final Object[] setup = {"localized", "name",	PWAProps.APP_DESCR_ATOM, "scriptTag"};

	/**
	 * Built once when the class loads and shared by every call.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPWA, setup);

	/**
	 * Constructor
	 */
	public EditorPWAProps0() {
	}

	@Override
	public PropCnrEditorProperties getEditProperties(final PropCnr container) {
		// The container argument is ignored, so all containers see the same setup.
		return editProperties;
	}
}
