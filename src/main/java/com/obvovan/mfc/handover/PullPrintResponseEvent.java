/*
 * Wraps a pull-print response so that it travels as a handover event. checkNotError turns a failed
 * response into an exception. The event can't be executed as a handover: executeHandover always
 * throws.
 */
package com.obvovan.mfc.handover;

import com.obvovan.mfc.mbeam.nfc.NdefPullPrint;

import org.json.JSONObject;

public class PullPrintResponseEvent extends HoEvent {

    private final NdefPullPrint ndefPullPrint;
    private final JSONObject jsonObject;
    private final Throwable throwable;
    private final HoEvent hoEvent;

    public PullPrintResponseEvent(final NdefPullPrint ndefPullPrint) {
        this.ndefPullPrint = ndefPullPrint;
        this.jsonObject = ndefPullPrint.getJsonObject();
        this.throwable = null;
        this.hoEvent = null;
    }

    @Override
    public void checkNotError() throws HandOverException {
        if (jsonObject != null) {
            // org.json optBoolean gives false for a missing or non-boolean field, so a response
            // without "success" counts as failed.
            if (!jsonObject.optBoolean("success")) {
                throw new PullPrintResposeException(jsonObject);
            }
        }
        if (throwable != null) {
            if (throwable instanceof HandOverException) {
                throw (HandOverException) throwable;
            } else if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            } else {
                throw new HandOverException(throwable);
            }
        }
    }

    @Override
    Result executeHandover(final HandOverController controller) throws InterruptedException, HandOverIOException {
        // Always fails, because this event only carries a result.
        throw new HandOverIOException("this is result. can't H/O");
    }
}
