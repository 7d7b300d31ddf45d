/*
 * Supplies Apache HttpClient with TLS sockets that trust only the certificates accepted by trust
 * managers built from the given key store. Layered sockets are checked against the host name
 * through the parent's hostname verifier before they are returned.
 */
package com.bradavan.net;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PSSLSocketFactory extends SSLSocketFactory {

	/**
	 * This field is initialised after the super call and before the constructor body, so init
	 * below works on an existing context.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

    public PSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);

        // Passing null key managers means no client certificate is offered, and passing a null
        // SecureRandom uses the default source.
        this.sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
    	SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    	// The verifier throws if the server certificate does not match the host, so a mismatched
    	// socket is never returned.
    	getHostnameVerifier().verify(host, sslSocket);
    	return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
    	// The new socket is unconnected, and no host-name check is done at this point.
    	return this.sslContext.getSocketFactory().createSocket();
    }
}
