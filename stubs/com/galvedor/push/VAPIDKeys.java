// Stand-in for the runtime library type com.galvedor.push.VAPIDKeys (no registry serves it).
package com.galvedor.push;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * VAPID (RFC 8292) key pairs for Web Push: EC P-256 keys made with the JDK.
 */
public class VAPIDKeys {
	/**
	 * @return the public key (65-byte uncompressed point) first and the private key (32-byte
	 *         scalar) second, both Base64url without padding
	 */
	public static String[] generateKeys() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
			kpg.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair kp = kpg.generateKeyPair();
			ECPublicKey pub = (ECPublicKey)kp.getPublic();
			ECPrivateKey priv = (ECPrivateKey)kp.getPrivate();
			byte[] point = new byte[65];
			point[0] = 4;
			copyUnsigned(pub.getW().getAffineX(), point, 1);
			copyUnsigned(pub.getW().getAffineY(), point, 33);
			byte[] scalar = new byte[32];
			copyUnsigned(priv.getS(), scalar, 0);
			Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
			return new String[] { enc.encodeToString(point), enc.encodeToString(scalar) };
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("EC P-256 key generation is not available", e);
		}
	}

	/** Writes the value as 32 big-endian bytes at the offset. */
	private static void copyUnsigned(BigInteger value, byte[] dest, int offset) {
		byte[] b = value.toByteArray();
		int start = b.length > 32 ? b.length - 32 : 0;
		int len = b.length - start;
		System.arraycopy(b, start, dest, offset + 32 - len, len);
	}
}
