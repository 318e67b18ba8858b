/*
 * Holds the UserInputValues parsed under the "UserInputValues" key, on top of the inherited
 * ErrorInfo code and success flag.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

public class UserInputEvent extends ErrorInfoEvent {
    @Key("UserInputValues")
    private UserInputValues userInputValues;
}
