/*
 * Tests for ProfileFragment on HomeGround's pager page 5: the name, education and work text sheets
 * and the four choice sheets for religion, sexuality, smoking and wants. Before each test a new
 * account gets a Users document in Firestore, a Realtime Database node and matching Paper keys,
 * all using a fresh country. The arrays DOCUMENTS, VIEWS, OPTIONS and VALUES are parallel, indexed
 * by sheet s, so one loop drives all four choice sheets. open and apply work the text sheets,
 * openChoice and choose work the radio sheets, and label reads the profile page through home, so
 * openProfile must run before any of them.
 */
package com.prilafen.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

/** Editing one's own profile: ProfileFragment in HomeGround's profile tab and its bottom sheets. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    // Per choice sheet: its About document, field, profile row and label, "prefer not to say" and the other buttons
    private static final String[][] DOCUMENTS = {{"Religion", "religion"}, {"Sexuality", "sexuality"},
            {"Smoking", "smoking"}, {"Want", "want"}};
    /**
     * Per sheet: index 0 is the row that opens it, 1 the label on the profile page, 2 the "prefer
     * not to say" button, which also leads to the sheet's RadioGroup.
     */
    private static final int[][] VIEWS = {
            {R.id.religion_row_profile, R.id.religion_text_profile, R.id.bottom_religion_notsay},
            {R.id.sexuality_row_profile, R.id.sexuality_text_profile, R.id.bottom_sexuality_notsay},
            {R.id.smoking_row_profile, R.id.smoking_text_profile, R.id.bottom_smoking_notsay},
            {R.id.want_row_profile, R.id.want_text_profile, R.id.bottom_want_notsay}};
    /**
     * Aligned with VALUES by index: tapping OPTIONS[s][o] should store VALUES[s][o], so each row
     * of the two arrays has the same length (3, 5, 3, 5).
     */
    private static final int[][] OPTIONS = {
            {R.id.bottom_religion_christian, R.id.bottom_religion_muslim, R.id.bottom_religion_pagan},
            {R.id.bottom_sexuality_straight, R.id.bottom_sexuality_gay, R.id.bottom_sexuality_lesbian,
                    R.id.bottom_sexuality_asexual, R.id.bottom_sexuality_bisexual},
            {R.id.bottom_smoking_yes, R.id.bottom_smoking_no, R.id.bottom_smoking_sometimes},
            {R.id.bottom_want_meetnew, R.id.bottom_seeHappens, R.id.bottom_want_findLove, R.id.bottom_want_laid,
                    R.id.bottom_want_commitment}};
    /**
     * The stored strings; the first of each row is the value seeded in the choice test, the second
     * is the one it switches to.
     */
    private static final String[][] VALUES = {{"christian", "muslim", "pagan"},
            {"straight", "gay", "lesbian", "asexual", "bisexual"}, {"yes", "no", "sometimes"},
            {"To chat and meet new people", "To see what happens", "To find love", "To get laid",
                    "To make long term commitment"}};

    private String uid;
    /**
     * Set only by openProfile; label and the row taps read through it.
     */
    private HomeGround home;

    @Before
    public void signedInUser() {
        Harness.start();
        String country = Harness.unique("Land");
        uid = Harness.signUp(Harness.unique("profile") + "@mail.test", "secret1");
        // The profile label joins username and age, so this document shows as "Amina,24".
        Harness.document("Users/" + uid, "user", uid, "username", "Amina", "age", "24", "birthday", "1/5/2001",
                "gender", "female", "interest", "male", "location", "Nairobi", "country", country, "coins", "40");
        // A Realtime Database node for the same user, alongside the Firestore document.
        Harness.node("Users/" + uid, "phone", "0712345678", "country", country, "user", uid);
        Paper.book().write("country", country);
        Paper.book().write("gender", "female");
        Paper.book().write("interest", "male");
    }

    @Test
    public void textSheetsShowTheStoredTextRefuseAnEmptyOneAndSave() {
        // About documents are seeded before the profile opens, so the labels load them.
        Harness.document("Users/" + uid + "/About/Education", "school", "Moi University", "user", uid);
        Harness.document("Users/" + uid + "/About/Work", "title", "Chef", "name", "Hilton", "user", uid);
        openProfile();
        // Waits until all three labels have loaded before any sheet is opened.
        Harness.waitFor(() -> "Amina,24".equals(label(R.id.name_text_profile))
                && "Moi University".equals(label(R.id.education_text_profile)) && "Chef".equals(label(R.id.work_text_profile)));

        // open waits until the sheet's field shows the stored username, so the checks below see
        // loaded values.
        Dialog name = open(R.id.name_row_profile, R.id.bottom_name_username, "Amina");
        assertEquals("1/5/2001", text(name, R.id.bottom_name_birthday));
        assertEquals("female", text(name, R.id.bottom_name_gender));
        assertEquals("Nairobi", text(name, R.id.bottom_name_location));
        // An empty username is refused with a toast and the sheet stays open.
        apply(name, R.id.bottom_name_apply, R.id.bottom_name_username, "", "Whats your username");
        // A null refusal means no toast and a closed sheet, that is a save.
        apply(name, R.id.bottom_name_apply, R.id.bottom_name_username, "Zawadi", null);
        // The new username is joined with the unchanged age.
        assertEquals("Zawadi,24", label(R.id.name_text_profile));
        assertEquals("Zawadi", Harness.field("Users/" + uid, "username"));

        Dialog education = open(R.id.education_row_profile, R.id.bottom_education_school, "Moi University");
        apply(education, R.id.bottom_education_apply, R.id.bottom_education_school, "", "Where do you study?");
        apply(education, R.id.bottom_education_apply, R.id.bottom_education_school, "Strathmore", null);
        assertEquals("Strathmore", label(R.id.education_text_profile));
        assertEquals("Strathmore", Harness.field("Users/" + uid + "/About/Education", "school"));

        Dialog work = open(R.id.work_row_profile, R.id.bottom_work_title, "Chef");
        assertEquals("Hilton", text(work, R.id.bottom_work_company_name));
        // The company field still holds its stored value, so only the empty title can cause this
        // refusal.
        apply(work, R.id.bottom_work_apply, R.id.bottom_work_title, "", "What is your rank?");
        ((EditText) work.findViewById(R.id.bottom_work_company_name)).setText("");
        // A valid title with an empty company gets the company refusal, so the title is checked
        // first.
        apply(work, R.id.bottom_work_apply, R.id.bottom_work_title, "Manager", "Whats the name of your company?");
        ((EditText) work.findViewById(R.id.bottom_work_company_name)).setText("Serena");
        // Once both fields are filled, apply saves them together in the Work document.
        apply(work, R.id.bottom_work_apply, R.id.bottom_work_title, "Manager", null);
        assertEquals("Manager", label(R.id.work_text_profile));
        assertEquals("Manager", Harness.field("Users/" + uid + "/About/Work", "title"));
        assertEquals("Serena", Harness.field("Users/" + uid + "/About/Work", "name"));
    }

    @Test
    public void choiceSheetsShowTheStoredChoiceSaveANewOneAndClearIt() {
        for (int s = 0; s < DOCUMENTS.length; s++) {
            // Each About document starts with its sheet's first value.
            Harness.document(about(s), DOCUMENTS[s][1], VALUES[s][0], "user", uid);
        }
        openProfile();
        for (int s = 0; s < DOCUMENTS.length; s++) {
            final String stored = VALUES[s][0];
            final int label = VIEWS[s][1];
            // The label shows the stored value before its sheet is opened.
            Harness.waitFor(() -> stored.equals(label(label)));

            Dialog sheet = openChoice(s);
            // The sheet opens with the stored option checked.
            assertTrue(((RadioButton) sheet.findViewById(OPTIONS[s][0])).isChecked());
            // Choosing the second option updates both the label and the stored field.
            choose(sheet, OPTIONS[s][1]);
            assertEquals(VALUES[s][1], label(label));
            assertEquals(VALUES[s][1], Harness.field(about(s), DOCUMENTS[s][1]));

            // "Prefer not to say" resets the label to "Add" and deletes the About document rather
            // than storing a value.
            choose(openChoice(s), VIEWS[s][2]);
            assertEquals("Add", label(label));
            assertFalse(Harness.done(Harness.document(about(s)).get()).exists());
        }
    }

    @Test
    public void choiceSheetsPreselectEachChoiceTheySaved() {
        openProfile();
        for (int s = 0; s < DOCUMENTS.length; s++) {
            // Every option of every sheet is chosen in turn, then the sheet is reopened to check
            // that exact option is preselected.
            for (int o = 0; o < OPTIONS[s].length; o++) {
                choose(openChoice(s), OPTIONS[s][o]);
                assertEquals(VALUES[s][o], Harness.field(about(s), DOCUMENTS[s][1]));
                Dialog again = openChoice(s);
                assertTrue(VALUES[s][o], ((RadioButton) again.findViewById(OPTIONS[s][o])).isChecked());
                // Reopening shows a new sheet, which is closed by hand before the next choice.
                again.dismiss();
            }
        }
    }

    @Test
    public void choiceSheetsShowPreferNotToSayForNoOrAnUnknownChoiceWithoutSaving() {
        openProfile();
        for (int s = 0; s < DOCUMENTS.length; s++) {
            // null means no document at all; "unknown" is a stored value that matches none of the
            // options.
            for (String stored : new String[] {null, "unknown"}) {
                if (stored != null) {
                    // Written after the null pass, so on that pass the document does not exist
                    // yet.
                    Harness.document(about(s), DOCUMENTS[s][1], stored, "user", uid);
                }
                Dialog sheet = openChoice(s);
                // Both cases fall back to checking "prefer not to say".
                assertTrue(((RadioButton) sheet.findViewById(VIEWS[s][2])).isChecked());
                assertTrue(sheet.isShowing());
                // The document exists exactly when it was seeded, so opening the sheet neither
                // wrote nor deleted anything.
                assertEquals(stored != null, Harness.done(Harness.document(about(s)).get()).exists());
                sheet.dismiss();
            }
        }
    }

    /** HomeGround, as sign-in opens it, turned to its profile tab. */
    private void openProfile() {
        home = Robolectric.buildActivity(HomeGround.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(5);
        // The profile rows exist only once the page's fragment has inflated its view.
        Harness.waitFor(() -> home.findViewById(R.id.name_row_profile) != null);
    }

    private String about(int sheet) {
        // For example, sheet 0 maps to Users/<uid>/About/Religion.
        return "Users/" + uid + "/About/" + DOCUMENTS[sheet][0];
    }

    private String label(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String text(Dialog sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    /** Taps the profile row and waits until its sheet shows the stored text. */
    private Dialog open(int row, int field, String stored) {
        home.findViewById(row).performClick();
        // The dialog just shown by the tap is the latest one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        Harness.waitFor(() -> stored.equals(text(sheet, field)));
        return sheet;
    }

    /** Types into the field and taps apply: a refusal toasts and keeps the sheet open, a save closes it. */
    private static void apply(Dialog sheet, int apply, int field, String typed, String refusal) {
        ((EditText) sheet.findViewById(field)).setText(typed);
        // Clears earlier toasts, so a null latest toast means this tap showed none.
        ShadowToast.reset();
        sheet.findViewById(apply).performClick();
        // The condition is already true; this only lets the save or refusal run.
        Harness.waitFor(() -> true);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        // The sheet stays open exactly when a refusal was expected.
        assertEquals(refusal != null, sheet.isShowing());
    }

    /** Taps the choice sheet's row and waits until the stored choice (or "prefer not to say") is checked. */
    private Dialog openChoice(int s) {
        home.findViewById(VIEWS[s][0]).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The "prefer not to say" button's parent is the RadioGroup that holds every option of the
        // sheet.
        RadioGroup group = (RadioGroup) sheet.findViewById(VIEWS[s][2]).getParent();
        // The group reports -1 while nothing is checked, so this waits until the sheet has applied
        // the stored choice or its fallback.
        Harness.waitFor(() -> group.getCheckedRadioButtonId() != -1);
        return sheet;
    }

    /** Taps a choice and waits for the write to finish. */
    private static void choose(Dialog sheet, int option) {
        sheet.findViewById(option).performClick();
        // A choice closes the sheet at once; the write is awaited afterwards.
        assertFalse(sheet.isShowing());
        Harness.waitFor(() -> true);
    }
}
