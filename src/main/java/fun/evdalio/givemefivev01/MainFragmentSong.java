/*
 * Shows the song section's home screen: buttons that open other fragments, and a live count of
 * users whose status is "online". Firebase Auth supplies the current user's id and display name.
 * Once a usable name is known, findUser attaches a child listener to the Users node that counts
 * online users and reads the current user's points. onCreate registers the auth listener and
 * onDestroy removes it, while onDestroyView detaches the Users listener. Each button click may
 * first set mode, then puts user_id and related values in a Bundle and swaps the next fragment
 * into fl_main_content.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Locale;

public class MainFragmentSong extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    FirebaseDatabase myDatabase;

    TextView tv_intro_main;
    TextView tv_main_title;
    TextView tv_online;
    ImageButton btn_hand;
    ImageButton btn_feather;
    ImageButton btn_hand_with_feather;
    /**
     * user_id is filled either by the auth listener or from the fragment arguments. mode is set by
     * the feather buttons just before navigating and is passed on as the "mode" argument.
     */
    String user_id, user_name, mode, editors_current;
    Integer editors_current_count;
    boolean is_song;
    DatabaseReference reference;
    TextView tv_hand;
    TextView tv_feather;
    TextView tv_hand_with_feather;
    TextView tv_message_main;
    Button btn_give_me_five_fun;
    Button btn_tutorial;
    ImageButton ib_give_me_five_fun;
    /**
     * listener_3 holds the Users child listener so findUser can remove it before registering a new
     * one, and onDestroyView can detach it.
     */
    ChildEventListener listener_1, listener_2, listener_3, listener_4;
    /**
     * online_users is rebuilt from zero on every findUser pass. points_collected holds the
     * signed-in user's points, or 0 when their record has none.
     */
    Integer online_users = 0, points_collected = 0, count_storyboard = 0, count_poem = 0;
    Integer count_script = 0, count_songtext = 0, count_editor = 0;
    ConstraintLayout fl_main_fragment;
    ImageButton ib_joyro;

    public MainFragmentSong() {
    }

    /**
     * Stores the two values under the param1/param2 keys. onCreateView reads "user_id" and
     * "is_song" from the arguments instead.
     */
    public static MainFragmentSong newInstance(String param1, String param2) {
        MainFragmentSong fragment = new MainFragmentSong();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        // Firebase calls this on registration with the current state and again on each sign-in or
        // sign-out. findUser only runs when there is a user with a display name of at least two
        // characters.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    user_id = firebaseUser.getUid();
                    // The length check matches the filter in onChildAdded, where users whose names
                    // are shorter than two characters are ignored.
                    if (firebaseUser.getDisplayName() != null && firebaseUser.getDisplayName().length() > 1) {
                        user_name = firebaseUser.getDisplayName();
                        findUser();
                    }
                }
            }
        };
        // The listener is added in onCreate and removed in onDestroy.
        mAuth.addAuthStateListener(mAuthListener);
        myDatabase = FirebaseDatabase.getInstance();
    }

    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_song, container, false);
        fl_main_fragment = view.findViewById(R.id.fl_main_fragment);
        tv_message_main = view.findViewById(R.id.tv_message_main);
        // ScrollingMovementMethod lets text longer than the TextView's height scroll inside it
        // instead of being cut off.
        tv_message_main.setMovementMethod(new ScrollingMovementMethod());
        tv_intro_main = view.findViewById(R.id.tv_intro_main);
        tv_intro_main.setMovementMethod(new ScrollingMovementMethod());
        tv_main_title = view.findViewById(R.id.tv_main_title);
        tv_hand = view.findViewById(R.id.tv_hand);
        tv_feather = view.findViewById(R.id.tv_feather);
        tv_hand_with_feather = view.findViewById(R.id.tv_hand_with_feather);
        tv_online = view.findViewById(R.id.tv_online);
        String lang = Locale.getDefault().toString();
        if (lang.equals("de_DE") || lang.equals("de_CH")  || lang.equals("de_AT")) {
        } else {
        }
        // A user_id passed in the arguments lets the online count start without waiting for the
        // auth callback.
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            is_song = getArguments().getBoolean("is_song");

        }
        // is_song is set to true whatever the argument held, so every is_song branch below takes
        // the song path.
        is_song=true;
        tv_main_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUserSelectFragment();
            }
        });
        tv_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUserSelectFragment();
            }
        });
        //the hand button opens the category selection for songs, the keyword input otherwise
        btn_hand = view.findViewById(R.id.btn_hand);
        btn_hand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (is_song) {
                    startCategorySelectFragment();
                } else {
                    startKeywordsInputFragment();
                }
            }
        });
        //write a poem/songtext with feather
        btn_feather = view.findViewById(R.id.btn_feather);
        btn_feather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = "feather";
                if (is_song) {
                    startSongtextSelectFragment();
                } else {
                    startPoemSelectFragment();
                }
            }
        });
        //read a poem/songtext
        btn_hand_with_feather = view.findViewById(R.id.btn_hand_with_feather);
        btn_hand_with_feather.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = "hand_with_feather";
                if (is_song) {
                    startSongtextSelectFragment();
                } else {
                    startPoemSelectFragment();
                }
            }
        });

        // Opens a fixed external URL in a browser through goToUrl.
        btn_give_me_five_fun = view.findViewById(R.id.btn_give_me_five_fun);
        btn_give_me_five_fun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://handclap.example";
                goToUrl(url);
            }
        });
        btn_tutorial = view.findViewById(R.id.btn_tutorial);
        btn_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUrl(getString(R.string.url_tutorial_video));
            }
        });

        // Chooses titles, labels, icons and intro text per section. The feather icon is padded
        // differently for the microphone and the feather images.
        if (is_song) {
            tv_main_title.setText(R.string.songs);
            tv_hand.setText(R.string.new_script);
            tv_feather.setText(R.string.write_song);
            tv_hand_with_feather.setText(R.string.sing_songs);
            btn_feather.setImageResource(R.drawable.microphone_only);
            // Adds 10dp left and bottom padding; on a density of 2.0 that is 20px each.
            btn_feather.setPadding(dpToPx(10), 0, 0, dpToPx(10));
            btn_hand_with_feather.setImageResource(R.drawable.hand_with_microphone);
            tv_intro_main.setText(R.string.intro_main_song);
        } else {
            tv_main_title.setText(R.string.poems);
            tv_hand.setText(R.string.new_words);
            tv_feather.setText(R.string.write_poem);
            tv_hand_with_feather.setText(R.string.read_poems);
            btn_feather.setImageResource(R.drawable.feather_only);
            btn_feather.setPadding(0, dpToPx(10), 0, 0);
            btn_hand_with_feather.setImageResource(R.drawable.hand_with_feather);
            tv_intro_main.setText(R.string.intro_main);
        }
        // Hides any keyboard left open by the previous screen, such as a text input fragment.
        hideSoftKeyboard();
        // findUser may also run from the auth listener. Because it removes the previous listener_3
        // first, two calls do not double the online count.
        if (user_id != null) {
            findUser();
        }
        return view;
    }

    public final int pxToDp(final int px) {
        // Divides by display density and truncates: 45px at density 1.5 gives 30dp, and 10px at
        // density 3.0 gives 3dp.
        return (int) (px / this.getResources().getDisplayMetrics().density);
    }

    /**
     * Multiplies by density and truncates: 5dp at density 1.5 gives 7.5, cast to 7px.
     */
    public final int dpToPx(final int dp) {
        return (int) (dp * this.getResources().getDisplayMetrics().density);
    }

    public void startKeywordsInputFragment () {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("mode", "hand");
        KeywordsInputFragment keywordsinputfragment = new KeywordsInputFragment();
        keywordsinputfragment.setArguments(bundle);
        // replace swaps out this fragment, and addToBackStack lets the back button return here.
        // The keyword screen always gets mode "hand", not the mode field.
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, keywordsinputfragment).addToBackStack(null).commit();
    }

    public void startCategorySelectFragment () {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("user_name", user_name);
        // The category screen is always told it is in song mode, independent of the is_song field.
        bundle.putBoolean("is_song", true);
        CategorySelectFragment categoryselectfragment = new CategorySelectFragment();
        categoryselectfragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, categoryselectfragment).addToBackStack(null).commit();
    }

    public void startPoemSelectFragment () {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        PoemSelectFragment poemselectfragment = new PoemSelectFragment();
        poemselectfragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, poemselectfragment).addToBackStack(null).commit();
    }

    public void startSongtextSelectFragment () {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("user_name", user_name);
        bundle.putString("mode", mode);
        SongtextSelectFragment songtextselectfragment = new SongtextSelectFragment();
        songtextselectfragment.setArguments(bundle);
        // mode carries which feather button was pressed, "feather" or "hand_with_feather", so the
        // next screen can tell the two apart.
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, songtextselectfragment).addToBackStack(null).commit();
    }

    public void startUserSelectFragment () {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        // online_only asks the user list to show only online users, matching the count shown in
        // tv_online.
        bundle.putBoolean("online_only", true);
        UserSelectFragment userselectfragment = new UserSelectFragment();
        userselectfragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, userselectfragment).addToBackStack(null).commit();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            Activity activity = getActivity();
            if(activity!=null){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        // An implicit ACTION_VIEW intent lets the system pick a browser. startActivity throws
        // ActivityNotFoundException if no installed app can handle the URI.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    public void hideSoftKeyboard() {
        // Only acts when some view has focus, since the focused view's window token is what
        // hideSoftInputFromWindow needs.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void findUser () {
        // Resets the counter and the label before listening, because the new listener recounts
        // every existing user from scratch.
        online_users = 0;
        tv_online.setText(online_users + " " + "online");
        // reference is always assigned when listener_3 is first created, so it is non-null
        // whenever listener_3 is.
        if (listener_3 != null) {
            reference.removeEventListener(listener_3);
        }
        listener_3 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Runs once for each existing child when the listener is attached, then once for
                // each user added later. getValue maps the child's fields onto a User object.
                User user = dataSnapshot.getValue(User.class);
                if (user.getUser_name() != null && user.getUser_name().length() > 1) {
                    // Only users with a valid name and status exactly "online" are counted. The
                    // label is updated after each increment.
                    if (user.getStatus() != null && user.getStatus().equals("online")) {
                        online_users++;
                        String string = online_users + " " + "online";
                        tv_online.setText(string);
                    }
                    // The signed-in user's own record supplies points_collected. A missing value
                    // becomes 0.
                    if (user.getUser_id().equals(user_id)) {
                        if (user.getPoints_collected() != null) {
                            points_collected = user.getPoints_collected();
                        } else {
                            points_collected = 0;
                        }
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Any change to any user, such as a status flip, triggers a full recount. With 3
                // online and one going offline, findUser resets to 0, re-attaches, and the
                // replayed onChildAdded calls count 2.
                online_users = 0;
                findUser();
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
        // The listener is attached to the top-level Users node, so it sees every user record.
        reference = myDatabase.getReference("Users");
        reference.addChildEventListener(listener_3);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops Users callbacks once the views they write to are destroyed. The listener is
        // removed from the same "Users" path it was added to.
        if (listener_3 != null) myDatabase.getReference("Users").removeEventListener(listener_3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addAuthStateListener call in onCreate, so the auth callback no longer
        // reaches this fragment after it is destroyed.
        mAuth.removeAuthStateListener(mAuthListener);
    }

}
