/*
 * Part of the stand-in for the device SDK (see README, "Stand-ins in stubs/"): the TCP port a
 * NetworkConnector hands out through queryInterface.
 */
package com.obvovan.sdk.network;

import com.obvovan.sdk.common.socket.ISocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection to a port of a device. */
class StreamSocket implements ISocket {
    private static final int CONNECT_TIMEOUT = 10000;
    private final InetAddress address;
    private final int port;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    StreamSocket(InetAddress address, int port) throws IOException {
        this.address = address;
        this.port = port;
        this.socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    @Override
    public InetAddress getInetAddress() {
        return address;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setSoTimeout(int timeoutMillis) throws IOException {
        socket.setSoTimeout(timeoutMillis);
    }

    @Override
    public int getSoTimeout() throws IOException {
        return socket.getSoTimeout();
    }

    @Override
    public void send(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
        out.flush();
    }

    @Override
    public int receive(byte[] buf, int offset, int length) throws IOException {
        return in.read(buf, offset, length);
    }

    /** Ends the sending side, so the device sees the end of the job, then closes. */
    @Override
    public void close() throws IOException {
        try {
            socket.shutdownOutput();
        } catch (IOException ignored) {
            // already closed by the device
        }
        socket.close();
    }
}
