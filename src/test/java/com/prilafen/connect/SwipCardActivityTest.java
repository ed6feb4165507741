/*
 * Drives SwipCardActivity through one pass and one like on a two-card stack. Three accounts share
 * a fresh country, and Musa's Users node and Beth's earlier right swipe are seeded before launch.
 * As a result, the pass of Amina is stored as a plain left swipe, while the like of Beth becomes a
 * match: messages are written both ways, Beth gets a push, and a popup's button opens Beth's
 * profile.
 */
package com.prilafen.connect;

import static com.prilafen.connect.SwipeFragmentTest.name;
import static com.prilafen.connect.Harness.pushed;
import static com.prilafen.connect.SwipeFragmentTest.until;
import static com.prilafen.connect.SwipeFragmentTest.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The older, Realtime-Database-only swipe screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipCardActivityTest {

    @Test
    public void cardsShowAndArePassedAndLikedAndAMatchOpensTheProfile() throws Exception {
        Application app = Harness.start();
        // The exact count of two cards asserted below holds only if this country has no users from
        // other tests.
        String country = Harness.unique("Land");
        String amina = Harness.account("Amina", "Female", "Male", country, false);
        String beth = Harness.account("Beth", "Female", "Male", country, false);
        String me = Harness.account("Musa", "Male", "Female", country, false);
        // This screen reads its own user from the Realtime Database, and keys swipes by user id.
        Harness.node("Users/" + me, "age", "30", "photo", "file:///nowhere/Musa.jpg", "location", "Nairobi");
        // Beth's like of Musa is filed under Musa's gender and id, and the match asserted after
        // the right tap depends on it.
        Harness.node("Swipes/" + country + "/Male/" + me + "/connections/right/" + beth, "user", beth);
        Intent intent = new Intent(app, SwipCardActivity.class).putExtra("user", me).putExtra("phone", "0712000000");
        SwipCardActivity activity = Robolectric.buildActivity(SwipCardActivity.class, intent).setup().get();
        SwipeFlingAdapterView frame = activity.findViewById(R.id.frame);

        until(() -> frame.getAdapter().getCount() == 2 && frame.getSelectedView() != null);
        assertEquals("Amina", name(frame.getSelectedView()));
        activity.findViewById(R.id.fab_left).performClick();
        // A swipe is filed under the swiped user's gender and id, here Female for both Amina and
        // Beth, and keyed by the swiper's id.
        String swipes = "Swipes/" + country + "/Female/";
        until(() -> value(swipes + amina + "/connections/left/" + me) != null);
        assertEquals("Musa", value(swipes + amina + "/connections/left/" + me + "/username"));
        // A pass also leaves the passed user's id under {country}/Male/{me}/limit, outside the
        // Swipes tree.
        assertEquals(amina, value(country + "/Male/" + me + "/limit"));

        // until idles the main looper between checks, so the fling of Amina's card finishes and
        // Beth moves to the top.
        until(() -> "Beth".equals(name(frame.getSelectedView())));
        activity.findViewById(R.id.fab_right).performClick();
        until(() -> value("messages/" + me + "/" + beth) != null && value("messages/" + beth + "/" + me) != null);
        assertEquals(me, value(swipes + beth + "/connections/right/" + me + "/user"));
        until(() -> pushed(beth, "You matched!"));

        AlertDialog match = ShadowAlertDialog.getLatestAlertDialog();
        match.findViewById(R.id.sayhi_match_button).performClick();
        // Robolectric only records the started intent and does not launch it, so its extras can be
        // read here.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(beth, profile.getStringExtra("oppuser"));
        assertEquals("swipe", profile.getStringExtra("activity"));
        assertEquals("0712000000", profile.getStringExtra("phone"));
    }
}
