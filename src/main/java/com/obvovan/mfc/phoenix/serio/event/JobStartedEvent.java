package com.obvovan.mfc.phoenix.serio.event;

/**
 * The device started a job.
 */
public class JobStartedEvent extends SerioEventException {
}
