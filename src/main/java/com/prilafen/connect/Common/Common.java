/*
 * Holds fixed string values used elsewhere and builds the APIService used for messaging requests.
 */
package com.prilafen.connect.Common;

import com.prilafen.connect.Util.APIService;
import com.prilafen.connect.Util.RetrofitClient;

public class Common {

    /**
     * Read from the fcm.url system property, falling back to the default when the property is
     * unset.
     */
    private static final String BASE_URL = System.getProperty("fcm.url", "https://fcm.googleapis.com");

    public static final String USERID = "user";
    public static final String SIGN_IN_METHOD = "other";
    public static final String GENDER = "gender";
    public static final String INTERESTED_IN = "interest";
    public static final String MIN = "18";
    public static final String MAX = "50";
    public static final String COINS = "0";
    public static final String PAYMENT = "notpaid";
    public static final String STATUS = "inactive";
    public static final String NOTIFICATION = "none";
    public static final String phone = "phone";
    public static final String PHOTO = "PHOTO";
    public static final String PREMIUM = "unpaid";
    public static final String COUNTRY = "country";

    /**
     * Each call creates an APIService proxy from the Retrofit client that RetrofitClient returns
     * for BASE_URL.
     */
    public static APIService getFCMService(){
        return RetrofitClient.getClient(BASE_URL).create(APIService.class);
    }
}
