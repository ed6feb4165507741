/*
 * Fetches an access token from oauth/v1/generate with a client-credentials grant, parsed into
 * AccesToken2.
 */
package com.prilafen.connect.Util;

import com.prilafen.connect.model.AccesToken2;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AuthApi2 {
    @GET("oauth/v1/generate?grant_type=client_credentials")
    Call<AccesToken2> getAccessToken();
}
