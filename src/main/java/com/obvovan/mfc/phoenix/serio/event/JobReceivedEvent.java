package com.obvovan.mfc.phoenix.serio.event;

/**
 * The device accepted a job; SessionControl counts it as pending until JobDone.
 */
public class JobReceivedEvent extends SerioEventException {
}
