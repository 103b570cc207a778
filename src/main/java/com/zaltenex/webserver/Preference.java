package com.zaltenex.webserver;

import com.zaltenex.Activator;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Settings of the internal web server, kept in the plug-in's preference store under "webserver.*".
 */
public class Preference {

	private static final String PREFIX = "webserver.";

	/**
	 * Created on first use under getInstance's lock. The fields are read from the store only once,
	 * so later store changes do not reach them.
	 */
	private static Preference instance;

	/** HTTP port of the internal web server; 0 takes any free port. */
	public int port;
	/** HTTPS port of the internal web server; 0 for none. */
	public int securePort;
	/** Address the web server binds to. */
	public String bindAddress;
	/** PKCS#12 key store of the HTTPS connector, or empty for none. */
	public String keyStore;
	/** Password of the key store. */
	public String password;

	/** Transaction cache of a websocket session: number of entries, and minimum and maximum size. */
	public int cacheCount;
	public int cacheMin;
	public int cacheMax;
	/** Traces every transaction of the websocket sessions. */
	public boolean doVerboseTrace;

	public static synchronized Preference getInstance() {
		if (instance == null) {
			instance = new Preference();
		}
		return instance;
	}

	private Preference() {
		IPreferenceStore store = getStore();
		// Without a running plug-in there is no store; the same defaults are then set directly and
		// nothing is kept.
		if (store != null) {
			// The defaults are registered before the get calls, which return them for keys never
			// set.
			store.setDefault(PREFIX + "port", 2800);
			store.setDefault(PREFIX + "securePort", 0);
			store.setDefault(PREFIX + "bindAddress", "localhost");
			store.setDefault(PREFIX + "keyStore", "");
			store.setDefault(PREFIX + "password", "");
			store.setDefault(PREFIX + "cacheCount", 32);
			store.setDefault(PREFIX + "cacheMin", 1024);
			store.setDefault(PREFIX + "cacheMax", 65536);
			store.setDefault(PREFIX + "doVerboseTrace", false);
			port = store.getInt(PREFIX + "port");
			securePort = store.getInt(PREFIX + "securePort");
			bindAddress = store.getString(PREFIX + "bindAddress");
			keyStore = store.getString(PREFIX + "keyStore");
			password = store.getString(PREFIX + "password");
			cacheCount = store.getInt(PREFIX + "cacheCount");
			cacheMin = store.getInt(PREFIX + "cacheMin");
			cacheMax = store.getInt(PREFIX + "cacheMax");
			doVerboseTrace = store.getBoolean(PREFIX + "doVerboseTrace");
		} else {
			// securePort and doVerboseTrace keep Java's 0 and false, which match the store
			// defaults.
			port = 2800;
			bindAddress = "localhost";
			keyStore = "";
			password = "";
			cacheCount = 32;
			cacheMin = 1024;
			cacheMax = 65536;
		}
	}

	private static IPreferenceStore getStore() {
		Activator activator = Activator.getInstance();
		return activator != null ? activator.getPreferenceStore() : null;
	}

	/** Writes the settings to the preference store. */
	public void saveToStore() {
		IPreferenceStore store = getStore();
		// Nothing is written while the plug-in is not running.
		if (store == null) {
			return;
		}
		store.setValue(PREFIX + "port", port);
		store.setValue(PREFIX + "securePort", securePort);
		// A null string is stored as empty, which a later start reads back as no address, key
		// store or password.
		store.setValue(PREFIX + "bindAddress", bindAddress != null ? bindAddress : "");
		store.setValue(PREFIX + "keyStore", keyStore != null ? keyStore : "");
		store.setValue(PREFIX + "password", password != null ? password : "");
		store.setValue(PREFIX + "cacheCount", cacheCount);
		store.setValue(PREFIX + "cacheMin", cacheMin);
		store.setValue(PREFIX + "cacheMax", cacheMax);
		store.setValue(PREFIX + "doVerboseTrace", doVerboseTrace);
	}
}
