/*
 * Maps the integer job status codes to named constants. Lookup by number goes through the static
 * valueOf(int), which falls back to UNKNOWN.
 */
package com.obvovan.mfc.phoenix.serio.types;

public enum JobStatus {
    UNKNOWN(-1),
    Processing(1),
    Paused(2),
    Canceling(3);

    private final int statusValue;
    JobStatus(int statusValue) {
        this.statusValue = statusValue;
    }
    public int getStatusValue() { return statusValue; }
    /**
     * Overloads the compiler's valueOf(String) and scans every constant in order. For example, 2
     * gives Paused, while 0 or 7 give UNKNOWN, as does -1, since UNKNOWN holds that value.
     */
    public static JobStatus valueOf(int statusValue) {
        for (JobStatus status : JobStatus.values()) {
            if (status.getStatusValue() == statusValue)
                return status;
        }
        return UNKNOWN;
    }
}
