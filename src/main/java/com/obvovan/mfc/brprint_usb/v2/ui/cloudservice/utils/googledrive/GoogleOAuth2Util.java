/*
 * Runs the Google OAuth2 authorization-code flow with a PKCE challenge, and keeps its results in
 * one private SharedPreferences file that it shares with GoogleOAuthActivity. createOAuth2Uri
 * first stores a random state and a code verifier, then builds the consent URL. After the
 * redirect, verifyOAuthResponseUri checks the returned state. requestOAuth2TokenInfo then sends
 * the code and the stored verifier, saves the tokens and takes the account email from the ID
 * token. Later callers use shouldRefreshAccessToken and refreshOAuth2TokenInfo to renew access,
 * getCendential to pass the tokens to the Google API client, and revokeOAuth2TokenInfo to revoke
 * and wipe everything. All token calls block and go through one lazily built Retrofit instance,
 * and handleTokenRequestErrorResponse turns their HTTP statuses into AuthorizationException
 * values.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Google OAuth utility class
 */
public class GoogleOAuth2Util {

    /**
     * Sent as client_id in the consent URL, in both token request bodies and to GoogleCredential;
     * using one constant keeps all four identical.
     */
    private static final String GOOGLE_OAUTH2_CLIENT_ID = "YOUR_GOOGLE_OAUTH2_CLIENT_ID.apps.googleusercontent.com";

    /**
     * The token endpoint expects the code exchange to repeat the redirect_uri used in the consent
     * URL, so both the URL and prepareBodyMap4AuthCode read this one value.
     */
    private static final String GOOGLE_OAUTH2_REDIRECT_URI = "com.obvovan.mfc.brprint:/oauth2redirect";

    /**
     * Same file name that the activity exposes, so the state, verifier, tokens and email all live
     * in one file, and clearOAuth2TokenInfo wipes them in a single call.
     */
    private static final String SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO = GoogleOAuthActivity.GOOGLEDRIVE_SHRED_PREFS;

    /**
     * The email is stored under a key taken from BrStorageServiceGeneric, but inside this class's
     * prefs file.
     */
    private static final String SHARED_KEY_GOOGLE_USER_EMAIL = BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME;

    /**
     * Create OAuth request URL
     *    https://accounts.google.com/o/oauth2/auth?
     *    client_id=<GOOGLE_OAUTH2_CLIENT_ID>&
     *    redirect_uri=<GOOGLE_OAUTH2_REDIRECT_URI>&
     *    response_type=code&
     *    scope=email+https://www.googleapis.com/auth/cloudprint+https://www.googleapis.com/auth/gmail.readonly+https://www.googleapis.com/auth/drive.readonly&
     *    access_type=offline&
     *    state=<STATE>&
     *    code_challenge=<CODE_CHALLENGE>&
     *    code_challenge_method=S256
     * The state and the code verifier are kept for the redirect and the token request.
     * @param context Context
     * @return Google OAuth validation URL
     */
    public static String createOAuth2Uri(final Context context) {
        // The state ties the redirect to this request; verifyOAuthResponseUri later compares the
        // returned value with the stored one.
        final String state = createRandomString();
        // The verifier stays on the device. Only its SHA-256 challenge goes into the URL, and the
        // raw value is sent with the code exchange so the token endpoint can match the two.
        final String codeVerifier = createRandomString();
        // apply() writes to disk asynchronously but updates the in-memory prefs at once, so reads
        // in this process after the browser returns see both values. Calling this again overwrites
        // them, so only the latest URL's redirect passes the state check.
        context.getSharedPreferences(SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE).edit()
                .putString("google_oauth2_state", state)
                .putString("google_oauth2_code_verifier", codeVerifier)
                .apply();
        // Values go in without URL encoding. The scope entries are joined with '+', which a query
        // string decodes as spaces. access_type=offline asks for a refresh token as well as the
        // access token.
        return String.format(
                "https://accounts.google.com/o/oauth2/auth?client_id=%s&redirect_uri=%s&response_type=%s&scope=%s&access_type=%s&state=%s&code_challenge=%s&code_challenge_method=S256",
                GOOGLE_OAUTH2_CLIENT_ID,
                GOOGLE_OAUTH2_REDIRECT_URI,
                "code",
                "email"
                        + "+https://www.googleapis.com/auth/cloudprint"
                        + "+https://www.googleapis.com/auth/gmail.readonly"
                        + "+https://www.googleapis.com/auth/drive.readonly",
                "offline",
                state,
                createCodeChallenge(codeVerifier));
    }

