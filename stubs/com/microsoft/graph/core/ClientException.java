// Stands in for the Microsoft Graph Android SDK's ClientException (msgraph-sdk-android, not served;
// the Java SDK on Maven Central has no error code on it): a failed Graph call with its error code.
package com.microsoft.graph.core;

public class ClientException extends RuntimeException {

    private final GraphErrorCodes mErrorCode;

    public ClientException(final String message, final Throwable ex, final GraphErrorCodes errorCode) {
        super(message, ex);
        mErrorCode = errorCode;
    }

    public boolean isError(final GraphErrorCodes expectedCode) {
        return mErrorCode == expectedCode;
    }
}
