/*
 * Maps the integer reason-detail codes to constants, each of which carries a code, an ErrorLv
 * level and a descriptive text. The static valueOf(int) scans the constants and falls back to
 * UNKNOWN for any unmatched code, so callers always get a constant back. Only the code has a
 * getter; the level and the text are set by the constructor and read nowhere in this enum.
 */
package com.obvovan.mfc.phoenix.serio.types;

public enum ReasonDetail {
    /**
     * Code -1 is shared with the fallback, so an explicit -1 and an unmatched code give the same
     * result.
     */
    UNKNOWN(-1, ErrorLv.Error, "undefind error"),
    NoError(0, ErrorLv.Normal, "No Error (IDLE/PRINTING/PROCESSING/SLEEP)"),
    CoverOpen(1, ErrorLv.Error, "Cover Open (CoverOpen+ADFCoverOpen)"),
    PaperJam(2, ErrorLv.Error, "Paper Jams　(Includes transport route)"),
    Low(3, ErrorLv.Warning, "Toner/Ink/FixedLiquid Low (CAN printing)"),
    Empty(4, ErrorLv.Error, "Replace Toner/Ink/FixedLiquid　(can not printing)"),
    ChangeDrum(5, ErrorLv.Warning, "Change Drum"),
    WarningUserRepairable(6, ErrorLv.Warning, "Consumable Warnings(user reparable)"),
    ErrorUserRepairable(7, ErrorLv.Error, "Consumable Errors(user reparable)"),
    WarningSERepairable(8, ErrorLv.Warning, "Consumable Warnings(requires Service Engineer)"),
    ErrorSERepairable(9, ErrorLv.Error, "Consumable Errors(requires Service Engineer)"),
    MemoryError(10, ErrorLv.Error, "Memory Errors"),
    PaperFeedError(11, ErrorLv.Error, "Paper Input Errors (No Paper, Size Mismatch etc..) "),
    PaperEjectionError(12, ErrorLv.Error, "Paper Output Errors (about paper ejection)"),
    InstallationError(13, ErrorLv.Error, "Installation Error (about supply empty, for example No Cartridge, Illegal toner, etc..)"),
    MachineError(14, ErrorLv.Error, "Hardware/Mechanical Errors (about Services, for example Engine,Hardware)"),
    MiscellaneousError(15, ErrorLv.Error, "Miscellaneous Errors (other errors)");

    private final int errorCode;
    private final ErrorLv errorLv;
    private final String details;
    ReasonDetail(int errorCode, ErrorLv errorLv, String details) {
        this.errorCode = errorCode;
        this.errorLv = errorLv;
        this.details = details;
    }
    public int getErrorCode() { return errorCode; }
    /**
     * Linear scan over the constants, in the order they are declared. For example, 3 gives Low, 15
     * gives MiscellaneousError, and 16 gives UNKNOWN.
     */
    public static ReasonDetail valueOf(int errorCode) {
        for (ReasonDetail status : ReasonDetail.values()) {
            if (status.getErrorCode() == errorCode)
                return status;
        }
        return UNKNOWN;
    }
}
