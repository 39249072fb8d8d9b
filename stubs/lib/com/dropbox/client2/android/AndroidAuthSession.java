/*
 * Stand-in for the Android half of the Dropbox SDK 1.5.3 (AndroidAuthSession), which no registry
 * serves. The real one signs in through Dropbox's web page; this one completes the sign-in at
 * once, so that authenticationSuccessful and finishAuthentication then give an access-token pair.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession extends AbstractSession {

	private AccessTokenPair signedIn;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	public void startAuthentication(Context context) {
		signedIn = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public boolean authenticationSuccessful() {
		return signedIn != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (signedIn == null) {
			throw new IllegalStateException("Sign-in was not started or did not succeed");
		}
		setAccessTokenPair(signedIn);
		signedIn = null;
	}
}
