package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class LaunchArguments implements Serializable {
    /**
     * Entries stay untyped, and the list is null when no LaunchArgument element was parsed.
     */
    @Key("LaunchArgument")
    private List<Object> launchArgumentList;
}
