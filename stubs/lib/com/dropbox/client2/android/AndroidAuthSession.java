/*
 * Stand-in for the Android half of the Dropbox SDK 1.5.3 (AndroidAuthSession), which no registry
 * serves. The real one signs in through Dropbox's web page; this one completes the sign-in at
 * once, so that authenticationSuccessful and finishAuthentication then give an access-token pair.
 * When the system property dropbox.server names a Dropbox server (http://host:port), the SDK's
 * requests, which it always builds for https://...:443, are sent there instead.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

import java.io.IOException;
import java.net.URI;

import java.util.UUID;

/**
 * Holds a token pair that startAuthentication makes at once and finishAuthentication moves into
 * the session, and it sends this client's requests to the server that dropbox.server names.
 */
public class AndroidAuthSession extends AbstractSession {

	private AccessTokenPair signedIn;
	private HttpClient serverClient;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	public void startAuthentication(Context context) {
		// The SDK opens Dropbox's sign-in page and waits for its answer, whereas this makes random
		// UUID tokens at once and ignores context.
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

	@Override
	public synchronized HttpClient getHttpClient() {
		String server = System.getProperty("dropbox.server");
		if (server == null) {
			return super.getHttpClient();
		}
		if (serverClient == null) {
			URI uri = URI.create(server);
			final HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			serverClient = new DefaultHttpClient() {
				@Override
				protected RequestDirector createClientRequestDirector(HttpRequestExecutor requestExec,
						ClientConnectionManager conman, ConnectionReuseStrategy reustrat,
						ConnectionKeepAliveStrategy kastrat, HttpRoutePlanner rouplan, HttpProcessor httpProcessor,
						HttpRequestRetryHandler retryHandler, RedirectHandler redirectHandler,
						AuthenticationHandler targetAuthHandler, AuthenticationHandler proxyAuthHandler,
						UserTokenHandler stateHandler, HttpParams params) {
					final RequestDirector director = super.createClientRequestDirector(requestExec, conman,
							reustrat, kastrat, rouplan, httpProcessor, retryHandler, redirectHandler,
							targetAuthHandler, proxyAuthHandler, stateHandler, params);
					return new RequestDirector() {
						public HttpResponse execute(HttpHost host, HttpRequest request, HttpContext context)
								throws HttpException, IOException {
							return director.execute(target, request, context);
						}
					};
				}
			};
		}
		return serverClient;
	}
}
