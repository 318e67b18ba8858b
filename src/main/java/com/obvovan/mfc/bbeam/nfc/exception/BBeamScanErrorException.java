/*
 * Exception carrying a numeric scan error code from the B-Beam flow; getError maps the stored code
 * through ErrorType, with UNKNOWN passed as the fallback.
 */
package com.obvovan.mfc.bbeam.nfc.exception;

public class BBeamScanErrorException extends BBeamErrorException
{
    public enum ErrorType implements ErrorTypeInterface
    {
        UNKNOWN         (-1),
        SFL             (1),
        RESOURCE        (2),
        OPEN_ADF        (3),
        OPEN_TOP_COVER  (4),
        MEMORY_SECURITY (5);

        /**
         * Cached once because values() copies the array on every call.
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
    
    public BBeamScanErrorException(int errorCode)
    {
        super(errorCode);
    }
    
    /**
     * Codes 1–5 have named constants; UNKNOWN, code -1, is passed as the fallback for anything
     * else.
     */
    public ErrorType getError()
    {
        return errorCodeToEnum(
                ErrorType.VALUES_SELF,
                getErrorCode(),
                ErrorType.UNKNOWN);
    }
}
