package com.obvovan.mfc.handover;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;

/**
 * Receives handover events from {@link BBeamControlFragment} (support-library fragments and
 * activities).
 */
public interface OnHoEventListener {
    /**
     * @return true when the event was consumed
     */
    boolean onMfcHoEvent(BBeamControlFragment fragment, HoEvent e);
}
