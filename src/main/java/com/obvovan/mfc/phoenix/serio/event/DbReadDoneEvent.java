/*
 * Holds the ReadResults parsed under the "ReadResults" key, on top of the inherited ErrorInfo code
 * and success flag.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

public class DbReadDoneEvent extends ErrorInfoEvent {
    @Key("ReadResults")
    private ReadResults readResults;
}
