/*
 * Declares a Retrofit call that posts a DataMessage as JSON to fcm/send with fixed Content-Type
 * and Authorization headers, returning MyResponse.
 */
package com.prilafen.connect.Util;

import com.prilafen.connect.model.DataMessage;
import com.prilafen.connect.model.MyResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface APIService {
    @Headers(
            {
                    "Content-Type:application/json",
                    "Authorization:key=YOUR_FCM_SERVER_KEY"
            }
    )
    @POST("fcm/send")
    Call<MyResponse> sendNotification (@Body DataMessage body);
}
