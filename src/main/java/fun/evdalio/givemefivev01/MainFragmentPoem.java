/*
 * Shows a main menu in one of two modes, songs or poems, chosen by the is_song argument, and sends
 * each button press to another fragment by replacing the fl_main_content container. The auth
 * listener set up in onCreate and the arguments read in onCreateView both fill user_id, and either
 * can start findUser. findUser keeps a child listener on the Users node, which rebuilds the online
 * count in tv_online and reads the signed-in user's points. The click handlers set mode before
 * navigating, and the Bundles they build carry user_id, user_name and mode forward.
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
import android.util.DisplayMetrics;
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

public class MainFragmentPoem extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    ConstraintLayout fl_main_fragment;
    ChildEventListener listener_1;
    ChildEventListener listener_2;
    ChildEventListener listener_3;
    ChildEventListener listener_4;
    String user_id;
    String user_name;
    /**
     * Set to "feather" or "hand_with_feather" by the two lower buttons just before navigating; the
     * category screen is always given the literal "hand" instead.
     */
    String mode;
    String editors_current;
    Integer editors_current_count;
    /**
     * Running count of online users. findUser and onChildChanged reset it to zero, and
     * onChildAdded increments it once for each online user replayed from the Users node.
     */
    Integer online_users = 0;
    Integer points_collected = 0;
    Integer count_storyboard = 0;
    Integer count_poem = 0;
    Integer count_script = 0;
    Integer count_songtext = 0;
    Integer count_editor = 0;


    /**
     * False unless the arguments carry is_song, because Bundle.getBoolean returns false for a
     * missing key.
     */
    boolean is_song;
    TextView tv_message_main;
    TextView tv_intro_main;
    TextView tv_main_title;
    TextView tv_hand;
    TextView tv_feather;
    TextView tv_hand_with_feather;
    TextView tv_online;
    ImageButton btn_hand;
    ImageButton btn_feather;
    ImageButton btn_hand_with_feather;
    Button btn_give_me_five_fun;
    Button btn_tutorial;
    ImageButton ib_give_me_five_fun;
    ImageButton ib_joyro;


    View view;


    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    FirebaseDatabase myDatabase;
    /**
     * Kept so the next findUser call can detach the previous listener_3 from the same Users
     * reference before attaching a new one.
     */
    DatabaseReference reference;

    public MainFragmentPoem() {
        // Required empty public constructor
    }

    /**
     * This factory stores param1 and param2, which this class never reads.
     */
    public static MainFragmentPoem newInstance(String param1, String param2) {
        MainFragmentPoem fragment = new MainFragmentPoem();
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
        mAuthListener = new FirebaseAuth.AuthStateListener(){
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();

                if (user != null) {
                    user_id = user.getUid();
                    // A display name of null or a single character leaves user_name unset and does
                    // not start findUser.
                    if (user.getDisplayName()!=null&&user.getDisplayName().length()>1) {
                        user_name = user.getDisplayName();
                        findUser();
                    }
                }
            }
        };
        // Paired with removeAuthStateListener in onDestroy.
        mAuth.addAuthStateListener(mAuthListener);

        myDatabase = FirebaseDatabase.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_main_poem, container, false);

        fl_main_fragment = view.findViewById(R.id.fl_main_fragment);
        tv_message_main = view.findViewById(R.id.tv_message_main);
        // Lets the message text scroll by touch when it is longer than the view.
        tv_message_main.setMovementMethod(new ScrollingMovementMethod());
        tv_intro_main = view.findViewById(R.id.tv_intro_main);
        tv_intro_main.setMovementMethod(new ScrollingMovementMethod());
        tv_main_title = view.findViewById(R.id.tv_main_title);
        tv_hand = view.findViewById(R.id.tv_hand);
        tv_feather = view.findViewById(R.id.tv_feather);
        tv_hand_with_feather = view.findViewById(R.id.tv_hand_with_feather);
        tv_online = view.findViewById(R.id.tv_online);


        if(Locale.getDefault().toString().equals("de_DE")||Locale.getDefault().toString().equals("de_CH")){
        }
        else if(Locale.getDefault().toString().equals("de_AT")){
        }

        // Runs after the auth listener may already have set user_id; Bundle.getString returns null
        // for a missing key, so arguments without "user_id" clear it.
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            is_song = getArguments().getBoolean("is_song");
        }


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

        btn_hand = view.findViewById(R.id.btn_hand);;
        btn_hand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In song mode the hand button opens script input; otherwise it opens category
                // select with mode "hand".
                if (is_song)
                    startScriptInputFragment();
                else
                    startCategorySelectFragment();
            }
        });
        btn_feather = view.findViewById(R.id.btn_feather);;
        btn_feather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = "feather";
                if (is_song)
                    startSongtextSelectFragment();
                else
                    startPoemSelectFragment();
            }
        });
        btn_hand_with_feather = view.findViewById(R.id.btn_hand_with_feather);
        btn_hand_with_feather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = "hand_with_feather";
                if (is_song)
                    startSongtextSelectFragment();
                else
                    startPoemSelectFragment();
            }
        });

        btn_give_me_five_fun = view.findViewById(R.id.btn_give_me_five_fun);
        btn_give_me_five_fun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUrl("http://poems.example");
            }
        });

        btn_tutorial = view.findViewById(R.id.btn_tutorial);
        btn_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUrl(getString(R.string.url_tutorial_video));
            }
        });


        // Swaps every label, both icons and the feather padding between the two modes. For
        // example, the song icon gets 10dp left and bottom padding, while the poem icon gets 10dp
        // top padding only.
        if (is_song) {
            tv_main_title.setText(R.string.songs);
            tv_hand.setText(R.string.new_script);
            tv_feather.setText(R.string.write_song);
            tv_hand_with_feather.setText(R.string.sing_songs);
            btn_feather.setImageResource(R.drawable.microphone_only);
            btn_feather.setPadding(dpToPx(10), 0, 0, dpToPx(10));
            btn_hand_with_feather.setImageResource(R.drawable.hand_with_microphone);
            tv_intro_main.setText(R.string.intro_main_song);
        }
        else {
            tv_main_title.setText(R.string.poems);
            tv_hand.setText(R.string.new_words);
            tv_feather.setText(R.string.write_poem);
            tv_hand_with_feather.setText(R.string.read_poems);
            btn_feather.setImageResource(R.drawable.feather_only);
            btn_feather.setPadding(0, dpToPx(10), 0, 0);
            btn_hand_with_feather.setImageResource(R.drawable.hand_with_feather);
            tv_intro_main.setText(R.string.intro_main);
        }


        hideSoftKeyboard();

        // findUser may already have run from the auth listener; running it again is allowed
        // because it first detaches the listener it added before.
        if (user_id != null) {
            findUser();
        }
        return view;
    }

    /**
     * The cast truncates toward zero, so with density 1.5, 16px gives 10.66 and returns 10.
     */
    public final int pxToDp(int px){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dp = (int) (px/displayMetrics.density);
        return dp;
    }
    /**
     * Multiplies by the screen density and truncates, so 10dp is 20px at density 2.0 and 15px at
     * density 1.5.
     */
    public final int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    /**
     * Replaces the activity's fl_main_content container and adds the change to the back stack, so
     * Back returns to this menu; the other start methods use the same transaction.
     */
    public void startCategorySelectFragment() {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putString("user_name", user_name);
        args.putString("mode", "hand");
        CategorySelectFragment categorySelectFragment = new CategorySelectFragment();
        categorySelectFragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_main_content, categorySelectFragment)
                .addToBackStack(null)
                .commit();
    }

    public void startScriptInputFragment() {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putString("user_name", user_name);
        ScriptInputFragment scriptInputFragment = new ScriptInputFragment();
        scriptInputFragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_main_content, scriptInputFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Passes user_id and mode but no user_name, unlike the songtext screen.
     */
    public void startPoemSelectFragment() {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putString("mode", mode);
        PoemSelectFragment poemSelectFragment = new PoemSelectFragment();
        poemSelectFragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_main_content, poemSelectFragment)
                .addToBackStack(null)
                .commit();
    }
    public void startSongtextSelectFragment() {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putString("user_name", user_name);
        args.putString("mode", mode);
        SongtextSelectFragment songtextSelectFragment = new SongtextSelectFragment();
        songtextSelectFragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_main_content, songtextSelectFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opened from the title and the online label, and asks the user list to show online users
     * only.
     */
    public void startUserSelectFragment() {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putBoolean("online_only", true);
        UserSelectFragment userSelectFragment = new UserSelectFragment();
        userSelectFragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_main_content, userSelectFragment)
                .addToBackStack(null)
                .commit();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this fragment is reported visible, the activity may rotate to any of the four
        // orientations the sensor reports.
        if (isVisibleToUser) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }


    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it, usually a browser.
     */
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    public void hideSoftKeyboard() {
        // Hiding the keyboard needs the window token of the focused view, so nothing happens when
        // no view has focus.
        if(getActivity().getCurrentFocus()!=null) {
            ((InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Attaching a ChildEventListener makes Firebase call onChildAdded once for every existing
     * child under Users and again for each child added later; that replay is what rebuilds
     * online_users from zero.
     */
    public void findUser() {
        // Reset before the replay so a second call does not add the new counts on top of the old
        // ones.
        online_users = 0;
        // Without this removal each call would leave another listener on Users, and every user
        // would be counted once per listener.
        if (listener_3 != null)
            reference.removeEventListener(listener_3);
        listener_3 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                User user = dataSnapshot.getValue(User.class);
                // Users whose name is null or a single character are neither counted nor checked
                // against user_id.
                if (user.getUser_name()!=null&&user.getUser_name().length()>1) {
                    if (user.getStatus()!=null&&user.getStatus().equals("online")) {
                        online_users++;
                        // The label is rewritten after each online user, so with three online
                        // users it shows "1 online", then "2 online", then "3 online"; with none
                        // online it keeps the "0 online" that onChildChanged writes.
                        String text = online_users + " online";
                        tv_online.setText(text);
                    }
                    if (user.getUser_id().equals(user_id)) {
                        // Points are taken only from the node whose user_id matches this user's
                        // id; a missing value counts as zero.
                        if (user.getPoints_collected()!=null)
                            points_collected = user.getPoints_collected();
                        else
                            points_collected = 0;
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Any change to any user restarts findUser, which detaches this listener, attaches
                // a fresh one and recounts all users through onChildAdded.
                online_users = 0;
                tv_online.setText(online_users + " online");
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
        // Removing the listener here keeps Users callbacks from writing to tv_online after the
        // view is gone; the removal uses a new reference to the same Users path.
        if (listener_3 != null)
            myDatabase.getReference("Users").removeEventListener(listener_3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the auth listener added in onCreate, so it does not fire for a destroyed
        // fragment.
        mAuth.removeAuthStateListener(mAuthListener);
    }
}
