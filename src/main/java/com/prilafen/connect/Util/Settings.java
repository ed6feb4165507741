package com.prilafen.connect.Util;

/**
 * M-Pesa Daraja settings. The keys, short code, pass key and callback URL are placeholders: put
 * the values of your own Daraja app here.
 */
public class Settings {

    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    public static final String BUSINESS_SHORT_CODE = "000000";
    public static final String PASSKEY = "YOUR_PASSKEY";
    public static final String CALLBACK_URL = "https://your.callback.host/mpesa/callback";
    public static final String TRANSACTION_TYPE = "CustomerPayBillOnline";
    public static final String ACCOUNT_REFERENCE = "Connect";
    /**
     * Price of premium in Kenyan shillings, as the API takes it: a whole number written as text.
     */
    public static final String AMOUNT = "100";

    /**
     * The Daraja host for env; the system property daraja.url, when set, takes its place.
     */
    public static String darajaUrl(Env env) {
        // Both hosts end in "/", which Retrofit's baseUrl requires; a daraja.url override needs
        // the trailing slash too.
        return System.getProperty("daraja.url", env == Env.SANDBOX ? "https://sandbox.safaricom.co.ke/" : "https://api.safaricom.co.ke/");
    }

    /**
     * Writes a Kenyan number (07..., 7..., +2547..., 2547..., spaces allowed) as 2547XXXXXXXX.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // For example, "0712 345 678" gives "254712345678", "712345678" (nine digits) gets 254 in
        // front, and "+254712345678" only loses the plus. Null input throws; any other shape comes
        // back as bare digits.
        phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
        if (phoneNumber.startsWith("0")) {
            return "254" + phoneNumber.substring(1);
        } else if (phoneNumber.length() == 9) {
            return "254" + phoneNumber;
        }
        return phoneNumber;
    }
}
