/*
 * Marks types that expose a UUID identifier through getUuid.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import java.util.UUID;

/**
 * UUIDが必要であることを示すインタフェース。
 *
 */
public interface UUIDInterface {

    UUID getUuid();
}
