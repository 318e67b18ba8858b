/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket.print;

/** Outcome of a print job. */
public enum PrintState {
    Processing,
    Success,
    ErrorPrint,
    ErrorPrintInvalidArgument,
    ErrorPrintNoSupportedParameter,
    ErrorPrintConnectionFailure,
    ErrorUSBPrintConnectionFailure,
    ErrorPrintCancelJob,
    ErrorPrintOutOfMemory,
    ErrorPrintNoResponse,
    ErrorESConnectionFailure,
    ErrorESOverHeat,
    ErrorESNoSdCard,
    ErrorESOutOfMemory,
    ErrorESNoDefine,
    ErrorESPaperEmpty,
    ErrorGCPOffline,
    ErrorGCPNotExist
}
