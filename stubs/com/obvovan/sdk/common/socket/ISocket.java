/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket;

import com.obvovan.sdk.common.IUnknown;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A port of a device: a datagram port (BrDatagramSocket, one datagram per send/receive) or a
 * stream port (bytes in order).
 */
public interface ISocket extends IUnknown {
    InetAddress getInetAddress();

    int getPort();

    void setSoTimeout(int timeoutMillis) throws IOException;

    int getSoTimeout() throws IOException;

    void send(byte[] data, int offset, int length) throws IOException;

    /** Reads into buf; returns the count read, -1 at the end of a stream. */
    int receive(byte[] buf, int offset, int length) throws IOException;

    void close() throws IOException;
}
