package com.obvovan.mfc.bbeam.nfc.uty;

import java.util.logging.Level;

/**
 * Log levels of the NFC code: DEBUG is logged at FINE, INFO and WARNING at their standard values.
 */
public class BBeamLogLevel extends Level {

    public static final Level DEBUG = new BBeamLogLevel("DEBUG", Level.FINE.intValue());
    public static final Level INFO = new BBeamLogLevel("INFO", Level.INFO.intValue());
    public static final Level WARNING = new BBeamLogLevel("WARNING", Level.WARNING.intValue());

    protected BBeamLogLevel(String name, int value) {
        super(name, value);
    }
}
