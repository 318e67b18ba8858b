package com.obvovan.mfc.phoenix.capabilities;

import com.obvovan.mfc.phoenix.capabilities.types.Constrained;

/**
 * Caps that the device may restrict (bdi:constrained); UNKNOWN means no restriction is reported.
 */
public interface ConstrainedCaps extends CapsBase {
    public Constrained getConstrained();
}
