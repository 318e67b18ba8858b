/*
 * Maps an exception from one of four cloud storage SDKs to an int message id for the caller to
 * show. Each public method handles one service and returns a fixed id for each error class it
 * knows. Anything it does not recognise falls back to 2131625007. The Dropbox mapping also uses
 * API_TYPE, the operation that failed. The two private helpers classify Evernote errors by
 * error-code name and by message text.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import android.accounts.NetworkErrorException;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.BadResponseCodeException;
import com.dropbox.core.BadResponseException;
import com.dropbox.core.DbxApiException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;

public class CloudStorageErrorGeneric {

    /**
     * Tests the exception class in order and, within a class, its error code or message; a null
     * exception gets the default id. For example an EDAMSystemException whose code name is
     * RATE_LIMIT_REACHED gives 2131625011, and any other system error gives 2131624901.
     */
    public static int getEvernoteErrorMessageId(Exception exception, API_TYPE type) {
        int resId;
        if (exception == null) {
            resId = 2131625007;
        } else if (exception instanceof EDAMUserException) {
            if (isAccountError(exception)) {
                resId = 2131625003;
            } else {
                resId = 2131625007;
            }
        } else if (exception instanceof EDAMSystemException) {
            if (EDAMErrorCode.RATE_LIMIT_REACHED.name()
                             .equals(((EDAMSystemException) exception).getErrorCode().name())) {
                resId = 2131625011;
            } else {
                resId = 2131624901;
            }
        } else if (exception instanceof EDAMNotFoundException) {
            resId = 2131624825;
        } else if (exception instanceof TException) {
            // The exact text "out of sequence response" is matched before the network test, so
            // that message never reaches isInternetError.
            if ("out of sequence response".equals(exception.getMessage())) {
                resId = 2131624899;
            } else if (isInternetError(exception)) {
                resId = 2131625009;
            } else {
                resId = 2131625007;
            }
        } else if (exception instanceof NetworkErrorException) {
            resId = 2131625009;
        } else {
            resId = 2131625007;
        }

        return resId;
    }

    /**
     * Runs two passes over the same exception. The first chain sets an id from the exception
     * class. The second, independent check can overwrite it for download failures, or for any
     * DbxApiException according to the operation type. A null exception starts at 2131625005,
     * matches nothing and is returned as is. For example a BadResponseCodeException with status
     * 406 gives 2131625019 for LIST_FOLDER, but is overwritten to 2131625017 for DOWNLOAD.
     */
    public static int getDropboxErrorMessageId(Exception exception, API_TYPE type) {
        int messageId = exception == null ? 2131625005 : 2131625007;
        if (exception instanceof NetworkIOException) {
            messageId = 2131625009;
        } else if (exception instanceof BadRequestException) {
        } else if (exception instanceof InvalidAccessTokenException) {
            messageId = 2131625003;
        } else if (exception instanceof RetryException && type == API_TYPE.DOWNLOAD) {
            messageId = 2131625017;
        } else if (exception instanceof ServerException) {
        } else if (exception instanceof BadResponseCodeException) {
            int statusCode = ((BadResponseCodeException) exception).getStatusCode();
            if (statusCode == 406) {
                messageId = 2131625019;
            }
        }
        // BadResponseCodeException is also a BadResponseException, so this is checked on its own
        if (exception instanceof BadResponseException && type == API_TYPE.DOWNLOAD) {
            messageId = 2131625017;
        } else if (exception instanceof DbxApiException) {
            // other errors
            switch (type) {
                case GET_ACCOUNT:
                    messageId = 2131625003;
                    break;
                case LIST_FOLDER:
                case SEARCH:
                    messageId = 2131625005;
                    break;
                case DOWNLOAD:
                    messageId = 2131625017;
                    // A download whose path error reports not found switches from 2131625017 to
                    // 2131625005; a missing error value or path value keeps 2131625017.
                    if (exception instanceof DownloadErrorException) {
                        DownloadError error = ((DownloadErrorException) exception).errorValue;
                        if (error != null && error.getPathValue() != null
                                && error.getPathValue().isNotFound()) {
                            messageId = 2131625005;
                        }
                    }
                    break;
            }
        }
        return messageId;
    }

    /**
     * Looks only at the cause of the exception, not at the exception itself; a null exception or a
     * null cause returns the default id. An internal error recognised by
     * BrStorageServiceGeneric.isOneDriveInternalError takes precedence over the Graph codes. After
     * it, the item, path and query codes give 2131625005, and the authentication and access codes
     * give 2131625003.
     */
    public static int getOneDriveErrorMessageId(Exception exception, API_TYPE type) {
        if (exception != null) {
            Exception exp = (Exception) exception.getCause();
            if (exp != null && BrStorageServiceGeneric.isOneDriveInternalError(exp.getMessage())) {
                return 2131625009;
            } else if (exp instanceof ClientException) {
                ClientException clientException = (ClientException) exp;

                if (clientException.isError(GraphErrorCodes.ItemNotFound) ||
                        clientException.isError(GraphErrorCodes.InvalidPath) ||
                        clientException.isError(GraphErrorCodes.InvalidQueryOption)) {
                    return 2131625005;
                } else if (clientException.isError(GraphErrorCodes.AuthenticationFailure) ||
                        clientException.isError(GraphErrorCodes.AccessDenied) ||
                        clientException.isError(GraphErrorCodes.AccessRestricted) ||
                        clientException.isError(GraphErrorCodes.Unauthenticated) ||
                        clientException.isError(GraphErrorCodes.AuthenticationCancelled)) {
                    return 2131625003;
                }
            }
        }
        return 2131625007;
    }

    public static int getGoogleDriveErrorMessageId(Exception exception, API_TYPE type) {
        // Every input, including a null exception, maps to 2131625007.
        return 2131625007;
    }

    /**
     * Names the operation that failed; of the four mappings only getDropboxErrorMessageId reads
     * it.
     */
    public enum API_TYPE {
        GET_ACCOUNT, LIST_FOLDER, DOWNLOAD, SEARCH,
    }

    /**
     * The caller must pass an EDAMUserException, as the cast assumes; the result is true only for
     * the INVALID_AUTH and AUTH_EXPIRED codes, compared by name.
     */
    private static final boolean isAccountError(Exception e) {
        EDAMUserException userException = (EDAMUserException) e;
        final String errorString = userException.getErrorCode().name();
        boolean invalidAuth = EDAMErrorCode.INVALID_AUTH.name().equals(errorString);
        boolean authExpired = EDAMErrorCode.AUTH_EXPIRED.name().equals(errorString);
        return invalidAuth || authExpired;
    }

    /**
     * Plain substring tests on the message; a null exception or null message counts as no network
     * error. For example a message containing "connect timed out" returns true.
     */
    private static final boolean isInternetError(Exception e) {
        if (e == null || e.getMessage() == null) {
            return false;
        }

        return (e.getMessage().indexOf("Unable to resolve host") != -1 || e.getMessage()
                .indexOf("timed out") != -1) ? true : false;
    }
}
