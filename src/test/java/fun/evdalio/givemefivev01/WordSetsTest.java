/*
 * Robolectric tests for word sets, stored under Storyboards: creating one on the keywords screen,
 * picking a finished set of someone else, and a moderator deleting a set with its poems. wordSet
 * and poem write records straight into the in-memory database so a test can set fields the screens
 * would fill. Each test then signs in, launches MainActivity and navigates through the drawer. It
 * checks the shown fragment and what Storyboards, Poems, Notifications and Users hold. field, tap
 * and fillWords always act on whichever fragment is shown at that moment.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.TestSupport.click;
import static fun.evdalio.givemefivev01.TestSupport.db;
import static fun.evdalio.givemefivev01.TestSupport.drawer;
import static fun.evdalio.givemefivev01.TestSupport.idle;
import static fun.evdalio.givemefivev01.TestSupport.launchMain;
import static fun.evdalio.givemefivev01.TestSupport.list;
import static fun.evdalio.givemefivev01.TestSupport.read;
import static fun.evdalio.givemefivev01.TestSupport.shown;
import static fun.evdalio.givemefivev01.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Word sets: writing one (job 1), those of others (job 2), deleting one with its poems (job 8). */
@RunWith(RobolectricTestRunner.class)
public class WordSetsTest {

    /** Stores a word set with the words "sun, moon, star, sea, sky", as KeywordsInputFragment does. */
    static void wordSet(String key, String uid, String name, String emotion, int language, int completion, String date) {
        // The node is built as a map so fields such as completion_state and date can be set
        // exactly. setValue at Storyboards/key replaces any earlier set with that key.
        Map<String, Object> set = new HashMap<>();
        set.put("key", key);
        set.put("user_id", uid);
        set.put("user_name", name);
        set.put("team", name);
        set.put("emotion", emotion);
        set.put("keywords", "sun, moon, star, sea, sky");
        // Category 2 is used here, while a set saved through the screen gets 1, as the first test
        // checks.
        set.put("category", 2);
        set.put("completion_state", completion);
        set.put("language", language);
        set.put("date", date);
        db("Storyboards/" + key).setValue(set);
    }

    /** Stores a poem as PoemInputFragment and PoemSettingsFragment do. */
    static void poem(String key, String set, String uid, String name, String title, String text,
                     int completion, int sharing, int language, String date) {
        Map<String, Object> poem = new HashMap<>();
        poem.put("key", key);
        poem.put("key_storyboard", set);
        poem.put("user_id", uid);
        poem.put("user_name", name);
        poem.put("team", name + ", " + name);
        poem.put("title", title);
        poem.put("poem", text);
        poem.put("category", 2);
        poem.put("completion_state", completion);
        poem.put("sharing_state", sharing);
        // sharing_partners and editors hold only the owner's uid, and both counts are 0.
        poem.put("sharing_partners", uid);
        poem.put("sharing_partners_count", 0);
        poem.put("editors", uid);
        poem.put("editors_count", 0);
        poem.put("language", language);
        poem.put("date", date);
        db("Poems/" + key).setValue(poem);
    }

    /**
     * idle follows the sign-out so the listener calls it posts run before the new user signs in.
     * Returns that user's uid.
     */
    static String signOutAndIn(String userName) {
        FirebaseAuth.getInstance().signOut();
        idle();
        return signIn(userName);
    }

    /**
     * Looks the view up in whichever fragment is shown now, so it follows navigation.
     */
    static EditText field(MainActivity activity, int id) {
        return shown(activity).getView().findViewById(id);
    }

    /**
     * Works only when the background is a ColorDrawable; any other drawable fails the cast.
     */
    static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * The emotion field has id 1000, and the word fields have ids 0 to 4. For example, i 0 writes
     * w1 into id 0 and i 4 writes w5 into id 4.
     */
    static void fillWords(View screen) {
        ((EditText) screen.findViewById(1000)).setText("Joy");
        for (int i = 0; i < 5; i++) {
            ((EditText) screen.findViewById(i)).setText("w" + (i + 1));
        }
    }

