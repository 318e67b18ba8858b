/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common;

/** A unit of work a connector runs on its device (print, scan). */
public abstract class Job {

    public enum JobState {
        SuccessJob,
        ErrorJob,
        CancelJob
    }

    private volatile boolean canceled;

    /** Called by the connector's submit; runs the job to its end on the connector's device. */
    public abstract JobState execute(IConnector connector);

    /** Asks a running job to stop; the job ends with CancelJob at its next step. */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
