/*
 * A placeholder func whose constructor fixes its UUID to the UUID_SELF constant, so every instance
 * carries that same id.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;

import java.util.UUID;

/**
 * nullでないダミー機能球
 */
public class NullFunc extends FuncBase {

  public static final UUID UUID_SELF = Preconditions
      .checkNotNull(UUID.fromString("00000000-0000-0000-0000-000000000010"));

  public NullFunc() {
    super.setUuid(UUID_SELF);
  }

}
