package com.obvovan.mfc.handover;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentV11;

/**
 * Receives handover events from {@link BBeamControlFragmentV11} (platform fragments and
 * activities).
 */
public interface OnHoEventListenerV11 {
    /**
     * @return true when the event was consumed
     */
    boolean onMfcHoEvent(BBeamControlFragmentV11 fragment, HoEvent e);
}
