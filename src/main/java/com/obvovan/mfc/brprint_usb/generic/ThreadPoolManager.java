/*
 * Hands out one process-wide executor with nine fixed worker threads. The holder class is
 * initialised on the first getExecutor call, which the JVM runs only once.
 */
package com.obvovan.mfc.brprint_usb.generic;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadPoolManager {
    public static final Executor getExecutor() {
        return ExecutorHolder.EXECUTOR;
    }

    private static class ExecutorHolder {

        private static final Executor EXECUTOR;
        private static final ScheduledExecutorService SCHEDULED_EXECUTOR;

        static {
            EXECUTOR = Executors.newFixedThreadPool(9);
            SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(9);
        }
    }
}
