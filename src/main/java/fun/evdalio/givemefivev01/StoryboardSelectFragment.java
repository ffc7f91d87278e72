/*
 * Lists finished storyboards from the "Storyboards" node of Firebase Realtime Database, filtered
 * by a language spinner and two search boxes, and opens a poem input screen for a tapped item in
 * "feather" mode. onCreateView builds the spinner and then calls fillListView, which clears both
 * lists, hands the previous ChildEventListener to removeEventListener and attaches a new one to
 * the node ordered by "date". Every search keystroke and spinner selection calls fillListView
 * again, so the whole query restarts from empty lists. Each arriving child is filtered into
 * list_unsorted; list_sorted and keylist_storyboard are then rebuilt from it in reverse, and the
 * list adapter shows list_sorted.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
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

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Locale;

public class StoryboardSelectFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    View view;
    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    ChildEventListener listener;
    ListView keywordslist;
    ListAdapter adapter;
    SearchView sv_title_emotion_word, sv_creator;
    Spinner sp_language_short_keywords;
    /**
     * list_unsorted keeps matches in arrival order and list_sorted holds the same items reversed
     * for display. The adapter wraps list_sorted itself, so both lists are refilled in place
     * rather than replaced.
     */
    ArrayList<Storyboard> list_unsorted, list_sorted;
    ConstraintLayout fl_keywords_select;
    /**
     * Without arguments, mode keeps its initial value, and only "feather" makes a tap open
     * anything. keylist_storyboard holds the comma-joined keys of list_sorted in display order.
     */
    String mode = "", user_id, keylist_storyboard = "";
    /**
     * Position in list_sorted of the item last tapped, handed to PoemInputFragment.
     */
    Integer list_position;

    public StoryboardSelectFragment() {
        // Required empty public constructor
    }


    /**
     * Stores the values under param1 and param2, which onCreate never reads.
     */
    public static StoryboardSelectFragment newInstance(String param1, String param2) {
        StoryboardSelectFragment fragment = new StoryboardSelectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are created once per fragment instance and cleared in onCreateView. When the
        // view is rebuilt, for example after returning from the back stack, the old entries would
        // otherwise reappear.
        myDatabase = FirebaseDatabase.getInstance();
        list_unsorted = new ArrayList<>();
        list_sorted = new ArrayList<>();

        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            mode = getArguments().getString("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_competition_select, container, false);

        sv_title_emotion_word = view.findViewById(R.id.sv_title);
        sv_creator = view.findViewById(R.id.sv_creator);
        keywordslist = view.findViewById(R.id.lv_competitionlist);
        // simple_list_item_1 shows each Storyboard through its toString.
        adapter = new ArrayAdapter<Storyboard>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted);
        list_unsorted.clear();
        list_sorted.clear();
        // Leaves the list empty until the first matching child arrives and fillListView sets the
        // adapter.
        keywordslist.setAdapter(null);
        // The spinner must exist before fillListView, because the child listener reads its
        // selected position. A later onItemSelected call only refills from scratch.
        createSpinnerLanguageShort();
        fillListView();
        setOnTextChangeListenerTitle();
        setOnTextChangeListenerArtist();
        hideSoftKeyboard();

        fl_keywords_select = view.findViewById(R.id.fl_keywords_select);
        fl_keywords_select.setBackgroundResource(R.drawable.bg_feather);

        return view;
    }

    /**
     * Hides the keyboard only when some view has focus, since the window token comes from that
     * view.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setOnTextChangeListenerTitle(){
        sv_title_emotion_word.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query){
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText){
                // Each keystroke restarts the Firebase query rather than filtering the rows
                // already loaded.
                fillListView();
                return false;
            }
        });

    }

    public void setOnTextChangeListenerArtist(){
        sv_creator.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query){
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText){
                fillListView();
                return false;
            }
        });

    }

    public void createSpinnerLanguageShort(){
        sp_language_short_keywords = view.findViewById(R.id.sp_language_short_keywords);
        // This local adapter shadows the field named adapter, which stays the storyboard list
        // adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_language_short_keywords.setAdapter(adapter);
        adapter.add("EN");
        adapter.add("DE");
        adapter.add("ES");
        adapter.add("PT");
        adapter.add("FR");
        // Spinner positions 0 to 5 are EN, DE, ES, PT, FR, XX. fillListView compares a
        // storyboard's language number with this position, so stored language values must use the
        // same order.
        adapter.add("XX");
        adapter.notifyDataSetChanged();
        // German is chosen only for the exact locales de_DE, de_CH and de_AT, so a bare "de" or
        // another German region falls through to EN. The other languages match by prefix.
        if(((Locale.getDefault().toString().equals("de_DE")) || Locale.getDefault().toString().equals("de_CH") || Locale.getDefault().toString().equals("de_AT"))) {
            sp_language_short_keywords.setSelection(1);
        }
        else if(Locale.getDefault().toString().startsWith("es")){
            sp_language_short_keywords.setSelection(2);
        }
        else if(Locale.getDefault().toString().startsWith("pt")){
            sp_language_short_keywords.setSelection(3);
        }
        else if(Locale.getDefault().toString().startsWith("fr")){
            sp_language_short_keywords.setSelection(4);
        }
        else {
            sp_language_short_keywords.setSelection(0);
        }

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

    public void fillListView(){
        list_unsorted.clear();
        list_sorted.clear();

        reference = myDatabase.getReference("Storyboards");
            
        // The lists were cleared just above, so the new listener starts filling from empty lists.
        if(listener != null){
            reference.removeEventListener(listener);
        }
        
        // Firebase calls onChildAdded once for each existing child and again for each child added
        // later, so the filtering and rebuilding below run once per child.
        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Storyboard storyboard = dataSnapshot.getValue(Storyboard.class);
                storyboard.getCompletion_state();

                // A storyboard is shown only when its language number equals the spinner position
                // and its completion_state is exactly 100.
                if(storyboard.getLanguage() == sp_language_short_keywords.getSelectedItemPosition() && storyboard.getCompletion_state() == 100){
                    // Four cases follow: both queries, title query only, creator query only, or
                    // neither. The title query matches the emotion case-insensitively, or keywords
                    // containing the lower-cased query. Keywords themselves are not lower-cased,
                    // so that side is case-sensitive. The creator query matches user_name
                    // case-insensitively, so title "sun" with no creator accepts an emotion of
                    // "Sunny".
                    if(!sv_title_emotion_word.getQuery().toString().isEmpty()) {
                        if (!sv_creator.getQuery().toString().isEmpty()) {
                            if ((storyboard.getEmotion().toLowerCase().contains(sv_title_emotion_word.getQuery().toString().toLowerCase()) ||
                                    storyboard.getKeywords().contains(sv_title_emotion_word.getQuery().toString().toLowerCase())) &&
                                            storyboard.getUser_name().toLowerCase().contains(sv_creator.getQuery().toString().toLowerCase())) {
                                list_unsorted.add(storyboard);
                            }
                        } else {
                            if (storyboard.getEmotion().toLowerCase().contains(sv_title_emotion_word.getQuery().toString().toLowerCase()) ||
                                    storyboard.getKeywords().contains(sv_title_emotion_word.getQuery().toString().toLowerCase())) {
                                list_unsorted.add(storyboard);
                            }
                        }
                    }
                    else {
                        if (!sv_creator.getQuery().toString().isEmpty()) {
                            if (storyboard.getUser_name().toLowerCase().contains(sv_creator.getQuery().toString().toLowerCase())) {
                                list_unsorted.add(storyboard);
                            }
                        }
                        else{
                            list_unsorted.add(storyboard);
                        }
                    }
                }

                // Children arrive in ascending "date" order, so walking list_unsorted backwards
                // puts the latest first. Arrivals A, B, C give list_sorted C, B, A and
                // keylist_storyboard "keyC,keyB,keyA".
                list_sorted.clear();
                keylist_storyboard = "";
                for(int i = list_unsorted.size() - 1; i >= 0; i--){
                    list_sorted.add(list_unsorted.get(i));
                    if(keylist_storyboard.equals("")){
                        keylist_storyboard = list_unsorted.get(i).getKey();
                    }
                    else{
                        keylist_storyboard = keylist_storyboard + "," + list_unsorted.get(i).getKey();
                    }
                }

                // Setting the adapter again after each child refreshes the view with the rebuilt
                // list_sorted.
                keywordslist.setAdapter(adapter);

                keywordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Storyboard storyboard = list_sorted.get(position);
                        // Stored before startPoemInputFragment runs, because that method unboxes
                        // the field in putInt.
                        list_position = position;
                        if (mode.equals("feather")) {
                            startPoemInputFragment(storyboard);
                        }
                    }
                });
            }

            // Changed, removed and moved storyboards are ignored, so the list stays stale until
            // fillListView runs again.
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
        reference.orderByChild("date").addChildEventListener(listener);
    }

    /**
     * Passes the storyboard key and user id but no mode.
     */
    public void startKeywordsInputFragment(Storyboard storyboard){
        Bundle bundle = new Bundle();
        bundle.putString("key_storyboard", storyboard.getKey());
        bundle.putString("user_id", user_id);
        KeywordsInputFragment keywordsinputfragment = new KeywordsInputFragment();
        keywordsinputfragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_main_content, keywordsinputfragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Hands over the tapped key together with the full display-order key list and its index, so
     * the next screen receives the tapped item's place among all listed storyboards.
     */
    public void startPoemInputFragment(Storyboard storyboard){
        Bundle bundle = new Bundle();
        bundle.putString("key_storyboard", storyboard.getKey());
        bundle.putString("keylist_storyboard", keylist_storyboard);
        bundle.putInt("list_position", list_position);
        PoemInputFragment poeminputfragment = new PoemInputFragment();
        poeminputfragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_main_content, poeminputfragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before the fragment is attached, so the activity may
        // still be null here.
        if (isVisibleToUser) {
            // fragment is visible
            Activity activity = getActivity();
            if(activity != null){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads user_id from the arguments again on each resume; mode is not re-read.
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
        }
    }
}
