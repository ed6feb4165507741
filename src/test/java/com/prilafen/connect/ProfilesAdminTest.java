/*
 * Robolectric tests for ProfilesAdmin, whose maleTab and femaleTab each list Realtime Database
 * entries under Profile/Kenya/Male or Profile/Kenya/Female through a FirebaseRecyclerAdapter of
 * User. Before each test seed files one male and one female entry for new online accounts, then
 * the admin screen is built. position looks an entry up by uid in a tab's adapter, and row scrolls
 * to it and returns the bound row, whose buttons the tests tap. The tests cover listing, the two
 * buttons that shuffle lastseen, marking a user offline, copying an entry's photo to the user,
 * rebuilding the tab views, and opening a profile.
 */
package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.prilafen.connect.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The admin screen over Profile/Kenya/Male and Profile/Kenya/Female. Those paths are shared by all
 * tests, so each test seeds entries of its own and asserts only on them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesAdminTest {

    /**
     * The trailing slash lets a uid be appended to form an entry path.
     */
    private static final String MALE = "Profile/Kenya/Male/";
    private static final String FEMALE = "Profile/Kenya/Female/";

    private String man;
    private String woman;
    private ProfilesAdmin admin;

    /** One male and one female entry (keyed by the user id), with their users online, then the admin screen. */
    @Before
    public void seedAndStart() throws Exception {
        Harness.start();
        man = seed(MALE);
        woman = seed(FEMALE);
        // Built after seeding, so both lists can load the new entries.
        admin = Robolectric.buildActivity(ProfilesAdmin.class).setup().get();
    }

    @Test
    public void bothTabsListTheirEntries() {
        row(tab(maleTab.class), man);
        row(tab(femaleTab.class), woman);
        // -1 means the entry is absent, so neither list shows the other gender's entry.
        assertEquals(-1, position(tab(maleTab.class), woman));
        assertEquals(-1, position(tab(femaleTab.class), man));
    }

    @Test
    public void shuffleRewritesEveryLastseenWithTenRandomLetters() throws Exception {
        // A second male entry shows that the shuffle rewrites more than one entry.
        String secondMan = seed(MALE);
        String womanBefore = lastseen(FEMALE + woman);

        admin.findViewById(R.id.fab_views).performClick();
        // The fab_views button shuffles the male list; "[a-p]{10}" is ten letters from a to p,
        // which also replaces the seeded value starting with "0".
        Harness.waitFor(() -> lastseen(MALE + man).matches("[a-p]{10}") && lastseen(MALE + secondMan).matches("[a-p]{10}"));
        // The two rewritten values differ, so each entry gets its own letters.
        assertNotEquals(lastseen(MALE + man), lastseen(MALE + secondMan));
        // The female list is left as it was by this button.
        assertEquals(womanBefore, lastseen(FEMALE + woman));

        // The fab_likes button shuffles the female list.
        admin.findViewById(R.id.fab_likes).performClick();
        Harness.waitFor(() -> lastseen(FEMALE + woman).matches("[a-p]{10}"));
    }

    @Test
    public void setOfflineChangesTheEntryInItsOwnList() {
        // The accept button sets online to false both on the entry and on the user's own Users
        // node.
        row(tab(femaleTab.class), woman).findViewById(R.id.accept_button).performClick();
        Harness.waitFor(() -> Boolean.FALSE.equals(Harness.value(FEMALE + woman + "/online", Boolean.class)));
        assertFalse(Harness.value("Users/" + woman + "/online", Boolean.class));
        // The entry in the other list stays online.
        assertTrue(Harness.value(MALE + man + "/online", Boolean.class));

        row(tab(maleTab.class), man).findViewById(R.id.accept_button).performClick();
        Harness.waitFor(() -> Boolean.FALSE.equals(Harness.value(MALE + man + "/online", Boolean.class)));
        assertFalse(Harness.value("Users/" + man + "/online", Boolean.class));
    }

    @Test
    public void setPhotoWritesTheEntrysPhotoToTheUser() {
        // The decline button copies the entry's photo to the user's Users node.
        row(tab(maleTab.class), man).findViewById(R.id.decline_btn).performClick();
        row(tab(femaleTab.class), woman).findViewById(R.id.decline_btn).performClick();
        Harness.waitFor(() -> Harness.value("Users/" + man + "/photo", String.class) != null
                && Harness.value("Users/" + woman + "/photo", String.class) != null);
        // Each user's photo equals that user's own entry's photo, not the other list's.
        assertEquals(Harness.value(MALE + man + "/photo", String.class), Harness.value("Users/" + man + "/photo", String.class));
        assertEquals(Harness.value(FEMALE + woman + "/photo", String.class), Harness.value("Users/" + woman + "/photo", String.class));
    }

    @Test
    public void bothListsShowAgainWhenTheirViewsAreRebuilt() {
        for (Fragment tab : new Fragment[]{tab(maleTab.class), tab(femaleTab.class)}) {
            row(tab, tab instanceof maleTab ? man : woman);
            // Detaching and attaching with commitNow destroys and rebuilds the tab's view right
            // away, so the second row call checks that the new view lists the entry again.
            admin.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
            admin.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
            row(tab, tab instanceof maleTab ? man : woman);
        }
    }

    @Test
    public void tapOpensTheUsersProfile() {
        row(tab(femaleTab.class), woman).performClick();
        // The intent the row tap started, as recorded by Robolectric's shadow.
        Intent started = shadowOf(admin).getNextStartedActivity();
        assertEquals(MainProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(woman, started.getStringExtra("oppuser"));
        // Opening from the admin list passes "home" as the activity extra.
        assertEquals("home", started.getStringExtra("activity"));
    }

    /**
     * An entry as the lists read it, of a user made through the app's screens and online; its lastseen starts with a
     * digit so it sorts before shuffled ones.
     */
    private static String seed(String list) throws Exception {
        // The account is made online and in a fresh country; its uid also keys the entry.
        String user = Harness.account("Admin", "Male", "Female", Harness.unique("Land"), true);
        // The photo URL is never fetched, only compared as a string.
        Harness.node(list + user, "user", user, "photo", "http://127.0.0.1/" + user + ".jpg",
                "lastseen", "0" + user, "online", true);
        return user;
    }

    private static String lastseen(String entry) {
        // Null when the entry has no lastseen value.
        return Harness.value(entry + "/lastseen", String.class);
    }

    private Fragment tab(Class<? extends Fragment> type) {
        // Returns the first fragment of the type; fails when the tab was never made.
        for (Fragment fragment : admin.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Where the tab's list holds the user's entry, -1 when absent; waits for the list to load. */
    @SuppressWarnings("unchecked")
    private static int position(Fragment tab, String user) {
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view_fragmentone);
        // The adapter is set and filled asynchronously, so the scan waits for at least one item.
        Harness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        FirebaseRecyclerAdapter<User, ?> adapter = (FirebaseRecyclerAdapter<User, ?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Entries are matched by the user field, which seed sets to the uid.
            if (user.equals(adapter.getItem(i).getUser())) {
                return i;
            }
        }
        return -1;
    }

    /** The bound row of the user's entry in the tab's list. */
    private static View row(Fragment tab, String user) {
        int at = position(tab, user);
        assertNotEquals(-1, at);
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view_fragmentone);
        // A row far down the list has no view holder until the list scrolls to it.
        list.scrollToPosition(at);
        // findViewHolderForAdapterPosition stays null until the scrolled row is laid out and
        // bound.
        Harness.waitFor(() -> list.findViewHolderForAdapterPosition(at) != null);
        return list.findViewHolderForAdapterPosition(at).itemView;
    }
}
