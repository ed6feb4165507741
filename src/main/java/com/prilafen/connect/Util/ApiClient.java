package com.prilafen.connect.Util;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Each API is built once and cached; the STK push API is built again for a new token.
     */
    private static LNMAPI LNMAPI;
    private static String token;
    private static HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
    private static AuthApi2 authAPI2;

    static {
        // Headers and bodies carry credentials and tokens, so only request lines are logged
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
    }

    /**
     * Returns the token API; the base URL and credentials only take effect on the first call.
     */
    public static AuthApi2 getAuthAPI2(String cons_key, String cons_secret, String b_url){
        if(authAPI2 == null) {
            OkHttpClient.Builder okHttpClient = new OkHttpClient
                    .Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .addInterceptor(new AccessTokenInterceptor(cons_key, cons_secret));

            Retrofit retrofit_Auth = new Retrofit.Builder()
                    .baseUrl(b_url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient.build())
                    .build();
            authAPI2 = retrofit_Auth.create(AuthApi2.class);
        }

        return authAPI2;
    }
    /**
     * Returns the STK push API sending the token t; a client made for an earlier token is
     * replaced.
     */
    public static LNMAPI getAPI(String url, String t){
        if (LNMAPI == null || !Objects.equals(t, token)){
            token = t;
            OkHttpClient.Builder okHttpClient = new OkHttpClient
                    .Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .addInterceptor(new AuthInterceptor(t));

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient.build())
                    .build();

            LNMAPI = retrofit.create(LNMAPI.class);
        }
        return LNMAPI;
    }
}
