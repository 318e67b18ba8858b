package com.obvovan.mfc.mbeam.exception;

import com.obvovan.mfc.handover.HandOverException;
import com.obvovan.mfc.handover.MBeamHoEvent;

/**
 * The device's records refuse the request. Carries the event that was received.
 */
public class MBeamException extends HandOverException {

    private final MBeamHoEvent hoEvent;

    public MBeamException(MBeamHoEvent hoEvent) {
        this.hoEvent = hoEvent;
    }

    public MBeamHoEvent getHoEvent() {
        return hoEvent;
    }
}
