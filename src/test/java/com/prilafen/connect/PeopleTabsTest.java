/*
 * Robolectric tests that seed Firestore user documents and the Paper keys the home screen reads,
 * open HomeGround on the People page (pager index 1) or the Nearby page (index 2), and check the
 * RecyclerView rows those tabs bind. profile writes one Users document, signIn adds an auth
 * account with its own profile and Paper keys, tab builds HomeGround and finds the page's
 * fragment, and rows forces layout until the expected number of rows exists. The tests check which
 * profiles are listed, the Visits document a tap writes, how Nearby distances are formatted, and
 * the message shown when the Nearby read fails. Every profile uses the country drawn in setUp, so
 * profiles from other tests do not match it.
 */
package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.paperdb.Paper;

/**
 * The People (Tabone) and Nearby (Tabtwo) tabs of HomeGround.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTabsTest {

    /**
     * A file URL that is never opened; tests only compare it as a string, for example the photo
     * copied into a Visits document.
     */
    static final String PHOTO = "file:///nonexistent/photo.jpg";

    /**
     * Fresh for each test, so the country filter sees only the profiles that test seeds.
     */
    private String country;
    /**
     * Uid of the signed-in user, set by each test through signIn; nearby files entries under this
     * user, so signIn must run first.
     */
    private String me;

    @Before
    public void setUp() {
        Harness.start();
        // Harness.unique gives a new value each call; a second call, as for the foreign profile,
        // gives a country no one else has.
        country = Harness.unique("Land");
    }

    /** A profile as ProfileActivity leaves it in Firestore; returns its uid. */
    static String profile(String uid, String country, String gender, String interest, String name) {
        // Every value is stored as a string; age "25" is what the profile dialog later shows after
        // the name, as in "Amina,25".
        Harness.document("Users/" + uid, "user", uid, "username", name, "gender", gender, "interest", interest,
                "country", country, "age", "25", "location", "Nairobi", "photo", PHOTO, "random", "0",
                "coins", "0", "min", "18", "max", "50", "combination", "zzzz" + uid);
        return uid;
    }

    /** Signs up the user whose screens are shown, with the Paper keys sign-up leaves; returns its uid. */
    static String signIn(String country, String gender, String interest) {
        // Creates the auth account and returns its uid, which also keys the user's profile
        // document.
        String uid = Harness.signUp(Harness.unique("me") + "@mail.test", "secret12");
        profile(uid, country, gender, interest, "Me");
        // These Paper values mirror the user's profile and are written before any screen is built.
        Paper.book().write("country", country);
        Paper.book().write("gender", gender);
        Paper.book().write("interest", interest);
        Paper.book().write("PHOTO", PHOTO);
        Paper.book().write("18", "18");
        Paper.book().write("50", "50");
        return uid;
    }

    /** Opens HomeGround on the given tab and returns that tab's fragment. */
    private static <T extends Fragment> T tab(int position, Class<T> type) {
        // setup() takes the activity through create, start and resume, so the pager exists before
        // the page is changed.
        HomeGround home = Robolectric.buildActivity(HomeGround.class).setup().get();
        home.<ViewPager>findViewById(R.id.pager).setCurrentItem(position);
        return fragment(home, type);
    }

    /** The screen's fragment of the given type, once its pager has made it. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // The condition is already true, so this only gives pending work a turn before the
        // fragment manager's list is scanned.
        Harness.waitFor(() -> true);
        // Returns the first fragment of the requested type; if the pager has made none, the
        // AssertionError names the missing class.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the list shows the given number of rows and returns them. */
    static List<View> rows(RecyclerView list, int count) {
        Harness.waitFor(() -> {
            // The RecyclerView adds rows as children only after measure and layout, so each poll
            // lays it out 1080 wide and 20000 tall, tall enough for every expected row to become a
            // child.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            // The count must match exactly, so a list with more rows than expected keeps waiting.
            return list.getChildCount() == count;
        });
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View row, int id) {
        // The id must name a TextView inside the row; any other view type fails the cast.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The profile dialog OppUser shows, once it has loaded the user's name. */
    static String profileDialogName() {
        // Returns the most recent AlertDialog, or null when none has been shown, which the Nearby
        // test relies on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView name = dialog.findViewById(R.id.profile_nameAge);
        // The dialog opens before the name arrives, so the wait is for a non-empty text.
        Harness.waitFor(() -> name.getText().length() > 0);
        return name.getText().toString();
    }

    @Test
    public void peopleTabListsTheInterestedGenderOfTheCountryAndTapRecordsAVisit() {
        // Two women interested in men are listed; the man and the woman from another country are
        // not, giving exactly two rows.
        String amina = profile(Harness.unique("f"), country, "Female", "Male", "Amina");
        profile(Harness.unique("f"), country, "Female", "Male", "Wanjiru");
        profile(Harness.unique("m"), country, "Male", "Female", "Otieno");
        profile(Harness.unique("f"), Harness.unique("Land"), "Female", "Male", "Elsewhere");
        // A man interested in women, in the same country, so only the two matching profiles
        // qualify.
        me = signIn(country, "Male", "Female");

        Tabone people = tab(1, Tabone.class);
        List<View> rows = rows(people.getView().findViewById(R.id.recycler_view_fragmentone), 2);
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(text(row, R.id.username_text));
        }
        // Row order is not checked, only that both names are present.
        assertTrue(names.toString(), names.contains("Amina") && names.contains("Wanjiru"));

        // indexOf maps the name back to its row, since rows are kept in layout order.
        rows.get(names.indexOf("Amina")).performClick();
        assertEquals("Amina,25", profileDialogName());
        // The visit is filed under the visited user's Visits collection and keyed by the visitor's
        // uid.
        String visit = "Users/" + amina + "/Visits/" + me;
        assertEquals(me, Harness.field(visit, "user"));
        assertEquals(PHOTO, Harness.field(visit, "photo"));
        // Harness.done waits for the read; the new visit starts unseen.
        assertEquals(false, Harness.done(Harness.document(visit).get()).getBoolean("seen"));
    }

    /** A Nearby entry of the signed-in user, the other user's uid as its id. */
    private String nearby(String name, String distance) {
        // The listed person also gets a full profile, since the dialog a tap opens loads the name
        // and age from it.
        String uid = profile(Harness.unique("n"), country, "Female", "Male", name);
        // The distance is a string counted in metres: "2500" appears as "2.5km away".
        Harness.document("Users/" + me + "/Nearby/" + uid, "user", uid, "username", name, "photo", PHOTO,
                "age", "25", "country", country, "distance", distance);
        return uid;
    }

    /** The Nearby tab's rows by user name. */
    private Map<String, View> nearbyRows(int count) {
        Tabtwo nearby = tab(2, Tabtwo.class);
        Map<String, View> rows = new HashMap<>();
        for (View row : rows(nearby.getView().findViewById(R.id.recycler_view_fragmentone), count)) {
            rows.put(text(row, R.id.username_text), row);
        }
        return rows;
    }

    @Test
    public void nearbyTabListsTheNearbyPeopleAndTapRecordsAVisitExceptOnOwnCard() {
        me = signIn(country, "Male", "Female");
        String zawadi = nearby("Zawadi", "2500");
        // The user's own card is added to the Nearby list with distance 0, making two rows.
        Harness.document("Users/" + me + "/Nearby/" + me, "user", me, "username", "Me", "photo", PHOTO,
                "age", "25", "country", country, "distance", "0");

        Map<String, View> rows = nearbyRows(2);
        // 2500 metres at 1000 or more shows kilometres to one decimal: 2500 / 1000 = 2.5, giving
        // "2.5km away".
        assertEquals("2.5km away", text(rows.get("Zawadi"), R.id.distance_text));

        rows.get("Me").performClick();
        // Tapping one's own card opens no dialog; the fresh test environment has shown none
        // before, so the latest dialog is null.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        rows.get("Zawadi").performClick();
        assertEquals("Zawadi,25", profileDialogName());
        assertEquals(me, Harness.field("Users/" + zawadi + "/Visits/" + me, "user"));
        // No visit is filed for the user visiting themselves.
        assertFalse(Harness.done(Harness.document("Users/" + me + "/Visits/" + me).get()).exists());
    }

    @Test
    public void nearbyDistancesShowMetresBelow1000AndKilometresFrom1000InAGroupingLocale() {
        Locale before = Locale.getDefault();
        // A German default uses a comma as decimal mark and a dot for grouping; the expected texts
        // below use neither, so the formatting must not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            me = signIn(country, "Male", "Female");
            nearby("Zero", "0");
            nearby("Metres", "500");
            // Below 1000 the metres show with no decimals: 999.4 shows as "999m away".
            nearby("Under", "999.4");
            nearby("Thousand", "1000");
            // 1234567 / 1000 = 1234.567, which shows as "1234.6km away", with no thousands
            // separator.
            nearby("Far", "1234567");

            Map<String, View> rows = nearbyRows(5);
            assertEquals("0m away", text(rows.get("Zero"), R.id.distance_text));
            assertEquals("500m away", text(rows.get("Metres"), R.id.distance_text));
            assertEquals("999m away", text(rows.get("Under"), R.id.distance_text));
            assertEquals("1.0km away", text(rows.get("Thousand"), R.id.distance_text));
            assertEquals("1234.6km away", text(rows.get("Far"), R.id.distance_text));
        } finally {
            // Restores the default so later tests in the same JVM format as before.
            Locale.setDefault(before);
        }
    }

    @Test
    public void nearbyTabThatCannotReadItsListStopsItsSpinnerWithAMessage() {
        me = signIn(country, "Male", "Female");
        // With the network off the Nearby list cannot be read from the server; the tab is expected
        // to report that with a toast.
        FirebaseFirestore.getInstance().disableNetwork();

        View tab = tab(2, Tabtwo.class).getView();
        Harness.waitFor(() -> "something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must end INVISIBLE, not GONE, once the failure is handled.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.progress_bar_fragmentone).getVisibility());
    }
}
