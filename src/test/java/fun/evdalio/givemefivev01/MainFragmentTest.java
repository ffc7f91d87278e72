/*
 * Robolectric tests for the home screen and its poem and song hubs, driven through a real
 * MainActivity over a Firebase database that each test fills first. Records are pushed with add,
 * which takes a fresh push key and writes the given fields under it, and text reads a TextView out
 * of a fragment's view. Each test signs in, seeds data and launches. It then clicks, goes back or
 * pauses and resumes, calling idle after each step so listeners settle before the asserts. The
 * checks cover the online counter, the points written on pause, which screen and arguments each
 * button opens, and that hubs drop their listeners once gone.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;



@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /** Pushes a record of the given keys and values under path; returns its key. */
    static String add(String path, Object... keysAndValues) {
        // The key comes from push() before anything is written, so put can store every field at
        // path/key in one step, and the caller can reuse the key to update that same record.
        String key = db(path).push().getKey();
        put(path + "/" + key, keysAndValues);
        return key;
    }

    /**
     * Reads the current text of the TextView with this id; it needs the fragment's view to exist,
     * so it works only while that view is alive or has been kept.
     */
    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsMessageAndOnlineCountAndOpensItsScreens() {
        signIn("Anna");
        Adminpanel panel = new Adminpanel();
        panel.setVersion_latest("3.4");
        panel.setMessage_main_en("Hello writers");
        panel.setMessage_main_de("Hallo");
        panel.setMessage_main_es("Hola");
        // The admin panel supplies the main message; the English text is the one expected on
        // screen below.
        FirebaseDatabase.getInstance().getReference("Adminpanels").push().setValue(panel);
        String bob = add("Users", "user_name", "Bob", "status", "online");
        // Writes the push key back as the user_id field, so the record's id matches its path.
        MainActivityTest.put("Users/" + bob, "user_id", bob);
        add("Users", "user_id", "c", "user_name", "Cleo", "status", "offline");
        MainActivity activity = launchMain();
        Fragment home = shown(activity);
        assertEquals("Hello writers", text(home, R.id.tv_message_main));
        // Only one added record is online, yet 2 are expected, so the signed-in user counts as
        // well; in the song test the anonymous sign-in with one online record gives 1.
        assertEquals("2 online", text(home, R.id.tv_online));
        // changes of the users recount them, each once
        MainActivityTest.put("Users/" + bob, "city", "Rome");
        idle();
        MainActivityTest.put("Users/" + bob, "city", "Oslo");
        idle();
        add("Users", "user_id", "d", "user_name", "Dora", "status", "online");
        idle();
        // Two edits to a user who is already online must not add to the count; only the new online
        // record raises it from 2 to 3.
        assertEquals("3 online", text(home, R.id.tv_online));

        // Each screen button is checked by the class shown, then back returns to home so the next
        // click finds home's view again.
        click(home.getView(), R.id.btn_hand_with_feather);
        assertEquals(MainFragmentPoem.class, shown(activity).getClass());
        activity.onBackPressed();
        idle();
        click(home.getView(), R.id.btn_hand_with_microphone);
        assertEquals(MainFragmentSong.class, shown(activity).getClass());
        activity.onBackPressed();
        idle();
        click(home.getView(), R.id.tv_online);
        assertEquals(UserSelectFragment.class, shown(activity).getClass());
        // The online counter opens the user list restricted to online users.
        assertTrue(shown(activity).getArguments().getBoolean("online_only"));
        activity.onBackPressed();
        idle();
        // The three link views each start an ACTION_VIEW intent; getNextStartedActivity takes one
        // intent per call, so each iteration checks its own.
        for (int link : new int[]{R.id.btn_give_me_five_fun, R.id.iv_youtube, R.id.iv_instagram}) {
            click(home.getView(), link);
            assertEquals("android.intent.action.VIEW", shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    /**
     * points_total is expected to be calculated plus 25 because the test using this seeds
     * points_collected with 25; liberty, nature and hope stay at 1, while love and faith change as
     * records of categories 1 and 5 are added.
     */
    static void assertPoints(String uid, int calculated, int love, int faith) {
        User user = read("Users/" + uid, User.class);
        assertEquals(calculated, (int) user.getPoints_calculated());
        assertEquals(calculated + 25, (int) read("Users/" + uid + "/points_total", Integer.class));
        assertEquals(love, (int) user.getCount_love());
        assertEquals(1, (int) user.getCount_liberty());
        assertEquals(1, (int) user.getCount_nature());
        assertEquals(1, (int) user.getCount_hope());
        assertEquals(faith, (int) user.getCount_faith());
    }

    @Test
    public void pauseWritesTheSamePointsHoweverOftenHomeComesAndGoes() {
        String uid = signIn("Anna");
        MainActivityTest.put("Users/" + uid, "points_collected", 25);
        // One own record in each category from 1 to 5, plus one storyboard where the user is only
        // a participant and one poem where the user is only an editor.
        add("Storyboards", "user_id", uid, "user_name", "Anna", "category", 1);
        add("Storyboards", "user_id", "b", "user_name", "Bob", "category", 2, "participants", uid);
        add("Poems", "user_id", uid, "category", 2);
        add("Poems", "user_id", "b", "category", 3, "editors", "b, " + uid);
        add("Scripts", "user_id", uid, "category", 3);
        add("Songtexts", "user_id", uid, "category", 4);
        add("Recordings", "user_id", uid, "category", 5);
        // Built with a controller rather than launchMain, so the test can pause and resume the
        // activity itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        // 100 + 5 own records of 50 + participant 30 + editor 20
        int points = 400;
        // Pausing triggers the points write checked next.
        controller.pause();
        idle();
        assertPoints(uid, points, 1, 1);
        // Three rounds of resume, a trip to the poem hub and back, a change to the user record and
        // a pause; the totals must stay at 400, so neither repeated visits nor user updates add
        // points twice.
        for (int round = 0; round < 3; round++) {
            controller.resume();
            idle();
            drawer(activity, R.id.main_fragment_poem);
            drawer(activity, R.id.main_fragment);
            MainActivityTest.put("Users/" + uid, "city", "Rome" + round);
            idle();
            controller.pause();
            idle();
            assertPoints(uid, points, 1, 1);
        }
        // records added while home is shown count once
        controller.resume();
        idle();
        // A category 1 storyboard and a category 5 script add two own records of 50, so 400
        // becomes 500, and the love and faith counts go from 1 to 2.
        add("Storyboards", "user_id", uid, "user_name", "Anna", "category", 1);
        add("Scripts", "user_id", uid, "category", 5);
        idle();
        controller.pause();
        idle();
        assertPoints(uid, points + 100, 2, 2);
    }

    /**
     * Opens a screen from a hub, checks its class and one argument, then goes back; assertSame
     * requires the same hub instance to be shown again, not a new one.
     */
    static void press(MainActivity activity, Fragment hub, int button, Class<?> screen, String key, Object value) {
        click(hub.getView(), button);
        assertEquals(screen, shown(activity).getClass());
        assertEquals(value, shown(activity).getArguments().get(key));
        activity.onBackPressed();
        idle();
        assertSame(hub, shown(activity));
    }

    @Test
    public void poemAndSongHubsOpenTheirScreensInTheirModes() {
        signIn("Anna");
        add("Users", "user_id", "b", "user_name", "Bob", "status", "online");
        MainActivity activity = launchMain();
        click(shown(activity).getView(), R.id.btn_hand_with_feather);
        Fragment poems = shown(activity);
        // The poem hub shows its own online count, matching home's.
        assertEquals("2 online", text(poems, R.id.tv_online));
        press(activity, poems, R.id.btn_hand, CategorySelectFragment.class, "mode", "hand");
        press(activity, poems, R.id.btn_feather, PoemSelectFragment.class, "mode", "feather");
        press(activity, poems, R.id.btn_hand_with_feather, PoemSelectFragment.class, "mode", "hand_with_feather");
        press(activity, poems, R.id.tv_online, UserSelectFragment.class, "online_only", true);

        drawer(activity, R.id.main_fragment_song);
        Fragment songs = shown(activity);
        assertEquals("2 online", text(songs, R.id.tv_online));
        // The song hub's hand button opens the category list flagged as a song instead of passing
        // a mode.
        press(activity, songs, R.id.btn_hand, CategorySelectFragment.class, "is_song", true);
        press(activity, songs, R.id.btn_feather, SongtextSelectFragment.class, "mode", "feather");
        press(activity, songs, R.id.btn_hand_with_feather, SongtextSelectFragment.class, "mode", "hand_with_feather");
    }

    @Test
    public void poemHubStopsCountingUsersWhenItsViewGoesAndHearsNoSignInOnceGone() {
        String anna = signIn("Anna");
        add("Users", "user_id", "b", "user_name", "Bob", "status", "online");
        MainActivity activity = launchMain();
        click(shown(activity).getView(), R.id.btn_hand_with_feather);
        MainFragmentPoem poems = (MainFragmentPoem) shown(activity);
        // The counter view is kept before leaving, so it can be read after the hub's view is gone;
        // it must stay at 2 when a third user comes online.
        TextView online = poems.getView().findViewById(R.id.tv_online);
        click(poems.getView(), R.id.btn_feather);
        add("Users", "user_id", "d", "user_name", "Dora", "status", "online");
        idle();
        assertEquals("2 online", online.getText().toString());
        activity.onBackPressed();
        idle();
        // Back on the hub, its new view counts again and shows 3.
        assertEquals("3 online", text(poems, R.id.tv_online));
        activity.onBackPressed();
        idle();
        // With the hub left, a new sign-in must not reach it: its user_id keeps the first user's
        // id.
        signIn("Carl");
        assertEquals(anna, poems.user_id);
    }

    @Test
    public void songHubCountsDownToNobodyOnlineAndLeavesNoListenersBehind() throws Exception {
        assertEquals(MainFragmentSong.class, MainFragmentSong.newInstance("a", "b").getClass());
        // Anonymous sign-in adds no online user, so the one online record gives 1.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        String bob = add("Users", "user_id", "b", "user_name", "Bob", "status", "online");
        MainActivity activity = launchMain();
        drawer(activity, R.id.main_fragment_song);
        Fragment songs = shown(activity);
        assertEquals("1 online", text(songs, R.id.tv_online));
        MainActivityTest.put("Users/" + bob, "status", "offline");
        idle();
        assertEquals("0 online", text(songs, R.id.tv_online));
        // Two visits, the second reopened from the drawer; after each back press, neither the
        // database nor auth may hold listeners tied to MainFragmentSong.
        for (int visit = 0; visit < 2; visit++) {
            if (visit > 0) drawer(activity, R.id.main_fragment_song);
            activity.onBackPressed();
            idle();
            assertEquals(0, listeners(FirebaseDatabase.getInstance(), MainFragmentSong.class));
            assertEquals(0, listeners(FirebaseAuth.getInstance(), MainFragmentSong.class));
        }
    }
}
