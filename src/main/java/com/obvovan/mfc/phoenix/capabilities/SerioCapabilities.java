/*
 * Marker for Serio capabilities that adds nothing to CapsBase and is implemented by BdiSerio.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface SerioCapabilities extends CapsBase {
}
