/*
 * Checks three helpers directly. TimeAgo's wording is tested for ages given in minutes, and
 * Settings.formatPhoneNumber for turning four ways of typing a Kenyan number into 254 followed by
 * nine digits. Message's mapping is tested on a chat entry and an inbox summary written to the
 * Realtime Database with ServerValue.TIMESTAMP and read back. Harness.start supplies the context
 * and the database, and no activity is built.
 */
package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.prilafen.connect.Util.Settings;
import com.prilafen.connect.Util.TimeAgo;
import com.prilafen.connect.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The rules of the model and utility classes the chat, inbox and payment jobs rest on. (A User read
 * with toObject the way SignInActivity does is covered by CreateAccountTest's sign-in.)
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60 * 1000;

    @Test
    public void timeAgoNamesEachRange() {
        Context context = Harness.start();
        // Each case pairs an age in minutes with the expected text. "-1" is a minute in the future
        // and still reads "just now". 330 minutes is 5.5 hours, giving "5 hours ago". 1800 minutes
        // is 30 hours, giving "yesterday". 5040 minutes is 3.5 days, giving "3 days ago".
        String[][] cases = {
                {"-1", "just now"}, {"0.5", "just now"}, {"1.5", "a minute ago"}, {"5.5", "5 minutes ago"},
                {"59.5", "59 minutes ago"}, {"90", "an hour ago"}, {"330", "5 hours ago"}, {"1800", "yesterday"},
                {"5040", "3 days ago"}};
        for (String[] c : cases) {
            long time = System.currentTimeMillis() - (long) (Double.parseDouble(c[0]) * MINUTE);
            // The age string is used as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], TimeAgo.getTimeAgo(time, context));
        }
    }

    @Test
    public void phoneNumbersTakeTheMpesaForm() {
        // The forms are a leading 0, nine bare digits, +254 with spaces, and the already-formatted
        // 254 form.
        for (String typed : new String[]{"0712345678", "712345678", "+254 712 345 678", "254712345678"}) {
            assertEquals(typed, "254712345678", Settings.formatPhoneNumber(typed));
        }
    }

    /** A chat entry and its inbox summary written as ChatFragment writes them, read back as it reads them. */
    @Test
    public void messagesReadBackAsChatFragmentWroteThem() {
        Harness.start();
        String me = Harness.unique("me");
        String other = Harness.unique("other");
        long before = System.currentTimeMillis();
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // push().getKey() makes the key on the client, so both copies of the message can share it.
        String key = root.child("chats").child(me).child(other).push().getKey();
        Map<String, Object> body = Harness.map("message", "hi", "seen", false, "type", true, "time", ServerValue.TIMESTAMP,
                "from", me);
        Map<String, Object> paths = new HashMap<>();
        paths.put("chats/" + me + "/" + other + "/" + key, body);
        paths.put("chats/" + other + "/" + me + "/" + key, body);
        // A single updateChildren writes both users' copies together.
        Harness.done(root.updateChildren(paths));

        Message entry = Harness.value("chats/" + other + "/" + me + "/" + key, Message.class);
        assertEquals("hi " + me + " true false", entry.getMessage() + " " + entry.getFrom() + " " + entry.isType() + " "
                + entry.isSeen());
        // The server resolves TIMESTAMP to a time between the start of the test and the read.
        assertTrue(entry.getTime() >= before && entry.getTime() <= System.currentTimeMillis());

        Harness.node("messages/" + me + "/" + other, "message", "hi", "seen", true, "user", other, "time",
                ServerValue.TIMESTAMP, "who", me, "country", "Kenya", "timestamp", "7,000,000", "typing", me);
        // redemption is set in its own write as an integer, and it reads back through
        // getRedemption as 5.
        Harness.done(root.child("messages").child(me).child(other).child("redemption").setValue(5));
        Message summary = Harness.value("messages/" + me + "/" + other, Message.class);
        assertEquals(5, summary.getRedemption());
        assertEquals(other + " " + me + " Kenya", summary.getUser() + " " + summary.getWho() + " " + summary.getCountry());
    }
}
