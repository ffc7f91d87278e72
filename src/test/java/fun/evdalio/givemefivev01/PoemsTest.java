/*
 * Robolectric tests of the poem screens: writing a new poem on a word set, editing another user's
 * poem while it syncs with the database, the settings for sharing state, language, password and
 * deletion, reading with paging and sharing, and the filtered poem lists. Data is seeded with
 * wordSet and poem before launch and read back through read and list over db paths. The helpers
 * here read a view's text or the list titles from the shown fragment, or set a spinner or search
 * and wait with idle. Two of them build a signed-in starting state and return the activity or its
 * controller. Sharing states here are 0 hidden, 500 private and 1000 public.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.TestSupport.click;
import static fun.evdalio.givemefivev01.TestSupport.drawer;
import static fun.evdalio.givemefivev01.TestSupport.idle;
import static fun.evdalio.givemefivev01.TestSupport.launchMain;
import static fun.evdalio.givemefivev01.TestSupport.list;
import static fun.evdalio.givemefivev01.TestSupport.read;
import static fun.evdalio.givemefivev01.TestSupport.shown;
import static fun.evdalio.givemefivev01.TestSupport.signIn;
import static fun.evdalio.givemefivev01.TestSupport.toast;
import static fun.evdalio.givemefivev01.WordSetsTest.background;
import static fun.evdalio.givemefivev01.TestSupport.db;
import static fun.evdalio.givemefivev01.WordSetsTest.field;
import static fun.evdalio.givemefivev01.WordSetsTest.poem;
import static fun.evdalio.givemefivev01.WordSetsTest.signOutAndIn;
import static fun.evdalio.givemefivev01.WordSetsTest.tap;
import static fun.evdalio.givemefivev01.WordSetsTest.wordSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Poems: write (job 3), edit together (4), settings (5), read (6), browse (7). */
@RunWith(RobolectricTestRunner.class)
public class PoemsTest {

    /**
     * Two lines; saved as a new poem it gets completion 40, matching the 2 of 5 words named for
     * the shared poem below.
     */
    static final String TEXT = "the sun\nthe moon went down slowly";

