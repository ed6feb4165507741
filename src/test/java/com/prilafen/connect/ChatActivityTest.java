package com.prilafen.connect;

import static com.prilafen.connect.MessageFragmentTest.row;
import static com.prilafen.connect.PeopleTabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import io.paperdb.Paper;

/** The older chat screens: ChatActivity, the ImageViewerActivity it opens and the MessagesActivity its back arrow opens. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private String me;
    private String opp;
    private String country;

    @Before
    public void seedTwoUsers() throws Exception {
        Harness.start();
        country = Harness.unique("Land");
        opp = Harness.account("Ben", "Male", "Female", country, false);
    }

    /** Amy, on her own device. */
    private void signInAmy() {
        Paper.book().destroy();
        me = Harness.signUp(Harness.unique("amy") + "@mail.test", "secret1");
        Harness.node("Users/" + me, "username", "Amy", "photo", "file:///amy.jpg");
        Paper.book().write("country", country);
        Paper.book().write("gender", "female");
        Paper.book().write("interest", "male");
        Paper.book().write("phone", "0712345678");
    }

    private ChatActivity open() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("user", me).putExtra("oppuser", opp)).setup().get();
        Harness.waitFor(() -> "Ben".equals(((TextView) chat.findViewById(R.id.username_chat)).getText().toString()));
        assertEquals("just now", ((TextView) chat.findViewById(R.id.status_chat)).getText().toString());
        return chat;
    }

    private static View bubble(RecyclerView list, int position) {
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
        Harness.waitFor(() -> Harness.pushed(opp, "new message!"));

        Map<String, Map<String, Object>> mine = Harness.value("chats/" + me + "/" + opp, Map.class);
        assertEquals(mine, Harness.value("chats/" + opp + "/" + me, Map.class));
        Map<String, Object> sent = mine.values().iterator().next();
        assertEquals("hello Ben", sent.get("message"));
        assertEquals(me, sent.get("from"));
        assertEquals("hello Ben", Harness.value("messages/" + opp + "/" + me + "/message", String.class));
        assertEquals("Amy", Harness.value("messages/" + opp + "/" + me + "/username", String.class));
        assertEquals(me, Harness.value("messages/" + opp + "/" + me + "/user", String.class));
        assertEquals(false, Harness.value("messages/" + opp + "/" + me + "/seen", Boolean.class));
        assertEquals("hello Ben", Harness.value("messages/" + me + "/" + opp + "/message", String.class));
        assertEquals(true, Harness.value("messages/" + me + "/" + opp + "/seen", Boolean.class));

        View row = bubble(chat.findViewById(R.id.recycler_view_chat), 0);
        assertEquals("hello Ben", text(row, R.id.text_message));
        assertEquals(View.VISIBLE, row.findViewById(R.id.card_message).getVisibility());
    }

    @Test
    public void anImageRowOpensTheImageViewer() {
        signInAmy();
        String url = "file:///storage/Users/ben/photo.jpg";
        Harness.node("chats/" + me + "/" + opp + "/k1", "message", url, "from", opp, "type", false, "seen", false,
                "time", System.currentTimeMillis());
        ChatActivity chat = open();

        View row = bubble(chat.findViewById(R.id.recycler_view_chat), 0);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.card_message).getVisibility());
        row.performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("image"));

        ImageViewerActivity shown = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        assertTrue(shown.findViewById(R.id.image_viewer).isShown());
    }

    @Test
    public void theBackArrowOpensTheInboxWithNamesAndLockedOrUnlockedTextsAndATapMarksSeenAndOpensTheChat()
            throws Exception {
        String ann = Harness.account("Ann", "Female", "Male", country, true);
        String bob = Harness.account("Bob", "Male", "Female", country, false);
        String cy = Harness.account("Cy", "Male", "Female", country, false);
        signInAmy();
        summary(ann, "Ann", "see you at six", "redemption", 2);
        summary(bob, "Bob", "my secret number");
        summary(cy, "Cy", "I said hi first", "who", me);
        ChatActivity chat = open();

        chat.findViewById(R.id.backarrow_chat).performClick();
        Intent inbox = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), inbox.getComponent().getClassName());
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, inbox).setup().get();
        RecyclerView list = messages.findViewById(R.id.recycler_view_messages);

        assertEquals("see you at six", text(row(list, "Ann"), R.id.message_messages));
        assertEquals("new message", text(row(list, "Bob"), R.id.message_messages));
        assertEquals("I said hi first", text(row(list, "Cy"), R.id.message_messages));
        Harness.waitFor(() -> row(list, "Ann").findViewById(R.id.online_status_messages).getVisibility() == View.VISIBLE);

        row(list, "Ann").performClick();
        assertEquals(true, Harness.value("messages/" + me + "/" + ann + "/seen", Boolean.class));
        assertNull(Harness.value("messages/" + me + "/seen", Boolean.class));
        Intent conversation = shadowOf(messages).getNextStartedActivity();
        assertEquals(me + " " + ann, conversation.getStringExtra("user") + " " + conversation.getStringExtra("oppuser"));
        ChatActivity withAnn = Robolectric.buildActivity(ChatActivity.class, conversation).setup().get();
        Harness.waitFor(() -> "Ann".equals(((TextView) withAnn.findViewById(R.id.username_chat)).getText().toString()));
        assertEquals("online", ((TextView) withAnn.findViewById(R.id.status_chat)).getText().toString());
    }

    /** The inbox summary a message from this user leaves at messages/{me}/{user}. */
    private void summary(String user, String name, String text, Object... more) {
        Harness.node("messages/" + me + "/" + user, "message", text, "seen", false, "user", user, "username", name,
                "photo", "file:///" + user + ".jpg", "who", user, "time", System.currentTimeMillis(),
                "timestamp", "8,000,000");
        if (more.length > 0) {
            Harness.node("messages/" + me + "/" + user, more);
        }
    }
}
