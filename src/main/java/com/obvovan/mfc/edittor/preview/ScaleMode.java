package com.obvovan.mfc.edittor.preview;

/**
 * Direction of a scale gesture or zoom button. UNKNOWN means neither, and lets TouchPreviewView
 * pick its start mode from the number of items.
 */
public enum ScaleMode {
    Larged,
    Smalled,
    UNKNOWN
}
