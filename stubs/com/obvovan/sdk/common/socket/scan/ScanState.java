/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket.scan;

/** Outcome of a scan job; the device's error answers map onto these by name. */
public enum ScanState {
    Processing,
    Success,
    ErrorScanUnknown,
    ErrorScanInvalidArgument,
    ErrorScanConnectionFailure,
    ErrorScanDeviceNotFound,
    ErrorScanCancelJob,
    ErrorScanNoPaper,
    ErrorScanDocumentJam,
    ErrorScanCoverOpen,
    ErrorScanADFCoverOpen,
    ErrorScanDuplexSizeTooLarge,
    ErrorScanWrongSwitch,
    ErrorScanScannerBusy,
    ErrorScanSecureLock,
    ErrorScanDeviceMemoryFull,
    ErrorScanMultiFeed,
    ErrorScanSetInBoth,
    ErrorScanAutoStartMode,
    ErrorScanNoCardInCardSlot,
    ErrorScanJamInCardSlot,
    ErrorScanCardTrayOpen,
    ErrorScanCardTrayClose,
    ErrorScanCardInsertDuringADFScanning,
    ErrorScanTopCoverOpenBeforeCardSlotScanning,
    ErrorScanTopCoverOpenDuringCardSlotScanning,
    ErrorScanInvalidADFBusinessCardScanRequest,
    ErrorScanInvalidAutoScanDuplexRequest,
    ErrorScanStopKeyPressed,
    ErrorScanBatteryLow
}
