package com.prilafen.connect.Util;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the Daraja access token as HTTP Bearer authorization to every request it handles.
 */
public class AuthInterceptor implements Interceptor {

    /**
     * Fixed at construction, so a new token needs a new interceptor.
     */
    private String token;

    public AuthInterceptor(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();

        // addHeader appends, so a request that already has Authorization is sent with two.
        request = request.newBuilder().addHeader("Authorization", "Bearer " + token).build();

        return chain.proceed(request);
    }
}
