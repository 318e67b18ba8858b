/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.socket.ISocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A UDP port of a device. Port 161 (SNMP) is taken from the setting sdk.snmp.port, so tests can
 * run the agent on a high port.
 */
public class BrDatagramSocket implements ISocket {
    private final InetAddress address;
    private final int port;
    private final DatagramSocket socket;

    public BrDatagramSocket(InetAddress address, int port) throws IOException {
        this.address = address;
        this.port = (port == 161) ? BrotherAndroidLib.getSnmpPort() : port;
        this.socket = new DatagramSocket();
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
        socket.send(new DatagramPacket(data, offset, length, address, port));
    }

    /** One datagram from the device; datagrams from other senders are skipped. */
    @Override
    public int receive(byte[] buf, int offset, int length) throws IOException {
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, offset, length);
            socket.receive(p);
            if (address.equals(p.getAddress()) && p.getPort() == port) {
                return p.getLength();
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
