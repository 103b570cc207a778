// Stand-in for the runtime library type com.galvedor.prop.PKCS12IdentityProp (no registry serves it).
package com.galvedor.prop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

/**
 * An identity (private key and certificate chain) kept as the bytes of a PKCS#12 key store, with a
 * description of it for the user.
 */
public class PKCS12IdentityProp extends GProp<byte[]> {

	private String description;

	public PKCS12IdentityProp() {
		super();
	}

	public PKCS12IdentityProp(Atom atom) {
		super(atom);
	}

	public PKCS12IdentityProp(Atom atom, byte[] value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { byte[].class };
	}

	/**
	 * @return the key store bytes, or null.
	 */
	public byte[] getByteArray() {
		return getPropValue();
	}

	/**
	 * @return the description of the identity ("(None)" when there is no key store).
	 */
	public String getIdentityDescription() {
		if (getPropValue() == null) {
			return "(None)";
		}
		return description != null ? description : "PKCS#12 identity";
	}

	/**
	 * Opens the key store.
	 */
	public KeyStore getKeyStore(char[] password) throws IOException, GeneralSecurityException {
		byte[] data = getPropValue();
		if (data == null) {
			throw new IOException("No PKCS#12 identity is defined");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(data), password);
		return ks;
	}

	/**
	 * Sets the identity to a key store.
	 *
	 * @param description how the identity is shown to the user.
	 */
	public void setKeyStore(KeyStore keyStore, char[] password, String description)
		throws IOException, GeneralSecurityException, PropException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keyStore.store(out, password);
		this.description = description;
		setPropValue(out.toByteArray());
	}

	/**
	 * Sets the identity to the PKCS#12 file read (checked with its password).
	 */
	public void setIdentity(String fileName, char[] password) throws IOException, GeneralSecurityException, PropException {
		byte[] data = Files.readAllBytes(Path.of(fileName));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(data), password);
		this.description = Path.of(fileName).getFileName().toString();
		setPropValue(data);
	}

	@Override
	public PKCS12IdentityProp clone() {
		try {
			return (PKCS12IdentityProp) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The bytes in Base64, followed by a line with the description when there is one.
	 */
	@Override
	public String toElementString(byte[] v) {
		if (v == null) {
			return null;
		}
		String s = Base64.getEncoder().encodeToString(v);
		return description != null ? s + "\n" + description : s;
	}

	@Override
	public byte[] fromElementString(String s) {
		if (s == null) {
			return null;
		}
		int nl = s.indexOf('\n');
		description = nl >= 0 ? s.substring(nl + 1) : null;
		return Base64.getDecoder().decode((nl >= 0 ? s.substring(0, nl) : s).trim());
	}

	@Override
	public Object equalsObj(GProp<?> other, int maxLevel) {
		Object d = super.equalsObj(other, maxLevel);
		return d != null || java.util.Objects.equals(description, ((PKCS12IdentityProp) other).description) ? d : this;
	}

	@Override
	protected String paramString(boolean full) {
		return getPropName() + (full ? "=" + getIdentityDescription() : "");
	}

}
