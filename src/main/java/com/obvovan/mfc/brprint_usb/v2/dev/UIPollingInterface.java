/*
 * Callback contract with one method, onUiPolling, for receivers of UI polling.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

public interface UIPollingInterface {

    void onUiPolling();
}