    /**
     * Check Google OAuth Response URI
     * @param context Context
     * @param uri Google OAuth Response URI
     * @throws AuthorizationException OAuth Exception
     */
    public static void verifyOAuthResponseUri(final Context context, final Uri uri) throws AuthorizationException {
        // With no URI there is nothing to check, so this fails before any parameter is read.
        if (uri == null) {
            throw AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.AuthorizationRequestErrors.OTHER,
                    "Empty_Response_Uri",
                    "Empty Response Uri",
                    null);
        }
        // A redirect that carries an error parameter, for example error=access_denied when the
        // user declines, is turned into an exception before the state is looked at.
        Set<String> errorResponseSet = uri.getQueryParameterNames();
        if (errorResponseSet != null && errorResponseSet.contains("error")) {
            throw AuthorizationException.fromOAuthRedirect(uri);
        }
        final String state = uri.getQueryParameter("state");
        // Fails when the state is missing or differs from the one createOAuth2Uri stored. It also
        // fails when none was stored, because equals(null) is false.
        if (state == null || !state.equals(context.getSharedPreferences(
                SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE).getString("google_oauth2_state", null))) {
            throw AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.AuthorizationRequestErrors.OTHER,
                    "State_Mismatch",
                    "State Mismatch",
                    null);
        }
    }

    /**
     * Retrieve new access_token for accessing Google API resource.
     * @param context Context
     * @param dataString Google OAuth Response URI String
     * @throws AuthorizationException OAuth Exception
     */
    public static void requestOAuth2TokenInfo(final Context context, final String dataString)
            throws AuthorizationException {
        // A null context or an empty string gets the same error as a missing code, before anything
        // is parsed.
        if (context == null || TextUtils.isEmpty(dataString)) {
            throw AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.TokenRequestErrors.OTHER,
                    "Invalid_Authrization_Code",
                    "Invalid Authrization Code",
                    null
            );
        }
        // dataString contains the authorization code in the form of "....code=<AUTHORIZATION_CODE>&...".
        int start = dataString.indexOf("code=");
        // Example: for 'scheme:/oauth2redirect?state=s&code=4%2Fab&scope=x', start moves past
        // 'code=' to the '4', end stops at the next '&', and the substring is '4%2Fab'.
        start += "code=".length();
        int end = dataString.indexOf("&", start);
        // When no '&' follows, the code runs to the end of the string.
        if (end < 0) {
            end = dataString.length();
        }

        final int max = dataString.length();
        // Rejects an empty code; for example '...code=&state=s' gives end equal to start.
        if (start > end || start > max || end > max
                || TextUtils.isEmpty(dataString.substring(start, end))) {
            throw AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.TokenRequestErrors.OTHER,
                    "Invalid_Authrization_Code",
                    "Invalid Authrization Code",
                    null
            );
        }

        // Percent-decoding turns '4%2Fab' into '4/ab', the raw code value.
        String code = Uri.decode(dataString.substring(start, end));

        try {
            // Blocks the calling thread. The code verifier saved by createOAuth2Uri goes with the
            // code, or an empty string if none is stored.
            final Response<GoogleOAuth2Response> response = getRetrofit()
                    .create(GoogleOAuth2Service.class)
                    .getOAuth2TokenInfo(prepareBodyMap4AuthCode(code, context.getSharedPreferences(
                            SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE).getString("google_oauth2_code_verifier", "")))
                    .execute();
            // Throws for any status other than 200, so the body below is only read after a
            // success.
            handleTokenRequestErrorResponse(response);

            final GoogleOAuth2Response tokenResponse = response.body();
            if (tokenResponse == null) {
                throw AuthorizationException.fromOAuthTemplate(
                        AuthorizationException.GeneralErrors.TOKEN_RESPONSE_CONSTRUCTION_ERROR,
                        "Empty_Token_Info",
                        "Empty Token Info",
                        null
                );
            }
            // Tokens are saved before the ID token is parsed, so a failure to extract the email
            // below still leaves the tokens stored even though this method throws.
            saveOAuth2TokenInfo(context, tokenResponse);

            final String idToken = tokenResponse.getIdToken();
            decodeAndSaveIdToken(context, idToken);
        } catch (SocketTimeoutException e) {
            // Timeouts and DNS failures both become the shared NETWORK_ERROR, which the activity
            // reports with its own result code. These catches must stay ahead of IOException,
            // their supertype, or the code will not compile.
            throw AuthorizationException.GeneralErrors.NETWORK_ERROR;
        } catch (UnknownHostException e) {
            throw AuthorizationException.GeneralErrors.NETWORK_ERROR;
        } catch (IOException e) {
            // Any other I/O failure, such as a dropped connection, is wrapped as a generic token
            // request error.
            throw AuthorizationException.fromTemplate(
                    AuthorizationException.TokenRequestErrors.OTHER,
                    e);
        }
    }

    /**
     * Refresh one access_token for accessing Google API resource.
     * @param context Context
     * @throws AuthorizationException OAuth Exception
     */
    public static void refreshOAuth2TokenInfo(final Context context)
            throws AuthorizationException {
        // No stored refresh token means sign-in never finished or the tokens were cleared, so
        // there is nothing to refresh.
        if (context == null || TextUtils.isEmpty(getRefreshToken(context))) {
            throw AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.TokenRequestErrors.OTHER,
                    "Empty_Refresh_Token",
                    "Empty Refresh Token",
                    null
            );
        }
        // The value is kept so the response's refresh token can be compared with it below.
        final String oldValueOfRefreshToken = getRefreshToken(context);

        try {
            final Response<GoogleOAuth2Response> response = getRetrofit()
                    .create(GoogleOAuth2Service.class)
                    .getOAuth2TokenInfo(prepareBodyMapForRefreshToken(oldValueOfRefreshToken))
                    .execute();
            handleTokenRequestErrorResponse(response);

            final GoogleOAuth2Response tokenResponse = response.body();
            if (tokenResponse == null) {
                throw AuthorizationException.fromOAuthTemplate(
                        AuthorizationException.GeneralErrors.TOKEN_RESPONSE_CONSTRUCTION_ERROR,
                        "Empty_Token_Info",
                        "Empty Token Info",
                        null
                );
            }

            // Only the access token, its expiry and the save time are overwritten; the stored
            // refresh token stays unless the block below replaces it.
            saveAccessToken(context, tokenResponse);

            final String newRefreshToken = tokenResponse.getRefreshToken();
            // The stored refresh token is replaced only when the server returned a non-empty one
            // that differs from the old value. An absent one keeps the old token.
            if (!TextUtils.isEmpty(newRefreshToken) && !newRefreshToken.equals(oldValueOfRefreshToken)) {
                saveRefreshTokenIfChanged(context, tokenResponse);
            }
        } catch (SocketTimeoutException e) {
            throw AuthorizationException.GeneralErrors.NETWORK_ERROR;
        } catch (UnknownHostException e) {
            throw AuthorizationException.GeneralErrors.NETWORK_ERROR;
        } catch (IOException e) {
            throw AuthorizationException.fromTemplate(
                    AuthorizationException.TokenRequestErrors.OTHER,
                    e);
        }
    }

    /**
     * Revoke one old refresh_token for accessing Google API resource.
     * @param context Context
     * @throws AuthorizationException OAuth Exception
     */
    public static void revokeOAuth2TokenInfo(final Context context) throws AuthorizationException {
        if (context == null || TextUtils.isEmpty(getRefreshToken(context))) {
            throw AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.TokenRequestErrors.OTHER,
                    "Empty_Refresh_Token",
                    "Empty Refresh Token",
                    null
            );
        }
        // The token read here is the one sent for revocation.
        final String oldValueOfRefreshToken = getRefreshToken(context);

        try {
            // Only I/O failures are reported; the status code of the revoke response does not
            // change the outcome.
            getRetrofit()
                    .create(GoogleOAuth2Service.class)
                    .revokeOAuth2TokenInfo(oldValueOfRefreshToken)
                    .execute()
                    .code();
        } catch (SocketTimeoutException e) {
            throw AuthorizationException.GeneralErrors.NETWORK_ERROR;
        } catch (UnknownHostException e) {
            throw AuthorizationException.GeneralErrors.NETWORK_ERROR;
        } catch (IOException e) {
            throw AuthorizationException.fromTemplate(
                    AuthorizationException.TokenRequestErrors.OTHER,
                    e);
        } finally {
            // Runs after success and after every failure, so local tokens, state and email are
            // wiped even when the revoke request never reached the server.
            clearOAuth2TokenInfo(context);
        }
    }

    /**
     * Form fields for the authorization_code grant: the code, the PKCE verifier and the same
     * redirect_uri as the consent URL.
     */
    private static Map<String, String> prepareBodyMap4AuthCode(@NonNull final String authCode,
                                                               @NonNull final String codeVerifier) {
        final Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("code", authCode);
        bodyMap.put("code_verifier", codeVerifier);
        bodyMap.put("client_id", GOOGLE_OAUTH2_CLIENT_ID);
        bodyMap.put("client_secret", "");
        bodyMap.put("redirect_uri", GOOGLE_OAUTH2_REDIRECT_URI);
        bodyMap.put("grant_type", "authorization_code");
        return bodyMap;
    }

    /**
     * Form fields for the refresh_token grant; no redirect_uri or verifier is needed here.
     */
    private static Map<String, String> prepareBodyMapForRefreshToken(@NonNull final String refreshToken) {
        final Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("client_id", GOOGLE_OAUTH2_CLIENT_ID);
        bodyMap.put("client_secret", "");
        bodyMap.put("refresh_token", refreshToken);
        bodyMap.put("grant_type", "refresh_token");
        return bodyMap;
    }

    /**
     * Uses 32 random bytes, which give 43 URL-safe characters with no padding or line breaks (256
     * bits / 6 = 42.67, rounded up). The string works both as state and as a PKCE verifier, which
     * must be 43 to 128 characters long.
     */
    private static String createRandomString() {
        final byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Builds the S256 challenge: SHA-256 of the verifier's ASCII bytes, encoded as base64url
     * without padding. The 32-byte digest gives 43 characters.
     */
    private static String createCodeChallenge(@NonNull final String codeVerifier) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so reaching this branch means a broken
            // runtime.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns normally only for status 200. Every other status throws an exception chosen by its
     * range.
     */
    private static <T> void handleTokenRequestErrorResponse(Response<T> response) throws AuthorizationException {
        switch (response.code()) {
            case 200: // No Error
                return;
            case 400: // See AuthorizationException.TokenRequestErrors
                try {
                    final String errorStr = response.errorBody().string();
                    JSONObject errorJson = new JSONObject(errorStr);
                    // A 400 body such as {"error":"invalid_grant"} is mapped by its error string
                    // to a TokenRequestErrors value.
                    throw AuthorizationException.TokenRequestErrors.byString(
                            JsonUtil.getStringIfDefined(errorJson, "error"));
                } catch (NullPointerException e) {
                    // errorBody() can be null, and calling string() on it lands here.
                    throw AuthorizationException.TokenRequestErrors.OTHER;
                } catch (IOException e) {
                    // Error while reading the error body
                    throw AuthorizationException.TokenRequestErrors.OTHER;
                } catch (JSONException e) {
                    // Error while deserializing the error JSON response
                    throw AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR;
                }
            case 401:
                throw AuthorizationException.TokenRequestErrors.CLIENT_ERROR;
            default:
                // Examples: 403 gives CLIENT_ERROR, 503 gives SERVER_ERROR, and a non-200 status
                // below 400, such as 204 or 302, gives OTHER.
                if (response.code() > 400 && response.code() < 500) {
                    throw AuthorizationException.TokenRequestErrors.CLIENT_ERROR;
                } else if (response.code() >= 500) {
                    throw AuthorizationException.GeneralErrors.SERVER_ERROR;
                } else {
                    throw AuthorizationException.TokenRequestErrors.OTHER;
                }
        }
    }

    /**
     * Save all of this response
     * @param context Context
     * @param tokenInfoResponse Google OAuth Response
     */
    public static void saveOAuth2TokenInfo(final Context context,
                                           final GoogleOAuth2Response tokenInfoResponse) {

        // Null inputs are ignored silently instead of causing an error.
        if (context == null || tokenInfoResponse == null) {
            return;
        }

        final SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE).edit();

        // Stores the access token, refresh token, expiry in seconds and the save time together.
        // shouldRefreshAccessToken measures the expiry from that save time.
        editor.putString("authtoken", tokenInfoResponse.getAccessToken());
        editor.putString(
                "google_oauth2_refresh_token", tokenInfoResponse.getRefreshToken());
        editor.putInt(
                "google_oauth2_expires_in", tokenInfoResponse.getExpiresIn());
        editor.putLong("google_oauth2_save_access_token_time",
                System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Clear all this response
     * @param context Context
     */
    public static void clearOAuth2TokenInfo(final Context context) {
        if (context == null) {
            return;
        }

        final SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE).edit();

        // clear() removes every key in this file, including the state, the verifier and the saved
        // email, not just the tokens.
        editor.clear();
        editor.apply();
    }

    /**
     * Save new access token
     * @param context Context
     * @param accessTokenInfoResponse Google OAuth Response
     */
    public static void saveAccessToken(final Context context,
                                       final GoogleOAuth2Response accessTokenInfoResponse) {

        if (context == null || accessTokenInfoResponse == null) {
            return;
        }

        final SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE).edit();

        // The refresh token is left untouched. The save time is reset, so the new expires_in
        // counts from now.
        editor.putString("authtoken", accessTokenInfoResponse.getAccessToken());
        editor.putInt(
                "google_oauth2_expires_in", accessTokenInfoResponse.getExpiresIn());
        editor.putLong("google_oauth2_save_access_token_time",
                System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Return old access token
     * @param context Context
     * @return old access token
     */
    public static String getAccessToken(Context context) {
        if (context == null) {
            return "";
        } else {
            final SharedPreferences pref = context.getSharedPreferences(
                    SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE);
            // Returns an empty string rather than null when nothing is stored, which
            // TextUtils.isEmpty checks treat the same way.
            return pref.getString("authtoken", "");
        }
    }

    /**
     * Save new refresh token
     * @param context Context
     * @param tokenInfoResponse Google OAuth Response
     */
    public static void saveRefreshTokenIfChanged(final Context context,
                                                 final GoogleOAuth2Response tokenInfoResponse) {

        if (context == null || tokenInfoResponse == null) {
            return;
        }

        final SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE).edit();

        // Only the refresh token is written; the access token and expiry stay as they are.
        editor.putString(
                "google_oauth2_refresh_token", tokenInfoResponse.getRefreshToken());
        editor.apply();
    }

    /**
     * Return old refresh token
     * @param context Context
     * @return old refresh token
     */
    public static String getRefreshToken(Context context) {
        if (context == null) {
            return "";
        } else {
            final SharedPreferences pref = context.getSharedPreferences
                    (SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE);
            // An empty result is what refreshOAuth2TokenInfo and revokeOAuth2TokenInfo treat as
            // "not signed in".
            return pref.getString("google_oauth2_refresh_token", "");
        }
    }

    /**
     * Save user email
     * @param context Context
     * @param userEmail user email
     */
    public static void saveUserEmail(final Context context, final String userEmail) {

        // An empty email is skipped, so an earlier saved value is not overwritten.
        if (context == null || TextUtils.isEmpty(userEmail)) {
            return;
        }

        final SharedPreferences.Editor editor = context.getSharedPreferences(
                SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE).edit();

        editor.putString(SHARED_KEY_GOOGLE_USER_EMAIL, userEmail);
        editor.apply();
    }

    /**
     * Return user email
     * @param context Context
     * @return user email
     */
    public static String getUserEmail(final Context context) {
        if (context == null) {
            return "";
        } else {
            final SharedPreferences pref = context.getSharedPreferences(
                    SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE);
            return pref.getString(SHARED_KEY_GOOGLE_USER_EMAIL, "");
        }
    }

    /**
     * Get Credentical for Google API Client
     * @param context Context
     * @return Credentical
     */
    public static Credential getCendential(Context context) {
        if(context == null){
            return null;
        }
        String accessToken = getAccessToken(context);
        String refreshToken = getRefreshToken(context);
        // Returns null unless both tokens are stored.
        if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken))
            return null;
        // The token server URL is the google.oauth.url system property, defaulting to
        // accounts.google.com, plus 'o/oauth2/token'. RetrofitHolder uses the same property.
        // Because the path is appended directly, an override needs a trailing slash.
        GoogleCredential credential = new GoogleCredential.Builder()
                .setJsonFactory(new GsonFactory())
                .setTransport(AndroidHttp.newCompatibleTransport())
                .setClientSecrets(GOOGLE_OAUTH2_CLIENT_ID, "")
                .setTokenServerEncodedUrl(System.getProperty("google.oauth.url", "https://accounts.google.com/") + "o/oauth2/token")
                .build()
                .setAccessToken(accessToken)
                .setRefreshToken(refreshToken);
        return credential;
    }

    /**
     * detect access token should be refresh
     * @param context context
     * @return boolean
     */
    public static boolean shouldRefreshAccessToken(final Context context) {
        if (context == null) {
            return true;
        }

        final SharedPreferences pref = context.getSharedPreferences(
                SHARED_NAME_GOOGLE_OAUTH2_TOKEN_INFO, Context.MODE_PRIVATE);
        final long currentTime = System.currentTimeMillis();
        // expires_in is in seconds. With nothing saved, both values default to 0, so the deadline
        // falls at the epoch and refreshing is always reported as needed.
        final long expiresIn = pref.getInt("google_oauth2_expires_in", 0);
        final long lastVerifiedTime =
                pref.getLong("google_oauth2_save_access_token_time",0L);
        final long diffTime = lastVerifiedTime + (expiresIn * 1000L) - currentTime;
        // Reports true once the token is within five minutes of expiry. For example, with a save
        // at t and expires_in 3600, the difference is t + 3,600,000 − now, which drops to 300,000
        // or less from t + 55 minutes on.
        return diffTime <= 5 * 60 * 1000L; //(diffTime<= 5 m)
    }

    public static boolean isOnActivityResultCalledBeforeFinish() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    private static Retrofit getRetrofit() {
        return RetrofitHolder.INSTANCE;
    }

    private static class RetrofitHolder {
        /**
         * Holder idiom: the JVM builds this Retrofit once, on first use, and makes that
         * thread-safe. The base URL property is read only at that moment, so later changes to it
         * are ignored.
         */
        private static final Retrofit INSTANCE = new Retrofit.Builder()
                .baseUrl(System.getProperty("google.oauth.url", "https://accounts.google.com/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static void decodeAndSaveIdToken(@Nullable final Context context,
                                             @Nullable final String idToken)
            throws AuthorizationException {
        // Fetch User Email from response
        if (context == null || TextUtils.isEmpty(idToken)) {
            // This can throw after the tokens were already saved by requestOAuth2TokenInfo.
            throw AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.GeneralErrors.ID_TOKEN_PARSING_ERROR,
                    "Empty_Id_Token",
                    "Empty Id Token",
                    null);
        }

        // A JWT has the form header.payload.signature, and index 1 is the payload that holds the
        // claims.
        final String[] jwtParts = idToken.split("\\.");
        // A token with no '.' splits into one part and ends in the ID_TOKEN_PARSING_ERROR branch.
        if (jwtParts != null && jwtParts.length > 1) {
            final String claim = decodeJWTSection(jwtParts[1]);
            Log.d("GoogleOAuthUtil", "decodeIdToken: " + claim);
            if (TextUtils.isEmpty(claim)) {
                Log.d("GoogleOAuthUtil", "decodeIdToken: claim is empty");
                throw AuthorizationException.GeneralErrors.ID_TOKEN_VALIDATION_ERROR;
            }

            final JSONObject claim_json;
            try {
                claim_json = new JSONObject(claim);
                // getString throws JSONException when there is no email claim, and the catch below
                // maps that to ID_TOKEN_PARSING_ERROR.
                final String email = claim_json.getString("email");
                if (TextUtils.isEmpty(email)) {
                    throw AuthorizationException.fromOAuthTemplate(
                            AuthorizationException.GeneralErrors.ID_TOKEN_PARSING_ERROR,
                            "Empty_Email",
                            "Empty Email", null);
                }

                saveUserEmail(context, email);

            } catch (JSONException e) {
                throw AuthorizationException.fromTemplate(
                        AuthorizationException.GeneralErrors.ID_TOKEN_PARSING_ERROR, e);
            }
        } else {
            throw AuthorizationException.GeneralErrors.ID_TOKEN_PARSING_ERROR;
        }
    }

    private static String decodeJWTSection(@NonNull final String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return "";
        }
        final byte[] decoded = Base64.decode(encoded, Base64.URL_SAFE);
        // The bytes become a String in the platform default charset, which on Android is UTF-8.
        return new String(decoded);
    }
}
