/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.util;

public class Tool {
    private Tool() {
    }

    /**
     * Maps a value of 0..max onto the range start..start+width: a page's share of a job's
     * progress. new ValueCoordinator(100, 50, 25).coordinateValueInRange(40) is 60.
     */
    public static class ValueCoordinator {
        private final int max;
        private final int start;
        private final int width;

        public ValueCoordinator(int max, int start, int width) {
            this.max = max;
            this.start = start;
            this.width = width;
        }

        public int coordinateValueInRange(int value) {
            if (max <= 0) {
                return start;
            }
            int v = Math.max(0, Math.min(max, value));
            return start + (int) ((long) width * v / max);
        }
    }
}
