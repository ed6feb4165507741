package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import io.paperdb.Paper;

/**
 * Issue 5: a new user creates an account, goes through country, gender, details and photos to HomeGround,
 * then signs in with it on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    @Test
    public void newUserCreatesAccountOnboardsAndSignsIn() throws Exception {
        Harness.start();
        String email = Harness.unique("new") + "@mail.test";

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username_register, "Amani");
        type(login, R.id.email_register, email);
        type(login, R.id.password_register, "pass 123");
        login.findViewById(R.id.register_btn).performClick();
        Intent next = next(login, CountryPickerActivity.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, next.getStringExtra("user"));
        assertEquals("pass123", Harness.field("Users/" + uid, "password"));

        CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class, next).setup().get();
        MaterialSpinner spinner = picker.findViewById(R.id.my_countrypicker_spinner);
        spinner.expand();
        ListView list = spinner.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Malawi".equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        picker.findViewById(R.id.picker_button).performClick();
        next = next(picker, GenderActivity.class);
        assertEquals("Malawi", next.getStringExtra("country"));

        GenderActivity gender = Robolectric.buildActivity(GenderActivity.class, next).setup().get();
        gender.findViewById(R.id.gender_male).performClick();
        gender.findViewById(R.id.interest_female).performClick();
        gender.findViewById(R.id.gender_button).performClick();
        next = next(gender, InformationActivity.class);

        // the birthday is tomorrow, 25 years ago: 24 years old
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -25);
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        InformationActivity information = Robolectric.buildActivity(InformationActivity.class, next).setup().get();
        information.findViewById(R.id.birthday_information).performClick();
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> !dialog.isShowing());
        type(information, R.id.location_information, "Lilongwe");
        information.findViewById(R.id.information_button).performClick();
        next = next(information, ProfileActivity.class);
        assertEquals("24", next.getStringExtra("age"));

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.profile_shapable_main).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        ClipData picked = ClipData.newRawUri("", jpeg(Color.RED));
        picked.addItem(new ClipData.Item(jpeg(Color.BLUE)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals("extra", next(profile, HomeGround.class).getStringExtra("extra"));

        String user = "Users/" + uid;
        String photo = Harness.field(user, "photo");
        File stored = new File(Uri.parse(photo).getPath());
        assertTrue(stored.getPath().endsWith("Users/Malawi/" + uid + "/photo.jpg") && stored.length() > 0);
        assertTrue(new File(Uri.parse(Harness.field(user, "photoone")).getPath()).length() > 0);
        assertEquals("Amani Male Female Malawi 24 Lilongwe 0",
                Harness.field(user, "username") + " " + Harness.field(user, "gender") + " " + Harness.field(user, "interest")
                        + " " + Harness.field(user, "country") + " " + Harness.field(user, "age") + " "
                        + Harness.field(user, "location") + " " + Harness.field(user, "coins"));
        assertTrue(Harness.value(user + "/phone", String.class).matches("07\\d{8}"));
        assertEquals("Amani Malawi", Harness.value(user + "/username", String.class) + " "
                + Harness.value(user + "/country", String.class));
        String swipe = "Swipes/Malawi/Male/" + Harness.field(user, "combination");
        assertEquals(uid, Harness.value(swipe + "/user", String.class));
        assertEquals(photo, Harness.value(swipe + "/photo", String.class));
        assertEquals(Boolean.TRUE, Harness.value("Tokens/" + uid + "/receive", Boolean.class));

        // a fresh install: signing in rebuilds the Paper keys from the stored profile
        Paper.book().destroy();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.phone_login, email);
        type(signIn, R.id.password_login, "pass123");
        signIn.findViewById(R.id.sign_in_btn).performClick();
        next(signIn, HomeGround.class);
        assertEquals("Male Female Malawi 18 50", Paper.book().read("gender") + " " + Paper.book().read("interest") + " "
                + Paper.book().read("country") + " " + Paper.book().read("18") + " " + Paper.book().read("50"));
        assertEquals(photo, Paper.book().read("PHOTO"));
    }

    static void type(Activity activity, int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    /** Waits for the activity to start the next screen, checks which one it is and returns its intent. */
    static Intent next(Activity activity, Class<? extends Activity> screen) {
        Harness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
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
}
