/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common;

/** Home of the discovery listener interface. */
public class ConnectorManager {

    /** Told of each device a discovery finds. */
    public interface OnDiscoverConnectorListener {
        void onDiscover(ConnectorDescriptor descriptor);
    }
}
