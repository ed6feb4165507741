/*
 * Drives MainProfileActivity in Robolectric to check its message box. A send with an empty box
 * shows a toast and writes nothing under chats. A send with text writes one identical entry under
 * both users' chats paths and a summary under messages/{opp}/{me}, empties the box, and leads to a
 * "new message!" push for the other user. Each test seeds the other user first, then signs in the
 * sender, and clicks only after the profile has shown the other user's name. The second test
 * covers a user node with no status field and a token node holding only token and receive.
 */
package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import io.paperdb.Paper;

/** The message box on another user's profile (MainProfileActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainProfileMessageTest {

    @Test
    @SuppressWarnings("unchecked")
    public void theMessageBoxRefusesEmptyTextAndSendsToBothChatsTheInboxAndThePush() throws Exception {
        Harness.start();
        String opp = Harness.account("Ben", "Male", "Female", Harness.unique("Land"), false);
        Harness.node("Users/" + opp, "photo", "file:///ben.jpg", "location", "Nakuru",
                "status", "not that interested but looking", "description", "hi", "travel", true);
        // Amy's own device
        Paper.book().destroy();
        String me = Harness.signUp(Harness.unique("amy") + "@mail.test", "secret1");
        Harness.node("Users/" + me, "username", "Amy", "photo", "file:///amy.jpg");
        Paper.book().write("country", Harness.unique("Land"));
        Paper.book().write("gender", "female");

        MainProfileActivity profile = Robolectric.buildActivity(MainProfileActivity.class, new Intent()
                .putExtra("user", me).putExtra("oppuser", opp).putExtra("activity", "chat")
                .putExtra("phone", "0712345678")).setup().get();
        // Sends are tested only after the profile shows Ben's username, which it fills in
        // asynchronously from the database.
        Harness.waitFor(() -> "Ben".equals(((TextView) profile.findViewById(R.id.Username_text_mainprofile)).getText().toString()));
        EditText box = profile.findViewById(R.id.message_editText_mainprofile);

        profile.findViewById(R.id.send_message_mainprofile).performClick();
        assertEquals("say something", ShadowToast.getTextOfLatestToast());
        // A null read means no chats node exists at all for the sender, so the refused send wrote
        // nothing anywhere beneath it.
        assertNull(Harness.value("chats/" + me, Map.class));

        box.setText("loved your photos");
        profile.findViewById(R.id.send_message_mainprofile).performClick();
        // The push is the effect the test waits on, and the database writes are read only after it
        // has been seen.
        Harness.waitFor(() -> Harness.pushed(opp, "new message!"));

        Map<String, Map<String, Object>> mine = Harness.value("chats/" + me + "/" + opp, Map.class);
        // Both users' copies hold the same entry under the same key, so the two maps compare equal
        // as whole maps.
        assertEquals(mine, Harness.value("chats/" + opp + "/" + me, Map.class));
        // With one message sent, the map has exactly one entry, so its first value is that
        // message.
        assertEquals("loved your photos", mine.values().iterator().next().get("message"));
        assertEquals("loved your photos", Harness.value("messages/" + opp + "/" + me + "/message", String.class));
        assertEquals("Amy", Harness.value("messages/" + opp + "/" + me + "/username", String.class));
        assertEquals(me, Harness.value("messages/" + opp + "/" + me + "/who", String.class));
        // A successful send leaves the box empty, ready for the next message.
        assertEquals("", box.getText().toString());
    }

    @Test
    public void aProfileWithNoStatusShowsAndAMessageReachesATokenWithNoOnlineFlag() {
        Harness.start();
        String opp = Harness.unique("cal");
        Harness.node("Users/" + opp, "username", "Cal", "photo", "file:///cal.jpg", "location", "Nakuru");
        // The token has receive set but no online flag, and the push must still reach it.
        Harness.node("Tokens/" + opp, "token", "token-" + opp, "receive", true);
        String me = Harness.signUp(Harness.unique("amy") + "@mail.test", "secret1");
        Harness.node("Users/" + me, "username", "Amy", "photo", "file:///amy.jpg");

        MainProfileActivity profile = Robolectric.buildActivity(MainProfileActivity.class, new Intent()
                .putExtra("user", me).putExtra("oppuser", opp).putExtra("activity", "chat")).setup().get();
        Harness.waitFor(() -> "Cal".equals(((TextView) profile.findViewById(R.id.Username_text_mainprofile)).getText().toString()));
        ((EditText) profile.findViewById(R.id.message_editText_mainprofile)).setText("hi Cal");
        profile.findViewById(R.id.send_message_mainprofile).performClick();
        Harness.waitFor(() -> Harness.pushed(opp, "new message!"));
    }
}
