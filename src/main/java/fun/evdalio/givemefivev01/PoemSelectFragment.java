/*
 * Lists poems from the Firebase Realtime Database "Poems" node, narrowed by list type, language,
 * mode and two lowercase text filters, and hands the tapped poem to the next fragment.
 * onCreateView reads the mode and script settings from its arguments, builds both spinners and
 * then calls fillListView. Spinner changes, search edits and changed children all call
 * fillListView again, which rebuilds the list from scratch with a fresh ChildEventListener. Each
 * added child is filtered into list_unsorted, and list_sorted (the adapter's backing list) and the
 * comma-joined keylist strings are rebuilt from it in reverse. A tap stores the poem's keys and
 * position in fields, and on the private list it may first require a password that adds the user
 * to the poem's sharing partners. The mode string decides whether the tap opens PoemInputFragment
 * or PoemOutputFragment.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds selection state shared between the list callback, the click handler and the navigation
 * methods: the tap handler writes key_poem, key_storyboard, list_position and is_private, and the
 * start methods copy them into the next fragment's arguments.
 */
public class PoemSelectFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    String user_id;
    String user_name;
    /**
     * Defaults to the empty string so the mode.equals checks in onCreateView can run without
     * arguments; with "" no mode branch matches and the views keep their layout defaults.
     */
    String mode = "";
    String key_storyboard;
    Integer language_storyboard;
    /**
     * Comma-joined storyboard keys of list_sorted in the same order, rebuilt on each added child;
     * starting empty lets the first key be written without a leading comma.
     */
    String keylist_storyboard = "";
    /**
     * Comma-joined poem keys of list_sorted in list order, so index list_position in this string
     * names the same poem as the tapped row; for rows c, b, a it reads "c,b,a".
     */
    String keylist_poem = "";
    String key_poem;
    String password_poem;
    String user_id_poem;
    String sharing_partners;
    Integer sharing_partners_count;
    Integer list_position;

    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    /**
     * The one list listener the fragment tracks; fillListView and backupPoems pass the previous
     * instance to removeEventListener before replacing it, and onDestroyView does the same when
     * the view goes away.
     */
    ChildEventListener listener;
    /**
     * Matching poems in the order the listener delivers them; list_sorted is its reverse and is
     * the list the row adapter draws from.
     */
    ArrayList<Poem> list_unsorted;
    ArrayList<Poem> list_sorted;
    View view;
    ListAdapter adapter;
    /**
     * Lowercased query of the title search box, matched against the lowercased title; empty means
     * no title filter.
     */
    String field_1 = "";
    /**
     * Lowercased query of the creator search box, matched against the poem's lowercased user_name;
     * empty means no creator filter.
     */
    String field_2 = "";
    Integer completion_state;
    Integer completion_state_filter;
    ListView poemlist;
    SearchView sv_poem_title;
    SearchView sv_poem_creator;
    Spinner sp_language_short;
    Spinner sp_poem_list_type;
    EditText et_password_private;
    TextView tv_selected_poem;
    TextView tv_title_poem_select;
    Button btn_password_check_poem;
    FloatingActionButton btn_new_poem;
    ConstraintLayout fl_poem_select;

    boolean is_script;
    String selected_poems;
    String script_team;
    String script_title;
    Integer page_count;
    Integer script_category;

    boolean spinner_ready;
    boolean is_private;

    public PoemSelectFragment() {
        // Required empty public constructor
    }

    /**
     * Creates an instance whose argument bundle holds the two strings under ARG_PARAM1 and
     * ARG_PARAM2.
     */
    public static PoemSelectFragment newInstance(String param1, String param2) {
        PoemSelectFragment fragment = new PoemSelectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance; onCreateView can run again after a back-stack return
        // and then reuses these lists.
        myDatabase = FirebaseDatabase.getInstance();
        list_unsorted = new ArrayList<Poem>();
        list_sorted = new ArrayList<Poem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_poem_select, container, false);

        // Without arguments every field keeps its default, so mode stays "" and is_script false;
        // getInt and getBoolean give 0 and false for absent keys, so a missing language_storyboard
        // means the EN position 0.
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            user_name = getArguments().getString("user_name");
            mode = getArguments().getString("mode");
            key_storyboard = getArguments().getString("key_storyboard");
            language_storyboard = getArguments().getInt("language_storyboard");

            is_script = getArguments().getBoolean("is_script");
            selected_poems = getArguments().getString("selected_poems");
            script_team = getArguments().getString("script_team");
            script_title = getArguments().getString("script_title");
            page_count = getArguments().getInt("page_count");
            script_category = getArguments().getInt("script_category");
        }

        sv_poem_creator = view.findViewById(R.id.sv_poem_creator);
        sv_poem_title = view.findViewById(R.id.sv_poem_title);

        tv_title_poem_select = view.findViewById(R.id.tv_title_poem_select);
        poemlist = view.findViewById(R.id.lv_poemlist);
        // The adapter wraps list_sorted itself, so fillListView only has to refill that list and
        // set the adapter again to redraw the rows.
        adapter = new ArrayAdapter<Poem>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Color each row by the category of its poem
                View view = super.getView(position, convertView, parent);
                // The color is the resource that CommonFunctions.getColorMarkedField returns for
                // the poem's category, resolved to a color value through ContextCompat.
                view.setBackgroundColor((ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(list_sorted.get(position).getCategory()))));
                return view;
            }
        };
        et_password_private = view.findViewById(R.id.et_password_private);
        tv_selected_poem = view.findViewById(R.id.tv_selected_poem);
        btn_password_check_poem = view.findViewById(R.id.btn_password_check_poem);
        // Used after tapping a private poem whose sharing_partners lack the user; checkPassword
        // compares the input with the password stored by that tap.
        btn_password_check_poem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword();
            }
        });
        btn_new_poem = view.findViewById(R.id.btn_new_songtext);
        // Opens KeywordsSelectFragment; below, the button is made visible in feather mode and
        // invisible in the other named modes.
        btn_new_poem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startKeywordsSelectFragment();
            }
        });
        fl_poem_select = view.findViewById(R.id.fl_poem_select);

        // The mode picks background, title and new-poem button; competition_finished shares the
        // hand_with_feather title and background, while competition_rating has its own title.
        if (mode.equals("feather")) {
            fl_poem_select.setBackgroundResource(R.drawable.bg_feather);
            tv_title_poem_select.setText(R.string.poem_select_title_feather);
            btn_new_poem.setVisibility(View.VISIBLE);
        } else if (mode.equals("hand_with_feather") || mode.equals("competition_finished")) {
            fl_poem_select.setBackgroundResource(R.drawable.bg_hand_with_feather);
            tv_title_poem_select.setText(R.string.poem_select_title_hand_with_feather);
            btn_new_poem.setVisibility(View.INVISIBLE);
        } else if (mode.equals("competition_rating")) {
            fl_poem_select.setBackgroundResource(R.drawable.bg_hand_with_feather);
            tv_title_poem_select.setText(R.string.poem_select_title_competition_rating);
            btn_new_poem.setVisibility(View.INVISIBLE);
        }

        // Both spinners must exist before fillListView, which reads the list-type position to pick
        // the query and the language position to filter poems; the adapter must exist too, since
        // fillListView sets it on the list.
        createSpinnerListType();
        createSpinnerLanguageShort();
        fillListView();
        setOnTextChangeListenerTitle();
        setOnTextChangeListenerCreator();

        hideSoftKeyboard();

        return view;
    }

    /**
     * The window token comes from the focused view, so nothing is done when getCurrentFocus
     * returns null.
     */
    public void hideSoftKeyboard() {
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setOnTextChangeListenerTitle() {
        sv_poem_title.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Both query listeners read both boxes, so a change in either re-filters with the
            // current text of the two; title "Rose" and an empty creator give field_1 "rose" and
            // field_2 "".
            public boolean onQueryTextChange(String newText) {
                field_1 = sv_poem_title.getQuery().toString().toLowerCase();
                field_2 = sv_poem_creator.getQuery().toString().toLowerCase();
                fillListView();
                // Returning false leaves the SearchView to its default handling of the change.
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    public void setOnTextChangeListenerCreator() {
        sv_poem_creator.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                field_1 = sv_poem_title.getQuery().toString().toLowerCase();
                field_2 = sv_poem_creator.getQuery().toString().toLowerCase();
                fillListView();
                return false;
            }

            public boolean onQueryTextSubmit(String query) {

                return false;
            }
        });
    }

    /**
     * Positions are 0 my_poems, 1 private_poems, 2 public_poems and 3 all_poems; fillListView maps
     * each position to a query and setVisibilityPrivatePoems shows the password controls only for
     * 1.
     */
    public void createSpinnerListType() {
        sp_poem_list_type = view.findViewById(R.id.sp_poem_list_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_poem_list_type.setAdapter(adapter);
        adapter.add(getString(R.string.my_poems));
        adapter.add(getString(R.string.private_poems));
        adapter.add(getString(R.string.public_poems));
        adapter.add(getString(R.string.all_poems));
        adapter.notifyDataSetChanged();
        // For a script the selection is fixed at position 2 and the spinner disabled so it can't
        // be changed; otherwise the list starts at position 3.
        if (is_script) {
            sp_poem_list_type.setSelection(2);
            sp_poem_list_type.setEnabled(false);
        } else {
            sp_poem_list_type.setSelection(3);
            sp_poem_list_type.setEnabled(true);
        }

        sp_poem_list_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each selection change rebuilds the list for the new query and shows or hides the
            // password controls.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fillListView();
                setVisibilityPrivatePoems();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Competition modes hide the spinner; with the selection then at 2 or 3,
        // setVisibilityPrivatePoems hides the password controls.
        if (mode.startsWith("competition")) {
            sp_poem_list_type.setVisibility(View.GONE);
            setVisibilityPrivatePoems();
        } else {
            sp_poem_list_type.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Spinner positions are the language numbers compared with poem.getLanguage(): EN 0, DE 1, ES
     * 2, PT 3, FR 4, XX 5.
     */
    public void createSpinnerLanguageShort() {
        sp_language_short = view.findViewById(R.id.sp_language_short);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_language_short.setAdapter(adapter);
        adapter.add("EN");
        adapter.add("DE");
        adapter.add("ES");
        adapter.add("PT");
        adapter.add("FR");
        // other possible languages
        adapter.add("XX");
        adapter.notifyDataSetChanged();

        if (mode.startsWith("competition")) {
            // In competition modes the position comes from the storyboard argument and the spinner
            // is hidden; the competition branch of the filter doesn't compare language.
            sp_language_short.setSelection(language_storyboard);
            sp_language_short.setVisibility(View.GONE);
        } else {
            sp_language_short.setVisibility(View.VISIBLE);
            // Locale.toString gives forms such as "de_DE", so the prefix picks the position, e.g.
            // "pt_BR" selects 3; any other locale falls to EN at 0.
            String language = Locale.getDefault().toString();
            if (language.startsWith("de")) {
                sp_language_short.setSelection(1);
            } else if (language.startsWith("es")) {
                sp_language_short.setSelection(2);
            } else if (language.startsWith("pt")) {
                sp_language_short.setSelection(3);
            } else if (language.startsWith("fr")) {
                sp_language_short.setSelection(4);
            } else {
                sp_language_short.setSelection(0);
            }
        }

        spinner_ready = true;
        sp_language_short.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fillListView();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Only position 1 needs the password row; other positions use GONE so the row takes no space.
     */
    public void setVisibilityPrivatePoems() {
        if (sp_poem_list_type.getSelectedItemPosition() == 1) {
            tv_selected_poem.setVisibility(View.VISIBLE);
            et_password_private.setVisibility(View.VISIBLE);
            btn_password_check_poem.setVisibility(View.VISIBLE);
        } else {
            tv_selected_poem.setVisibility(View.GONE);
            et_password_private.setVisibility(View.GONE);
            btn_password_check_poem.setVisibility(View.GONE);
        }
    }

    /**
     * Clears both lists, shows the empty adapter, swaps in a new ChildEventListener and attaches
     * it to the query the list-type spinner picks; Firebase then calls onChildAdded once for each
     * matching child already stored and again for later additions.
     */
    public void fillListView() {
        list_unsorted.clear();
        list_sorted.clear();
        poemlist.setAdapter(adapter);
        reference = myDatabase.getReference("Poems");

        // The previous listener is handed to removeEventListener before the field is overwritten,
        // since after that the fragment keeps no handle to it.
        if (listener != null) {
            reference.removeEventListener(listener);
        }
        listener =
                new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                        Poem poem = dataSnapshot.getValue(Poem.class);

                        // Because && binds tighter than ||, a poem with non-zero category is kept
                        // if either the mode starts with competition, its storyboard key equals
                        // key_storyboard and completion_state is 100; or its language equals the
                        // spinner position, mode is feather with completion_state below 100 or
                        // hand_with_feather with exactly 100, and, at list position 3, the user
                        // owns it, sharing_state is 1000, or it is 500 with user_id inside
                        // sharing_partners.
                        if ((sp_language_short != null) && (poem.getCategory() != 0) && ((mode.startsWith("competition")) && (poem.getKey_storyboard().equals(key_storyboard)) && (poem.getCompletion_state() == 100)
                           ||
                           (poem.getLanguage() == sp_language_short.getSelectedItemPosition()) && ((mode.equals("feather")) && (poem.getCompletion_state() < 100) || (mode.equals("hand_with_feather")) && (poem.getCompletion_state() == 100)) && ((sp_poem_list_type.getSelectedItemPosition() != 3) || (poem.getUser_id().equals(user_id)) || (poem.getSharing_state().equals(1000)) || ((poem.getSharing_state().equals(500))
                           && poem.getSharing_partners().contains(user_id)))
                           ) ) {
                            // Text filters apply after the query filter: two non-empty fields need
                            // both substrings, one non-empty field needs that one, two empty
                            // fields keep the poem; field_1 "rose" with field_2 "" keeps the title
                            // "Red Rose" whatever its creator.
                            if (!field_1.isEmpty()) {
                                if (!field_2.isEmpty()) {
                                    if ((poem.getTitle().toLowerCase().contains(field_1)) && (poem.getUser_name().toLowerCase().contains(field_2))) {
                                        list_unsorted.add(poem);
                                    }
                                } else {
                                    if (poem.getTitle().toLowerCase().contains(field_1)) {
                                        list_unsorted.add(poem);
                                    }
                                }
                            } else {
                                if (!field_2.isEmpty()) {
                                    if (poem.getUser_name().toLowerCase().contains(field_2)) {
                                        list_unsorted.add(poem);
                                    }
                                } else {
                                    list_unsorted.add(poem);
                                }
                            }
                        }

                        // list_sorted and both key lists are rebuilt in full on every added child,
                        // walking list_unsorted backwards so the last delivered poem comes first;
                        // arrivals a, b, c give rows c, b, a, and for position 3, ordered by date,
                        // the highest date value is on top.
                        list_sorted.clear();
                        keylist_storyboard = "";
                        keylist_poem = "";

                        for (int i = list_unsorted.size() - 1; i >= 0; i--) {
                            list_sorted.add(list_unsorted.get(i));
                            // An empty key list marks the first entry, which is written without a
                            // comma.
                            if (keylist_storyboard.equals("")) {
                                keylist_storyboard = list_unsorted.get(i).getKey_storyboard();
                                keylist_poem = list_unsorted.get(i).getKey();
                            } else {
                                keylist_storyboard = keylist_storyboard + "," + list_unsorted.get(i).getKey_storyboard();
                                keylist_poem = keylist_poem + "," + list_unsorted.get(i).getKey();
                            }
                        }

                        // Setting the adapter again makes the ListView redraw from the refilled
                        // list_sorted.
                        poemlist.setAdapter(adapter);

                        poemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                                // position indexes list_sorted, the list the adapter draws, so the
                                // stored poem is the tapped row.
                                Poem poem = list_sorted.get(position);
                                key_poem = poem.getKey();
                                key_storyboard = poem.getKey_storyboard();
                                completion_state = poem.getCompletion_state();
                                list_position = position;
                                user_id_poem = poem.getUser_id();

                                // On the private list a poem opens at once if user_id is a
                                // substring of its sharing_partners; otherwise the title, a marked
                                // password field, a toast and the keyboard ask for the password,
                                // and checkPassword finishes the step.
                                if (sp_poem_list_type.getSelectedItemPosition() == 1) {
                                    password_poem = poem.getPassword();
                                    sharing_partners = poem.getSharing_partners();
                                    sharing_partners_count = poem.getSharing_partners_count();
                                    is_private = true;

                                    if (sharing_partners.contains(user_id)) {
                                        startNextFragment();
                                    } else {
                                        tv_selected_poem.setText(poem.getTitle());
                                        et_password_private.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMarkedField));
                                        Toast.makeText(getContext(), R.string.enter_password, Toast.LENGTH_LONG).show();
                                        et_password_private.requestFocus();
                                        showSoftKeyboard();
                                        setOnTextChangeListenerPassword();
                                    }
                                } else {
                                    // Every other list opens the poem directly with is_private
                                    // false.
                                    is_private = false;
                                    startNextFragment();
                                }
                            }
                        });
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        // A changed child triggers a full rebuild with a new listener rather than
                        // an update of one row.
                        fillListView();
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

        // Position 0 queries user_id equal to the current user, 1 and 2 query sharing_state equal
        // to 500.0 and 1000.0 with the double overload of equalTo, and 3 takes every poem ordered
        // by date.
        if (sp_poem_list_type.getSelectedItemPosition() == 0) {
            reference.orderByChild("user_id").equalTo(user_id).addChildEventListener(listener);
        } else if (sp_poem_list_type.getSelectedItemPosition() == 1) {
            reference.orderByChild("sharing_state").equalTo(500.0).addChildEventListener(listener);
        } else if (sp_poem_list_type.getSelectedItemPosition() == 2) {
            reference.orderByChild("sharing_state").equalTo(1000.0).addChildEventListener(listener);
        } else if (sp_poem_list_type.getSelectedItemPosition() == 3) {
            reference.orderByChild("date").addChildEventListener(listener);
        }
    }

    public void showSoftKeyboard() {
        // SHOW_IMPLICIT requests the keyboard for the password field, which the tap handler has
        // just focused.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_password_private, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Empty input only marks the field; a match adds the user as a sharing partner and then
     * navigates; a mismatch clears the field for another try. If no private poem was tapped,
     * password_poem is null, equals is false and the wrong-password branch runs.
     */
    public void checkPassword() {
        if (!et_password_private.getText().toString().isEmpty()) {
            if (et_password_private.getText().toString().equals(password_poem)) {
                addToSharingPartners();
                startNextFragment();
            } else {
                Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                et_password_private.setText("");
            }
        } else {
            et_password_private.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMarkedField));
            Toast.makeText(getContext(), R.string.enter_password, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Colors the password field while typing: the marked color when empty, colorPrimary once it
     * holds text, replacing the mark set by the tap or by checkPassword.
     */
    public void setOnTextChangeListenerPassword() {
        et_password_private.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (et_password_private.getText().toString().isEmpty()) {
                    et_password_private.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMarkedField));
                } else {
                    et_password_private.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Lets later taps skip the password: for user u1, "a,b" becomes "a,b,u1" and the count 2
     * becomes 3, and both values go to Poems/key_poem in one updateChildren call that leaves the
     * poem's other fields as they are. Nothing is written when user_id is already a substring of
     * sharing_partners.
     */
    public void addToSharingPartners() {
        if (!sharing_partners.contains(user_id)) {
            sharing_partners = sharing_partners + "," + user_id;
            sharing_partners_count = sharing_partners_count + 1;

            reference = myDatabase.getReference("Poems");
            DatabaseReference ref = reference.child(key_poem);

            Map<String, Object> update_data = new HashMap<>();
            update_data.put("sharing_partners", sharing_partners);
            update_data.put("sharing_partners_count", sharing_partners_count);

            ref.updateChildren(update_data);
        }
    }

    /**
     * Attaches a listener to the whole Poems node and, for each child delivered, copies a poem
     * whose title equals one fixed string to the same key below Poems/___backup; this listener
     * takes the place of the list listener in the listener field.
     */
    public void backupPoems() {
        if (listener != null) {
            reference.removeEventListener(listener);
        }
        listener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        Poem poem = dataSnapshot.getValue(Poem.class);
                        reference = myDatabase.getReference("Poems/___backup");
                        // ACHTUNG: nur Bereich aus der db auswählen
                        if (poem.getTitle().equals("Abschied")) {
                            reference.child(poem.getKey()).setValue(poem);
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
        reference.addChildEventListener(listener);
    }

    /**
     * Any other mode leaves the tap without navigation.
     */
    public void startNextFragment() {
        if (mode.equals("feather")) {
            startPoemInputFragment();
        } else if ((mode.equals("hand_with_feather")) || (mode.startsWith("competition"))) {
            startPoemOutputFragment();
        }
    }

    public void startPoemInputFragment() {
        // Passing the selected poem to PoemInputFragment
        Bundle arguments = new Bundle();
        arguments.putString("user_id", user_id);
        arguments.putString("user_name", user_name);
        arguments.putString("key_poem", key_poem);
        arguments.putString("key_storyboard", key_storyboard);
        arguments.putString("keylist_storyboard", keylist_storyboard);
        arguments.putString("keylist_poem", keylist_poem);
        arguments.putString("mode", mode);
        arguments.putInt("list_position", list_position);
        arguments.putBoolean("is_private", is_private);

        // Starting PoemInputFragment
        PoemInputFragment poemInputFragment = new PoemInputFragment();
        poemInputFragment.setArguments(arguments);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps the fragment in the main content container, and addToBackStack lets Back
        // return to this list.
        fragmentTransaction.replace(R.id.fl_main_content, poemInputFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void startPoemOutputFragment() {
        // Passing poem_key to PoemOutputFragment
        Bundle arguments = new Bundle();
        arguments.putString("key_poem", key_poem);
        arguments.putString("keylist_poem", keylist_poem);
        arguments.putString("user_id", user_id);
        arguments.putString("mode", mode);
        arguments.putInt("list_position", list_position);
        arguments.putBoolean("is_private", is_private);

        // The script arguments go through exactly as this fragment received them in onCreateView.
        arguments.putBoolean("is_script", is_script);
        arguments.putString("selected_poems", selected_poems);
        arguments.putString("script_team", script_team);
        arguments.putString("script_title", script_title);
        arguments.putInt("page_count", page_count);
        arguments.putInt("script_category", script_category);

        // Starting PoemOutputFragment
        PoemOutputFragment poemOutputFragment = new PoemOutputFragment();
        poemOutputFragment.setArguments(arguments);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, poemOutputFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Always starts the keyword screen in feather mode, passing only the user id besides the mode.
     */
    public void startKeywordsSelectFragment() {
        // passing user_id and mode to KeywordsSelectFragment
        Bundle arguments = new Bundle();
        arguments.putString("user_id", user_id);
        arguments.putString("mode", "feather");

        // Starting KeywordsSelectFragment
        KeywordsSelectFragment keywordsSelectFragment = new KeywordsSelectFragment();
        keywordsSelectFragment.setArguments(arguments);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, keywordsSelectFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the fragment resumes with poems loaded, the password field is emptied so no earlier
        // entry stays in it.
        if (list_sorted != null && list_sorted.size() > 0) {
            et_password_private.setText("");
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is handed to removeEventListener on Poems when the view is destroyed, since
        // its callbacks write into this view's list and widgets.
        if (listener != null) {
            myDatabase.getReference("Poems").removeEventListener(listener);
        }
    }

}
