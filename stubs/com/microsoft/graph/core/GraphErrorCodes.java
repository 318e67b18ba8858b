// Stands in for the Microsoft Graph Android SDK's GraphErrorCodes (msgraph-sdk-android, not served;
// the Java SDK on Maven Central names its codes differently): the service's error codes.
package com.microsoft.graph.core;

import java.util.Locale;

public enum GraphErrorCodes {
    AccessDenied,
    ActivityLimitReached,
    AsyncTaskFailed,
    AsyncTaskNotCompleted,
    AuthenticationCancelled,
    AuthenticationFailure,
    GeneralException,
    InvalidRange,
    InvalidRequest,
    ItemNotFound,
    MalwareDetected,
    NameAlreadyExists,
    NotAllowed,
    NotSupported,
    QuotaLimitReached,
    ResourceModified,
    ResyncRequired,
    ServiceNotAvailable,
    TooManyRedirects,
    Unauthenticated,
    AccessRestricted,
    InvalidPath,
    InvalidQueryOption;

    /** The code for a service error string such as "itemNotFound"; GeneralException if unknown. */
    public static GraphErrorCodes fromServiceCode(String code) {
        if (code != null) {
            for (GraphErrorCodes c : values()) {
                if (c.name().toLowerCase(Locale.US).equals(code.toLowerCase(Locale.US))) {
                    return c;
                }
            }
        }
        return GeneralException;
    }
}
