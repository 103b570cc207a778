// Stand-in for the runtime library type com.galvedor.user.SigninResult (no registry serves it).
package com.galvedor.user;

/**
 * The outcome of a sign-in.
 */
public enum SigninResult {
	SUCCESS("Signed in"),
	SUCCESS_CHANGE_PASSWORD("Signed in, the password must be changed"),
	REFUSED("Sign in refused"),
	NOT_CONNECTED("Not connected to the sign in server");

	public final String englishMessage;

	SigninResult(String englishMessage) {
		this.englishMessage = englishMessage;
	}

	public boolean isSuccessful() {
		return this == SUCCESS || this == SUCCESS_CHANGE_PASSWORD;
	}
}
