// Stand-in for the runtime library type com.galvedor.server.oauth.OAuthEngine (no registry serves it).
package com.galvedor.server.oauth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * PLAIN STAND-IN for OAuth 2.0 sign-in: there is no identity provider in this installation, so
 * every sign-in is refused. The callback path is "/oauth2/callback" under the server's external
 * URL; a request to it is answered 403.
 */
public class OAuthEngine {
	private static final String CALLBACK_PATH = "/oauth2/callback";
	private static OAuthEngine current;
	private final String externalServerURL;

	private OAuthEngine(String externalServerURL) {
		this.externalServerURL = externalServerURL;
	}

	/** Makes the engine for the server's external URL, e.g. "http://localhost:8080". */
	public static synchronized OAuthEngine initializeNewInstance(String externalServerURL) {
		return current = new OAuthEngine(externalServerURL);
	}

	public static synchronized OAuthEngine getCurrentInstance() {
		return current;
	}

	/** @return true if the path is the sign-in callback of the current engine */
	public static boolean isAuthenticationCallbackURL(String target) {
		return getCurrentInstance() != null && target != null
				&& (target.equals(CALLBACK_PATH) || target.startsWith(CALLBACK_PATH + "/"));
	}

	/** Refuses the sign-in: answers 403. */
	public void processAuthenticationCallbackURL(String target, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.sendError(403, "OAuth sign-in is refused: no identity provider is configured for " + externalServerURL);
	}
}
