/*
 * Shows the Firebase "Notifications" records as a newest-first list, filtered by the language
 * chosen in a spinner and by a case-insensitive search on user names, and opens a matching screen
 * when an entry is tapped. onCreateView builds the spinner and search view, then calls
 * fillListView, whose child listener adds each matching record to list_unsorted and rebuilds
 * list_sorted, the list the adapter shows, in reverse order. A tap reads the entry's object and
 * action and stores a mode and keys in fields. A start method then packs those fields into a
 * Bundle and replaces fl_main_content, adding the change to the back stack.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationSelectFragment extends Fragment {
    /**
     * Root of the inflated layout; createSpinnerLanguageShort finds its views through it, so
     * onCreateView must set it before calling that method.
     */
    View view;

    private FirebaseAuth mAuth;

    ConstraintLayout fl_notification_select;
    ListView notificationlist;
    SearchView sv_user_name;
    FloatingActionButton btn_calculate_points;
    /**
     * Matching records in the order the date query delivers them; list_sorted holds the same
     * records reversed.
     */
    ArrayList<Notification> list_unsorted;
    /**
     * The adapter wraps this exact list, so it is cleared and refilled in place rather than
     * replaced; a new list would not reach the adapter.
     */
    ArrayList<Notification> list_sorted;

    FirebaseDatabase myDatabase;
    /**
     * Points at whichever path was queried last: Notifications, Poems or Songtexts.
     */
    DatabaseReference reference;
    Spinner sp_language_short_keywords;
    /**
     * The one active Notifications listener, kept so the next fillListView or onDestroyView can
     * remove it before another is added.
     */
    ChildEventListener listener;

    ListAdapter adapter;

    String user_id;
    String user_name;
    boolean is_admin;
    String user_id_new_user;

    /**
     * Set by a tap just before a start method reads it; the values used here are "hand",
     * "feather", "competition_rating" and "competition".
     */
    String mode;
    String key_storyboard;
    String key_poem;
    String key_script;
    String key_songtext;
    /**
     * Set only by the receive_golden_feather and start_rate taps; startPoemSelectFragment passes
     * it on.
     */
    Integer language_notification;

    boolean long_click;

    private static final String ARG_PARAM1 = "user_id";
    private static final String ARG_PARAM2 = "user_name";

    private String mParam1;
    private String mParam2;

    public NotificationSelectFragment() {
    }

    /**
     * Returns this fragment with param1 as its "user_id" and param2 as its "user_name", the keys
     * onCreate reads.
     */
    public static NotificationSelectFragment newInstance(String param1, String param2) {
        NotificationSelectFragment fragment = new NotificationSelectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myDatabase = FirebaseDatabase.getInstance();
        list_unsorted = new ArrayList<>();
        list_sorted = new ArrayList<>();
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            user_name = getArguments().getString("user_name");
            // getBoolean returns false when the key is absent, and newInstance puts only user_id
            // and user_name.
            is_admin = getArguments().getBoolean("is_admin");
        }
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notification_select, container, false);

        sv_user_name = view.findViewById(R.id.sv_title);
        notificationlist = view.findViewById(R.id.lv_notificationlist);
        // Because the adapter holds list_sorted itself, refilling that list and setting the
        // adapter again is enough to redraw the rows.
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted);
        // The fields outlive the view when the fragment returns from the back stack, so the old
        // rows are dropped before a new load.
        list_unsorted.clear();
        list_sorted.clear();

        notificationlist.setAdapter(null);

        // The spinner must exist before fillListView runs, because onChildAdded reads its selected
        // position; sv_user_name is found above for the same reason.
        createSpinnerLanguageShort();
        fillListView();
        setOnTextChangeListenerUserName();
        hideSoftKeyboard();

        // Background
        fl_notification_select = view.findViewById(R.id.fl_notification_select);
        fl_notification_select.setBackgroundResource(R.drawable.bg_notification);

        return view;
    }

    /**
     * The keyboard can only be hidden through the window token of a focused view, so nothing
     * happens when the activity has no focus.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setOnTextChangeListenerUserName() {
        // Each keystroke reruns the whole query, so the list always matches the current search
        // text; returning false leaves the default handling of submit and change in place.
        sv_user_name.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                fillListView();
                return false;
            }

        });
    }

    /**
     * Spinner positions double as language numbers: EN 0, DE 1, ES 2, PT 3, FR 4, XX 5.
     * fillListView compares them with each notification's language.
     */
    public void createSpinnerLanguageShort() {
        sp_language_short_keywords = this.view.findViewById(R.id.sp_language_short_keywords);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                this.view.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp_language_short_keywords.setAdapter(adapter2);
        adapter2.add("EN");
        adapter2.add("DE");
        adapter2.add("ES");
        adapter2.add("PT");
        adapter2.add("FR");
        adapter2.add("XX");
        adapter2.notifyDataSetChanged();

        // German matches only three exact locales, while the others match on prefix: "de_CH" gives
        // 1, "es_MX" gives 2, and "de_LU" matches nothing and gives 0 (EN).
        if (Locale.getDefault().toString().equals("de_DE") || Locale.getDefault().toString().equals("de_CH") ||
                Locale.getDefault().toString().equals("de_AT")) {
            sp_language_short_keywords.setSelection(1);
        } else if (Locale.getDefault().toString().startsWith("es")) {
            sp_language_short_keywords.setSelection(2);
        } else if (Locale.getDefault().toString().startsWith("pt")) {
            sp_language_short_keywords.setSelection(3);
        } else if (Locale.getDefault().toString().startsWith("fr")) {
            sp_language_short_keywords.setSelection(4);
        } else {
            sp_language_short_keywords.setSelection(0);
        }

        // Each selection reloads the list; fillListView removes the previous listener first, so
        // repeated selections do not add rows twice.
        sp_language_short_keywords.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fillListView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Reloads from scratch: it empties both lists, removes the old listener and attaches a new
     * one. That listener then receives every existing child and every child added later.
     */
    public void fillListView() {
        // Database
        list_unsorted.clear();
        list_sorted.clear();
        // The emptied list is shown only once a matching child attaches the adapter again.
        notificationlist.setAdapter(null);
        // Reset to Notifications before removing the listener, because findPoem or findSongtext
        // may have pointed the field at another path.
        reference = myDatabase.getReference("Notifications");
        if (listener != null) {
            reference.removeEventListener(listener);
        }

        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // Maps the child's fields onto a Notification through its getters and setters.
                Notification notification = dataSnapshot.getValue(Notification.class);

                // A record needs a user name of at least two characters. A record with no language
                // passes every spinner choice; otherwise its number must equal the position, so
                // language 2 shows only while ES is selected. Integer == int unboxes, so values
                // are compared.
                if (notification.getUser_name() != null && notification.getUser_name().length() > 1 &&
                        (notification.getLanguage() == null || notification.getLanguage() ==
                                sp_language_short_keywords.getSelectedItemPosition())) {
                    // An empty query keeps every record that passed the filter above.
                    if (!sv_user_name.getQuery().toString().isEmpty()) {
                        // The search ignores case on the user name and on user_name_object.
                        if (notification.getUser_name().toLowerCase().contains(sv_user_name.getQuery().toString().toLowerCase()) ||
                                (notification.getUser_name_object() != null && notification.getUser_name_object().toLowerCase().contains(sv_user_name.getQuery().toString().toLowerCase()))) {
                            list_unsorted.add(notification);
                        }
                    } else {
                        list_unsorted.add(notification);
                    }

                    // The reverse copy is rebuilt on every added child. For children arriving as
                    // A, B, C in date order, list_sorted becomes C, B, A, so the last by date is
                    // on top.
                    list_sorted.clear();
                    for (int i = list_unsorted.size() - 1; i >= 0; i--) { //sort items backwards
                        list_sorted.add(list_unsorted.get(i));
                    }

                    // Setting the adapter again redraws the list, and the first match replaces the
                    // null adapter set by fillListView.
                    notificationlist.setAdapter(adapter);

                    // Onclick
                    notificationlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View pos, int position, long id) {
                            Notification selected_notification = list_sorted.get(position);

                            // A new storyboard opens poem input in "hand" mode with only the
                            // storyboard key; startPoemInputFragment leaves key_poem out in that
                            // mode.
                            if (selected_notification.getObject().equals("storyboard") && (selected_notification.getAction().equals("create"))) {
                                mode = "hand";
                                key_storyboard = selected_notification.getKey_object();
                                startPoemInputFragment();

                                // Start Poem in feather mode or finished corresponding Poem
                            } else if ((selected_notification.getObject().equals("poem") && (selected_notification.getAction().equals("edit"))) ||
                                    (selected_notification.getObject().equals("poem") && (selected_notification.getAction().equals("publish"))) ||
                                    (selected_notification.getObject().equals("poem") && (selected_notification.getAction().equals("complete")))) {
                                // For poem records key_object_2 holds the storyboard key and
                                // key_object the poem key. findPoem picks input or output from the
                                // poem's stored state.
                                mode = "feather";
                                key_storyboard = selected_notification.getKey_object_2();
                                key_poem = selected_notification.getKey_object();
                                findPoem();

                                // Start published Poem in rating mode
                            } else if ((selected_notification.getObject().equals("poem") && (selected_notification.getAction().equals("receive_golden_feather")))) {
                                // Goes straight to the output screen without looking the poem up
                                // first.
                                mode = "competition_rating";
                                key_storyboard = selected_notification.getKey_object_2();
                                key_poem = selected_notification.getKey_object();
                                language_notification = selected_notification.getLanguage();
                                startPoemOutputFragment();
                            } else if ((selected_notification.getObject().equals("competition"))) {
                                // start_rate opens poem selection for the storyboard in
                                // key_object; any other competition action opens keyword selection
                                // in "competition" mode.
                                if (selected_notification.getAction().equals("start_rate")) {
                                    mode = "competition_rating";
                                    key_storyboard = selected_notification.getKey_object();
                                    language_notification = selected_notification.getLanguage();
                                    startPoemSelectFragment();
                                } else {
                                    mode = "competition";
                                    startKeywordsSelectFragment();
                                }

                                // Start newly open Song Writing mode
                            } else if ((selected_notification.getObject().equals("script") && (selected_notification.getAction().equals("create")))) {
                                // Mirrors the storyboard branch: a new script opens songtext input
                                // in "hand" mode with only the script key.
                                mode = "hand";
                                key_script = selected_notification.getKey_object();
                                startSongtextInputFragment();

                                // Start Song in feather mode or finished corresponding Song
                            } else if ((selected_notification.getObject().equals("songtext") && (selected_notification.getAction().equals("edit"))) ||
                                    (selected_notification.getObject().equals("songtext") && (selected_notification.getAction().equals("publish"))) ||
                                    (selected_notification.getObject().equals("songtext") && (selected_notification.getAction().equals("complete")))) {
                                // For songtext records key_object_2 holds the script key and
                                // key_object the songtext key.
                                mode = "feather";
                                key_script = selected_notification.getKey_object_2();
                                key_songtext = selected_notification.getKey_object();
                                findSongtext();

                            }
                            // Start New User Profile
                            else if ((selected_notification.getObject().equals("user")) && selected_notification.getAction().equals("create")) {
                                // Opens the profile of the user named in the notification, not the
                                // viewer's.
                                user_id_new_user = selected_notification.getUser_id();
                                startUserProfileFragment();
                            } else if ((selected_notification.getObject().equals("playback"))) {
                                startCategorySelectFragment();
                            } else {
                                // Any other object and action pair shows a message instead of
                                // opening a screen.
                                Toast.makeText(getContext(), R.string.cannot_open_this_item, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // Onlongclick
                    notificationlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View pos, int position, long id) {
                            // Records the long press and returns false, so the press is not
                            // consumed.
                            Notification selected_notification = list_sorted.get(position);
                            long_click = true;
                            return false;
                        }

                    });
                }
            }

            // Changes and removals after the first load are not shown until the next fillListView.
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
        // Children arrive in ascending order of their date value; list_unsorted keeps that order
        // and list_sorted reverses it.
        reference.orderByChild("date").addChildEventListener(listener);
    }

    /**
     * Looks up the poem whose key equals key_poem. onChildAdded fires only if such a child exists;
     * if it is missing, nothing opens.
     */
    public void findPoem() {
        reference = myDatabase.getReference("Poems");
        reference.orderByKey().equalTo(key_poem).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                Poem poem = dataSnapshot.getValue(Poem.class);
                // Opens only at sharing_state 1000; completion_state then picks the screen: 60
                // opens input, 100 opens output. mode stays "feather" for either one.
                if (poem.getSharing_state() == 1000) {
                    if (poem.getCompletion_state() < 100) {
                        startPoemInputFragment();
                    } else {
                        startPoemOutputFragment();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.poem_not_published_anymore, Toast.LENGTH_LONG).show();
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
        });
    }

    public void findSongtext() {
        reference = myDatabase.getReference("Songtexts");
        // Same lookup as findPoem, on Songtexts with key_songtext, choosing between songtext input
        // and output.
        reference.orderByKey().equalTo(key_songtext).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                Songtext songtext = dataSnapshot.getValue(Songtext.class);
                if (songtext.getSharing_state() == 1000) {
                    if (songtext.getCompletion_state() < 100) {
                        startSongtextInputFragment();
                    } else {
                        startSongtextOutputFragment();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.songtext_not_published_anymore, Toast.LENGTH_LONG).show();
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
        });
    }


    /**
     * Passes the chosen keys both as "key_*" and as one-entry "keylist_*" values with
     * list_position 0.
     */
    public void startPoemInputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        bundle.putString("key_storyboard", key_storyboard);
        // In "hand" mode key_poem is left out, but keylist_poem below still carries whatever
        // key_poem holds.
        if (!mode.equals("hand")) {
            bundle.putString("key_poem", key_poem);
        }
        bundle.putString("keylist_storyboard", key_storyboard);
        bundle.putString("keylist_poem", key_poem);
        bundle.putInt("list_position", 0);

        PoemInputFragment poeminput_fragment = new PoemInputFragment();
        poeminput_fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, poeminput_fragment).addToBackStack(null).commit();
    }

    public void startSongtextInputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        bundle.putString("key_script", key_script);
        if (!mode.equals("hand")) {
            bundle.putString("key_songtext", key_songtext);
        }
        bundle.putString("keylist_script", key_script);
        bundle.putString("keylist_songtext", key_songtext);
        bundle.putInt("list_position", 0);

        SongtextInputFragment songtext_fragment = new SongtextInputFragment();
        songtext_fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, songtext_fragment).addToBackStack(null).commit();
    }

    public void startPoemOutputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        bundle.putString("key_storyboard", key_storyboard);
        bundle.putString("keylist_storyboard", key_storyboard);
        bundle.putString("key_poem", key_poem);
        bundle.putString("keylist_poem", key_poem);
        bundle.putInt("list_position", 0);
        // The output screen also gets the viewer's user_id.
        bundle.putString("user_id", user_id);

        PoemOutputFragment poemoutput_fragment = new PoemOutputFragment();
        poemoutput_fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, poemoutput_fragment).addToBackStack(null).commit();
    }

    public void startSongtextOutputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        bundle.putString("key_script", key_script);
        bundle.putString("keylist_script", key_script);
        bundle.putString("key_songtext", key_songtext);
        bundle.putString("keylist_songtext", key_songtext);
        bundle.putInt("list_position", 0);
        bundle.putString("user_id", user_id);

        SongtextOutputFragment songtextoutput_fragment = new SongtextOutputFragment();
        songtextoutput_fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, songtextoutput_fragment).addToBackStack(null).commit();
    }

    public void startKeywordsSelectFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);

        KeywordsSelectFragment keywords_select_fragment = new KeywordsSelectFragment();
        keywords_select_fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, keywords_select_fragment).addToBackStack(null).commit();
    }

    public void startPoemSelectFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("key_storyboard", key_storyboard);
        bundle.putString("mode", mode);
        // putInt unboxes language_notification, so the start_rate branch sets it from the
        // notification before calling here.
        bundle.putInt("language_storyboard", language_notification);

        PoemSelectFragment poem_select_fragment = new PoemSelectFragment();
        poem_select_fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, poem_select_fragment).addToBackStack(null).commit();
    }

    public void startUserProfileFragment() {
        Bundle bundle = new Bundle();
        // Carries the new user's id from the notification, not the viewer's user_id.
        bundle.putString("user_id", user_id_new_user);

        UserProfileFragment user_profile_fragment = new UserProfileFragment();
        user_profile_fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, user_profile_fragment).addToBackStack(null).commit();
    }

    public void startCategorySelectFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("user_name", user_name);
        // Marks the category screen as opened for songs.
        bundle.putBoolean("is_song", true);

        CategorySelectFragment category_select_fragment = new CategorySelectFragment();
        category_select_fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, category_select_fragment).addToBackStack(null).commit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment becomes visible, the activity may follow the sensor in all
        // orientations; the null check covers a hint that arrives while no activity is attached.
        if (isVisibleToUser) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reads user_id from the arguments again each time the fragment resumes.
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's listener goes with the view it fills; onCreateView adds it again.
        if (listener != null) myDatabase.getReference("Notifications").removeEventListener(listener);
    }

}
