/*
 * Tests the likes screen (TabLikes in LikesActivity) and the visits screen (TabVisits in
 * VisitsActivity). Likes are seeded as RTDB right-swipes on the signed-in user under
 * Swipes/{country}/Female; visits are seeded as documents in the user's Firestore Visits
 * subcollection. Each entry carries time, seen and optional paid fields. The tests check the
 * new-person mark and coin lock on each tile, and a 20-coin unlock through the approve dialog.
 * They also check that the payment sheet opens when Paper "0" holds too few coins, that Paper
 * "notpaid" set to "complete" unlocks everything, and what happens when Firestore has no network.
 */
package com.prilafen.connect;

import static com.prilafen.connect.PeopleTabsTest.PHOTO;
import static com.prilafen.connect.PeopleTabsTest.profile;
import static com.prilafen.connect.PeopleTabsTest.profileDialogName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import io.paperdb.Paper;

/**
 * Who liked me (TabLikes, in LikesActivity) and who visited me (TabVisits, in VisitsActivity):
 * new marks, locked tiles, unlocking for 20 coins, the payment sheet and the premium flag.
 */
@RunWith(RobolectricTestRunner.class)
public class LikesVisitsTest {

    private String country;
    private String me;

    @Before
    public void setUp() {
        Harness.start();
        country = Harness.unique("Land");
        // The signed-in user is Female and interested in Male, so every liker and visitor is made
        // Male and interested in Female.
        me = PeopleTabsTest.signIn(country, "Female", "Male");
    }

    private String likes() {
        // The "zzzz" prefix before the uid matches the "combination" field that like() writes for
        // each liker.
        return "Swipes/" + country + "/Female/zzzz" + me + "/connections/right/";
    }

    /** A right swipe on me as SwipeFragment stores it (and TabLikes' unlock marks it paid); returns the liker. */
    private String like(String name, String time, boolean seen, boolean paid) {
        String liker = profile(Harness.unique("l"), country, "Male", "Female", name);
        Harness.node(likes() + liker, "age", "25", "user", liker, "location", "Nairobi", "username", name,
                "country", country, "gender", "Male", "photo", PHOTO, "time", time, "seen", seen,
                "combination", "zzzz" + liker);
        // The paid field is only ever written as true. A locked like has no paid field at all,
        // which the assertNull checks rely on.
        if (paid) {
            Harness.node(likes() + liker, "paid", true);
        }
        return liker;
    }

    /** A visit on me as Tabone/Tabtwo store it (and TabVisits' unlock marks it paid); returns the visitor. */
    private String visit(String name, String time, boolean seen, boolean paid) {
        String visitor = profile(Harness.unique("v"), country, "Male", "Female", name);
        Harness.document("Users/" + me + "/Visits/" + visitor, "user", visitor, "photo", PHOTO, "country", country,
                "seen", seen, "time", time);
        if (paid) {
            // paid is added by a separate update after the visit document exists.
            Harness.done(Harness.document("Users/" + me + "/Visits/" + visitor).update(Harness.map("paid", true)));
        }
        return visitor;
    }

    private static List<View> tiles(Class<? extends android.app.Activity> screen, int count) {
        // Each call builds a new activity, so tiles reflect the data as it stands at that moment.
        android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
        return PeopleTabsTest.rows(activity.findViewById(R.id.recycler_likesvisits), count);
    }

    private static boolean shown(View tile, int id) {
        return tile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Checks the spend dialog TabLikes/TabVisits show and approves it. */
    private static void approveSpending() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button approve = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("approve", approve.getText().toString());
        approve.performClick();
        Harness.waitFor(() -> !dialog.isShowing());
    }

