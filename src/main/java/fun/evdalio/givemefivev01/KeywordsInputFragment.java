/*
 * Lets a user enter an emotion and five keywords in a table built in code, then either creates a
 * new storyboard record in Firebase or updates an existing one, optionally publishing it as a
 * competition with a prize. onCreate reads the storyboard key, mode and category from the
 * arguments and registers an auth listener that records the user and loads their point totals
 * through findUser. onCreateView builds the table, and for an existing key findStoryboard loads
 * the record and fills the fields. Every fill ends in saveKeywordsOnly, which rebuilds the keyword
 * string and completion percentage from the fields and passes them to sendKeywordsToDatabase. The
 * save button runs btnSaveKeywords, which validates the fields and, for competitions, the title,
 * prize and point balance before saving and moving on to another fragment.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KeywordsInputFragment extends Fragment {

    // Firebase
    private FirebaseAuth mAuth;
    /**
     * Registered in onCreate and removed in onDestroy; it fills user_id and user_name, which most
     * database methods read.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * reference is reassigned by each method before use, so it only ever points at the node the
     * last caller chose.
     */
    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    /**
     * Set only when a new storyboard is created; findStoryboard declares a local variable with the
     * same name that hides this field.
     */
    Storyboard MyStoryboard;
    Notification MyNotification;
    /**
     * keywords holds the five fields joined with ", " as stored in the database; editors is a
     * comma-joined list of user ids; mode is the "mode" argument, where "competition" switches on
     * the competition inputs.
     */
    String key_storyboard, key_notification, user_id, user_name, keywords,
            emotion, user_id_storyboard, mode, editors;
    /**
     * Reset to true at the start of btnSaveKeywords and set to false by markUnusedKeywords for any
     * empty field, so it reads true only when every checked field has text.
     */
    boolean filled = true;
    /**
     * id counts the keyword EditTexts created and doubles as their view ids 0 to 4, so after
     * createKeywordsTable it is 5 and loops run i from 0 to id minus 1; id_emotion uses 1000 to
     * keep the emotion field's id apart from those. min_price is the lowest prize accepted for a
     * competition.
     */
    Integer id, empty_fields, filled_fields, id_emotion = 1000, completion_state,
            editors_count, category, points_calculated, points_collected,
            min_price = 500;
    /**
     * Percentage of filled keyword fields before truncation; completion_state holds the integer
     * part, in the range 0 to 100.
     */
    Double completion_state_double;
    int r = 0;
    /**
     * first_click lets sendKeywordsToDatabase create a new storyboard only once; first_time stays
     * true until the first saveKeywordsOnly, so the first load fills every field and registers the
     * editor; first_warning picks the warning dialog path in btnSaveKeywords.
     */
    boolean first_click = true, first_time = true, first_warning = false;
    View view;
    ConstraintLayout cl_keywords_input;
    TableLayout tbl_keywords;
    EditText et_emotion, et_keyword, et_competition_title, et_prize;
    TextView tv_title_keywords_input, tv_duration, tv_storyboard_user_name, tv_songpart;
    ImageButton ib_save_keywords;
    Spinner sp_language_storyboard, sp_duration;
    /**
     * id_on_focus of -1 means no field gets its cursor moved after an update; id_on_focus_2 is the
     * keyword index that later reloads skip.
     */
    Integer id_on_focus = -1, id_on_focus_1 = 0, id_on_focus_2 = 0;

    public KeywordsInputFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener below may fire as soon as it is added, and it writes into
        // tv_storyboard_user_name, which is only created by createKeywordsTable in onCreateView.
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();

        // Get current user
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // With no signed-in user nothing is set, so user_id and user_name stay null and
                // the later name-length checks treat the user as anonymous.
                if (user != null) {
                    user_id = user.getUid();
                    user_name = user.getDisplayName();
                    tv_storyboard_user_name.setText(user_name);
                    // Starts loading the point totals that the competition prize check and
                    // addPoints depend on.
                    findUser();
                }
            }
        };
        mAuth.addAuthStateListener(mAuthListener);

        myDatabase = FirebaseDatabase.getInstance();

        // key_storyboard stays null when no key is passed, which later makes
        // sendKeywordsToDatabase create a new storyboard instead of updating one.
        if (getArguments() != null) {
            key_storyboard = getArguments().getString("key_storyboard");
            mode = getArguments().getString("mode");
            category = getArguments().getInt("category");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_keywords_input, container, false);

        tv_title_keywords_input = view.findViewById(R.id.tv_title_keywords_input);
        tbl_keywords = view.findViewById(R.id.tbl_keywords);
        et_competition_title = view.findViewById(R.id.et_competition_title);
        et_prize = view.findViewById(R.id.et_prize);
        tv_duration = view.findViewById(R.id.tv_duration);
        cl_keywords_input = view.findViewById(R.id.cl_keywords_input);

        ib_save_keywords = view.findViewById(R.id.ib_save_keywords);
        ib_save_keywords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSaveKeywords();
            }
        });

        sp_language_storyboard = view.findViewById(R.id.sp_language_storyboard);
        sp_duration = view.findViewById(R.id.sp_duration);

        // category must already be read from the arguments, since the background and the
        // marked-field colour both depend on it.
        setCategoryBackground();
        setSpinnerLanguage();

        // Must run before findStoryboard, which finds the fields by the ids 0 to 4 and id_emotion
        // assigned here.
        createKeywordsTable();
        if (key_storyboard != null) {
            findStoryboard();
        }


        hideSoftKeyboard();

        // The null check comes first so that a missing mode falls into the plain keywords layout.
        if (mode != null && mode.equals("competition")) {
            tv_title_keywords_input.setText(R.string.competition);
            et_competition_title.setVisibility(View.VISIBLE);
            et_prize.setVisibility(View.VISIBLE);
            tv_duration.setVisibility(View.VISIBLE);
            sp_duration.setVisibility(View.VISIBLE);
            // Only competitions get an adapter for the duration spinner; otherwise it stays hidden
            // and empty.
            createSpinnerDuration();
        } else {
            et_competition_title.setVisibility(View.GONE);
            et_prize.setVisibility(View.GONE);
            tv_duration.setVisibility(View.GONE);
            sp_duration.setVisibility(View.GONE);
        }

        return view;
    }

    //hide keyboard at the beginning
    public void hideSoftKeyboard() {
        // getCurrentFocus returns null when no view has focus, and in that case there is no window
        // token to hide the keyboard from.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setCategoryBackground() {
        // Only categories 1 to 5 change the background; any other value keeps the one from the
        // layout.
        if (category == 1) {
            cl_keywords_input.setBackgroundResource(R.drawable.bg_1_1);
        } else if (category == 2) {
            cl_keywords_input.setBackgroundResource(R.drawable.bg_2_1);
        } else if (category == 3) {
            cl_keywords_input.setBackgroundResource(R.drawable.bg_3_1);
        } else if (category == 4) {
            cl_keywords_input.setBackgroundResource(R.drawable.bg_4_1);
        } else if (category == 5) {
            cl_keywords_input.setBackgroundResource(R.drawable.bg_5_1);
        }
    }

    public void findUser() {
        reference = myDatabase.getReference("Users");
        // Ordering by key and matching user_id selects at most the one child for this user;
        // onChildAdded runs for it once and for any later matching child.
        reference.orderByKey().equalTo(user_id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.getValue(User.class) != null) {
                    User user = dataSnapshot.getValue(User.class);
                    // Both totals are set only when the record has a user name; otherwise they
                    // stay null and addPoints does nothing. Missing totals default to 100
                    // calculated and 0 collected, so such a user starts with 100 points in the
                    // prize check.
                    if (user.getUser_name() != null) {
                        if (user.getPoints_calculated() != null) {
                            points_calculated = user.getPoints_calculated();
                        } else {
                            points_calculated = 100;
                        }
                    }
                    if (user.getUser_name() != null) {
                        if (user.getPoints_collected() != null) {
                            points_collected = user.getPoints_collected();
                        } else {
                            points_collected = 0;
                        }
                    }
                }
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

    public void setSpinnerLanguage() {
        // Matches on the prefix of the default locale string, so "de_AT" and "de_DE" both pick
        // position 1; the chosen position is what gets stored as the storyboard's "language".
        if (Locale.getDefault().toString().startsWith("de")) {
            sp_language_storyboard.setSelection(1);
        } else if (Locale.getDefault().toString().startsWith("es")) {
            sp_language_storyboard.setSelection(2);
        } else if (Locale.getDefault().toString().startsWith("pt")) {
            sp_language_storyboard.setSelection(3);
        } else if (Locale.getDefault().toString().startsWith("fr")) {
            sp_language_storyboard.setSelection(4);
        } else {
            sp_language_storyboard.setSelection(0);
        }
    }

    public void createKeywordsTable() {
        // Resets the id counter so the five keyword fields get the ids 0 to 4.
        id = 0;

        // Emotion
        TableRow tbrow = new TableRow(view.getContext());
        et_emotion = new EditText(view.getContext());
        et_emotion.setWidth(dpToPx(250));
        et_emotion.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        et_emotion.setTypeface(null, Typeface.BOLD);
        et_emotion.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        et_emotion.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        et_emotion.setPadding(0, 10, 0, 10);
        et_emotion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        et_emotion.setSingleLine();
        et_emotion.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et_emotion.setHint(R.string.emotion);
        // The fixed id lets later code find this field with view.findViewById(id_emotion), just
        // like the numbered keyword fields.
        et_emotion.setId(id_emotion);
        et_emotion.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));
        tbrow.setGravity(Gravity.CENTER);
        tbrow.addView(et_emotion);
        tbl_keywords.addView(tbrow);

        // User_name
        tbrow = new TableRow(view.getContext());
        // Kept in a field so the auth listener can show the display name here.
        tv_storyboard_user_name = new TextView(view.getContext());
        tv_storyboard_user_name.setWidth(dpToPx(250));
        tv_storyboard_user_name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv_storyboard_user_name.setPadding(0, 10, 0, 10);
        tv_storyboard_user_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv_storyboard_user_name.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));
        tbrow.setGravity(Gravity.CENTER);
        tbrow.addView(tv_storyboard_user_name);
        tbl_keywords.addView(tbrow);

        // Keywords
        for (int i = 0; i < 5; i++) {
            tbrow = new TableRow(view.getContext());
            et_keyword = new EditText(view.getContext());
            et_keyword.setWidth(dpToPx(250));
            et_keyword.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            et_keyword.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            et_keyword.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            et_keyword.setPadding(0, 0, 0, 0);
            et_keyword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            et_keyword.setSingleLine();
            et_keyword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Hints read as the word resource followed by the position, from 1 to 5.
            et_keyword.setHint(getString(R.string.word) + " " + String.valueOf(i + 1));
            et_keyword.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));
            et_keyword.setId(id);
            id++;
            tbrow.setGravity(Gravity.CENTER);
            tbrow.addView(et_keyword);
            tbl_keywords.addView(tbrow);
        }

        // Empties the newly built fields, so the table is blank before findStoryboard fills it for
        // an existing key.
        clearKeywordsTable();
    }

    /**
     * Multiplies by the screen density and truncates, e.g. 250 dp at density 2.0 gives 500 px, and
     * at 1.5 gives 375 px.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public void createSpinnerDuration() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_duration.setAdapter(adapter);
        adapter.add("3 " + getString(R.string.days));
        adapter.add("5 " + getString(R.string.days));
        adapter.add("7 " + getString(R.string.days));
        adapter.notifyDataSetChanged();
        // Position 1 is the 5 days entry; sendKeywordsToDatabase maps positions 0, 1 and 2 to end
        // dates.
        sp_duration.setSelection(1);
    }

    public void findStoryboard() {
        reference = myDatabase.getReference("Storyboards");
        // Matching the key selects the single storyboard to edit; its onChildAdded fills the
        // table.
        reference.orderByKey().equalTo(key_storyboard).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Get storyboard
                Storyboard MyStoryboard = dataSnapshot.getValue(Storyboard.class);
                keywords = MyStoryboard.getKeywords();
                emotion = MyStoryboard.getEmotion();
                user_id_storyboard = MyStoryboard.getUser_id();
                completion_state = MyStoryboard.getCompletion_state();

                // Count distinct editors
                editors = MyStoryboard.getEditors();
                // With no stored editor list the current user becomes the list, so addToEditors
                // finds the user already present and writes nothing.
                if (editors == null) {
                    editors = user_id;
                }
                editors_count = MyStoryboard.getEditors_count();
                // Only the first load of a storyboard below 100 percent completion counts the user
                // as an editor.
                if (first_time && completion_state < 100) {
                    addToEditors();
                }

                // Emotion
                if (emotion != null && (first_time || !user_id.equals(user_id_storyboard))) {
                    EditText et;
                    et = view.findViewById(id_emotion);
                    et.setText(emotion);
                    if (!user_id.equals(user_id_storyboard)) {
                        et.setEnabled(false);
                        et.setFocusable(false);
                    }
                }

                // fillKeywordsTable ends in saveKeywordsOnly, so loading a storyboard also writes
                // it back and clears first_time.
                if (keywords != null) {
                    fillKeywordsTable();
                }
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

    public void addToEditors() {
        // Appends the user id with a comma and raises the count by one, e.g. "u1" becomes "u1,u2"
        // and a count of 1 becomes 2; both values are written in one updateChildren call. editors
        // must be non-null, which findStoryboard ensures.
        if (!editors.contains(user_id)) {
            editors += "," + user_id;
            editors_count++;

            reference = myDatabase.getReference("Storyboards");
            DatabaseReference myRef = reference.child(key_storyboard);
            Map<String, Object> taskMap = new HashMap<>();
            taskMap.put("editors", editors);
            taskMap.put("editors_count", editors_count);
            myRef.updateChildren(taskMap);
        }
    }

    public void fillKeywordsTable() {
        if (keywords != null && !keywords.isEmpty()) {
            String[] keywords_array;
            // Keep trailing empty keywords so every field has an entry
            if (keywords.contains(", ")) {
                keywords_array = keywords.split(", ", -1);
            } else {
                keywords_array = keywords.split(",", -1);
            }
            EditText et;
            for (int i = 0; i < 5; i++) {
                // On the first load every field is filled; on later loads the field whose index
                // equals id_on_focus_2 is skipped and keeps its current text.
                if (!String.valueOf(i).equals(String.valueOf(id_on_focus_2)) || first_time) {
                    et = view.findViewById(i);
                    // A stored string with fewer than five entries leaves the remaining fields
                    // empty instead of indexing past the array.
                    String keyword = i < keywords_array.length ? keywords_array[i] : "";
                    et.setText(keyword);
                    // A non-owner can't edit keywords that were already filled on first load,
                    // while empty fields stay open for them to complete.
                    if (!user_id.equals(user_id_storyboard) && !keyword.isEmpty() && first_time) {
                        et.setEnabled(false);
                        et.setFocusable(false);
                    }
                }
            }
        }

        saveKeywordsOnly();
    }

    public void saveKeywordsOnly() {
        // Send keywords to database
        EditText et;
        // Rebuilds every value from the current fields instead of reusing what was loaded, so the
        // result always matches what is on screen.
        keywords = "";
        empty_fields = 0;
        filled_fields = 0;
        // Emotion
        et = view.findViewById(id_emotion);
        emotion = et.getText().toString();
        // Keywords
        for (int i = 0; i < id; i++) {
            et = view.findViewById(i);
            // Commas typed by the user become dots, because the keywords are joined with ", " and
            // a stray comma would shift every later entry when the string is split again.
            if (et.getText().toString().contains(",")) {
                et.setText(et.getText().toString().replace(",", "."));
            }
            // The first field has no leading separator, e.g. "sun", "", "rain", "", "" joins to
            // "sun, , rain, , ".
            if (i == 0) {
                keywords += et.getText().toString();
            } else {
                keywords += ", " + et.getText().toString();
            }
        }
        // Fill fields calculation
        for (int i = 0; i < id; i++) {
            et = view.findViewById(i);
            if (et.getText().toString().isEmpty()) {
                empty_fields++;
            } else {
                filled_fields++;
            }
        }
        // Filled fields as a share of all keyword fields, e.g. 3 filled and 2 empty gives 100.0 *
        // 3 / 5 = 60.0 and a completion_state of 60; the emotion field is not counted.
        completion_state_double = 100.0 * (filled_fields) / (empty_fields + filled_fields);
        completion_state = completion_state_double.intValue();
        // Only users with a display name of at least two characters write to the database;
        // anonymous input stays local and is passed on through the fragment arguments instead.
        if (user_name != null && user_name.length() > 1) {
            sendKeywordsToDatabase();
        }
        // Cleared after the first save, so later reloads of the storyboard don't re-register the
        // editor or overwrite the field being edited.
        first_time = false;
    }

    public void sendKeywordsToDatabase() {
        reference = myDatabase.getReference("Storyboards");
        // An existing storyboard only gets its emotion, keywords and language updated; owner,
        // editors and completion state are left as stored.
        if (key_storyboard != null) {
            DatabaseReference myRef = reference.child(key_storyboard);

            Map<String, Object> taskMap = new HashMap<>();
            taskMap.put("emotion", emotion);
            taskMap.put("keywords", keywords);
            taskMap.put("language", sp_language_storyboard.getSelectedItemPosition());

            myRef.updateChildren(taskMap);
            // Put the cursor at the end of the focused field
            EditText et;
            // After the fields are written back, the cursor of the field identified by id_on_focus
            // is moved to the end of its text; -1 leaves every cursor as it is.
            if (id_on_focus != -1) {
                et = view.findViewById(id_on_focus);
                if (et != null) {
                    et.setSelection(et.getText().length());
                }
            }
        } else if (first_click) {
            first_click = false;
            MyStoryboard = new Storyboard();
            MyStoryboard.setUser_id(user_id);
            MyStoryboard.setUser_name(user_name);
            MyStoryboard.setTeam(user_name);
            MyStoryboard.setType("Keywords");
            MyStoryboard.setCategory(category);
            MyStoryboard.setCompletion_state(completion_state);
            MyStoryboard.setSharing_state(-999);
            MyStoryboard.setSharing_partners(user_id);
            MyStoryboard.setSharing_partners_count(0);
            MyStoryboard.setEditors(user_id);
            MyStoryboard.setEditors_count(0);
            MyStoryboard.setLanguage(sp_language_storyboard.getSelectedItemPosition());
            MyStoryboard.setEmotion(emotion);
            MyStoryboard.setKeywords(keywords);
            MyStoryboard.setRaters(user_id);
            MyStoryboard.setRaters_count(0);
            MyStoryboard.setDate(CommonFunctions.getCurrentDate());
            // Duration positions 0, 1 and 2 (3, 5 and 7 days in the spinner) set writing to end
            // after 4, 6 or 8 days and rating after 6, 8 or 10 days. The prize field is parsed
            // here without a check, because btnSaveKeywords only reaches this path after checking
            // it.
            if (mode.startsWith("competition")) {
                MyStoryboard.setCompetition_state(10);
                MyStoryboard.setCompetition_title(CommonFunctions.toTitleStyle(et_competition_title.getText().toString()));
                MyStoryboard.setPrize(Integer.parseInt(et_prize.getText().toString()));
                MyStoryboard.setParticipants_count(0);
                // Duration
                MyStoryboard.setDate_start(CommonFunctions.getCurrentDate());
                if (sp_duration.getSelectedItemPosition() == 0) {
                    MyStoryboard.setDate_end_writing(CommonFunctions.addDaysToCurrentDate(4));
                    MyStoryboard.setDate_end_rating(CommonFunctions.addDaysToCurrentDate(6));
                } else if (sp_duration.getSelectedItemPosition() == 1) {
                    MyStoryboard.setDate_end_writing(CommonFunctions.addDaysToCurrentDate(6));
                    MyStoryboard.setDate_end_rating(CommonFunctions.addDaysToCurrentDate(8));
                } else if (sp_duration.getSelectedItemPosition() == 2) {
                    MyStoryboard.setDate_end_writing(CommonFunctions.addDaysToCurrentDate(8));
                    MyStoryboard.setDate_end_rating(CommonFunctions.addDaysToCurrentDate(10));
                }
            }
            reference = myDatabase.getReference("Storyboards");
            // push() produces a new unique child key; storing it in key_storyboard makes every
            // later save take the update branch and gives PoemInputFragment a key to open.
            key_storyboard = reference.push().getKey();
            MyStoryboard.setKey(key_storyboard);
            reference.child(key_storyboard).setValue(MyStoryboard); // save
            // Add notification
            MyNotification = new Notification();
            MyNotification.setUser_id(user_id);
            MyNotification.setUser_name(user_name);
            MyNotification.setKey_object(key_storyboard);
            // The title comes from the competition title field in both modes, so for a plain
            // storyboard it is whatever that hidden field holds.
            MyNotification.setTitle(CommonFunctions.toTitleStyle(et_competition_title.getText().toString()));
            MyNotification.setEmotion(emotion);
            MyNotification.setKeywords(keywords);
            MyNotification.setLanguage(sp_language_storyboard.getSelectedItemPosition());
            MyNotification.setPriority(2);
            MyNotification.setDate(CommonFunctions.getCurrentDate());
            if (mode.startsWith("competition")) {
                MyNotification.setAction("start_write");
                MyNotification.setObject("competition");
                MyNotification.setPrize(Integer.parseInt(et_prize.getText().toString()));
                MyNotification.setMessage(getString(R.string.competition) + " " + '\"' + MyNotification.getTitle() + '\"' + " " + getString(R.string.started));

            } else {
                MyNotification.setAction("create");
                MyNotification.setObject("storyboard");
                MyNotification.setMessage(getString(R.string.words) + " " + '\"' + emotion + '\"' + " " + getString(R.string.created));
            }

            reference = myDatabase.getReference("Notifications");
            key_notification = reference.push().getKey();
            MyNotification.setKey(key_notification);
            reference.child(key_notification).setValue(MyNotification); // save
            // Creating a storyboard or competition rewards 50 points; the prize is deducted
            // separately by the confirmation dialog.
            addPoints(50);
        }
    }

    public void btnSaveKeywords() {
        // All six fields are checked before any branch, so each empty one is marked at once
        // instead of stopping at the first.
        filled = true;
        markUnusedKeywords(id_emotion);
        for (int i = 0; i < id; i++) {
            markUnusedKeywords(i);
        }
        if (filled) {
            if (mode.startsWith("competition")) {
                // A competition needs a named account; without one the user is offered the dialog
                // that signs them out.
                if (user_name != null && user_name.length() > 1) {

                    // Competition title
                    if (et_competition_title.getText().toString().length() < 3) {
                        et_competition_title.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
                        Toast toast = Toast.makeText(getContext(), R.string.missing_competition_title, Toast.LENGTH_LONG);
                        toast.show();
                        setOnTextChangeListenerTitle();
                    } else {
                        et_competition_title.setBackgroundColor(Color.TRANSPARENT);
                        // The prize must be at least min_price and no more than the sum of both
                        // point totals, unless the user name matches one fixed name. E.g. with 400
                        // calculated and 200 collected, a prize of 500 passes, while 700 shows
                        // "600 points" in the toast.
                        if (!et_prize.getText().toString().isEmpty() && Integer.parseInt(et_prize.getText().toString()) >= min_price) {
                            if (Integer.parseInt(et_prize.getText().toString()) <= (points_calculated + points_collected) || user_name.toLowerCase().equals("evdalio")) {
                                et_prize.setBackgroundColor(Color.TRANSPARENT);
                                // first_warning decides whether the confirmation dialog or the
                                // warning dialog is shown, and the warning path sets it back to
                                // false.
                                if (!first_warning) {
                                    showConfirmDialogCompetition();
                                } else {
                                    showAlertDialog();
                                    first_warning = false;
                                }
                            } else {
                                et_prize.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
                                Toast toast = Toast.makeText(getContext(), getString(R.string.you_only_have) + " " + String.valueOf(points_calculated + points_collected) + " " + getString(R.string.points), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            et_prize.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
                            Toast toast = Toast.makeText(getContext(), getString(R.string.price_must_be_at_least) + " " + min_price + " " + getString(R.string.points), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                } else {
                    showSignOutDialog();
                }
            } else {
                // Anonymous users always take the save path, since they get no warning dialog.
                if (!first_warning || user_name == null || user_name.length() < 2) {
                    saveKeywordsOnly();
                    Toast toast = Toast.makeText(getContext(), R.string.words_saved, Toast.LENGTH_LONG);
                    toast.show();
                    // The save and the fragment switch happen together, so the new key or the
                    // local keywords are ready for PoemInputFragment.
                    startPoemInputFragment();
                } else {
                    showAlertDialog();
                    first_warning = false;
                }
            }


        } else {
            Toast toast = Toast.makeText(getContext(), R.string.please_fill_marked_fields, Toast.LENGTH_LONG);
            toast.show();
            // Watchers re-run the empty check on every edit, so a marked field returns to the
            // normal colour as soon as it has text.
            setOnTextChangeListenerKeywords();
        }
    }

    public void setOnTextChangeListenerKeywords() {
        EditText et;
        et = view.findViewById(id_emotion);

        et.addTextChangedListener(new TextWatcher() {
                                      @Override
                                      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                      }

                                      @Override
                                      public void onTextChanged(CharSequence s, int start, int before, int count) {
                                          markUnusedKeywords(id_emotion);

                                      }

                                      @Override
                                      public void afterTextChanged(Editable s) {
                                      }
                                  }
        );

        for (int i = 0; i < id; i++) {
            // A local copy is needed because the anonymous watcher can only capture an effectively
            // final variable; inside the loop it hides the id field.
            final Integer id = i;
            et = view.findViewById(i);

            et.addTextChangedListener(new TextWatcher() {
                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before, int count) {
                                              markUnusedKeywords(id);

                                          }

                                          @Override
                                          public void afterTextChanged(Editable s) {
                                          }
                                      }
            );
        }
    }

    public void setOnTextChangeListenerTitle() {
        et_competition_title.addTextChangedListener(new TextWatcher() {
                                                        @Override
                                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                        }

                                                        @Override
                                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                            // Clears the mark only when the title reaches the
                                                            // three-character minimum, matching the check in
                                                            // btnSaveKeywords.
                                                            if (et_competition_title.getText().toString().length() > 2) {
                                                                et_competition_title.setBackgroundColor(Color.TRANSPARENT);
                                                            }
                                                        }

                                                        @Override
                                                        public void afterTextChanged(Editable s) {
                                                        }
                                                    }
        );
    }

    /**
     * Only ever sets filled to false, so the caller must reset it to true before checking a set of
     * fields.
     */
    public void markUnusedKeywords(Integer id) {
        EditText et;
        et = view.findViewById(id);
        if (et.getText().toString().isEmpty()) {
            // The marked colour depends on the category, so it fits the background chosen in
            // setCategoryBackground.
            et.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
            filled = false;
        } else {
            et.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        }
    }

    public void clearKeywordsTable() {
        EditText et;
        // Emotion and keywords
        et = view.findViewById(id_emotion);
        et.setText("");
        // Covers the five keyword ids from createKeywordsTable; any keyword field added there
        // would also need clearing here.
        for (int i = 0; i < 5; i++) {
            et = view.findViewById(i);
            et.setText("");
        }
    }

    public void addPoints(Integer added_points) {
        // Points change only for named users whose totals findUser has loaded; before that,
        // points_calculated is null and the call does nothing.
        if (user_name != null && user_name.length() > 1) {
            if (points_calculated != null) {
                reference = myDatabase.getReference("Users");
                // Both rewards and spending change only points_calculated, e.g. 750 after
                // addPoints(50) on 700, or 200 after spending a 500 prize from 700.
                points_calculated += added_points;
                DatabaseReference myRef = reference.child(user_id);
                Map<String, Object> taskMap = new HashMap<>();
                taskMap.put("points_calculated", points_calculated);
                myRef.updateChildren(taskMap);

                // Zero or a negative amount shows the spent message with the sign flipped, e.g.
                // -500 displays as 500 points spent.
                if (added_points > 0) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), added_points + " " + getString(R.string.points) + " " + getString(R.string.received), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), added_points * (-1) + " " + getString(R.string.points) + " " + getString(R.string.spent), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    public void showAlertDialog() {
        // Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        builder.setMessage(R.string.warning_keywords_input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showConfirmDialogCompetition() {
        // Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        builder.setMessage(R.string.confirm_question_competition_start);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving runs before the deduction, so the competition record exists when the
                // prize points are taken.
                saveKeywordsOnly();
                // The prize text was validated by btnSaveKeywords before this dialog was opened,
                // so parsing it here is expected to succeed.
                addPoints(Integer.parseInt(et_prize.getText().toString()) * -1);
                Toast toast = Toast.makeText(getContext(), R.string.competition_published, Toast.LENGTH_LONG);
                toast.show();
                startKeywordsSelectFragment();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showSignOutDialog() {
        // Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        builder.setMessage(R.string.alert_question_join);
        builder.setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Signout user
                mAuth.signOut();
            }
        });
        builder.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void startPoemInputFragment() {
        // Start PoemInputFragment
        Bundle args = new Bundle();
        args.putString("key_storyboard", key_storyboard);
        args.putString("mode", "hand");
        args.putString("keylist_storyboard", key_storyboard);
        args.putInt("list_position", 0);
        args.putInt("category", category);

        // Anonymous input was never written to the database, so emotion and keywords travel in the
        // arguments, and key_storyboard may be null here.
        if (user_name == null || user_name.length() < 2) {
            args.putString("emotion", emotion);
            args.putString("keywords", keywords);
        }
        PoemInputFragment poemInputFragment = new PoemInputFragment();
        poemInputFragment.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing the content frame and adding the transaction to the back stack lets the back
        // button return to this form.
        fragmentTransaction.replace(R.id.fl_main_content, poemInputFragment).addToBackStack(null).commit();
    }

    public void startKeywordsSelectFragment() {
        // Start KeywordsSelectFragment
        Bundle myStoryboardsData = new Bundle();
        // Passes the current user and the same mode, so the list can show competitions when that
        // mode is active.
        myStoryboardsData.putString("user_id", user_id);
        myStoryboardsData.putString("mode", mode);
        KeywordsSelectFragment keywordsSelectFragment = new KeywordsSelectFragment();
        keywordsSelectFragment.setArguments(myStoryboardsData);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, keywordsSelectFragment).addToBackStack(null).commit();
    }

    // Allow rotation in all directions while this fragment is visible
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            Activity activity = getActivity();
            // getActivity() returns null when the fragment is not attached, and the visibility
            // hint can arrive before that.
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate, so auth changes no longer reach a destroyed
        // fragment and its views.
        mAuth.removeAuthStateListener(mAuthListener);
    }

}
