/*
 * Shows a list of song texts read live from the Firebase "Songtexts" node, filtered for the
 * screen's mode, and opens the tapped entry in the next fragment. onCreateView reads the
 * arguments, sets up the views for the mode, builds the language spinner and then calls
 * fillListView. fillListView attaches a fresh child listener that filters each delivered entry and
 * rebuilds list_sorted newest-first, which the adapter shows. Search fields, spinner and
 * checkboxes all call fillListView again. A tap stores the entry's keys and position in fields
 * that startNextFragment copies into the next fragment's arguments.
 */
package fun.evdalio.givemefivev01;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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

public class SongtextSelectFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    /**
     * list_unsorted holds matches in delivery order (ascending "date"); list_sorted is its reverse
     * and is the adapter's backing list, so both are only cleared and refilled, never reassigned.
     */
    ArrayList<Songtext> list_sorted, list_unsorted;
    ListAdapter adapter;
    ListView songtextlist;
    /**
     * keylist_script and keylist_songtext are comma-joined keys of list_sorted in display order;
     * field_1 and field_2 are the lowercased title and creator queries, where "" means no filter.
     */
    String key_script, key_songtext, user_id, user_name, user_id_poem, password_poem, keylist_script = "",
    keylist_songtext = "", mode = "", field_1 = "", field_2 = "", sharing_partners, selected_poems;
    SearchView sv_songtext_title, sv_songtext_creator;
    boolean spinner_ready, is_private, is_script;
    TextView tv_title_songtext_select;
    Spinner sp_language_short, sp_poem_list_type;
    /**
     * list_position is the index into list_sorted of the tapped entry and is set before any start
     * method runs.
     */
    Integer language_storyboard, list_position, completion_state, sharing_partners_count;
    CheckBox cb_recordable, cb_smule_requested;
    ConstraintLayout fl_songtext_select;
    View view;
    FloatingActionButton btn_new_songtext;
    /**
     * listener is kept so the previous Songtexts listener can be removed on each reload and in
     * onDestroyView; listener_2 belongs to the Scripts lookup.
     */
    ChildEventListener listener, listener_2;

    private String mParam1;
    private String mParam2;

    public SongtextSelectFragment() {
        // Required empty public constructor
    }
    /**
     * Its param1 and param2 are not read by this fragment, which takes its arguments under the
     * keys read in onCreateView.
     */
    public static SongtextSelectFragment newInstance(String param1, String param2) {
        SongtextSelectFragment fragment = new SongtextSelectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are created once per fragment instance, while onCreateView may run again after
        // returning from the back stack; fillListView clears them before reuse.
        myDatabase = FirebaseDatabase.getInstance();
        list_unsorted = new ArrayList<Songtext>();
        list_sorted = new ArrayList<Songtext>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_songtext_select, container, false);
        if (getArguments()!=null) {
            user_id = getArguments().getString("user_id");
            user_name = getArguments().getString("user_name");
            mode = getArguments().getString("mode", "");
            key_script = getArguments().getString("key_script");
            // getInt yields 0 when "language" is absent, which selects "EN" in the competition
            // modes.
            language_storyboard = getArguments().getInt("language");
            is_script = getArguments().getBoolean("is_script");
            selected_poems = getArguments().getString("selected_poems");
        }
        sv_songtext_title = view.findViewById(R.id.sv_songtext_title);
        sv_songtext_creator = view.findViewById(R.id.sv_songtext_creator);
        tv_title_songtext_select = view.findViewById(R.id.tv_title_songtext_select);
        songtextlist = view.findViewById(R.id.lv_songtextlist);
        // ArrayAdapter shows each Songtext's toString() text; the override only sets the row
        // background from the entry's category through CommonFunctions.getColorMarkedField.
        adapter = new ArrayAdapter<Songtext>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(
                        list_sorted.get(position).getCategory())));
                return view;
            }
        };
        cb_recordable = view.findViewById(R.id.cb_recordable);
        cb_recordable.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));

        cb_smule_requested = view.findViewById(R.id.cb_smule_requested);

        btn_new_songtext = view.findViewById(R.id.btn_new_songtext);
        btn_new_songtext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startScriptSelectFragment();
            }
        });

        fl_songtext_select = view.findViewById(R.id.fl_songtext_select);
        // mode defaults to "" and is overwritten from the arguments; a missing "mode" argument
        // leaves it "".
        if (mode.equals("feather")) {
            fl_songtext_select.setBackgroundResource(R.drawable.bg_microphone);
            tv_title_songtext_select.setText(R.string.songtext_select_title_feather);
            btn_new_songtext.setVisibility(View.VISIBLE);
            cb_recordable.setVisibility(View.INVISIBLE);
        } else if (mode.equals("hand_with_feather") || mode.equals("competition_finished")) {
            fl_songtext_select.setBackgroundResource(R.drawable.bg_hand_with_microphone);
            tv_title_songtext_select.setText(R.string.songtext_select_title_hand_with_feather);
            btn_new_songtext.setVisibility(View.INVISIBLE);

            cb_recordable.setVisibility(View.VISIBLE);
            cb_recordable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fillListView();
                }
            });
            // The link-request checkbox is shown and wired only for one fixed user name, compared
            // ignoring case; for other users it gets no listener here.
            if (user_name != null) {
                if (user_name.toLowerCase().equals("evdalio")) {
                    cb_smule_requested.setVisibility(View.VISIBLE);
                    cb_smule_requested.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fillListView();
                        }
                    });
                }
            }
        } else if (mode.equals("competition_rating")) {
            fl_songtext_select.setBackgroundResource(R.drawable.bg_hand_with_microphone);
            tv_title_songtext_select.setText(R.string.poem_select_title_competition_rating);
            btn_new_songtext.setVisibility(View.INVISIBLE);
        }
        // The spinner must exist before fillListView, whose filter reads its selected position.
        createSpinnerLanguageShort();
        fillListView();
        setOnTextChangeListenerTitle();
        setOnTextChangeListenerCreator();
        hideSoftKeyboard();
        return view;

    }

    /**
     * Acts only when the activity has a focused view, whose window token the input method needs.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Both search listeners re-read both fields, so editing either one applies the title and
     * creator filters together; returning false leaves the SearchView's default handling in place.
     */
    public void setOnTextChangeListenerTitle() {
        sv_songtext_title.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String newText) {
                field_1 = sv_songtext_title.getQuery().toString().toLowerCase();
                field_2 = sv_songtext_creator.getQuery().toString().toLowerCase();
                fillListView();
                return false;
            }
            @Override public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    /**
     * Mirrors the title listener, so the two fields need not be typed in any set order.
     */
    public void setOnTextChangeListenerCreator() {
        sv_songtext_creator.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String newText) {
                field_1 = sv_songtext_title.getQuery().toString().toLowerCase();
                field_2 = sv_songtext_creator.getQuery().toString().toLowerCase();
                fillListView();
                return false;
            }
            @Override public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    /**
     * The item index doubles as the stored language code, compared with songtext.getLanguage():
     * EN=0, DE=1, ES=2, PT=3, FR=4, XX=5, so reordering or inserting items changes which entries
     * match.
     */
    public void createSpinnerLanguageShort() {
        sp_language_short = view.findViewById(R.id.sp_language_short);
        final ArrayAdapter<String> spinner_adapter_language_short = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1);
        spinner_adapter_language_short.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_language_short.setAdapter(spinner_adapter_language_short);
        spinner_adapter_language_short.add("EN");
        spinner_adapter_language_short.add("DE");
        spinner_adapter_language_short.add("ES");
        spinner_adapter_language_short.add("PT");
        spinner_adapter_language_short.add("FR");
        spinner_adapter_language_short.add("XX");
        spinner_adapter_language_short.notifyDataSetChanged();
        // Competition modes take the language from the arguments and hide the spinner; for example
        // "language" 2 selects "ES".
        if (mode.startsWith("competition")) {
            sp_language_short.setSelection(language_storyboard);
            sp_language_short.setVisibility(View.GONE);
        } else {
            sp_language_short.setVisibility(View.VISIBLE);
            // Locale matching is by prefix of the locale string; for example "de_DE" selects 1
            // ("DE") and any unlisted locale falls back to 0 ("EN").
            if (Locale.getDefault().toString().startsWith("de")) {
                sp_language_short.setSelection(1);
            } else if (Locale.getDefault().toString().startsWith("es")) {
                sp_language_short.setSelection(2);
            } else if (Locale.getDefault().toString().startsWith("pt")) {
                sp_language_short.setSelection(3);
            } else if (Locale.getDefault().toString().startsWith("fr")) {
                sp_language_short.setSelection(4);
            } else {
                sp_language_short.setSelection(0);
            }
        }
        spinner_ready = true;
        // The listener is attached after the initial selection; a Spinner usually reports its
        // selection once after layout anyway, which only triggers another full reload.
        sp_language_short.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                fillListView();
            }
            @Override public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Reloads from scratch: both lists are emptied and a new listener replaces the old one, so
     * Firebase replays every existing child through onChildAdded.
     */
    public void fillListView() {
        list_unsorted.clear();
        list_sorted.clear();
        reference = myDatabase.getReference("Songtexts");
        // Without removing the previous listener, each reload would leave an extra listener adding
        // every match again.
        if (listener != null) {
            reference.removeEventListener(listener);
        }

        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Songtext songtext = dataSnapshot.getValue(Songtext.class);
                boolean condition = false;
                if (cb_smule_requested.isChecked()) {
                    if (songtext.getSmule_link() != null) {
                        if (!songtext.getSmule_link().startsWith("http")) {
                            condition = true;
                        }
                    }
                }
                boolean is_visible;
                if (!cb_smule_requested.isChecked() || condition) {
                    // Entries with a null or 0 category are never listed.
                    if (songtext.getCategory() != null) {
                        if (songtext.getCategory() != 0) {
                            // Because && binds tighter than ||, this reads as (language matches
                            // AND mode "feather" AND completion_state < 100) OR (mode
                            // "hand_with_feather" AND completion_state == 100 AND the recordable
                            // rule) OR (a competition mode AND completion_state == 100 AND the
                            // script of the competition). The language spinner therefore only
                            // filters in "feather" mode.
                            is_visible = sp_language_short != null && songtext.getLanguage() == sp_language_short.getSelectedItemPosition() &&
                                    mode.equals("feather") && songtext.getCompletion_state() < 100 ||
                                    mode.equals("hand_with_feather") && songtext.getCompletion_state() == 100 &&
                                        (!cb_recordable.isChecked() || (cb_recordable.isChecked() &&
                                        songtext.getSmule_link() != null && songtext.getSmule_link().startsWith("http"))) ||
                                    mode.startsWith("competition") && songtext.getCompletion_state() == 100 &&
                                        songtext.getKey_script().equals(key_script);
                            // Queries match as lowercase substrings; for example field_1 "love"
                            // with field_2 "" keeps any title containing "love", while two
                            // non-empty fields must both match.
                            if (is_visible) {
                                if (!field_1.isEmpty()) {
                                    if (!field_2.isEmpty()) {
                                        if (songtext.getTitle().toLowerCase().contains(field_1) &&
                                                songtext.getUser_name().toLowerCase().contains(field_2)) {
                                            list_unsorted.add(songtext);
                                        }
                                    } else {
                                        if (songtext.getTitle().toLowerCase().contains(field_1)) {
                                            list_unsorted.add(songtext);
                                        }
                                    }
                                } else {
                                    if (!field_2.isEmpty()) {
                                        if (songtext.getUser_name().toLowerCase().contains(field_2)) {
                                            list_unsorted.add(songtext);
                                        }
                                    } else {
                                        list_unsorted.add(songtext);
                                    }
                                }
                            }
                        }
                    }
                }
                // The sorted list and key lists are rebuilt after every delivered child, matched
                // or not. For example A, B, C delivered by ascending date give list_sorted [C, B,
                // A] and keylist_songtext "kC,kB,kA".
                list_sorted.clear();
                keylist_script = "";
                keylist_songtext = "";
                for (int i = list_unsorted.size() - 1; i >= 0; i--) {
                    list_sorted.add(list_unsorted.get(i));
                    // The first key starts each string and later keys get a comma prefix, so
                    // neither string starts with a comma.
                    if (keylist_script.equals("")) {
                        keylist_script = list_unsorted.get(i).getKey_script();
                        keylist_songtext = list_unsorted.get(i).getKey();
                    } else {
                        keylist_script = keylist_script + "," + list_unsorted.get(i).getKey_script();
                        keylist_songtext = keylist_songtext + "," + list_unsorted.get(i).getKey();
                    }
                }
                // Setting the adapter again makes the ListView redraw from list_sorted.
                songtextlist.setAdapter(adapter);
                songtextlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes list_sorted, the same list the adapter shows, so the
                        // picked entry matches the tapped row.
                        Songtext songtext = list_sorted.get(position);
                        key_songtext = songtext.getKey();
                        key_script = songtext.getKey_script();
                        completion_state = songtext.getCompletion_state();
                        list_position = position;
                        user_id_poem = songtext.getUser_id();
                        // With the link-request box checked, a tap only shows the entry's link in
                        // a toast and does not navigate.
                        if (!cb_smule_requested.isChecked()) {
                            startNextFragment();
                        } else {
                            Toast.makeText(getContext(), songtext.getSmule_link(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Any change triggers a full reload, so edited entries are filtered again;
                // removals are not handled and a removed entry stays listed until the next reload.
                fillListView();
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        // Children arrive in ascending "date" order, which the reversal above turns into
        // newest-first.
        reference.orderByChild("date").addChildEventListener(listener);
    }

    /**
     * Reads the Scripts child keyed by key_script and copies its playback_title into the Songtexts
     * child key_songtext; updateChildren writes only that field, and key_songtext must already be
     * set by a tap.
     */
    private void findScript() {
        if (listener_2 != null) {
            reference.removeEventListener(listener_2);
        }
        listener_2 = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Script script = dataSnapshot.getValue(Script.class);
                // The shared reference field is pointed back at "Songtexts" before the child is
                // resolved.
                reference = myDatabase.getReference("Songtexts");
                DatabaseReference reference_update = reference.child(key_songtext);
                Map<String, Object> par_upd = new HashMap<>();
                par_upd.put("playback_title", script.getPlayback_title());
                reference_update.updateChildren(par_upd);
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        reference = myDatabase.getReference("Scripts");
        reference.orderByKey().equalTo(key_script).addChildEventListener(listener_2);
    }

    /**
     * Reads the Storyboards child keyed by key_script, takes sharing_partners from its title, or
     * from user_id when the title is null, stores the partner count and then navigates.
     */
    public void findStoryboard() {
        reference = myDatabase.getReference("Storyboards");
        reference.orderByKey().equalTo(key_script).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Storyboard storyboard = dataSnapshot.getValue(Storyboard.class);
                sharing_partners = storyboard.getTitle();
                if (sharing_partners == null) {
                    sharing_partners = user_id;
                }
                sharing_partners_count = storyboard.getSharing_partners_count();
                startNextFragment();
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Modes "competition_rating" and "competition_finished" go to the output fragment; any other
     * mode, including "", does nothing.
     */
    public void startNextFragment() {
        if (mode.equals("feather")) {
            startSongtextInputFragment();
        } else if (mode.equals("hand_with_feather") || mode.startsWith("competition")) {
            startSongtextOutputFragment();
        }
    }

    /**
     * list_position is unboxed by putInt, so this must only run after a tap has set it.
     */
    public void startSongtextInputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("user_name", user_name);
        bundle.putString("key_script", key_script);
        bundle.putString("key_songtext", key_songtext);
        bundle.putString("keylist_script", keylist_script);
        bundle.putString("keylist_songtext", keylist_songtext);
        bundle.putString("mode", mode);
        bundle.putInt("list_position", list_position);
        bundle.putBoolean("is_private", is_private);
        SongtextInputFragment songtextInputFragment = new SongtextInputFragment();
        songtextInputFragment.setArguments(bundle);
        // The screen is replaced inside fl_main_content and put on the back stack, so Back returns
        // here and onCreateView reloads the list.
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, songtextInputFragment).addToBackStack(null).commit();
    }

    /**
     * Passes keylist_songtext and list_position with the chosen key, plus is_script and
     * selected_poems from this fragment's own arguments.
     */
    public void startSongtextOutputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("key_songtext", key_songtext);
        bundle.putString("keylist_songtext", keylist_songtext);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        bundle.putInt("list_position", list_position);
        bundle.putBoolean("is_private", is_private);
        bundle.putBoolean("is_script", is_script);
        bundle.putString("selected_poems", selected_poems);
        SongtextOutputFragment songtextOutputFragment = new SongtextOutputFragment();
        songtextOutputFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, songtextOutputFragment).addToBackStack(null).commit();
    }

    /**
     * Always opens script selection in "feather" mode, whatever this screen's mode is.
     */
    public void startScriptSelectFragment() {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putString("user_name", user_name);
        args.putString("mode", "feather");
        ScriptSelectFragment scriptSelectFragment = new ScriptSelectFragment();
        scriptSelectFragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, scriptSelectFragment).addToBackStack(null).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listener != null) myDatabase.getReference("Songtexts").removeEventListener(listener);
    }

}
