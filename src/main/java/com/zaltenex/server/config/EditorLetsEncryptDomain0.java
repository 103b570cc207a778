/*
 * Supplies the editor property layout for a Lets Encrypt domain container, built once from a
 * static name list and Activator.setupServerConfig.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EditorLetsEncryptDomain0 implements IPropCnrEditorProperties  {

	private static final Object[] propertyNames = {
		"domain$",
		 "$descr=domain_descr",
		 "challenge",
		 "expireDays",

		 "tosURI",
	     "acceptTosURI",
	     "autoAccept",
		 "idPKCS12=currPKCS12",
		 "idPassword",		
	};
    private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
		Activator.setupServerConfig,
		propertyNames);
		
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr container) {
		// The container argument is ignored; every container gets the same shared instance.
		return editProperties;
	}

}
