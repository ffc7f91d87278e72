/*
 * Shows the app's home screen: a message from the database, a live count of online users, and
 * buttons that open the poem, song and user-selection screens or external pages. Once a user id
 * and a display name are known, it watches the Users node. When that user's own record arrives, it
 * rebuilds their score by listening to the Storyboards, Poems, Scripts, Songtexts and Recordings
 * nodes, adding points and category counts to shared fields as each item is delivered. While it
 * reads poems it also takes the user's name out of each poem's list of current editors. The score
 * is written back to the user's record when the fragment pauses, and the Users listener is
 * detached when the view is destroyed.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class MainFragment extends Fragment {

    /**
     * Its listener is registered in onCreate and fills user_id and user_name when a signed-in user
     * is reported.
     */
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Root of the inflated layout; the widget fields below are looked up from it in onCreateView,
     * and the database callbacks write into tv_message_main and tv_online.
     */
    View view;
    ConstraintLayout fl_main_fragment;
    TextView tv_message_main;
    TextView tv_intro_main;
    TextView tv_main_title;
    TextView tv_hand;
    TextView tv_feather;
    TextView tv_online;
    TextView tv_hand_with_feather;
    ImageButton btn_hand_with_feather;
    ImageButton btn_hand_with_microphone;
    String mode;
    Button btn_give_me_five_fun;
    ImageButton ib_give_me_five_fun;
    ImageButton ib_joyro;
    ImageView iv_youtube;
    ImageView iv_instagram;

    boolean is_song;
    /**
     * Running score of the current user. It stays null until the user's own record is seen in
     * findUser, where it is reset to 100, and onPause writes to the database only once it is
     * non-null.
     */
    Integer points_calculated;
    FirebaseDatabase myDatabase;
    /**
     * Id of the signed-in user, taken from the arguments or from the auth listener; content items
     * are matched against it.
     */
    String user_id;
    /**
     * Set only when the display name is longer than one character; calculatePoints,
     * sendCalculatedPointsToDatabase and removeFromEditorsCurrent do nothing without it.
     * Storyboard winners and a poem's current-editors string are matched by this name rather than
     * by the id.
     */
    String user_name;
    /**
     * Each find method keeps its listener so that a later call can detach the earlier registration
     * first: 1 Storyboards, 2 Poems, 3 Users, 4 Songtexts, 5 Recordings, 6 Scripts.
     */
    ChildEventListener listener_1;
    ChildEventListener listener_2;
    ChildEventListener listener_3;
    ChildEventListener listener_4;
    ChildEventListener listener_5;
    ChildEventListener listener_6;
    /**
     * Reassigned by nearly every database method, each of which points it at its own node right
     * before use, so its value between calls carries no meaning.
     */
    DatabaseReference reference;
    /**
     * Online users counted in the current pass of listener_3; findUser resets it to 0 before
     * re-registering, so replayed users are not counted twice.
     */
    Integer online_users;
    /**
     * Points already stored on the user's record; added to points_calculated to form points_total.
     */
    Integer points_collected;
    /**
     * Per-type and per-category counters, reset to 0 each time the user's own record is delivered;
     * only the five category counters are written back to the database.
     */
    Integer count_storyboard;
    Integer count_poem;
    Integer count_script;
    Integer count_songtext;
    Integer count_recording;
    Integer count_editor;
    Integer count_love;
    Integer count_liberty;
    Integer count_nature;
    Integer count_hope;
    Integer count_faith;
    /**
     * Length of a poem's editor list after this user is removed; it is written back together with
     * the list.
     */
    Integer editors_current_count;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Counters start at 0 rather than null because the listeners update them with +=, which would
     * unbox a null Integer.
     */
    public MainFragment() {
        // Required empty public constructor
        online_users = 0;
        points_collected = 0;
        count_storyboard = 0;
        count_poem = 0;
        count_script = 0;
        count_songtext = 0;
        count_recording = 0;
        count_editor = 0;
        count_love = 0;
        count_liberty = 0;
        count_nature = 0;
        count_hope = 0;
        count_faith = 0;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance(String param1, String param2) {
        // The two strings are stored in the arguments under the keys param1 and param2.
        MainFragment fragment = new MainFragment();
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
        // The listener runs when it is registered and on each later sign-in change. For a user
        // whose display name is longer than one character, it stores the id and name and starts
        // findUser, so a missing or one-letter name leaves the score logic idle.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if(firebaseUser!=null){
                    user_id = firebaseUser.getUid();
                    if(firebaseUser.getDisplayName()!=null && firebaseUser.getDisplayName().length()>1) {
                        user_name = firebaseUser.getDisplayName();
                        findUser();
                    }
                }
            }
        };
        // The listener calls findUser, which needs myDatabase, so the callback must not run before
        // the next line assigns it.
        mAuth.addAuthStateListener(mAuthListener);
        myDatabase = FirebaseDatabase.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_main, container, false);
        fl_main_fragment = view.findViewById(R.id.fl_main_fragment);
        tv_message_main = view.findViewById(R.id.tv_message_main);
        // Scrolling movement lets long server messages scroll inside the fixed-size text view.
        tv_message_main.setMovementMethod(new ScrollingMovementMethod());
        tv_intro_main = view.findViewById(R.id.tv_intro_main);
        tv_intro_main.setMovementMethod(new ScrollingMovementMethod());
        tv_main_title = view.findViewById(R.id.tv_main_title);
        tv_hand = view.findViewById(R.id.tv_hand);
        tv_feather = view.findViewById(R.id.tv_feather);
        tv_online = view.findViewById(R.id.tv_online);
        // A caller can pass user_id directly, so the Users listener can start before the auth
        // listener reports.
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            is_song = getArguments().getBoolean("is_song");
        }
        // Tapping the title or the online counter opens the user list limited to online users.
        tv_main_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserSelectFragment();
            }
        });
        tv_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserSelectFragment();
            }
        });
        btn_hand_with_feather = view.findViewById(R.id.btn_hand_with_feather);
        btn_hand_with_feather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainFragmentPoem();
            }
        });
        btn_hand_with_microphone = view.findViewById(R.id.btn_hand_with_microphone);
        btn_hand_with_microphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainFragmentSong();
            }
        });
        btn_give_me_five_fun = view.findViewById(R.id.btn_give_me_five_fun);
        btn_give_me_five_fun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUrl("http://creators.example");
            }
        });
        iv_youtube = view.findViewById(R.id.iv_youtube);
        iv_youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUrl("https://www.youtube.com/channel/UCexamplechannel0000000?view_as=subscriber");
            }
        });
        iv_instagram = view.findViewById(R.id.iv_instagram);
        iv_instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUrl("https://www.instagram.com/creators_example/");
            }
        });
        hideSoftKeyboard();
        // The admin message loads whether or not a user is known; findUser starts here only when
        // an id is already present, otherwise the auth listener starts it later.
        findAdminpanel();
        if(user_id!=null)findUser();
        return view;
    }

    /**
     * Each child of Adminpanels is delivered to onChildAdded at registration and again whenever
     * one is added later, and each delivery overwrites the main message, so the last child
     * delivered decides the text. The language is picked by the prefix of the default locale
     * string: "de_DE" gets the German message, "es_ES" the Spanish one, and any other locale,
     * including pt and fr, the English one.
     */
    public void findAdminpanel(){

        reference = myDatabase.getReference("Adminpanels");
        reference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                Adminpanel adminpanel = dataSnapshot.getValue(Adminpanel.class);
                if (Locale.getDefault().toString().startsWith("de")){
                    tv_message_main.setText(adminpanel.getMessage_main_de());
                } else {
                    if (Locale.getDefault().toString().startsWith("es")){
                        tv_message_main.setText(adminpanel.getMessage_main_es());
                    } else {
                        if (Locale.getDefault().toString().startsWith("pt")){
                            tv_message_main.setText(adminpanel.getMessage_main_en());
                        } else {
                            if (Locale.getDefault().toString().startsWith("fr")){
                                tv_message_main.setText(adminpanel.getMessage_main_en());
                            } else {
                                tv_message_main.setText(adminpanel.getMessage_main_en());
                            }
                        }
                    }
                }
            }

            // Changes, removals and moves of admin panels leave the shown message as it is.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * The poem and song screens replace the content container and go on the back stack, so Back
     * returns here.
     */
    public void startMainFragmentPoem(){
        MainFragmentPoem fragment = new MainFragmentPoem();
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, fragment).addToBackStack(null).commit();
    }

    public void startMainFragmentSong(){
        MainFragmentSong fragment = new MainFragmentSong();
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, fragment).addToBackStack(null).commit();
    }

    /**
     * Passes the current user id and online_only set to true, then replaces the content container
     * with the back stack kept.
     */
    public void startUserSelectFragment(){
        Bundle args = new Bundle();
        args.putString("user_id",user_id);
        args.putBoolean("online_only",true);
        UserSelectFragment fragment = new UserSelectFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only when the fragment becomes visible and is attached does it let the sensor choose
        // among all four orientations.
        if (isVisibleToUser) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    /**
     * Fires an ACTION_VIEW intent so the system picks an app that can open the address.
     */
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    public void hideSoftKeyboard(){
        // The keyboard is hidden only when some view has focus, because that view's window token
        // is needed for the call.
        if(getActivity().getCurrentFocus()!=null){
            InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
        }
    }

    /**
     * Counts online users and finds the current user's record in one pass over Users. Registration
     * delivers every existing user to onChildAdded, and later additions arrive the same way.
     */
    public void findUser() {
        online_users = 0;
        // Removing the previous listener first keeps a single Users listener; otherwise every call
        // would add another one and each user would be counted again.
        if(listener_3!=null)myDatabase.getReference("Users").removeEventListener(listener_3);
        listener_3 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                User user = snapshot.getValue(User.class);
                // find online users
                if (user.getUser_name()!=null && user.getUser_name().length()>1){
                    if(user.getStatus()!=null && user.getStatus().equals("online")) {
                        online_users++;
                        String str_online = online_users + " online";
                        tv_online.setText(str_online);
                    }
                    // find this user
                    if(user.getUser_id().equals(user_id)){
                        // Own record found: the score starts again at a base of 100 and every
                        // counter is cleared before the content is re-queried. Example: two own
                        // poems, editor on one other poem and participant in one foreign
                        // storyboard give 100 + 2×50 + 20 + 30 = 250.
                        points_calculated = 100;
                        count_storyboard = count_poem = count_script = count_songtext = count_recording = count_editor = 0;
                        count_love = count_liberty = count_nature = count_hope = count_faith = 0;
                        // calculatePoints only registers listeners, so the content points arrive
                        // later, after points_collected below has been set.
                        calculatePoints();
                        if(user.getPoints_collected()!=null){
                            points_collected=user.getPoints_collected();
                        } else {
                            points_collected=0;
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                // Any change under Users, such as another user going online, runs findUser again.
                // That replaces this listener and replays all users, so the online count and the
                // score are rebuilt from scratch.
                online_users = 0;
                if(user_id!=null)findUser();
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {}

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}

            @Override
            public void onCancelled(DatabaseError error) {}
        };
        reference = myDatabase.getReference("Users");
        reference.addChildEventListener(listener_3);
    }

    /**
     * Registers the five content listeners. Their callbacks add to points_calculated as items
     * arrive, with no set order between the nodes; without a usable user_name nothing is
     * registered.
     */
    public void calculatePoints(){
        if(user_name!=null && user_name.length()>1) {
            findStoryboard();
            findPoem();
            findScript();
            findSongtext();
            findRecording();
        }
    }

    /**
     * Category numbers 1 to 5 raise love, liberty, nature, hope and faith in that order; any other
     * number changes nothing.
     */
    private void count_category(Integer category) {
        if(category==1){
            count_love +=1;
        } else {
            if(category==2){
                count_liberty +=1;
            } else {
                if(category==3){
                    count_nature +=1;
                } else {
                    if (category==4){
                        count_hope +=1;
                    } else {
                        if (category==5){
                            count_faith +=1;
                        }
                    }
                }
            }
        }
    }


    /**
     * An own storyboard gives 50 points and a category count, minus its prize when one is set and
     * the stored user_name is not SiteAdmin. A foreign one gives 30 when its participants contain
     * the user id, and adds its prize when the winner name equals user_name. Example: own
     * storyboard with prize 40 gives +10, and winning a foreign one with prize 40 as a participant
     * gives +70.
     */
    public void findStoryboard() {
        reference = myDatabase.getReference("Storyboards");
        if(listener_1!=null)reference.removeEventListener(listener_1);
        listener_1 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                Storyboard storyboard = snapshot.getValue(Storyboard.class);
                Integer completion_state = storyboard.getCompletion_state();
                if (storyboard.getUser_id()!=null && storyboard.getUser_id().equals(user_id)) {
                    // contributor
                    points_calculated += 50;
                    count_storyboard += 1;
                    count_category(storyboard.getCategory());
                    if (storyboard.getPrize() != null && !storyboard.getUser_name().equals("SiteAdmin")){
                        points_calculated -= storyboard.getPrize();
                    }
                } else {
                    // participant
                    if (storyboard.getParticipants() != null && storyboard.getParticipants().contains(user_id)) {
                        points_calculated += 30;
                    }
                    // winner of the storyboard
                    if (storyboard.getWinner_user_name() != null && storyboard.getWinner_user_name().equals(user_name)) {
                        points_calculated += storyboard.getPrize();
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {}
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onCancelled(DatabaseError error) {}
        };
        // Ordering by user_id sets no range, so every storyboard is still delivered to the
        // listener.
        reference.orderByChild("user_id").addChildEventListener(listener_1);

        // Logs the number of storyboards once after loading; scoring does not depend on it.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                System.out.println("We're done loading the initial " + snapshot.getChildrenCount() + " items");
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * An own poem gives 50 points plus type and category counts; a foreign poem whose editors
     * contain the user id gives 20 and counts one edit. Every poem delivered, own or not, is then
     * passed to removeFromEditorsCurrent.
     */
    public void findPoem() {
        reference = myDatabase.getReference("Poems");
        if(listener_2!=null)reference.removeEventListener(listener_2);
        listener_2 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                Poem poem = snapshot.getValue(Poem.class);
                if (poem.getUser_id()!=null && poem.getUser_id().equals(user_id)) {
                    // contributor
                    points_calculated += 50;
                    count_poem += 1;
                    count_category(poem.getCategory());
                } else {
                    // editor
                    if (poem.getEditors() != null && poem.getEditors().contains(user_id)) {
                        points_calculated += 20;
                        count_editor += 1;
                    }
                }
                // remove this user from the poem's current editors
                removeFromEditorsCurrent(poem.getEditors_current(),poem.getKey());
            }
            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {}
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onCancelled(DatabaseError error) {}
        };
        reference.orderByChild("user_id").addChildEventListener(listener_2);

    }
    /**
     * Each own script gives 50 points and raises the script count and its category count.
     */
    public void findScript(){
        reference = myDatabase.getReference("Scripts");
        if(listener_6!=null)reference.removeEventListener(listener_6);
        listener_6 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                Script script = snapshot.getValue(Script.class);
                if (script.getUser_id()!=null && script.getUser_id().equals(user_id)) {
                    // contributor
                    points_calculated += 50;
                    count_category(script.getCategory());
                    count_script +=1;
                }
            }
            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {}
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onCancelled(DatabaseError error) {}
        };
        reference.orderByChild("user_id").addChildEventListener(listener_6);

    }

    /**
     * Each own song text gives 50 points and raises the song text count and its category count.
     */
    public void findSongtext() {
        reference = myDatabase.getReference("Songtexts");
        if(listener_4!=null)reference.removeEventListener(listener_4);
        listener_4 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                Songtext songtext = snapshot.getValue(Songtext.class);
                if (songtext.getUser_id()!=null && songtext.getUser_id().equals(user_id)) {
                    // contributor
                    points_calculated += 50;
                    count_category(songtext.getCategory());
                    count_songtext +=1;
                }
            }
            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {}
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onCancelled(DatabaseError error) {}
        };
        reference.orderByChild("user_id").addChildEventListener(listener_4);

    }

    /**
     * Each own recording gives 50 points and raises the recording count and its category count.
     */
    public void findRecording() {
        reference = myDatabase.getReference("Recordings");
        if(listener_5!=null)reference.removeEventListener(listener_5);
        listener_5 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                Recording recording = snapshot.getValue(Recording.class);
                if (recording.getUser_id()!=null && recording.getUser_id().equals(user_id)) {
                    // contributor
                    points_calculated += 50;
                    count_category(recording.getCategory());
                    count_recording +=1;
                }
            }
            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {}
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onCancelled(DatabaseError error) {}
        };
        reference.orderByChild("user_id").addChildEventListener(listener_5);
    }

    /**
     * updateChildren writes only the listed keys under Users/user_id and leaves the other fields
     * of the record as they are. Example: 250 calculated plus 120 collected stores points_total
     * 370. The per-type counters are not sent.
     */
    public void sendCalculatedPointsToDatabase(){
        if(user_name!=null && user_name.length()>1) {
            reference = myDatabase.getReference("Users");
            DatabaseReference databaseReference = reference.child(user_id);
            Map<String, Object> map = new HashMap<>();
            map.put("points_total", (points_calculated + points_collected));
            map.put("points_calculated", points_calculated);
            map.put("count_love", count_love);
            map.put("count_liberty", count_liberty);
            map.put("count_nature", count_nature);
            map.put("count_hope", count_hope);
            map.put("count_faith", count_faith);
            databaseReference.updateChildren(map);
        }
    }

    /**
     * Expects names joined by comma and space. Example: "alpha, beta, gamma" with user_name "beta"
     * becomes "alpha, gamma" with count 2, and "beta" alone becomes "" with count 0. The guard is
     * a substring test, while List.remove drops only the first entry exactly equal to the name.
     * The result is written to Poems/poem_key; the poems listener handles only additions, so this
     * update does not trigger it again.
     */
    public void removeFromEditorsCurrent(String editors_current, String poem_key){
        if(user_name!=null && user_name.length()> 1 ){
            if(editors_current != null && editors_current.contains(user_name)) {
                Map<String, Object> map = new HashMap<>();
                String[] split = editors_current.split(", ");
                List<String> list = new ArrayList<String>(Arrays.asList(split));
                list.remove(user_name);
                String[] new_editors_current_split = list.toArray(new String[0]);
                String editors_current_string;
                if(new_editors_current_split.length==0){
                    editors_current_count = 0;
                    editors_current_string = "";
                } else {
                    editors_current_string = new_editors_current_split[0];
                    editors_current_count = new_editors_current_split.length;
                    for (int j = 1; j < new_editors_current_split.length; j++) {
                        editors_current_string += ", " + new_editors_current_split[j];
                    }
                }
                map.put("editors_current", editors_current_string);
                map.put("editors_current_count", editors_current_count);
                reference = myDatabase.getReference("Poems");
                DatabaseReference databaseR = reference.child(poem_key);
                databaseR.updateChildren(map);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends whatever has built up so far; the listeners keep adding, so a later pause sends
        // newer totals.
        if(points_calculated != null)sendCalculatedPointsToDatabase();
    }

    @Override
    public void onDestroyView() {
        // Only the Users listener is removed here; the five content listeners stay registered.
        super.onDestroyView();
        // Away from home (e.g. editing a poem), a change in Users must not recalculate and take
        // this user out of the editors_current of the poem being edited.
        if(listener_3!=null)myDatabase.getReference("Users").removeEventListener(listener_3);
    }
}
