package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class UserInputValues implements Serializable {
    /**
     * Entries stay untyped, and the list is null when no UserInputValue element was parsed.
     */
    @Key("UserInputValue")
    private List<Object> userInputValueList;
}
