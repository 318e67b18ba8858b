/*
 * Groups fax sub-functions under one top-screen button whose badge is taken from a receive
 * sub-function.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;

import java.util.UUID;

public class FaxFunc extends SubFuncBase implements TopFuncButtonAdapter {
    public static final UUID UUID_SELF = Preconditions.checkNotNull(UUID.fromString("aaae5050-4ec2-11e4-916c-0800200c9a66"));

    public FaxFunc() {
        super.setUuid(UUID_SELF);
    }

    /**
     * Walks the sub-functions in order and returns the first FaxRxFunc badge that is neither
     * LOCKED_SMALL nor NULL_OBJ. Null entries and other sub-functions are skipped, so a single
     * FaxRxFunc showing LOCKED_SMALL yields NULL_OBJ.
     */
    @Override
    public TopFuncBadge onGetBadge() {
        for (FuncBase subFunc : getSubFuncList()) {
            if (subFunc != null) {
                if (subFunc instanceof TopFuncButtonAdapter) {
                    if (subFunc instanceof FaxRxFunc) {
                        final TopFuncBadge childBadge = ((TopFuncButtonAdapter) subFunc).onGetBadge();

                        if (TopFuncBadge.LOCKED_SMALL.equals(childBadge) || TopFuncButtonAdapter.NULL_OBJ.equals(childBadge)) {
                            continue;
                        }

                        return childBadge;
                    }
                }
            }
        }

        return TopFuncButtonAdapter.NULL_OBJ;
    }
}
