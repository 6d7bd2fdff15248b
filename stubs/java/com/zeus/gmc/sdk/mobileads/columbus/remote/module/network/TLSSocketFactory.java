/*
 * Stand-in for the maker's socket factory of this name, a library class that cannot be had. It
 * wraps the default SSLContext's socket factory and enables TLSv1.2 (with the protocols already
 * enabled) on every socket it makes; callers use it below API 22 only.
 */
package com.zeus.gmc.sdk.mobileads.columbus.remote.module.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    private TLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * A factory over the default SSLContext, or null when it cannot be had.
     */
    public static TLSSocketFactory create() {
        try {
            return new TLSSocketFactory(SSLContext.getDefault().getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            Set<String> protocols = new LinkedHashSet<>(Arrays.asList(ssl.getEnabledProtocols()));
            protocols.add("TLSv1.2");
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
