package com.obvovan.mfc.phoenix.serio.event;

/**
 * The device closed the session.
 */
public class SessionClosedEvent extends SerioEventException {
}