    /**
     * Clicks the row at position with no row view, then idles so the screen it opens is shown.
     */
    static void tap(MainActivity activity, int listId, int position) {
        ((ListView) shown(activity).getView().findViewById(listId)).performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void newWordSetIsStoredWithNotificationAndPointsAndOpensPoemInput() {
        String uid = signIn("Anna");
        MainActivity activity = launchMain();
        drawer(activity, R.id.keywords_input_fragment);
        click(shown(activity).getView(), R.id.ib_love);
        View screen = shown(activity).getView();

        click(screen, R.id.ib_save_keywords);
        assertEquals(activity.getString(R.string.please_fill_marked_fields), ShadowToast.getTextOfLatestToast());
        // The empty emotion field is marked in the love colour chosen above, and nothing is
        // written.
        assertEquals(ContextCompat.getColor(activity, R.color.colorMarkedFieldLove), background(screen.findViewById(1000)));
        assertTrue(list(db("Storyboards"), Storyboard.class).isEmpty());

        fillWords(screen);
        click(screen, R.id.ib_save_keywords);
        Storyboard set = list(db("Storyboards"), Storyboard.class).get(0);
        assertEquals("Joy", set.getEmotion());
        // The five words are stored as one string joined by comma and space.
        assertEquals("w1, w2, w3, w4, w5", set.getKeywords());
        assertEquals(uid, set.getUser_id());
        assertEquals(Integer.valueOf(1), set.getCategory());
        assertEquals(Integer.valueOf(0), set.getLanguage());
        assertEquals(Integer.valueOf(100), set.getCompletion_state());
        Notification note = list(db("Notifications"), Notification.class).get(0);
        assertEquals("storyboard", note.getObject());
        assertEquals("create", note.getAction());
        assertEquals(set.getKey(), note.getKey_object());
        // Creating the set gives Anna 150 calculated points.
        assertEquals(Integer.valueOf(150), read("Users/" + uid, User.class).getPoints_calculated());
        assertTrue(shown(activity) instanceof PoemInputFragment);
        // The poem input opens with the emotion and the words already filled in.
        assertEquals("Joy", field(activity, 1000).getText().toString());
        assertEquals("w5", field(activity, 4).getText().toString());
    }

    @Test
    public void previewUserGetsPoemInputWithoutAnythingStored() {
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        MainActivity activity = launchMain();
        drawer(activity, R.id.keywords_input_fragment);
        click(shown(activity).getView(), R.id.ib_hope);
        fillWords(shown(activity).getView());
        click(shown(activity).getView(), R.id.ib_save_keywords);

        assertTrue(shown(activity) instanceof PoemInputFragment);
        assertEquals("Joy", field(activity, 1000).getText().toString());
        assertEquals("w3", field(activity, 2).getText().toString());
        // An anonymous user still reaches poem input with the words filled in, but no set or
        // notification is stored.
        assertTrue(list(db("Storyboards"), Storyboard.class).isEmpty());
        assertTrue(list(db("Notifications"), Notification.class).isEmpty());
    }

    @Test
    public void finishedWordSetsOfTheLanguageNewestFirstSearchableAndOpenPoemInput() {
        String uid = signIn("Anna");
        wordSet("s1", uid, "Anna", "Joy", 0, 100, "2024-01-01");
        wordSet("s2", uid, "Anna", "Fear", 0, 100, "2024-01-03");
        wordSet("s3", uid, "Anna", "Freude", 1, 100, "2024-01-02");
        wordSet("s4", uid, "Anna", "Half", 0, 60, "2024-01-04");
        wordSet("s5", uid, "Anna", "Contest", 0, 100, "2024-01-05");
        db("Storyboards/s5/competition_state").setValue(10);
        // Signing in as Bert makes all five sets someone else's.
        signOutAndIn("Bert");
        MainActivity activity = launchMain();
        drawer(activity, R.id.poem_select_fragment_feather);
        click(shown(activity).getView(), R.id.btn_new_songtext);
        View screen = shown(activity).getView();
        ListView sets = screen.findViewById(R.id.lv_notificationlist);
        // s3 is in language 1, s4 is only 60 complete and s5 has a competition_state, which leaves
        // s2 and s1. Fear comes first because s2's date is later than s1's.
        assertEquals(2, sets.getCount());
        assertEquals("Fear", ((Storyboard) sets.getItemAtPosition(0)).getEmotion());
        assertEquals("Joy", ((Storyboard) sets.getItemAtPosition(1)).getEmotion());

        ((SearchView) screen.findViewById(R.id.sv_title)).setQuery("fea", false);
        idle();
        assertEquals(1, sets.getCount());
        ((SearchView) screen.findViewById(R.id.sv_creator_keywords)).setQuery("bert", false);
        idle();
        // The creator search 'bert' finds nothing, since both sets were made by Anna even though
        // Bert is signed in.
        assertEquals(0, sets.getCount());
        ((SearchView) screen.findViewById(R.id.sv_title)).setQuery("", false);
        ((SearchView) screen.findViewById(R.id.sv_creator_keywords)).setQuery("ann", false);
        idle();
        // With the title search cleared, 'ann' matches Anna on both sets.
        assertEquals(2, sets.getCount());
        ((Spinner) screen.findViewById(R.id.sp_language_short_keywords)).setSelection(1);
        idle();
        // Language 1 in the spinner shows s3, Freude.
        assertEquals("Freude", ((Storyboard) sets.getItemAtPosition(0)).getEmotion());

        tap(activity, R.id.lv_notificationlist, 0);
        assertTrue(shown(activity) instanceof PoemInputFragment);
        assertEquals("Freude", field(activity, 1000).getText().toString());
        // The words string is split in order, so the fifth field, id 4, gets sky, the last of
        // "sun, moon, star, sea, sky".
        assertEquals("sky", field(activity, 4).getText().toString());
    }

    /** Opens the poem list of a new main screen, the second poem in it and taps its word set's emotion. */
    static MainActivity tapEmotionOfTheSecondPoem() {
        MainActivity activity = launchMain();
        drawer(activity, R.id.poem_select_fragment_feather);
        // The deletion checks below show that the poem at position 1 belongs to s1.
        tap(activity, R.id.lv_poemlist, 1);
        field(activity, 1000).performClick();
        idle();
        return activity;
    }

    @Test
    public void moderatorDeletesWordSetWithAllItsPoemsOwnerAndPreviewCannot() {
        String uid = signIn("Anna");
        wordSet("s1", uid, "Anna", "Joy", 0, 100, "2024-01-01");
        wordSet("s2", uid, "Anna", "Calm", 0, 100, "2024-01-01");
        poem("p1", "s1", uid, "Anna", "One", "the sun is up", 20, 1000, 0, "2024-01-01");
        poem("p2", "s1", uid, "Anna", "Two", "the moon is up", 20, 1000, 0, "2024-01-02");
        poem("p3", "s2", uid, "Anna", "Three", "the star is up", 20, 1000, 0, "2024-01-03");
        MainActivity owner = tapEmotionOfTheSecondPoem();
        // The owner sees the emotion field disabled and gets no dialog; the anonymous user below
        // gets the same.
        assertFalse(field(owner, 1000).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        MainActivity preview = tapEmotionOfTheSecondPoem();
        assertFalse(field(preview, 1000).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        signOutAndIn("Moderator");
        MainActivity activity = tapEmotionOfTheSecondPoem();
        // For the user signed in as Moderator the dialog appears, and its positive button confirms
        // the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(shown(activity) instanceof MainFragmentPoem);
        List<Storyboard> sets = list(db("Storyboards"), Storyboard.class);
        // s1 is gone together with its poems p1 and p2, while s2 and its poem p3 remain.
        assertEquals(1, sets.size());
        assertEquals("s2", sets.get(0).getKey());
        List<Poem> poems = list(db("Poems"), Poem.class);
        assertEquals(1, poems.size());
        assertEquals("p3", poems.get(0).getKey());
        drawer(activity, R.id.poem_select_fragment_feather);
        // The reopened poem list shows only p3.
        assertEquals(1, ((ListView) shown(activity).getView().findViewById(R.id.lv_poemlist)).getCount());
    }
}
