/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device;

/** Engine family of a model; the master-spec table (presets) names one for each model. */
public enum DeviceModelType {
    Generic,
    Cobra,
    BHM9,
    BHM11,
    BHL9,
    BHL11;

    /**
     * The BH families report part of their print function only when asked, so their paper list
     * is checked against the device in addition to the presets.
     */
    public boolean mustCheckDevicePrintFunctionAdditionally() {
        return this == BHM9 || this == BHM11 || this == BHL9 || this == BHL11;
    }
}
