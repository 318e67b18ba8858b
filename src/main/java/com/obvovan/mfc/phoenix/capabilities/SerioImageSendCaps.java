/*
 * Marker for image send capabilities that adds nothing to CapsBase.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface SerioImageSendCaps extends CapsBase {
}
