package com.obvovan.mfc.phoenix.serio.event;

/**
 * The device stopped waiting for the user.
 */
public class WaitTimeOutEvent extends SerioEventException {
}
