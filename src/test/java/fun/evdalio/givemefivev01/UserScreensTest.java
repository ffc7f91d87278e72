/*
 * Robolectric tests for the user list and user profile screens, run against the in-memory Firebase
 * classes. Each test signs a user in, seeds Users records with put and add, launches MainActivity
 * and moves between screens through the drawer. It then checks the shown fragment's views, the
 * stored record or how many listeners remain. names and type read and fill views of whatever
 * fragment they are given.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.MainActivityTest.put;
import static fun.evdalio.givemefivev01.MainFragmentTest.add;
import static fun.evdalio.givemefivev01.MainFragmentTest.text;
import static fun.evdalio.givemefivev01.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * Gives the user_name of each row of lv_notificationlist from top to bottom, so assertions can
     * compare the order on screen. Every adapter item must be a User or the cast fails. While no
     * adapter is set, the check in the loop condition gives an empty list.
     */
    static List<String> names(Fragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.lv_notificationlist);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((User) list.getAdapter().getItem(i)).getUser_name());
        }
        return names;
    }

    static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    @Test
    public void userListSortsByPointsFiltersAndOpensAProfile() {
        String anna = signIn("Anna");
        put("Users/" + anna, "points_total", 100);
        // Bob's user_id is written in a second step because the key that add generates is only
        // known once it returns.
        String bob = add("Users", "user_name", "Bob", "name", "Robert", "status", "online", "points_total", 300);
        put("Users/" + bob, "user_id", bob);
        add("Users", "user_id", "c", "user_name", "Cleo", "status", "offline", "points_total", 50);
        add("Users", "user_id", "n", "status", "online", "points_total", 500);
        add("Users", "user_id", "x", "user_name", "X", "status", "online", "points_total", 400);
        MainActivity activity = launchMain();
        drawer(activity, R.id.user_select_fragment);
        Fragment users = shown(activity);
        // By points the records run n 500, X 400, Bob 300, Anna 100, Cleo 50. Only Bob, Anna and
        // Cleo are expected, so the screen leaves out n, which has no user_name, and X, and keeps
        // the rest in descending order.
        assertEquals(List.of("Bob", "Anna", "Cleo"), names(users));

        click(users.getView(), R.id.cb_now_online);
        // Checking cb_now_online drops Cleo, the one offline record. Anna, whose status this test
        // never sets, stays.
        assertEquals(List.of("Bob", "Anna"), names(users));
        ((CheckBox) users.getView().findViewById(R.id.cb_now_online)).setChecked(false);
        ((SearchView) users.getView().findViewById(R.id.sv_title)).setQuery("ROB", false);
        idle();
        // 'ROB' is not part of the user name Bob, so this match can only come from his name
        // Robert, compared without regard to case.
        assertEquals(List.of("Bob"), names(users));
        ((SearchView) users.getView().findViewById(R.id.sv_title)).setQuery("cle", false);
        idle();
        // 'cle' finds Cleo although she is offline, because the online box was unchecked before
        // the search.
        assertEquals(List.of("Cleo"), names(users));
        ((SearchView) users.getView().findViewById(R.id.sv_title)).setQuery("", false);
        // Clearing the query brings back the full list, so position 0 below is Bob, the user with
        // the most points.
        idle();

        ListView list = users.getView().findViewById(R.id.lv_notificationlist);
        list.performItemClick(null, 0, 0);
        idle();
        Fragment profile = shown(activity);
        assertEquals(UserProfileFragment.class, profile.getClass());
        assertEquals("Bob", text(profile, R.id.et_user_name));
        assertEquals("Robert", text(profile, R.id.et_name));
        // Another user's profile opens read-only: the name cannot be focused, the language box is
        // disabled and the e-mail field is hidden.
        assertFalse(profile.getView().findViewById(R.id.et_name).isFocusableInTouchMode());
        assertFalse(profile.getView().findViewById(R.id.cb_german).isEnabled());
        assertEquals(View.GONE, profile.getView().findViewById(R.id.et_email).getVisibility());
    }

    @Test
    public void ownProfileLoadsEachTimeAndSavesBack() {
        String uid = signIn("Anna");
        put("Users/" + uid, "city", "Rome");
        MainActivity activity = launchMain();
        drawer(activity, R.id.user_profile_fragment);
        assertEquals(activity.getString(R.string.loading_user_profile), ShadowToast.getTextOfLatestToast());
        assertEquals("Rome", text(shown(activity), R.id.et_city));
        drawer(activity, R.id.main_fragment);
        put("Users/" + uid, "city", "Oslo");
        drawer(activity, R.id.user_profile_fragment);
        Fragment profile = shown(activity);
        // Oslo was written while another screen was shown and appears on reopening, so the profile
        // is read again on each visit rather than kept from the first.
        assertEquals("Oslo", text(profile, R.id.et_city));
        assertEquals("Anna", text(profile, R.id.et_user_name));
        assertEquals("anna@mail.example", text(profile, R.id.et_email));

        type(profile, R.id.et_introduction, "I write");
        type(profile, R.id.et_name, "Anna Berg");
        type(profile, R.id.et_age, "33");
        type(profile, R.id.et_country, "Norway");
        type(profile, R.id.et_city, "Bergen");
        ((RadioButton) profile.getView().findViewById(R.id.rb_female)).setChecked(true);
        ((CheckBox) profile.getView().findViewById(R.id.cb_german)).setChecked(true);
        ((CheckBox) profile.getView().findViewById(R.id.cb_sing)).setChecked(true);
        click(profile.getView(), R.id.btn_save_user_profile);
        User saved = read("Users/" + uid, User.class);
        assertEquals("I write", saved.getIntroduction());
        assertEquals("Anna Berg", saved.getName());
        // The female radio button is saved as the gender code f, and the age text 33 is stored as
        // a number.
        assertEquals("f", saved.getGender());
        assertEquals(33, (int) saved.getAge());
        assertEquals("Norway", saved.getCountry());
        assertEquals("Bergen", saved.getCity());
        assertTrue(saved.getGerman());
        // Unchecked boxes are saved as false. user_name keeps the stored value because this test
        // never types one.
        assertFalse(saved.getEnglish());
        assertTrue(saved.getSing());
        assertFalse(saved.getRead());
        assertEquals("Anna", saved.getUser_name());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void othersProfilesStayUnwrittenAndAnOverlongAgeKeepsTheStoredOne() throws Exception {
        String anna = signIn("Anna");
        put("Users/" + anna, "age", 30);
        String bob = add("Users", "user_name", "Bob", "points_total", 300);
        put("Users/" + bob, "user_id", bob);
        MainActivity activity = launchMain();
        drawer(activity, R.id.user_select_fragment);
        Fragment users = shown(activity);
        ((ListView) users.getView().findViewById(R.id.lv_notificationlist)).performItemClick(null, names(users).indexOf("Bob"), 0);
        idle();
        // Once the profile has replaced the list, no database listener of UserSelectFragment is
        // left.
        assertEquals(0, listeners(FirebaseDatabase.getInstance(), UserSelectFragment.class));
        click(shown(activity).getView(), R.id.btn_save_user_profile);
        // Saving on Bob's profile gives his record no german flag, yet MainActivity is still
        // started as after Anna's own save.
        assertNull(read("Users/" + bob, User.class).getGerman());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        drawer(activity, R.id.user_profile_fragment);
        // 12345678901 has eleven digits, which is more than the int maximum of 2147483647. So the
        // stored age 30 is kept, while the city typed alongside it is still saved.
        type(shown(activity), R.id.et_age, "12345678901");
        type(shown(activity), R.id.et_city, "Bergen");
        click(shown(activity).getView(), R.id.btn_save_user_profile);
        assertEquals(30, (int) read("Users/" + anna, User.class).getAge());
        assertEquals("Bergen", read("Users/" + anna, User.class).getCity());
    }

    @Test
    public void profileListenersStayOneAndGoWithTheProfile() throws Exception {
        signIn("Anna");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        drawer(activity, R.id.user_profile_fragment);
        controller.pause();
        // Signing in again while paused makes the in-memory FirebaseAuth notify each registered
        // auth listener. That must not leave a second profile listener behind.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@mail.example", "secret1");
        idle();
        assertEquals(1, listeners(FirebaseDatabase.getInstance(), UserProfileFragment.class));
        controller.resume();
        // Back from the profile returns to MainFragment, and by then both the auth and the
        // database listeners of the profile must be gone.
        activity.onBackPressed();
        idle();
        assertEquals(MainFragment.class, shown(activity).getClass());
        assertEquals(0, listeners(FirebaseAuth.getInstance(), UserProfileFragment.class));
        assertEquals(0, listeners(FirebaseDatabase.getInstance(), UserProfileFragment.class));
    }
}
