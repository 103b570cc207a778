// Stand-in for the runtime library type com.galvedor.passwordpolicy.PasswordPolicy (no registry serves it).
package com.galvedor.passwordpolicy;

import java.util.HashSet;

/**
 * Checks passwords against a policy: a minimum length, the kinds of characters that must be
 * present and, with entropy checking, a minimum estimated entropy in bits.
 */
public class PasswordPolicy {
	private final int minLength;
	private final int minCharacterClasses;
	private final double minEntropyBits;

	private PasswordPolicy(int minLength, int minCharacterClasses, double minEntropyBits) {
		this.minLength = minLength;
		this.minCharacterClasses = minCharacterClasses;
		this.minEntropyBits = minEntropyBits;
	}

	/** The policy for administrators: 10 characters, 3 kinds of characters, 50 bits of entropy. */
	public static PasswordPolicy createAdminPolicyWithAdvancedEntropyChecking() {
		return new PasswordPolicy(10, 3, 50);
	}

	/**
	 * @return null if the password is accepted, otherwise what is wrong with it
	 */
	public String check(String password) {
		if (password == null || password.length() < minLength)
			return "The password must be at least " + minLength + " characters long.";
		boolean lower = false, upper = false, digit = false, other = false;
		HashSet<Integer> distinct = new HashSet<>();
		for (int i = 0; i < password.length(); i = password.offsetByCodePoints(i, 1)) {
			int c = password.codePointAt(i);
			distinct.add(c);
			if (Character.isLowerCase(c))
				lower = true;
			else if (Character.isUpperCase(c))
				upper = true;
			else if (Character.isDigit(c))
				digit = true;
			else
				other = true;
		}
		int classes = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
		if (classes < minCharacterClasses)
			return "The password must contain at least " + minCharacterClasses
					+ " of: lower case letters, upper case letters, digits and other characters.";
		int pool = (lower ? 26 : 0) + (upper ? 26 : 0) + (digit ? 10 : 0) + (other ? 33 : 0);
		// Repeated characters add less: the entropy counts the distinct characters fully and the
		// repeats at one bit each.
		int length = password.codePointCount(0, password.length());
		double bits = distinct.size() * (Math.log(pool) / Math.log(2)) + (length - distinct.size());
		if (bits < minEntropyBits)
			return "The password is too easy to guess: use more different characters.";
		return null;
	}
}
