/*
 * An OkHttp interceptor that adds an HTTP Basic Authorization header to each request, built from
 * the key and secret given to the constructor.
 */
package com.prilafen.connect.Util;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AccessTokenInterceptor implements Interceptor {

    private String CONSUMER_KEY;
    private String CONSUMER_SECRET;

    public AccessTokenInterceptor(String cons_key, String cons_secret){
        this.CONSUMER_KEY = cons_key;
        this.CONSUMER_SECRET = cons_secret;
    }
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        String credentials = CONSUMER_KEY + ":" + CONSUMER_SECRET;
        // NO_WRAP keeps the encoded value on one line; a line break inside a header value would
        // make the header invalid.
        String basic = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        request = request.newBuilder().addHeader("Authorization", "Basic " + basic).build();

        return chain.proceed(request);
    }
}
