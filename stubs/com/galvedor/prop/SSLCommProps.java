// Stand-in for the runtime library type com.galvedor.prop.SSLCommProps (no registry serves it).
package com.galvedor.prop;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.galvedor.comm.ICertificateUI;

/**
 * The SSL settings of a connection: strong ciphers only, server authentication against the
 * certificates kept here (or any server), asking the user about an unknown server certificate
 * through a callback, and a client certificate (a PKCS#12 identity, with its password when saved).
 */
public class SSLCommProps extends PropCnr {

	static final String STRONG = "strongCipher";
	static final String SERVER_AUTH = "serverAuth";
	static final String SERVER_AUTH_CALLBACK = "serverAuthCallback";
	static final String SERVER_AUTH_DEPLOY = "serverAuthDeployInfo";
	static final String SERVER_CERTS = "serverCerts";
	static final String CLIENT_CERT = "clientCert";
	static final String CLIENT_CERT_PASSWORD = "clientCertPassword";

	private static final String[] STRONG_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

	/** Server certificates decoded, shared by the engines created; dropped by resetServerCertificates. */
	private static volatile X509Certificate[] cachedServerCertificates;
	private static volatile String cachedServerCertificatesSource;

	private transient ICertificateUI callback;
	private transient char[] clientPassword;

	public SSLCommProps() {
		super();
	}

	public SSLCommProps(Atom atom) {
		super(atom);
	}

	public boolean getStrongCipher() {
		return getBool(STRONG, true);
	}

	public void setStrongCipher(boolean strong) {
		setBool(STRONG, strong);
	}

	/**
	 * @return true when the server must present a certificate kept here (false: any server is accepted).
	 */
	public boolean getServerAuthentication() {
		return getBool(SERVER_AUTH, false);
	}

	public void setServerAuthentication(boolean on) {
		setBool(SERVER_AUTH, on);
	}

	/**
	 * @return true when the user is asked about a server certificate not kept here.
	 */
	public boolean getServerAuthenticationCallback() {
		return getBool(SERVER_AUTH_CALLBACK, false);
	}

	public void setServerAuthenticationCallback(boolean on) {
		setBool(SERVER_AUTH_CALLBACK, on);
	}

	/**
	 * @return true when the server certificates are deployed with the application.
	 */
	public boolean getServerAuthenticationDeploymentInfo() {
		return getBool(SERVER_AUTH_DEPLOY, false);
	}

	public void setServerAuthenticationDeploymentInfo(boolean on) {
		setBool(SERVER_AUTH_DEPLOY, on);
	}

