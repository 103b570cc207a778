// Stand-in for the runtime library type com.galvedor.prop.EnvProps (no registry serves it).
package com.galvedor.prop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.galvedor.LocaleInfo;

/**
 * The environment of a root: the client environment variables of the last browser connection
 * ({@link Atom#CLIENT}), the server environment ({@link Atom#SERVER}) and the locale ({@link Atom#LANG}),
 * plus values derived from them and cached (not saved).
 */
public class EnvProps extends PropCnr {

	/**
	 * The server environment: variables of the server, e.g. its system properties.
	 */
	public static class ServerEnv extends StringMapProp {

		public ServerEnv() {
			super();
		}

		public ServerEnv(Atom atom) {
			super(atom);
		}

		/**
		 * Puts the system properties of this Java VM into the variables (value event).
		 */
		public void addSystemProperties() throws PropException {
			java.util.LinkedHashMap<String, String> map = new java.util.LinkedHashMap<>(getHashMap());
			for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
				map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
			setPropValue(map);
		}

	}

	private ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

	public EnvProps() {
		super();
	}

	public EnvProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return the client environment variables (created when missing).
	 */
	public StringMapProp getClientEnv() {
		StringMapProp p = getProp(Atom.CLIENT, StringMapProp.class);
		if (p == null) {
			p = new StringMapProp(Atom.CLIENT, new java.util.LinkedHashMap<>());
			addProp2(p);
		}
		return p;
	}

	/**
	 * @return the server environment variables (created when missing).
	 */
	public ServerEnv getServerEnv() {
		ServerEnv p = getProp(Atom.SERVER, ServerEnv.class);
		if (p == null) {
			p = new ServerEnv(Atom.SERVER);
			addProp2(p);
		}
		return p;
	}

	/**
	 * Caches a value derived from the environment (null: drops it).
	 */
	public void setCachedValue(String key, Object value) {
		if (value == null) {
			cache.remove(key);
		}
		else {
			cache.put(key, value);
		}
	}

	/**
	 * @return the user agent of the client (the client variable "userAgent"), cached as "pua"; null when
	 *         unknown.
	 */
	public Object getParsedUserAgent() {
		Object pua = cache.get("pua");
		if (pua == null) {
			String ua = getClientEnv().getValue("userAgent");
			if (ua != null) {
				pua = ua;
				cache.put("pua", pua);
			}
		}
		return pua;
	}

	/**
	 * Sets the locale of the environment (its language tag is kept in {@link Atom#LANG}).
	 */
	public void setLocale(LocaleInfo locale) throws PropTypeException {
		String tag = locale != null ? locale.getLanguageCode() : null;
		GProp<?> p = getProp(Atom.LANG);
		if (p != null && !(p instanceof StringProp)) {
			throw new PropTypeException(p, "The locale property is not a text");
		}
		if (tag == null) {
			removeProp2(Atom.LANG);
			return;
		}
		setString(Atom.LANG, tag);
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public EnvProps clone() {
		try {
			EnvProps c = (EnvProps) super.clone();
			c.cache = new ConcurrentHashMap<>();
			return c;
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
