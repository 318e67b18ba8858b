/*
 * Holds the UpdateResults parsed under the "UpdateResults" key, on top of the inherited ErrorInfo
 * code and success flag.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

public class DbUpdateDoneEvent extends ErrorInfoEvent {
    @Key("UpdateResults")
    private UpdateResults updateResults;
}
