/*
 * Holds the editor property layout for mail sender settings, built once from a static name list
 * and Activator.setupServerConfig and returned for every container.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorMailProps0  implements IPropCnrEditorProperties  {

	/**
	 * The description and default entries take their names from Atom.DESCR and Atom.DEFAULT when
	 * the class loads, so they follow those atoms' names rather than fixed text.
	 */
	private static final Object[] propertyNames = {
		 "mailSender$",
		 Atom.DESCR.getAtomName()+"=mailSender_descr",
		 Atom.DEFAULT.getAtomName()+"=mailSender_default",
		 "compress=mailSender_compress",
		 "debug=mailSender_debug",
		 "directory=mailSender_directory",
		 "host=mailSender_host",
		 "defaultSender=mailSender_defaultSender",
		 "defaultReplyTo=mailSender_defaultReplyTo",
		 "defaultCCs=mailSender_defaultCCs",
		 "defaultBCCs=mailSender_defaultBCCs",
		 "port=mailSender_port",
		 "bindAddress=mailSender_bindAddress",
		 "STARTTLS=mailSender_STARTTLS",
		 "smtps=mailSender_smtps",
		 "ssl=mailSender_ssl",
		 "timeout=mailSender_timeout",
		 "serverIDCheck=mailSender_serverIDCheck",
		 "userName=mailSender_userName",
		 "password=mailSender_password",
	};
    private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
		Activator.setupServerConfig,
		propertyNames);
		
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr container) {
		// One shared instance; the container is not consulted.
		return editProperties;
	}

}
