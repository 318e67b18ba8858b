package com.obvovan.mfc.phoenix.serio.event;

/**
 * Completion of a lock request; the success flag comes from ErrorInfoEvent.
 */
public class LockDoneEvent extends ErrorInfoEvent {
}
