/*
 * Gives Apache HttpClient TLS sockets from one lazily built SSLContext whose trust manager is
 * FakeTrustManager. createSocket opens unconnected sockets, and createSocket with a socket layers
 * TLS over an existing connection. connectSocket binds the socket, connects it and applies the
 * timeouts from the HttpParams.
 */
package com.fennotor.android.display.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory for the trusted (pre-production) environments: it accepts whatever
 * certificate the server shows and checks no host name.
 */
@SuppressWarnings("deprecation")
public class FakeSocketFactory implements LayeredSocketFactory {

    private SSLContext sslContext;

    /**
     * Synchronized so that threads racing on the first call build one context. Any failure from
     * getInstance or init comes out as an IOException, which the socket methods can throw.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance("TLS");
                // Null key managers and a null SecureRandom leave those to the provider's
                // defaults.
                sslContext.init(null, new TrustManager[] { new FakeTrustManager() }, null);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
        // Binds only when a local address or port was asked for, and a negative port becomes 0, an
        // ephemeral port. For example, (null, -1) binds nothing, and (null, 5000) binds the
        // wildcard address on port 5000.
        if (localAddress != null || localPort > 0) {
            sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        // The connect timeout bounds the TCP connect, and the so timeout bounds later reads. A
        // value of 0 in either means waiting without limit.
        sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return true;
    }

    /**
     * Trusts every certificate.
     */
    private static class FakeTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
