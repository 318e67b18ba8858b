/*
 * Holds the user id and LaunchArguments parsed under the "UserId" and "LaunchArguments" keys.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

public class LaunchReqReceivedEvent extends SerioEventException {
    @Key("UserId")
    private String userId;
    
    @Key("LaunchArguments")
    private LaunchArguments launchArguments;
}
