/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common;

/** What a running job reports. */
public interface Callback {
    /** Progress of the job, 0 to 100. */
    void onUpdateProcessProgress(int percentage);

    /** The job is still alive (called while it waits on the device). */
    void onNotifyProcessAlive();
}
