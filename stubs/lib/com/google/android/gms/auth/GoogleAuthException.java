/*
 * Stand-in for a Google Play services class (sign-in), which no registry serves: only what the
 * Drive client's GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
