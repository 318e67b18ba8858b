/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.phoenix;

import java.io.Serializable;

/** Marks a device that offers the device web API; the app reads nothing from it beyond its presence. */
public class Phoenix implements Serializable {
    private static final long serialVersionUID = 1L;
}
