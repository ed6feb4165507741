/*
 * Tests hook-ups: the available list in hookupTab, sending a request through SendRequestActivity,
 * and accepting or declining it in RequestTab, with premium gating over both tabs. user() creates
 * an account and adds the RTDB fields and optional premium entries. available() lists someone
 * under HookUp/{country}/Female. hookUps() opens HookUPActivity as a given uid by writing Paper
 * "user". A sent request lands under Requests/{country}/{receiver}, with a flag at
 * RequestStatus/{sender}/{receiver}/status. The tests poll that flag: false once sent, true once
 * accepted, unchanged by a decline. Row, fragment and text helpers and the sample photo come from
 * PeopleTabsTest, and push checks from Harness.
 */
package com.prilafen.connect;

import static com.prilafen.connect.Harness.pushed;
import static com.prilafen.connect.PeopleTabsTest.PHOTO;
import static com.prilafen.connect.PeopleTabsTest.fragment;
import static com.prilafen.connect.PeopleTabsTest.rows;
import static com.prilafen.connect.PeopleTabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.paperdb.Paper;

/**
 * Hook-ups in HookUPActivity (hookupTab and RequestTab) and SendRequestActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HookUpTest {

    /**
     * A fresh unique country each test keeps the HookUp and Requests paths of different tests
     * apart.
     */
    private String country;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        country = Harness.unique("Land");
        // This device's keys make the viewer a Male interested in Female, which is why available()
        // writes under the Female branch.
        Paper.book().write("country", country);
        Paper.book().write("interest", "Female");
        Paper.book().write("gender", "Male");
    }

    /**
     * A user made through the app's screens, a man looking for women as this device's keys say, with the age,
     * location and photo the older screens read from the RTDB record; with a date, premium as the test's own data
     * makes it.
     */
    private String user(String name, String age, String location, String premiumDate) throws Exception {
        String uid = Harness.account(name, "Male", "Female", country, false);
        Harness.node("Users/" + uid, "age", age, "location", location, "photo", PHOTO);
        // Premium takes two writes: the premiumdate on the user node and a Premium/{date}/{uid}
        // entry naming this uid. The blurred-rows test shows that a date whose entry lists someone
        // else does not count.
        if (premiumDate != null) {
            Harness.node("Users/" + uid, "premiumdate", premiumDate);
            Harness.node("Premium/" + premiumDate + "/" + uid, "user", uid);
        }
        return uid;
    }

    /** Someone available to hook up with, in HookUp/{country}/Female. */
    private void available(String uid, String location) {
        // The entry repeats the photo, age and location that the list rows display. The location
        // doubles as a key in the tests, so each town is unique.
        Harness.node("HookUp/" + country + "/Female/" + uid, "user", uid, "online", true, "photo", PHOTO,
                "age", "24", "location", location, "lastseen", "b");
    }

    /** HookUPActivity as the given user sees it (HomeGround leaves the uid in Paper "user"). */
    private static HookUPActivity hookUps(String uid) {
        // Must run before the activity is built, since the uid is taken from Paper and not from an
        // intent.
        Paper.book().write("user", uid);
        return Robolectric.buildActivity(HookUPActivity.class).setup().get();
    }

    private static SendRequestActivity sendRequestScreen(String uid, String oppUid) {
        // The screen reads the other person from "oppuser" and the sender from "user".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendRequestActivity.class)
                .putExtra("oppuser", oppUid).putExtra("user", uid);
        SendRequestActivity screen = Robolectric.buildActivity(SendRequestActivity.class, intent).setup().get();
        Harness.waitFor(() -> true);
        return screen;
    }

    /** Sends a hook-up request through SendRequestActivity and waits until it is stored. */
    private static void sendRequest(String uid, String oppUid) {
        sendRequestScreen(uid, oppUid).findViewById(R.id.sendrequest_btn).performClick();
        // A stored request shows up as status false; status returns null while nothing is stored
        // yet.
        Harness.waitFor(() -> Boolean.FALSE.equals(status(uid, oppUid)));
    }

    private static Boolean status(String uid, String oppUid) {
        return Harness.value("RequestStatus/" + uid + "/" + oppUid + "/status", Boolean.class);
    }

    private static List<View> requestRows(HookUPActivity screen, int count) {
        // RequestTab uses the same recycler id as hookupTab. The count is passed on to
        // PeopleTabsTest.rows as the number of rows expected.
        return rows(fragment(screen, RequestTab.class).getView().findViewById(R.id.recycler_view_fragmentone), count);
    }

    @Test
    public void hookUpTabListsThePeopleAvailableAndATapOpensSendRequest() throws Exception {
        String me = user("Me", "25", "Nairobi", "2026-12-12");
        String zawadi = user("Zawadi", "24", "Kisumu", null);
        available(zawadi, "Kisumu");
        available(user("Neema", "24", "Mombasa", null), "Mombasa");
        // The viewer is listed under HookUp too; the assertion on "Nairobi" below requires the tab
        // to leave the viewer's own entry out.
        available(me, "Nairobi");

        HookUPActivity screen = hookUps(me);
        Map<String, View> rows = new HashMap<>();
        for (View row : rows(fragment(screen, hookupTab.class).getView().findViewById(R.id.recycler_view_fragmentone), 3)) {
            rows.put(text(row, R.id.location_text_custom), row);
        }
        assertEquals("24", text(rows.get("Mombasa"), R.id.age_text_custom));
        assertFalse(rows.containsKey("Nairobi"));

        // A tap on a row must start SendRequestActivity with the tapped person as "oppuser" and
        // the viewer as "user".
        rows.get("Kisumu").performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendRequestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(zawadi, started.getStringExtra("oppuser"));
        assertEquals(me, started.getStringExtra("user"));
    }

    @Test
    public void hookUpTabLoadsMoreWhenScrolledToTheEnd() throws Exception {
        String me = user("Me", "25", "Nairobi", "2026-12-12");
        // 61 entries put exactly one beyond a first page of 60.
        for (int i = 0; i < 61; i++) {
            available(Harness.unique("p"), "Town " + i);
        }

        RecyclerView list = fragment(hookUps(me), hookupTab.class).getView().findViewById(R.id.recycler_view_fragmentone);
        Harness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 60);
        list.scrollToPosition(59);
        // Waiting until the list cannot scroll further down makes the fling start from the real
        // end, the point that triggers loading the rest.
        Harness.waitFor(() -> !list.canScrollVertically(1));
        list.fling(0, 5000);
        // Loading more must append the one remaining entry: 60 plus 1 gives 61 rows.
        Harness.waitFor(() -> list.getAdapter().getItemCount() == 61);
    }

    @Test
    public void sendRequestStoresTheRequestPushesAndShowsItAsSent() throws Exception {
        String me = user("Me", "25", "Nairobi", "2026-12-12");
        String zawadi = user("Zawadi", "24", "Kisumu", null);

        SendRequestActivity screen = sendRequestScreen(me, zawadi);
        assertEquals("Zawadi", text(screen.getWindow().getDecorView(), R.id.Username_text_mainprofile));
        Button send = screen.findViewById(R.id.sendrequest_btn);
        // Before any request exists the send button starts out enabled.
        assertTrue(send.isEnabled());

        send.performClick();
        Harness.waitFor(() -> Boolean.FALSE.equals(status(me, zawadi)));
        Map<?, ?> requests = Harness.value("Requests/" + country + "/" + zawadi, Map.class);
        assertEquals(1, requests.size());
        Map<?, ?> request = (Map<?, ?>) requests.values().iterator().next();
        // The stored key is the request's own "constant" field followed by the sender's uid. Two
        // senders therefore get different keys even when their constants match.
        assertEquals(request.get("constant") + me, requests.keySet().iterator().next());
        assertEquals(me, request.get("user"));
        assertEquals("Me", request.get("username"));
        assertEquals("25", request.get("age"));
        // The push text is built from the sender's username: "Me" gives "Me wants a hook up".
        Harness.waitFor(() -> pushed(zawadi, "Me wants a hook up"));
        Harness.waitFor(() -> "REQUEST SENT".equals(send.getText().toString()));
        // After sending, the button must read "REQUEST SENT" and be disabled so a second request
        // cannot be sent.
        assertFalse(send.isEnabled());
    }

    @Test
    public void twoSendersInTheSameMinuteBothReachTheReceiver() throws Exception {
        String baraka = user("Baraka", "27", "Nakuru", null);
        String juma = user("Juma", "29", "Thika", null);
        String me = user("Me", "25", "Nairobi", "2026-12-12");
        // Both requests are sent back to back, so their constants can match; the uid part of the
        // key keeps them apart.
        sendRequest(baraka, me);
        sendRequest(juma, me);

        Map<String, View> rows = new HashMap<>();
        for (View row : requestRows(hookUps(me), 2)) {
            rows.put(text(row, R.id.age_text_custom), row);
        }
        // Rows are mapped by age, so "27" is Baraka's request. Declining it must leave only
        // Juma's.
        rows.get("27").findViewById(R.id.decline_btn).performClick();
        Harness.waitFor(() -> Harness.value("Requests/" + country + "/" + me, Map.class).size() == 1);
        Map<?, ?> left = (Map<?, ?>) Harness.value("Requests/" + country + "/" + me, Map.class).values().iterator().next();
        assertEquals(juma, left.get("user"));
    }

    @Test
    public void aRequestSentWhereDigitsAreGroupedWithDotsHasAValidKey() throws Exception {
        String me = user("Me", "25", "Nairobi", "2026-12-12");
        String zawadi = user("Zawadi", "24", "Kisumu", null);
        Locale locale = Locale.getDefault();
        try {
            // In the German locale grouped digits use dots, so 1234567 formats as "1.234.567"; a
            // key built from such formatting would contain dots.
            Locale.setDefault(Locale.GERMANY);
            sendRequest(me, zawadi);
        } finally {
            // Restored in finally so later tests do not run under the German locale even when the
            // send fails.
            Locale.setDefault(locale);
        }
        String key = (String) Harness.value("Requests/" + country + "/" + zawadi, Map.class).keySet().iterator().next();
        // Realtime Database keys may not hold . # $ [ or ]
        assertFalse(key, key.matches(".*[.#$\\[\\]].*"));
    }

    @Test
    public void hookUpTabShowsItsListAgainWhenItsViewIsRebuilt() throws Exception {
        String me = user("Me", "25", "Nairobi", "2026-12-12");
        available(user("Zawadi", "24", "Kisumu", null), "Kisumu");
        HookUPActivity screen = hookUps(me);
        hookupTab tab = fragment(screen, hookupTab.class);
        rows(tab.getView().findViewById(R.id.recycler_view_fragmentone), 1);

        // Detaching and attaching again destroys and rebuilds the tab's view while the fragment
        // stays, so the list must be refilled from data the fragment still holds or loads again.
        screen.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        View row = rows(tab.getView().findViewById(R.id.recycler_view_fragmentone), 1).get(0);
        assertEquals("Kisumu", text(row, R.id.location_text_custom));
    }

    @Test
    public void receiverAcceptsARequestAndTheSenderIsOfferedTheMessageBox() throws Exception {
        String sender = user("Baraka", "27", "Nakuru", null);
        String me = user("Me", "25", "Nairobi", "2026-12-12");
        sendRequest(sender, me);

        HookUPActivity screen = hookUps(me);
        View row = requestRows(screen, 1).get(0);
        assertEquals("27", text(row, R.id.age_text_custom));
        // Accepting must set the sender's status to true and remove the request. It must write a
        // message in each direction and push to the sender.
        row.findViewById(R.id.accept_button).performClick();

        Harness.waitFor(() -> Boolean.TRUE.equals(status(sender, me)));
        assertNull(Harness.value("Requests/" + country + "/" + me, Map.class));
        assertEquals("your request was accepted say something",
                Harness.value("messages/" + sender + "/" + me + "/message", String.class));
        assertEquals("Baraka wants to hook up", Harness.value("messages/" + me + "/" + sender + "/message", String.class));
        Harness.waitFor(() -> pushed(sender, "request to hook up with Me was accepted"));

        // When the sender opens the screen again after acceptance, the message bottom sheet must
        // start expanded.
        SendRequestActivity senderScreen = sendRequestScreen(sender, me);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(senderScreen.findViewById(R.id.parent_send_message)).getState());
    }

    @Test
    public void receiverDeclinesARequestAndTheSenderStillSeesItPending() throws Exception {
        String sender = user("Baraka", "27", "Nakuru", null);
        String me = user("Me", "25", "Nairobi", "2026-12-12");
        sendRequest(sender, me);

        requestRows(hookUps(me), 1).get(0).findViewById(R.id.decline_btn).performClick();
        // Declining removes the request, yet the status stays false. So the sender's screen keeps
        // showing a sent request and no message box.
        Harness.waitFor(() -> Harness.value("Requests/" + country + "/" + me, Map.class) == null);
        assertEquals(Boolean.FALSE, status(sender, me));

        SendRequestActivity senderScreen = sendRequestScreen(sender, me);
        Button send = senderScreen.findViewById(R.id.sendrequest_btn);
        assertEquals("REQUEST SENT", send.getText().toString());
        assertFalse(send.isEnabled());
        assertFalse(BottomSheetBehavior.from(senderScreen.findViewById(R.id.parent_send_message)).getState()
                == BottomSheetBehavior.STATE_EXPANDED);
    }

    @Test
    public void withoutPremiumRowsAreBlurredAndHaveNoActions() throws Exception {
        String me = user("Me", "25", "Nairobi", null);
        // A premium date whose Premium entry lists someone else does not make this user premium.
        Harness.node("Users/" + me, "premiumdate", "2026-12-11");
        // "Other" takes the Premium entry for the same date as the viewer's premiumdate, so the
        // viewer holds a date without being listed under it.
        user("Other", "30", "Eldoret", "2026-12-11");
        String zawadi = user("Zawadi", "24", "Kisumu", null);
        available(zawadi, "Kisumu");
        // The request is sent by Zawadi to the viewer, so it appears in the viewer's RequestTab.
        sendRequest(zawadi, me);

        HookUPActivity screen = hookUps(me);
        View person = rows(fragment(screen, hookupTab.class).getView().findViewById(R.id.recycler_view_fragmentone), 1).get(0);
        // For a non-premium viewer the age text is left empty and no click listener is set. This
        // holds for the row in each tab and for both request buttons.
        assertEquals("", text(person, R.id.age_text_custom));
        assertFalse(person.hasOnClickListeners());

        View request = requestRows(screen, 1).get(0);
        assertEquals("", text(request, R.id.age_text_custom));
        assertFalse(request.hasOnClickListeners());
        assertFalse(request.findViewById(R.id.accept_button).hasOnClickListeners());
        assertFalse(request.findViewById(R.id.decline_btn).hasOnClickListeners());
    }
}
