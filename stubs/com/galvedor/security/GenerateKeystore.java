// Stand-in for the runtime library type com.galvedor.security.GenerateKeystore (no registry serves it).
package com.galvedor.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * Makes PKCS#12 key stores holding an RSA key and a self-signed X.509 v3 certificate. The
 * certificate is DER-encoded here and signed with the JDK's Signature (SHA256withRSA), then read
 * back with the JDK's CertificateFactory.
 */
public class GenerateKeystore {
	private static final Pattern CN = Pattern.compile("(?:^|,)\\s*CN=([^,]+)");

	/**
	 * A key store with a 2048-bit RSA key and a self-signed certificate valid for 10 years. When the
	 * common name is a host name, the certificate names it as DNS subject alternative name.
	 */
	public static KeyStore generateSelfSignedX509Certificate(X500Principal principal, String alias, char[] password)
			throws GeneralSecurityException, java.io.IOException {
		return generateSelfSignedX509Certificate(principal, alias, password, 3650);
	}

	/**
	 * As {@link #generateSelfSignedX509Certificate(X500Principal, String, char[])}, valid for the
	 * given number of days.
	 */
	public static KeyStore generateSelfSignedX509Certificate(X500Principal principal, String alias, char[] password, int validityDays)
			throws GeneralSecurityException, java.io.IOException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048, new SecureRandom());
		KeyPair kp = kpg.generateKeyPair();

		byte[] sigAlg = seq(oid("1.2.840.113549.1.1.11"), new byte[] { 5, 0 }); // sha256WithRSAEncryption, NULL
		byte[] name = principal.getEncoded();
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
		byte[] validity = seq(time(now.minusMinutes(5)), time(now.plusDays(validityDays)));
		byte[] serial = new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray();

		ByteArrayOutputStream ext = new ByteArrayOutputStream();
		// keyUsage (critical): digitalSignature, keyEncipherment
		ext.writeBytes(seq(oid("2.5.29.15"), new byte[] { 1, 1, (byte)0xff }, tlv(0x04, tlv(0x03, new byte[] { 5, (byte)0xa0 }))));
		// extendedKeyUsage: serverAuth, clientAuth, codeSigning
		ext.writeBytes(seq(oid("2.5.29.37"), tlv(0x04, seq(oid("1.3.6.1.5.5.7.3.1"), oid("1.3.6.1.5.5.7.3.2"), oid("1.3.6.1.5.5.7.3.3")))));
		Matcher m = CN.matcher(principal.getName(X500Principal.RFC2253));
		if (m.find()) {
			String cn = m.group(1).trim();
			if (cn.matches("(\\*\\.)?[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*"))
				ext.writeBytes(seq(oid("2.5.29.17"), tlv(0x04, seq(tlv(0x82, cn.getBytes(java.nio.charset.StandardCharsets.US_ASCII))))));
		}

		byte[] tbs = seq(
				tlv(0xa0, tlv(0x02, new byte[] { 2 })), // version v3
				tlv(0x02, serial),
				sigAlg,
				name,
				validity,
				name,
				kp.getPublic().getEncoded(),
				tlv(0xa3, seq(ext.toByteArray())));

		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(kp.getPrivate());
		sig.update(tbs);
		byte[] signature = sig.sign();
		byte[] bits = new byte[signature.length + 1];
		System.arraycopy(signature, 0, bits, 1, signature.length);
		byte[] der = seq(tbs, sigAlg, tlv(0x03, bits));

		X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		cert.verify(kp.getPublic());

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(alias, kp.getPrivate(), password, new Certificate[] { cert });
		return ks;
	}

	private static byte[] time(ZonedDateTime t) {
		// UTCTime up to 2049, GeneralizedTime after (RFC 5280, 4.1.2.5)
		if (t.getYear() < 2050)
			return tlv(0x17, t.format(DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'")).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		return tlv(0x18, t.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'")).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
	}

	private static byte[] oid(String dotted) {
		String[] p = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
		for (int i = 2; i < p.length; i++) {
			long v = Long.parseLong(p[i]);
			int n = 0;
			byte[] tmp = new byte[10];
			do {
				tmp[n++] = (byte)(v & 0x7f);
				v >>>= 7;
			} while (v != 0);
			for (int j = n - 1; j >= 0; j--)
				out.write(tmp[j] | (j > 0 ? 0x80 : 0));
		}
		return tlv(0x06, out.toByteArray());
	}

	private static byte[] seq(byte[]... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] item : items)
			out.writeBytes(item);
		return tlv(0x30, out.toByteArray());
	}

	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
		out.write(tag);
		int len = value.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(len >>> (8 * i));
		}
		out.writeBytes(value);
		return out.toByteArray();
	}
}
