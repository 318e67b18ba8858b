package com.obvovan.mfc.brprint_usb.v2.annotations;

/**
 * The app's argument checks: the same contract as Guava's, shared with the editor library's class.
 */
public class Preconditions extends com.obvovan.mfc.edittor.preview.Preconditions {
}
