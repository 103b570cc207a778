// Stand-in for the runtime library type com.galvedor.comm.ICertificateUI (no registry serves it).
package com.galvedor.comm;

import java.security.cert.X509Certificate;

/**
 * The user interface asked for key store and certificate passwords and for accepting server
 * certificates.
 */
public interface ICertificateUI {
	/** The parent shell for dialogs. */
	Object getShell();

	char[] getStorePassword(String title, String alias);

	void showStoreMessage(String message);

	char[] getCertificatePassword(String title, String alias);

	void showCertificateMessage(String message);

	boolean isApplet();

	boolean isServerCertificateAccepted(String url, String message, X509Certificate certificate);
}
