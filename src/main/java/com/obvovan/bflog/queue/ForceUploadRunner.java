package com.obvovan.bflog.queue;

/**
 * Writes the buffered entries, then moves the log file to the upload folder and uploads it.
 */
public class ForceUploadRunner implements Runnable {

    private final BfLogQueue queue;

    public ForceUploadRunner(BfLogQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        if (queue == null) {
            return;
        }
        queue.setForceUpload();
        final long id = Thread.currentThread().getId();
        queue.lock(id);
        try {
            queue.flush(id);
        } catch (Exception e) {
            // The force flag stays set, so the next flush uploads.
        }
    }
}
