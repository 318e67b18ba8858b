package com.obvovan.bflog;

import android.app.Application;

import com.obvovan.bflog.adapter.impl.BfloggerBridge;

import java.io.IOException;

/**
 * Creates a BfLogger for the application: the bridge gets the application and the client id file
 * first, since the logger's settings and common values are read through it.
 */
public class BfLogFactory {

    public static BfLogger createLogger(Application application, String clientIdFilePath,
                                        String logDirectory, boolean isPermitted) throws IOException {
        BfloggerBridge.setApplication(application);
        BfloggerBridge.setClientIdFile(clientIdFilePath);
        return new BfLogger(logDirectory, isPermitted);
    }
}
