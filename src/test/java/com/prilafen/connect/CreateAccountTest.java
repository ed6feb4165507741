/*
 * Tests account creation and the onboarding screens: the full path from sign-up to HomeGround,
 * then sign-in on a cleared device; the country picker's retry; number formatting under a German
 * locale; permission re-requests; and recovery from a failed photo upload. The photo tests share
 * the uid field that profile() sets, so profile() must run before any path built from uid. Paths
 * made with Harness.unique keep each test's stored data apart.
 */
package com.prilafen.connect;

import static com.prilafen.connect.Harness.next;
import static com.prilafen.connect.Harness.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import io.paperdb.Paper;

/**
 * A new user creates an account, goes through country, gender, details and photos to HomeGround,
 * then signs in with it on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    @Test
    public void newUserCreatesAccountOnboardsAndSignsIn() throws Exception {
        Harness.start();
        // Runs the whole flow with online true, so HomeGround keeps running.
        String uid = Harness.account("Amani", "Male", "Female", "Malawi", true);

        String user = "Users/" + uid;
        // The password is not kept in the Users document.
        assertNull(Harness.field(user, "password"));
        String photo = Harness.field(user, "photo");
        File stored = new File(Uri.parse(photo).getPath());
        // The main photo is stored under the user's country and uid, and is not empty.
        assertTrue(stored.getPath().endsWith("Users/Malawi/" + uid + "/photo.jpg") && stored.length() > 0);
        assertTrue(new File(Uri.parse(Harness.field(user, "photoone")).getPath()).length() > 0);
        // One joined string checks all profile fields at once; age is 24 because the flow's
        // birthday falls tomorrow 25 years ago, and a new account starts with 0 coins.
        assertEquals("Amani Male Female Malawi 24 Nairobi 0",
                Harness.field(user, "username") + " " + Harness.field(user, "gender") + " " + Harness.field(user, "interest")
                        + " " + Harness.field(user, "country") + " " + Harness.field(user, "age") + " "
                        + Harness.field(user, "location") + " " + Harness.field(user, "coins"));
        // The Realtime Database copy gets a phone of "07" and eight digits.
        assertTrue(Harness.value(user + "/phone", String.class).matches("07\\d{8}"));
        assertEquals("Amani Malawi", Harness.value(user + "/username", String.class) + " "
                + Harness.value(user + "/country", String.class));
        // The swipe card is keyed by the user's country, gender and combination field, and repeats
        // the uid, country and photo.
        String swipe = "Swipes/Malawi/Male/" + Harness.field(user, "combination");
        assertEquals(uid + " Malawi", Harness.value(swipe + "/user", String.class) + " "
                + Harness.value(swipe + "/country", String.class));
        assertEquals(photo, Harness.value(swipe + "/photo", String.class));
        assertEquals(Boolean.TRUE, Harness.value("Tokens/" + uid + "/receive", Boolean.class));

        // a fresh install: signing in rebuilds the Paper keys from the stored profile
        Paper.book().destroy();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.phone_login, Harness.field(user, "email"));
        type(signIn, R.id.password_login, "pass123");
        signIn.findViewById(R.id.sign_in_btn).performClick();
        // Signing in leads to HomeGround, and the cleared Paper keys are written again from the
        // stored profile.
        next(signIn, HomeGround.class);
        assertEquals("Male Female Malawi 18 50", Paper.book().read("gender") + " " + Paper.book().read("interest") + " "
                + Paper.book().read("country") + " " + Paper.book().read("18") + " " + Paper.book().read("50"));
        assertEquals(photo, Paper.book().read("PHOTO"));
    }

    @Test
    public void thePickerShowsItsProgressAndAUserWithARecordCanTryAgain() {
        Harness.start();
        String uid = Harness.signUp(Harness.unique("picker") + "@mail.test", "secret1");
        // Only a Realtime Database node is seeded here, with no Firestore Users document.
        Harness.node("Users/" + uid, "username", "Amani");
        CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class, new Intent()
                .putExtra("username", "Amani").putExtra("user", uid)).setup().get();
        picker.onItemSelected(null, 0, 0, "Kenya");
        picker.findViewById(R.id.picker_button).performClick();
        // The progress bar shows while the picker's request is running.
        assertTrue(picker.findViewById(R.id.pickerProgrees).isShown());
        Harness.waitFor(() -> "Try again".equals(ShadowToast.getTextOfLatestToast()));
        // After "Try again" the progress is hidden and the button shows again, so the user can
        // retry.
        assertFalse(picker.findViewById(R.id.pickerProgrees).isShown());
        assertTrue(picker.findViewById(R.id.picker_button).isShown());
    }

    @Test
    public void aGermanDeviceSavesItsCardUnderTheKeyAnEnglishOneWould() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale is global to the JVM, so the finally block restores it for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Harness.start();
            String uid = Harness.account("Jonas", "Male", "Female", Harness.unique("Land"), true);
            // The combination ends in a number grouped by commas in threes, as English formatting
            // writes it; German would group with dots.
            assertTrue(Harness.field("Users/" + uid, "combination").matches("zzzzxxzsfdfxczvz90+\\d{1,3}(,\\d{3})+"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aDeniedPhotoPermissionIsAskedForAgain() {
        ProfileActivity profile = profile(Harness.unique("Land"));
        for (String permission : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Each pass sets the rationale for one permission and clears old toasts, so the toast
            // checked comes from this tap.
            shadowOf(profile.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            ShadowToast.reset();
            profile.findViewById(R.id.profile_shapable_one).performClick();
            assertEquals("Please accept requested permission", ShadowToast.getTextOfLatestToast());
            // Only READ is asked for first; once it is granted, the second tap asks only for
            // WRITE.
            assertArrayEquals(new String[] {permission}, shadowOf(profile).getLastRequestedPermission().requestedPermissions);
            shadowOf(profile.getApplication()).grantPermissions(permission);
        }
    }

    @Test
    public void aFailedPhotoUploadFreesTheScreenToPickAgain() throws Exception {
        String country = Harness.unique("Land");
        // profile() sets uid, so the blocker path can only be built after this call.
        ProfileActivity profile = profile(country);
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // storage cannot write the second photo where a folder stands
        File blocker = new File(System.getProperty("java.io.tmpdir"), "storage-standin/Users/" + country + "/" + uid
                + "/photoone.jpg");
        // A folder at the second photo's file path keeps storage from writing it.
        assertTrue(blocker.mkdirs());
        pick(profile);
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(profile.findViewById(R.id.progress_profile).isShown());
        // After the failure the progress is gone, the window takes touches again and the screen
        // stays open.
        assertEquals(0, profile.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertFalse(profile.isFinishing());

        assertTrue(blocker.delete());
        pick(profile);
        // With the folder removed, a second pick succeeds and the screen finishes.
        Harness.waitFor(profile::isFinishing);
        assertTrue(Harness.field("Users/" + uid, "photoone").endsWith("/photoone.jpg"));
    }

    /**
     * Set by profile(), read by the photo tests.
     */
    private String uid;

    /** ProfileActivity as InformationActivity opens it, for a new account with its Users document. */
    private ProfileActivity profile(String country) {
        Harness.start();
        uid = Harness.signUp(Harness.unique("photos") + "@mail.test", "secret1");
        // A Firestore Users document is seeded, since the photo screen works with one.
        Harness.document("Users/" + uid, "user", uid, "username", "Amani");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("country", country)
                .putExtra("gender", "Male").putExtra("interest", "Female").putExtra("username", "Amani")
                .putExtra("age", "24").putExtra("birthday", "1/5/2001").putExtra("location", "Nairobi");
        // The extras are the ones the information screen passes on.
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** Taps the main photo and picks two images. */
    private static void pick(ProfileActivity profile) throws Exception {
        profile.findViewById(R.id.profile_shapable_main).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
        // Two images go in a single ClipData, as a multi-select pick returns them.
        ClipData picked = ClipData.newRawUri("", jpeg());
        picked.addItem(new ClipData.Item(jpeg()));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    private static Uri jpeg() throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 bitmap compressed as JPEG at quality 90 gives a non-empty file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
