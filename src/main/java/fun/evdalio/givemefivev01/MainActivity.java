/*
 * Runs the app's single screen: a toolbar and navigation drawer around a content area whose
 * fragment is swapped on each menu choice, tied to Firebase auth and the realtime database.
 * onCreate builds the views, the fragment instances and an auth listener, and onStart registers
 * that listener. Each signed-in event loads the admin panel record and, for users with a display
 * name, their user record to fill the drawer header and admin flag, and shows the main fragment on
 * first entry. A signed-out event, whether from logout, a join dialog or a version mismatch, opens
 * the login activity with update or forwarding extras. onPause and onStart save and restore the
 * shown fragment, and onStop detaches the listeners and marks the user offline.
 */
package fun.evdalio.givemefivev01;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as its own drawer item listener, registered at the end of onCreate.
 */
public class MainActivity extends AppCompatActivity

        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Fragment instances made in onCreate; each navigation puts a new argument bundle on one of
     * them before replacing the content with it.
     */
    MainFragment mainFragment;
    MainFragmentPoem mainFragmentPoem;
    MainFragmentSong mainFragmentSong;
    StoryboardSelectFragment storyboardSelectFragment;
    KeywordsInputFragment keywordsInputFragment;
    KeywordsSelectFragment keywordsSelectFragment;
    PoemSelectFragment poemSelectFragment;
    SongtextSelectFragment songtextSelectFragment;
    UserProfileFragment userProfileFragment;
    UserSelectFragment userSelectFragment;
    TutorialVideoFragment tutorialVideoFragment;
    TutorialMainFragment tutorialMainFragment;
    ScriptInputFragment scriptInputFragment;
    RecordingSelectFragment recordingSelectFragment;
    NotificationSelectFragment notificationSelectFragment;
    CategorySelectFragment categorySelectFragment;
    /**
     * Holds only the latest transaction; every navigation begins a new one and commits it at once,
     * so nothing carries over between calls.
     */
    FragmentTransaction transaction;
    /**
     * Fragment that was in fl_main_content at the last onPause. It stays null until the first
     * pause, which lets the auth listener show the main fragment only on the first signed-in event
     * of this instance.
     */
    Fragment current_fragment;

    /**
     * The name view shows the points total (or 0 for previews); the user name view shows the
     * display name or the preview label.
     */
    TextView tv_nav_header_main_name, tv_nav_header_main_user_name;

    /**
     * Reassigned by findAdminpanel, findUser, setUserStatus and createAdminpanel before each use,
     * so it points at whichever node the last of them set.
     */
    DatabaseReference reference;
    FirebaseDatabase myDatabase;
    /**
     * Kept so each can be removed before it is attached again and in onStop.
     */
    ChildEventListener listener_adminpanel;
    ChildEventListener listener_user;
    /**
     * Set from the admin panel record; while it is null a signed-out event opens login with no
     * version extras at all.
     */
    String version_latest;
    /**
     * Compared by substring: a latest version of "3.4" or "3.4.1" contains it and counts as
     * current, while "3.5" does not.
     */
    String version_current = "3.4";
    /**
     * Filled from the admin panel record; shareApp picks one of the three invite texts by locale.
     */
    String message_update;
    String message_invite_de;
    String message_invite_es;
    String message_invite_en;
    String message_invite;
    String link_app_store;

    /**
     * Passed to login only when the version matches. Logout sets it to "no" before signing out,
     * and it stays "no" for the rest of this instance.
     */
    String forwarding_login = "yes";

    /**
     * Taken from the current Firebase user. A user_name that is null or one character long is
     * treated as a preview account: no user lookup, no status writes, no profile.
     */
    String user_id;
    String user_name;
    /**
     * Set from the user record and passed to the notification fragment; false until that record
     * has loaded.
     */
    boolean is_admin;
    /**
     * Read from the launching intent; each one chooses the message of the dialog shown on start.
     */
    boolean is_preview;
    boolean is_user;
    /**
     * Defaults used until the user record supplies values; the header shows their sum, so 100
     * calculated and 25 collected gives "125 points".
     */
    Integer points_calculated = 100;
    Integer points_collected = 0;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    NavigationView nav_view;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar is the action bar so the drawer toggle can attach to it; only its title is
        // hidden.
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        // Both flags default to false when the extras are absent.
        if (getIntent() != null) {
            is_preview = intent.getBooleanExtra("is_preview", false);
            is_user = intent.getBooleanExtra("is_user", false);
        }
        // Each true flag opens its own dialog; showAlertDialog reads the same flags to pick the
        // message.
        if (is_preview) {
            showAlertDialog();
        }
        if (is_user) {
            showAlertDialog();
        }

        // Firebase is initialized before analytics and auth instances are requested from it.
        FirebaseApp.initializeApp(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        nav_view = findViewById(R.id.nav_view);
        // The two header text views live in the drawer's first header view, not in the activity
        // layout.
        View headerView = nav_view.getHeaderView(0);
        tv_nav_header_main_user_name = headerView.findViewById(R.id.tv_nav_header_main_user_name);
        tv_nav_header_main_name = headerView.findViewById(R.id.tv_nav_header_main_name);

        mAuth = FirebaseAuth.getInstance();

        // signed in: show user and main fragment; signed out: forward to login (with update info if outdated)
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Reads the user from the stored auth instance, the same one the listener is
                // registered on.
                FirebaseUser mFirebaseUser = mAuth.getCurrentUser();
                if (mFirebaseUser != null) {
                    user_id = mFirebaseUser.getUid();
                    user_name = mFirebaseUser.getDisplayName();
                    // A display name of "" or a single character takes the preview branch: the
                    // header shows 0 points and the preview label, and no user lookup or status
                    // write happens.
                    if (mFirebaseUser.getDisplayName() != null && mFirebaseUser.getDisplayName().length() > 1) {
                        tv_nav_header_main_user_name.setText(mFirebaseUser.getDisplayName());
                        findUser();
                        setUserStatus("online");
                    } else { //preview
                        int points = 0;
                        tv_nav_header_main_name.setText(points + " " + getString(R.string.points));
                        tv_nav_header_main_user_name.setText(R.string.preview);
                    }
                    // Runs for preview and named users alike; it drops its previous listener
                    // before adding a new one.
                    findAdminpanel();
                    // A null saved fragment means no pause has happened yet, so returning to the
                    // activity never stacks a second main fragment here.
                    if (current_fragment == null) {
                        startMainFragment(savedInstanceState);
                    }
                } else {
                    // Signed out. With no admin panel loaded no extras are sent; on a version
                    // mismatch the store link and update message go along; otherwise only the
                    // forwarding flag does.
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    if (version_latest != null) {
                        if (!version_latest.contains(version_current)) {
                            intent.putExtra("link_app_store", link_app_store);
                            intent.putExtra("message_update", message_update);
                        } else {
                            intent.putExtra("forwarding_login", forwarding_login);
                        }
                    }

                    // This activity is not finished, so it stays below the login activity.
                    startActivity(intent);
                }

            }
        };

        // One database instance serves every lookup and write below.
        myDatabase = FirebaseDatabase.getInstance();

        // A single instance of each fragment is kept and reused, save the category choice and the
        // profile, which are made anew when opened. setArguments is called again on every navigation.
        mainFragment = new MainFragment();
        mainFragmentPoem = new MainFragmentPoem();
        mainFragmentSong = new MainFragmentSong();
        storyboardSelectFragment = new StoryboardSelectFragment();
        keywordsInputFragment = new KeywordsInputFragment();
        keywordsSelectFragment = new KeywordsSelectFragment();
        poemSelectFragment = new PoemSelectFragment();
        userProfileFragment = new UserProfileFragment();
        userSelectFragment = new UserSelectFragment();
        notificationSelectFragment = new NotificationSelectFragment();
        scriptInputFragment = new ScriptInputFragment();
        songtextSelectFragment = new SongtextSelectFragment();
        tutorialMainFragment = new TutorialMainFragment();
        tutorialVideoFragment = new TutorialVideoFragment();
        recordingSelectFragment = new RecordingSelectFragment();
        categorySelectFragment = new CategorySelectFragment();

        // Subscribes this device to the messaging topic named in the call.
        FirebaseMessaging.getInstance().subscribeToTopic("test")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean isSuccessful = task.isSuccessful();
                    }
                });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Any drawer state change (dragging, settling, opening) reloads the user record for named
        // users, so the points in the header stay current; findUser removes its old listener each
        // time.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (user_name != null && user_name.length() > 1) {
                    findUser();
                }
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Same view as nav_view; item clicks go to onNavigationItemSelected.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Shows the main fragment with the user id, but only when the activity is not being restored,
     * so fragments the system brings back are left in place.
     */
    public void startMainFragment(Bundle savedInstanceState) {
        // The first transaction is also put on the back stack, which is why onBackPressed finishes
        // on the main fragment instead of popping to an empty container.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            mainFragment.setArguments(args);
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_main_content, mainFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open drawer is closed first, then the main fragment ends the activity,
        // and only otherwise is the back stack popped.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (mainFragment.isVisible()) {
            finish();
        } else {
            super.onBackPressed();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
            boolean is_fragment = fragment instanceof PoemSelectFragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main_2 menu supplies the notification and tutorial video items handled below.
        getMenuInflater().inflate(R.menu.main_2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens notifications with the user's id, name and admin flag; the flag is still false if
        // the user record has not arrived yet.
        if (id == R.id.notification_select_fragment) {
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("user_name", user_name);
            args.putBoolean("is_admin", is_admin);

            transaction = getSupportFragmentManager().beginTransaction();
            notificationSelectFragment.setArguments(args);
            transaction.replace(R.id.fl_main_content, notificationSelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();

            return true;

        } else if (id == R.id.tutorial_video) {
            goToTutorialVideo();
            return true;

        } else {
            // Items this method does not recognise are passed to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picks a video link by the type of fragment now in the content area; a fragment matching none
     * of the checks opens nothing.
     */
    private void goToTutorialVideo() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
        if (fragment instanceof MainFragment) {
            goToUrl("https://youtu.be/khW7Fbp5LW4");
        } else if (fragment instanceof MainFragmentPoem) {
            goToUrl("https://youtu.be/H0NOx-Sk1dc");
        } else if (fragment instanceof NotificationSelectFragment) {
            goToUrl("https://youtu.be/BlMMF9ektHw");
        } else if (fragment instanceof KeywordsInputFragment) {
            goToUrl("https://youtu.be/IT9lsTRvxmo");
        } else if (fragment instanceof KeywordsSelectFragment) {
            goToUrl("https://youtu.be/V-B4WVDo5y4");
        } else if (fragment instanceof PoemInputFragment) {
            goToUrl("https://youtu.be/VYHY6SKZndo");
        } else if (fragment instanceof PoemSelectFragment) {
            goToUrl("https://youtu.be/7BKfwmjub8M");
        } else if (fragment instanceof PoemSettingsFragment) {
            goToUrl("https://youtu.be/8lz1dILJjos");
        } else if (fragment instanceof PoemOutputFragment) {
            goToUrl("https://youtu.be/-cfhbcAnAVY");
        } else if (fragment instanceof MainFragmentSong) {
            goToUrl("https://youtu.be/hQhs97aHzPs");
        } else if (fragment instanceof ScriptInputFragment) {
            goToUrl("https://youtu.be/FZmh-cxCrLs");
        } else if (fragment instanceof ScriptSelectFragment) {
            goToUrl("https://youtu.be/aaHqqdRAcS4");
        } else if (fragment instanceof SongtextInputFragment) {
            goToUrl("https://youtu.be/nwWG7UgZWi8");
        } else if (fragment instanceof SongtextSelectFragment) {
            goToUrl("https://youtu.be/MDEbBZ7ckLg");
        } else if (fragment instanceof SongtextSettingsFragment) {
            goToUrl("https://youtu.be/EKIaaYxXjog");
        } else if (fragment instanceof SongtextOutputFragment) {
            goToUrl("https://youtu.be/wj1naVAm_Kw");
        } else if (fragment instanceof UserSelectFragment) {
            goToUrl("https://youtu.be/cBnfItWfcso");
        } else if (fragment instanceof UserProfileFragment) {
            goToUrl("https://youtu.be/EqLTlEvVqr0");
        }
    }

    private void goToUrl(String s) {
        // The link is handed to whatever app handles ACTION_VIEW for it.
        Uri uriUrl = Uri.parse(s);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Each branch builds a new bundle for the chosen fragment, replaces the content with it
        // and adds the switch to the back stack.
        int id = item.getItemId();

        if (id == R.id.main_fragment) {
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            mainFragment.setArguments(args);
            transaction = getSupportFragmentManager().beginTransaction();
            // Removes the fragment now shown before the replace in the same transaction.
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fl_main_content));
            transaction.replace(R.id.fl_main_content, mainFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.main_fragment_poem) {
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            transaction = getSupportFragmentManager().beginTransaction();
            mainFragmentPoem.setArguments(args);
            transaction.replace(R.id.fl_main_content, mainFragmentPoem);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.keywords_input_fragment) {
            // The keyword input item actually opens the category fragment, in "hand" mode with the
            // clear_table flag set.
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("user_name", user_name);
            args.putString("mode", "hand");
            args.putString("clear_table", "clear_table");
            transaction = getSupportFragmentManager().beginTransaction();

            // A fresh instance, because the category fragment reads its arguments on creation.
            categorySelectFragment = new CategorySelectFragment();
            categorySelectFragment.setArguments(args);
            transaction.replace(R.id.fl_main_content, categorySelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.poem_select_fragment_feather) {
            // Feather and hand_with_feather open the same poem select fragment and differ only in
            // the mode string.
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("mode", "feather");
            transaction = getSupportFragmentManager().beginTransaction();
            poemSelectFragment.setArguments(args);
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fl_main_content));
            transaction.replace(R.id.fl_main_content, poemSelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.poem_select_fragment_hand_with_feather) {
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("mode", "hand_with_feather");
            transaction = getSupportFragmentManager().beginTransaction();
            poemSelectFragment.setArguments(args);
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fl_main_content));
            transaction.replace(R.id.fl_main_content, poemSelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.keywords_select_fragment_competition) {
            // Opens keyword selection in competition mode.
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("mode", "competition");
            transaction = getSupportFragmentManager().beginTransaction();
            keywordsSelectFragment.setArguments(args);
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fl_main_content));
            transaction.replace(R.id.fl_main_content, keywordsSelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.main_fragment_song) {
            // The song main fragment gets is_song set in addition to the user id.
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putBoolean("is_song", true);
            transaction = getSupportFragmentManager().beginTransaction();
            mainFragmentSong.setArguments(args);
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fl_main_content));
            transaction.replace(R.id.fl_main_content, mainFragmentSong);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.script_input_fragment) {
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("user_name", user_name);
            args.putBoolean("is_song", true);
            transaction = getSupportFragmentManager().beginTransaction();

            // The script input item opens the same category fragment as keyword input, but with
            // is_song set instead of a mode, and the category fragment is the one that must tell
            // the two apart. It reads them in onCreate, so each item gets a fresh instance.
            categorySelectFragment = new CategorySelectFragment();
            categorySelectFragment.setArguments(args);
            transaction.replace(R.id.fl_main_content, categorySelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.songtext_select_fragment_feather) {
            // Song text selection uses the same two modes as poem selection, and also receives the
            // user name.
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("user_name", user_name);
            args.putString("mode", "feather");
            transaction = getSupportFragmentManager().beginTransaction();
            songtextSelectFragment.setArguments(args);
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fl_main_content));
            transaction.replace(R.id.fl_main_content, songtextSelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.songtext_select_fragment_hand_with_feather) {
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("user_name", user_name);
            args.putString("mode", "hand_with_feather");
            transaction = getSupportFragmentManager().beginTransaction();
            songtextSelectFragment.setArguments(args);
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fl_main_content));
            transaction.replace(R.id.fl_main_content, songtextSelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.recording_select_fragment) {
            // Recording selection gets the user's id and name.
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            args.putString("user_name", user_name);
            transaction = getSupportFragmentManager().beginTransaction();
            recordingSelectFragment.setArguments(args);
            transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fl_main_content));
            transaction.replace(R.id.fl_main_content, recordingSelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.user_select_fragment) {
            // User selection gets only the user id.
            Bundle args = new Bundle();
            args.putString("user_id", user_id);
            transaction = getSupportFragmentManager().beginTransaction();
            userSelectFragment.setArguments(args);
            transaction.replace(R.id.fl_main_content, userSelectFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.user_profile_fragment) {
            // Named users get a fresh profile fragment without arguments; preview users are
            // offered the join dialog instead.
            if (user_name != null && user_name.length() > 1) {
                Toast.makeText(this.getApplicationContext(), R.string.loading_user_profile, Toast.LENGTH_LONG).show();
                userProfileFragment = new UserProfileFragment();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_main_content, userProfileFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                openSignOutDialog();
            }
        } else if (id == R.id.nav_share) {
            // Sends the invite text through the system share chooser.
            shareApp();
        } else if (id == R.id.logout) {
            // The flag and the offline status are set while the session is still active; signOut
            // then fires the auth listener, whose signed-out branch opens login with forwarding
            // "no".
            forwarding_login = "no";
            setUserStatus("offline");
            mAuth.signOut();
        }

        // The drawer closes after any item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void findAdminpanel() {
        // Listens to every child under Adminpanels. Existing children are delivered on attach and
        // new ones later, each overwriting the version and message fields, so with several records
        // the last one delivered wins.
        reference = myDatabase.getReference("Adminpanels");
        // Each signed-in auth event attaches the listener anew, so the previous one is removed
        // first; onStop removes it, and the auth listener attaches it again on start.
        if (listener_adminpanel != null) reference.removeEventListener(listener_adminpanel);
        listener_adminpanel = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Edits to a record already delivered are not seen until the listener is attached
                // again.
                Adminpanel mAdminpanel = dataSnapshot.getValue(Adminpanel.class);
                version_latest = mAdminpanel.getVersion_latest();
                link_app_store = mAdminpanel.getLink_app_store();
                message_update = mAdminpanel.getMessage_update();
                message_invite_en = mAdminpanel.getMessage_invite_en();
                message_invite_de = mAdminpanel.getMessage_invite_de();
                message_invite_es = mAdminpanel.getMessage_invite_es();
                // The version is checked after every record, once its values are in the fields.
                checkVersion();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        reference.addChildEventListener(listener_adminpanel);
    }

    // signs out when the installed version is not the latest one
    public void checkVersion() {
        // A latest version of "3.5" does not contain "3.4", so the user is signed out, and the
        // auth listener then opens login with the store link and update message.
        if (!version_latest.contains(version_current)) {
            mAuth.signOut();
        }
    }

    public void findUser() {
        // Queries the Users node for the current user id.
        reference = myDatabase.getReference("Users");
        // Each drawer state change calls this, so the previous listener is removed first.
        if (listener_user != null) reference.removeEventListener(listener_user);
        // Keys are unique, so ordering by key and matching user_id delivers at most one child.
        Query query = reference.orderByKey().equalTo(user_id);
        listener_user = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                User mUser = dataSnapshot.getValue(User.class);
                // Records without a user name are ignored. A missing calculated value keeps the
                // previous one (100 at first), a missing collected value becomes 0, and a missing
                // admin flag keeps the last one.
                if (mUser.getUser_name() != null) {
                    if (mUser.getPoints_calculated() != null) {
                        points_calculated = mUser.getPoints_calculated();
                    }
                    if (mUser.getPoints_collected() != null) {
                        points_collected = mUser.getPoints_collected();
                    } else {
                        points_collected = 0;
                    }
                    // A record with 40 calculated and no collected points shows "40 points".
                    Integer points = points_collected + points_calculated;
                    tv_nav_header_main_name.setText(points + " " + getString(R.string.points));
                    if (mUser.getAdmin() != null) {
                        is_admin = mUser.getAdmin();
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        query.addChildEventListener(listener_user);
    }

    public void setUserStatus(String status) {
        // Only named users write a status; preview calls do nothing.
        if (user_name != null && user_name.length() > 1) {
            reference = myDatabase.getReference("Users");
            DatabaseReference currentUser = reference.child(user_id);
            Map<String, Object> map = new HashMap<>();
            map.put("status", status);
            // updateChildren writes only the status key, leaving the rest of the user record as it
            // is.
            currentUser.updateChildren(map);
        }
    }


    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.CustomDialogTheme);
        // If both flags are set the user message wins, because it is set second.
        if (is_preview) {
            builder.setMessage(R.string.alert_message_preview);
        }
        if (is_user) {
            builder.setMessage(R.string.alert_message_user);
        }
        // The OK button only closes the dialog.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onPause() {
        // Recorded before the system pause so onStart can tell whether the same fragment is still
        // shown.
        current_fragment = getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls an auth listener once on registration with the current state, which is
        // how the database listeners removed in onStop get attached again.
        mAuth.addAuthStateListener(mAuthListener);
        // user_id is null until the first auth event, so on first start the listener alone sets
        // the status; setUserStatus also skips preview users.
        if (user_id != null) {
            setUserStatus("online");
        }
        // This reattaches the fragment saved in onPause, unless it is still shown; putting back
        // the fragment shown would only add another back stack entry on every return.
        if (current_fragment != null && current_fragment != getSupportFragmentManager().findFragmentById(R.id.fl_main_content)) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_main_content, current_fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart: named users are marked offline, and the auth listener is removed so no
        // sign-in handling runs while stopped.
        if (user_name != null && user_name.length() > 1) {
            setUserStatus("offline");
        }
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        // The database listeners the auth listener attached go with it; it attaches them again.
        if (listener_adminpanel != null) myDatabase.getReference("Adminpanels").removeEventListener(listener_adminpanel);
        if (listener_user != null) myDatabase.getReference("Users").removeEventListener(listener_user);
    }

    private void shareApp() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        // Locale strings such as "de_DE" or "es_ES" pick German or Spanish; any other locale gets
        // English. Before an admin panel record arrives, the chosen text is null.
        if (Locale.getDefault().toString().startsWith("de")) {
            message_invite = message_invite_de;
        } else if (Locale.getDefault().toString().startsWith("es")) {
            message_invite = message_invite_es;
        } else {
            message_invite = message_invite_en;
        }
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message_invite);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);
    }

    /**
     * Pushes a new child under Adminpanels with the fixed texts shown. findAdminpanel's listener
     * would read it like any other record, and its version "2.0" does not contain "3.4", so
     * checkVersion would sign the user out.
     */
    private void createAdminpanel() {
        reference = myDatabase.getReference("Adminpanels");
        Adminpanel adminpanel = new Adminpanel();
        adminpanel.setLink_app_store("Link to Appstore");
        adminpanel.setVersion_latest("2.0");
        adminpanel.setMessage_update("Message Update");
        reference = myDatabase.getReference("Adminpanels");
        reference.push().setValue(adminpanel);
    }

    /**
     * Asks a preview user to join. Join calls setUserStatus, which does nothing for a preview
     * user, then signs out, so the auth listener opens login; "not yet" only closes the dialog.
     */
    public void openSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.CustomDialogTheme);
        builder.setMessage(R.string.alert_question_join);
        builder.setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setUserStatus("offline");
                mAuth.signOut();
            }
        });
        builder.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

}
