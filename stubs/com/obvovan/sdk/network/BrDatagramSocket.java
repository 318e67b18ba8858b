/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network;

import com.obvovan.sdk.common.socket.ISocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * UDP socket connected to one device address and port.
 */
public class BrDatagramSocket implements ISocket {
    private final DatagramSocket socket;

    public BrDatagramSocket(InetAddress address, int port) throws SocketException {
        socket = new DatagramSocket();
        socket.connect(address, port);
    }

    @Override
    public void write(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return packet.getLength();
    }

    @Override
    public void setSoTimeout(int timeoutMs) throws SocketException {
        socket.setSoTimeout(timeoutMs);
    }

    @Override
    public void close() {
        socket.close();
    }
}
