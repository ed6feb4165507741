package com.prilafen.connect;

import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Test
    public void launcherShowsTheSignInForm() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertNotNull(activity.<EditText>findViewById(R.id.phone_login));
        assertNotNull(activity.<EditText>findViewById(R.id.password_login));
        assertNotNull(activity.<Button>findViewById(R.id.sign_in_btn));
    }
}
