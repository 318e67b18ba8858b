package com.obvovan.mfc.handover;

import java.net.InetAddress;

/**
 * An event received over NFC: it reports the device's error state and runs the handover to the
 * device through a {@link HandOverController}.
 */
public abstract class HoEvent {

    /**
     * Throws when the received data reports an error or the device cannot serve the request.
     */
    public abstract void checkNotError() throws HandOverException;

    /**
     * Runs the handover. Called by {@link HandOverController#handover(OnPublishProgressListener)}.
     */
    abstract Result executeHandover(HandOverController controller) throws InterruptedException, HandOverIOException;

    /**
     * Outcome of a handover: the address at which the device answered.
     */
    public abstract static class Result {
        public abstract InetAddress getInetAddress();
    }
}
