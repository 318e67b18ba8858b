package com.obvovan.bflog.queue;

/**
 * Discards the buffered entries, the current log file and the files waiting for upload.
 */
public class ClearLogsRunner implements Runnable {

    private final BfLogQueue queue;

    public ClearLogsRunner(BfLogQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        if (queue == null) {
            return;
        }
        queue.clear();
        final long id = Thread.currentThread().getId();
        queue.lock(id);
        try {
            queue.flush(id);
        } catch (Exception e) {
            // The clear flag stays set, so the next flush does the clearing.
        }
    }
}
