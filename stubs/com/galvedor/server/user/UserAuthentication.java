// Stand-in for the runtime library type com.galvedor.server.user.UserAuthentication (no registry serves it).
package com.galvedor.server.user;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Makes password hashes: PBKDF2 with HMAC-SHA256 over the password, salted with random bytes and the user name.
 */
public class UserAuthentication {
	private static final int ITERATIONS = 210000;
	private static UserAuthentication instance;
	private final SecureRandom random = new SecureRandom();

	public static synchronized UserAuthentication getInstance() {
		if (instance == null)
			instance = new UserAuthentication();
		return instance;
	}

	/**
	 * @return "pbkdf2-sha256$iterations$salt$hash", salt and hash in Base64
	 */
	public String createNewPasswordHash(String userName, String password) {
		byte[] random16 = new byte[16];
		random.nextBytes(random16);
		byte[] user = (userName == null ? "" : userName.toLowerCase()).getBytes(StandardCharsets.UTF_8);
		byte[] salt = new byte[random16.length + user.length];
		System.arraycopy(random16, 0, salt, 0, random16.length);
		System.arraycopy(user, 0, salt, random16.length, user.length);
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			spec.clearPassword();
			Base64.Encoder b64 = Base64.getEncoder();
			return "pbkdf2-sha256$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(hash);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
		}
	}
}
