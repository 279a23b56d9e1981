/*
 * Builds an HttpClient scheme registry that maps "http" to plain sockets on port 80 and "https" to
 * a TLS socket factory on port 443. createSchemeRegistry loads an empty key store, wraps it in the
 * inner factory and sets browser-compatible host name checking. The factory then builds each TLS
 * socket from its own context and checks the host name before handing the socket back.
 */
package com.dravotec.loginlibrary.utils;

import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SchemeRegistryProvider {

	public SchemeRegistry createSchemeRegistry() {
		SSLSocketFactory sslSocketFactory = null;
	        
		try {

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A null stream and password produce an empty key store, which is only handed to the
			// superclass constructor.
			trustStore.load(null, null);

			sslSocketFactory = new VerifyingSocketFactory(trustStore);
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		SchemeRegistry registry = new SchemeRegistry();

		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sslSocketFactory, 443));
		
		return registry;
	}

	public class VerifyingSocketFactory extends SSLSocketFactory{

		/**
		 * Created during construction, so a missing TLS provider surfaces as the
		 * NoSuchAlgorithmException the constructor declares.
		 */
		private SSLContext sslContext = SSLContext.getInstance("TLS");

		public VerifyingSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// uses the platform's default trust managers
			sslContext.init(null, null, null);
		}



		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException {
			// The connected socket is wrapped by this class's own context, not the superclass's.
			// The verifier set in createSchemeRegistry then throws an IOException on a host
			// mismatch, so no socket is returned.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// An unconnected socket from the same context as the layered sockets above.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
