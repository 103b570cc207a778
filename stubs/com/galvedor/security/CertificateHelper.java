// Stand-in for the runtime library type com.galvedor.security.CertificateHelper (no registry serves it).
package com.galvedor.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate helpers on the JDK's certificate API.
 */
public class CertificateHelper {
	/**
	 * Builds a distinguished name. Empty or null parts are left out.
	 *
	 * @param cn common name
	 * @param ou organization unit
	 * @param o organization
	 * @param l locality (city)
	 * @param st state or province
	 * @param c two-letter country code
	 */
	public static X500Principal createX500Principal(String cn, String ou, String o, String l, String st, String c) {
		ArrayList<String> rdns = new ArrayList<>();
		add(rdns, "CN", cn);
		add(rdns, "OU", ou);
		add(rdns, "O", o);
		add(rdns, "L", l);
		add(rdns, "ST", st);
		add(rdns, "C", c);
		if (rdns.isEmpty())
			throw new IllegalArgumentException("The distinguished name is empty");
		return new X500Principal(String.join(", ", rdns));
	}

	private static void add(ArrayList<String> rdns, String type, String value) {
		if (value == null || value.trim().isEmpty())
			return;
		StringBuilder sb = new StringBuilder(type).append('=');
		String v = value.trim();
		for (int i = 0; i < v.length(); i++) {
			char ch = v.charAt(i);
			if (",+\"\\<>;=#".indexOf(ch) >= 0)
				sb.append('\\');
			sb.append(ch);
		}
		rdns.add(sb.toString());
	}

	/**
	 * Loads an X.509 certificate from a DER or PEM file.
	 */
	public static X509Certificate loadCertificate(String path) throws IOException, java.security.cert.CertificateException {
		try (InputStream in = new FileInputStream(path)) {
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
