/*
 * Shows a bottom sheet with a phone field and a pay button, and on each tap builds an STK push
 * body and sends it through HomeGround.daraja. Checks run in order: an empty field first, then the
 * token flag given at construction, and only after both pass is a request built. The answer
 * arrives on a listener and is posted to the UI thread. There a ResultCode of "0" stores the paid
 * state in Paper and closes the sheet, and any other answer leaves the sheet open for another try.
 */
package com.prilafen.connect.Util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.prilafen.connect.Common.Common;
import com.prilafen.connect.HomeGround;
import com.prilafen.connect.R;
import com.prilafen.connect.model.LNMExpress;
import com.prilafen.connect.model.LNMResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.paperdb.Paper;

/**
 * Bottom sheet that asks for an M-Pesa number and sends an STK push for premium through
 * HomeGround.daraja. Only a paid answer (ResultCode "0") unlocks premium, by writing "complete"
 * under the Paper key Common.PAYMENT.
 */
public class PaymentOptionDialog {
    Context context;
    /**
     * What the user was unlocking: "likes", "visits" or "message"; named in the payment description.
     */
    String purpose;
    /**
     * Set when the dialog is built. The click handler reads it on each tap but nothing here
     * refreshes it, so a token fetched later needs a new dialog.
     */
    boolean isTokenAvailable;

    /**
     * userId and oppUserId are taken as the callers pass them; premium unlocks every item, so
     * neither is needed here.
     */
    public PaymentOptionDialog(Context context, String purpose, String userId, boolean isTokenAvailable, String oppUserId) {
        this.context = context;
        this.purpose = purpose;
        this.isTokenAvailable = isTokenAvailable;
    }

    /**
     * Each call inflates a fresh layout and a new sheet, so no views or listeners are shared
     * between calls.
     */
    public void showBottomSheet() {
        View v = LayoutInflater.from(context).inflate(R.layout.payment_bottom_sheet, null);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.show();

        final EditText phoneText = (EditText) v.findViewById(R.id.payment_phone);
        Button payButton = (Button) v.findViewById(R.id.payment_pay);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = phoneText.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(context, "Enter your M-Pesa number", Toast.LENGTH_SHORT).show();
                } else if (!isTokenAvailable) {
                    Toast.makeText(context, "M-Pesa is not available now, try again later", Toast.LENGTH_SHORT).show();
                } else {
                    // Gives fourteen digits, from the year down to the second. This one string
                    // goes into both the password and the Timestamp field, so the two always
                    // match.
                    String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                    // The password is the Base64 of the short code, pass key and timestamp joined
                    // with no separator; NO_WRAP keeps line breaks out of the encoded text.
                    String password = Base64.encodeToString((Settings.BUSINESS_SHORT_CODE + Settings.PASSKEY + timestamp).getBytes(), Base64.NO_WRAP);

                    // The arguments are positional. The phone fills both the sixth slot (payer)
                    // and the eighth (phone number), and the short code fills both the first and
                    // the seventh.
                    LNMExpress express = new LNMExpress(
                            Settings.BUSINESS_SHORT_CODE,
                            password,
                            timestamp,
                            Settings.AMOUNT,
                            Settings.TRANSACTION_TYPE,
                            phone,
                            Settings.BUSINESS_SHORT_CODE,
                            phone,
                            Settings.CALLBACK_URL,
                            Settings.ACCOUNT_REFERENCE,
                            "Unlock " + purpose
                    );

                    // Both callbacks cast context to Activity, so the dialog must be built with an
                    // Activity context or an answer throws ClassCastException.
                    HomeGround.daraja.requestMPESAExpress(express, new DarajaListener<LNMResult>() {
                        // Retrofit may answer off the UI thread, so the result is posted to it.
                        @Override
                        public void onResult(@NonNull final LNMResult lnmResult) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Calling equals on the constant means a null ResultCode falls
                                    // to the else branch instead of throwing.
                                    if ("0".equals(lnmResult.ResultCode)) {
                                        // Written before the toast and the dismiss, so the paid
                                        // state is stored even if showing the sheet or the toast
                                        // fails afterwards.
                                        Paper.book().write(Common.PAYMENT, "complete");
                                        Toast.makeText(context, "Payment complete", Toast.LENGTH_SHORT).show();
                                        bottomSheetDialog.dismiss();
                                    } else {
                                        // On a refused answer the sheet stays open, so the user
                                        // can correct the number and tap pay again.
                                        Toast.makeText(context, lnmResult.ResponseDescription, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final String err) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
