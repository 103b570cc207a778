// Stand-in for the runtime library type com.galvedor.server.prop.WebServerPortConfig (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.acme.LetsEncryptDomain;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A port of the web server: "port", "protocol" (0 HTTP, 1 HTTPS), "bindAddress", the external
 * host name and port, the domain names it serves ("domainNames", comma-separated), the Let's
 * Encrypt domains among them ("letsEncryptDomain") and its identity ("idPKCS12", "idPassword").
 */
public class WebServerPortConfig extends PropCnr {

	public WebServerPortConfig() {
		super();
	}

	public WebServerPortConfig(Atom atom) {
		super(atom);
	}

	public int getPort() {
		return getInt("port", 0);
	}

	/** 0 for HTTP, 1 for HTTPS. */
	public int getProtocol() {
		return getInt("protocol", 0);
	}

	/** @return the bind address, or null for all addresses */
	public String getBindAddress() {
		String s = getString("bindAddress", "").trim();
		return s.isEmpty() ? null : s;
	}

	/** @return the password of the identity key store, or null if not set */
	public String getKeyStorePassword() {
		String s = getString("idPassword", "");
		return s.isEmpty() ? null : s;
	}

	/** The port as shown in lists, e.g. "HTTPS 8443" or "HTTP 192.168.1.2:8080". */
	public String getPortDescription() {
		String bind = getBindAddress();
		return (getProtocol() == 1 ? "HTTPS " : "HTTP ") + (bind != null ? bind + ":" : "") + getPort();
	}

	/** The domain names served ("domainNames"), a new modifiable set. */
	public Set<String> getDomainNamesSet() {
		return splitNames(getString("domainNames", ""));
	}

	/** The Let's Encrypt domain names ("letsEncryptDomain"), a new modifiable set. */
	public Set<String> getLetsEncryptDomainNamesSet() {
		return splitNames(getString("letsEncryptDomain", ""));
	}

	private static Set<String> splitNames(String value) {
		LinkedHashSet<String> set = new LinkedHashSet<>();
		for (String s : value.split(",")) {
			s = s.trim();
			if (!s.isEmpty())
				set.add(s);
		}
		return set;
	}

	/**
	 * @return the Let's Encrypt domain entry named domain among the server settings holding this
	 *         port, or null
	 */
	public LetsEncryptDomain getLetsEncryptDomain(String domain) {
		PropCnr settings = getParent();
		if (settings == null)
			return null;
		for (LetsEncryptDomain le : settings.getProps(LetsEncryptDomain.class)) {
			if (le.getPropName().equals(domain))
				return le;
		}
		return null;
	}

	@Override
	public WebServerPortConfig clone() {
		try {
			return (WebServerPortConfig)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
