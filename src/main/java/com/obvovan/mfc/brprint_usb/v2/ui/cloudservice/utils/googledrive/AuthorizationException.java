/*
 * Models an OAuth2 failure as a type and a numeric code, with the server's error string,
 * description and URI carried alongside. Constants in three nested groups act as templates:
 * general errors use type 0, authorization-request errors type 1 with codes from 1000, and
 * token-request errors type 2 with codes from 2000. The byString lookups map a server "error"
 * value to its template. The from… factories copy a template's type and code into a new exception
 * that also holds a cause or the server's details. Such copies still match their template under
 * equals.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An OAuth2 failure: a type (general, authorization request or token request), a code within it,
 * and the error, description and URI the server gave. Two exceptions are equal when type and code
 * are, so a caught exception can be compared with the constants below.
 */
public class AuthorizationException extends Exception {

    /**
     * Type values. Each nested group uses exactly one of them, and equals compares the type
     * together with the code.
     */
    public static final int TYPE_GENERAL_ERROR = 0;
    public static final int TYPE_OAUTH_AUTHORIZATION_ERROR = 1;
    public static final int TYPE_OAUTH_TOKEN_ERROR = 2;

    public final int type;
    public final int code;
    @Nullable
    public final String error;
    @Nullable
    public final String errorDescription;
    @Nullable
    public final Uri errorUri;

    /**
     * The description is passed on as the Throwable message, so getMessage() is null unless a
     * description is given. That is the case for every authorization and token constant.
     */
    public AuthorizationException(int type, int code, @Nullable String error,
                                  @Nullable String errorDescription, @Nullable Uri errorUri,
                                  @Nullable Throwable rootCause) {
        super(errorDescription, rootCause);
        this.type = type;
        this.code = code;
        this.error = error;
        this.errorDescription = errorDescription;
        this.errorUri = errorUri;
    }

    /**
     * Templates for failures the OAuth server does not name. They carry a description but no error
     * string, so they have no string lookup.
     */
    public static final class GeneralErrors {
        public static final AuthorizationException NETWORK_ERROR = general(3, "Network error");
        public static final AuthorizationException SERVER_ERROR = general(4, "Server error");
        public static final AuthorizationException JSON_DESERIALIZATION_ERROR =
                general(5, "JSON deserialization error");
        public static final AuthorizationException TOKEN_RESPONSE_CONSTRUCTION_ERROR =
                general(6, "Token response construction error");
        public static final AuthorizationException ID_TOKEN_PARSING_ERROR =
                general(8, "Unable to parse ID Token");
        public static final AuthorizationException ID_TOKEN_VALIDATION_ERROR =
                general(9, "Invalid ID Token");

        private static AuthorizationException general(int code, String description) {
            return new AuthorizationException(TYPE_GENERAL_ERROR, code, null, description, null, null);
        }
    }

    /**
     * Templates whose error string is the "error" value an authorization redirect can carry.
     */
    public static final class AuthorizationRequestErrors {
        public static final AuthorizationException INVALID_REQUEST = auth(1000, "invalid_request");
        public static final AuthorizationException UNAUTHORIZED_CLIENT = auth(1001, "unauthorized_client");
        public static final AuthorizationException ACCESS_DENIED = auth(1002, "access_denied");
        public static final AuthorizationException UNSUPPORTED_RESPONSE_TYPE =
                auth(1003, "unsupported_response_type");
        public static final AuthorizationException INVALID_SCOPE = auth(1004, "invalid_scope");
        public static final AuthorizationException SERVER_ERROR = auth(1005, "server_error");
        public static final AuthorizationException TEMPORARILY_UNAVAILABLE =
                auth(1006, "temporarily_unavailable");
        /**
         * These two have no error string, so they are left out of the lookup map. OTHER is what
         * byString falls back to.
         */
        public static final AuthorizationException CLIENT_ERROR = auth(1007, null);
        public static final AuthorizationException OTHER = auth(1008, null);

        /**
         * Static fields initialize in textual order, so the map must come after the constants.
         * Declared earlier, byError would receive nulls and fail on ex.error.
         */
        private static final Map<String, AuthorizationException> STRING_TO_EXCEPTION = byError(
                INVALID_REQUEST, UNAUTHORIZED_CLIENT, ACCESS_DENIED, UNSUPPORTED_RESPONSE_TYPE,
                INVALID_SCOPE, SERVER_ERROR, TEMPORARILY_UNAVAILABLE);

        private static AuthorizationException auth(int code, @Nullable String error) {
            return new AuthorizationException(TYPE_OAUTH_AUTHORIZATION_ERROR, code, error, null, null, null);
        }

        /** The constant for an "error" value of the redirect; OTHER for one not listed. */
        public static AuthorizationException byString(String error) {
            // Example: "access_denied" gives ACCESS_DENIED (code 1002), while "foo" or null gives
            // OTHER (1008), because the map holds no null key.
            AuthorizationException ex = STRING_TO_EXCEPTION.get(error);
            return ex != null ? ex : OTHER;
        }
    }

