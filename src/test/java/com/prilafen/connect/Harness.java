package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.paperdb.Paper;
import standin.DarajaServer;
import standin.FcmServer;

/**
 * Test support: joins the app to the stand-ins the way its process start does, and seeds their data.
 */
public final class Harness {

    static {
        try {
            // These run once per JVM, the first time Harness is used. If a server fails to start,
            // the class fails to initialise and every later use of Harness fails too.
            System.setProperty("fcm.url", FcmServer.start());
            System.setProperty("daraja.url", DarajaServer.start());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Harness() {
    }

    /**
     * What the process start does: the manifest's providers (the Facebook SDK's network work left unrun) and
     * Paper; Firestore is online.
     */
    public static Application start() {
        // A no-op executor means work the Facebook SDK queues is accepted but never run.
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        Paper.init(app);
        // a fresh install: nothing kept from an earlier test
        Paper.book().destroy();
        FirebaseFirestore.getInstance().enableNetwork();
        return app;
    }

    /** A name no other test uses, for ids, emails and countries. */
    public static String unique(String prefix) {
        // The UUID has its dashes removed and its first 10 hex digits kept. For example, "Land"
        // becomes "Land" plus 10 hex characters.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Creates an account through the auth stand-in and leaves it signed in; returns its uid. */
    public static String signUp(String email, String password) {
        done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Makes an account as a new user does: LoginActivity, CountryPickerActivity (a country not in its list, which
     * keeps a test's data apart, is taken as its listener takes a listed one), GenderActivity, InformationActivity
     * (born tomorrow 25 years ago: 24, in Nairobi) and ProfileActivity (three photos) to HomeGround, which marks it
     * online; an offline user's HomeGround is stopped again. The account stays signed in, and its device has the
     * token "token-{uid}". Returns the uid.
     */
    public static String account(String name, String gender, String interest, String country, boolean online)
            throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username_register, name);
        type(login, R.id.email_register, unique(name) + "@mail.test");
        type(login, R.id.password_register, "pass 123");
        login.findViewById(R.id.register_btn).performClick();
        // The password typed here, "pass 123", contains a space, while sign-in later types
        // "pass123".
        return signUpFrom(next(login, CountryPickerActivity.class), gender, interest, country, online);
    }

    /** Goes on with a sign-up from the CountryPickerActivity that the intent opens, as account() does. */
    public static String signUpFrom(Intent countryPicker, String gender, String interest, String country, boolean online)
            throws Exception {
        CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class, countryPicker).setup().get();
        MaterialSpinner spinner = picker.findViewById(R.id.my_countrypicker_spinner);
        spinner.expand();
        ListView list = spinner.getListView();
        boolean listed = false;
        // There is no break, so a name listed twice is clicked twice. An unlisted name is passed
        // straight to onItemSelected once the spinner is collapsed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (country.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                listed = true;
            }
        }
        if (!listed) {
            spinner.collapse();
            picker.onItemSelected(spinner, 0, 0, country);
        }
        picker.findViewById(R.id.picker_button).performClick();

        GenderActivity genders = Robolectric.buildActivity(GenderActivity.class, next(picker, GenderActivity.class))
                .setup().get();
        genders.findViewById(gender.equals("Male") ? R.id.gender_male : R.id.gender_female).performClick();
        genders.findViewById(interest.equals("Male") ? R.id.interest_male : R.id.interest_female).performClick();
        genders.findViewById(R.id.gender_button).performClick();

        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -25);
        // Twenty-five years back plus one day puts the 25th birthday tomorrow, so the age is still
        // 24.
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class,
                next(genders, InformationActivity.class)).setup().get();
        information.findViewById(R.id.birthday_information).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        type(information, R.id.location_information, "Nairobi");
        information.findViewById(R.id.information_button).performClick();

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next(information, ProfileActivity.class))
                .setup().get();
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.profile_shapable_main).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        ClipData picked = ClipData.newRawUri("", jpeg(Color.RED));
        picked.addItem(new ClipData.Item(jpeg(Color.GREEN)));
        picked.addItem(new ClipData.Item(jpeg(Color.BLUE)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, result);

        ActivityController<HomeGround> home = Robolectric.buildActivity(HomeGround.class, next(profile, HomeGround.class))
                .setup();
        if (!online) {
            home.pause().stop().destroy();
        }
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // pushed() finds a user's pushes by this token text.
        node("Tokens/" + uid, "token", "token-" + uid);
        // cards are keyed by whole seconds, so the next account saves its card a second later
        long second = System.currentTimeMillis() / 1000;
        // For example, with second = 1000 at 1000.4 s, this waits until the clock reads 1001.0 s.
        waitFor(() -> System.currentTimeMillis() / 1000 > second);
        return uid;
    }

    static void type(Activity activity, int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    /** Waits for the activity to start the next screen, checks which one it is and returns its intent. */
    static Intent next(Activity activity, Class<? extends Activity> screen) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // This removes the intent, so the next call sees the activity after it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Uri jpeg(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Whether the FCM stand-in got a push with this text to the device token that account() gives the user. */
    static boolean pushed(String uid, String text) {
        for (String body : FcmServer.received()) {
            if (body.contains("token-" + uid) && body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A Firestore document by its path, such as "Users/uid/About/Religion". */
    public static DocumentReference document(String path) {
        String[] parts = path.split("/");
        DocumentReference document = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        // The path must have an even number of segments, alternating collection and document. An
        // odd count runs past the array at parts[i + 1].
        for (int i = 2; i < parts.length; i += 2) {
            document = document.collection(parts[i]).document(parts[i + 1]);
        }
        return document;
    }

    /** Writes a Firestore document from key, value pairs. */
    public static void document(String path, Object... keyValues) {
        done(document(path).set(map(keyValues)));
    }

    /** Writes a Realtime Database node from key, value pairs. */
    public static void node(String path, Object... keyValues) {
        done(FirebaseDatabase.getInstance().getReference().child(path).updateChildren(map(keyValues)));
    }

    /** Reads a Realtime Database node once, as the given type (null when absent). */
    public static <T> T value(String path, Class<T> type) {
        final DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> read[0] != null);
        return read[0].getValue(type);
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are key, value with String keys, so an odd count runs past the end. For a repeated
        // key, the last value wins.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Runs the main looper until the task is done, and returns its result. */
    public static <T> T done(Task<T> task) {
        waitFor(task::isComplete);
        // If the task failed, getResult throws rather than returning null.
        return task.getResult();
    }

    /** Reads a text field of a Firestore document. */
    public static String field(String path, String field) {
        return done(document(path).get()).getString(field);
    }

    /** Runs the main looper, and lets background work (HTTP calls, AsyncTasks) post back, until the check holds. */
    public static void waitFor(Callable<Boolean> check) {
        // The deadline is 10 seconds, checked every 20 ms after idling the main looper.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (check.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError. That is not an Exception, so it escapes the
                    // catch below unwrapped.
                    fail("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the check itself is rethrown as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
