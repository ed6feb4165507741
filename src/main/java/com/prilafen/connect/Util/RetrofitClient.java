package com.prilafen.connect.Util;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Retrofit client with a Gson converter for the given base URL.
 */
public class RetrofitClient {

    /**
     * Builds a new instance on every call. baseUrl must end in "/" or Retrofit throws.
     */
    public static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
