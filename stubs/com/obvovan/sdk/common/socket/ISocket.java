/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java (the SNMP clients of firmupdate
 * and ui/mib) and SnmpClient: only the members they use.
 */
package com.obvovan.sdk.common.socket;

import java.io.Closeable;
import java.io.IOException;

/**
 * A connection to one device that sends and receives whole messages.
 */
public interface ISocket extends Closeable {
    void write(byte[] data) throws IOException;

    /**
     * Reads one message into buffer and returns its length; throws SocketTimeoutException when
     * none arrives within the timeout.
     */
    int read(byte[] buffer) throws IOException;

    void setSoTimeout(int timeoutMs) throws IOException;

    @Override
    void close() throws IOException;
}
