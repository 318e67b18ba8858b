/*
 * Exception carrying a numeric print error code from the B-Beam flow; getError maps the stored
 * code through ErrorType, passing UNKNOWN as the fallback for unmatched codes.
 */
package com.obvovan.mfc.bbeam.nfc.exception;

public class BBeamPrintErrorException extends BBeamErrorException
{
    public enum ErrorType implements ErrorTypeInterface
    {
        UNKNOWN         (-1),
        SFL             (1),
        SFL_COPY_MAX    (2),
        MFC_ERROR       (3),
        MEMORY_SECURITY (4);

        /**
         * Cached because each values() call returns a fresh array copy.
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
    
    public BBeamPrintErrorException(int errorCode)
    {
        super(errorCode);
    }
    
    /**
     * UNKNOWN, code -1, is passed as the fallback, so callers get an enum value even for a code
     * outside 1–4.
     */
    public ErrorType getError()
    {
        return errorCodeToEnum(
                ErrorType.VALUES_SELF,
                getErrorCode(),
                ErrorType.UNKNOWN);
    }
    
}
