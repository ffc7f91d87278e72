/*
 * Robolectric tests for the notification list: its order, its language and text filters, what a
 * tapped row opens, and that leaving the list removes its database listeners. notify writes a
 * Notification under Notifications with a fixed sender and object name, so searches for those
 * names match every such row. openNotifications opens the list from the menu, and messages reads
 * the adapter's rows back as their message strings, in display order. tap, opens and toasts build
 * on messages to click a row by its text and check the screen or toast that follows, returning to
 * the list before the next check.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.MainFragmentTest.add;
import static fun.evdalio.givemefivev01.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationSelectFragmentTest {

    /**
     * Sender id, sender name and object name are fixed; only the content, date, target keys and
     * language vary. Passing null as language stores a notification without one.
     */
    static String notify(String message, String date, String object, String action, String keyObject, String keyObject2, Integer language) {
        Notification notification = new Notification();
        notification.setUser_name("Bob");
        notification.setUser_id("bob");
        notification.setUser_name_object("Cleo");
        notification.setMessage(message);
        notification.setDate(date);
        notification.setObject(object);
        notification.setAction(action);
        notification.setKey_object(keyObject);
        notification.setKey_object_2(keyObject2);
        notification.setLanguage(language);
        // The key is taken first and the value set at that child, so the returned key names the
        // stored record.
        String key = FirebaseDatabase.getInstance().getReference("Notifications").push().getKey();
        FirebaseDatabase.getInstance().getReference("Notifications").child(key).setValue(notification);
        return key;
    }

    static Fragment openNotifications(MainActivity activity) {
        // Opened through the options menu item rather than the drawer.
        shadowOf(activity).clickMenuItem(R.id.notification_select_fragment);
        idle();
        return shown(activity);
    }

    static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.lv_notificationlist);
    }

    static List<String> messages(Fragment fragment) {
        List<String> messages = new ArrayList<>();
        ListView list = list(fragment);
        // A list with no adapter yet yields an empty result instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            messages.add(((Notification) list.getAdapter().getItem(i)).getMessage());
        }
        return messages;
    }

    @Test
    public void notificationsNewestFirstFilteredByLanguageAndSearch() {
        signIn("Anna");
        notify("old", "2024-01-01", "user", "create", null, null, 0);
        // No language: the later checks show it under both language 0 and language 1.
        notify("new", "2024-03-01", "user", "create", null, null, null);
        notify("german", "2024-02-01", "user", "create", null, null, 1);
        Notification nameless = new Notification();
        nameless.setMessage("nameless");
        nameless.setDate("2024-04-01");
        // Only a message and a date, no sender; it must never be listed, even though its date is
        // the latest.
        FirebaseDatabase.getInstance().getReference("Notifications").push().setValue(nameless);
        MainActivity activity = launchMain();
        Fragment notifications = openNotifications(activity);
        // Later dates come first, the language-1 row is filtered out under the default selection,
        // and the nameless one is absent.
        assertEquals(List.of("new", "old"), messages(notifications));

        ((Spinner) notifications.getView().findViewById(R.id.sp_language_short_keywords)).setSelection(1);
        idle();
        // Language position 1 shows the language-1 row plus the one without language, still newest
        // first.
        assertEquals(List.of("new", "german"), messages(notifications));
        SearchView search = notifications.getView().findViewById(R.id.sv_title);
        // An upper-case query matches the sender name, so search ignores case; the next query
        // matches the object name instead.
        search.setQuery("BO", false);
        idle();
        assertEquals(List.of("new", "german"), messages(notifications));
        search.setQuery("cle", false);
        idle();
        assertEquals(List.of("new", "german"), messages(notifications));
        search.setQuery("zed", false);
        idle();
        // A query matching no sender or object name empties the list.
        assertEquals(List.of(), messages(notifications));
    }

    /** Taps the notification with this message and returns the screen shown then. */
    static Fragment tap(MainActivity activity, String message) {
        Fragment notifications = shown(activity);
        List<String> messages = messages(notifications);
        // Clicks the row at the index where messages found the text, so callers need not know the
        // display order; the view passed is null and the id 0.
        list(notifications).performItemClick(null, messages.indexOf(message), 0);
        idle();
        return shown(activity);
    }

    static void opens(MainActivity activity, String message, Class<?> screen, String key, Object value) {
        Fragment fragment = tap(activity, message);
        // The message doubles as the assertion message, so a failed check names the notification
        // it was about.
        assertEquals(message, screen, fragment.getClass());
        assertEquals(message, value, fragment.getArguments().get(key));
        activity.onBackPressed();
        idle();
        // Back must return to the list so the next tap can read it.
        assertEquals(NotificationSelectFragment.class, shown(activity).getClass());
    }

    static void toasts(MainActivity activity, String message, int text) {
        // A row that opens nothing leaves the list shown and raises a toast with the given string.
        assertEquals(message, NotificationSelectFragment.class, tap(activity, message).getClass());
        assertEquals(message, activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOpensWhatTheNotificationIsAbout() {
        String uid = signIn("Anna");
        // One word set, three poems and three songtexts, each trio holding a draft (completion
        // 50), a finished public one (100, sharing 1000) and a finished hidden one (sharing 0),
        // plus a script that uses the draft and the finished poem.
        String storyboard = add("Storyboards", "user_id", "bob", "user_name", "Bob", "keywords", "sun, sea, sand, sky, salt",
                "category", 1, "language", 0, "completion_state", 0, "sharing_state", 1000, "competition_state", 0);
        String draft = add("Poems", "key_storyboard", storyboard, "user_id", "bob", "user_name", "Bob", "title", "Draft",
                "poem", "sun", "category", 1, "language", 0, "completion_state", 50, "sharing_state", 1000);
        String done = add("Poems", "key_storyboard", storyboard, "user_id", "bob", "user_name", "Bob", "title", "Done",
                "poem", "sea", "category", 1, "language", 0, "completion_state", 100, "sharing_state", 1000);
        String hidden = add("Poems", "key_storyboard", storyboard, "user_id", "bob", "user_name", "Bob", "title", "Hidden",
                "poem", "sky", "category", 1, "language", 0, "completion_state", 100, "sharing_state", 0);
        String script = add("Scripts", "user_id", "bob", "user_name", "Bob", "title", "Tune", "category", 2, "language", 0,
                "selected_poems", draft + "," + done, "key_playback", "none");
        String songDraft = add("Songtexts", "key_script", script, "user_id", "bob", "user_name", "Bob", "title", "Verse",
                "category", 2, "language", 0, "completion_state", 50, "sharing_state", 1000);
        String songDone = add("Songtexts", "key_script", script, "user_id", "bob", "user_name", "Bob", "title", "Chorus", "songparts", "la§la",
                "category", 2, "language", 0, "completion_state", 100, "sharing_state", 1000);
        String songHidden = add("Songtexts", "key_script", script, "user_id", "bob", "user_name", "Bob", "title", "Gone",
                "category", 2, "language", 0, "completion_state", 100, "sharing_state", 0);
        // A Users record whose user_id is bob, the sender id every notification here carries.
        MainFragmentTest.add("Users", "user_id", "bob", "user_name", "Bob");
        // Dates rise by one per notification, so the list shows them in reverse; tap finds rows by
        // message, so the order does not matter.
        notify("words", "2024-01-01", "storyboard", "create", storyboard, null, 0);
        notify("poem draft", "2024-01-02", "poem", "edit", draft, storyboard, 0);
        notify("poem done", "2024-01-03", "poem", "publish", done, storyboard, 0);
        notify("poem hidden", "2024-01-04", "poem", "complete", hidden, storyboard, 0);
        notify("feather", "2024-01-05", "poem", "receive_golden_feather", done, storyboard, 0);
        notify("rate", "2024-01-06", "competition", "start_rate", storyboard, null, 0);
        notify("competition", "2024-01-07", "competition", "create", storyboard, null, 0);
        notify("script", "2024-01-08", "script", "create", script, null, 0);
        notify("song draft", "2024-01-09", "songtext", "edit", songDraft, script, 0);
        notify("song done", "2024-01-10", "songtext", "complete", songDone, script, 0);
        notify("song hidden", "2024-01-11", "songtext", "publish", songHidden, script, 0);
        notify("user", "2024-01-12", "user", "create", null, null, 0);
        notify("playback", "2024-01-13", "playback", "create", null, null, 0);
        notify("other", "2024-01-14", "storyboard", "delete", storyboard, null, 0);
        MainActivity activity = launchMain();
        openNotifications(activity);

        // Drafts reopen for input, finished public items open for reading, and hidden ones only
        // toast; a word set's creation opens poem input on it, and a script's creation opens
        // songtext input for it.
        opens(activity, "words", PoemInputFragment.class, "key_storyboard", storyboard);
        opens(activity, "poem draft", PoemInputFragment.class, "key_poem", draft);
        opens(activity, "poem done", PoemOutputFragment.class, "key_poem", done);
        toasts(activity, "poem hidden", R.string.poem_not_published_anymore);
        // A golden-feather notice opens the poem for competition rating; start_rate lists that
        // word set's poems, and a competition creation opens the keyword list in competition mode.
        opens(activity, "feather", PoemOutputFragment.class, "mode", "competition_rating");
        opens(activity, "rate", PoemSelectFragment.class, "key_storyboard", storyboard);
        opens(activity, "competition", KeywordsSelectFragment.class, "mode", "competition");
        opens(activity, "script", SongtextInputFragment.class, "key_script", script);
        opens(activity, "song draft", SongtextInputFragment.class, "key_songtext", songDraft);
        opens(activity, "song done", SongtextOutputFragment.class, "key_songtext", songDone);
        toasts(activity, "song hidden", R.string.songtext_not_published_anymore);
        // User and playback notices open the sender's profile and the song category list; a
        // storyboard delete has no screen to open.
        opens(activity, "user", UserProfileFragment.class, "user_id", "bob");
        opens(activity, "playback", CategorySelectFragment.class, "is_song", true);
        toasts(activity, "other", R.string.cannot_open_this_item);
    }

    @Test
    public void aSearchWithoutMatchesEmptiesTheRowsAndLeavingStopsTheList() throws Exception {
        signIn("Anna");
        notify("old", "2024-01-01", "user", "create", null, null, 0);
        MainActivity activity = launchMain();
        Fragment notifications = openNotifications(activity);
        // One row before searching; after a query with no match, getCount drops to 0.
        assertEquals(1, list(notifications).getCount());
        ((SearchView) notifications.getView().findViewById(R.id.sv_title)).setQuery("zed", false);
        idle();
        assertEquals(0, list(notifications).getCount());
        // Leaving for home must remove every database listener of NotificationSelectFragment.
        drawer(activity, R.id.main_fragment);
        assertEquals(0, listeners(FirebaseDatabase.getInstance(), NotificationSelectFragment.class));
    }
}
