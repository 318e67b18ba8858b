/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket.devicemanagement.snmp;

import com.obvovan.sdk.common.socket.devicemanagement.snmp.westhawk.Varbind;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one SNMP request and, on success, the values in request order.
 */
public class SnmpResult {
    public enum SnmpState {
        SuccessRequest,
        /** The device answered with an error status (e.g. noSuchName) or an exception value. */
        ErrorResponse,
        /** No answer within the timeout and retries. */
        Timeout,
    }

    public final SnmpState state;
    public final List<Varbind> results;

    SnmpResult(SnmpState state, List<Varbind> results) {
        this.state = state;
        this.results = results;
    }

    SnmpResult(SnmpState state) {
        this(state, new ArrayList<Varbind>());
    }
}
