/*
 * Robolectric tests that seed database records and a local storage folder, start MainActivity, and
 * drive its screens the way a user would: pick backing tracks, build scripts from poems, write and
 * save song texts, change their sharing settings, and play, share and record them. Records are
 * written with put or db(...).setValue before or during a test and checked afterwards with read or
 * list. Screens are reached through the drawer, clicks and list taps. Nearly every step is
 * followed by idle() or later(...) so that posted work, listener callbacks and delayed player
 * updates run on the main looper before anything is asserted. The helpers at the top build one
 * shared data layout: a 120 bpm track with fixed part timings, five poems, and scripts and song
 * texts that point at them by key.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.TestSupport.click;
import static fun.evdalio.givemefivev01.TestSupport.db;
import static fun.evdalio.givemefivev01.TestSupport.drawer;
import static fun.evdalio.givemefivev01.TestSupport.idle;
import static fun.evdalio.givemefivev01.TestSupport.launchMain;
import static fun.evdalio.givemefivev01.TestSupport.list;
import static fun.evdalio.givemefivev01.TestSupport.listeners;
import static fun.evdalio.givemefivev01.TestSupport.put;
import static fun.evdalio.givemefivev01.TestSupport.read;
import static fun.evdalio.givemefivev01.TestSupport.shown;
import static fun.evdalio.givemefivev01.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Scripts, song texts, backing tracks and recordings, driven through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    /**
     * A fresh folder for each test, deleted afterwards; it is the root that backing-track files
     * are written under and read from.
     */
    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();

    @Before
    public void useBucket() {
        // JUnit applies the rule before any @Before method runs, so the folder already exists
        // here. Storage lookups in the same test then resolve under this root.
        System.setProperty("firebase.storage.dir", bucket.getRoot().getPath());
    }

    @After
    public void leaveBucket() {
        // Cleared after each test so that no later test sees the path of a folder that has been
        // deleted.
        System.clearProperty("firebase.storage.dir");
    }

    /**
     * A backing track with its file in the bucket: 120 bpm, 4 beats a bar (2 s a bar); refrain,
     * verse 1, verse 2 and bridge of 4, 4, 4 and 2 bars after a 2-bar intro.
     */
    void playback(String key, String title, String file) throws Exception {
        // The folder matches the record's user_name and folder fields ("Band"), and the name
        // matches its file field, so the player's data source and this registered file are the
        // same URI.
        File audio = new File(bucket.getRoot(), "Playbacks/Band/" + file);
        audio.getParentFile().mkdirs();
        // The bytes themselves are never decoded. The file only has to exist; ShadowMediaPlayer
        // plays from the MediaInfo registered below.
        Files.write(audio.toPath(), new byte[]{1, 2, 3});
        // Registers a 60000 ms duration with no preparation delay for this exact URI string. A
        // different string would leave the shadow player without media info. The 60000 is what the
        // script-input test expects as seek bar max (60 s) and as the song_end written back.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(audio).toString()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Timings agree with bpm and bpb: a bar is 4 * 60000 / 120 = 2000 ms. The intro ends at
        // 4000 (2 bars). Verse 1 runs 4000–12000, refrain 12000–20000, verse 2 20000–28000, the
        // second refrain 28000–36000, the bridge 36000–40000 (2 bars), and the outro starts at
        // 40000. Parts are listed in the order refrain, verse 1, verse 2, bridge, both here and in
        // songparts.
        put("Playbacks/" + key, "key", key, "title", title, "user_name", "Band", "folder", "Band", "file", file,
                "bpm", 120, "bpb", 4, "songparts_bars", "4,4,4,2", "songparts_start", "12000,4000,20000,36000",
                "song_structure", "i,v,r,v,r,b,o", "intro_end", 4000, "outro_start", 40000,
                "source_link", "https://music.example/" + file, "date", "2024-01-01");
    }

    /**
     * Static so that any test can add poems. Each poem body has three lines, and the song-text
     * tests tap those lines by child id 0, 1 and 2.
     */
    static void poem(String key, String title, String author, String date) {
        // completion_state 100 and sharing_state 1000 are the values the publishing test sees on a
        // finished, published song text.
        put("Poems/" + key, "key", key, "title", title, "user_id", "uid-" + author, "user_name", author, "team", author,
                "poem", "first line of " + title + "\nsecond line of " + title + "\nthird line of " + title,
                "key_storyboard", "sb-" + key, "category", 1, "language", 0, "completion_state", 100, "sharing_state", 1000,
                "date", date);
    }

    /** The track pb1 and five poems p0..p4 by Bob, oldest first. */
    void songMaterial() throws Exception {
        playback("pb1", "Sunny Groove", "a_sunny.mp3");
        // Dates rise with the index, so p4 is the newest and lists sorted newest first show p4 at
        // position 0.
        for (int i = 0; i < 5; i++) {
            poem("p" + i, "Poem " + i, "Bob", "2024-02-0" + (i + 1));
        }
    }

    /**
     * The language and completion arguments let a test make scripts that the script list must
     * filter out, such as another language or completion below 100.
     */
    static void script(String key, String title, String author, int language, int completion, String poems,
                       String date) {
        // selected_poems is a comma-separated list of poem keys. Its order is the order in which
        // the song-text input pages through the poems, and the first key is the poem shown first.
        put("Scripts/" + key, "key", key, "title", title, "user_id", "uid-" + author, "user_name", author,
                "team", "Bob, Band, " + author, "key_playback", "pb1", "playback_title", "Sunny Groove",
                "selected_poems", poems, "category", 2, "language", language, "completion_state", completion,
                "date", date);
    }

    /**
     * The refrain text has two lines, each ending in a newline. In the song texts made here, these
     * two lines are the only filled rows when a test starts.
     */
    static final String REFRAIN = "we sing along the river in the light\nwe sing along the sea\n";
    static final String VERSE_2 = "the night is long and cold and dark\n";

    /** A song text of script s1: refrain, an empty verse 1, verse 2 and an instrumental bridge. */
    static void songtext(String key, String title, String author, int completion, Object... more) {
        // songparts holds the parts separated by "§". A literal "null" marks an empty part (verse
        // 1 here), and "~~~" is the bridge's instrumental row. The 14 filled-row arithmetic in the
        // tests counts rows over the bars 4 + 4 + 4 + 2 = 14, e.g. 2 refrain rows give 14 % and 5
        // rows give 35 %.
        Object[] pairs = {"key", key, "title", title, "user_id", "uid-" + author, "user_name", author,
                "key_script", "s1", "category", 2, "language", 0, "completion_state", completion,
                "sharing_state", 1000, "songparts", REFRAIN + "§null§" + VERSE_2 + "§~~~\n",
                "editors", "uid-" + author, "editors_count", 0, "date", "2024-04-01"};
        // The extra key/value pairs are appended after the defaults, so a key passed in more sits
        // later than its default. Tests that pass user_id, date or sharing_state again rely on the
        // later pair taking effect.
        Object[] all = Arrays.copyOf(pairs, pairs.length + more.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        put("Songtexts/" + key, all);
    }

    /** The song hub's "write" (feather) or "sing" (hand with feather) list. */
    static View songtexts(MainActivity main, int button) {
        // Returns the view of the list opened by the button, not of the hub. That is why
        // shown(main) is read again after the click.
        drawer(main, R.id.main_fragment_song);
        click(shown(main).getView(), button);
        return shown(main).getView();
    }

    /** Leaving the app for the share chooser and coming back, twice. */
    static void shareAndReturnTwice(ActivityController<MainActivity> app, View view, int shareButton) {
        // The share button starts a chooser, and the next started activity must carry ACTION_SEND;
        // the assertion fails if nothing was started.
        click(view, shareButton);
        assertEquals(Intent.ACTION_SEND, shadowOf(app.get()).getNextStartedActivity().getAction());
        // Each pause/resume pair is one departure and return. Callers assert a single increase of
        // 30 in collected points after both returns.
        app.pause().resume();
        idle();
        app.pause().resume();
        idle();
    }

    /** The first line of each row of the list, i.e. the titles. */
    static String titles(View view, int listId) {
        ListView listView = view.findViewById(listId);
        StringBuilder out = new StringBuilder();
        // An empty list yields "". Each row's item is turned into a string, and only the part
        // before its first newline is kept, so a two-line row "title\nauthor" contributes just its
        // title.
        for (int i = 0; i < listView.getCount(); i++) {
            out.append(i == 0 ? "" : ", ").append(String.valueOf(listView.getItemAtPosition(i)).split("\n")[0]);
        }
        return out.toString();
    }

    /**
     * setQuery with submit false only changes the query text, so the list filters through the
     * text-change callback; idle() then lets the filtered list settle.
     */
    static void search(View view, int id, String query) {
        ((SearchView) view.findViewById(id)).setQuery(query, false);
        idle();
    }

    static TextView text(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * A row view is built straight from the adapter, so the click works even when the ListView has
     * not laid out its children. Position is passed as both position and id.
     */
    static void tapItem(View view, int listId, int position) {
        ListView listView = view.findViewById(listId);
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        idle();
    }

    /**
     * Moves the main looper's clock forward by the given seconds and runs every task that falls
     * due, such as the player's progress and stop callbacks.
     */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Clicks the positive button of the most recently shown AlertDialog; if no dialog was shown
     * this throws, which fails the test.
     */
    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Drawer "new script", category love: ScriptInputFragment. */
    static ScriptInputFragment scriptInput(MainActivity main) {
        // The love button picks the script category; the test that saves a script afterwards
        // asserts category 1.
        drawer(main, R.id.script_input_fragment);
        click(shown(main).getView(), R.id.ib_love);
        return (ScriptInputFragment) shown(main);
    }

    /** The script's FAB, then a poem of the public list, then PoemOutputFragment's add button. */
    static void addPoem(MainActivity main, int position) {
        // On the script screen this button opens the public poem list. After the add button the
        // app is back on the script screen, which the next call relies on.
        click(shown(main).getView(), R.id.btn_new_songtext);
        tapItem(shown(main).getView(), R.id.lv_poemlist, position);
        click(shown(main).getView(), R.id.btn_home);
    }

    /**
     * Tapping a poem in the script's own list asks for confirmation, and yes() confirms the
     * removal.
     */
    static void removePoem(MainActivity main, int position) {
        tapItem(shown(main).getView(), R.id.lv_poemlist, position);
        yes();
    }

    @Test
    public void scriptInputPagesAndPlaysTheBackingTracks() throws Exception {
        // Two tracks give exactly two pages: the previous arrow is hidden on the first page, the
        // next arrow on the last.
        signIn("Ann");
        playback("pb1", "Sunny Groove", "a_sunny.mp3");
        playback("pb2", "Night Drive", "b_night.mp3");
        MainActivity main = launchMain();
        ScriptInputFragment script = scriptInput(main);
        View view = script.getView();
        assertEquals("Sunny Groove", text(view, R.id.tv_playback_source).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ib_previous).getVisibility());
        click(view, R.id.ib_next);
        assertEquals("Night Drive", text(view, R.id.tv_playback_source).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ib_next).getVisibility());
        click(view, R.id.ib_previous);
        assertEquals("Sunny Groove", text(view, R.id.tv_playback_source).getText().toString());

        // The seek bar counts whole seconds: 60000 ms gives a max of 60, and after 3 s of looper
        // time the progress is at least 2.
        click(view, R.id.ib_play);
        assertTrue(script.mp.isPlaying());
        SeekBar seekBar = view.findViewById(R.id.sb_script_input);
        assertEquals(60, seekBar.getMax());
        later(3);
        assertTrue(seekBar.getProgress() >= 2);
        // The track's song_end is written back from the player's duration, so the record now holds
        // the registered 60000.
        assertEquals(60000, (int) read("Playbacks/pb1", Playback.class).getSong_end());
        click(view, R.id.ib_stop);
        assertFalse(script.mp.isPlaying());
        // Stop also puts the seek bar back to 0.
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void scriptOfFivePoemsIsSavedAndOpensSongtextInput() throws Exception {
        // Six poems by six different authors, oldest first, so each author's position in the saved
        // team can be checked.
        String uid = signIn("Ann");
        playback("pb1", "Sunny Groove", "a_sunny.mp3");
        String[] authors = {"Bob", "Cid", "Dan", "Eve", "Fay", "Gus"};
        for (int i = 0; i < 6; i++) {
            poem("p" + i, "Poem " + i, authors[i], "2024-02-0" + (i + 1));
        }
        MainActivity main = launchMain();
        scriptInput(main);
        // The poem list is newest first: p5 at 0 ... p0 at 5.
        addPoem(main, 5);
        // Positions 5, 4 and 3 of the newest-first list are p0, p1 and p2.
        addPoem(main, 4);
        addPoem(main, 3);
        // Picks p2 a second time; the add button then refuses it with the script_contains_poem
        // toast.
        click(shown(main).getView(), R.id.btn_new_songtext);
        tapItem(shown(main).getView(), R.id.lv_poemlist, 3);
        click(shown(main).getView(), R.id.btn_home);
        assertEquals(main.getString(R.string.script_contains_poem), ShadowToast.getTextOfLatestToast());
        // Two back presses leave the poem output and the poem list and return to the script
        // screen.
        main.onBackPressed();
        main.onBackPressed();
        idle();
        // The script lists its poems newest first: p2, p1, p0; two removals in a row leave p0.
        assertEquals(3, ((ListView) shown(main).getView().findViewById(R.id.lv_poemlist)).getCount());
        // The script's list is newest first (p2, p1, p0), so removing position 0 twice takes p2,
        // then p1.
        removePoem(main, 0);
        removePoem(main, 0);
        assertEquals(1, ((ListView) shown(main).getView().findViewById(R.id.lv_poemlist)).getCount());
        // Positions 2, 1, 0 and 4 are p3, p4, p5 and p1. Together with p0 the script now has five
        // poems.
        addPoem(main, 2);
        addPoem(main, 1);
        addPoem(main, 0);
        addPoem(main, 4);
        main.onBackPressed();
        idle();
        // Once five poems are in, this button gives the script_complete toast instead of opening
        // the poem list.
        click(shown(main).getView(), R.id.btn_home);
        assertEquals(main.getString(R.string.script_complete), ShadowToast.getTextOfLatestToast());

        View view = shown(main).getView();
        // A two-letter title is refused with missing_script_title; three letters are accepted.
        text(view, R.id.et_script_title).setText("ab");
        click(view, R.id.btn_new_songtext);
        assertEquals(main.getString(R.string.missing_script_title), ShadowToast.getTextOfLatestToast());
        text(view, R.id.et_script_title).setText("abc");
        click(view, R.id.btn_new_songtext);

        Script saved = list(FirebaseDatabase.getInstance().getReference("Scripts"), Script.class).get(0);
        // Poem keys are saved in the order they were added after the removals.
        assertEquals("p0,p3,p4,p5,p1", saved.getSelected_poems());
        // The team is made of the poems' authors in the same order as selected_poems (p0, p3, p4,
        // p5, p1), then the track's user name, then the signed-in user. The title is saved with
        // its first letter capitalised.
        assertEquals("Bob, Eve, Fay, Gus, Cid, Band, Ann", saved.getTeam());
        assertEquals("pb1", saved.getKey_playback());
        assertEquals("Abc", saved.getTitle());
        assertEquals(1, (int) saved.getCategory());
        assertEquals(100, (int) saved.getCompletion_state());
        Notification note = list(FirebaseDatabase.getInstance().getReference("Notifications"), Notification.class).get(0);
        assertEquals("script", note.getObject());
        assertEquals(saved.getKey(), note.getKey_object());
        // Saving the script credits the signed-in user with 150 points.
        assertEquals(150, (int) read("Users/" + uid, User.class).getPoints_calculated());
        // Saving leads on to writing a song text for the new script. The view with id 1000 shows
        // the current poem's title. The right arrow pages to other scripts, and there is no other
        // here, so it is hidden.
        SongtextInputFragment input = (SongtextInputFragment) shown(main);
        assertEquals("Poem 0", text(input.getView(), 1000).getText().toString());
        assertEquals(View.INVISIBLE, input.getView().findViewById(R.id.iv_right).getVisibility());
    }

    @Test
    public void scriptSelectListsFinishedScriptsOfTheLanguageAndOpensSongtextInput() throws Exception {
        signIn("Ann");
        songMaterial();
        // The language-1 script and the half-finished script must not be listed; only finished
        // scripts of language 0 are shown.
        script("s1", "Rain Song", "Bob", 0, 100, "p4,p3,p2,p1,p0", "2024-03-01");
        script("s2", "Sun Song", "Cid", 0, 100, "p0,p1,p2,p3,p4", "2024-03-02");
        script("s3", "Moon Song", "Bob", 1, 100, "p0,p1,p2,p3,p4", "2024-03-03");
        script("s4", "Half Song", "Bob", 0, 50, "p0,p1,p2,p3,p4", "2024-03-04");
        MainActivity main = launchMain();
        drawer(main, R.id.main_fragment_song);
        click(shown(main).getView(), R.id.btn_feather);
        click(shown(main).getView(), R.id.btn_new_songtext);
        View view = shown(main).getView();
        // Newest first: "Sun Song" (s2) before "Rain Song" (s1).
        assertEquals("Sun Song, Rain Song", titles(view, R.id.lv_scriptlist));
        // Title and creator searches ignore case: "RAIN" matches "Rain Song" and "cid" matches the
        // creator Cid. Each query is cleared before the next so that the filters don't combine.
        search(view, R.id.sv_title, "RAIN");
        assertEquals("Rain Song", titles(view, R.id.lv_scriptlist));
        search(view, R.id.sv_title, "");
        search(view, R.id.sv_creator, "cid");
        assertEquals("Sun Song", titles(view, R.id.lv_scriptlist));
        search(view, R.id.sv_creator, "");

        // Position 0 is s2, whose first poem is p0. The right arrow pages to the next script, s1,
        // whose selected_poems begin with p4. s1 is the last script, so the arrow is then hidden.
        tapItem(view, R.id.lv_scriptlist, 0);
        View input = shown(main).getView();
        assertEquals("Poem 0", text(input, 1000).getText().toString());
        click(input, R.id.iv_right);
        assertEquals("Poem 4", text(input, 1000).getText().toString());
        assertEquals(View.INVISIBLE, input.findViewById(R.id.iv_right).getVisibility());
    }

    @Test
    public void songtextIsWrittenFromThePoemsSavedAndPublished() throws Exception {
        String uid = signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        MainActivity main = launchMain();
        drawer(main, R.id.main_fragment_song);
        click(shown(main).getView(), R.id.btn_feather);
        click(shown(main).getView(), R.id.btn_new_songtext);
        tapItem(shown(main).getView(), R.id.lv_scriptlist, 0);
        SongtextInputFragment input = (SongtextInputFragment) shown(main);
        View view = input.getView();
        TextView part = text(view, R.id.tv_songpart);
        TextView rows = text(view, R.id.tv_rows_remaining);
        // The refrain has 4 bars, and the hint and counter give one row per bar, so 4 rows are
        // left at the start.
        assertEquals("Lines for this part: 4", part.getHint().toString());
        assertEquals("4", rows.getText().toString());
        // The second radio button selects the script's second poem, p1. The views with ids 0, 1
        // and 2 are that poem's lines, and tapping one appends it to the current part.
        click(view, R.id.rb_poem_2);
        assertEquals("Poem 1", text(view, 1000).getText().toString());
        click(view, 0);
        assertEquals("3", rows.getText().toString());
        click(view, 1);
        click(view, 2);
        assertEquals("first line of Poem 1\nsecond line of Poem 1\nthird line of Poem 1\n", part.getText().toString());
        assertEquals("1", rows.getText().toString());
        // The instrumental mark fills the last free row. A further line tap is then refused with
        // the "Refrain" completed toast.
        click(view, R.id.ib_add_instrumental);
        assertEquals("0", rows.getText().toString());
        click(view, 0);
        assertEquals("Refrain " + main.getString(R.string.songpart_completed), ShadowToast.getTextOfLatestToast());
        // Clearing takes back the last row, the instrumental. The saved refrain below holds the
        // three poem lines only.
        click(view, R.id.ib_clear_songpart);
        assertEquals("1", rows.getText().toString());

        // The refrain starts at 12 s and lasts 4 bars: 4 * 4 * 60000 / 120 = 8 s. The seek made
        // before the track is loaded fails as on a device (Robolectric's default would complete it).
        shadowOf(input.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The assertion allows 100 ms around 11700, a little before the refrain's 12000 ms start.
        click(view, R.id.ib_play);
        assertTrue(input.mp.isPlaying());
        assertEquals(11700, input.mp.getCurrentPosition(), 100);
        // After 7 s it is still inside the 8 s refrain. After 9 s in all it has stopped, so
        // playback ends at the part's end.
        later(7);
        assertTrue(input.mp.isPlaying());
        later(2);
        assertFalse(input.mp.isPlaying());

        // As with scripts, a two-letter title is refused. The longer title is then refused too,
        // because the empty verse 1 is not yet begun (enter_beginning_of_songtext).
        text(view, R.id.et_songtext_title).setText("ab");
        click(view, R.id.ib_save_songtext);
        assertEquals(main.getString(R.string.missing_songtext_title), ShadowToast.getTextOfLatestToast());
        text(view, R.id.et_songtext_title).setText("our song");
        click(view, R.id.ib_save_songtext);
        assertEquals(main.getString(R.string.enter_beginning_of_songtext), ShadowToast.getTextOfLatestToast());
        ((Spinner) view.findViewById(R.id.sp_songpart)).setSelection(1);
        // One second of looper time lets the spinner's selection callback run. Verse 1 starts
        // empty.
        later(1);
        assertEquals("", part.getText().toString());
        click(view, 0);
        click(view, 1);
        click(view, R.id.ib_save_songtext);

        Songtext saved = list(FirebaseDatabase.getInstance().getReference("Songtexts"), Songtext.class).get(0);
        // Each word of "our song" is capitalised in the saved title.
        assertEquals("Our Song", saved.getTitle());
        // Verse 2 and the bridge were never touched and are saved as "null". Completion is 5
        // filled rows of 14 = 35.7, saved as 35.
        assertEquals("first line of Poem 1\nsecond line of Poem 1\nthird line of Poem 1\n"
                + "§first line of Poem 1\nsecond line of Poem 1\n§null§null", saved.getSongparts());
        assertEquals(35, (int) saved.getCompletion_state());
        assertEquals("s1", saved.getKey_script());
        assertEquals(150, (int) read("Users/" + uid, User.class).getPoints_calculated());

        View settings = shown(main).getView();
        // Saving opens the settings screen for this song text, which shows the completion as "35
        // %".
        assertEquals("35 %", text(settings, R.id.tv_completion_state).getText().toString());
        click(settings, R.id.btn_new_songtext);
        // Publishing needs the confirmation checkbox. Without it the button only shows the
        // confirm_publication_alert toast.
        assertEquals(main.getString(R.string.confirm_publication_alert), ShadowToast.getTextOfLatestToast());
        click(settings, R.id.cb_confirm_publication);
        click(settings, R.id.btn_new_songtext);
        // Publication writes sharing_state 1000, adds a "publish" notification for this key and
        // opens the output screen.
        assertEquals(1000, (int) read("Songtexts/" + saved.getKey(), Songtext.class).getSharing_state());
        Notification note = list(FirebaseDatabase.getInstance().getReference("Notifications"), Notification.class).get(0);
        assertEquals("publish", note.getAction());
        assertEquals(saved.getKey(), note.getKey_object());
        assertTrue(shown(main) instanceof SongtextOutputFragment);
    }

    @Test
    public void settingsKeepHiddenAndPrivateAndDeleteTheSongtext() throws Exception {
        String uid = signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        // The song text belongs to the signed-in user and is at 50 %, so it is in the write list.
        // sharing_state 0 and two sharing partners are the values the settings screen starts from.
        songtext("t1", "Our Song", "Ann", 50, "user_id", uid, "sharing_state", 0, "sharing_partners_count", 2);
        MainActivity main = launchMain();
        tapItem(songtexts(main, R.id.btn_feather), R.id.lv_songtextlist, 0);
        // From the input screen, the save button leads to the settings. The hidden radio button is
        // checked there because sharing_state is 0.
        click(shown(main).getView(), R.id.ib_save_songtext);
        View settings = shown(main).getView();
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_hidden)).isChecked());
        // Confirming while hidden keeps sharing_state 0 and opens the output screen.
        click(settings, R.id.btn_new_songtext);
        assertEquals(0, (int) read("Songtexts/t1", Songtext.class).getSharing_state());
        assertTrue(shown(main) instanceof SongtextOutputFragment);

        main.onBackPressed();
        idle();
        // The private option shows the password fields and the partners count read from the
        // record.
        click(shown(main).getView(), R.id.rb_private);
        settings = shown(main).getView();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.et_password_1).getVisibility());
        assertEquals(main.getString(R.string.partners_count) + " 2", text(settings, R.id.tv_partners_count).getText().toString());
        ((Spinner) settings.findViewById(R.id.sp_language)).setSelection(2);
        // Different passwords are refused with the password_match toast and nothing is saved.
        // Equal ones save sharing_state 500 and the chosen language 2.
        text(settings, R.id.et_password_1).setText("secret9");
        text(settings, R.id.et_password_2).setText("secret8");
        click(settings, R.id.btn_new_songtext);
        assertEquals(main.getString(R.string.password_match), ShadowToast.getTextOfLatestToast());
        text(settings, R.id.et_password_1).setText("secret9");
        text(settings, R.id.et_password_2).setText("secret9");
        click(settings, R.id.btn_new_songtext);
        Songtext saved = read("Songtexts/t1", Songtext.class);
        assertEquals(500, (int) saved.getSharing_state());
        assertEquals(2, (int) saved.getLanguage());

        main.onBackPressed();
        idle();
        // Deleting asks first. After yes() the record is gone and the song hub is shown.
        click(shown(main).getView(), R.id.btn_delete_songtext);
        yes();
        assertNull(read("Songtexts/t1", Songtext.class));
        assertTrue(shown(main) instanceof MainFragmentSong);
    }

    @Test
    public void songtextOutputShowsTheSongPlaysSharesAndLetsTheOwnerEditBackToThePageShown() throws Exception {
        String uid = annWithTwoFinishedSongtexts();
        // Built through a controller, not launchMain, so the share helper can pause and resume the
        // activity.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = app.get();
        // The sing list shows finished song texts. "Our Song" has the later default date, so it is
        // at position 0 ahead of "Old Song".
        tapItem(songtexts(main, R.id.btn_hand_with_feather), R.id.lv_songtextlist, 0);
        SongtextOutputFragment output = (SongtextOutputFragment) shown(main);
        View view = output.getView();
        assertEquals("Our Song", text(view, R.id.tv_songtext_title).getText().toString());
        // The credit line joins the script's author and the song text's author with " & ".
        assertEquals("Bob & Ann", text(view, R.id.tv_songtext_user_name_songtext_output).getText().toString());
        // The text follows song_structure i,v,r,v,r,b,o. Intro and outro appear as bare headings.
        // The first verse is verse 1, which is empty and so left out. The second is verse 2. The
        // refrain appears twice, and the bridge shows its "~~~" row.
        String song = "Intro\n\nRefrain:\n\n" + REFRAIN + "\nVerse 2:\n\n" + VERSE_2 + "\nRefrain:\n\n" + REFRAIN
                + "\nBridge:\n\n~~~\n\nOutro";
        assertEquals(song, text(view, R.id.tv_songtext).getText().toString());
        // The correct button capitalises the first letter of each line. A second press returns to
        // the exact original text.
        click(view, R.id.ib_correct_songtext);
        assertTrue(text(view, R.id.tv_songtext).getText().toString().contains("\nWe sing along the river in the light\n"));
        click(view, R.id.ib_correct_songtext);
        assertEquals(song, text(view, R.id.tv_songtext).getText().toString());

        click(view, R.id.ib_play);
        assertTrue(output.mp.isPlaying());
        later(10);
        // This seek bar counts milliseconds: after 10 s of looper time it is at least 9000, and
        // the karaoke view has scrolled down.
        assertTrue(((SeekBar) view.findViewById(R.id.sb_songtext_output)).getProgress() >= 9000);
        assertTrue(view.findViewById(R.id.sv_songtext_karaoke).getScrollY() > 0);
        click(view, R.id.ib_stop);
        assertFalse(output.mp.isPlaying());

        shareAndReturnTwice(app, view, R.id.ib_share_songtext);
        // Sharing and returning twice credits 30 collected points in all.
        assertEquals(30, (int) read("Users/" + uid, User.class).getPoints_collected());

        // The right arrow pages to the older "Old Song", which the signed-in user owns. Editing
        // opens the input screen, saving goes to the settings, and confirming returns to the
        // output on that same page, which is the last one, so the right arrow is hidden.
        click(view, R.id.iv_right);
        click(view, R.id.ib_edit_songtext);
        assertTrue(shown(main) instanceof SongtextInputFragment);
        click(shown(main).getView(), R.id.ib_save_songtext);
        click(shown(main).getView(), R.id.btn_new_songtext);
        assertEquals(View.INVISIBLE, shown(main).getView().findViewById(R.id.iv_right).getVisibility());
        click(shown(main).getView(), R.id.ib_share_songtext);
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void recordingIsRequestedOnceAndAnotherUsersRecordingIsStoredAndListed() throws Exception {
        String uid = signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        // The later date puts t1 first in the sing list. t2 has a real recording link, t1 has
        // none.
        songtext("t1", "Our Song", "Bob", 100, "date", "2024-04-02");
        songtext("t2", "Blue Sky", "Cid", 100, "smule_link", "https://sing.example/blue");
        MainActivity main = launchMain();
        tapItem(songtexts(main, R.id.btn_hand_with_feather), R.id.lv_songtextlist, 0);
        View view = shown(main).getView();
        click(view, R.id.ib_rec);
        // With no link, a confirmed recording request stores the requester's name and mail address
        // in smule_link and takes 500 collected points.
        yes();
        assertEquals(main.getString(R.string.request_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann ann@mail.example", read("Songtexts/t1", Songtext.class).getSmule_link());
        assertEquals(-500, (int) read("Users/" + uid, User.class).getPoints_collected());
        // A second request finds the stored text, only shows it in the song_already_requested
        // toast, and takes no more points.
        click(view, R.id.ib_rec);
        assertEquals(main.getString(R.string.song_already_requested) + " Ann ann@mail.example",
                ShadowToast.getTextOfLatestToast());
        assertEquals(-500, (int) read("Users/" + uid, User.class).getPoints_collected());

        // t2 has a link, so confirming opens that link and also starts the recording input popup
        // with the song text's key.
        click(view, R.id.iv_right);
        click(view, R.id.ib_rec);
        yes();
        // The started activities come back latest first: the browser on the link, then the popup.
        assertEquals("https://sing.example/blue", shadowOf(main).getNextStartedActivity().getDataString());
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals("t2", popup.getStringExtra("key_songtext"));
        // The popup is started from the captured intent so that it gets key_songtext t2.
        RecordingInputPopup input = Robolectric.buildActivity(RecordingInputPopup.class, popup).setup().get();
        idle();
        ((TextView) input.findViewById(R.id.et_recording_link)).setText("https://sing.example/mine");
        // Saving stores a Recording with the song text's title, category 2, the signed-in user's
        // id and the entered link, and finishes the popup.
        input.findViewById(R.id.btn_save_recording).performClick();
        idle();
        assertTrue(input.isFinishing());
        Recording recording = list(FirebaseDatabase.getInstance().getReference("Recordings"), Recording.class).get(0);
        assertEquals("Blue Sky", recording.getTitle());
        assertEquals(2, (int) recording.getCategory());
        assertEquals(uid, recording.getUser_id());
        assertEquals("https://sing.example/mine", recording.getLink());

        drawer(main, R.id.recording_select_fragment);
        // Tapping a recording opens its link; the list still holds just the one recording.
        tapItem(shown(main).getView(), R.id.lv_recordinglist, 0);
        assertEquals("Blue Sky", titles(shown(main).getView(), R.id.lv_recordinglist));
        assertEquals("https://sing.example/mine", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void songtextListsFilterAndOpenInputOrOutput() throws Exception {
        String uid = signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        // With two refrain rows filled out of 14, completion is 14. This is the only unfinished
        // song text of language 0, so it alone is in the write list. "Weg" is at 50 but in
        // language 1.
        songtext("a", "Open Road", "Bob", 14, "songparts", REFRAIN + "§null§null§null");
        songtext("b", "Weg", "Bob", 50, "language", 1);
        songtext("c", "Blue Sky", "Cid", 100, "smule_link", "https://sing.example/blue", "date", "2024-04-02");
        songtext("d", "Green Hill", "Bob", 100, "date", "2024-04-03");
        songtext("e", "Asked", "Cid", 100, "smule_link", "Dan dan@mail.example", "date", "2024-04-04");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = app.get();
        View list = songtexts(main, R.id.btn_feather);
        assertEquals("Open Road", titles(list, R.id.lv_songtextlist));
        tapItem(list, R.id.lv_songtextlist, 0);
        View input = shown(main).getView();
        int points = read("Users/" + uid, User.class).getPoints_collected();
        // Here the save button shares and leaves the app; after two returns the collected points
        // have risen by 30.
        shareAndReturnTwice(app, input, R.id.ib_save_songtext);
        assertEquals(points + 30, (int) read("Users/" + uid, User.class).getPoints_collected());
        // An edit made by someone else is written to the record while the screen is open. The next
        // line tap appends after that edit instead of overwriting it.
        db("Songtexts/a/songparts").setValue(REFRAIN + "a line by Bob\n§null§null§null");
        idle();
        click(input, 0);
        Songtext edited = read("Songtexts/a", Songtext.class);
        assertTrue(edited.getSongparts().startsWith(REFRAIN + "a line by Bob\nfirst line of Poem 0\n"));
        // Four filled rows of 14 = 28.5, saved as 28.
        assertEquals(28, (int) edited.getCompletion_state());

        list = songtexts(main, R.id.btn_hand_with_feather);
        // The sing list shows the finished song texts newest first. The recordable filter keeps
        // only the one whose smule_link is a link, not a request text.
        assertEquals("Asked, Green Hill, Blue Sky", titles(list, R.id.lv_songtextlist));
        click(list, R.id.cb_recordable);
        assertEquals("Blue Sky", titles(list, R.id.lv_songtextlist));
        click(list, R.id.cb_recordable);
        search(list, R.id.sv_songtext_title, "green");
        assertEquals("Green Hill", titles(list, R.id.lv_songtextlist));
        search(list, R.id.sv_songtext_title, "");
        // The creator search matches "CID" regardless of case. The second row is "Blue Sky", and
        // tapping it opens its output.
        search(list, R.id.sv_songtext_creator, "CID");
        assertEquals("Asked, Blue Sky", titles(list, R.id.lv_songtextlist));
        tapItem(list, R.id.lv_songtextlist, 1);
        assertEquals("Blue Sky", text(shown(main).getView(), R.id.tv_songtext_title).getText().toString());
    }

    @Test
    public void previewUsersAreAskedToJoin() throws Exception {
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        songtext("t1", "Our Song", "Bob", 100);
        // An anonymous sign-in makes the user a preview user.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        MainActivity main = launchMain();
        click(songtexts(main, R.id.btn_feather), R.id.btn_new_songtext);
        // A preview user's tap on a script stays on the script list and shows the
        // alert_question_join message.
        tapItem(shown(main).getView(), R.id.lv_scriptlist, 0);
        assertTrue(shown(main) instanceof ScriptSelectFragment);
        assertEquals(main.getString(R.string.alert_question_join), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tapItem(songtexts(main, R.id.btn_hand_with_feather), R.id.lv_songtextlist, 0);
        // Recording is not requested before confirming. Confirming the join question signs the
        // preview user out.
        click(shown(main).getView(), R.id.ib_rec);
        assertNull(read("Songtexts/t1", Songtext.class).getSmule_link());
        yes();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void scriptInputTapsBeforeTheTracksLoadOrAfterThePoemPickerOrLeavingWhileLoading() throws Exception {
        signIn("Ann");
        playback("pb1", "Sunny Groove", "a_sunny.mp3");
        MainActivity main = launchMain();
        drawer(main, R.id.script_input_fragment);
        // performClick and a single looper task: the script screen is shown, but the track records
        // have not yet arrived.
        shown(main).getView().findViewById(R.id.ib_love).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        ScriptInputFragment script = (ScriptInputFragment) shown(main);
        // Taps on the source and play before loading must do nothing; the source tap starts no
        // browser.
        script.getView().findViewById(R.id.tv_playback_source).performClick();
        script.getView().findViewById(R.id.ib_play).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Opening the poem picker and coming back must not lose the loaded track. The source tap
        // then opens the track's source_link, and play works.
        click(script.getView(), R.id.btn_new_songtext);
        main.onBackPressed();
        idle();
        View view = script.getView();
        assertEquals("Sunny Groove", text(view, R.id.tv_playback_source).getText().toString());
        click(view, R.id.tv_playback_source);
        assertEquals("https://music.example/a_sunny.mp3", shadowOf(main).getNextStartedActivity().getDataString());
        click(view, R.id.ib_play);
        assertTrue(script.mp.isPlaying());
        click(view, R.id.ib_stop);

        // Play followed straight away by back: the app returns to the category selection, and
        // nothing stays scheduled on the main looper.
        view.findViewById(R.id.ib_play).performClick();
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof CategorySelectFragment);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void scriptSelectStopsListeningWhileASongtextIsWritten() throws Exception {
        signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p4,p3,p2,p1,p0", "2024-03-01");
        MainActivity main = launchMain();
        drawer(main, R.id.main_fragment_song);
        click(shown(main).getView(), R.id.btn_feather);
        click(shown(main).getView(), R.id.btn_new_songtext);
        ScriptSelectFragment select = (ScriptSelectFragment) shown(main);
        // While the song-text input is shown, a new script written to the database must not reach
        // the script list's data.
        tapItem(select.getView(), R.id.lv_scriptlist, 0);
        script("s2", "Sun Song", "Cid", 0, 100, "p0,p1,p2,p3,p4", "2024-03-02");
        idle();
        assertEquals(1, select.list_unsorted.size());
        // Back on the list, both scripts are shown, newest first.
        main.onBackPressed();
        idle();
        assertEquals("Sun Song, Rain Song", titles(select.getView(), R.id.lv_scriptlist));
    }

    /** Shows fragment with args in the main content, as the app's screens open each other. */
    private static View open(MainActivity main, Fragment fragment, Bundle args) {
        // Arguments must be set before the transaction. idle() runs the commit, which is not run
        // at once, so the returned view exists.
        fragment.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, fragment).addToBackStack(null).commit();
        idle();
        return fragment.getView();
    }

    @Test
    public void outputOpenedWithoutModeSharesAndLetsGoOfItsLoopAndPlayerWhenLeft() throws Exception {
        signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        songtext("t1", "Our Song", "Bob", 100);
        MainActivity main = launchMain();
        Bundle args = new Bundle();
        // Only key_songtext is passed, with no mode, and sharing must still work.
        args.putString("key_songtext", "t1");
        SongtextOutputFragment output = new SongtextOutputFragment();
        click(open(main, output, args), R.id.ib_share_songtext);
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
        main.onBackPressed();
        idle();
        // Leaving the output screen clears its handler, removes its auth listeners and releases
        // its player.
        assertFalse(output.handler.hasMessagesOrCallbacks());
        assertEquals(0, listeners(FirebaseAuth.getInstance(), SongtextOutputFragment.class));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(output.mp).getState());
    }

    @Test
    public void aTwoLetterNameEditsTheVerseShownWhenTheSongHasNoRefrain() throws Exception {
        // The signed-in name has only two letters.
        signIn("Al");
        songMaterial();
        // Zero refrain bars: the track has no refrain, so the input screen starts on verse 1 and
        // shows its existing line.
        db("Playbacks/pb1/songparts_bars").setValue("0,4,4,2");
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        songtext("a", "Open Road", "Bob", 14, "songparts", "null§a line by Bob\n§null§null");
        MainActivity main = launchMain();
        tapItem(songtexts(main, R.id.btn_feather), R.id.lv_songtextlist, 0);
        View input = shown(main).getView();
        assertEquals("a line by Bob\n", text(input, R.id.tv_songpart).getText().toString());
        // The poem's first line is appended to verse 1; the empty refrain stays "null".
        click(input, 0);
        assertEquals("null§a line by Bob\nfirst line of Poem 0\n§null§null", read("Songtexts/a", Songtext.class).getSongparts());
    }

    @Test
    public void pagingFromTheBridgeToAScriptWithFewerPartsStartsAtItsFirstPart() throws Exception {
        signIn("Ann");
        songMaterial();
        playback("pb2", "Night Drive", "b_night.mp3");
        // pb2 has three parts (refrain, verse 1, bridge). s1 uses it, while s2 keeps pb1's four
        // parts.
        db("Playbacks/pb2/songparts_bars").setValue("4,4,2");
        db("Playbacks/pb2/songparts_start").setValue("12000,4000,36000");
        script("s1", "Rain Song", "Bob", 0, 100, "p4,p3,p2,p1,p0", "2024-03-01");
        db("Scripts/s1/key_playback").setValue("pb2");
        script("s2", "Sun Song", "Cid", 0, 100, "p0,p1,p2,p3,p4", "2024-03-02");
        MainActivity main = launchMain();
        click(songtexts(main, R.id.btn_feather), R.id.btn_new_songtext);
        // Position 0 is the newer s2. Its bridge is selected as part 3, then the right arrow pages
        // to s1.
        tapItem(shown(main).getView(), R.id.lv_scriptlist, 0);
        View input = shown(main).getView();
        Spinner parts = input.findViewById(R.id.sp_songpart);
        parts.setSelection(3);
        later(1);
        click(input, R.id.iv_right);
        assertEquals("Poem 4", text(input, 1000).getText().toString());
        // s1's spinner has only three parts, so it starts again at its first part instead of
        // keeping index 3.
        assertEquals(0, parts.getSelectedItemPosition());
        assertEquals(3, parts.getCount());
    }

    @Test
    public void settingsChangedOnAPageOfTheListGoBackToThatPage() throws Exception {
        annWithTwoFinishedSongtexts();
        MainActivity main = launchMain();
        tapItem(songtexts(main, R.id.btn_hand_with_feather), R.id.lv_songtextlist, 0);
        // Right to the older page, edit, save to the settings, choose hidden and confirm. The
        // output must come back on that same page.
        for (int id : new int[]{R.id.iv_right, R.id.ib_edit_songtext, R.id.ib_save_songtext, R.id.rb_hidden, R.id.btn_new_songtext}) {
            click(shown(main).getView(), id);
        }
        View output = shown(main).getView();
        assertEquals("Old Song", text(output, R.id.tv_songtext_title).getText().toString());
        // The left arrow is visible because "Old Song" is not the first page.
        assertEquals(View.VISIBLE, output.findViewById(R.id.iv_left).getVisibility());
    }

    @Test
    public void competitionListShowsTheFinishedSongtextsOfItsScript() throws Exception {
        // Both factories return an instance of their own class; the two arguments are not checked
        // further.
        assertEquals(SongtextSelectFragment.class, SongtextSelectFragment.newInstance("a", "b").getClass());
        assertEquals(SongtextSettingsFragment.class, SongtextSettingsFragment.newInstance("a", "b").getClass());
        signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        // Only "Green Hill" is finished and belongs to s1. "Half Way" is at 50, and "Other Road"
        // belongs to s2.
        songtext("d", "Green Hill", "Bob", 100);
        songtext("b", "Half Way", "Bob", 50);
        songtext("x", "Other Road", "Cid", 100, "key_script", "s2");
        MainActivity main = launchMain();
        Bundle args = new Bundle();
        // In competition_finished mode the list shows only finished song texts of the given
        // script.
        args.putString("mode", "competition_finished");
        args.putString("key_script", "s1");
        assertEquals("Green Hill", titles(open(main, new SongtextSelectFragment(), args), R.id.lv_songtextlist));
    }

    /** The listeners of owner's inner classes held by the stand-in's list (database registrations or auth listeners). */
    static int listenersOf(Class<?> owner) throws Exception {
        // Sums the inner-class listeners of owner registered with the database and with auth.
        return listeners(FirebaseDatabase.getInstance(), owner) + listeners(FirebaseAuth.getInstance(), owner);
    }

    @Test
    public void songtextInputLeftAfterAPauseLetsGoOfItsListenersLoopAndPlayer() throws Exception {
        signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        songtext("a", "Open Road", "Bob", 14, "songparts", REFRAIN + "§null§null§null");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = app.get();
        tapItem(songtexts(main, R.id.btn_feather), R.id.lv_songtextlist, 0);
        SongtextInputFragment input = (SongtextInputFragment) shown(main);
        // One line tap before pausing, so the screen has written its edit.
        click(input.getView(), 0);
        app.pause();
        idle();
        // The script's and the song text's listeners go at the pause; the poem's, the track's, the user's and auth's stay.
        assertEquals(4, listenersOf(SongtextInputFragment.class));
        // After a resume and back, the input screen holds no listeners, no pending handler work,
        // and a player in the END state.
        app.resume();
        idle();
        main.onBackPressed();
        idle();
        assertEquals(0, listenersOf(SongtextInputFragment.class));
        assertFalse(input.handler.hasMessagesOrCallbacks());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(input.mp).getState());
    }

    @Test
    public void songtextListAndInputOpenedWithoutModeWork() throws Exception {
        signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        MainActivity main = launchMain();
        // The list opened with an empty bundle, no mode at all, must still show.
        open(main, new SongtextSelectFragment(), new Bundle());
        Bundle args = new Bundle();
        args.putString("key_script", "s1");
        // With only key_script, the input screen can still write and save, and then leads on to
        // the settings.
        writeAndSave(open(main, new SongtextInputFragment(), args));
        assertTrue(shown(main) instanceof SongtextSettingsFragment);
    }

    /** Writes a song text long enough to be saved (three lines of the refrain, two of verse 1) and saves it. */
    /** Ann signed in, with two finished song texts of hers: "Our Song" and the older "Old Song". */
    private String annWithTwoFinishedSongtexts() throws Exception {
        String uid = signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        songtext("t1", "Our Song", "Ann", 100, "user_id", uid);
        songtext("t0", "Old Song", "Ann", 100, "user_id", uid, "date", "2024-03-31");
        return uid;
    }

    /**
     * Three lines into the refrain, then -1 switches the spinner to verse 1 and waits a second so
     * its callback runs, then two lines into verse 1. Five rows is enough to pass the save checks.
     */
    private static void writeAndSave(View view) {
        text(view, R.id.et_songtext_title).setText("our song");
        for (int line : new int[]{0, 1, 2, -1, 0, 1}) {
            if (line < 0) {
                ((Spinner) view.findViewById(R.id.sp_songpart)).setSelection(1);
                later(1);
            } else {
                click(view, line);
            }
        }
        click(view, R.id.ib_save_songtext);
    }

    @Test
    public void aCompetitionSongtextJoinsTheParticipantsTheScriptHas() throws Exception {
        String uid = signIn("Ann");
        songMaterial();
        script("s1", "Rain Song", "Bob", 0, 100, "p0,p1,p2,p3,p4", "2024-03-01");
        // The script already has one participant; saving a competition song text appends the
        // signed-in user's id after a comma and raises the count to 2.
        db("Scripts/s1/participants").setValue("uid-Cid");
        db("Scripts/s1/participants_count").setValue(1);
        MainActivity main = launchMain();
        Bundle args = new Bundle();
        args.putString("key_script", "s1");
        args.putString("mode", "competition");
        writeAndSave(open(main, new SongtextInputFragment(), args));
        assertEquals("uid-Cid," + uid, read("Scripts/s1", Script.class).getParticipants());
        assertEquals(Integer.valueOf(2), read("Scripts/s1", Script.class).getParticipants_count());
    }
}
