package com.prilafen.connect;

import static com.prilafen.connect.Harness.next;
import static com.prilafen.connect.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        String uid = Harness.account("Amani", "Male", "Female", "Malawi", true);

        String user = "Users/" + uid;
        assertNull(Harness.field(user, "password"));
        String photo = Harness.field(user, "photo");
        File stored = new File(Uri.parse(photo).getPath());
        assertTrue(stored.getPath().endsWith("Users/Malawi/" + uid + "/photo.jpg") && stored.length() > 0);
        assertTrue(new File(Uri.parse(Harness.field(user, "photoone")).getPath()).length() > 0);
        assertEquals("Amani Male Female Malawi 24 Nairobi 0",
                Harness.field(user, "username") + " " + Harness.field(user, "gender") + " " + Harness.field(user, "interest")
                        + " " + Harness.field(user, "country") + " " + Harness.field(user, "age") + " "
                        + Harness.field(user, "location") + " " + Harness.field(user, "coins"));
        assertTrue(Harness.value(user + "/phone", String.class).matches("07\\d{8}"));
        assertEquals("Amani Malawi", Harness.value(user + "/username", String.class) + " "
                + Harness.value(user + "/country", String.class));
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
        next(signIn, HomeGround.class);
        assertEquals("Male Female Malawi 18 50", Paper.book().read("gender") + " " + Paper.book().read("interest") + " "
                + Paper.book().read("country") + " " + Paper.book().read("18") + " " + Paper.book().read("50"));
        assertEquals(photo, Paper.book().read("PHOTO"));
    }
}
