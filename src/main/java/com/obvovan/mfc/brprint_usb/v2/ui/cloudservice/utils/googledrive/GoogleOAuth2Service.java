/*
 * Retrofit interface for the OAuth token endpoints. One call posts form-encoded fields to obtain
 * token info, and the other posts a token as a query parameter to revoke it, with no response
 * body.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GoogleOAuth2Service {
    @FormUrlEncoded
    @POST("o/oauth2/token")
    Call<GoogleOAuth2Response> getOAuth2TokenInfo(@FieldMap Map<String, String> parameters);

    @POST("o/oauth2/revoke")
    Call<Void> revokeOAuth2TokenInfo(@Query("token") String token);
}
