package com.obvovan.mfc.edittor.preview;

/**
 * Shared constants of the touch preview.
 */
final class Def {

    /**
     * Length of the fade between preview modes; page images fade in over half of it.
     */
    static final long FADEIN_DURATION_MS = 300;

    private Def() {
    }
}
