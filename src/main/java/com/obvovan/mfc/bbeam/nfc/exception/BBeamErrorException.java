package com.obvovan.mfc.bbeam.nfc.exception;

/**
 * An error TLV of the B-Beam reply. The code is read per error family; each subclass maps it to
 * its own ErrorType enum.
 */
public abstract class BBeamErrorException extends BBeamException {

    /**
     * An error enum constant with the device's code.
     */
    public interface ErrorTypeInterface {
        int getErrorCode();
    }

    private final int errorCode;

    public BBeamErrorException(int errorCode) {
        super("errorCode=" + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The first constant of values whose code equals errorCode, else defaultValue.
     */
    protected static <E extends Enum<E> & ErrorTypeInterface> E errorCodeToEnum(
            E[] values, int errorCode, E defaultValue) {
        for (E e : values) {
            if (e.getErrorCode() == errorCode) {
                return e;
            }
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(errorCode=" + errorCode + ")";
    }
}
