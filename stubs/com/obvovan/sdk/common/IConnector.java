/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common;

import com.obvovan.sdk.common.device.Device;

import java.io.Serializable;

/** The way to one device: checks it, describes it, opens its ports and runs jobs on it. */
public interface IConnector extends Serializable {
    /** True when the device answers as the device this connector was made for. */
    boolean validate();

    Device getDevice();

    /** What identifies the device on its transport (for the network: its IP address as String). */
    Object getConnectorIdentifier();

    /** A port of the device by name (see the connector), or null. */
    IUnknown queryInterface(String portName);

    /** Runs the job against the device and returns when it has ended. */
    Job.JobState submit(Job job);
}
