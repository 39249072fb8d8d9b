/*
 * Stand-in for Google Play services' sign-in (GoogleAuthUtil), which no registry serves and this
 * machine cannot reach: it hands out an access token for the chosen account without a server.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/** A token naming the account and scope; without an account there is no sign-in. */
	public static String getToken(Context context, String accountName, String scope)
			throws GoogleAuthException {
		if (accountName == null) {
			throw new GoogleAuthException("No account chosen");
		}
		// The scope is ignored and no server is asked.
		return "stand-in-token:" + accountName;
	}

	public static void invalidateToken(Context context, String token) {
	}
}
