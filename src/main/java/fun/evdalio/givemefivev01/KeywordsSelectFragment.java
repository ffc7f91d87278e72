/*
 * Lists finished storyboards from the Firebase "Storyboards" node, either as plain sets to write
 * on ("feather" mode) or as competitions ("competition" mode), filtered by the language spinner
 * and two search boxes. Every change to the spinner or a search box calls fillListView, which
 * clears both lists and registers a new child listener, so the database replays all children and
 * the list is rebuilt. While listing competitions, it also moves each one through its phases (10
 * writing, 20 rating, 30 ended) once the stored end dates pass. It rewrites notifications and
 * records the winning poem. The field reference is shared: each database method points it at its
 * own node before use.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads "user_id" and "mode" from its arguments. Tapping a row opens a poem input, poem selection
 * or poem output fragment in R.id.fl_main_content, depending on mode and competition state.
 */
public class KeywordsSelectFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    FloatingActionButton btn_new_competition;
    SearchView sv_emotion_keywords, sv_creator_keywords;
    ListView keywordslist;
    /**
     * list_unsorted holds matches in arrival order; list_sorted is the same entries reversed and
     * backs the adapter, so a row index is an index into list_sorted.
     */
    ArrayList<Storyboard> list_unsorted, list_sorted;
    FirebaseDatabase myDatabase;
    ListAdapter adapter;
    View view;
    ConstraintLayout fl_keywords_select;
    TextView tv_title_keywords_select;
    DatabaseReference reference;
    /**
     * listener watches "Storyboards" for the list, listener_2 watches a competition's poems, and
     * listener_3 watches notifications being deleted; keeping them lets the next call detach the
     * previous one.
     */
    ChildEventListener listener, listener_2, listener_3;
    Spinner sp_language_short_keywords;
    /**
     * keylist_storyboard is the comma-joined keys of list_sorted in display order, passed on to
     * PoemInputFragment with the tapped position.
     */
    String user_name, user_id, mode = "", keylist_storyboard = "", key_poem_winner, user_name_winner;
    /**
     * max_participants is compared with a strict greater-than, so joining is refused only once a
     * competition already has more than 10 participants. points_calculated holds the user's points
     * once findUser has loaded them.
     */
    Integer golden_feathers_count_winner = 0, poem_length_winner = 0, max_participants = 10, list_position, points_calculated;
    private FirebaseAuth mAuth;

    private String mParam1;
    private String mParam2;

    public KeywordsSelectFragment() {
        // Required empty public constructor
    }

    public static KeywordsSelectFragment newInstance(String param1, String param2) {
        KeywordsSelectFragment fragment = new KeywordsSelectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lists are created here, before onCreateView builds the adapter over list_sorted, so
        // the adapter and the listener always share the same list objects.
        myDatabase = FirebaseDatabase.getInstance();
        list_unsorted = new ArrayList<Storyboard>();
        list_sorted = new ArrayList<Storyboard>();
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            mode = getArguments().getString("mode");
        }
        // findUser loads asynchronously, so user_name stays null until its callback runs. Until
        // then, competition phase updates are skipped and taps in competition mode show the
        // sign-out dialog.
        if (user_id != null) {
            findUser();
        }
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_keywords_select, container, false);
        sv_emotion_keywords = view.findViewById(R.id.sv_title);
        sv_creator_keywords = view.findViewById(R.id.sv_creator_keywords);
        tv_title_keywords_select = view.findViewById(R.id.tv_title_keywords_select);
        keywordslist = view.findViewById(R.id.lv_notificationlist);
        // Each row is painted with the color that CommonFunctions picks for that storyboard's
        // category; position indexes list_sorted directly.
        adapter = new ArrayAdapter<Storyboard>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted);
        adapter = new ArrayAdapter<Storyboard>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(list_sorted.get(position).getCategory())));
                return view;
            }
        };
        // The spinner must exist before fillListView, because the listener reads its selected
        // position to filter by language.
        createSpinnerLanguageShort();
        fillListView();
        setOnTextChangeListenerTitle();
        setOnTextChangeListenerArtist();
        hideSoftKeyboard();
        fl_keywords_select = view.findViewById(R.id.fl_keywords_select);
        btn_new_competition = view.findViewById(R.id.btn_new_competition);
        // Only the two known modes change the background, title and button; any other mode keeps
        // the layout defaults.
        if (mode.equals("feather")) {
            fl_keywords_select.setBackgroundResource(R.drawable.bg_feather);
            tv_title_keywords_select.setText(R.string.keywords_select_title);
            btn_new_competition.setVisibility(View.GONE);
        } else if (mode.equals("competition")) {
            fl_keywords_select.setBackgroundResource(R.drawable.bg_competition);
            tv_title_keywords_select.setText(R.string.competition_select_title);
            btn_new_competition.setVisibility(View.VISIBLE);
            btn_new_competition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startKeywordsInputFragment();
                }
            });
        }
        return view;
    }

    public void hideSoftKeyboard(){
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void findUser() {
        reference = myDatabase.getReference("Users");
        // Queries the Users node for the single child whose key equals user_id; onChildAdded then
        // fires once for that user, if the user exists.
        reference.orderByKey().equalTo(user_id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // A child that cannot be mapped to User leaves user_name and points_calculated
                // unchanged.
                if (dataSnapshot.getValue(User.class)!=null) {
                    User user_item = dataSnapshot.getValue(User.class);
                    user_name = user_item.getUser_name();
                    // The collected points are kept here; addPoints later adds to this value.
                    points_calculated = user_item.getPoints_collected();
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

    public void setOnTextChangeListenerTitle() {
        // Each keystroke rebuilds the whole list from the database rather than filtering the
        // current rows. Returning false leaves the SearchView's default handling in place.
        sv_emotion_keywords.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                fillListView();
                return false;
            }
        });
    }

    public void setOnTextChangeListenerArtist() {
        // Filters on the creator name; like the other box, it triggers a full rebuild on each
        // change.
        sv_creator_keywords.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                fillListView();
                return false;
            }
        });
    }

    /**
     * The spinner position doubles as the numeric language code: the listener matches a
     * storyboard's language against the selected index, so "EN" is 0, "DE" 1, "ES" 2, "PT" 3, "FR"
     * 4 and "XX" 5.
     */
    public void createSpinnerLanguageShort() {
        sp_language_short_keywords = view.findViewById(R.id.sp_language_short_keywords);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_language_short_keywords.setAdapter(dataAdapter);
        dataAdapter.add("EN");
        dataAdapter.add("DE");
        dataAdapter.add("ES");
        dataAdapter.add("PT");
        dataAdapter.add("FR");
        dataAdapter.add("XX");
        dataAdapter.notifyDataSetChanged();
        // German is chosen only for the three exact locales de_DE, de_CH and de_AT, while Spanish,
        // Portuguese and French match any locale starting with their code. For example, es_MX
        // selects index 2, while a plain "de" locale falls through to English at index 0.
        if (Locale.getDefault().toString().equals("de_DE") || Locale.getDefault().toString().equals("de_CH") || Locale.getDefault().toString().equals("de_AT")) {
            sp_language_short_keywords.setSelection(1);
        } else {
            if (Locale.getDefault().toString().startsWith("es")) {
                sp_language_short_keywords.setSelection(2);
            } else if (Locale.getDefault().toString().startsWith("pt")) {
                sp_language_short_keywords.setSelection(3);
            } else if (Locale.getDefault().toString().startsWith("fr")) {
                sp_language_short_keywords.setSelection(4);
            } else {
                sp_language_short_keywords.setSelection(0);
            }
        }
        sp_language_short_keywords.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new language rebuilds the list so that only storyboards in that language show.
                fillListView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void fillListView() {
        // Both lists are emptied before the new listener attaches. Firebase then delivers every
        // existing storyboard again through onChildAdded, so nothing is kept from the previous
        // filter.
        list_unsorted.clear();
        list_sorted.clear();
        reference = myDatabase.getReference("Storyboards");
        // Detaching the previous listener stops older filter runs from adding rows into the shared
        // lists.
        if (listener != null) {
            reference.removeEventListener(listener);
        }
        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Storyboard newstoryboard = dataSnapshot.getValue(Storyboard.class);
                // A storyboard is listed only when its language equals the spinner index, its
                // category is nonzero and its completion_state is 100. In feather mode it must
                // also have no competition_state; in competition mode it must have one.
                if (newstoryboard.getLanguage()==sp_language_short_keywords.getSelectedItemPosition() && newstoryboard.getCategory() != 0 && newstoryboard.getCompletion_state() == 100 && ((mode.equals("feather") && newstoryboard.getCompetition_state() == null) || (mode.equals("competition") && newstoryboard.getCompetition_state() != null))) {
                    // Phase changes run only for competitions, and only once the viewing user's
                    // name has loaded with more than one character.
                    if (newstoryboard.getCompetition_state() != null && user_name != null && user_name.length() > 1) {
                        // The end dates are stored as "yyyy-MM-dd" and parse to midnight at the
                        // start of that day, so a phase ends as soon as its end date begins on
                        // this device's clock.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            // Writing phase over: the state is set to 20, the "start_write"
                            // notifications for this storyboard are deleted, and a "start_rate"
                            // notification addressed to the creator is added.
                            if (newstoryboard.getCompetition_state() == 10 && new Date().after(fmt.parse(newstoryboard.getDate_end_writing()))) {
                                sendCompetitionStateToDatabase(newstoryboard.getKey(), 20);
                                deleteNotificationCompetition(newstoryboard.getKey(), "start_write");
                                sendNotificationToDatabase("start_rate", newstoryboard.getUser_id(), newstoryboard.getUser_name(), newstoryboard.getKey(), newstoryboard.getCompetition_title(), newstoryboard.getEmotion(), newstoryboard.getKeywords(), newstoryboard.getPrize(), newstoryboard.getLanguage());
                            } else if (newstoryboard.getCompetition_state() == 20 && new Date().after(fmt.parse(newstoryboard.getDate_end_rating()))) {
                                findPoem(newstoryboard.getKey());
                                sendCompetitionStateToDatabase(newstoryboard.getKey(), 30);
                                deleteNotificationCompetition(newstoryboard.getKey(), "start_rate");
                                sendNotificationToDatabase("end_rate", newstoryboard.getUser_id(), newstoryboard.getUser_name(), newstoryboard.getKey(), newstoryboard.getCompetition_title(), newstoryboard.getEmotion(), newstoryboard.getKeywords(), newstoryboard.getPrize(), newstoryboard.getLanguage());
                            } else if (newstoryboard.getCompetition_state() == 30) {
                                deleteNotificationGoldenFeather(newstoryboard.getKey(), "receive_golden_feather");
                                findPoem(newstoryboard.getKey());
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Both searches are case-insensitive substring tests. The emotion box matches
                    // emotion or keywords, and the creator box matches user_name; when both are
                    // filled, both must match. For example, the query "joy" with creator "an"
                    // keeps a set whose keywords contain "Joyful" only if its creator name
                    // contains "an".
                    if (!sv_emotion_keywords.getQuery().toString().isEmpty()) {
                        if (!sv_creator_keywords.getQuery().toString().isEmpty()) {
                            if ((newstoryboard.getEmotion().toLowerCase().contains(sv_emotion_keywords.getQuery().toString().toLowerCase()) || newstoryboard.getKeywords().toLowerCase().contains(sv_emotion_keywords.getQuery().toString().toLowerCase())) && newstoryboard.getUser_name().toLowerCase().contains(sv_creator_keywords.getQuery().toString().toLowerCase())) {
                                list_unsorted.add(newstoryboard);
                            }
                        } else {
                            if (newstoryboard.getEmotion().toLowerCase().contains(sv_emotion_keywords.getQuery().toString().toLowerCase()) || newstoryboard.getKeywords().toLowerCase().contains(sv_emotion_keywords.getQuery().toString().toLowerCase())) {
                                list_unsorted.add(newstoryboard);
                            }
                        }
                    } else if (!sv_creator_keywords.getQuery().toString().isEmpty()) {
                        if (newstoryboard.getUser_name().toLowerCase().contains(sv_creator_keywords.getQuery().toString().toLowerCase())) {
                            list_unsorted.add(newstoryboard);
                        }
                    } else {
                        list_unsorted.add(newstoryboard);
                    }
                }
                // The reversed list is rebuilt after every delivered child. Children arrive in
                // ascending order of their "date" child, so list_sorted shows them last to first.
                // For example, arrivals A, B, C give rows C, B, A and keylist_storyboard "C,B,A".
                list_sorted.clear();
                keylist_storyboard = "";
                for (int i = list_unsorted.size() - 1; i >= 0; i--) {
                    list_sorted.add(list_unsorted.get(i));
                    if (keylist_storyboard.equals("")) {
                        keylist_storyboard = list_unsorted.get(i).getKey();
                    } else {
                        keylist_storyboard = keylist_storyboard + "," + list_unsorted.get(i).getKey();
                    }
                }
                // Setting the adapter again makes the ListView redraw from the rebuilt
                // list_sorted.
                keywordslist.setAdapter(adapter);
                // Colors the second row view red when the ListView already has at least two child
                // views.
                if (keywordslist.getChildAt(1)!=null) {
                    keywordslist.getChildAt(1).setBackgroundColor(Color.RED);
                }
                keywordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Storyboard selectedstoryboard = list_sorted.get(i);
                        // The clicked position is kept so that startPoemInputFragment can pass it
                        // along with keylist_storyboard.
                        list_position = i;
                        // A user whose name has loaded is treated as signed in; anyone else can
                        // still write in feather mode but gets the sign-out dialog for
                        // competitions.
                        if (user_name != null && user_name.length() > 1) {
                            if (mode.equals("feather")) {
                                startPoemInputFragment(selectedstoryboard);
                            } else if (mode.startsWith("competition")) {
                                if (selectedstoryboard.getCompetition_state() == 10) {
                                    // Join a competition that is still open for writing
                                    if (!selectedstoryboard.getUser_id().equals(user_id)) {
                                        // Participants is checked with contains on user_id, so a
                                        // user already listed there is refused before the size
                                        // limit is considered.
                                        if (selectedstoryboard.getParticipants() != null && selectedstoryboard.getParticipants().contains(user_id)) {
                                            Toast.makeText(getContext(), R.string.only_join_once_competition, Toast.LENGTH_LONG).show();
                                        } else if (selectedstoryboard.getParticipants_count() != null && selectedstoryboard.getParticipants_count() > max_participants) {
                                            Toast.makeText(getContext(), R.string.max_number_of_participants, Toast.LENGTH_LONG).show();
                                        } else {
                                            startPoemInputFragment(selectedstoryboard);
                                        }
                                    } else {
                                        Toast.makeText(getContext(), R.string.cannot_join_own_competition, Toast.LENGTH_LONG).show();
                                    }
                                } else if (selectedstoryboard.getCompetition_state() == 20) {
                                    // Competition is in the rating phase
                                    startPoemSelectFragment(selectedstoryboard.getKey(), selectedstoryboard.getLanguage());
                                } else if (selectedstoryboard.getCompetition_state() == 30) {
                                    // An ended competition opens its winning poem if one is
                                    // stored; the winner's name toast shows only when a winner
                                    // name has been written.
                                    startPoemOuputFragment(selectedstoryboard);
                                    if (selectedstoryboard.getWinner_user_name() !=null) {
                                        Toast.makeText(getContext(), getString(R.string.the_winner_is) + " " + selectedstoryboard.getWinner_user_name(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            if (mode.equals("feather")) {
                                startPoemInputFragment(selectedstoryboard);
                            } else {
                                showSignOutDialog();
                            }
                        }
                    }
                });
            }

            // A listed set whose state or winner changed (e.g. ended by this listing) is replaced
            // in both lists, list_sorted being list_unsorted reversed.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // The changed storyboard is swapped in at the matching index; for list size 3,
                // index 0 in list_unsorted maps to index 2 in list_sorted. Changes to storyboards
                // not in the list are ignored.
                Storyboard changedstoryboard = dataSnapshot.getValue(Storyboard.class);
                for (int i = 0; i < list_unsorted.size(); i++) {
                    if (list_unsorted.get(i).getKey().equals(changedstoryboard.getKey())) {
                        list_unsorted.set(i, changedstoryboard);
                        list_sorted.set(list_unsorted.size() - 1 - i, changedstoryboard);
                    }
                }
                // Reattaching the adapter redraws the rows with the replaced storyboard.
                keywordslist.setAdapter(adapter);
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
        // Ordering by "date" fixes the arrival order that the reversal in onChildAdded depends on.
        reference.orderByChild("date").addChildEventListener(listener);
    }

    /**
     * Writes only competition_state and leaves the storyboard's other children untouched. The
     * resulting change reaches the list through onChildChanged.
     */
    public void sendCompetitionStateToDatabase(String key, Integer state) {
        reference = myDatabase.getReference("Storyboards");
        DatabaseReference itemRef = reference.child(key);
        Map<String, Object> updates = new HashMap<String, Object>();
        updates.put("competition_state", state);
        itemRef.updateChildren(updates);
    }

    /**
     * Picks the winning poem of one storyboard by listening to all poems whose key_storyboard
     * equals it.
     */
    public void findPoem(String key_storyboard) {
        // reference at this point is whatever node the previous database call left it on.
        if(listener_2 !=null){
            reference.removeEventListener(listener_2);
        }
        listener_2 = new ChildEventListener() {
            // These shadow the fragment fields of the same name, so each findPoem call starts its
            // comparison from zero.
            Integer golden_feathers_count_winner = 0, poem_length_winner = 0;

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Poem newpoem = dataSnapshot.getValue(Poem.class);
                // A poem leads when it has more golden feathers, or the same count and a longer
                // text; poems without a count are skipped. For example, poems with counts 3 and
                // length 40, then 3 and length 55, then 2 leave the second as winner. Each new
                // leader is written at once, so the stored winner is the last leader seen.
                if (newpoem.getGolden_feathers_count()!= null && (newpoem.getGolden_feathers_count() > golden_feathers_count_winner || (newpoem.getGolden_feathers_count() == golden_feathers_count_winner && newpoem.getPoem().length() > poem_length_winner))){
                    key_poem_winner = newpoem.getKey();
                    golden_feathers_count_winner = newpoem.getGolden_feathers_count();
                    poem_length_winner = newpoem.getPoem().length();
                    user_name_winner = newpoem.getUser_name();
                    // Writes the current leader immediately, so the storyboard may receive several
                    // winner updates while poems are delivered.
                    sendWinnerToDatabase(key_storyboard, newpoem.getKey(), newpoem.getUser_name());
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
        reference = myDatabase.getReference("Poems");
        reference.orderByChild("key_storyboard").equalTo(key_storyboard).addChildEventListener(listener_2);
    }

    /**
     * Stores the winning poem key and its author's name on the storyboard without replacing its
     * other children.
     */
    public void sendWinnerToDatabase(String key, String key_winner, String name_winner) {
        reference = myDatabase.getReference("Storyboards");
        DatabaseReference itemRef = reference.child(key);
        Map<String, Object> updates = new HashMap<String, Object>();
        updates.put("winner_poem", key_winner);
        updates.put("winner_user_name", name_winner);
        itemRef.updateChildren(updates);
    }

    /**
     * Removes every notification whose key_object equals the storyboard key and whose action
     * matches; other actions for the same storyboard are kept.
     */
    public void deleteNotificationCompetition(String key_storyboard, final String action) {
        if(listener_3 !=null){
            reference.removeEventListener(listener_3);
        }
        listener_3 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Notification newnotification = dataSnapshot.getValue(Notification.class);
                    if (newnotification.getAction().equals(action)) {
                        // Deleting through the snapshot's own reference removes exactly that
                        // notification node.
                        dataSnapshot.getRef().removeValue();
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
        reference = myDatabase.getReference("Notifications");
        reference.orderByChild("key_object").equalTo(key_storyboard).addChildEventListener(listener_3);
    }

    /**
     * Works like deleteNotificationCompetition but matches on key_object_2 and replaces listener_3
     * without detaching the listener it held before.
     */
    public void deleteNotificationGoldenFeather(String key_storyboard, final String action) {
        listener_3 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Notification newnotification = dataSnapshot.getValue(Notification.class);
                    if (newnotification.getAction().equals(action)) {
                        dataSnapshot.getRef().removeValue();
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
        reference = myDatabase.getReference("Notifications");
        reference.orderByChild("key_object_2").equalTo(key_storyboard).addChildEventListener(listener_3);
    }

    /**
     * Builds a competition notification with priority 2 and the current date from CommonFunctions,
     * addressed to the given user.
     */
    private void sendNotificationToDatabase(String action, String user_id, String user_name, String key_object, String title, String emotion, String keywords, Integer prize, Integer language) {
        Notification newnotification = new Notification();
        newnotification.setUser_id(user_id);
        newnotification.setUser_name(user_name);
        newnotification.setAction(action);
        newnotification.setObject("competition");
        newnotification.setKey_object(key_object);
        newnotification.setTitle(title);
        newnotification.setEmotion(emotion);
        newnotification.setKeywords(keywords);
        newnotification.setPrize(prize);
        newnotification.setLanguage(language);
        newnotification.setPriority(2);
        newnotification.setDate(CommonFunctions.getCurrentDate());
        // A message text is set only for "start_rate" and "end_rate"; other actions are stored
        // without one.
        if (action.equals("start_rate")) {
            newnotification.setMessage(getString(R.string.competition) + " \"" + title + "\" " + getString(R.string.ready_for_rating));
        } else if (action.equals("end_rate")) {
            newnotification.setMessage(getString(R.string.competition) + " \"" + title + "\" " + getString(R.string.ended));
        }
        reference = myDatabase.getReference("Notifications");
        // push() generates a new unique child key locally, which is also stored inside the
        // notification as its own key before the value is written.
        String key_new_notification = reference.push().getKey();
        newnotification.setKey(key_new_notification);
        reference.child(key_new_notification).setValue(newnotification);
    }

    /**
     * Shown when a user without a loaded name taps a competition. Choosing to join signs the
     * current Firebase user out, while the negative button only closes the dialog.
     */
    public void showSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        builder.setMessage(R.string.alert_question_join);
        builder.setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAuth.signOut();
            }
        });
        builder.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Adds points to the loaded total only when that total is known, then writes it as
     * points_calculated under the user's node.
     */
    public void addPoints(Integer points, String mode) {
        reference = myDatabase.getReference("Users");
        DatabaseReference itemRef = reference.child(user_id);
        Map<String, Object> updates = new HashMap<String, Object>();
        if (points_calculated != null) {
            points_calculated = points_calculated + points;
        }
        updates.put("points_calculated", points_calculated);
        itemRef.updateChildren(updates);
        getActivity().findViewById(android.R.id.content);
        // The snackbar announcing the points is suppressed only for the "text_input" mode passed
        // in, not the fragment's own mode field.
        if (!mode.equals("text_input")) {
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), points + " " + getString(R.string.points) + " " + getString(R.string.received), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Opens CategorySelectFragment with the same user and mode, on the back stack so that Back
     * returns to this list.
     */
    public void startKeywordsInputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        CategorySelectFragment categoryselectfragment = new CategorySelectFragment();
        categoryselectfragment.setArguments(bundle);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fl_main_content, categoryselectfragment).addToBackStack(null).commit();
    }

    /**
     * Passes the tapped storyboard, the comma-joined keys of the whole visible list and the tapped
     * index, so the next screen knows the list order.
     */
    public void startPoemInputFragment(Storyboard selectedstoryboard) {
        Bundle bundle = new Bundle();
        bundle.putString("key_storyboard", selectedstoryboard.getKey());
        bundle.putString("keylist_storyboard", keylist_storyboard);
        bundle.putInt("list_position", list_position);
        bundle.putString("mode", mode);
        PoemInputFragment poeminputfragment = new PoemInputFragment();
        poeminputfragment.setArguments(bundle);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fl_main_content, poeminputfragment).addToBackStack(null).commit();
    }

    /**
     * Opens the poem list of a storyboard in "competition_rating" mode, carrying its language
     * code.
     */
    public void startPoemSelectFragment(String key, Integer language) {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("key_storyboard", key);
        bundle.putString("mode", "competition_rating");
        bundle.putInt("language_storyboard", language);
        PoemSelectFragment poemselectfragment = new PoemSelectFragment();
        poemselectfragment.setArguments(bundle);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fl_main_content, poemselectfragment).addToBackStack(null).commit();
    }

    /**
     * Without a stored winner poem there is nothing to open, so only a toast is shown.
     */
    public void startPoemOuputFragment(Storyboard selectedstoryboard) {
        if (selectedstoryboard.getWinner_poem()!=null) {
            Bundle bundle = new Bundle();
            bundle.putString("user_id", user_id);
            bundle.putString("key_storyboard", selectedstoryboard.getKey());
            bundle.putString("key_poem", selectedstoryboard.getWinner_poem());
            bundle.putString("mode", "competition_finished");
            PoemOutputFragment poemoutputfragment = new PoemOutputFragment();
            poemoutputfragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.fl_main_content, poemoutputfragment).addToBackStack(null).commit();
        } else {
            Toast.makeText(getContext(), R.string.no_winner_in_competition, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Lets the sensor choose any orientation whenever this fragment becomes visible; the
        // activity may already be gone, hence the null check.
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
        // Reloads user_id from the arguments each time the fragment resumes; user_name is not
        // reloaded here.
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list is listened to again by fillListView when the view is made anew.
        myDatabase.getReference("Storyboards").removeEventListener(listener);
    }
}
