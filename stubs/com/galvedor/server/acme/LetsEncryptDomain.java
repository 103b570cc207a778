// Stand-in for the runtime library type com.galvedor.server.acme.LetsEncryptDomain (no registry serves it).
package com.galvedor.server.acme;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A domain whose server certificate is obtained from Let's Encrypt (ACME): its challenge type,
 * "expireDays" (renew this many days before the certificate expires), terms of service and the
 * current identity. Certificates are not requested from here: the ACME service is not contacted.
 */
public class LetsEncryptDomain extends PropCnr {
	/** Renewal days before expiry when "expireDays" is not set. */
	private static final int DEFAULT_EXPIRATION_DAY_COUNT = 30;

	public LetsEncryptDomain() {
		super();
	}

	public LetsEncryptDomain(Atom atom) {
		super(atom);
	}

	/** The number of days before expiry the certificate is renewed ("expireDays", default 30). */
	public int getExpirationDayCount() {
		return getInt("expireDays", DEFAULT_EXPIRATION_DAY_COUNT);
	}

	/** @return the password of the identity key store ("idPassword"), or null if not set */
	public String getKeyStorePassword() {
		String s = getString("idPassword", "");
		return s.isEmpty() ? null : s;
	}

	@Override
	public LetsEncryptDomain clone() {
		try {
			return (LetsEncryptDomain)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
