/*
 * Buffers log entries as string maps in a static queue and drains them into a
 * JSONLogFileController when flush is called with a caller id. An id can hold a lock so that
 * flushes from other ids return without draining, and each flush releases its own id's lock in a
 * finally block. The clear and setForceUpload flags take effect on the next flush that gets past
 * the lock check.
 */
package com.obvovan.bflog.queue;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * log buffering
 *
 */
public class BfLogQueue {
    /**
     * Static, like the lock and flag fields, so every instance shares one buffer and one lock
     * state.
     */
    private static BlockingQueue<Map<String, String>> queue = new LinkedBlockingQueue<Map<String, String>>();

    private static Long lockId = null;
    private static Long forceLockId = null;
    private static boolean forceUpload = false;
    private static boolean clearBuffer = false;
    private JSONLogFileController logController = null;

    public BfLogQueue(JSONLogFileController logController) {
        this.logController = logController;
    }

    void lock(long datalogLockId) {
        // The lock is granted only when neither lock field is set; a later caller's id is dropped,
        // not queued.
        if (lockId == null && forceLockId == null) {
            lockId = datalogLockId;
        }
    }

    void unlock(long datalogLockId) {
        if (lockId != null && lockId.equals(datalogLockId)) {
            lockId = null;
        }
    }

    void forceUploadIfRequired() throws IOException {
        if (forceUpload) {
            forceUpload = false;
            logController.flush();
        }
    }

    void flush(long id) throws Exception {
        // For example, with lockId 5 a flush(7) returns at once and leaves the queue untouched,
        // while flush(5) or any flush with no lock held proceeds.
        if ((lockId != null && lockId.equals(id) == false)
                || logController == null) {
            return;
        }
        try {
            if (clearBuffer) {
                queue.clear();
            }
            for (Map<String, String> log; (log = queue.poll()) != null;) {
                if (clearBuffer) {
                    // Clean up if there is an item added after recording
                    // completed.
                    queue.clear();
                }
                logController.append(log);
            }

            if (clearBuffer) {
                // The controller's current and ready files are wiped only after the drain, and the
                // flag is reset so the next flush appends normally.
                logController.clear();
                clearBuffer = false;
            }

            forceUploadIfRequired();
        } finally {
            unlock(id);
        }
    }

    void setForceUpload() {
        forceUpload = true;
    }

    void clear() {
        clearBuffer = true;
    }
}
