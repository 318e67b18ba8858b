package com.obvovan.mfc.phoenix.serio.types;

/**
 * Severity of a ReasonDetail: Warning lets the job go on, Error stops it.
 */
public enum ErrorLv {
    Normal,
    Warning,
    Error
}
