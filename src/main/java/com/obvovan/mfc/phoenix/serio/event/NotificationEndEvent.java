package com.obvovan.mfc.phoenix.serio.event;

/**
 * The device ended its notifications.
 */
public class NotificationEndEvent extends SerioEventException {
}
