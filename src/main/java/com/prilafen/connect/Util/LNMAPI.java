/*
 * Posts an LNMExpress body to mpesa/stkpush/v1/processrequest and parses the reply as LNMResult.
 */
package com.prilafen.connect.Util;

import com.prilafen.connect.model.LNMExpress;
import com.prilafen.connect.model.LNMResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LNMAPI {
    @POST("mpesa/stkpush/v1/processrequest")
    Call<LNMResult> getLNMPesa(@Body LNMExpress body);
}
