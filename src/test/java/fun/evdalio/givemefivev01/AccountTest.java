/*
 * Drives the account screens under Robolectric the way a user would: it launches an activity,
 * types into fields, clicks buttons found by their label and follows each started activity to the
 * next screen. State passes through the shared FirebaseAuth and FirebaseDatabase instances, so
 * assertions read the signed-in user and the stored records after each step. launch and next keep
 * the current activity in screen, and press returns the latest toast, so each check compares a
 * message and then asserts what was or was not started.
 */
package fun.evdalio.givemefivev01;

import static fun.evdalio.givemefivev01.TestSupport.idle;
import static fun.evdalio.givemefivev01.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Sign-up, log-in, preview, password reset, sign-up by name and the update check, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The activity being driven: launch replaces it, next swaps it for the started one, and
     * started() reads from it.
     */
    private ActivityController<? extends Activity> screen;

    /** Starts cls through its launcher entry, as Start.launch() does. */
    private Activity launch(Class<? extends Activity> cls) {
        // A MAIN/LAUNCHER intent with an explicit class name, so the activity receives the same
        // kind of intent it gets when opened from the launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("fun.evdalio.givemefivev01", cls.getName());
        // setup() runs create, start, postCreate and resume and makes the window visible, so the
        // views exist for findViewById and clicks.
        screen = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return screen.get();
    }

    /** Opens the activity the screen started; the screen left behind pauses and stops, as on a device. */
    private Activity next() throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns; if the screen started nothing it
        // yields null and getComponent() then throws, so next() must follow a step that opens a
        // screen.
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The old screen is paused before the new one is created and stopped only after the new
        // one is set up, the order Android uses when one activity opens another.
        ActivityController<? extends Activity> left = screen.pause();
        screen = Robolectric.buildActivity(cls, intent).setup();
        left.stop();
        idle();
        return screen.get();
    }

    private Intent started() {
        // Consumes the next started intent; null means nothing was opened since the last next() or
        // started().
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button that shows the string textId and returns the latest toast. */
    private static String press(Activity activity, int textId) {
        // button() searches the whole window and clicks the first label match in depth-first
        // order; if no button has the label, the click fails with a NullPointerException.
        button(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
        idle();
        // ShadowToast keeps the latest toast of the test, so if this click shows none the result
        // is an older toast, or null.
        return ShadowToast.getTextOfLatestToast();
    }

    private static View button(View view, String text) {
        // Depth-first: the view itself is checked before its children, and the first match ends
        // the search.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        // The loop condition also tests for ViewGroup, so a leaf view runs zero iterations and
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Only fills the four fields; pressing sign up is left to the caller, so a test can vary one
     * field at a time.
     */
    private static void signUp(Activity signup, String email, String pass1, String pass2, String userName) {
        type(signup, R.id.et_email, email);
        type(signup, R.id.et_password_1, pass1);
        type(signup, R.id.et_password_2, pass2);
        type(signup, R.id.et_user_name, userName);
    }

    /** The main screen greets with the dialog message and shows the header's name and points. */
    private static void assertMain(Activity main, int message, String name, String points) {
        assertEquals(MainActivity.class, main.getClass());
        // The greeting is read as the latest AlertDialog, so this must run before any other dialog
        // opens.
        assertEquals(main.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        View header = ((MainActivity) main).nav_view.getHeaderView(0);
        assertEquals(name, ((TextView) header.findViewById(R.id.tv_nav_header_main_user_name)).getText().toString());
        // Despite its id, the view checked here must hold the points text, such as "100 points"
        // after sign-up or "0 points" in preview.
        assertEquals(points, ((TextView) header.findViewById(R.id.tv_nav_header_main_name)).getText().toString());
    }

    private static void seedVersion(String version) {
        Adminpanel adminpanel = new Adminpanel();
        adminpanel.setVersion_latest(version);
        adminpanel.setLink_app_store("https://store.example/five-words");
        adminpanel.setMessage_update("Please update.");
        // Written under a fresh push key in Adminpanels; the tests expect "3.3" to be treated as
        // outdated and "3.4.1" as current.
        FirebaseDatabase.getInstance().getReference("Adminpanels").push().setValue(adminpanel);
    }

    @Test
    public void signUpMakesTheAccountAndOpensMain() throws Exception {
        launch(MainActivity.class);
        Activity login = next();
        press(login, R.string.sign_up);
        Activity signup = next();
        signUp(signup, "bob@mail.example", "secret1", "secret1", "Bob1");
        type(signup, R.id.et_name, "Bob Baker");
        press(signup, R.string.sign_up);
        // Sign-up first returns to the login screen, which then opens the main screen; both hops
        // are followed with next().
        assertEquals(LoginActivity.class, next().getClass());

        assertMain(next(), R.string.alert_message_user, "Bob1", "100 points");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Bob1", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        User user = read("Users/" + uid, User.class);
        assertEquals(uid, user.getUser_id());
        assertEquals("bob@mail.example", user.getEmail());
        assertEquals("Bob1", user.getUser_name());
        // user_name_low must be the lowercased user name: "Bob1" becomes "bob1".
        assertEquals("bob1", user.getUser_name_low());
        assertEquals("Bob Baker", user.getName());
        assertEquals(CommonFunctions.getCurrentDate(), user.getDate());
        assertEquals(Integer.valueOf(0), user.getPoints_collected());
        List<Notification> notifications = TestSupport.list(FirebaseDatabase.getInstance().getReference("Notifications"), Notification.class);
        // Exactly one notification is written per sign-up, with object "user" and action "create".
        assertEquals(1, notifications.size());
        assertEquals("user", notifications.get(0).getObject());
        assertEquals("create", notifications.get(0).getAction());
    }

    @Test
    public void signUpChecksItsFieldsInOrderAndRefusesATakenName() throws Exception {
        // Seeds Bob1 and signs out again, so the form runs without a session while Bob1's name
        // exists.
        TestSupport.signIn("Bob1");
        FirebaseAuth.getInstance().signOut();
        launch(MainActivity.class);
        press(next(), R.string.sign_up);
        Activity signup = next();
        // Each step corrects one input and expects the next message, which pins the order: empty
        // fields, email form, blanks, length, allowed characters, then the password checks.
        assertEquals(signup.getString(R.string.fill_in_all_fields), press(signup, R.string.sign_up));
        signUp(signup, "carol@mail", "secret1", "secret1", "Carol 1");
        assertEquals(signup.getString(R.string.enter_valid_email), press(signup, R.string.sign_up));
        type(signup, R.id.et_email, "carol@mail.example");
        assertEquals(signup.getString(R.string.user_name_contains_blanks), press(signup, R.string.sign_up));
        type(signup, R.id.et_user_name, "Ca");
        assertEquals(signup.getString(R.string.user_name_min_length), press(signup, R.string.sign_up));
        type(signup, R.id.et_user_name, "Carol_1");
        assertEquals(signup.getString(R.string.user_name_only_letters_numbers), press(signup, R.string.sign_up));
        type(signup, R.id.et_user_name, "BOB1");
        type(signup, R.id.et_password_2, "secret2");
        assertEquals(signup.getString(R.string.password_match), press(signup, R.string.sign_up));
        // A password mismatch also clears the first password field.
        assertEquals("", text(signup, R.id.et_password_1));
        signUp(signup, "carol@mail.example", "short", "short", "BOB1");
        // BOB1 is taken, yet the length message is shown, so the taken-name lookup runs after
        // these local checks.
        assertEquals(signup.getString(R.string.password_too_short), press(signup, R.string.sign_up));

        signUp(signup, "bob1@mail.example", "secret1", "secret1", "Carol1");
        // This address fails at account creation, and the form shows signup_error.
        assertEquals(signup.getString(R.string.signup_error), press(signup, R.string.sign_up));
        signUp(signup, "carol@mail.example", "secret1", "secret1", "BOB1");
        assertEquals("The user name BOB1 is already taken.", press(signup, R.string.sign_up));
        // A taken name leaves the user on the form; no activity is started.
        assertNull(started());
        // The account is made; a free name then finishes the sign-up.
        type(signup, R.id.et_user_name, "Carol1");
        press(signup, R.string.sign_up);
        assertEquals(LoginActivity.class, next().getClass());
        assertEquals("carol1", read("Users/" + FirebaseAuth.getInstance().getCurrentUser().getUid(), User.class).getUser_name_low());
    }

    @Test
    public void logInWithEmail() throws Exception {
        TestSupport.signIn("Alice");
        FirebaseAuth.getInstance().signOut();
        launch(MainActivity.class);
        Activity login = next();
        type(login, R.id.et_email, "alice@mail.example");
        assertEquals(login.getString(R.string.fill_in_all_fields), press(login, R.string.login));
        type(login, R.id.et_password_1, "wrong1");
        assertEquals(login.getString(R.string.login_error), press(login, R.string.login));
        // A failed login clears the password field and stays on the form.
        assertEquals("", text(login, R.id.et_password_1));
        assertNull(started());
        type(login, R.id.et_password_1, "secret1");
        press(login, R.string.login);
        assertMain(next(), R.string.alert_message_user, "Alice", "100 points");
    }

    @Test
    public void previewSignsInAnonymously() throws Exception {
        launch(MainActivity.class);
        press(next(), R.string.preview);
        // Preview makes an anonymous user, which the header shows as "preview" with "0 points".
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertMain(next(), R.string.alert_message_preview, "preview", "0 points");
    }

    @Test
    public void passwordResetNeedsAValidKnownAddress() throws Exception {
        TestSupport.signIn("Alice");
        FirebaseAuth.getInstance().signOut();
        launch(MainActivity.class);
        Activity login = next();
        type(login, R.id.et_email, "alice@mail");
        assertEquals(login.getString(R.string.enter_valid_email), press(login, R.string.forgot_password));
        type(login, R.id.et_email, " alice@mail.example");
        // The leading blank does not stop the reset, and a well-formed known address gets the sent
        // message.
        assertEquals(login.getString(R.string.mail_password_reset_sent), press(login, R.string.forgot_password));
    }

    @Test
    public void signUpByNameOpensMain() throws Exception {
        Activity select = launch(LoginSelectActivity.class);
        type(select, R.id.et_user_name, "Dreamer");
        type(select, R.id.et_name, "Dee");
        press(select, R.string.start);
        Activity main = next();
        assertEquals(MainActivity.class, main.getClass());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Dreamer", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        User user = read("Users/" + uid, User.class);
        assertEquals(uid, user.getUser_id());
        assertEquals("Dreamer", user.getUser_name());
        // Sign-up by name stores the same lowercased copy as email sign-up: "Dreamer" gives
        // "dreamer".
        assertEquals("dreamer", user.getUser_name_low());
        assertEquals("Dee", user.getName());
        assertEquals(CommonFunctions.getCurrentDate(), user.getDate());
        assertEquals("Dreamer", text(main, R.id.tv_nav_header_main_user_name));
    }

    @Test
    public void signUpByNameChecksTheNameInOrderAndRefusesATakenOne() {
        TestSupport.signIn("Dreamer");
        FirebaseAuth.getInstance().signOut();
        Activity select = launch(LoginSelectActivity.class);
        type(select, R.id.et_user_name, "Dream er");
        assertEquals(select.getString(R.string.user_name_contains_blanks), press(select, R.string.start));
        type(select, R.id.et_user_name, "Dream");
        // "Dream" has five characters and is refused as too short, while the seven-character
        // "Dreamer" is accepted in the test above.
        assertEquals(select.getString(R.string.user_name_too_short), press(select, R.string.start));
        type(select, R.id.et_user_name, "HighFive");
        assertEquals(select.getString(R.string.user_name_give_five), press(select, R.string.start));
        type(select, R.id.et_user_name, "");
        assertEquals(select.getString(R.string.enter_user_name), press(select, R.string.start));
        type(select, R.id.et_user_name, "DREAMER");
        // The taken check ignores case: DREAMER collides with the seeded Dreamer.
        assertEquals("The user name DREAMER is already taken.", press(select, R.string.start));
        assertNull(started());
    }

    @Test
    public void outdatedVersionSignsOutToTheUpdatePage() throws Exception {
        TestSupport.signIn("Alice");
        // With latest version "3.3" seeded, the app treats itself as outdated: it signs Alice out
        // and opens the login screen in update mode.
        seedVersion("3.3");
        launch(MainActivity.class);
        Activity login = next();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(login.getString(R.string.version_outdated), text(login, R.id.tv_confirm));
        assertEquals("Please update.", text(login, R.id.tv_confirm2));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_update).getVisibility());
        press(login, R.string.update);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens the seeded store link with ACTION_VIEW.
        assertEquals("https://store.example/five-words", store.getDataString());
    }

    @Test
    public void currentVersionForwardsToSignUpUnlessLoggedOut() throws Exception {
        // With latest version "3.4.1" no update page appears, and normal navigation continues.
        seedVersion("3.4.1");
        FirebaseAuth.getInstance().signInAnonymously();
        MainActivity main = (MainActivity) launch(MainActivity.class);
        TestSupport.drawer(main, R.id.user_profile_fragment);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class, next().getClass());
        assertEquals(SignupActivity.class, next().getClass());

        TestSupport.signIn("Alice");
        main = (MainActivity) launch(MainActivity.class);
        TestSupport.drawer(main, R.id.logout);
        Activity login = next();
        assertEquals(LoginActivity.class, login.getClass());
        // After logout the login screen stays where it is instead of forwarding to sign-up, and
        // its sign-up button is visible.
        assertNull(started());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_sign_up).getVisibility());
    }

    @Test
    public void signUpLeavesASignedInSessionAloneUntilTheFormIsSent() {
        String uid = TestSupport.signIn("Alice");
        Activity signup = launch(SignupActivity.class);
        type(signup, R.id.et_email, "bob@mail.example");
        // Stopping and restarting the form must not touch the signed-in Alice or her stored
        // record.
        screen.pause().stop();
        screen.start().resume();
        idle();
        // The display name and user record stay Alice's and nothing is started, so only sending
        // the form may change the session.
        assertEquals("Alice", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Alice", read("Users/" + uid, User.class).getUser_name());
        assertNull(started());
    }
}
