package com.obvovan.mfc.mbeam.exception;

import com.obvovan.mfc.handover.MBeamHoEvent;

/**
 * The device lacks the function the listen mode asks for.
 */
public class MBeamNotCapableException extends MBeamException {

    public MBeamNotCapableException(MBeamHoEvent hoEvent) {
        super(hoEvent);
    }
}
