/*
 * Tests MessageFragment, the chats page of HomeGround, against seeded summaries at
 * messages/{me}/{opp}. Rows show the other user's last message or "new message" when locked, an
 * unread count and a coin badge. Tapping a row opens ChatFragment under tag "Tag" with the other
 * user's id and country. The @Before method signs in a user with 40 coins, writing a document, a
 * database node and the Paper keys the page reads. conversation seeds a summary, openInbox builds
 * the activity and moves to the page, and row scrolls until the named row is bound. A locked row
 * costs 20 coins, and with fewer coins it opens the payment sheet.
 */
package com.prilafen.connect;

import static com.prilafen.connect.PeopleTabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.prilafen.connect.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    private String me;
    private String country;
    /**
     * Set by openInbox; openedChat reads its fragment manager, so openInbox must run before
     * openedChat.
     */
    private HomeGround home;

    /** A signed-in user as sign-in leaves one, holding 40 coins. */
    @Before
    public void signedInUser() {
        Harness.start();
        country = Harness.unique("Land");
        me = Harness.signUp(Harness.unique("amy") + "@mail.test", "secret1");
        // Coins are stored as the string "40", and the tests compare the balance as a string as
        // well.
        Harness.document("Users/" + me, "user", me, "username", "Amy", "gender", "female", "interest", "male",
                "country", country, "coins", "40", "min", "18", "max", "50", "limit", me);
        Harness.node("Users/" + me, "phone", "0712345678", "username", "Amy", "country", country, "user", me);
        Paper.book().write("country", country);
        Paper.book().write("gender", "female");
        Paper.book().write("interest", "male");
        // The age range is written under keys named by its own values, matching the document's min
        // of 18 and max of 50.
        Paper.book().write("18", "18");
        Paper.book().write("50", "50");
    }

    /** The inbox summary the other user's last message leaves at messages/{me}/{opp}. */
    private void conversation(String opp, String name, String oppCountry, String text, Object... more) {
        // Defaults make the other user the sender (who is opp), leave the summary unseen, and
        // stamp it with the current time.
        Harness.node("messages/" + me + "/" + opp, "message", text, "seen", false, "user", opp, "username", name,
                "photo", "file:///" + opp + ".jpg", "who", opp, "country", oppCountry,
                "time", System.currentTimeMillis(), "timestamp", "8,000,000");
        // Extra key/value pairs, such as who or redemption, go onto the same node in a second
        // write after the defaults.
        if (more.length > 0) {
            Harness.node("messages/" + me + "/" + opp, more);
        }
    }

    /** HomeGround on its chats tab: the inbox's view. */
    private View openInbox() {
        home = Robolectric.buildActivity(HomeGround.class, new Intent().putExtra("extra", "extra")).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(4);
        return PeopleTabsTest.fragment(home, MessageFragment.class).getView();
    }

    /** The inbox row showing the given name, scrolled into view. */
    static View row(RecyclerView list, String name) {
        // The one-element array lets the lambda record the row, since a local captured by a lambda
        // must stay unchanged.
        View[] found = new View[1];
        Harness.waitFor(() -> {
            // The null check covers the passes that run before an adapter is attached, and the
            // loop stops at the first match.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount() && found[0] == null; i++) {
                list.scrollToPosition(i);
                // Idling the main looper lets the scroll lay out the row, so
                // findViewHolderForAdapterPosition can return a holder for a row that was off
                // screen.
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null && name.equals(text(holder.itemView, R.id.username_messages))) {
                    found[0] = holder.itemView;
                }
            }
            // waitFor repeats the whole scan until a match appears, which covers rows that arrive
            // after the first pass.
            return found[0] != null;
        });
        return found[0];
    }

    private ChatFragment openedChat() {
        // Opening a chat is asynchronous, so this waits for the fragment shown under tag "Tag".
        Harness.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Tag") != null);
        return (ChatFragment) home.getSupportFragmentManager().findFragmentByTag("Tag");
    }

    /** The list ChatFragment keeps in Paper under the other user's id, ending at the given time. */
    private static List<Message> cached(long time) {
        Message message = new Message();
        message.setTime(time);
        List<Message> list = new ArrayList<>();
        list.add(message);
        return list;
    }

    @Test
    public void listsTheConversationWithItsUnreadCountAndOpensIt() {
        // With this Paper entry the rows show their message text, while the locked test, which
        // lacks it, shows "new message".
        Paper.book().write("notpaid", "complete");
        String ben = Harness.unique("ben");
        String cy = Harness.unique("cy");
        String benCountry = Harness.unique("Land");
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            Harness.node("chats/" + me + "/" + ben + "/m" + i, "message", "m" + i, "from", ben, "type", true,
                    "seen", false, "time", now - 3000 + i * 1000);
            Harness.node("chats/" + me + "/" + cy + "/m" + i, "message", "m" + i, "from", cy, "type", true,
                    "seen", false, "time", now - 3000 + i * 1000);
        }
        // What ChatFragment cached when each chat was last open: Ben's up to his first message, Cy's up to the last.
        Paper.book().write(ben, cached(now - 3000));
        Paper.book().write(cy, cached(now - 1000));
        conversation(ben, "Ben", benCountry, "are you there?");
        conversation(cy, "Cy", Harness.unique("Land"), "bye");

        RecyclerView list = openInbox().findViewById(R.id.recycler_view_messages);
        View benRow = row(list, "Ben");
        assertEquals("are you there?", text(benRow, R.id.message_messages));
        // The count is filled in after the row binds, so the test waits for the text to read "2".
        Harness.waitFor(() -> "2".equals(text(benRow, R.id.message_count)));
        View cyRow = row(list, "Cy");
        assertEquals("bye", text(cyRow, R.id.message_messages));
        // A count of zero collapses the badge to zero width rather than showing "0".
        assertEquals(0, cyRow.findViewById(R.id.message_count).getLayoutParams().width);

        benRow.performClick();
        ChatFragment chat = openedChat();
        assertEquals(ben, chat.getArguments().getString("oppUser"));
        assertEquals(benCountry, chat.getArguments().getString("oppCountry"));
        // Opening the row marks the summary as seen in the database.
        assertEquals(true, Harness.value("messages/" + me + "/" + ben + "/seen", Boolean.class));
    }

    @Test
    public void aLockedConversationUnlocksFor20CoinsAndOpens() {
        String ben = Harness.unique("ben");
        String benCountry = Harness.unique("Land");
        conversation(ben, "Ben", benCountry, "my number is 0700");

        View benRow = row(openInbox().findViewById(R.id.recycler_view_messages), "Ben");
        // A locked row hides the real text "my number is 0700" behind "new message" and shows the
        // coin badge.
        assertEquals("new message", text(benRow, R.id.message_messages));
        assertEquals(View.VISIBLE, benRow.findViewById(R.id.coin_linear).getVisibility());
        // The balance is kept in Paper under key "0". Waiting for "40" makes sure it has loaded
        // before the click checks it.
        Harness.waitFor(() -> "40".equals(Paper.book().read("0")));

        benRow.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are about to spend 20 coins", shadowOf(dialog).getTitle().toString());
        // Confirming the 20-coin prompt unlocks the conversation and opens it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ChatFragment chat = openedChat();
        // The unlock writes a redemption of 5 to the summary and takes 40 down to "20" coins.
        assertEquals(Integer.valueOf(5), Harness.value("messages/" + me + "/" + ben + "/redemption", Integer.class));
        assertEquals("20", Harness.field("Users/" + me, "coins"));
        assertEquals(ben, chat.getArguments().getString("oppUser"));
        assertEquals(benCountry, chat.getArguments().getString("oppCountry"));
        // An unlocked chat shows its message list once loaded.
        Harness.waitFor(() -> chat.getView().findViewById(R.id.recycler_view_chat).getVisibility() == View.VISIBLE);
    }

    @Test
    public void lockedRowsShowOnlyWhatTheUserMaySeeAndShortCoinsOpenThePaymentSheet() {
        // Five coins is below the 20 an unlock costs.
        Harness.done(Harness.document("Users/" + me).update(Harness.map("coins", "5")));
        String mine = Harness.unique("a");
        String redeemed = Harness.unique("b");
        String matched = Harness.unique("c");
        String locked = Harness.unique("d");
        // Four rows: Ann's last message was the user's own (who is me), Bea's has a redemption,
        // Cat's is a match greeting, and Dee's is plain and locked. Only Dee's text is hidden.
        conversation(mine, "Ann", country, "see you at six", "who", me);
        conversation(redeemed, "Bea", country, "hello from Bea", "redemption", 3);
        conversation(matched, "Cat", country, "you matched! say hi");
        conversation(locked, "Dee", country, "secret");

        RecyclerView list = openInbox().findViewById(R.id.recycler_view_messages);
        assertEquals("see you at six", text(row(list, "Ann"), R.id.message_messages));
        assertEquals("hello from Bea", text(row(list, "Bea"), R.id.message_messages));
        assertEquals("you matched! say hi", text(row(list, "Cat"), R.id.message_messages));
        assertEquals("new message", text(row(list, "Dee"), R.id.message_messages));

        row(list, "Ann").performClick();
        assertEquals(mine, openedChat().getArguments().getString("oppUser"));
        // Opening the user's own conversation spends nothing, so the balance stays "5".
        Harness.waitFor(() -> "5".equals(Paper.book().read("0")));

        row(list, "Dee").performClick();
        // With too few coins the tap opens the payment bottom sheet instead of the coin prompt.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No redemption is written and the coins stay at 5, so the locked row stays locked.
        assertNull(Harness.value("messages/" + me + "/" + locked + "/redemption", Integer.class));
        assertEquals("5", Harness.field("Users/" + me, "coins"));
    }

    @Test
    public void theMatchesStripOpensAChatWithTheMatch() {
        String ben = Harness.unique("ben");
        String benCountry = Harness.unique("Land");
        // A document in the user's Matches subcollection is what fills the horizontal strip.
        Harness.document("Users/" + me + "/Matches/" + ben, "user", ben, "country", benCountry, "photo", "file:///ben.jpg");

        RecyclerView matches = openInbox().findViewById(R.id.horizontal_recycler_messages);
        Harness.waitFor(() -> matches.getChildCount() == 1);
        // With one match, the strip wraps its content rather than keeping a fixed or zero height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, matches.getLayoutParams().height);

        matches.getChildAt(0).performClick();
        ChatFragment chat = openedChat();
        assertEquals(ben, chat.getArguments().getString("oppUser"));
        assertEquals(benCountry, chat.getArguments().getString("oppCountry"));
    }
}
