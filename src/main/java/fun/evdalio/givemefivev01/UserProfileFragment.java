/*
 * Shows and edits a user profile stored in Firebase under the Users node, either for the signed-in
 * user or, when the fragment gets an argument Bundle, read-only for the user whose key is under
 * "user_id". onCreate picks that mode and registers an auth listener; once a user is signed in, it
 * calls findUser, which listens for that one Users child and copies it into the controls through
 * fillUserProfile. onCreateView binds the controls, locks them for another user's profile, and
 * wires the save button to saveUserProfile and then to MainActivity. Separately, calculatePoints
 * attaches child listeners on Storyboards, Poems, Scripts, Songtexts and Recordings that add to
 * points_calculated and the count fields, and sendCalculatedPointsToDatabase writes those totals
 * back under the user's Users entry. All these methods share the single reference field, which
 * each lookup repoints to its own node.
 */
package fun.evdalio.givemefivev01;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

// this fragment prepares the user profile page
public class UserProfileFragment extends Fragment {
    // *****************************************
    // constructor, start, stop, etc.
    // constructor
    public UserProfileFragment() {
        // The counters are Integer objects, so without these zeros they would be null and the
        // first increment such as count_love + 1 would throw on unboxing; points_calculated is not
        // reset here and keeps its field start value of 100.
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
    // create a new fragment instance
    public static UserProfileFragment newInstance(String param1, String param2) {
        // The strings go under the ARG_PARAM1 and ARG_PARAM2 keys; onCreate only checks that some
        // argument Bundle exists, so any fragment built here opens in the read-only mode for
        // another user's profile.
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    // create fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whether arguments are present is the only thing that decides between own profile and
        // another user's profile, and the other user's key is then read from "user_id".
        if (getArguments() != null) {
            // profile of another user, passed in the arguments
            external_user = true;               // external user
            user_id = getArguments().getString("user_id");
        }
        // authenticate user
        mAuth = FirebaseAuth.getInstance();
        // Nothing happens while nobody is signed in; once a user is signed in, this picks the
        // user_id to look up and starts findUser.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in, get information from current user
                    if (getArguments() != null) {
                        // With arguments, the user_id read in onCreate is kept, so another user's
                        // profile is only loaded while someone is signed in.
                        external_user = true;               // external user
                    } else {
                        // own profile of the signed in user
                        external_user = false;
                        // For the own profile the key in Users is the auth uid; email and display
                        // name from the auth account are shown at once and later overwritten by
                        // fillUserProfile if the database record arrives.
                        user_id = user.getUid();
                        // These setText calls need et_email and et_user_name already bound by
                        // onCreateView.
                        et_email.setText(user.getEmail());
                        et_user_name.setText(user.getDisplayName());
                    }
                    findUser();
                }
            }
        };
        // Registered here and removed in onDestroy, together with the Users listener that findUser
        // attaches.
        mAuth.addAuthStateListener(mAuthListener);
        // create database connection
        myDatabase = FirebaseDatabase.getInstance();
        // This shared field is repointed by findUser, the find methods for content and
        // sendCalculatedPointsToDatabase, so its node depends on which of them ran last.
        reference = myDatabase.getReference("Users");
    }
    // return view
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        // connect variable handles with controls on screen
        tv_count_love = view.findViewById(R.id.tv_count_love);
        tv_count_liberty = view.findViewById(R.id.tv_count_liberty);
        tv_count_nature = view.findViewById(R.id.tv_count_nature);
        tv_count_hope = view.findViewById(R.id.tv_count_hope);
        tv_count_faith = view.findViewById(R.id.tv_count_faith);
        et_introduction = view.findViewById(R.id.et_introduction);
        et_email = view.findViewById(R.id.et_email);
        et_name = view.findViewById(R.id.et_name);
        et_user_name = view.findViewById(R.id.et_user_name);
        rb_female =  view.findViewById(R.id.rb_female);
        rb_male =  view.findViewById(R.id.rb_male);
        et_age = view.findViewById(R.id.et_age);
        et_country = view.findViewById(R.id.et_country);
        et_city = view.findViewById(R.id.et_city);
        cb_german =  view.findViewById(R.id.cb_german);
        cb_english =  view.findViewById(R.id.cb_english);
        cb_spanish =  view.findViewById(R.id.cb_spanish);
        cb_portuguese =  view.findViewById(R.id.cb_portuguese);
        cb_french =  view.findViewById(R.id.cb_french);
        cb_others =  view.findViewById(R.id.cb_others);
        cb_read = view.findViewById(R.id.cb_read);
        cb_write = view.findViewById(R.id.cb_write);
        cb_music = view.findViewById(R.id.cb_music);
        cb_sing = view.findViewById(R.id.cb_sing);
        // The same font resource is applied to every check box; getContext is available here
        // because the fragment is attached while its view is created.
        cb_german.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_english.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_spanish.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_portuguese.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_french.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_others.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_read.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_write.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_music.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        cb_sing.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        // external_user was set in onCreate, before this runs, so the read-only mode is applied
        // before any data is filled in.
        if (external_user) {
            // profile of another user
            // make fields uneditable
            et_introduction.setFocusableInTouchMode(false);
            et_email.setFocusableInTouchMode(false);
            et_name.setFocusableInTouchMode(false);
            // Another user's email is hidden, although fillUserProfile still writes it into the
            // hidden field.
            et_email.setVisibility(View.GONE);
            et_user_name.setFocusableInTouchMode(false);
            rb_female.setEnabled(false);
            rb_male.setEnabled(false);
            et_age.setFocusableInTouchMode(false);
            et_country.setFocusableInTouchMode(false);
            et_city.setFocusableInTouchMode(false);
            cb_german.setEnabled(false);
            cb_english.setEnabled(false);
            cb_spanish.setEnabled(false);
            cb_portuguese.setEnabled(false);
            cb_french.setEnabled(false);
            cb_others.setEnabled(false);
            cb_read.setEnabled(false);
            cb_write.setEnabled(false);
            cb_music.setEnabled(false);
            cb_sing.setEnabled(false);
        }
        // save user profile
        btn_save_user_profile = view.findViewById(R.id.btn_save_user_profile);
        // The button both saves and leaves; another user's profile skips the write but still
        // returns to the start page.
        btn_save_user_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Another user's profile is only shown, never written.
                if (!external_user) saveUserProfile();
                // return to start page
                Intent myIntent = new Intent(getContext(), MainActivity.class);
                startActivity(myIntent);
            }
        });
        // return view
        hideSoftKeyboard();
        return view;
    }
    // hide soft keyboard
    public void hideSoftKeyboard() {
        // hideSoftInputFromWindow needs the window token of a focused view, so nothing is done
        // when no view has focus.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
    // *****************************************
    // read from and write to database
    // find in database
    public void findUser(){
        // search for parameter in database
        reference = myDatabase.getReference("Users");
        // Each signed-in auth event looks the user up again, so the previous listener is removed
        // first; onDestroy removes the last one.
        if (listener_3 != null) reference.removeEventListener(listener_3);
        // orderByKey().equalTo(user_id) limits the query to the one child whose key is user_id, so
        // onChildAdded runs once for an existing record, or later when that record is created;
        // later edits reach onChildChanged, which leaves the screen as it is.
        listener_3 = reference.orderByKey().equalTo(user_id).addChildEventListener(new ChildEventListener() {
            @Override
            public void  onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                // call if parameter fits
                if(snapshot.getValue(User.class) != null) {
                    MyUserProfile = snapshot.getValue(User.class);
                    fillUserProfile();
                    // admin is only ever set to true here; a missing or false flag leaves the
                    // field at its default of false.
                    if (MyUserProfile.getAdmin() != null) {
                        if (MyUserProfile.getAdmin()) admin = true;
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // call if parameter is canceled
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // call if parameter is removed
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // call if parameter is changed
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // call if parameter is moved
            }
        });
    }
    // fill user_profile
    public void fillUserProfile() {
        // Counts are written only when present, so a record without them keeps whatever text the
        // layout gives those views.
        if (MyUserProfile.getCount_love() != null) tv_count_love.setText(String.valueOf(MyUserProfile.getCount_love()));
        if (MyUserProfile.getCount_liberty() != null) tv_count_liberty.setText(String.valueOf(MyUserProfile.getCount_liberty()));
        if (MyUserProfile.getCount_nature() != null) tv_count_nature.setText(String.valueOf(MyUserProfile.getCount_nature()));
        if (MyUserProfile.getCount_hope() != null) tv_count_hope.setText(String.valueOf(MyUserProfile.getCount_hope()));
        if (MyUserProfile.getCount_faith() != null) tv_count_faith.setText(String.valueOf(MyUserProfile.getCount_faith()));
        // Text fields are set even when the stored value is null, which a TextView shows as empty
        // text.
        et_introduction.setText(MyUserProfile.getIntroduction());
        et_email.setText(MyUserProfile.getEmail());
        et_name.setText(MyUserProfile.getName());
        et_user_name.setText(MyUserProfile.getUser_name());
        // Gender is stored as "f" or "m"; any other stored string unchecks both buttons.
        if (MyUserProfile.getGender() != null) {
            rb_female.setChecked(MyUserProfile.getGender().equals("f"));
            rb_male.setChecked(MyUserProfile.getGender().equals("m"));
        }
        // Age is stored as a number and shown through toString, for example 42 becomes "42".
        if (MyUserProfile.getAge() != null) et_age.setText(MyUserProfile.getAge().toString());
        et_country.setText(MyUserProfile.getCountry());
        et_city.setText(MyUserProfile.getCity());
        // setChecked takes a primitive boolean, so each stored Boolean is checked for null before
        // it is unboxed.
        if (MyUserProfile.getGerman() != null) cb_german.setChecked(MyUserProfile.getGerman());
        if (MyUserProfile.getEnglish() != null) cb_english.setChecked(MyUserProfile.getEnglish());
        if (MyUserProfile.getSpanish() != null) cb_spanish.setChecked(MyUserProfile.getSpanish());
        if (MyUserProfile.getPortuguese() != null) cb_portuguese.setChecked(MyUserProfile.getPortuguese());
        if (MyUserProfile.getFrench() != null) cb_french.setChecked(MyUserProfile.getFrench());
        if (MyUserProfile.getOthers() != null) cb_others.setChecked(MyUserProfile.getOthers());
        if (MyUserProfile.getRead() != null) cb_read.setChecked(MyUserProfile.getRead());
        if (MyUserProfile.getWrite() != null) cb_write.setChecked(MyUserProfile.getWrite());
        if (MyUserProfile.getMusic() != null) cb_music.setChecked(MyUserProfile.getMusic());
        if (MyUserProfile.getSing() != null) cb_sing.setChecked(MyUserProfile.getSing());
    }
    public void saveUserProfile(){
        // define variable for updating data
        DatabaseReference reference = this.reference.child(user_id);
        // updateChildren merges only the keys put in this map, so email, user_name, the counts and
        // the points keep their stored values.
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("introduction", et_introduction.getText().toString());
        taskMap.put("name", et_name.getText().toString());
        // When neither button is checked, no gender key is sent and the stored gender stays.
        if (rb_female.isChecked()) taskMap.put("gender", "f");
        if (rb_male.isChecked()) taskMap.put("gender", "m");
        // An empty age, or one too long for an int, is skipped so the stored age stays.
        if (! et_age.getText().toString().isEmpty()) {
            try {
                taskMap.put("age", Integer.valueOf(et_age.getText().toString()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        taskMap.put("country", et_country.getText().toString());
        taskMap.put("city", et_city.getText().toString());
        // Every language and interest key is always sent as an explicit true or false, so
        // unchecking a box clears the stored flag.
        if (cb_german.isChecked()) taskMap.put("german", true); else taskMap.put("german", false);
        if (cb_english.isChecked()) taskMap.put("english", true); else taskMap.put("english", false);
        if (cb_spanish.isChecked()) taskMap.put("spanish", true); else taskMap.put("spanish", false);
        if (cb_portuguese.isChecked()) taskMap.put("portuguese", true); else taskMap.put("portuguese", false);
        if (cb_french.isChecked()) taskMap.put("french", true); else taskMap.put("french", false);
        if (cb_others.isChecked()) taskMap.put("others", true); else taskMap.put("others", false);
        if (cb_read.isChecked()) taskMap.put("read", true); else taskMap.put("read", false);
        if (cb_write.isChecked()) taskMap.put("write", true); else taskMap.put("write", false);
        if (cb_music.isChecked()) taskMap.put("music", true); else taskMap.put("music", false);
        if (cb_sing.isChecked()) taskMap.put("sing", true); else taskMap.put("sing", false);
        // The write is asynchronous, so the toast appears before the database has confirmed it.
        reference.updateChildren(taskMap);
        Toast.makeText(getContext(), R.string.user_profile_updated, Toast.LENGTH_LONG).show();
    }
    // calculate scores and input to database
    public void calculatePoints() {
        // make sure that user_name is available
        if (user_name != null) {
            // The name needs at least two characters; with the default "xxx" the guard passes. The
            // five lookups only attach listeners, and their point totals grow later as child
            // events arrive.
            if (user_name.length() > 1) {
                findStoryboard();
                findPoem();
                findScript();
                findSongtext();
                findRecording();
            }
        }
    }
    /**
     * Categories 1 to 5 map to love, liberty, nature, hope and faith; any other number counts
     * nothing. The value must not be null, because comparing it with an int unboxes it.
     */
    private void count_category(Integer category) {
        if (category == 1) count_love = count_love + 1;
        else if (category == 2) count_liberty = count_liberty + 1;
        else if (category == 3) count_nature = count_nature + 1;
        else if (category == 4) count_hope = count_hope + 1;
        else if (category == 5) count_faith = count_faith + 1;
    }
    // find storyboard based on user_id
    public void findStoryboard(){
        // search for parameter in database
        reference = myDatabase.getReference("Storyboards");
        // listener_1 is shared with findScript, so it may hold the Scripts listener at this point,
        // and after both calls it holds whichever listener was attached last.
        if (listener_1 !=  null) reference.removeEventListener(listener_1);
        listener_1 = new ChildEventListener() {
            @Override
            public void  onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                Storyboard storyboardSnap = snapshot.getValue(Storyboard.class);
                // Own storyboard: +50 and category counts, minus its prize. Another user's
                // storyboard: +30 if this user is a participant and + prize if this user_name is
                // the winner's. For example, a prize of 20 won as a participant gives +30 + 20 =
                // +50.
                if (storyboardSnap.getUser_id() != null && storyboardSnap.getUser_id().equals(user_id)) {
                    // Example for an own storyboard with prize 20 by a user named other than
                    // "EvdaLio": +50 - 20 = +30 net.
                    points_calculated = points_calculated + 50;
                    count_storyboard ++;
                    count_category(storyboardSnap.getCategory());
                    if (storyboardSnap.getPrize() != null) {
                        // The prize is only subtracted when the storyboard's user name is not
                        // "EvdaLio"; storyboards under that name cost their owner nothing.
                        if (! storyboardSnap.getUser_name().equals("EvdaLio")) {
                            points_calculated = points_calculated - storyboardSnap.getPrize();
                        }
                    }
                } else {
                    if (storyboardSnap.getParticipants() != null) {
                        if (storyboardSnap.getParticipants().contains(user_id)) points_calculated = points_calculated + 30;
                    }
                    if (storyboardSnap.getWinner_user_name() != null) {
                        // The winner is matched by user_name rather than user_id, so the value of
                        // the user_name field decides who gets the prize.
                        if (storyboardSnap.getWinner_user_name().equals(user_name)) points_calculated = points_calculated + storyboardSnap.getPrize();
                    }
                }
                // if storyboard user_id is fitting to user_id -> points + 50;
                // if prize exists -> points - prize;
                // if user is participant 30;
                // if winner  -> points + prize;
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
        };
        // orderByChild only sorts and does not filter, so every storyboard reaches onChildAdded
        // and the user_id test in code decides which ones count.
        reference.orderByChild("user_id").addChildEventListener(listener_1);
        // This one-time read of the whole Storyboards node only logs how many children it has and
        // does not change any score or counter.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    System.out.println("We're done loading the initial " + dataSnapshot.getChildrenCount() + " items");
                }
            // ERROR
                @Override
                public void onCancelled(DatabaseError databaseError) { }
            });
    }
    // find poem based on user_id
    public void findPoem(){
        // search for parameter in database
        reference = myDatabase.getReference("Poems");
        // listener_2 is used only by findPoem, so a repeated call replaces its own earlier
        // listener.
        if (listener_2 !=  null) reference.removeEventListener(listener_2);
        listener_2 = new ChildEventListener() {
            @Override
            public void  onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                Poem poemSnap = snapshot.getValue(Poem.class);
                // Own poem: +50 and one category count. Another user's poem that lists this user
                // among its editors: +20 and one count_editor. For example, one own poem plus
                // three edited poems gives 50 + 3 × 20 = 110.
                if (poemSnap.getUser_id() != null && poemSnap.getUser_id().equals(user_id)) {
                    points_calculated = points_calculated + 50;
                    count_poem ++;
                    count_category(poemSnap.getCategory());
                } else {
                    if (poemSnap.getEditors() != null) {
                        if (poemSnap.getEditors().contains(user_id)) {
                            points_calculated += 20;
                            count_editor ++;
                        }
                    }
                }
                // if poem user_id is fitting to user_id -> points + 50;
                // if user is editor 20;
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
        };
        reference.orderByChild("user_id").addChildEventListener(listener_2);
    }
    // find script based on user_id
    public void findScript(){
        // search for parameter in database
        reference = myDatabase.getReference("Scripts");
        // This reuses listener_1 from findStoryboard, so the removal is attempted on the Scripts
        // reference with whatever listener_1 held before.
        if (listener_1 !=  null) reference.removeEventListener(listener_1);
        listener_1 = new ChildEventListener() {
            @Override
            public void  onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                Script scriptSnap = snapshot.getValue(Script.class);
                // Scripts only score for ownership, +50 each, with no prize or editor rules.
                if (scriptSnap.getUser_id() != null && scriptSnap.getUser_id().equals(user_id)) {
                    points_calculated = points_calculated + 50;
                    count_category(scriptSnap.getCategory());
                    count_script ++;
                }
                // if script user_id is fitting to user_id -> points + 50;
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
        };
        reference.orderByChild("user_id").addChildEventListener(listener_1);
    }
    // find songtext based on user_id
    public void findSongtext(){
        // search for parameter in database
        reference = myDatabase.getReference("Songtexts");
        // listener_3 holds the Users listener of findUser. Songtexts use listener_4 and recordings
        // use listener_5.
        if (listener_4 !=  null) reference.removeEventListener(listener_4);
        listener_4 = new ChildEventListener() {
            @Override
            public void  onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                Songtext songtextSnap = snapshot.getValue(Songtext.class);
                // Song texts score like scripts: +50 and one category count for each song text
                // owned by user_id.
                if (songtextSnap.getUser_id() != null && songtextSnap.getUser_id().equals(user_id)) {
                    points_calculated = points_calculated + 50;
                    count_category(songtextSnap.getCategory());
                    count_songtext ++;
                }
                // if songtext user_id is fitting to user_id -> points + 50;
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
        };
        reference.orderByChild("user_id").addChildEventListener(listener_4);
    }
    // find recording based on user_id
    public void findRecording(){
        // search for parameter in database
        reference = myDatabase.getReference("Recordings");
        // listener_5 is used only by findRecording, so a repeated call replaces its own earlier
        // listener.
        if (listener_5 !=  null) reference.removeEventListener(listener_5);
        listener_5 = new ChildEventListener() {
            @Override
            public void  onChildAdded(DataSnapshot snapshot, String prevChildKey) {
                Recording recordingSnap = snapshot.getValue(Recording.class);
                // Recordings score like scripts: +50 and one category count for each recording
                // owned by user_id.
                if (recordingSnap.getUser_id() != null && recordingSnap.getUser_id().equals(user_id)) {
                    points_calculated = points_calculated + 50;
                    count_category(recordingSnap.getCategory());
                    count_recording ++;
                }
                // if recording user_id is fitting to user_id -> points + 50;
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
        };
        reference.orderByChild("user_id").addChildEventListener(listener_5);
    }
    // write collected information to database
    public void sendCalculatedPointsToDatabase() {
        // Same two-character user_name guard as calculatePoints, so points are only written when
        // they could have been calculated.
        if (user_name != null) {
            if (user_name.length() > 1) {
                // The shared reference was left on a content node by the lookups, so it is pointed
                // back at Users before the user's child is taken.
                this.reference = myDatabase.getReference("Users");
                DatabaseReference reference = this.reference.child(user_id);
                Map<String, Object> taskMap = new HashMap<String, Object>();
                // The caller has to wait for the child events, because this writes whatever the
                // listeners have added so far. For example, the start value of 100 plus one own
                // poem gives 150.
                taskMap.put("points_calculated", points_calculated);
                // add points collected to the points_total
                if (MyUserProfile.getPoints_collected() != null) taskMap.put("points_total", points_calculated + MyUserProfile.getPoints_collected());
                taskMap.put("count_love", count_love);
                taskMap.put("count_liberty", count_liberty);
                taskMap.put("count_nature", count_nature);
                taskMap.put("count_hope", count_hope);
                taskMap.put("count_faith", count_faith);
                // Only the five category counts go to the database; the storyboard, poem, script,
                // song text, recording and editor counts stay in memory.
                reference.updateChildren(taskMap);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The auth listener and the Users listener it starts were added in onCreate.
        mAuth.removeAuthStateListener(mAuthListener);
        // A fresh Users reference is used because the shared reference field may point at a
        // content node by now.
        if (listener_3 != null) myDatabase.getReference("Users").removeEventListener(listener_3);
    }
    // *****************************************
    // variables
    // parameters from parent
    private static final String ARG_PARAM1 = "param1";      // fragment argument key
    private static final String ARG_PARAM2 = "param2";      // fragment argument key
    private String mParam1;
    private String mParam2;
    // key variables
    String user_id;                                 // user_id identifies user
    /**
     * The default of three characters passes the length check in calculatePoints, and this value
     * is also compared with storyboard winner names.
     */
    String user_name = "xxx";                       // user_name must be set for points to be calculated
    /**
     * Every calculation starts from 100, before any content adds to it.
     */
    Integer points_calculated = 100;                // calculated points for user (start value)
    /**
     * The collected points used for points_total are read from MyUserProfile, not from this field.
     */
    Integer points_collected;                       // points collected from database
    Integer count_storyboard;                       // count
    Integer count_poem;                             // count
    Integer count_script;                           // count
    Integer count_songtext;                         // count
    Integer count_recording;                        // count
    Integer count_editor;                           // count
    /**
     * Category counters fed by count_category from every owned storyboard, poem, script, song text
     * and recording.
     */
    Integer count_love;                             // count
    Integer count_liberty;                          // count
    Integer count_nature;                           // count
    Integer count_hope;                             // count
    Integer count_faith;                            // count
    // controls on screen
    FloatingActionButton btn_save_user_profile;     // save task
    TextView tv_count_love;                         // count
    TextView tv_count_liberty;                      // count
    TextView tv_count_nature;                       // count
    TextView tv_count_hope;                         // count
    TextView tv_count_faith;                        // count
    EditText et_introduction;                       // user introduction
    EditText et_email;                              // user email
    EditText et_name;                               // name
    RadioButton rb_female, rb_male;                 // gender
    EditText et_user_name;                          // user name
    EditText et_country;                            // country of origin or address
    EditText et_city;                               // city of origin or address
    EditText et_age;                                // age
    CheckBox cb_german, cb_english, cb_spanish, cb_portuguese, cb_french, cb_others;
    CheckBox cb_read, cb_write, cb_music, cb_sing;
    // firebase
    boolean admin;                                  // indicates administrator
    private FirebaseAuth mAuth;                     // authenticate
    private FirebaseAuth.AuthStateListener mAuthListener;
    FirebaseDatabase myDatabase;                    // connection
    /**
     * Shared by all lookups and writes, each of which repoints it to its own node.
     */
    DatabaseReference reference;                    // for referencing tree
    /**
     * Null until findUser receives the first matching record, and replaced whenever onChildAdded
     * delivers one.
     */
    User MyUserProfile;                             // user_profile
    /**
     * Holds the Storyboards or the Scripts listener, depending on which of those two ran last.
     */
    ChildEventListener listener_1;                  // listener_1 (needed for stopping listener)
    ChildEventListener listener_2;                  // listener_2 (needed for stopping listener)
    /**
     * Holds the Users listener from findUser, which onDestroy removes.
     */
    ChildEventListener listener_3;                  // listener_3 (needed for stopping listener)
    ChildEventListener listener_4;                  // listener_4 (needed for stopping listener)
    ChildEventListener listener_5;                  // listener_5 (needed for stopping listener)
    /**
     * Set in onCreate from whether arguments are present, and read when the view is built and when
     * the save button is clicked.
     */
    boolean external_user;                          // indicates that the profile of another user is shown (read only)
    // *****************************************
}
