/*
 * Robolectric tests of MainActivity covering the drawer header and the user's online status across
 * lifecycle changes. They also cover the options menu, the join prompt for anonymous preview
 * users, share and logout, and back handling. Further tests check the screen and arguments each
 * drawer item opens, the number of database listeners kept across restarts, and
 * CommonFunctions.roundToNDigits. Small helpers write single database children, seed an Adminpanel
 * record and read the header text; everything else comes from TestSupport.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Writes one child through updateChildren, so the node's other fields stay, and a null value
     * removes that child.
     */
    static void put(String path, String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        FirebaseDatabase.getInstance().getReference(path).updateChildren(map);
    }

    static void adminpanel() {
        // Pushes an Adminpanel record whose invite text the share test expects in the share
        // intent.
        Adminpanel panel = new Adminpanel();
        panel.setVersion_latest("3.4");
        panel.setMessage_invite_en("Come and write");
        FirebaseDatabase.getInstance().getReference("Adminpanels").push().setValue(panel);
    }

    static String header(MainActivity activity) {
        // Reads the name text view of the first navigation header, where the points line appears.
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_nav_header_main_name)).getText().toString();
    }

    @Test
    public void headerShowsPointsAndStatusFollowsStartAndStop() {
        String uid = signIn("Anna");
        // With no collected points the header reads 100 points, so the shown total is 100 plus the
        // collected points.
        put("Users/" + uid, "points_collected", null);
        put("Users/" + uid, "admin", true);
        // Built directly instead of through launchMain, so the test can drive pause, stop, start
        // and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        assertEquals("100 points", header(activity));
        assertEquals("online", read("Users/" + uid + "/status", String.class));

        // Changed while running; the header is checked for 125 = 100 + 25 only after the stop and
        // start below.
        put("Users/" + uid, "points_collected", 25);
        // Stopping sets the status to offline, and starting and resuming set it back to online.
        controller.pause().stop();
        idle();
        assertEquals("offline", read("Users/" + uid + "/status", String.class));
        controller.start().resume();
        idle();
        assertEquals("125 points", header(activity));
        assertEquals("online", read("Users/" + uid + "/status", String.class));
    }

    @Test
    public void optionsOpenNotificationsAndTheTutorialOfTheShownScreen() {
        String uid = signIn("Anna");
        // This admin flag is what the notifications screen later receives as is_admin.
        put("Users/" + uid, "admin", true);
        MainActivity activity = launchMain();
        // The tutorial link depends on the shown screen: the home screen gives one video and the
        // notifications screen another.
        shadowOf(activity).clickMenuItem(R.id.tutorial_video);
        assertEquals("https://youtu.be/khW7Fbp5LW4", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.notification_select_fragment);
        idle();
        Fragment notifications = shown(activity);
        assertEquals(NotificationSelectFragment.class, notifications.getClass());
        assertEquals(uid, notifications.getArguments().getString("user_id"));
        assertTrue(notifications.getArguments().getBoolean("is_admin"));
        shadowOf(activity).clickMenuItem(R.id.tutorial_video);
        assertEquals("https://youtu.be/BlMMF9ektHw", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void previewUserIsOfferedToJoinAndJoinSignsOut() {
        // An anonymous account stands for a preview user, whose header shows 0 points.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        MainActivity activity = launchMain();
        assertEquals("0 points", header(activity));
        // Opening the profile keeps the home screen and shows the join question instead.
        drawer(activity, R.id.user_profile_fragment);
        assertEquals(MainFragment.class, shown(activity).getClass());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_question_join), shadowOf(dialog).getMessage().toString());
        // Accepting signs out and starts LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheInviteAndLogoutStaysOnLogin() {
        String uid = signIn("Anna");
        adminpanel();
        MainActivity activity = launchMain();
        // Share starts an ACTION_SEND intent carrying the invite text from the Adminpanel record.
        drawer(activity, R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Come and write", share.getStringExtra(Intent.EXTRA_TEXT));

        // Logout signs out, marks the user offline and starts LoginActivity with forwarding_login
        // set to no.
        drawer(activity, R.id.logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("offline", read("Users/" + uid + "/status", String.class));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("no", login.getStringExtra("forwarding_login"));
        // Started with that intent, LoginActivity starts nothing further, so the user stays on
        // login.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        idle();
        assertNull(shadowOf(loginActivity).getNextStartedActivity());
    }

    @Test
    public void backClosesTheDrawerPopsAScreenAndFinishesAtHome() {
        signIn("Anna");
        MainActivity activity = launchMain();
        drawer(activity, R.id.main_fragment_poem);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // A one-element array, so the anonymous listener can write the flag.
        final boolean[] closing = new boolean[1];
        // Records whether the last drawer state change was to settling, meaning an animated close
        // began.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                closing[0] = newState == DrawerLayout.STATE_SETTLING;
            }
        });
        // With the drawer open, back only starts closing it, and the poem screen stays.
        activity.onBackPressed();
        idle();
        assertTrue(closing[0]);
        assertEquals(MainFragmentPoem.class, shown(activity).getClass());
        // Closed without animation, so the next back goes to the screen stack.
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idle();
        assertEquals(MainFragment.class, shown(activity).getClass());
        assertFalse(activity.isFinishing());
        // At home, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens a drawer item and checks the screen class, that its view exists, and the value of one
     * argument.
     */
    static Fragment open(MainActivity activity, int item, Class<?> screen, String key, Object value) {
        drawer(activity, item);
        Fragment fragment = shown(activity);
        assertEquals(screen, fragment.getClass());
        assertNotNull(fragment.getView());
        assertEquals(value, fragment.getArguments().get(key));
        return fragment;
    }

    @Test
    public void drawerItemsOpenTheirScreensInAnyOrder() {
        String uid = signIn("Anna");
        MainActivity activity = launchMain();
        open(activity, R.id.main_fragment, MainFragment.class, "user_id", uid);
        open(activity, R.id.main_fragment_poem, MainFragmentPoem.class, "user_id", uid);
        // Word input and script input share CategorySelectFragment and differ only in arguments:
        // mode hand versus is_song true.
        open(activity, R.id.keywords_input_fragment, CategorySelectFragment.class, "mode", "hand");
        open(activity, R.id.script_input_fragment, CategorySelectFragment.class, "is_song", true);
        open(activity, R.id.poem_select_fragment_feather, PoemSelectFragment.class, "mode", "feather");
        // Opening the same item twice in a row must still give the same screen and argument.
        open(activity, R.id.poem_select_fragment_feather, PoemSelectFragment.class, "mode", "feather");
        open(activity, R.id.poem_select_fragment_hand_with_feather, PoemSelectFragment.class, "mode", "hand_with_feather");
        open(activity, R.id.keywords_select_fragment_competition, KeywordsSelectFragment.class, "mode", "competition");
        open(activity, R.id.main_fragment_song, MainFragmentSong.class, "is_song", true);
        open(activity, R.id.songtext_select_fragment_feather, SongtextSelectFragment.class, "mode", "feather");
        open(activity, R.id.songtext_select_fragment_hand_with_feather, SongtextSelectFragment.class, "mode", "hand_with_feather");
        open(activity, R.id.recording_select_fragment, RecordingSelectFragment.class, "user_name", "Anna");
        open(activity, R.id.user_select_fragment, UserSelectFragment.class, "user_id", uid);
        open(activity, R.id.user_select_fragment, UserSelectFragment.class, "user_id", uid);
        // The profile screen is checked by class only.
        drawer(activity, R.id.user_profile_fragment);
        assertEquals(UserProfileFragment.class, shown(activity).getClass());
        open(activity, R.id.main_fragment, MainFragment.class, "user_id", uid);
        // the category choice opened last for songs goes on to script input, for words to word input
        Fragment category = open(activity, R.id.script_input_fragment, CategorySelectFragment.class, "is_song", true);
        click(category.getView(), R.id.ib_love);
        assertEquals(ScriptInputFragment.class, shown(activity).getClass());
        category = open(activity, R.id.keywords_input_fragment, CategorySelectFragment.class, "mode", "hand");
        click(category.getView(), R.id.ib_love);
        assertEquals(KeywordsInputFragment.class, shown(activity).getClass());
    }

    @Test
    public void drawerMovesAndRestartsKeepOneHeaderAndOneVersionListener() throws Exception {
        signIn("Anna");
        adminpanel();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        DrawerLayout drawer = controller.get().findViewById(R.id.drawer_layout);
        // Two rounds of drawer open and close, each followed by stop and restart, must not pile up
        // listeners.
        for (int round = 0; round < 2; round++) {
            drawer.openDrawer(GravityCompat.START);
            drawer.closeDrawer(GravityCompat.START, false);
            idle();
            // While running, MainActivity holds two database listeners as counted by
            // TestSupport.listeners.
            assertEquals(2, listeners(FirebaseDatabase.getInstance(), MainActivity.class));
            controller.pause().stop();
            idle();
            // Stopping removes all of them.
            assertEquals(0, listeners(FirebaseDatabase.getInstance(), MainActivity.class));
            controller.restart().resume();
            idle();
        }
        // After the second restart the count is back to two, not four.
        assertEquals(2, listeners(FirebaseDatabase.getInstance(), MainActivity.class));
    }

    @Test
    public void roundToNDigitsKeepsThatManyDecimals() {
        // 3.14159 to three decimals rounds up at the fourth digit, 5, to give 3.142. The delta of
        // 0.0 demands the exact double.
        assertEquals(3.142, CommonFunctions.roundToNDigits(3.14159, 3), 0.0);
        assertEquals(3.1, CommonFunctions.roundToNDigits(3.14159, 1), 0.0);
    }
}
