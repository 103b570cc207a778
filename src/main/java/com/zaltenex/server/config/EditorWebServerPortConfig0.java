/*
 * Chooses which properties the editor shows for a web server port: one list for HTTP and another
 * for HTTPS, where only the HTTP list has frontEndSecured and only the HTTPS list has
 * excludeTLSVersion, the Let's Encrypt domains and the PKCS#12 identity. Both lists are built once
 * and shared.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EditorWebServerPortConfig0 implements IPropCnrEditorProperties {

	static private final Object[]					httpPropNames	= new Object[] {
			"$descr=port_descr",
			"port",
			"protocol",
			"bindAddress",
			"frontEndSecured",
			"externalHostName",
			"externalPort",
			"domainNames=HTTP_domainNames",
	};

	static private final Object[]					httpsPropNames	= new Object[] {
			"$descr=port_descr",
			"port",
			"protocol",
			"bindAddress",
			"excludeTLSVersion",
			"externalHostName",
			"externalPort",

			"domainNames=HTTPS_domainNames",
			"letsEncryptDomain",
			"idPKCS12",
	};

	private static final PropCnrEditorProperties	httpEditProperties	= new PropCnrEditorProperties(Activator.setupServerConfig, httpPropNames);
	private static final PropCnrEditorProperties	httpsEditProperties	= new PropCnrEditorProperties(Activator.setupServerConfig, httpsPropNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		// Any protocol other than 0 gets the HTTPS list, invalid codes included; with assertions
		// disabled, a container of another type fails at the cast with ClassCastException instead.
		assert propCnr instanceof EditorWebServerPortConfig : "Wrong property: " + propCnr;
		return ((EditorWebServerPortConfig)propCnr).getProtocol() == 0 ? httpEditProperties : httpsEditProperties;
	}

}
