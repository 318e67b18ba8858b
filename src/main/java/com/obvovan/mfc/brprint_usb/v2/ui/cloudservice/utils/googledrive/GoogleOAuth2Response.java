/*
 * Holds the fields Gson reads from a token-endpoint JSON reply, mapping its snake_case keys onto
 * fields. The getters return the fields as read, so an absent key gives null for a string and 0
 * for expiresIn.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive;

import com.google.gson.annotations.SerializedName;

/**
 * Body of Google's OAuth2 token endpoint, read by Retrofit's Gson converter.
 */
public class GoogleOAuth2Response {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private int expiresIn;
    @SerializedName("id_token")
    private String idToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getIdToken() {
        return idToken;
    }
}
