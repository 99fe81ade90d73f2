/*
 * Wraps an SSLSocketFactory taken from a TLS SSLContext of the Conscrypt provider, and passes each
 * cipher-suite query and socket creation it overrides to that delegate unchanged. The constructor
 * builds and initialises the context with the given key managers, trust managers and random
 * source, so every socket from one instance shares that setup. The object is ready to use as soon
 * as construction returns.
 */
package jp.co.norvemex.wispr.froyo.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TLSSocketFactory extends SSLSocketFactory {

    private final static String PROTOCOL = "TLS";
    /**
     * The provider is requested by name, so construction throws NoSuchProviderException when no
     * provider with this name is registered.
     */
    private final static String PROVIDER = "Conscrypt";

    /**
     * Each instance keeps its own delegate, made from the managers it was created with.
     */
    private SSLSocketFactory m_InternalSocketFactory = null;

    public TLSSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException {
        SSLContext ctx = SSLContext.getInstance(PROTOCOL, PROVIDER);
        // Null arrays or a null random here make the context use the platform defaults for that
        // part.
        ctx.init(keyManagers, trustManagers, random);
        // Fetched once. Every later call on this instance goes through this single delegate.
        m_InternalSocketFactory = ctx.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return m_InternalSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return m_InternalSocketFactory.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket. auto tells the delegate whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean auto) throws IOException {
        return m_InternalSocketFactory.createSocket(socket, host, port, auto);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return m_InternalSocketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return m_InternalSocketFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return m_InternalSocketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return m_InternalSocketFactory.createSocket(address, port, localAddress, localPort);
    }

}
