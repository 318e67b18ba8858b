package com.obvovan.mfc.edittor.preview;

/**
 * Colour filter applied to preview images. Passed as a Serializable intent extra.
 */
public enum ColorFilterMode {
    None
}
