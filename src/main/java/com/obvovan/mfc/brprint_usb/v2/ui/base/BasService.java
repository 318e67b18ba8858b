/*
 * Retrofit declaration of a GET that fetches service registration details for a country and a
 * device model. It sends fixed owner, content-type and API-key headers plus a caller-supplied
 * User-Agent.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BasService {

    @Headers({"X-BOC-OWner-ID:2","Content-Type:application/x-www-form-urlencoded","X-API-Key:YOUR_API_KEY"})
    @GET("/apis/v1/countries/{country_name}/urls")
    Call<ServiceRegistrationInfo> getServiceRegistrationInfo(
            @Header("User-Agent") String name,
            @Path(value = "country_name") String countryName,
            @Query("device_model") String modelName
    );

}
