/*
 * Signs up a user through Harness, seeds the records and Paper keys that sign-in would leave, then
 * drives HomeGround and the older host activities under Robolectric to check which fragment each
 * pager or host shows. The first test steps the main pager through six tabs and, inside
 * LikesFragment, its nested pager through two tabs. It then waits for Paper to mirror the user's
 * coins, uid and phone, and for the static token flag on HomeGround. The second test follows
 * HomePage's hook-up button into HookUPActivity, checks both of its tabs and the single-fragment
 * Likes and Visits hosts, and has ImageViewerActivity load a PNG from a temporary file.
 */
package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.prilafen.connect.Util.TabVisits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class HomeGroundTest {
    private String uid;

    /** A signed-in user as sign-in leaves one: the Firestore and RTDB records and the Paper keys it writes. */
    @Before
    public void signedInUser() {
        Harness.start();
        // A unique country keeps this test's country-keyed data apart from data other tests write.
        String country = Harness.unique("Land");
        uid = Harness.signUp(Harness.unique("home") + "@mail.test", "secret1");
        Harness.document("Users/" + uid, "user", uid, "username", "Amina", "age", "24", "gender", "female",
                "interest", "male", "country", country, "coins", "40", "min", "18", "max", "50", "limit", uid);
        Harness.node("Users/" + uid, "phone", "0712345678", "username", "Amina", "country", country, "user", uid);
        Paper.book().write("country", country);
        Paper.book().write("gender", "female");
        Paper.book().write("interest", "male");
        // The Paper keys "18" and "50" get the same values as the min and max fields in the
        // Firestore document.
        Paper.book().write("18", "18");
        Paper.book().write("50", "50");
    }

    @Test
    public void homeGroundShowsEachTabCachesTheUserAndGetsAToken() {
        // The activity runs through create, start and resume before any page is inspected.
        HomeGround home = Robolectric.buildActivity(HomeGround.class, new Intent().putExtra("extra", "extra")).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        Class<?>[] tabs = {SwipeFragment.class, Tabone.class, Tabtwo.class, LikesFragment.class,
                MessageFragment.class, ProfileFragment.class};
        // Selecting page i and then requiring a fragment of tabs[i] to be the visible page makes
        // the array order the pager's page order.
        for (int i = 0; i < tabs.length; i++) {
            pager.setCurrentItem(i);
            Fragment page = shown(home.getSupportFragmentManager(), pager, tabs[i]);
            // The Likes tab has its own pager, so its child fragment manager is checked: page 0
            // must be TabLikes and page 1 TabVisits.
            if (page instanceof LikesFragment) {
                ViewPager likesPager = page.getView().findViewById(R.id.pager_likes);
                shown(page.getChildFragmentManager(), likesPager, TabLikes.class);
                likesPager.setCurrentItem(1);
                shown(page.getChildFragmentManager(), likesPager, TabVisits.class);
            }
        }

        // Paper "0" must reach "40", the coins value seeded in Firestore, and "phone" must be
        // cached from the RTDB node, before the cached uid and phone are compared.
        Harness.waitFor(() -> "40".equals(Paper.book().read("0")) && Paper.book().read("phone") != null);
        assertEquals(uid, Paper.book().read("user"));
        assertEquals("0712345678", Paper.book().read("phone"));
        // Changing coins to "25" and waiting for Paper "0" to follow shows the cache tracks later
        // Firestore changes, not only the first read.
        Harness.done(Harness.document("Users/" + uid).update(Harness.map("coins", "25")));
        Harness.waitFor(() -> "25".equals(Paper.book().read("0")));
        // isTokenAvailable is a static field on HomeGround, read here after the activity has
        // started.
        Harness.waitFor(() -> HomeGround.isTokenAvailable);
    }

    @Test
    public void olderHostsShowTheirFragments() throws Exception {
        Intent extras = new Intent().putExtra("user", uid).putExtra("phone", "0712345678");
        HomePage homePage = Robolectric.buildActivity(HomePage.class, extras).setup().get();
        homePage.findViewById(R.id.hookup_btn_home).performClick();
        Intent hookUp = shadowOf(homePage).getNextStartedActivity();
        assertEquals(HookUPActivity.class.getName(), hookUp.getComponent().getClassName());
        assertEquals(uid, hookUp.getStringExtra("user"));
        assertEquals("0712345678", hookUp.getStringExtra("phone"));

        // HookUPActivity is built from the hook-up intent, but the uid it uses is put in Paper
        // beforehand.
        Paper.book().write("user", uid); // as HomeGround leaves it
        HookUPActivity hookUPActivity = Robolectric.buildActivity(HookUPActivity.class, hookUp).setup().get();
        ViewPager pager = hookUPActivity.findViewById(R.id.pager);
        shown(hookUPActivity.getSupportFragmentManager(), pager, hookupTab.class);
        pager.setCurrentItem(1);
        shown(hookUPActivity.getSupportFragmentManager(), pager, RequestTab.class);

        hosted(Robolectric.buildActivity(LikesActivity.class, extras).setup().get(), TabLikes.class);
        hosted(Robolectric.buildActivity(VisitsActivity.class, extras).setup().get(), TabVisits.class);

        // A real 40 by 30 PNG on disk gives the viewer a file: URI it can decode.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().putExtra("image", Uri.fromFile(photo).toString()).putExtra("user", uid)).setup().get();
        ImageView image = viewer.findViewById(R.id.image_viewer);
        // Picasso delivers its results in batches, after a delay on the clock that Robolectric runs.
        Harness.waitFor(() -> {
            // Each poll advances the main looper's clock by 250 ms, so delayed deliveries become
            // due while the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() != null;
        });
        assertTrue(image.isShown());
    }

    /** The pager's current page: a fragment of the given type whose view the pager holds. */
    private static Fragment shown(FragmentManager manager, ViewPager pager, Class<?> type) {
        // Harness.waitFor runs with a condition that is already true before the fragment list is
        // read. The pager creates neighbouring pages too, so a fragment matches only if its view
        // hangs directly on this pager and its user-visible hint is set.
        Harness.waitFor(() -> true);
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null && fragment.getView().getParent() == pager
                    && fragment.getUserVisibleHint()) {
                assertTrue(fragment.getView().isShown());
                return fragment;
            }
        }
        // Also thrown when a fragment of the type exists but is not the current page.
        throw new AssertionError(type.getSimpleName() + " is not the page shown");
    }

    private static void hosted(FragmentActivity activity, Class<?> type) {
        Harness.waitFor(() -> true);
        // Only the first fragment in the manager is checked, so each host must hold exactly the
        // expected fragment first.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(type.isInstance(fragment));
        assertNotNull(fragment.getView());
        assertTrue(fragment.getView().isShown());
    }
}
