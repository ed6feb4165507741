/*
 * Tests the chat dialog against the backend services: Ben is created through the full sign-up flow
 * and left offline, then Amy signs up on a cleared device and opens a chat with him. Each test
 * seeds Paper keys and database nodes before open(), then drives the views and reads back the
 * written chats, summaries and pushes. open() must run before view(), send() or pickPhoto(), since
 * they all reach into the shown fragment. Every wait goes through Harness.waitFor, which idles the
 * main looper until the check holds or ten seconds pass.
 */
package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /**
     * Amy's uid; she is the signed-in user, because signUp runs after Ben's account is made.
     */
    private String me;
    /**
     * Ben's uid, the chat partner.
     */
    private String opp;
    private String country;
    private String oppCountry;
    /**
     * Kept so a test can drive the host through pause, stop and restart.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity host;
    private ChatFragment chat;

    @Before
    public void seedTwoUsers() throws Exception {
        // Clears Paper and connects Firestore, so no keys carry over from an earlier test.
        Harness.start();
        country = Harness.unique("Land");
        oppCountry = Harness.unique("Land");
        // Ben is made with online false, so his HomeGround is stopped again right after sign-up.
        opp = Harness.account("Ben", "Male", "Female", oppCountry, false);
        // Amy's own device
        Paper.book().destroy();
        // Amy's sign-up replaces Ben as the current user, so the fragment sends as Amy.
        me = Harness.signUp(Harness.unique("amy") + "@mail.test", "secret1");
        // Amy's profile starts with 40 coins, which the unlock test spends down to 20.
        Harness.document("Users/" + me, "username", "Amy", "photo", "file:///amy.jpg", "coins", "40");
        Paper.book().write("country", country);
    }

    /**
     * Shows the fragment as a dialog on a bare activity and returns only once Ben's name has
     * loaded, so later checks see a filled screen.
     */
    private void open() {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = controller.get();
        chat = ChatFragment.newInstance("Female", country, me, opp, oppCountry, "Male", "message");
        chat.show(host.getSupportFragmentManager(), "Tag");
        Harness.waitFor(() -> "Ben".equals(this.<TextView>view(R.id.username_chat).getText().toString()));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked: asking for the wrong view type fails with a ClassCastException at
        // the caller, not here.
        return (T) chat.getView().findViewById(id);
    }

    private void send(String text) {
        this.<EditText>view(R.id.editText_chat).setText(text);
        view(R.id.send_message_chat).performClick();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> onlyMessage(String path) {
        // The node maps push keys to message maps; asserting one entry proves a single send wrote
        // a single message.
        Map<String, Map<String, Object>> chats = Harness.value(path, Map.class);
        assertEquals(1, chats.size());
        return chats.values().iterator().next();
    }

    @Test
    public void refusesAnEmptyTextAndSendsOneToBothCopiesBothSummariesAndThePush() {
        Paper.book().write("notpaid", "complete");
        open();
        // Ben is offline, so the status line shows "just now" rather than typing.
        assertEquals("just now", this.<TextView>view(R.id.status_chat).getText().toString());
        send("");
        assertEquals("say something", ShadowToast.getTextOfLatestToast());
        // The empty send only toasts, and Amy's whole chats node stays absent.
        assertNull(Harness.value("chats/" + me, Map.class));

        send("hello Ben");
        // The push to Ben's device token is the last thing awaited, so the database writes checked
        // below are already done.
        Harness.waitFor(() -> Harness.pushed(opp, "new message!"));

        Map<String, Object> mine = onlyMessage("chats/" + me + "/" + opp);
        // Both users' copies of the conversation hold an equal message map.
        assertEquals(mine, onlyMessage("chats/" + opp + "/" + me));
        assertEquals("hello Ben", mine.get("message"));
        // type true marks a text message; the photo test expects false.
        assertEquals(true, mine.get("type"));
        assertEquals("hello Ben", Harness.value("messages/" + opp + "/" + me + "/message", String.class));
        assertEquals("Amy", Harness.value("messages/" + opp + "/" + me + "/username", String.class));
        // Ben's summary shows Amy's name and is unseen, while Amy's own summary holds Ben's name
        // and country.
        assertEquals(false, Harness.value("messages/" + opp + "/" + me + "/seen", Boolean.class));
        assertEquals("Ben", Harness.value("messages/" + me + "/" + opp + "/username", String.class));
        assertEquals(oppCountry, Harness.value("messages/" + me + "/" + opp + "/country", String.class));

        RecyclerView list = view(R.id.recycler_view_chat);
        Harness.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        TextView bubble = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_message2);
        assertEquals("hello Ben", bubble.getText().toString());

        // A full stop and restart must leave the list at exactly one item, so listeners attached
        // again on start do not add the message twice.
        controller.pause().stop().restart().start().resume();
        Harness.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
    }

    /** Picks a small JPEG through the chat's add-image button and the gallery picker. */
    private File pickPhoto() throws Exception {
        // A 16 by 12 JPEG written with desktop ImageIO, since the test runs on the JVM.
        File jpeg = File.createTempFile("pick", ".jpg");
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        view(R.id.image_button_add_chat).performClick();
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Feeds the file URI back as the gallery result, which starts the upload.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        return jpeg;
    }

    @Test
    public void aPickedPhotoIsUploadedAndSentAsAnImage() throws Exception {
        Paper.book().write("notpaid", "complete");
        open();
        File jpeg = pickPhoto();
        Harness.waitFor(() -> Harness.pushed(opp, "new message!"));

        Map<String, Object> sent = onlyMessage("chats/" + opp + "/" + me);
        assertEquals(false, sent.get("type"));
        File stored = new File(Uri.parse((String) sent.get("message")).getPath());
        // The stored name is the temp file's name plus ".jpg"; for example pick123.jpg is stored
        // as pick123.jpg.jpg under Amy's country and uid.
        assertTrue(stored.getPath().endsWith("Users/" + country + "/" + me + "/" + jpeg.getName() + ".jpg"));
        // For an image, both summaries say "photo" rather than the URL, and each carries the other
        // user's country.
        assertEquals("photo", Harness.value("messages/" + opp + "/" + me + "/message", String.class));
        assertEquals("photo", Harness.value("messages/" + me + "/" + opp + "/message", String.class));
        assertEquals(country, Harness.value("messages/" + opp + "/" + me + "/country", String.class));
        assertEquals(oppCountry, Harness.value("messages/" + me + "/" + opp + "/country", String.class));
        // The progress overlay is hidden again once the image is sent.
        assertEquals(View.INVISIBLE, view(R.id.relative_chat_activity).getVisibility());
    }

    @Test
    public void aFailedPhotoUploadGivesTheScreenBack() throws Exception {
        Paper.book().write("notpaid", "complete");
        // the bucket refuses the upload: a plain file stands where Amy's photo folder would go
        File folder = new File(System.getProperty("java.io.tmpdir"), "storage-standin/Users/" + country + "/" + me);
        // Both calls must succeed; the country is unique, so the path is always new.
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        open();
        pickPhoto();
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(View.INVISIBLE, view(R.id.relative_chat_activity).getVisibility());
        // After the failure the window takes touches again: FLAG_NOT_TOUCHABLE is cleared, and no
        // message was written.
        assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertNull(Harness.value("chats/" + me, Map.class));
    }

    @Test
    public void marksTypingAndSeen() {
        Paper.book().write("notpaid", "complete");
        // Seeds Amy's summary as an unseen message from Ben, with its typing field set to Amy's
        // uid.
        Harness.node("messages/" + me + "/" + opp, "message", "hi Amy", "seen", false, "typing", me);
        open();

        // Opening the chat marks the summary seen.
        assertEquals(true, Harness.value("messages/" + me + "/" + opp + "/seen", Boolean.class));
        assertEquals("typing..", this.<TextView>view(R.id.status_chat).getText().toString());
        this.<EditText>view(R.id.editText_chat).setText("hel");
        // Typing writes Ben's summary typing field as his own uid; whitespace-only text sets it
        // back to "noOne".
        assertEquals(opp, Harness.value("messages/" + opp + "/" + me + "/typing", String.class));
        this.<EditText>view(R.id.editText_chat).setText(" ");
        assertEquals("noOne", Harness.value("messages/" + opp + "/" + me + "/typing", String.class));
        Harness.node("messages/" + me + "/" + opp, "typing", "noOne");
        // Clearing the typing field in Amy's summary turns the status back to "just now".
        Harness.waitFor(() -> "just now".equals(this.<TextView>view(R.id.status_chat).getText().toString()));
    }

    @Test
    public void lockedChatUnlocksFor20CoinsThenSpendsARedemptionPerText() {
        // Without "notpaid", the chat opens locked: the coin panel shows and the list is hidden.
        Paper.book().write("0", "40");
        open();
        assertEquals(View.VISIBLE, view(R.id.coin_chat_linear).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.recycler_view_chat).getVisibility());

        view(R.id.unlock_chat).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are about to spend 20 coins", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> view(R.id.recycler_view_chat).getVisibility() == View.VISIBLE);

        // An unlock grants 5 sends and costs 20 coins, 40 to 20; each text then takes one, 5 to 4.
        assertEquals(Integer.valueOf(5), Harness.value("messages/" + me + "/" + opp + "/redemption", Integer.class));
        assertEquals("20", Harness.field("Users/" + me, "coins"));

        send("now we talk");
        Harness.waitFor(() -> Harness.pushed(opp, "new message!"));
        assertEquals(Integer.valueOf(4), Harness.value("messages/" + me + "/" + opp + "/redemption", Integer.class));
        assertEquals("now we talk", onlyMessage("chats/" + opp + "/" + me).get("message"));
    }

    @Test
    public void lockedAndShortOfCoinsOpensThePaymentSheetAndSendsNothing() {
        // With Paper "0" at 5, the send opens the payment sheet even though the Users document
        // still holds 40 coins.
        Paper.book().write("0", "5");
        open();

        send("let me in");
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Harness.value("chats/" + me, Map.class));
        assertNull(Harness.value("messages/" + me + "/" + opp + "/redemption", Integer.class));
        // Nothing is sent or redeemed, and the coins are untouched.
        assertEquals("40", Harness.field("Users/" + me, "coins"));
    }
}
