package com.obvovan.mfc.mbeam.uty;

/**
 * Argument checks for the NFC code: the same contract as Guava's, shared with the editor library's class.
 */
public class Preconditions extends com.obvovan.mfc.edittor.preview.Preconditions {
}
