/*
 * Supplies the fixed set of properties the editor shows for server settings, in display order:
 * description, logging, database, web server, authentication, upload, timeout and string cache
 * entries. Every container gets the same shared PropCnrEditorProperties, whichever one is passed
 * in.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorServerSettings0 implements IPropCnrEditorProperties {

	static private final Object[]					propNames			= new Object[] {
			"$descr=server_descr",
			"$defaultConfigEnv",
			"$logFileName",
			"$maxLogFileSize",
			"$logLevel",
			"$logToConsole",
			"$logHistorySize",
			"$logCompress",

			"$dbAutoCreate",
			"$dbDirectory",
			"$dbHost",
			"$dbPort",
			"$dbAutoStart",

			"$extServerURL",
			Atom.ROOT,
			"$wsLogDir",
			"$wsLogTimeZone",
			"$wsLogRetainDays",
			"$redirCodeHttp",
			"$dirList",
			"$gzip",
			"$wsMaxThreads",
			"$wsMinThreads",
			"$wsReservedThreads",
			"$wsIdle",
			"$fileProviderRoot",
			"$realm",
			"$realmProperties",
			"$auth.basic",
			"$urlbox.io.apiKey",
			"$urlbox.io.maxCount",
			"$upload.allow",
			"$upload.maxSize",
			"$upload.dir",
			"$maxServerKeyAge",

			"$idleTimeout",
			"$dormantTimeout",
			"$heartBeatInterval",
			"$maxLocationHistory",

			"$defaultConfigEnv",
			"$cache.minLength",
			"$cache.maxLength",
			"$cache.count",
	};

	/**
	 * Built once from the Activator's setupServerConfig and the name list above, whose entries are
	 * plain strings, some with an = suffix, mixed with Atom constants such as Atom.ROOT.
	 */
	private static final PropCnrEditorProperties	editProperties		= new PropCnrEditorProperties(Activator.setupServerConfig, propNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return editProperties;
	}

}
