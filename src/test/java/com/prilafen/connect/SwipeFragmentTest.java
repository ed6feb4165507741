/*
 * Tests the swipe tab hosted in HomeGround: which cards the stack holds, how a pass and a like are
 * stored, and when a like is a match whose popup opens a chat. Each test gets a fresh country and
 * creates its accounts with user(). It seeds earlier swipes with Harness.node under card(), then
 * hosts the activity and flings the top card through its listener or the fab buttons. Every wait
 * goes through until, which moves the main looper's clock on before each check so that animations
 * and posted work can finish.
 */
package com.prilafen.connect;

import static com.prilafen.connect.Harness.pushed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The swipe tab as HomeGround hosts it (its first tab): the card stack from Swipes/{country}/{interest}, pass and
 * like, the match check and its popup.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeFragmentTest {

    /**
     * Set fresh in setUp for each test, and user() files every account under it. The exact stack
     * counts asserted below rely on no other test's users sharing it.
     */
    private String country;

    @Before
    public void setUp() {
        Harness.start();
        country = Harness.unique("Land");
    }

    @Test
    public void cardsShowAPassAndALikeAreStoredAndTheLikeIsPushed() throws Exception {
        String amina = user("Amina", "Female", "Male");
        String beth = user("Beth", "Female", "Male");
        // Musa is a man looking for women, and Amina and Beth are women looking for men, so both
        // are cards for him.
        String me = user("Musa", "Male", "Female");
        SwipeFlingAdapterView frame = frame(host());

        until(() -> frame.getAdapter().getCount() == 2 && frame.getSelectedView() != null);
        assertEquals("Amina", name(frame.getSelectedView()));
        // selectLeft flings the top card away as a pass, through the same listener a finger swipe
        // would trigger.
        frame.getTopCardListener().selectLeft();
        String aminaCard = card(amina);
        // A pass lands under the passed user's card at connections/left/{swiper uid}, and its user
        // field holds the swiper's uid.
        until(() -> value(aminaCard + "/connections/left/" + me) != null);
        assertEquals(me, value(aminaCard + "/connections/left/" + me + "/user"));
        assertNull(value(aminaCard + "/connections/right/" + me));

        until(() -> "Beth".equals(name(frame.getSelectedView())));
        // The like button sits outside the frame, so it is looked up from the fragment's root
        // view.
        frame.getRootView().findViewById(R.id.fab_right).performClick();
        // Beth never liked Musa, so this like is no match and her push carries the plain liked
        // text.
        until(() -> pushed(beth, "Someone just liked you!"));
        // The stored like also copies the liker's combination field from Users/{me}.
        assertEquals(Harness.field("Users/" + me, "combination"), value(card(beth) + "/connections/right/" + me + "/combination"));
        // Both cards have now been swiped, and the fragment is expected to show relative_limit.
        assertEquals(View.VISIBLE, frame.getRootView().findViewById(R.id.relative_limit).getVisibility());
        assertFalse(pushed(amina, ""));
    }

    @Test
    public void aLikeBackFromALikerWritesBothInboxesAndItsPopupOpensTheChat() throws Exception {
        String cleo = user("Cleo", "Female", "Male");
        String me = user("Musa", "Male", "Female");
        // Cleo liked Musa earlier: her right swipe sits under Musa's own card.
        Harness.node(card(me) + "/connections/right/" + cleo, "user", cleo, "seen", false);
        HomeGround activity = host();
        SwipeFlingAdapterView frame = frame(activity);

        until(() -> frame.getSelectedView() != null);
        // Cleo's right swipe already sits under Musa's card, so liking her back is what makes a
        // match.
        frame.getTopCardListener().selectRight();
        // A match writes an entry in each user's messages node, keyed by the other user's uid.
        until(() -> value("messages/" + me + "/" + cleo) != null && value("messages/" + cleo + "/" + me) != null);
        assertEquals("Cleo", value("messages/" + me + "/" + cleo + "/username"));
        // Each inbox entry also carries the other user's country, which the chat arguments repeat
        // below.
        assertEquals(country, value("messages/" + me + "/" + cleo + "/country"));
        assertEquals("Musa", value("messages/" + cleo + "/" + me + "/username"));

        FragmentManager fm = activity.getSupportFragmentManager();
        // The match popup is a DialogFragment added under the tag TagMatch.
        until(() -> fm.findFragmentByTag("TagMatch") != null);
        DialogFragment match = (DialogFragment) fm.findFragmentByTag("TagMatch");
        match.getDialog().findViewById(R.id.button_match).performClick();
        // button_match replaces the popup with a ChatFragment under the tag Tag, whose arguments
        // name the other user and both countries.
        until(() -> fm.findFragmentByTag("Tag") instanceof ChatFragment);
        ChatFragment chat = (ChatFragment) fm.findFragmentByTag("Tag");
        assertEquals(cleo, chat.getArguments().getString("oppUser"));
        assertEquals(country, chat.getArguments().getString("oppCountry"));
        assertEquals(country, chat.getArguments().getString("country"));
        // Opening the chat must also remove the popup.
        assertNull(fm.findFragmentByTag("TagMatch"));
    }

    @Test
    public void theMatchPopupComesBackAfterARotationAndStillOpensTheChat() throws Exception {
        String cleo = user("Cleo", "Female", "Male");
        String me = user("Musa", "Male", "Female");
        Harness.node(card(me) + "/connections/right/" + cleo, "user", cleo, "seen", false);
        // An ActivityController is kept here instead of calling host(), so the activity can be
        // recreated.
        ActivityController<HomeGround> home = Robolectric.buildActivity(HomeGround.class).setup();
        SwipeFlingAdapterView frame = frame(home.get());
        until(() -> frame.getSelectedView() != null);
        frame.getTopCardListener().selectRight();
        until(() -> home.get().getSupportFragmentManager().findFragmentByTag("TagMatch") != null);

        // recreate() destroys the activity and builds a new one from its saved state, so the popup
        // has to be restored by the new FragmentManager. This is why fm is read from the recreated
        // activity.
        FragmentManager fm = home.recreate().get().getSupportFragmentManager();
        // The popup is read without a wait: the restored popup must already be there, and its
        // button must still reach the chat.
        DialogFragment match = (DialogFragment) fm.findFragmentByTag("TagMatch");
        match.getDialog().findViewById(R.id.button_match).performClick();
        until(() -> fm.findFragmentByTag("Tag") instanceof ChatFragment);
        assertEquals(cleo, fm.findFragmentByTag("Tag").getArguments().getString("oppUser"));
        assertEquals(country, fm.findFragmentByTag("Tag").getArguments().getString("oppCountry"));
    }

    @Test
    public void cardsStillShowWhenTheOwnProfileCannotBeRead() throws Exception {
        user("Amina", "Female", "Male");
        user("Musa", "Male", "Female");
        // With Firestore's network switched off, the card stack must still fill and
        // progress_swipecard must end INVISIBLE.
        FirebaseFirestore.getInstance().disableNetwork();
        SwipeFlingAdapterView frame = frame(host());
        until(() -> "Amina".equals(name(frame.getSelectedView())));
        assertEquals(View.INVISIBLE, frame.getRootView().findViewById(R.id.progress_swipecard).getVisibility());
    }

    @Test
    public void stackSkipsOwnAndSwipedCardsAndALikeOfSomeoneWhoPassedIsNoMatch() throws Exception {
        // All four are women looking for women, so each could be a card for Mary.
        String lena = user("Lena", "Female", "Female");
        String rita = user("Rita", "Female", "Female");
        String nora = user("Nora", "Female", "Female");
        String me = user("Mary", "Female", "Female");
        // Mary already passed Lena and liked Rita, so both are skipped, as is Mary's own card.
        Harness.node(card(lena) + "/connections/left/" + me, "user", me);
        Harness.node(card(rita) + "/connections/right/" + me, "user", me, "seen", false);
        // Nora passed on Mary, which is no like.
        Harness.node(card(me) + "/connections/left/" + nora, "user", nora);
        HomeGround activity = host();
        SwipeFlingAdapterView frame = frame(activity);

        until(() -> frame.getSelectedView() != null);
        // Of the four accounts, Mary's own card and the two she already swiped drop out, leaving
        // one.
        assertEquals(1, frame.getAdapter().getCount());
        assertEquals("Nora", name(frame.getSelectedView()));

        frame.getTopCardListener().selectRight();
        // Nora's left swipe on Mary counts as no like, so Mary's like brings the liked push rather
        // than a match.
        until(() -> pushed(nora, "Someone just liked you!"));
        assertNotNull(value(card(nora) + "/connections/right/" + me));
        // Without a match, neither user gets a messages node and no popup appears.
        assertNull(value("messages/" + me));
        assertNull(value("messages/" + nora));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TagMatch"));
    }

    /** A user of this test's country made through the app's screens, signed in on this device; returns the uid. */
    private String user(String name, String gender, String interest) throws Exception {
        return Harness.account(name, gender, interest, country, false);
    }

    /** The user's card, Swipes/{country}/{gender}/{combination}, as ProfileActivity saved it. */
    static String card(String uid) {
        // The card's last segment is the combination field, not the uid, so the path is read back
        // from the saved user rather than built from the uid.
        return "Swipes/" + Harness.field("Users/" + uid, "country") + "/" + Harness.field("Users/" + uid, "gender") + "/"
                + Harness.field("Users/" + uid, "combination");
    }

    static HomeGround host() {
        // setup() takes the activity through create, start and resume, so the hosted fragments
        // have views.
        return Robolectric.buildActivity(HomeGround.class).setup().get();
    }

    static SwipeFlingAdapterView frame(HomeGround activity) {
        // Searches HomeGround's fragments for the SwipeFragment and fails the test if none is
        // attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SwipeFragment) {
                return fragment.getView().findViewById(R.id.frame);
            }
        }
        throw new AssertionError("no SwipeFragment");
    }

    static String name(View card) {
        // A missing card gives null rather than an exception, so until conditions such as
        // "Beth".equals(name(...)) simply stay false while no card is on top.
        return card == null ? null : ((TextView) card.findViewById(R.id.helloText)).getText().toString();
    }

    static Object value(String path) {
        // Callers treat null as nothing stored at the path.
        return Harness.value(path, Object.class);
    }

    /** Taps a view: a touch down and up in place. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Like Harness.waitFor, but lets time pass too, so layout frames and card animations run. */
    static void until(Callable<Boolean> check) {
        Harness.waitFor(() -> {
            // Each check first advances the main looper's clock by 50 ms and runs what fell due,
            // so fling animations and posted callbacks move on between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return check.call();
        });
    }
}
