/*
 * Exception carrying a numeric Wi-Fi Direct error code; getError converts it to an ErrorType
 * constant. Codes 1–10 name connection, setting, group-owner, network and busy states, and UNKNOWN
 * is passed as the fallback.
 */
package com.obvovan.mfc.bbeam.nfc.exception;

public class BBeamWifiDirectErrorException extends BBeamErrorException
{
    public enum ErrorType implements ErrorTypeInterface
    {
        UNKNOWN               (-1),
        CONNECTING_AS_CLIENT  (1),
        CONNECTION_MAX        (2),
        FAIL_TO_READ_SETTING  (3),
        FAIL_TO_WRITE_SETTING (4),
        CONNECTING            (5),
        CREATING_GO           (6),
        ADHOC_MODE            (7),
        NETWORK               (8),
        INVALID_WIFI_IP       (9),
        WLAN_BUSY             (10);

        /**
         * Cached once because values() returns a new array copy on every call.
         */
        private static final ErrorType[] VALUES_SELF = values();
        private final int errorCode;
        public int getErrorCode()
        {
            return this.errorCode;
        }
        
        ErrorType(int errorCode)
        {
            this.errorCode = errorCode;
        }
    }
    
    public BBeamWifiDirectErrorException(int errorCode)
    {
        super(errorCode);
    }

    /**
     * Resolves the stored code against the cached constants; UNKNOWN, code -1, is passed as the
     * fallback for codes outside 1–10.
     */
    public ErrorType getError()
    {
        return errorCodeToEnum(
                ErrorType.VALUES_SELF,
                getErrorCode(),
                ErrorType.UNKNOWN);
    }
}
