package com.inet.setuplauncher;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain. The launcher only talks to its own local server, which
 * often runs with a self-signed certificate, so the certificate is not checked while waiting for it to start.
 */
class TrustAllTrustManager implements X509TrustManager {

	/**
	 * Creates a socket factory that trusts every server certificate.
	 * 
	 * @return the socket factory of an SSL context initialised with this trust manager
	 * @throws GeneralSecurityException
	 *                                  if no SSL context is available
	 */
	static SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException {
		// "TLS" leaves the exact protocol version to what the provider and the server negotiate.
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers means no client certificate is offered, and a null random source makes
		// the context use its default.
		context.init(null, new TrustManager[] { new TrustAllTrustManager() }, null);
		return context.getSocketFactory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// trust all
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// trust all
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array offers a server no list of issuers for client authentication.
		return new X509Certificate[0];
	}
}
