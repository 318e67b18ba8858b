/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The executor the SDK runs its background work (discovery) on; the app hands it its own. */
public class ThreadPoolManager {
    private static Executor executor;

    private ThreadPoolManager() {
    }

    public static synchronized void setExecutor(Executor e) {
        executor = e;
    }

    public static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }
}
