/*
 * Tests the M-Pesa payment sheet opened from locked items against DarajaServer, which records each
 * STK push body it accepts and can be switched to report payment as made. The @Before method signs
 * in a user with 5 coins and builds HomeGround, waiting until its Daraja token and the coin count
 * in Paper are ready. openFromLockedLike seeds an unpaid like and taps it in LikesActivity, and
 * sheetAfterClick returns the newly shown dialog. pay fills in the number and presses pay, and
 * push finds the recorded request for a number. The tests cover three ways in, the request fields,
 * paid and unpaid outcomes, and refusals.
 */
package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.DarajaListener;
import com.prilafen.connect.Util.Settings;
import com.prilafen.connect.model.AccesToken2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import io.paperdb.Paper;
import standin.DarajaServer;

/**
 * Pay with M-Pesa from a locked item, against the Daraja stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionDialogTest {

    /**
     * The signed-in user's id, used to build the Users document and the Swipes path of the seeded
     * likes.
     */
    private String uid;

    /** A signed-in user with 5 coins whose HomeGround has fetched the Daraja token, as the app starts. */
    @Before
    public void signedInHome() {
        Harness.start();
        uid = Harness.signUp(Harness.unique("pay") + "@mail.test", "secret123");
        Paper.book().write("country", Harness.unique("Land"));
        Paper.book().write("gender", "Male");
        Paper.book().write("interest", "Female");
        Paper.book().write("PHOTO", "http://127.0.0.1/p.jpg");
        Harness.document("Users/" + uid, "combination", Harness.unique("comb"), "coins", "5");
        Robolectric.buildActivity(HomeGround.class).setup();
        // isTokenAvailable is a static flag HomeGround sets once the token has arrived. Later
        // tests rely on both it and the cached coins.
        Harness.waitFor(() -> HomeGround.isTokenAvailable && "5".equals(Paper.book().read(Common.COINS)));
    }

    @Test
    public void sheetOpensFromLockedLikeVisitAndChat() {
        assertNotNull(openFromLockedLike());

        String visitor = Harness.unique("visitor");
        // An unseen visit makes a locked row in VisitsActivity, which is the second way into the
        // sheet.
        Harness.document("Users/" + uid + "/Visits/" + visitor, "user", visitor,
                "time", "1700000000", "seen", false);
        assertNotNull(sheetAfterClick(firstRow(Robolectric.buildActivity(VisitsActivity.class).setup().get())));

        FragmentActivity host = Robolectric.buildActivity(LikesActivity.class).setup().get();
        // ChatFragment is shown as a dialog fragment in a LikesActivity host, and its unlock_chat
        // button is the third way into the sheet.
        ChatFragment.newInstance("Male", Paper.book().read("country"), uid, Harness.unique("opp"), "Kenya",
                "Female", "profile").show(host.getSupportFragmentManager(), "Tag");
        Harness.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("Tag").getView() != null);
        Button unlock = host.getSupportFragmentManager().findFragmentByTag("Tag").getView().findViewById(R.id.unlock_chat);
        assertNotNull(sheetAfterClick(unlock));
    }

    @Test
    public void unpaidPushIsToldAndUnlocksNothing() {
        Dialog sheet = openFromLockedLike();
        String number = phone();
        // The number is typed as 0, three digits, a space and six digits, for example "0712
        // 345678". The request must still carry 254712345678.
        pay(sheet, "0" + number.substring(0, 3) + " " + number.substring(3));

        // The push is recorded before the result toast is shown, so the test waits for both.
        Harness.waitFor(() -> push(number) != null && ShadowToast.getTextOfLatestToast() != null);
        JsonObject push = push(number);
        // The stand-in lists only requests that carry a Bearer token it issued.
        assertEquals("254" + number, push.get("PhoneNumber").getAsString());
        assertEquals("254" + number, push.get("PartyA").getAsString());
        assertEquals(Settings.BUSINESS_SHORT_CODE, push.get("BusinessShortCode").getAsString());
        assertEquals(Settings.BUSINESS_SHORT_CODE, push.get("PartyB").getAsString());
        assertEquals(Settings.AMOUNT, push.get("Amount").getAsString());
        assertEquals("CustomerPayBillOnline", push.get("TransactionType").getAsString());
        assertEquals(Settings.CALLBACK_URL, push.get("CallBackURL").getAsString());
        String timestamp = push.get("Timestamp").getAsString();
        // The Timestamp is exactly 14 digits, and the Password must decode from Base64 to the
        // short code, the passkey and that same timestamp joined together.
        assertTrue(timestamp.matches("\\d{14}"));
        assertEquals(Settings.BUSINESS_SHORT_CODE + Settings.PASSKEY + timestamp,
                new String(Base64.decode(push.get("Password").getAsString(), Base64.DEFAULT)));

        // Unpaid, the server's result text is shown as a toast, premium is not set and the sheet
        // stays open for another try.
        assertEquals("Request cancelled by user", ShadowToast.getTextOfLatestToast());
        assertNotEquals("complete", Paper.book().read(Common.PAYMENT));
        assertTrue(sheet.isShowing());
    }

    @Test
    public void paidPushSetsPremiumThatUnlocksTheLikes() {
        // setPaid is static on the server, so it is reset in finally to keep later tests unpaid
        // even if this one fails.
        DarajaServer.setPaid(true);
        try {
            Dialog sheet = openFromLockedLike();
            String number = phone();
            pay(sheet, "+254" + number);
            // A paid result writes "complete" under Common.PAYMENT in Paper and closes the sheet.
            Harness.waitFor(() -> "complete".equals(Paper.book().read(Common.PAYMENT)));
            assertNotNull(push(number));
            assertFalse(sheet.isShowing());
        } finally {
            DarajaServer.setPaid(false);
        }
        RecyclerView likes = Robolectric.buildActivity(LikesActivity.class).setup().get()
                .findViewById(R.id.recycler_likesvisits);
        Harness.waitFor(() -> likes.getChildCount() > 0);
        // With premium set, the like rows hide their coin badge.
        assertEquals(View.INVISIBLE, likes.getChildAt(0).findViewById(R.id.coin_linear_likes).getVisibility());
    }

    @Test
    public void emptyNumberAndMissingTokenAreRefused() {
        // The count of recorded pushes before the refusals must not change, because neither
        // refused attempt may reach the server.
        int before = DarajaServer.received().size();
        pay(openFromLockedLike(), "");
        assertEquals("Enter your M-Pesa number", ShadowToast.getTextOfLatestToast());

        // The flag is static and shared by all tests, so it is restored in finally.
        HomeGround.isTokenAvailable = false;
        try {
            pay(openFromLockedLike(), "0" + phone());
            assertEquals("M-Pesa is not available now, try again later", ShadowToast.getTextOfLatestToast());
        } finally {
            HomeGround.isTokenAvailable = true;
        }
        assertEquals(before, DarajaServer.received().size());
        assertNotEquals("complete", Paper.book().read(Common.PAYMENT));
    }

    @Test
    public void payingBeforeTheTokenArrivesTellsTheErrorText() {
        Dialog sheet = openFromLockedLike();
        String number = phone();
        // While the test holds the stand-in's lock it issues no token, so the home screen's new Daraja (made as
        // HomeGround.onCreate makes it) has none yet when the payment is asked for.
        synchronized (DarajaServer.class) {
            // The replacement Daraja's listener does nothing, so no token is ever stored for it,
            // and the pay click meets a client with no token.
            HomeGround.daraja = Daraja.with(Settings.CONSUMER_KEY, Settings.CONSUMER_SECRET, new DarajaListener<AccesToken2>() {
                @Override
                public void onResult(AccesToken2 token) {
                }

                @Override
                public void onError(String err) {
                }
            });
            pay(sheet, "0" + number);
        }
        // The missing token yields "Authentication failed", and no push is recorded for the
        // number.
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
        assertNull(push(number));
        assertNotEquals("complete", Paper.book().read(Common.PAYMENT));
    }

    /** Seeds a like that is not paid for, opens the likes list and taps it. */
    private Dialog openFromLockedLike() {
        String liker = Harness.unique("liker");
        // The like is seeded on the user's Swipes card, found by country, "Male" and the user's
        // combination, under connections/right, unseen and unpaid.
        Harness.node("Swipes/" + Paper.book().read("country") + "/Male/" + Harness.field("Users/" + uid, "combination")
                        + "/connections/right/" + liker,
                "user", liker, "time", "1700000000", "seen", false);
        return sheetAfterClick(firstRow(Robolectric.buildActivity(LikesActivity.class).setup().get()));
    }

    private static View firstRow(FragmentActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_likesvisits);
        // Rows bind asynchronously, so the first child is taken only after one exists.
        Harness.waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static Dialog sheetAfterClick(View view) {
        // The dialog that was latest before the click is kept, so a new one is recognised by
        // identity.
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The phone field is checked to tell the payment sheet apart from any other dialog.
        assertNotNull(sheet.findViewById(R.id.payment_phone));
        return sheet;
    }

    private static void pay(Dialog sheet, String number) {
        sheet.<EditText>findViewById(R.id.payment_phone).setText(number);
        sheet.findViewById(R.id.payment_pay).performClick();
    }

    /** A Safaricom number of nine digits, 7XXXXXXXX. */
    private static String phone() {
        // Eight zero-padded random digits follow the 7: nextInt giving 345678 yields "700345678".
        return "7" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** The STK push the stand-in accepted for 2547XXXXXXXX, or null. */
    private static JsonObject push(String number) {
        // The recorded bodies are scanned in order, and the first whose PhoneNumber equals 254
        // plus the number is returned.
        for (String body : DarajaServer.received()) {
            JsonObject push = new JsonParser().parse(body).getAsJsonObject();
            if (("254" + number).equals(push.get("PhoneNumber").getAsString())) {
                return push;
            }
        }
        return null;
    }
}
