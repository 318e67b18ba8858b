/*
 * Marker for print capabilities that adds nothing to CapsBase.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface SerioPrintCaps extends CapsBase {
}