    private static void assertPaymentSheetShown() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertTrue(sheet.findViewById(R.id.payment_pay) != null);
    }

    @Test
    public void likesShowNewMarksAndLocksAndOpeningAnUnlockedLikeMarksItSeen() {
        like("Locked", "100", true, false);
        String baraka = like("Baraka", "200", false, true);

        // Tile 0 is the like with time 100 and tile 1 the one with 200, so the asserted order is
        // oldest first.
        List<View> tiles = tiles(LikesActivity.class, 2);
        assertFalse(shown(tiles.get(0), R.id.new_person_text));
        assertTrue(shown(tiles.get(0), R.id.coin_linear_likes));
        assertTrue(shown(tiles.get(1), R.id.new_person_text));
        assertFalse(shown(tiles.get(1), R.id.coin_linear_likes));

        tiles.get(1).performClick();
        // The profile dialog title joins name and age with a comma, for example "Baraka,25".
        assertEquals("Baraka,25", profileDialogName());
        assertEquals(Boolean.TRUE, Harness.value(likes() + baraka + "/seen", Boolean.class));
    }

    @Test
    public void lockedLikeUnlocksFor20CoinsAndWithTooFewCoinsOpensThePaymentSheet() {
        String amina = like("Amina", "100", false, false);
        String chege = like("Chege", "200", false, false);
        // Coins are set both in Firestore and in Paper "0": 40 minus the 20-coin unlock leaves
        // "20" in the document.
        Harness.done(Harness.document("Users/" + me).update(Harness.map("coins", "40")));
        Paper.book().write("0", "40");

        List<View> tiles = tiles(LikesActivity.class, 2);
        tiles.get(0).performClick();
        approveSpending();
        assertEquals(Boolean.TRUE, Harness.value(likes() + amina + "/paid", Boolean.class));
        assertEquals("20", Harness.field("Users/" + me, "coins"));

        // Only Paper "0" drops to zero while Firestore still holds 20. The payment sheet then
        // shows that the coin check reads Paper "0".
        Paper.book().write("0", "0");
        tiles.get(1).performClick();
        assertPaymentSheetShown();
        // After the refused unlock, Chege's like stays without a paid field and the coin count is
        // unchanged.
        assertNull(Harness.value(likes() + chege + "/paid", Boolean.class));
        assertEquals("20", Harness.field("Users/" + me, "coins"));
    }

    @Test
    public void premiumFlagClearsEveryLike() {
        String amina = like("Amina", "100", false, false);
        // With Paper "notpaid" set to "complete" and zero coins, the tile shows no lock, and a tap
        // opens the profile and marks the like seen without spending.
        Paper.book().write("notpaid", "complete");
        Paper.book().write("0", "0");

        View tile = tiles(LikesActivity.class, 1).get(0);
        assertFalse(shown(tile, R.id.coin_linear_likes));
        tile.performClick();
        assertEquals("Amina,25", profileDialogName());
        assertEquals(Boolean.TRUE, Harness.value(likes() + amina + "/seen", Boolean.class));
    }

    @Test
    public void visitsShowNewMarksAndLocksAndOpeningAnUnlockedVisitMarksItSeen() {
        visit("Locked", "100", true, false);
        String baraka = visit("Baraka", "200", false, true);

        List<View> tiles = tiles(VisitsActivity.class, 2);
        assertFalse(shown(tiles.get(0), R.id.new_person_text));
        assertTrue(shown(tiles.get(0), R.id.coin_linear_likes));
        assertTrue(shown(tiles.get(1), R.id.new_person_text));
        assertFalse(shown(tiles.get(1), R.id.coin_linear_likes));

        tiles.get(1).performClick();
        assertEquals("Baraka,25", profileDialogName());
        // The seen flag is written to Firestore asynchronously, so it is polled rather than read
        // once.
        Harness.waitFor(() -> Boolean.TRUE.equals(
                Harness.done(Harness.document("Users/" + me + "/Visits/" + baraka).get()).getBoolean("seen")));
    }

    @Test
    public void lockedVisitUnlocksFor20CoinsAndWithTooFewCoinsOpensThePaymentSheet() {
        String amina = visit("Amina", "100", false, false);
        String chege = visit("Chege", "200", false, false);
        Harness.done(Harness.document("Users/" + me).update(Harness.map("coins", "40")));
        Paper.book().write("0", "40");

        List<View> tiles = tiles(VisitsActivity.class, 2);
        tiles.get(0).performClick();
        approveSpending();
        Harness.waitFor(() -> Boolean.TRUE.equals(
                Harness.done(Harness.document("Users/" + me + "/Visits/" + amina).get()).getBoolean("paid")));
        assertEquals("20", Harness.field("Users/" + me, "coins"));

        Paper.book().write("0", "0");
        tiles.get(1).performClick();
        assertPaymentSheetShown();
        // getBoolean returns null here because a locked visit never gets a paid field.
        assertNull(Harness.done(Harness.document("Users/" + me + "/Visits/" + chege).get()).getBoolean("paid"));
        assertEquals("20", Harness.field("Users/" + me, "coins"));
    }

    @Test
    public void premiumFlagClearsEveryVisit() {
        visit("Amina", "100", false, false);
        Paper.book().write("notpaid", "complete");
        Paper.book().write("0", "0");

        View tile = tiles(VisitsActivity.class, 1).get(0);
        assertFalse(shown(tile, R.id.coin_linear_likes));
        tile.performClick();
        assertEquals("Amina,25", profileDialogName());
    }

    @Test
    public void likesAndVisitsThatCannotBeReadStopTheirSpinnersWithAMessageAndAShownVisitStillOpens() {
        visit("Baraka", "200", false, true);
        // Firestore's network is turned off after the visit is seeded, so reads served from the
        // server fail.
        FirebaseFirestore.getInstance().disableNetwork();

        android.app.Activity likes = Robolectric.buildActivity(LikesActivity.class).setup().get();
        Harness.waitFor(() -> "something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, likes.findViewById(R.id.progress_bar_likesvisits).getVisibility());

        // Clearing the toast stops the next wait from matching the toast the likes screen already
        // showed.
        ShadowToast.reset();
        View tile = tiles(VisitsActivity.class, 1).get(0);
        Harness.waitFor(() -> "something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        // Even after the error toast, the visit that is shown must still open its dialog when
        // tapped.
        tile.performClick();
        Harness.waitFor(() -> true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
