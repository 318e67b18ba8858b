package com.obvovan.mfc.phoenix.serio.event;

/**
 * The job's data transfer ended; the success flag comes from ErrorInfoEvent.
 */
public class JobDataCommDoneEvent extends ErrorInfoEvent {
}