    /**
     * Several error strings here also appear among the authorization errors, but the type and
     * codes differ, so for example the two INVALID_REQUEST constants are not equal.
     */
    public static final class TokenRequestErrors {
        public static final AuthorizationException INVALID_REQUEST = token(2000, "invalid_request");
        public static final AuthorizationException INVALID_CLIENT = token(2001, "invalid_client");
        public static final AuthorizationException INVALID_GRANT = token(2002, "invalid_grant");
        public static final AuthorizationException UNAUTHORIZED_CLIENT = token(2003, "unauthorized_client");
        public static final AuthorizationException UNSUPPORTED_GRANT_TYPE =
                token(2004, "unsupported_grant_type");
        public static final AuthorizationException INVALID_SCOPE = token(2005, "invalid_scope");
        public static final AuthorizationException CLIENT_ERROR = token(2006, null);
        public static final AuthorizationException OTHER = token(2007, null);

        private static final Map<String, AuthorizationException> STRING_TO_EXCEPTION = byError(
                INVALID_REQUEST, INVALID_CLIENT, INVALID_GRANT, UNAUTHORIZED_CLIENT,
                UNSUPPORTED_GRANT_TYPE, INVALID_SCOPE);

        private static AuthorizationException token(int code, @Nullable String error) {
            return new AuthorizationException(TYPE_OAUTH_TOKEN_ERROR, code, error, null, null, null);
        }

        /** The constant for an "error" value of a 400 token response; OTHER for one not listed. */
        public static AuthorizationException byString(String error) {
            // Example: "invalid_grant" gives INVALID_GRANT (2002), and any unlisted string gives
            // OTHER (2007).
            AuthorizationException ex = STRING_TO_EXCEPTION.get(error);
            return ex != null ? ex : OTHER;
        }
    }

    /**
     * Keys by each exception's error string. A repeated string would keep the later entry, but
     * each call here passes distinct strings.
     */
    private static Map<String, AuthorizationException> byError(AuthorizationException... exceptions) {
        Map<String, AuthorizationException> map = new HashMap<>();
        for (AuthorizationException ex : exceptions) {
            map.put(ex.error, ex);
        }
        return map;
    }

    /** The template's type, code and error, with the given cause. */
    public static AuthorizationException fromTemplate(AuthorizationException ex, @Nullable Throwable rootCause) {
        // Every field is copied and only the cause is added, so the result equals the template.
        return new AuthorizationException(ex.type, ex.code, ex.error, ex.errorDescription, ex.errorUri, rootCause);
    }

    /** The template's type and code, with the error, description and URI the server gave. */
    public static AuthorizationException fromOAuthTemplate(AuthorizationException ex, @Nullable String errorOverride,
                                                           @Nullable String errorDescriptionOverride,
                                                           @Nullable Uri errorUriOverride) {
        // An override is used only when it is non-null; otherwise the template's value stays.
        // Example: INVALID_GRANT with description "Bad code" gives type 2, code 2002, error
        // "invalid_grant", and message "Bad code".
        return new AuthorizationException(ex.type, ex.code,
                errorOverride != null ? errorOverride : ex.error,
                errorDescriptionOverride != null ? errorDescriptionOverride : ex.errorDescription,
                errorUriOverride != null ? errorUriOverride : ex.errorUri,
                null);
    }

    /** The authorization error a redirect URI names in its "error" parameters. */
    public static AuthorizationException fromOAuthRedirect(Uri redirectUri) {
        // getQueryParameter returns null for an absent parameter. A missing "error" therefore maps
        // to OTHER.
        String error = redirectUri.getQueryParameter("error");
        String errorDescription = redirectUri.getQueryParameter("error_description");
        String errorUri = redirectUri.getQueryParameter("error_uri");
        AuthorizationException base = AuthorizationRequestErrors.byString(error);
        // The raw error string is kept even when the lookup fell back to OTHER, so an unlisted
        // value is not lost. The URI is parsed only when the parameter is present.
        return new AuthorizationException(base.type, base.code, error,
                errorDescription != null ? errorDescription : base.errorDescription,
                errorUri != null ? Uri.parse(errorUri) : base.errorUri, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AuthorizationException)) {
            return false;
        }
        AuthorizationException other = (AuthorizationException) obj;
        // Error string, description, URI and cause are ignored. So a fromOAuthRedirect result
        // equals AuthorizationRequestErrors.ACCESS_DENIED whatever description it carries.
        return type == other.type && code == other.code;
    }

    @Override
    public int hashCode() {
        // Uses only the two fields equals compares, keeping the two consistent. Example: type 1,
        // code 1002 gives (1 + 31) * 31 + 1002 = 1994.
        return (type + 31) * 31 + code;
    }
}
