/*
 * Exception carrying a State that says why easy setup failed; status is null until set, and
 * setStatus returns this so it can be chained onto the constructor.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

public class EasySetupException extends Exception {
    private State status;

    public enum State {
        WifiSetup,
        GoMax,
        Clt,
        Popup,
        ApFailed,
        P2pFailed,
        AllFailed,
        Others,
        Cancelled,
    }

    public EasySetupException() {
        super();
    }

    public EasySetupException(String detailMessage) {
        super(detailMessage);
    }

    public State getStatus() {
        return status;
    }

    public EasySetupException setStatus(State status) {
        this.status = status;
        return this;
    }
}
