/*
 * Tests the OppUser profile dialog as SwipeFragment in HomeGround opens it, by a tap on the top
 * card. The dialog fills name and age, location, about text and height from Firestore and logs a
 * visit under the profile owner's Visits. It also offers a photo slider, a like button, a report
 * menu, a message button and a close button. The first test walks these in order on one dialog,
 * checking each effect in Firestore or on the swiped user's card path read with
 * SwipeFragmentTest.value. The second test disables Firestore's network before the tap and checks
 * that the dialog stays open with its about text empty.
 */
package com.prilafen.connect;

import static com.prilafen.connect.SwipeFragmentTest.card;
import static com.prilafen.connect.SwipeFragmentTest.until;
import static com.prilafen.connect.SwipeFragmentTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentSnapshot;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Another user's profile dialog (Util.OppUser), opened as SwipeFragment opens it: by a tap on that user's card.
 */
@RunWith(RobolectricTestRunner.class)
public class OppUserTest {

    @Test
    public void cardTapOpensTheProfileWhichShowsPhotosSwipesReportsMessagesAndCloses() throws Exception {
        Harness.start();
        String country = Harness.unique("Land");
        // Olga and Musa share a country and want each other's gender, so Olga's card can appear in
        // the deck the test taps.
        String olga = Harness.account("Olga", "Female", "Male", country, false);
        Harness.document("Users/" + olga + "/About/Description", "description", "Likes hiking");
        Harness.document("Users/" + olga + "/About/Height", "height", "170");
        String me = Harness.account("Musa", "Male", "Female", country, false);
        HomeGround activity = SwipeFragmentTest.host();
        SwipeFlingAdapterView frame = SwipeFragmentTest.frame(activity);
        until(() -> frame.getSelectedView() != null);

        SwipeFragmentTest.tap(frame.getSelectedView());
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        TextView nameAge = profile.findViewById(R.id.profile_nameAge);
        // Name and age are joined by a comma with no space, and they fill in asynchronously, hence
        // the wait.
        until(() -> "Olga,24".equals(nameAge.getText().toString()));
        assertEquals("Nairobi," + country, profile.<TextView>findViewById(R.id.location_textopp).getText().toString());
        assertEquals("Likes hiking", profile.<TextView>findViewById(R.id.about_text).getText().toString());
        // Height comes from About/Height and is shown with a " cm" suffix.
        assertEquals("170 cm", profile.<TextView>findViewById(R.id.one).getText().toString());
        // Opening the profile records a visit under Olga's Visits, keyed by the viewer's id.
        assertEquals(me, Harness.field("Users/" + olga + "/Visits/" + me, "user"));

        // The slider view's first child is a ViewPager whose adapter holds three photos.
        ViewPager slider = (ViewPager) profile.<ViewGroup>findViewById(R.id.imageSlider).getChildAt(0);
        assertEquals(3, slider.getAdapter().getCount());
        until(() -> slider.getChildCount() > 0);
        slider.getChildAt(0).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        // Tapping a photo opens a second dialog on top, rather than reusing the profile dialog.
        assertNotSame(profile, viewer);
        assertTrue(viewer.isShowing());
        viewer.dismiss();

        View like = profile.findViewById(R.id.fab_right_opp);
        // The like button is shown only once the dialog has loaded, so the test waits before
        // clicking.
        until(() -> like.getVisibility() == View.VISIBLE);
        like.performClick();
        String right = card(olga) + "/connections/right/" + me;
        until(() -> value(right) != null);
        // The right-swipe entry carries the viewer's combination value, copied from their user
        // document.
        assertEquals(Harness.field("Users/" + me, "combination"), value(right + "/combination"));
        // After a like the button is hidden, so it cannot be pressed again.
        assertEquals(View.GONE, like.getVisibility());

        profile.findViewById(R.id.report_).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        report.findViewById(R.id.report_spam).performClick();
        // Reports are found by the reporter's id, and exactly one must exist, naming Olga and the
        // chosen reason.
        List<DocumentSnapshot> reports = Harness.done(FirebaseFirestore.getInstance().collection("Report")
                .whereEqualTo("from", me).get()).getDocuments();
        assertEquals(1, reports.size());
        assertEquals(olga, reports.get(0).getString("user"));
        assertEquals("spam or scam", reports.get(0).getString("report"));
        // Picking a reason closes the report menu, while the profile dialog stays open.
        assertFalse(report.isShowing());

        profile.findViewById(R.id.fab_send_message).performClick();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The message button opens ChatFragment under tag "Tag" in the host activity's fragment
        // manager.
        until(() -> fm.findFragmentByTag("Tag") instanceof ChatFragment);
        assertEquals(olga, fm.findFragmentByTag("Tag").getArguments().getString("oppUser"));

        profile.findViewById(R.id.close_box).performClick();
        assertFalse(profile.isShowing());
    }

    @Test
    public void aProfileOpenedWhileProfilesCannotBeReadStaysOpenWithoutItsSections() throws Exception {
        Harness.start();
        String country = Harness.unique("Land");
        Harness.account("Olga", "Female", "Male", country, false);
        Harness.account("Musa", "Male", "Female", country, false);
        // Firestore's network is turned off before the tap, so the profile's Firestore reads
        // cannot reach the server.
        FirebaseFirestore.getInstance().disableNetwork();
        SwipeFlingAdapterView frame = SwipeFragmentTest.frame(SwipeFragmentTest.host());
        until(() -> frame.getSelectedView() != null);

        SwipeFragmentTest.tap(frame.getSelectedView());
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        Harness.waitFor(() -> true);
        assertTrue(profile.isShowing());
        // The About section is never filled, so its text stays empty while the dialog stays
        // showing.
        assertEquals("", profile.<TextView>findViewById(R.id.about_text).getText().toString());
    }
}
