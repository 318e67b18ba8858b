/*
 * Serializable root interface that the capability interfaces here build on.
 */
package com.obvovan.mfc.phoenix.capabilities;

import java.io.Serializable;

public interface CapsBase extends Serializable {
}
