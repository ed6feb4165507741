/*
 * Robolectric tests of SignInActivity: it refuses empty fields, a wrong password, an unknown email
 * and a profile that cannot be read, sends accounts with an unfinished profile back into sign-up,
 * and sends a reset email from the forgot password link. account makes an auth account with a
 * Users document and records its uid in a field, and signIn types into the form and taps the
 * button. Harness.next returns the intent the given activity started for the named screen, which
 * the routing test feeds into the next activity, so the sign-up screens run in order. uid always
 * holds the latest account's id, so it is read right after the account it belongs to is made.
 */
package com.prilafen.connect;

import static com.prilafen.connect.Harness.next;
import static com.prilafen.connect.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import io.paperdb.Paper;

/**
 * SignInActivity's refusals and routing, and its forgot password link.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Built fresh for each test, on the launcher screen.
     */
    private SignInActivity signIn;
    /**
     * Overwritten by each call to account.
     */
    private String uid;

    @Before
    public void setUp() {
        Harness.start();
        signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    @Test
    public void theLauncherShowsTheSignInForm() {
        assertNotNull(signIn.findViewById(R.id.phone_login));
        assertNotNull(signIn.findViewById(R.id.password_login));
        assertNotNull(signIn.findViewById(R.id.sign_in_btn));
    }

    @Test
    public void emptyFieldsAWrongPasswordAndAnUnknownEmailAreRefused() {
        // The account exists, so only the empty field can be refused here.
        String email = account();
        // The email goes into the field with id phone_login, which is where the missing-email
        // error appears.
        signIn("", "secret1");
        assertEquals("Please enter email", error(R.id.phone_login));
        signIn(email, "");
        assertEquals("Please enter password", error(R.id.password_login));
        // Empty fields show field errors but no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        signIn(email, "secret2");
        // The wrong password is reported after the auth call answers, as the toast "failed".
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
        // Cleared so the wait below can only match the unknown email's toast.
        ShadowToast.reset();
        signIn(Harness.unique("nobody") + "@mail.test", "secret1");
        Harness.waitFor(() -> "failed".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog shown during sign-in is closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed sign-in starts no activity.
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void aSignInWhoseProfileCannotBeReadSaysItFailedAndClosesItsDialog() {
        // The profile is complete enough to pass, but with the network off it cannot be read after
        // authentication succeeds.
        String email = account("gender", "Female", "interest", "Male");
        FirebaseFirestore.getInstance().disableNetwork();
        signIn(email, "secret1");
        Harness.waitFor(() -> "failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void aProfileMissingInterestOrCountryIsSentToFinishIt() throws Exception {
        // left before the country: gender and details, then the country picker and the rest of the sign-up
        signIn(account(), "secret1");
        Intent gender = next(signIn, GenderActivity.class);
        // The "tried" extra is the string "true", not a boolean.
        assertEquals("true", gender.getStringExtra("tried"));
        GenderActivity genders = Robolectric.buildActivity(GenderActivity.class, gender).setup().get();
        // Gender and interest are picked before the button is tapped.
        genders.findViewById(R.id.gender_female).performClick();
        genders.findViewById(R.id.interest_male).performClick();
        genders.findViewById(R.id.gender_button).performClick();
        // The route continues from gender to InformationActivity and then to the country picker.
        Intent picker = next(details(next(genders, InformationActivity.class)), CountryPickerActivity.class);
        // The picker receives the same uid and the stored username.
        assertEquals(uid + " Wanjiru", picker.getStringExtra("user") + " " + picker.getStringExtra("username"));
        // Harness.signUpFrom finishes sign-up from the picker intent; afterwards the username in
        // the Realtime Database matches the Firestore one.
        Harness.signUpFrom(picker, "Female", "Male", Harness.unique("Land"), false);
        assertEquals("Wanjiru", Harness.value("Users/" + uid + "/username", String.class));

        // chose gender but left before the photos: the country is only in the Realtime Database
        String country = Harness.unique("Land");
        // A second account; uid now refers to it.
        String email = account("gender", "Female", "interest", "Male");
        // The country and username are only in the Realtime Database node, while Firestore has
        // gender and interest but no country.
        Harness.node("Users/" + uid, "country", country, "username", "Wanjiru");
        signIn(email, "secret1");
        Intent profile = next(details(next(signIn, InformationActivity.class)), ProfileActivity.class);
        // onDateSet(1999, 4, 20) takes a zero-based month, as DatePickerDialog does, so 4 becomes
        // 5 and the birthday reads "20/5/1999".
        assertEquals("Female Male " + country + " Wanjiru 20/5/1999", profile.getStringExtra("gender") + " "
                + profile.getStringExtra("interest") + " " + profile.getStringExtra("country") + " "
                + profile.getStringExtra("username") + " " + profile.getStringExtra("birthday"));
        // Sign-in stores the profile's gender in Paper on the way.
        assertEquals("Female", Paper.book().read("gender"));
    }

    /** InformationActivity from the intent, filled in with a birthday and a location and sent on. */
    private static InformationActivity details(Intent intent) {
        InformationActivity details = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
        // Calls the date callback directly with a null picker instead of showing a dialog.
        details.onDateSet(null, 1999, 4, 20);
        type(details, R.id.location_information, "Nairobi");
        details.findViewById(R.id.information_button).performClick();
        return details;
    }

    @Test
    public void forgotPasswordSendsTheResetForTheTypedEmail() {
        signIn.findViewById(R.id.forgot_pass_text).performClick();
        // An empty email gets the field error and sends nothing, so no toast.
        assertEquals("Please enter email", error(R.id.phone_login));
        assertNull(ShadowToast.getTextOfLatestToast());

        type(signIn, R.id.phone_login, account());
        signIn.findViewById(R.id.forgot_pass_text).performClick();
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The reset request succeeded for the account's own email.
        assertEquals("password reset email sent", ShadowToast.getTextOfLatestToast());
    }

    /**
     * An account with password "secret1" and its Users document as LoginActivity leaves it, plus the fields the
     * later screens add; returns its email.
     */
    private String account(Object... later) {
        String email = Harness.unique("user") + "@mail.test";
        uid = Harness.signUp(email, "secret1");
        // Harness.map reads its arguments as alternating keys and values.
        Map<String, Object> fields = Harness.map(later);
        // Added after the later fields, so email, user and username win over any of the same keys.
        fields.putAll(Harness.map("email", email, "user", uid, "username", "Wanjiru"));
        // Waits until the document is written, so sign-in reads it.
        Harness.done(Harness.document("Users/" + uid).set(fields));
        return email;
    }

    private void signIn(String email, String password) {
        type(signIn, R.id.phone_login, email);
        type(signIn, R.id.password_login, password);
        signIn.findViewById(R.id.sign_in_btn).performClick();
    }

    private String error(int id) {
        CharSequence error = signIn.<EditText>findViewById(id).getError();
        // Null when the field has no error set.
        return error == null ? null : error.toString();
    }
}
