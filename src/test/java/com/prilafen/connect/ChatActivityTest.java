/*
 * Robolectric tests that drive the older chat screens against seeded database and Paper data.
 * Before each test Ben is seeded in a fresh country. signInAmy then clears Paper, signs Amy up and
 * seeds her profile, so it must run before open. open launches ChatActivity with the user and
 * oppuser extras and waits until Ben's name binds. The tests then act on views and read back the
 * chats/{a}/{b} and messages/{a}/{b} paths, waiting with Harness.waitFor wherever the screen or
 * the data updates asynchronously.
 */
package com.prilafen.connect;

import static com.prilafen.connect.MessageFragmentTest.row;
import static com.prilafen.connect.PeopleTabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import io.paperdb.Paper;

/** The older chat screens: ChatActivity, the ImageViewerActivity it opens and the MessagesActivity its back arrow opens. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Set by signInAmy and null until then, so open must come after it.
     */
    private String me;
    private String opp;
    private String country;
    /**
     * Kept so a test can step the activity through pause, stop and destroy itself.
     */
    private ActivityController<ChatActivity> controller;

    @Before
    public void seedTwoUsers() throws Exception {
        Harness.start();
        country = Harness.unique("Land");
        // The fifth argument is false here and true for Ann in the inbox test, whose chat then
        // shows online, while open expects Ben to show a time text.
        opp = Harness.account("Ben", "Male", "Female", country, false);
    }

    /** Amy, on her own device. */
    private void signInAmy() {
        // Cleared before the writes below, so keys left by an earlier test, such as a stored
        // payment flag, cannot leak into this one.
        Paper.book().destroy();
        me = Harness.signUp(Harness.unique("amy") + "@mail.test", "secret1");
        // The receiver's summary must show this username; the send test asserts Amy under
        // messages/{opp}/{me}/username.
        Harness.node("Users/" + me, "username", "Amy", "photo", "file:///amy.jpg");
        Paper.book().write("country", country);
        Paper.book().write("gender", "female");
        Paper.book().write("interest", "male");
        Paper.book().write("phone", "0712345678");
    }

    private ChatActivity open() {
        // setup runs create, start and resume, but the data binds later, hence the wait on the
        // name.
        controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("user", me).putExtra("oppuser", opp)).setup();
        ChatActivity chat = controller.get();
        Harness.waitFor(() -> "Ben".equals(((TextView) chat.findViewById(R.id.username_chat)).getText().toString()));
        // This holds only for an opp who is offline and was seen within the last minute; the inbox
        // test opens its chat with Ann without this helper because she shows online.
        assertEquals("just now", ((TextView) chat.findViewById(R.id.status_chat)).getText().toString());
        return chat;
    }

    private static View bubble(RecyclerView list, int position) {
        // A row exists only after the adapter has its data and lays it out, so this waits for the
        // holder before reading it.
        Harness.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendsATextAndItsRowBinds() {
        signInAmy();
        ChatActivity chat = open();
        ((EditText) chat.findViewById(R.id.editText_chat)).setText("hello Ben");
        chat.findViewById(R.id.send_message_chat).performClick();
        // Sending is asynchronous; the push to Ben titled new message! marks the send as done
        // before the paths are read.
        Harness.waitFor(() -> Harness.pushed(opp, "new message!"));

        Map<String, Map<String, Object>> mine = Harness.value("chats/" + me + "/" + opp, Map.class);
        // The sent message is written under both users with the same key and the same fields.
        assertEquals(mine, Harness.value("chats/" + opp + "/" + me, Map.class));
        // The chat was empty before the send, so its only entry is the one just sent.
        Map<String, Object> sent = mine.values().iterator().next();
        assertEquals("hello Ben", sent.get("message"));
        assertEquals(me, sent.get("from"));
        assertEquals("hello Ben", Harness.value("messages/" + opp + "/" + me + "/message", String.class));
        assertEquals("Amy", Harness.value("messages/" + opp + "/" + me + "/username", String.class));
        assertEquals(me, Harness.value("messages/" + opp + "/" + me + "/user", String.class));
        // The receiver's summary starts unseen, while the sender's own copy starts seen.
        assertEquals(false, Harness.value("messages/" + opp + "/" + me + "/seen", Boolean.class));
        assertEquals("hello Ben", Harness.value("messages/" + me + "/" + opp + "/message", String.class));
        assertEquals(true, Harness.value("messages/" + me + "/" + opp + "/seen", Boolean.class));

        View row = bubble(chat.findViewById(R.id.recycler_view_chat), 0);
        assertEquals("hello Ben", text(row, R.id.text_message));
        assertEquals(View.VISIBLE, row.findViewById(R.id.card_message).getVisibility());

        // once the screen is closed, Ben's reply and new name no longer reach it
        controller.pause().stop().destroy();
        // Written after destroy. The count staying at one and the name staying Ben show that the
        // screen's listeners were removed.
        Harness.node("chats/" + me + "/" + opp + "/k2", "message", "hi Amy", "from", opp, "type", true, "seen", false,
                "time", System.currentTimeMillis());
        Harness.node("Users/" + opp, "username", "Benjamin");
        assertEquals(1, chat.<RecyclerView>findViewById(R.id.recycler_view_chat).getAdapter().getItemCount());
        assertEquals("Ben", ((TextView) chat.findViewById(R.id.username_chat)).getText().toString());
    }

    @Test
    public void aPushReachesAUserWhoseTokenHasNoOnlineFlag() {
        signInAmy();
        // opp is replaced by a bare id with only a Users node and a Tokens entry that has no
        // online key, so the push must not depend on that key.
        opp = Harness.unique("cal");
        Harness.node("Users/" + opp, "username", "Ben", "online", false, "lastseen", System.currentTimeMillis());
        Harness.node("Tokens/" + opp, "token", "token-" + opp, "receive", true);
        ChatActivity chat = open();
        ((EditText) chat.findViewById(R.id.editText_chat)).setText("hello");
        chat.findViewById(R.id.send_message_chat).performClick();
        Harness.waitFor(() -> Harness.pushed(opp, "new message!"));
    }

    @Test
    public void addImageAsksAgainAfterADenialAGrantOpensTheGalleryAndAFailedUploadGivesTheScreenBack() {
        signInAmy();
        ChatActivity chat = open();
        // The permission is denied and a rationale flagged before the click; the test then checks
        // that a request was still made.
        shadowOf(chat.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(chat.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        chat.findViewById(R.id.image_button_add_chat).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is fed back by hand through onRequestPermissionsResult with the same request
        // code, and it must lead to a pick intent.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // the picked file is gone, so the upload fails
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///gone/photo")));
        // Once FLAG_NOT_TOUCHABLE is cleared, the screen takes touches again after the failed
        // upload.
        Harness.waitFor(() -> (chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        assertFalse(chat.findViewById(R.id.relative_chat_activity).isShown());
    }

    @Test
    public void aTextRowOnAViewThatShowedAnImageOpensNothing() {
        signInAmy();
        // Key k00 sorts before k10 to k39, so the image entry lands at position 0 and the thirty
        // text rows at positions 1 to 30.
        Harness.node("chats/" + me + "/" + opp + "/k00", "message", "file:///storage/photo.jpg", "from", opp, "type", false,
                "seen", false, "time", System.currentTimeMillis());
        ChatActivity chat = open();
        RecyclerView list = chat.findViewById(R.id.recycler_view_chat);
        bubble(list, 0);
        for (int i = 10; i < 40; i++) {
            Harness.node("chats/" + me + "/" + opp + "/k" + i, "message", "line " + i, "from", opp, "type", true,
                    "seen", false, "time", System.currentTimeMillis());
        }
        // Waiting for the last row, position 30, makes sure all thirty text rows have arrived
        // before the clicks.
        bubble(list, 30);
        // Drains the intents started earlier, so the checks below see only what a click starts.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // what the sign-ups opened
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child currently laid out is clicked, and none may start an activity.
            list.getChildAt(i).performClick();
            assertNull(shadowOf(chat).getNextStartedActivity());
        }
    }

    @Test
    public void anImageRowOpensTheImageViewer() {
        signInAmy();
        String url = "file:///storage/Users/ben/photo.jpg";
        Harness.node("chats/" + me + "/" + opp + "/k1", "message", url, "from", opp, "type", false, "seen", false,
                "time", System.currentTimeMillis());
        ChatActivity chat = open();

        View row = bubble(chat.findViewById(R.id.recycler_view_chat), 0);
        // Image rows hide the text card with INVISIBLE, which keeps its space, rather than GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.card_message).getVisibility());
        row.performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the stored message itself, here the file URL, as its image extra.
        assertEquals(url, viewer.getStringExtra("image"));

        // Launched from the captured intent, so the viewer is tested with exactly what the chat
        // sent.
        ImageViewerActivity shown = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        assertTrue(shown.findViewById(R.id.image_viewer).isShown());
    }

    @Test
    public void theBackArrowOpensTheInboxWithNamesAndLockedOrUnlockedTextsAndATapMarksSeenAndOpensTheChat()
            throws Exception {
        // Ann is seeded with true and later shows online, Bob and Cy are seeded with false, and
        // Gus gets no account at all.
        String ann = Harness.account("Ann", "Female", "Male", country, true);
        String bob = Harness.account("Bob", "Male", "Female", country, false);
        String cy = Harness.account("Cy", "Male", "Female", country, false);
        signInAmy();
        // Ann's summary carries a redemption of 2, Bob's carries none, and Cy's has who set to
        // Amy. Their rows then show Ann's text, the new message placeholder, and Cy's text.
        summary(ann, "Ann", "see you at six", "redemption", 2);
        summary(bob, "Bob", "my secret number");
        summary(cy, "Cy", "I said hi first", "who", me);
        summary(Harness.unique("gus"), "Gus", "still there?");
        ChatActivity chat = open();

        chat.findViewById(R.id.backarrow_chat).performClick();
        Intent inbox = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), inbox.getComponent().getClassName());
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, inbox).setup().get();
        RecyclerView list = messages.findViewById(R.id.recycler_view_messages);

        // Rows are looked up by username, so these checks do not depend on the order of the list.
        assertEquals("see you at six", text(row(list, "Ann"), R.id.message_messages));
        assertEquals("new message", text(row(list, "Bob"), R.id.message_messages));
        assertEquals("I said hi first", text(row(list, "Cy"), R.id.message_messages));
        Harness.waitFor(() -> row(list, "Ann").findViewById(R.id.online_status_messages).getVisibility() == View.VISIBLE);

        // a user with no profile left shows offline; a locked text with no coins kept opens nothing
        Harness.waitFor(() -> row(list, "Gus").findViewById(R.id.online_status_messages).getVisibility() != View.VISIBLE);
        row(list, "Bob").performClick();
        assertNull(Harness.value("messages/" + me + "/" + bob + "/redemption", Integer.class));

        row(list, "Ann").performClick();
        // The tap marks seen only on that conversation's summary; the next check guards against a
        // write one level too high.
        assertEquals(true, Harness.value("messages/" + me + "/" + ann + "/seen", Boolean.class));
        assertNull(Harness.value("messages/" + me + "/seen", Boolean.class));
        Intent conversation = shadowOf(messages).getNextStartedActivity();
        // Both extras are joined so that one assertion checks their order: user is Amy and oppuser
        // is Ann.
        assertEquals(me + " " + ann, conversation.getStringExtra("user") + " " + conversation.getStringExtra("oppuser"));
        ChatActivity withAnn = Robolectric.buildActivity(ChatActivity.class, conversation).setup().get();
        Harness.waitFor(() -> "Ann".equals(((TextView) withAnn.findViewById(R.id.username_chat)).getText().toString()));
        // Ann was seeded online, so her chat shows online rather than a time text.
        assertEquals("online", ((TextView) withAnn.findViewById(R.id.status_chat)).getText().toString());
    }

    /** The inbox summary a message from this user leaves at messages/{me}/{user}. */
    private void summary(String user, String name, String text, Object... more) {
        // Writes the base fields a summary row needs: the text, seen as false, the ids, the name,
        // the photo, the sender and the time. who defaults to the other user.
        Harness.node("messages/" + me + "/" + user, "message", text, "seen", false, "user", user, "username", name,
                "photo", "file:///" + user + ".jpg", "who", user, "time", System.currentTimeMillis(),
                "timestamp", "8,000,000");
        // The extra pairs go in a second write to the same path. The rows for Ann and Cy are still
        // found by name afterwards, so the fields of the first write must survive it.
        if (more.length > 0) {
            Harness.node("messages/" + me + "/" + user, more);
        }
    }
}
