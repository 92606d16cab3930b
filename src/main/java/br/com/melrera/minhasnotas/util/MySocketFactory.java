package br.com.melrera.minhasnotas.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory for the importers' HTTP clients. Android 4.1 to 4.4 support TLSv1.1 and
 * TLSv1.2 but leave them switched off, and the client only offers the versions enabled on the
 * socket, so portals that accept TLSv1.2 alone fail the handshake there. Every TLS socket made
 * here has all the TLS versions the platform supports enabled (SSLv3 stays off). Certificates are
 * still checked against the platform's default trust store.
 * <p>
 * The no-arg {@link #createSocket()} returns a plain, unconnected socket, so this factory can also
 * be passed to OkHttpClient.Builder.socketFactory: the client connects that socket and adds TLS
 * itself for https URLs, and plain http keeps working.
 */
public class MySocketFactory extends SSLSocketFactory {
    /**
     * The platform's default factory. The field name matters: OkHttp's
     * Builder.sslSocketFactory(SSLSocketFactory) looks for a field called "delegate" to reach the
     * trust manager of a wrapping factory.
     */
    private final SSLSocketFactory delegate;

    public MySocketFactory() {
        delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return new Socket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
