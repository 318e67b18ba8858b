package com.obvovan.mfc.phoenix.serio.event;

/**
 * One page of a job was printed.
 */
public class JobOnePagePrintedEvent extends SerioEventException {
}
