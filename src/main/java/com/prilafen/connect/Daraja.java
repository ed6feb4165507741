/*
 * Wraps two asynchronous Retrofit calls to the Daraja API: one fetches an access token from a
 * consumer key and secret, the other sends an express payment request with that token. The static
 * with() builds an instance and starts authentication at once. The callback stores the token in
 * accessToken2, which requestMPESAExpress requires. Both calls report through a DarajaListener,
 * passing either the parsed body or an error message read from string resources through the
 * Facebook SDK's application context.
 */
package com.prilafen.connect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.prilafen.connect.Util.ApiClient;
import com.prilafen.connect.Util.DarajaListener;
import com.prilafen.connect.Util.Env;
import com.prilafen.connect.Util.Settings;
import com.prilafen.connect.model.AccesToken2;
import com.prilafen.connect.model.LNMExpress;
import com.prilafen.connect.model.LNMResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Daraja {

    private String CONSUMER_KEY;
    private String CONSUMER_SECRET;
    private Env env;
    /**
     * Null until authentication succeeds; it is set at most once per instance because auth runs
     * only from with().
     */
    @Nullable
    private AccesToken2 accessToken2;


    /**
     * env picks the host of every request (see Settings.darajaUrl).
     */
    private Daraja(Env env, String CONSUMER_KEY, String CONSUMER_SECRET){

        this.CONSUMER_KEY = CONSUMER_KEY;
        this.CONSUMER_SECRET = CONSUMER_SECRET;
        this.env = env;

    }

    /**
     *
     * @param CONSUMER_KEY Your consumer key from Daraja
     * @param CONSUMER_SECRET Your consumer secret from daraja
     * @param listener listen to authentication outcome
     * @return Daraja object
     */
    public static Daraja with(String CONSUMER_KEY, String CONSUMER_SECRET, DarajaListener<AccesToken2> listener){
        // Without an env argument, requests go to the Env.PRODUCTION host.
        return with(CONSUMER_KEY, CONSUMER_SECRET, Env.PRODUCTION, listener);
    }

    /**
     *
     * @param CONSUMER_KEY Your consumer key from Daraja
     * @param CONSUMER_SECRET  Your consumer secret from daraja
     * @param env environment, picks the request host
     * @param listener listen to authentication outcome
     * @return Daraja object
     */
    public static Daraja with(String CONSUMER_KEY, String CONSUMER_SECRET, Env env, DarajaListener<AccesToken2> listener){
        Daraja daraja = new Daraja(env, CONSUMER_KEY, CONSUMER_SECRET);
        // auth only enqueues the call, so the instance is returned before a token exists; a
        // payment request made before onResult fires is rejected with authentication_failed.
        daraja.auth(listener);
        return daraja;
    }

    /**
     * Authenticate your consumer key and secret
     */
    private void auth(final DarajaListener<AccesToken2> listener) {
        // The key and secret go to ApiClient.getAuthAPI2 together with the host chosen by env, and
        // the token endpoint is then called asynchronously.
        Call<AccesToken2> call = ApiClient
                .getAuthAPI2(
                        CONSUMER_KEY,
                        CONSUMER_SECRET,
                        Settings.darajaUrl(env)
                )
                .getAccessToken();
        call.enqueue(new Callback<AccesToken2>() {
            @Override
            public void onResponse(@NonNull Call<AccesToken2> call, @NonNull Response<AccesToken2> response) {
                if (response.isSuccessful()) {
                    AccesToken2 accessToken2 = response.body();
                    // A successful status with an empty body is treated as a failed authentication
                    // and nothing is stored.
                    if (accessToken2 != null) {
                        Daraja.this.accessToken2 = accessToken2;
                        listener.onResult(accessToken2);
                    } else {
                        listener.onError(FacebookSdk.getApplicationContext().getString(R.string.authentication_failed));
                    }
                } else {
                    listener.onError(FacebookSdk.getApplicationContext().getString(R.string.authentication_failed));
                }
            }

            @Override
            public void onFailure(@NonNull Call<AccesToken2> call, @NonNull Throwable t) {
                // Network or conversion failures append the throwable's localized message to the
                // same authentication_failed text.
                listener.onError(FacebookSdk.getApplicationContext().getString(R.string.authentication_failed) + ": " + t.getLocalizedMessage());
            }
        });
    }

    /**
     *
     * @param express the payment request
     * @param listener Outcome of the method
     */
    public void requestMPESAExpress(LNMExpress express, final DarajaListener<LNMResult> listener){
        // Without a stored token no request is sent, and the listener gets authentication_failed
        // right away on the calling thread.
        if (this.accessToken2 == null) {
            listener.onError(FacebookSdk.getApplicationContext().getString(R.string.authentication_failed));
            return;
        }
        String phoneNumber = Settings.formatPhoneNumber(express.getPhoneNumber());
        String partyA = Settings.formatPhoneNumber(express.getPartyA());
        // Rebuilds the request from its own getters, with the phone numbers in 2547XXXXXXXX form.
        express = new LNMExpress(
                express.getBusinessShortCode(),
                express.getPassword(),
                express.getTimestamp(),
                express.getAmount(),
                express.getTransactionType(),
                partyA,
                express.getPartyB(),
                phoneNumber,
                express.getCallBackURL(),
                express.getAccountReference(),
                express.getTransactionDesc()
        );
        // The request goes to the env host with the token string stored by auth; that token is
        // reused unchanged for every payment request on this instance.
        Call<LNMResult> call = ApiClient
                .getAPI(
                        Settings.darajaUrl(env),
                        this.accessToken2.getAccess_token()
                )
                .getLNMPesa(express);
        call.enqueue(new Callback<LNMResult>() {
            @Override
            public void onResponse(@NonNull Call<LNMResult> call, @NonNull Response<LNMResult> response) {
                if (response.isSuccessful()) {
                    LNMResult result = response.body();
                    // As with authentication, a success status without a body is reported as
                    // on_failure.
                    if (result != null) {
                        listener.onResult(result);
                    } else {
                        listener.onError(FacebookSdk.getApplicationContext().getString(R.string.on_failure));
                    }
                } else {
                    listener.onError(FacebookSdk.getApplicationContext().getString(R.string.on_failure));
                }
            }

            @Override
            public void onFailure(@NonNull Call<LNMResult> call, @NonNull Throwable t) {
                // Transport failures report on_failure plus the throwable's localized message.
                listener.onError(FacebookSdk.getApplicationContext().getString(R.string.on_failure) + ": " + t.getLocalizedMessage());
            }
        });
    }
}
