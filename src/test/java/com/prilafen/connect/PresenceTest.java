/*
 * One end-to-end Robolectric test with two accounts made through Harness.account: from the home
 * screen the other user's card is swiped right, a ChatFragment is opened, unlocked by a payment
 * and dismissed, a second ChatFragment sends a message, and SendRequestActivity sends a hook-up
 * request. After each action, until polls Harness.pushed for the notification text addressed to
 * the liked user. The order matters: the payment must complete before the second chat is opened,
 * and the paid flag is always cleared again afterwards.
 */
package com.prilafen.connect;

import static com.prilafen.connect.SwipeFragmentTest.name;
import static com.prilafen.connect.Harness.pushed;
import static com.prilafen.connect.SwipeFragmentTest.until;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.prilafen.connect.Common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.paperdb.Paper;
import standin.DarajaServer;

/**
 * With accounts made only through the app, the chat header shows when the other user was last seen, and a
 * like, a chat message and a hook-up request reach the FCM stand-in (the chat pushes only to a user who is offline).
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Test
    public void appMadeAccountsShowPresenceAndGetLikesMessagesAndRequests() throws Exception {
        Harness.start();
        String country = Harness.unique("Land");
        String ben = Harness.account("Ben", "Male", "Female", country, false);
        String amy = Harness.account("Amy", "Female", "Male", country, false);
        HomeGround home = SwipeFragmentTest.host();

        SwipeFlingAdapterView frame = SwipeFragmentTest.frame(home);
        // Waits until the top card of the swipe frame is the other account's.
        until(() -> "Ben".equals(name(frame.getSelectedView())));
        // Swiping the top card right is the like that should notify its owner.
        frame.getTopCardListener().selectRight();
        until(() -> pushed(ben, "Someone just liked you!"));

        ChatFragment locked = ChatFragment.newInstance("Female", country, amy, ben, country, "Male", "message");
        locked.show(home.getSupportFragmentManager(), "Locked");
        // The header status reads "just now" for an account that has just been made and is online.
        until(() -> "just now".equals(((TextView) locked.getView().findViewById(R.id.status_chat)).getText().toString()));
        // A new user has no coins: the chat is unlocked by paying through the Daraja stand-in.
        until(() -> HomeGround.isTokenAvailable);
        // Makes the payment server report the payment as paid; the finally block resets it so
        // later tests see unpaid payments.
        DarajaServer.setPaid(true);
        try {
            locked.getView().findViewById(R.id.unlock_chat).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.<EditText>findViewById(R.id.payment_phone).setText("0712345678");
            sheet.findViewById(R.id.payment_pay).performClick();
            // The flow ends by storing "complete" under Common.PAYMENT in Paper, which the test
            // waits for.
            until(() -> "complete".equals(Paper.book().read(Common.PAYMENT)));
        } finally {
            DarajaServer.setPaid(false);
        }
        // The locked chat is closed and a new one built, so the chat used for messaging is created
        // after the payment.
        locked.dismiss();

        ChatFragment chat = ChatFragment.newInstance("Female", country, amy, ben, country, "Male", "message");
        chat.show(home.getSupportFragmentManager(), "Tag");
        until(() -> "Ben".equals(((TextView) chat.getView().findViewById(R.id.username_chat)).getText().toString()));
        ((EditText) chat.getView().findViewById(R.id.editText_chat)).setText("hi Ben");
        chat.getView().findViewById(R.id.send_message_chat).performClick();
        // The message push only goes to an offline recipient, so its arrival shows the recipient
        // counts as offline here.
        until(() -> pushed(ben, "new message!"));

        SendRequestActivity request = Robolectric.buildActivity(SendRequestActivity.class,
                new Intent().putExtra("user", amy).putExtra("oppuser", ben)).setup().get();
        // The condition is already true; this only lets the activity's pending work run before the
        // button is tapped.
        Harness.waitFor(() -> true);
        request.findViewById(R.id.sendrequest_btn).performClick();
        // The request's push text carries the sender's username.
        until(() -> pushed(ben, "Amy wants a hook up"));
    }
}
