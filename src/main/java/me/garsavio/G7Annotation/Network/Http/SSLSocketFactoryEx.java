/*
 * Builds a TLS context whose trust manager accepts the certificate chains that the given key store
 * vouches for. It then hands out that context's socket factory.
 */
package me.garsavio.G7Annotation.Network.Http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A TLS socket factory that trusts the certificates of the given key store.
 */
public class SSLSocketFactoryEx {
	private final SSLContext mContext;

	public SSLSocketFactoryEx(KeyStore trustStore) throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store makes the factory fall back to the platform's default trusted
		// certificates.
		tmf.init(trustStore);
		mContext = SSLContext.getInstance("TLS");
		// With no key managers, no client certificate is sent. A null SecureRandom selects the
		// default one.
		mContext.init(null, tmf.getTrustManagers(), null);
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return mContext.getSocketFactory();
	}
}
