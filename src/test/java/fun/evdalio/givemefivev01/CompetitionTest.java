/*
 * Robolectric tests that drive the competition screens end to end against the database. Helpers
 * seed word sets (Storyboards), entries (Poems) and notifications in the shape the input screens
 * store them. The tests then launch MainActivity, open the competitions list from the drawer, and
 * tap, type and click through it. After each action they read the stored records back and compare
 * them, together with the latest toast or dialog message, with what the app is expected to write.
 * Competition state 10 marks writing, 20 rating and 30 ended, as the listing test shows when dates
 * pass.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.TestSupport.db;
import static fun.evdalio.givemefivev01.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Competitions: start, join, phases, rating with golden feathers, winner. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {

    private static final String WORDS = "sun, rain, leaf, stone, wind";
    private static final String ENTRY = "The sun and rain fall on leaf and stone in the wind";
    /**
     * Computed once when the class loads, as yesterday and three days ahead. A date set to PAST
     * has therefore already passed when the list is opened, and FUTURE has not.
     */
    private static final String PAST = CommonFunctions.addDaysToCurrentDate(-1);
    private static final String FUTURE = CommonFunctions.addDaysToCurrentDate(3);

    private MainActivity activity;

    // --- helpers ---

    /** A competition set as KeywordsInputFragment stores it on the owner's device. */
    private static String set(String ownerId, String title, int state, String endWriting, String endRating) {
        // Category 2 and completion 100 are what joined entries are later expected to carry. The
        // prize of 500 equals the lowest prize the start form accepts.
        Storyboard set = new Storyboard();
        set.setUser_id(ownerId);
        set.setUser_name("Owner");
        set.setCategory(2);
        set.setCompletion_state(100);
        set.setLanguage(0);
        set.setEmotion("Calm");
        set.setKeywords(WORDS);
        set.setDate(CommonFunctions.getCurrentDate());
        set.setCompetition_state(state);
        set.setCompetition_title(title);
        set.setPrize(500);
        set.setParticipants_count(0);
        set.setDate_start(CommonFunctions.getCurrentDate());
        set.setDate_end_writing(endWriting);
        set.setDate_end_rating(endRating);
        // The pushed key is written both as the child name and into the record's own key field. It
        // is returned so tests can read the set back by path.
        String key = db("Storyboards").push().getKey();
        set.setKey(key);
        db("Storyboards").child(key).setValue(set);
        return key;
    }

    /** An entry as PoemInputFragment stores it on its author's device, with feathers already given. */
    private static String entry(String setKey, String authorId, String author, String text, int feathers) {
        Poem poem = new Poem();
        poem.setUser_id(authorId);
        poem.setUser_name(author);
        poem.setKey_storyboard(setKey);
        poem.setCategory(2);
        poem.setCompletion_state(100);
        poem.setLanguage(0);
        poem.setTitle("By " + author);
        poem.setPoem(text);
        poem.setHide_user_name(true);
        poem.setDate(CommonFunctions.getCurrentDate());
        // With zero the count field is left unset rather than stored as 0.
        if (feathers > 0) {
            poem.setGolden_feathers_count(feathers);
        }
        String key = db("Poems").push().getKey();
        poem.setKey(key);
        db("Poems").child(key).setValue(poem);
        return key;
    }

    /**
     * Seeds a competition notification that points at the set. The listing test uses it to check
     * that a phase change leaves only the new action for that set.
     */
    private static void notification(String setKey, String action) {
        Notification notification = new Notification();
        notification.setAction(action);
        notification.setObject("competition");
        notification.setKey_object(setKey);
        String key = db("Notifications").push().getKey();
        notification.setKey(key);
        db("Notifications").child(key).setValue(notification);
    }

    /**
     * Collects the action of every notification whose key_object equals the set key, in query
     * order, so a test can assert the exact list for one set.
     */
    private static List<String> actions(String setKey) {
        List<String> actions = new ArrayList<>();
        for (Notification n : TestSupport.list(db("Notifications").orderByChild("key_object").equalTo(setKey), Notification.class)) {
            actions.add(n.getAction());
        }
        return actions;
    }

    /** Launches the app for the signed-in user and opens the competitions from the drawer. */
    private ListView openCompetitions() {
        // Needs a user already signed in through TestSupport.signIn. Each call launches a fresh
        // activity, which is how the winner test lists the sets a second time.
        activity = TestSupport.launchMain();
        TestSupport.drawer(activity, R.id.keywords_select_fragment_competition);
        return shownList(R.id.lv_notificationlist);
    }

    private ListView shownList(int id) {
        return TestSupport.shown(activity).getView().findViewById(id);
    }

    /** Taps the row whose text contains label. */
    private static void tap(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows match when their toString contains the label, and the first match wins, so "By
            // " opens the top entry.
            if (list.getAdapter().getItem(i).toString().contains(label)) {
                // The row view is built straight from the adapter and passed with the position as
                // both position and id. TestSupport.idle runs before returning, so callers assert
                // right after tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TestSupport.idle();
                return;
            }
        }
        // A missing row fails the test here, so later asserts never run against the wrong screen.
        throw new AssertionError("no row " + label);
    }

    private void click(int id) {
        TestSupport.click(TestSupport.shown(activity).getView(), id);
    }

    private void type(int id, String text) {
        ((EditText) TestSupport.shown(activity).getView().findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /** Opens the new-competition form in category nature and fills its words. */
    private void openStartForm() {
        openCompetitions();
        click(R.id.btn_new_competition);
        click(R.id.ib_nature);
        // The form's fields are found by plain numeric ids, not resource ids: 1000 takes one text
        // and 0 to 4 take the five words w0 to w4. That is why the refusal test blanks field 4.
        type(1000, "Wonder");
        for (int i = 0; i < 5; i++) {
            type(i, "w" + i);
        }
    }

    // --- jobs ---

    @Test
    public void startStoresCompetitionInItsCategoryTakesThePrizeAndListsIt() {
        String uid = TestSupport.signIn("Ann");
        // Gives the user 1000 collected points before the form opens. In the refusal test, by
        // contrast, a fresh user's 100 points do not cover a 500 prize.
        db("Users/" + uid + "/points_collected").setValue(1000);
        openStartForm();
        type(R.id.et_competition_title, "spring song");
        type(R.id.et_prize, "600");
        click(R.id.ib_save_keywords);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        List<Storyboard> sets = TestSupport.list(db("Storyboards"), Storyboard.class);
        assertEquals(1, sets.size());
        Storyboard set = sets.get(0);
        // Clicking ib_nature stores category 3, not the 2 the seeding helper uses.
        assertEquals(Integer.valueOf(3), set.getCategory());
        assertEquals(Integer.valueOf(10), set.getCompetition_state());
        // The typed title is stored with each word capitalised.
        assertEquals("Spring Song", set.getCompetition_title());
        assertEquals(Integer.valueOf(600), set.getPrize());
        assertEquals(CommonFunctions.getCurrentDate(), set.getDate_start());
        // Writing ends six days after today, and rating ends two days after that, at eight.
        assertEquals(CommonFunctions.addDaysToCurrentDate(6), set.getDate_end_writing());
        assertEquals(CommonFunctions.addDaysToCurrentDate(8), set.getDate_end_rating());
        // Starting writes exactly one notification for the set, with action start_write.
        assertEquals(List.of("start_write"), actions(set.getKey()));
        // 100 to start with, 50 for the word set, less the prize
        assertEquals(Integer.valueOf(100 + 50 - 600), TestSupport.read("Users/" + uid, User.class).getPoints_calculated());
        assertEquals(text(R.string.competition_published), toast());
        assertTrue(TestSupport.shown(activity) instanceof KeywordsSelectFragment);
        // After publishing, the list holds only the new set.
        assertEquals(1, shownList(R.id.lv_notificationlist).getAdapter().getCount());
    }

    @Test
    public void startIsRefusedForMissingFieldsShortTitleSmallOrUncoveredPrizeAndPreviewUsers() {
        TestSupport.signIn("Ann");
        openStartForm();
        // Blanking one of the five words fails the marked-field check before any other check.
        type(4, "");
        click(R.id.ib_save_keywords);
        assertEquals(text(R.string.please_fill_marked_fields), toast());
        type(4, "w4");
        // A two-letter title is refused, and the three-letter one typed next passes.
        type(R.id.et_competition_title, "ab");
        click(R.id.ib_save_keywords);
        assertEquals(text(R.string.missing_competition_title), toast());
        type(R.id.et_competition_title, "abc");
        // 499 is under the 500 minimum named in the message.
        type(R.id.et_prize, "499");
        click(R.id.ib_save_keywords);
        assertEquals(text(R.string.price_must_be_at_least) + " 500 " + text(R.string.points), toast());
        // 500 meets the minimum, but the fresh account's 100 points do not cover it, so this
        // refusal is about cover.
        type(R.id.et_prize, "500");
        click(R.id.ib_save_keywords);
        assertEquals(text(R.string.you_only_have) + " 100 " + text(R.string.points), toast());
        // None of the refusals above reached the confirm dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the exempt name may offer more than it has
        FirebaseAuth.getInstance().signOut();
        TestSupport.signIn("EvdaLio");
        openStartForm();
        type(R.id.et_competition_title, "abc");
        type(R.id.et_prize, "5000");
        click(R.id.ib_save_keywords);
        // Offering 5000, the exempt user gets the start confirmation instead of a refusal.
        assertEquals(text(R.string.confirm_question_competition_start), dialogMessage());

        // a preview user is asked to sign up
        FirebaseAuth.getInstance().signOut();
        // An anonymous sign-in stands for the preview user.
        FirebaseAuth.getInstance().signInAnonymously();
        TestSupport.idle();
        openStartForm();
        type(R.id.et_competition_title, "abc");
        type(R.id.et_prize, "500");
        click(R.id.ib_save_keywords);
        assertEquals(text(R.string.alert_question_join), dialogMessage());
        // Neither the exempt run nor the preview run stored a set, since no dialog was confirmed.
        assertEquals(0, TestSupport.list(db("Storyboards"), Storyboard.class).size());
    }

    @Test
    public void joinSavesAnEntryAddsTheParticipantAndGives30Points() {
        // Owned by another user, in writing state with both end dates ahead. Listing therefore
        // leaves it open, and a tap opens entry input.
        String set = set("annId", "Open Call", 10, FUTURE, FUTURE);
        String uid = TestSupport.signIn("Ben");
        tap(openCompetitions(), "Open Call");
        assertTrue(TestSupport.shown(activity) instanceof PoemInputFragment);
        type(R.id.et_poem_title, "my entry");
        type(R.id.et_poem, ENTRY);
        click(R.id.ib_save_poem);

        List<Poem> entries = TestSupport.list(db("Poems"), Poem.class);
        assertEquals(1, entries.size());
        assertEquals(set, entries.get(0).getKey_storyboard());
        // The entry takes the set's category 2 and completion 100, and is saved with the author
        // name hidden.
        assertEquals(Integer.valueOf(2), entries.get(0).getCategory());
        assertEquals(Integer.valueOf(100), entries.get(0).getCompletion_state());
        assertTrue(entries.get(0).getHide_user_name());
        Storyboard stored = TestSupport.read("Storyboards/" + set, Storyboard.class);
        // participants holds the joiner's id as its whole value, and the count goes from 0 to 1.
        assertEquals(uid, stored.getParticipants());
        assertEquals(Integer.valueOf(1), stored.getParticipants_count());
        // Joining credits 30 collected points.
        assertEquals(Integer.valueOf(30), TestSupport.read("Users/" + uid, User.class).getPoints_collected());
    }

    @Test
    public void joinIsRefusedForOwnRepeatedAndFullCompetitions() {
        String uid = TestSupport.signIn("Ben");
        set(uid, "Own Call", 10, FUTURE, FUTURE);
        // participants is a comma-separated id list. Putting the user's id second marks the user
        // as already joined.
        db("Storyboards/" + set("annId", "Joined Call", 10, FUTURE, FUTURE) + "/participants").setValue("caraId," + uid);
        // A count of 11 is expected to be over the participant limit.
        db("Storyboards/" + set("annId", "Full Call", 10, FUTURE, FUTURE) + "/participants_count").setValue(11);
        ListView list = openCompetitions();
        tap(list, "Own Call");
        assertEquals(text(R.string.cannot_join_own_competition), toast());
        tap(list, "Joined Call");
        assertEquals(text(R.string.only_join_once_competition), toast());
        tap(list, "Full Call");
        assertEquals(text(R.string.max_number_of_participants), toast());
        // Every refusal leaves the list screen shown.
        assertTrue(TestSupport.shown(activity) instanceof KeywordsSelectFragment);
    }

    @Test
    public void listingMovesSetsPastTheirDatesToRatingAndToTheEndWhereTheFirstTapOpensTheWinner() {
        // Writing ended yesterday while rating is still ahead, so opening the list should move
        // this set to rating.
        String writing = set("annId", "Writing Over", 10, PAST, FUTURE);
        notification(writing, "start_write");
        // Both dates have passed, so this set moves from rating to ended and gets a winner.
        String rating = set("annId", "Rating Over", 20, PAST, PAST);
        notification(rating, "start_rate");
        // The only entry, with one feather, so it must win.
        String best = entry(rating, "caraId", "Cara", ENTRY, 1);
        set("annId", "Long Over", 30, PAST, PAST);
        TestSupport.signIn("Ben");
        openCompetitions();

        // Listing rewrote the set states in the database, not just in the shown list.
        assertEquals(Integer.valueOf(20), TestSupport.read("Storyboards/" + writing, Storyboard.class).getCompetition_state());
        // The start_write notification seeded above is gone, and only start_rate remains for the
        // set.
        assertEquals(List.of("start_rate"), actions(writing));
        Storyboard ended = TestSupport.read("Storyboards/" + rating, Storyboard.class);
        assertEquals(Integer.valueOf(30), ended.getCompetition_state());
        assertEquals(best, ended.getWinner_poem());
        assertEquals("Cara", ended.getWinner_user_name());
        assertEquals(List.of("end_rate"), actions(rating));
        // Tapping an ended set opens its winning entry and toasts the winner's name.
        tap(shownList(R.id.lv_notificationlist), "Rating Over");
        assertEquals(best, ((PoemOutputFragment) TestSupport.shown(activity)).key_poem);
        assertEquals(text(R.string.the_winner_is) + " Cara", toast());
    }

    @Test
    public void rateGivesAGoldenFeatherAfterAllEntriesWereRead() {
        // Rating phase: writing has ended and rating is still open.
        String set = set("annId", "Rate Me", 20, PAST, FUTURE);
        // Pushed first, so this entry is older and shows second in the list.
        String older = entry(set, "caraId", "Cara", ENTRY, 0);
        entry(set, "danId", "Dan", ENTRY + " again", 0);
        String uid = TestSupport.signIn("Ben");
        tap(openCompetitions(), "Rate Me");
        assertTrue(TestSupport.shown(activity) instanceof PoemSelectFragment);
        ListView entries = shownList(R.id.lv_poemlist);
        assertEquals(2, entries.getAdapter().getCount());
        tap(entries, "By ");  // the newest first
        // While only one entry has been shown, the feather is refused.
        click(R.id.ib_edit_poem);
        assertEquals(text(R.string.read_all_poems_before_rating), toast());
        // Moving to the other entry means both were read. The next tap gives the feather to the
        // entry now shown, the older one.
        click(R.id.iv_right);
        click(R.id.ib_edit_poem);
        assertEquals(text(R.string.golden_feather_given), toast());

        // The giver's id is recorded on the set.
        assertEquals(uid, TestSupport.read("Storyboards/" + set, Storyboard.class).getGolden_feather_givers());
        Poem rated = TestSupport.read("Poems/" + older, Poem.class);
        assertEquals(Integer.valueOf(1), rated.getGolden_feathers_count());
        // The author is told through a notification keyed to the entry, not to the set.
        Notification told = TestSupport.list(db("Notifications").orderByChild("key_object").equalTo(older), Notification.class).get(0);
        assertEquals("receive_golden_feather", told.getAction());
        assertEquals("caraId", told.getUser_id_object());
        // Rating credits 30 collected points, as joining does.
        assertEquals(Integer.valueOf(30), TestSupport.read("Users/" + uid, User.class).getPoints_collected());
    }

    @Test
    public void featherIsOfferedOncePerUserAndNotForOnesOwnEntryAndTheListStaysOnReturn() {
        String uid = TestSupport.signIn("Ben");
        String set = set("annId", "Rate Me", 20, PAST, FUTURE);
        // The signed-in user's own entry; it is older, so it shows second.
        entry(set, uid, "Ben", ENTRY, 0);
        entry(set, "danId", "Dan", ENTRY + " again", 0);
        tap(openCompetitions(), "Rate Me");
        // Going back from the entry list must keep the competitions list with its one row.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.idle();
        assertEquals(1, shownList(R.id.lv_notificationlist).getAdapter().getCount());
        tap(shownList(R.id.lv_notificationlist), "Rate Me");
        tap(shownList(R.id.lv_poemlist), "By ");  // the newest first: Dan's
        View feather = TestSupport.shown(activity).getView().findViewById(R.id.ib_edit_poem);
        // The other author's entry shows the feather button.
        assertEquals(View.VISIBLE, feather.getVisibility());
        click(R.id.iv_right);
        assertEquals(View.INVISIBLE, feather.getVisibility());  // own entry
        click(R.id.iv_left);
        // Back on the other entry, a feather is given. Moving right and left again then hides the
        // button there too.
        click(R.id.ib_edit_poem);
        click(R.id.iv_right);
        click(R.id.iv_left);
        assertEquals(View.INVISIBLE, feather.getVisibility());  // already given in this competition
    }

    @Test
    public void winnerHasMostFeathersATieGoesToTheLongerPoemEachCompetitionOnItsOwn() {
        // Two entries tie at two feathers. The third has the longest text but only one feather, so
        // the length tie-break picks the middle entry.
        String first = set("annId", "First Cup", 20, PAST, PAST);
        entry(first, "caraId", "Cara", ENTRY, 2);
        String longer = entry(first, "danId", "Dan", ENTRY + " and more", 2);
        entry(first, "eveId", "Eve", ENTRY + " and more and more", 1);
        String second = set("annId", "Second Cup", 20, PAST, PAST);
        // A lone entry with one feather wins its own set, unaffected by the first set's entries.
        String single = entry(second, "eveId", "Eve", ENTRY, 1);
        set("annId", "Empty Cup", 30, PAST, PAST);
        TestSupport.signIn("Ben");
        openCompetitions();
        assertEquals(longer, TestSupport.read("Storyboards/" + first, Storyboard.class).getWinner_poem());
        assertEquals(single, TestSupport.read("Storyboards/" + second, Storyboard.class).getWinner_poem());

        // A fresh launch, now that both sets have ended.
        ListView list = openCompetitions();
        tap(list, "First Cup");
        assertTrue(TestSupport.shown(activity) instanceof PoemOutputFragment);
        assertEquals(longer, ((PoemOutputFragment) TestSupport.shown(activity)).key_poem);
        assertEquals(text(R.string.the_winner_is) + " Dan", toast());
        // Returns to the competitions list for the next tap.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.idle();
        tap(shownList(R.id.lv_notificationlist), "Empty Cup");
        // An ended set without a winner only toasts and opens no entry.
        assertEquals(text(R.string.no_winner_in_competition), toast());
        assertFalse(TestSupport.shown(activity) instanceof PoemOutputFragment);
    }
}
