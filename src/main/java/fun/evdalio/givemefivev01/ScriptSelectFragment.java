/*
 * Shows a searchable list of scripts from the Firebase "Scripts" node and opens the one that is
 * tapped for input. The list holds only scripts in the chosen language whose completion state is
 * 100 and whose category is non-zero. Each change to the language spinner or to either search box
 * calls fillListView, which drops the old child listener and attaches a new one, so the database
 * replays every child and the list is rebuilt from scratch. Matches collect in list_unsorted and
 * are copied in reverse into list_sorted, which backs the adapter, and their keys are joined into
 * keylist_script. A tap stores list_position and then either replaces this fragment with
 * SongtextInputFragment, passing those values on, or offers a sign-out dialog when no user name is
 * set.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScriptSelectFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    Spinner sp_language_short;
    FirebaseDatabase myDatabase;
    View view;
    ListView scriptlist;
    TextView tv_title;
    SearchView sv_title;
    SearchView sv_creator;

    String user_id;
    String user_name;

    FloatingActionButton btn_new_competition;
    Integer points_calculated;

    /**
     * Built once over list_sorted, so the ListView shows whatever that list holds each time the
     * adapter is set on it again.
     */
    ListAdapter adapter;
    /**
     * Scripts that pass the filters, in the order the date-ordered query delivers them.
     */
    ArrayList <Script> list_unsorted;
    ArrayList <Script> list_sorted;

    /**
     * Shared by fillListView and findPlayback, and each reassigns it, so it points at Scripts or
     * Playbacks depending on which ran last.
     */
    DatabaseReference reference;
    ChildEventListener listener;
    ChildEventListener listener_2;

    /**
     * Read from the arguments and passed unchanged to SongtextInputFragment.
     */
    String mode = "";
    /**
     * Comma-separated keys of list_sorted in display order, e.g. "c,b,a"; it is empty when nothing
     * matches.
     */
    String keylist_script = "";

    /**
     * Index into list_sorted of the last tapped row; it is null until the first tap.
     */
    Integer list_position;

    private FirebaseAuth mAuth;

    ConstraintLayout fl_script_select;

    /**
     * This factory builds this fragment with the param1 and param2 arguments.
     */
    public static ScriptSelectFragment newInstance(String param1, String param2) {
        ScriptSelectFragment fragment = new ScriptSelectFragment();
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
        // The lists are created here rather than in onCreateView, so they outlive view recreation;
        // each new adapter wraps the same list_sorted.
        list_unsorted = new ArrayList<Script>();
        list_sorted = new ArrayList<Script>();

        // Without arguments, user_id and user_name stay null and mode stays "", and a tap then
        // shows the sign-out dialog.
        if (getArguments() != null) {
            user_id = this.getArguments().getString("user_id");
            user_name = this.getArguments().getString("user_name");
            mode = this.getArguments().getString("mode");
        }

        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_script_select, container, false);

        sv_title = view.findViewById(R.id.sv_title);
        sv_creator = view.findViewById(R.id.sv_creator);
        tv_title = view.findViewById(R.id.tv_title_script_select);
        scriptlist = view.findViewById(R.id.lv_scriptlist);
        adapter = new ArrayAdapter<Script>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted);

        // The spinner and search views must exist before fillListView, because its listener reads
        // their selection and their queries.
        createSpinnerLanguageShort();
        fillListView();
        setOnTextChangeListenerTitle();
        setOnTextChangeListenerArtist();
        hideSoftKeyboard();

        fl_script_select = view.findViewById(R.id.fl_script_select);

        return view;
    }

    public void hideSoftKeyboard() {
        // The keyboard is hidden only from a focused view's window token; when nothing has focus,
        // nothing is done.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setOnTextChangeListenerTitle(){
        sv_title.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke rebuilds the list through a new database listener; returning
                // false leaves default handling to the SearchView.
                fillListView();
                return false;
            }
        });
    }

    public void setOnTextChangeListenerArtist(){
        sv_creator.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters by creator name in the same way the title box filters by title.
                fillListView();
                return false;
            }
        });
    }

    public void createSpinnerLanguageShort() {
        sp_language_short = view.findViewById(R.id.sp_language_short_keywords);
        ArrayAdapter<String> adapterLanguageShort = new ArrayAdapter<String>(view.getContext(),android.R.layout.simple_spinner_item, android.R.id.text1);
        adapterLanguageShort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_language_short.setAdapter(adapterLanguageShort);
        // The add order sets the language numbers that scripts are compared against: EN 0, DE 1,
        // ES 2, PT 3, FR 4, XX 5.
        adapterLanguageShort.add("EN");
        adapterLanguageShort.add("DE");
        adapterLanguageShort.add("ES");
        adapterLanguageShort.add("PT");
        adapterLanguageShort.add("FR");
        adapterLanguageShort.add("XX");

        adapterLanguageShort.notifyDataSetChanged();

        // Preselect the language
        if (Locale.getDefault().toString().equals("de_DE") ||
                Locale.getDefault().toString().equals("de_CH") ||
                Locale.getDefault().toString().equals("de_AT"))  {
            // German is chosen only for these three exact locale strings, so de_LU falls through
            // to EN, while Spanish, Portuguese and French match any region, e.g. es_MX selects
            // position 2.
            sp_language_short.setSelection(1);
        } else if (Locale.getDefault().toString().startsWith("es")) {
            sp_language_short.setSelection(2);
        } else if (Locale.getDefault().toString().startsWith("pt")) {
            sp_language_short.setSelection(3);
        } else if (Locale.getDefault().toString().startsWith("fr")) {
            sp_language_short.setSelection(4);
        } else {
            // Every other locale, e.g. en_US or it_IT, selects EN; XX is never preselected.
            sp_language_short.setSelection(0);
        }

        sp_language_short.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
        // Both lists are emptied before the new listener attaches, because attaching replays
        // onChildAdded once for each existing child and the list is rebuilt from those calls.
        list_unsorted.clear();
        list_sorted.clear();

        reference = myDatabase.getReference("Scripts");
        if (listener != null) {
            // Removing the previous listener keeps it from adding children into the lists a second
            // time.
            reference.removeEventListener(listener);
        }

        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, @Nullable String s) {

                final Script myScript = dataSnapshot.getValue(Script.class);

                // The stored language number must equal the spinner position, so a script with
                // language 2 shows only while ES is selected.
                if (myScript.getLanguage() == sp_language_short.getSelectedItemPosition() &&
                        myScript.getCompletion_state() == 100 &&
                        myScript.getCategory() != 0) {

                    // With both boxes filled, a script needs to match the title or the creator,
                    // not both: title "love" with creator "ann" keeps a script titled "Love Song"
                    // by "bob". Matching is a case-insensitive substring test.
                    if (!sv_title.getQuery().toString().isEmpty()) {
                        if (!sv_creator.getQuery().toString().isEmpty()) {
                            if (myScript.getTitle().toLowerCase().contains(sv_title.getQuery().toString().toLowerCase()) ||
                                myScript.getUser_name().toLowerCase().contains(sv_creator.getQuery().toString().toLowerCase()) ) {
                                list_unsorted.add(myScript);
                            }
                        } else {
                            if (myScript.getTitle().toLowerCase().contains(sv_title.getQuery().toString().toLowerCase())) {
                                list_unsorted.add(myScript);
                            }
                        }
                    } else {
                        if (!sv_creator.getQuery().toString().isEmpty()) {
                            if (myScript.getUser_name().toLowerCase().contains(sv_creator.getQuery().toString().toLowerCase()) ) {
                                list_unsorted.add(myScript);
                            }
                        } else {
                            // With both boxes empty, every script that passed the first test is
                            // kept.
                            list_unsorted.add(myScript);
                        }
                    }
                }

                // Sort the list (descending)
                list_sorted.clear();
                // The reversed copy and the key list are rebuilt on every added child, even one
                // that was filtered out, so after n children this loop has run n times.
                keylist_script = "";
                // Walking backwards reverses the ascending date order of the query: arrivals a, b,
                // c give list_sorted c, b, a and keylist_script "c,b,a".
                for (int i=list_unsorted.size()-1; i>=0; i=i-1) {
                    list_sorted.add(list_unsorted.get(i));
                    // The empty check keeps a leading comma out of the key list.
                    if (keylist_script.equals("")) {
                        keylist_script = list_unsorted.get(i).getKey();
                    } else {
                        keylist_script = keylist_script + "," + list_unsorted.get(i).getKey();
                    }
                }
                // Setting the adapter again makes the ListView show the refilled list_sorted.
                scriptlist.setAdapter(adapter);

                scriptlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Script myScript = list_sorted.get(position);
                        // list_position must be set before startSongtextInputFragment, which
                        // unboxes it into the bundle.
                        list_position = position;
                        // A user name of one character or less, or none at all, leads to the
                        // sign-out dialog instead of the input screen.
                        if (user_name != null && user_name.length() > 1) {
                            startSongtextInputFragment(myScript);
                        } else {
                            showSignOutDialog();
                        }
                    }
                });
            }


            // Changes, removals and moves are ignored; only a rebuild through fillListView picks
            // them up.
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
        // Ordering by the date child fixes the order in which children arrive, and the reversal
        // above depends on that order.
        reference.orderByChild("date").addChildEventListener(listener);
    }


    /**
     * Looks up the Playbacks child whose key equals key and copies its title into the
     * playback_title field of the script at list_position in list_sorted.
     */
    private void findPlayback(String key, final String param2) {
        if (listener_2 != null) {
            reference.removeEventListener(listener_2);
        }

        listener_2 = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                Playback myPlayback = dataSnapshot.getValue(Playback.class);
                Map<String, Object> updatePlaybackTitle = new HashMap<>();
                updatePlaybackTitle.put("playback_title", myPlayback.getTitle() );
                reference = myDatabase.getReference("Scripts");
                // Writes to the tapped script, so list_position must already be set;
                // updateChildren changes only playback_title and leaves the other fields as they
                // are.
                reference.child(list_sorted.get(list_position).getKey()).updateChildren(updatePlaybackTitle);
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
        reference = myDatabase.getReference("Playbacks");
        // equalTo on the key matches at most one child, so onChildAdded runs once or not at all.
        reference.orderByKey().equalTo(key).addChildEventListener(listener_2);
    }

    /**
     * Only the positive button acts, calling FirebaseAuth.signOut; the negative one just closes
     * the dialog.
     */
    public void showSignOutDialog() {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        alert_builder.setMessage(R.string.alert_question_join);
        alert_builder.setPositiveButton(R.string.join,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                mAuth.signOut();
            }
        });
        alert_builder.setNegativeButton(R.string.not_yet,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = alert_builder.create();
        alert.show();
    }

    /**
     * Passes the user, the tapped script key, the full displayed key list with the tapped index,
     * and the mode, so the next screen receives the displayed order along with the chosen
     * position.
     */
    public void startSongtextInputFragment(Script myScript) {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("user_name", user_name);
        bundle.putString("key_script", myScript.getKey());
        bundle.putString("keylist_script", keylist_script);
        bundle.putInt("list_position", list_position);
        bundle.putString("mode", mode);

        SongtextInputFragment mySongtextInputFragment = new SongtextInputFragment();
        mySongtextInputFragment.setArguments(bundle);
        // replace swaps this fragment out of fl_main_content, and addToBackStack lets Back bring
        // it back, which rebuilds the view and the listener.
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, mySongtextInputFragment).addToBackStack(null).commit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible it allows sensor rotation in all four directions;
        // getActivity is null while the fragment is detached.
        if (isVisibleToUser) {
            Activity activity = getActivity();
            if (activity != null) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only user_id is reloaded on resume; user_name and mode keep their onCreate values.
        if (getArguments() != null) {
            user_id = this.getArguments().getString("user_id");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The script list listens only while it is shown; onCreateView listens again on return.
        myDatabase.getReference("Scripts").removeEventListener(listener);
    }
}