	/**
	 * @return the server certificates kept, or null when none.
	 */
	public X509Certificate[] getServerAuthenticationCertificates() throws CertificateException {
		StringArrayProp p = getProp(SERVER_CERTS, StringArrayProp.class);
		if (p == null || p.size() == 0) {
			return null;
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		ArrayList<X509Certificate> list = new ArrayList<>();
		for (String s : p.getArrayList()) {
			list.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(s))));
		}
		return list.toArray(new X509Certificate[list.size()]);
	}

	/**
	 * Keeps the server certificates (null: none).
	 */
	public void setServerAuthenticationCertificates(X509Certificate[] certs) throws CertificateException, PropException {
		ArrayList<String> list = new ArrayList<>();
		if (certs != null) {
			for (X509Certificate c : certs) {
				list.add(Base64.getEncoder().encodeToString(c.getEncoded()));
			}
		}
		StringArrayProp p = getProp(SERVER_CERTS, StringArrayProp.class);
		if (p == null) {
			if (!list.isEmpty()) {
				addProp(new StringArrayProp(Atom.get(SERVER_CERTS), list));
			}
		}
		else if (list.isEmpty()) {
			removeProp(p);
		}
		else {
			p.setPropValue(list);
		}
	}

	/**
	 * Drops the server certificates decoded for the engines, so that the next engine reads them again.
	 */
	public static void resetServerCertificates() {
		cachedServerCertificates = null;
		cachedServerCertificatesSource = null;
	}

	/**
	 * Sets the client certificate from a PKCS#12 file (null path: removes it).
	 *
	 * @param save true to keep the password in the settings.
	 */
	public void setClientCertificate(String path, char[] password, boolean save) throws UnrecoverableKeyException,
		IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, PropException {
		if (path == null) {
			removeProp2(Atom.get(CLIENT_CERT));
			removeProp2(Atom.get(CLIENT_CERT_PASSWORD));
			clientPassword = null;
			return;
		}
		byte[] data = Files.readAllBytes(Path.of(path));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(data), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		PKCS12IdentityProp id = getProp(CLIENT_CERT, PKCS12IdentityProp.class);
		if (id == null) {
			id = new PKCS12IdentityProp(Atom.get(CLIENT_CERT));
			addProp(id);
		}
		try {
			id.setKeyStore(ks, password != null ? password : new char[0], describe(ks, path));
		}
		catch (java.security.GeneralSecurityException e) {
			throw new KeyStoreException(e.getMessage(), e);
		}
		clientPassword = password != null ? password.clone() : null;
		if (save && password != null) {
			setString(CLIENT_CERT_PASSWORD, new String(password));
		}
		else {
			removeProp2(Atom.get(CLIENT_CERT_PASSWORD));
		}
	}

	private static String describe(KeyStore ks, String path) throws KeyStoreException {
		for (java.util.Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
			java.security.cert.Certificate c = ks.getCertificate(e.nextElement());
			if (c instanceof X509Certificate x) {
				return x.getSubjectX500Principal().getName();
			}
		}
		return Path.of(path).getFileName().toString();
	}

	/**
	 * @return the description of the client certificate, or null when none is set.
	 */
	public String getClientCertificateDescription() {
		PKCS12IdentityProp id = getProp(CLIENT_CERT, PKCS12IdentityProp.class);
		return id != null && id.getByteArray() != null ? id.getIdentityDescription() : null;
	}

	/**
	 * Sets what asks the user about certificates (null: no one).
	 */
	public void setCallback(ICertificateUI callback) {
		this.callback = callback;
	}

	/**
	 * Creates the SSL engine of a client connection with these settings.
	 *
	 * @param purpose what the connection is for (shown when the user is asked).
	 */
	public SSLEngine createClientSSLEngine(String purpose) throws PropException, UnrecoverableKeyException,
		KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException,
		IOException {
		KeyManager[] kms = null;
		PKCS12IdentityProp id = getProp(CLIENT_CERT, PKCS12IdentityProp.class);
		if (id != null && id.getByteArray() != null) {
			char[] pwd = clientPassword;
			if (pwd == null) {
				String saved = getString(CLIENT_CERT_PASSWORD);
				pwd = saved != null ? saved.toCharArray() : null;
			}
			if (pwd == null && callback != null) {
				pwd = callback.getCertificatePassword("Client Certificate", id.getIdentityDescription());
			}
			KeyStore ks;
			try {
				ks = id.getKeyStore(pwd);
			}
			catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
				throw e;
			}
			catch (java.security.GeneralSecurityException e) {
				throw new KeyStoreException(e.getMessage(), e);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pwd);
			kms = kmf.getKeyManagers();
		}
		TrustManager[] tms = { new Trust(purpose) };
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kms, tms, new SecureRandom());
		SSLEngine engine = ctx.createSSLEngine();
		engine.setUseClientMode(true);
		if (getStrongCipher()) {
			engine.setEnabledProtocols(STRONG_PROTOCOLS);
		}
		return engine;
	}

	private X509Certificate[] serverCertificates() throws CertificateException {
		StringArrayProp p = getProp(SERVER_CERTS, StringArrayProp.class);
		String source = p != null ? String.valueOf(p.getArrayList()) : "";
		X509Certificate[] certs = cachedServerCertificates;
		if (certs == null || !source.equals(cachedServerCertificatesSource)) {
			certs = getServerAuthenticationCertificates();
			if (certs == null) {
				certs = new X509Certificate[0];
			}
			cachedServerCertificates = certs;
			cachedServerCertificatesSource = source;
		}
		return certs;
	}

	/**
	 * Accepts a server: any when server authentication is off, otherwise one whose certificate is kept
	 * here or trusted by the JVM, or one the user accepts through the callback.
	 */
	private final class Trust implements X509TrustManager {

		private final String purpose;

		Trust(String purpose) {
			this.purpose = purpose;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("Client certificates are not checked here");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (chain == null || chain.length == 0) {
				throw new CertificateException("The server presented no certificate");
			}
			ICertificateUI ui = callback;
			if (!getServerAuthentication()) {
				if (ui != null) {
					ui.isServerCertificateAccepted(purpose, null, chain[0]);
				}
				return;
			}
			for (X509Certificate kept : serverCertificates()) {
				if (kept.equals(chain[0])) {
					return;
				}
			}
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager x) {
						x.checkServerTrusted(chain, authType);
						return;
					}
				}
			}
			catch (CertificateException e) {
				if (getServerAuthenticationCallback() && ui != null
					&& ui.isServerCertificateAccepted(purpose, e.getMessage(), chain[0])) {
					return;
				}
				throw e;
			}
			catch (NoSuchAlgorithmException | KeyStoreException e) {
				throw new CertificateException(e.getMessage(), e);
			}
			throw new CertificateException("The server certificate is not trusted");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public SSLCommProps clone() {
		try {
			SSLCommProps c = (SSLCommProps) super.clone();
			c.callback = null;
			c.clientPassword = clientPassword != null ? clientPassword.clone() : null;
			return c;
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
