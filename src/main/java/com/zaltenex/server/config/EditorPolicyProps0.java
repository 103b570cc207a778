/*
 * Defines the editor property layout for password policy settings from a static name list and
 * Activator.setupServerConfig.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorPolicyProps0  implements IPropCnrEditorProperties  {

	/**
	 * The description entry is named from Atom.DESCR when the class loads; the other entries are
	 * fixed strings.
	 */
	private static final Object[] propertyNames = {
		 Atom.DESCR.getAtomName()+"=policy_descr",
		 "minLength=policy_minLength",
		 "hasDigit=policy_hasDigit",
		 "hasQSymbol=policy_hasQSymbol",
		 "hasUpperLower=policy_hasUpperLower",
		 "advanced=policy_advanced",
		 "history=policy_history",
	};
    private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
		Activator.setupServerConfig,
		propertyNames);
		
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr container) {
		// Returns the one shared layout, whatever container is passed.
		return editProperties;
	}

}