    /**
     * Reads a TextView on whichever fragment is shown now, so callers must navigate first.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString();
    }

    /**
     * Joins the shown list's poem titles, each followed by a semicolon, in list order; an empty
     * list gives an empty string, so an expectation like "Open Done;" checks both the content and
     * the order.
     */
    static String titles(MainActivity activity) {
        ListView poems = shown(activity).getView().findViewById(R.id.lv_poemlist);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < poems.getCount(); i++) {
            titles.append(((Poem) poems.getItemAtPosition(i)).getTitle()).append(";");
        }
        return titles.toString();
    }

    /**
     * Selecting a spinner position fires its listener; idle lets the list refresh before the
     * caller reads it.
     */
    static void select(MainActivity activity, int spinnerId, int position) {
        ((Spinner) shown(activity).getView().findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /**
     * Sets the query without submitting, so the filtering must come from the text-change callback.
     */
    static void search(MainActivity activity, int searchId, String query) {
        ((SearchView) shown(activity).getView().findViewById(searchId)).setQuery(query, false);
        idle();
    }

    /** Anna's public poem p1 ("Night", 2 of 5 words) on her word set s1, opened by Bert from the feather list. */
    static ActivityController<MainActivity> bertOpensAnnasPoem() {
        // The owner writes a public poem, then a second user signs in and opens it as the first
        // row of the feather list; the controller is returned so tests can pause and resume.
        String anna = signIn("Anna");
        wordSet("s1", anna, "Anna", "Joy", 0, 100, "2024-01-01");
        poem("p1", "s1", anna, "Anna", "Night", TEXT, 40, 1000, 0, "2024-01-02");
        signOutAndIn("Bert");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        drawer(controller.get(), R.id.poem_select_fragment_feather);
        tap(controller.get(), R.id.lv_poemlist, 0);
        return controller;
    }

    /** The owner's poem p1 opened from the feather list, then its settings. */
    static MainActivity ownerOpensSettings() {
        String uid = signIn("Anna");
        wordSet("s1", uid, "Anna", "Joy", 0, 100, "2024-01-01");
        // Sharing state 0: the poem is hidden and owned by the signed-in user, and the save button
        // on the opened poem leads to its settings.
        poem("p1", "s1", uid, "Anna", "Night", TEXT, 40, 0, 0, "2024-01-02");
        MainActivity activity = launchMain();
        drawer(activity, R.id.poem_select_fragment_feather);
        tap(activity, R.id.lv_poemlist, 0);
        click(shown(activity).getView(), R.id.ib_save_poem);
        assertTrue(shown(activity) instanceof PoemSettingsFragment);
        return activity;
    }

    /**
     * Fills both password fields and presses the settings screen's confirm button, which carries
     * the btn_new_songtext id.
     */
    static void passwords(MainActivity activity, String first, String second) {
        field(activity, R.id.et_password_1).setText(first);
        field(activity, R.id.et_password_2).setText(second);
        click(shown(activity).getView(), R.id.btn_new_songtext);
    }

    @Test
    public void newPoemMarksWordsNeedsTitleAndTextAndIsStoredWithPoints() {
        String uid = signIn("Anna");
        wordSet("s1", uid, "Anna", "Joy", 0, 100, "2024-01-01");
        MainActivity activity = launchMain();
        drawer(activity, R.id.poem_select_fragment_feather);
        // Starts a new poem and picks the first word set from the list that follows.
        click(shown(activity).getView(), R.id.btn_new_songtext);
        tap(activity, R.id.lv_notificationlist, 0);
        View screen = shown(activity).getView();
        EditText poem = screen.findViewById(R.id.et_poem);

        poem.setText("the sun");
        // After the first line, the word view with id 0 shows the plain colour and the view with
        // id 1 a marked colour; once the full text is in, view 1 turns plain too.
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), background(screen.findViewById(0)));
        assertEquals(ContextCompat.getColor(activity, R.color.colorMarkedFieldLiberty), background(screen.findViewById(1)));
        // Saving checks the title first and then the text; neither failed save stores a poem.
        click(screen, R.id.ib_save_poem);
        assertEquals(activity.getString(R.string.missing_poem_title), toast());
        field(activity, R.id.et_poem_title).setText("night  song");
        click(screen, R.id.ib_save_poem);
        assertEquals(activity.getString(R.string.enter_beginning_of_poem), toast());
        assertTrue(list(db("Poems"), Poem.class).isEmpty());

        poem.setText(TEXT);
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), background(screen.findViewById(1)));
        Integer points = read("Users/" + uid, User.class).getPoints_calculated();
        click(screen, R.id.ib_save_poem);
        Poem stored = list(db("Poems"), Poem.class).get(0);
        // Each word of the title is capitalised, and the double space is kept.
        assertEquals("Night  Song", stored.getTitle());
        assertEquals(TEXT, stored.getPoem());
        assertEquals(Integer.valueOf(40), stored.getCompletion_state());
        assertEquals("s1", stored.getKey_storyboard());
        assertEquals(uid, stored.getUser_id());
        assertEquals(Integer.valueOf(0), stored.getSharing_state());
        assertEquals(Integer.valueOf(0), stored.getLanguage());
        // A new poem adds 50 to the calculated points, and the screen moves on to the poem's
        // settings.
        assertEquals(Integer.valueOf(points + 50), read("Users/" + uid, User.class).getPoints_calculated());
        assertTrue(shown(activity) instanceof PoemSettingsFragment);
    }

    @Test
    public void anotherUserEditsTogetherOnlineAndSeesTheOtherDevicesChanges() {
        MainActivity activity = bertOpensAnnasPoem().get();
        String bert = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(shown(activity) instanceof PoemInputFragment);
        // The label gives the count, the online word and the names of those editing; the same name
        // is stored as editors_current.
        assertEquals("1 " + activity.getString(R.string.online) + ": Bert", text(activity, R.id.tv_editors_current));
        assertEquals("Bert", read("Poems/p1", Poem.class).getEditors_current());
        EditText poem = field(activity, R.id.et_poem);
        assertEquals(TEXT, poem.getText().toString());

        // Writes to the poem as another device would; the open field takes the new text.
        Map<String, Object> other = new HashMap<>();
        other.put("poem", TEXT + " and a star");
        db("Poems/p1").updateChildren(other);
        idle();
        assertEquals(TEXT + " and a star", poem.getText().toString());

        // Each local change is saved at once. The appended text raises completion from 40 to 80,
        // adds the editor, counts one editor and sends one edit notification, but does not yet ask
        // to confirm completion.
        poem.append(" by the sea");
        idle();
        Poem stored = read("Poems/p1", Poem.class);
        assertEquals(TEXT + " and a star by the sea", stored.getPoem());
        assertEquals(Integer.valueOf(80), stored.getCompletion_state());
        assertTrue(stored.getEditors().contains(bert));
        assertEquals(Integer.valueOf(1), stored.getEditors_count());
        assertEquals("Bert", stored.getEditors_current());
        assertEquals("edit", list(db("Notifications"), Notification.class).get(0).getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // This change reaches 100, which stores completion 100 and asks once to confirm; a further
        // edit shows no new dialog, so the same one stays latest.
        poem.append(" and sky");
        idle();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.question_confirm_completion), shadowOf(asked).getMessage().toString());
        assertEquals(Integer.valueOf(100), read("Poems/p1", Poem.class).getCompletion_state());
        poem.append(" again");
        idle();
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharingAnUnfinishedPoemSendsItsTextGivesThirtyPointsOnceAndTheEditorStillHearsTheOtherOnReturn() {
        ActivityController<MainActivity> controller = bertOpensAnnasPoem();
        MainActivity activity = controller.get();
        String bert = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // On another user's unfinished poem, the save button shares instead: an ACTION_SEND with
        // the title, the owner in brackets, a blank line and the text.
        click(shown(activity).getView(), R.id.ib_save_poem);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Night\n(Anna)\n\n" + TEXT));

        // Returning to the activity credits 30 collected points; a second pause and resume leaves
        // them at 30, so sharing pays once.
        controller.pause().resume();
        idle();
        assertEquals(Integer.valueOf(30), read("Users/" + bert, User.class).getPoints_collected());
        controller.pause().resume();
        idle();
        assertEquals(Integer.valueOf(30), read("Users/" + bert, User.class).getPoints_collected());

        // A remote change after the return must still reach the field, so the local append extends
        // the remote text rather than overwriting it.
        db("Poems/p1/poem").setValue(TEXT + "\nby Anna");
        idle();
        field(activity, R.id.et_poem).append(" and Bert");
        idle();
        assertEquals(TEXT + "\nby Anna and Bert", read("Poems/p1", Poem.class).getPoem());
    }

    @Test
    public void hiddenSettingSavesSharingStateAndLanguageAndOpensTheReading() {
        MainActivity activity = ownerOpensSettings();
        // No sharing button is pressed, so the stored state stays 0 and only the language changes,
        // to the spinner's position 2.
        select(activity, R.id.sp_language, 2);
        click(shown(activity).getView(), R.id.btn_new_songtext);

        Poem stored = read("Poems/p1", Poem.class);
        assertEquals(Integer.valueOf(0), stored.getSharing_state());
        assertEquals(Integer.valueOf(2), stored.getLanguage());
        assertTrue(shown(activity) instanceof PoemOutputFragment);
        assertEquals("Night", text(activity, R.id.tv_poem_title));
    }

    @Test
    public void privateNeedsTwoEqualPasswordsOfSixPublicNeedsConfirmationAndNotifiesOnce() {
        MainActivity activity = ownerOpensSettings();
        click(shown(activity).getView(), R.id.rb_private);
        // Different passwords, then equal ones of five characters, are both refused with their
        // toasts and leave the sharing state at 0; two equal seven-character passwords store state
        // 500 and the password.
        passwords(activity, "secret1", "secret2");
        assertEquals(activity.getString(R.string.password_match), toast());
        passwords(activity, "short", "short");
        assertEquals(activity.getString(R.string.password_too_short), toast());
        assertEquals(Integer.valueOf(0), read("Poems/p1", Poem.class).getSharing_state());
        passwords(activity, "secret1", "secret1");
        assertEquals(Integer.valueOf(500), read("Poems/p1", Poem.class).getSharing_state());
        assertEquals("secret1", read("Poems/p1", Poem.class).getPassword());
        assertTrue(shown(activity) instanceof PoemOutputFragment);

        // Publishes twice. Each round, confirming without the checkbox only toasts and stays on
        // settings, and confirming with it stores 1000; one publish notification after both rounds
        // shows the second is not announced again.
        for (int i = 0; i < 2; i++) {
            click(shown(activity).getView(), R.id.ib_edit_poem);
            click(shown(activity).getView(), R.id.ib_save_poem);
            click(shown(activity).getView(), R.id.rb_public);
            click(shown(activity).getView(), R.id.btn_new_songtext);
            assertEquals(activity.getString(R.string.confirm_publication_alert), toast());
            assertTrue(shown(activity) instanceof PoemSettingsFragment);
            ((CheckBox) shown(activity).getView().findViewById(R.id.cb_confirm_publication)).setChecked(true);
            click(shown(activity).getView(), R.id.btn_new_songtext);
            assertEquals(Integer.valueOf(1000), read("Poems/p1", Poem.class).getSharing_state());
        }
        List<Notification> notes = list(db("Notifications"), Notification.class);
        assertEquals(1, notes.size());
        assertEquals("publish", notes.get(0).getAction());
        assertEquals("p1", notes.get(0).getKey_object());
    }

    @Test
    public void deleteRemovesThePoemUnlessAScriptUsesIt() {
        MainActivity activity = ownerOpensSettings();
        // A script whose selected_poems include p1 blocks the deletion after the dialog is
        // confirmed.
        db("Scripts/c1/selected_poems").setValue("p0,p1");
        idle();
        click(shown(activity).getView(), R.id.btn_delete_poem);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.poem_linked_to_script), toast());
        assertNotNull(read("Poems/p1", Poem.class));

        // Once the list no longer names p1, the settings are left and reopened, and the deletion
        // goes through, returning to the poem hub.
        db("Scripts/c1/selected_poems").setValue("p0,p2");
        activity.onBackPressed();
        idle();
        click(shown(activity).getView(), R.id.ib_save_poem);
        click(shown(activity).getView(), R.id.btn_delete_poem);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("Poems/p1", Poem.class));
        assertTrue(shown(activity) instanceof MainFragmentPoem);
    }

    @Test
    public void readingShowsCreatorsTogglesCapitalsOfThePoemShownPagesSharesAndEdits() {
        String anna = signIn("Anna");
        wordSet("s1", anna, "Anna", "Joy", 0, 100, "2024-01-01");
        poem("p1", "s1", anna, "Anna", "One", "first line\nsecond line", 100, 1000, 0, "2024-01-01");
        // The second user owns p2 on the first user's word set; p2's later date puts it first in
        // the newest-first list, so position 1 is p1.
        String bert = signOutAndIn("Bert");
        poem("p2", "s1", bert, "Bert", "Two", "third line\nfourth line", 100, 1000, 0, "2024-01-02");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        drawer(activity, R.id.poem_select_fragment_hand_with_feather);
        tap(activity, R.id.lv_poemlist, 1);
        assertEquals("One", text(activity, R.id.tv_poem_title));
        assertEquals("Anna", text(activity, R.id.tv_poem_user_name_poem_output));
        // The reader does not own p1, so its edit button is invisible.
        assertEquals(View.INVISIBLE, shown(activity).getView().findViewById(R.id.ib_edit_poem).getVisibility());
        // The correct button toggles capitals at line starts on the shown text only.
        click(shown(activity).getView(), R.id.ib_correct_poem);
        assertEquals("First line\nSecond line", text(activity, R.id.tv_poem));
        click(shown(activity).getView(), R.id.ib_correct_poem);
        assertEquals("first line\nsecond line", text(activity, R.id.tv_poem));

        // Left moves to the newer poem; the creators line joins the word set's owner and the
        // poem's owner with an ampersand.
        click(shown(activity).getView(), R.id.iv_left);
        assertEquals("Two", text(activity, R.id.tv_poem_title));
        assertEquals("Anna & Bert", text(activity, R.id.tv_poem_user_name_poem_output));
        click(shown(activity).getView(), R.id.ib_correct_poem);
        assertEquals("Third line\nFourth line", text(activity, R.id.tv_poem));
        // The shared text uses the capitalised version currently shown.
        click(shown(activity).getView(), R.id.ib_share_poem);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Two\n(Anna & Bert)\n\nThird line\nFourth line"));
        controller.pause().resume();
        idle();
        assertEquals(Integer.valueOf(30), read("Users/" + bert, User.class).getPoints_collected());

        // The editor loads the stored text, still in lower case.
        click(shown(activity).getView(), R.id.ib_edit_poem);
        assertTrue(shown(activity) instanceof PoemInputFragment);
        assertEquals("third line\nfourth line", field(activity, R.id.et_poem).getText().toString());
        field(activity, R.id.et_poem).append("\nfifth line");
        click(shown(activity).getView(), R.id.ib_save_poem);
        click(shown(activity).getView(), R.id.btn_new_songtext);
        assertEquals("Two", text(activity, R.id.tv_poem_title));
        // Saving and confirming the settings returns to the reading at the first row, where left
        // is hidden.
        assertEquals(View.INVISIBLE, shown(activity).getView().findViewById(R.id.iv_left).getVisibility());
    }

    @Test
    public void listsShowFinishedOrUnfinishedPoemsByTypeLanguageAndSharingAndSearch() {
        String anna = signIn("Anna");
        wordSet("s1", anna, "Anna", "Joy", 0, 100, "2024-01-01");
        // As seen by the second user: a finished and an unfinished public poem, a private one with
        // a password, a hidden one, a language-1 one, and the second user's own hidden finished
        // poem.
        poem("p1", "s1", anna, "Anna", "Open Done", TEXT, 100, 1000, 0, "2024-01-01");
        poem("p2", "s1", anna, "Anna", "Open Half", TEXT, 40, 1000, 0, "2024-01-02");
        poem("p3", "s1", anna, "Anna", "Secret Done", TEXT, 100, 500, 0, "2024-01-03");
        db("Poems/p3/password").setValue("secret1");
        poem("p4", "s1", anna, "Anna", "Hidden Done", TEXT, 100, 0, 0, "2024-01-04");
        poem("p5", "s1", anna, "Anna", "German Done", TEXT, 100, 1000, 1, "2024-01-05");
        String bert = signOutAndIn("Bert");
        poem("p6", "s1", bert, "Bert", "Mine Done", TEXT, 100, 0, 0, "2024-01-06");
        MainActivity activity = launchMain();
        drawer(activity, R.id.poem_select_fragment_hand_with_feather);

        // By default, only finished poems in language 0 that are the user's own or public are
        // shown, newest first.
        assertEquals("Mine Done;Open Done;", titles(activity));
        select(activity, R.id.sp_language_short, 1);
        assertEquals("German Done;", titles(activity));
        select(activity, R.id.sp_language_short, 0);
        // List type 0 shows own poems only and type 2 public ones; type 3 is combined first with a
        // title search and then with a creator search, each ignoring case.
        select(activity, R.id.sp_poem_list_type, 0);
        assertEquals("Mine Done;", titles(activity));
        select(activity, R.id.sp_poem_list_type, 2);
        assertEquals("Open Done;", titles(activity));
        select(activity, R.id.sp_poem_list_type, 3);
        search(activity, R.id.sv_poem_title, "open");
        assertEquals("Open Done;", titles(activity));
        search(activity, R.id.sv_poem_title, "");
        search(activity, R.id.sv_poem_creator, "ber");
        assertEquals("Mine Done;", titles(activity));
        search(activity, R.id.sv_poem_creator, "");

        // Type 1 lists private poems. Opening one asks for its password: a wrong one toasts and
        // stays, and the right one opens the poem and records the reader among sharing_partners.
        select(activity, R.id.sp_poem_list_type, 1);
        assertEquals("Secret Done;", titles(activity));
        tap(activity, R.id.lv_poemlist, 0);
        assertEquals(activity.getString(R.string.enter_password), toast());
        field(activity, R.id.et_password_private).setText("wrong11");
        click(shown(activity).getView(), R.id.btn_password_check_poem);
        assertEquals(activity.getString(R.string.wrong_password), toast());
        assertTrue(shown(activity) instanceof PoemSelectFragment);
        field(activity, R.id.et_password_private).setText("secret1");
        click(shown(activity).getView(), R.id.btn_password_check_poem);
        assertTrue(shown(activity) instanceof PoemOutputFragment);
        assertEquals("Secret Done", text(activity, R.id.tv_poem_title));
        assertTrue(read("Poems/p3", Poem.class).getSharing_partners().contains(bert));

        drawer(activity, R.id.poem_select_fragment_hand_with_feather);
        select(activity, R.id.sp_poem_list_type, 3);
        // After that, type 3 also includes the private poem, still ordered by date.
        assertEquals("Mine Done;Secret Done;Open Done;", titles(activity));
        drawer(activity, R.id.main_fragment);
        drawer(activity, R.id.poem_select_fragment_feather);
        // The feather list shows the unfinished poem instead.
        assertEquals("Open Half;", titles(activity));
    }

    @Test
    public void competitionRatingListShowsThePoemsInTheCompetitionsLanguage() {
        String anna = signIn("Anna");
        // The word set becomes a running competition whose rating stays open until a far-off end;
        // its poem is hidden (sharing 0) and in language 1.
        wordSet("c1", anna, "Anna", "Mut", 1, 100, "2024-01-01");
        Map<String, Object> contest = new HashMap<>();
        contest.put("competition_state", 20);
        contest.put("competition_title", "Wettbewerb");
        contest.put("date_end_rating", "2999-01-01");
        db("Storyboards/c1").updateChildren(contest);
        poem("p1", "c1", anna, "Anna", "Gedicht", TEXT, 100, 0, 1, "2024-01-02");
        signOutAndIn("Bert");
        MainActivity activity = launchMain();
        drawer(activity, R.id.keywords_select_fragment_competition);
        // The competition list is filtered to language 1 before its first entry is tapped.
        select(activity, R.id.sp_language_short_keywords, 1);
        tap(activity, R.id.lv_notificationlist, 0);

        assertTrue(shown(activity) instanceof PoemSelectFragment);
        // The competition's poem list includes the hidden poem and opens with its language spinner
        // at position 1.
        assertEquals("Gedicht;", titles(activity));
        Spinner language = shown(activity).getView().findViewById(R.id.sp_language_short);
        assertEquals(1, language.getSelectedItemPosition());
    }

    @Test
    public void anEmptyListOfOwnPoemsShowsNoRowOfTheListBefore() {
        String anna = signIn("Anna");
        wordSet("s1", anna, "Anna", "Joy", 0, 100, "2024-01-01");
        poem("p1", "s1", anna, "Anna", "Open Done", TEXT, 100, 1000, 0, "2024-01-01");
        signOutAndIn("Bert");
        MainActivity activity = launchMain();
        drawer(activity, R.id.poem_select_fragment_hand_with_feather);
        assertEquals("Open Done;", titles(activity));
        // Switching to own poems, of which the reader has none, must leave neither items nor row
        // views from the previous list.
        select(activity, R.id.sp_poem_list_type, 0);
        ListView poems = shown(activity).getView().findViewById(R.id.lv_poemlist);
        assertEquals(0, poems.getCount());
        assertEquals(0, poems.getChildCount());
    }

    @Test
    public void settingsWithAChosenSharingStateReturnToThePoemsPlaceInTheList() {
        String anna = signIn("Anna");
        wordSet("s1", anna, "Anna", "Joy", 0, 100, "2024-01-01");
        poem("p1", "s1", anna, "Anna", "One", TEXT, 100, 1000, 0, "2024-01-01");
        poem("p2", "s1", anna, "Anna", "Two", TEXT, 100, 1000, 0, "2024-01-02");
        MainActivity activity = launchMain();
        drawer(activity, R.id.poem_select_fragment_hand_with_feather);
        // Opens the older poem at position 1 and sets it hidden through its settings.
        tap(activity, R.id.lv_poemlist, 1);
        click(shown(activity).getView(), R.id.ib_edit_poem);
        click(shown(activity).getView(), R.id.ib_save_poem);
        click(shown(activity).getView(), R.id.rb_hidden);
        click(shown(activity).getView(), R.id.btn_new_songtext);
        // The reading comes back at the same list position: left still leads to the newer poem.
        assertEquals("One", text(activity, R.id.tv_poem_title));
        click(shown(activity).getView(), R.id.iv_left);
        assertEquals("Two", text(activity, R.id.tv_poem_title));
    }
    @Test
    public void aNewPoemOpenedWithoutAModeIsStored() {
        String uid = signIn("Anna");
        wordSet("s1", uid, "Anna", "Joy", 0, 100, "2024-01-01");
        MainActivity activity = launchMain();
        // The arguments carry the word set, the list of keys and the position, but no mode.
        android.os.Bundle args = new android.os.Bundle();
        args.putString("key_storyboard", "s1");
        args.putString("keylist_storyboard", "s1");
        args.putInt("list_position", 0);
        PoemInputFragment input = new PoemInputFragment();
        input.setArguments(args);
        // Placed directly into the main container instead of through a list.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, input).commit();
        idle();
        field(activity, R.id.et_poem_title).setText("Night");
        field(activity, R.id.et_poem).setText(TEXT);
        click(shown(activity).getView(), R.id.ib_save_poem);
        // Saving without a mode still stores the text and opens the settings.
        assertEquals(TEXT, list(db("Poems"), Poem.class).get(0).getPoem());
        assertTrue(shown(activity) instanceof PoemSettingsFragment);
    }
}
