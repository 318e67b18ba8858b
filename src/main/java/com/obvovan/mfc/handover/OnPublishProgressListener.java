package com.obvovan.mfc.handover;

/**
 * Progress messages of a running handover.
 */
public interface OnPublishProgressListener {
    void onPublishProgress(String msg);
}
