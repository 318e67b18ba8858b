package com.obvovan.mfc.handover;

/**
 * Easy setup failed. The error tells which step decided the failure; it is Others until set.
 */
public class FailedEasySetupIOException extends HandOverIOException {

    private MBeamHoEvent.EasySetupError error = MBeamHoEvent.EasySetupError.Others;

    public FailedEasySetupIOException(String message) {
        super(message);
    }

    public FailedEasySetupIOException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns this so it can be chained onto the constructor in a throw statement.
     */
    public FailedEasySetupIOException setError(MBeamHoEvent.EasySetupError error) {
        this.error = error;
        return this;
    }

    public MBeamHoEvent.EasySetupError getError() {
        return error;
    }
}
