/*
 * Lets a signed-in user write or co-edit a poem around a storyboard's emotion and five keywords,
 * stored in Firebase Realtime Database under Storyboards, Poems, Users and Notifications. onCreate
 * reads keys and key lists from the arguments. onCreateView builds the keyword table and calls
 * findStoryboard, whose listener fills the emotion and keywords and, for an existing poem, calls
 * findPoem; that listener fills the text and keeps it in step with remote edits. Each edit of an
 * existing poem goes from the text watcher to savePoem, which recolours keywords, computes a
 * completion percentage and writes the poem, while points, editor lists and notifications are
 * written alongside. The arrows move page_count through the key lists and reload the page, and the
 * shared field reference always holds whichever database path was used last.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds all page state in plain fields that the database callbacks and UI handlers share, so the
 * order in which the callbacks fire decides what each method sees.
 */
public class PoemInputFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1, mParam2;
    /**
     * editors and participants are comma-separated user ids, while editors_current is a ",
     * "-separated list of display names. poem mirrors the text last written to or read from the
     * database, and the text watcher compares against it.
     */
    String emotion, keywords, editors, participants,poem_title, poem, keylist_storyboard_string, keylist_poem_string,
                    keylist_poem_string_backup, user_id, user_name, user_id_poem, user_name_poem, editors_current,
                    team, user_name_storyboard, poem_user_name;
    /**
     * "competition" hides both arrows, marks a new poem with hide_user_name and enrolls the user
     * as a storyboard participant; it defaults to "" so the startsWith and equals checks do not
     * meet null.
     */
    String mode = "";
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    int r = 0;
    /**
     * poem_marked is set when btnSavePoem rejects a poem shorter than min_poem_length; the text
     * watcher then clears the highlight once the text is long enough.
     */
    boolean poem_marked, is_private, is_text_change;
    FirebaseDatabase myDatabase;
    String key_storyboard, key_poem;
    /**
     * keylist_storyboard and keylist_poem_or_storyboard are parallel lists indexed by page_count
     * when poem keys were passed in; otherwise the second list holds storyboard keys.
     */
    ArrayList<String> keylist_storyboard,keylist_poem_or_storyboard,keylist_storyboard_unsorted,keylist_poem_or_storyboard_unsorted;
    /**
     * Reassigned by nearly every database method, so it points at whichever of Users, Storyboards,
     * Poems or Notifications was touched last.
     */
    DatabaseReference reference;
    View view;
    EditText et_emotion, et_keyword, et_poem_title, et_poem;
    TextView tv_poem_user_name, tv_storyboard_user_name, tv_current_editors;
    /**
     * listener watches the current poem, listener_4 the current storyboard and listener_5 the
     * signed-in user's record.
     */
    ChildEventListener listener, listener_2, listener_3, listener_4, listener_5;
    TableLayout tbl_keywords;
    /**
     * completion_state is a percentage from 0 to 100; completion_state_before holds its value
     * before the current edit, so savePoem can spot the step to 100.
     */
    Integer used_keywords, unused_keywords, page_count = 0, list_position, list_position_backup, sharing_state_poem, completion_state,
            completion_state_before, points_collected, points_calculated, category, editors_count, participants_count;
    /**
     * id_emotion is 1000, which keeps the emotion field's view id apart from the keyword fields'
     * ids 0 to 4. The two counts ending in _tv and _db start at -1 until a list has been shown or
     * read.
     */
    Integer language_storyboard, id, id_emotion = 1000, poem_selection_position, min_poem_length = 30, editors_current_count,
            editors_current_count_tv = -1, editors_current_count_db = -1;
    ImageButton ib_save_poem_or_settings;
    ImageView iv_left, iv_right;
    Poem MyPoem;
    Notification MyNotification;
    /**
     * first_time, first_alert, first_change_poem and editors_added are per-page flags that
     * setupPoemInputFragment resets on each page change; first_click is never reset, so a fragment
     * instance creates at most one new poem.
     */
    boolean first_click = true, first_time = true, first_alert = true, first_change_poem = true, editors_added = false,
                    addPoints_share, is_addPoints_text, is_new_poem, external_data_change_online_status;
    // Set when the app, not a screen change, paused the editor; its listeners are added again on resume.
    boolean was_paused;
    ConstraintLayout cl_poem_input;
    ScrollView sv_poem_input;
    String key_notification, poem_last = "";
    Integer id_on_focus = -1, id_on_focus_1 = 0, id_on_focus_2 = 0;
    Boolean external_data_change = false;
    /**
     * Holds the online list last written into tv_current_editors. It starts as a non-empty value
     * so that the first list read from the database does not compare equal to it.
     */
    String editors_current_tv = "x";
    /**
     * Holds the online list last read from the database; addToEditorsCurrent compares against it
     * to skip writes that would change nothing.
     */
    String editors_current_db = "y";
    String [] editors_current_array, editors_current_tv_array, editors_current_db_array;
    Double completion_state_double;

    public PoemInputFragment() {
        // Required empty public constructor
    }

    public static PoemInputFragment newInstance(String param1, String param2) {
        PoemInputFragment fragment = new PoemInputFragment();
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
        // Fires when registered and again on every sign-in change. Only a display name longer than
        // one character counts as signed in, the same test used before saving, sharing and
        // awarding points.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    user_id = user.getUid();
                    user_name = user.getDisplayName();
                    if (user_name != null && user_name.length()>1) {
                        // With no poem key the page is a new poem, so the signed-in user is shown
                        // as its author until a poem is loaded.
                        if (key_poem == null) {
                            tv_poem_user_name.setText(user_name);
                        }
                        // Points counters must be loaded before addPoints can change them, because
                        // addPoints writes the cached totals back as absolute values.
                        findUser();
                    }
                }
            }
        };
        mAuth.addAuthStateListener(mAuthListener);

        myDatabase = FirebaseDatabase.getInstance();

        if (getArguments() != null) {
            key_storyboard = getArguments().getString("key_storyboard");
            key_poem = getArguments().getString("key_poem");
            keylist_storyboard_string = getArguments().getString("keylist_storyboard");
            keylist_poem_string = getArguments().getString("keylist_poem");
            mode = getArguments().getString("mode", "");
            list_position = getArguments().getInt("list_position");
            is_private = getArguments().getBoolean("is_private");
            keylist_poem_string_backup = getArguments().getString("keylist_poem_backup");
            list_position_backup = getArguments().getInt("list_position_backup");
            emotion = getArguments().getString("emotion");
            keywords = getArguments().getString("keywords");
            category = getArguments().getInt("category");
        }

        // Chooses among three paging modes. If poem keys are given, both lists are filled and each
        // page pairs a storyboard with its poem. If only storyboard keys are given, each page is a
        // storyboard for a new poem. Otherwise the list is empty and there is no paging. For
        // example, "a,b,c" with list_position 1 opens on b.
        if (keylist_poem_string != null) {
            keylist_storyboard = new ArrayList<>(Arrays.asList(keylist_storyboard_string.split(",")));
            keylist_poem_or_storyboard = new ArrayList<>(Arrays.asList(keylist_poem_string.split(",")));
            page_count = list_position;
        } else if (keylist_storyboard_string != null) {
                keylist_poem_or_storyboard = new ArrayList<>(Arrays.asList(keylist_storyboard_string.split(",")));
                page_count = list_position;
        } else {
            keylist_poem_or_storyboard = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_poem_input, container, false);

        cl_poem_input = view.findViewById(R.id.cl_poem_input);

        tv_current_editors = view.findViewById(R.id.tv_editors_current);

        sv_poem_input = view.findViewById(R.id.sv_poem_input);

        tbl_keywords = view.findViewById(R.id.tbl_keywords);

        ib_save_poem_or_settings = view.findViewById(R.id.ib_save_poem);

        // For someone else's poem the button opens the read-only view when the poem is complete
        // and shares it otherwise; for one's own or a new poem it saves. The icon set in findPoem
        // follows the same three cases.
        ib_save_poem_or_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user_name != null && user_name.length() > 1) {
                    if (user_id_poem != null && !user_id_poem.equals(user_id)) {
                        if (completion_state == 100) {
                            startPoemOutputFragment();
                        } else {
                            sharePoem();
                        }
                    } else {
                        btnSavePoem();
                    }
                } else {
                    showSignOutDialog();
                }
            }
        });

        iv_left = view.findViewById(R.id.iv_left);

        // Steps back one page and keeps the arrows in line with the ends of the list. With three
        // pages, going from 2 to 1 meets size - 2 and shows the right arrow again; with two pages
        // the move to 0 takes the first branch, which shows it.
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page_count > 0) {
                    page_count--;
                    if (page_count == 0) {
                        iv_left.setVisibility(View.INVISIBLE);
                        if (keylist_poem_or_storyboard.size() == 2) {
                            iv_right.setVisibility(View.VISIBLE);
                        }
                    } else if (page_count == keylist_poem_or_storyboard.size() -2) {
                        iv_right.setVisibility(View.VISIBLE);
                    }
                    // The keys must be switched before findStoryboard runs, because findStoryboard
                    // queries by key_storyboard and chains on to key_poem.
                    setupPoemInputFragment();
                    findStoryboard();
                }
            }
        });

        iv_right = view.findViewById(R.id.iv_right);

        // Steps forward one page. With three pages, going from 1 to 2 equals size - 1 and hides
        // the right arrow; with two pages the move to 1 takes the first branch, which hides it.
        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keylist_poem_or_storyboard.size() > 1) {
                    if (page_count < keylist_poem_or_storyboard.size() - 1) {
                        page_count++;
                        if (page_count == 1) {
                            iv_left.setVisibility(View.VISIBLE);
                            if (keylist_poem_or_storyboard.size() == 2) {
                                iv_right.setVisibility(View.INVISIBLE);
                            }
                        } else if (page_count == keylist_poem_or_storyboard.size() - 1) {
                            iv_right.setVisibility(View.INVISIBLE);
                        }
                        setupPoemInputFragment();
                        findStoryboard();
                    } else {
                        // Only reached when the right arrow is still visible on the last page, for
                        // example after the page count was set from the arguments.
                        Toast.makeText(getContext(), R.string.no_more_poems, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        et_poem_title = view.findViewById(R.id.et_poem_title);

        tv_poem_user_name = view.findViewById(R.id.tv_poem_user_name);

        et_poem = view.findViewById(R.id.et_poem);
        et_poem.setMovementMethod(new ScrollingMovementMethod());

        // The keyword views with ids 0 to 4 and the emotion view with id_emotion must exist before
        // findStoryboard or fillKeywordsTable looks them up by id.
        createKeywordsTable();
        setOnTextChangeListenerPoem();

        // Either the storyboard is loaded from the database, or emotion and keywords passed in the
        // arguments are shown as a read-only preview with no author.
        if (key_storyboard != null) {
            findStoryboard();
        } else if (emotion != null && keywords != null) {
            page_count = 0;
            et_emotion.setText(emotion);
            et_emotion.setEnabled(false);
            et_emotion.setFocusable(false);
            tv_poem_user_name.setText(R.string.preview);
            fillKeywordsTable();
            setCategoryBackground(category);
        }

        if (key_poem != null) {
            // For an existing poem the button stays hidden until findPoem has loaded the owner and
            // chosen the icon.
            ib_save_poem_or_settings.setVisibility(View.GONE);
        }

        // Private lists and competitions show a single page, so both arrows are hidden there, as
        // they are at the list ends.
        if (page_count == 0 || is_private || (mode != null && mode.equals("competition"))) {
            iv_left.setVisibility(View.INVISIBLE);
        }

        if (page_count == keylist_poem_or_storyboard.size() -1 || is_private || (mode != null && mode.equals("competition"))) {
            iv_right.setVisibility(View.INVISIBLE);
        }

        hideSoftKeyboard();

        return view;
    }

    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to pass to the input method manager.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void findUser() {
        // Orders Users by key and filters to user_id, so at most one child matches. Any earlier
        // listener is passed to removeEventListener first, because the auth callback can run
        // findUser more than once.
        reference = myDatabase.getReference("Users");
        if (listener_5 != null) {
            reference.removeEventListener(listener_5);
        }
        listener_5 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                if (dataSnapshot.getValue(User.class) != null) {
                    User user = dataSnapshot.getValue(User.class);

                    if (user.getUser_name() != null) {
                        // A record without counters starts from 100 calculated and 0 collected
                        // points, so addPoints has a base to add to.
                        if (user.getPoints_calculated() != null) {
                            points_calculated = user.getPoints_calculated();
                        } else {
                            points_calculated = 100;
                        }
                        if (user.getPoints_collected() != null) {
                            points_collected = user.getPoints_collected();
                        } else {
                            points_collected = 0;
                        }
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        reference.orderByKey().equalTo(user_id).addChildEventListener(listener_5);
    }

    public void createKeywordsTable() {
        // Builds nine rows in order: the emotion field, the storyboard author label, then five
        // keyword fields. id runs from 0 to 5 here, and later loops with i < id visit exactly the
        // five keyword fields.
        id = 0;
        TableRow row_emotion = new TableRow(view.getContext());
        et_emotion = new EditText(view.getContext());
        et_emotion.setWidth(dpToPx(250));
        et_emotion.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        et_emotion.setTypeface(null, Typeface.BOLD);
        et_emotion.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        et_emotion.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        et_emotion.setPadding(0, 10, 0, 10);
        et_emotion.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        et_emotion.setSingleLine();
        et_emotion.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et_emotion.setHint(R.string.emotion);
        et_emotion.setId(id_emotion);
        et_emotion.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));
        row_emotion.setGravity(Gravity.CENTER);
        row_emotion.addView(et_emotion);
        tbl_keywords.addView(row_emotion);

        TableRow row_storyboard_user_name = new TableRow(view.getContext());
        tv_storyboard_user_name = new TextView(view.getContext());
        tv_storyboard_user_name.setWidth(dpToPx(250));
        tv_storyboard_user_name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv_storyboard_user_name.setPadding(0, 10, 0, 10);
        tv_storyboard_user_name.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        tv_storyboard_user_name.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));
        row_storyboard_user_name.setGravity(Gravity.CENTER);
        row_storyboard_user_name.addView(tv_storyboard_user_name);
        tbl_keywords.addView(row_storyboard_user_name);

        // The loop variable r shadows the field of the same name.
        for (int r = 0; r<5; r++) {
            TableRow row = new TableRow(view.getContext());
            et_keyword = new EditText(view.getContext());
            et_keyword.setWidth(dpToPx(250));
            et_keyword.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            et_keyword.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            et_keyword.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            et_keyword.setPadding(0, 0, 0, 0);
            et_keyword.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            et_keyword.setSingleLine();
            et_keyword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Hints read as the word string plus a 1-based index, giving 1 to 5.
            String hint = (getString(R.string.word) + " " + String.valueOf(r + 1));
            et_keyword.setHint(hint);
            et_keyword.setId(id);
            et_keyword.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));
            id++;
            row.setGravity(Gravity.CENTER);
            row.addView(et_keyword);
            tbl_keywords.addView(row);
        }
    }

    /**
     * Truncates toward zero; at density 2.625, 250 dp gives 656.25 and returns 656 px.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public void setOnTextChangeListenerPoem () {
        // Runs on every change, including the setText calls in fillPoem and onChildChanged.
        et_poem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the short-poem highlight once the text passes min_poem_length, which is
                // 30 characters.
                if (poem_marked & et_poem.getText().toString().length()>min_poem_length) {
                    et_poem.setBackgroundColor(Color.TRANSPARENT);
                }
                if (key_poem != null) {
                    is_text_change = true;
                    completion_state_before = completion_state;
                    // Text equal to poem means the change came from the database, since poem is
                    // set before setText, so nothing is written back. A different text is a local
                    // edit and is saved.
                    if (!poem.equals(et_poem.getText().toString())) {
                        savePoem();
                        // is_addPoints_text alternates: the first differing edit only sets it, the
                        // second awards 1 point and clears it, so local edits earn one point per
                        // two. If the points are not loaded yet, the flag is just set again.
                        if (points_collected != null && is_addPoints_text) {
                            addPoints(1, "text_input");
                            is_addPoints_text = false;
                        } else {
                            is_addPoints_text= true;
                        }
                    } else {
                        external_data_change = false;
                    }
                } else {
                    // A poem with no key yet is only recoloured. Once sendPoemToDatabase has given
                    // it a key, later edits take the saving branch above.
                    markUnusedKeywords();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public void setOnTextChangeListenerTitle () {
        // Added from btnSavePoem each time a title is rejected. It clears the highlight once the
        // title has three or more characters, matching the length test there.
        et_poem_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_poem_title.getText().toString().length()>2) {
                    et_poem_title.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public void markUnusedKeywords() {
        // Also overwrites poem with the current text, which the text watcher's equality test
        // relies on.
        poem = et_poem.getText().toString();
        for (int i = 0; i < id; i++) {
            EditText et_keyword_activate = view.findViewById(i);
            // Turns any comma in a keyword field into a period, because fillKeywordsTable splits
            // keyword strings on commas.
            if (et_keyword_activate.getText().toString().contains(",")) {
                et_keyword_activate.setText(et_keyword_activate.getText().toString().replace(",", "."));
            }
            // The match is case-insensitive and by substring, so "Sun" counts as used in "sunday".
            // An empty keyword field always counts as used, because every string contains "".
            if (poem.toLowerCase().contains(et_keyword_activate.getText().toString().toLowerCase())) {
                et_keyword_activate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            } else {
                et_keyword_activate.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
            }
        }
    }

    public void findStoryboard() {
        // Orders Storyboards by key and filters to key_storyboard, so onChildAdded fires once for
        // that storyboard. It fires again if the listener is registered anew, as on each page
        // change.
        reference = myDatabase.getReference("Storyboards");
        if (listener_4 != null) {
            reference.removeEventListener(listener_4);
        }
        listener_4 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final Storyboard storyboard = dataSnapshot.getValue(Storyboard.class);

                keywords = storyboard.getKeywords();
                emotion = storyboard.getEmotion();
                completion_state = storyboard.getCompletion_state();
                language_storyboard = storyboard.getLanguage();
                tv_storyboard_user_name.setText(storyboard.getUser_name());
                team = storyboard.getTeam();
                category = storyboard.getCategory();
                markUnusedKeywords();
                if (storyboard.getCategory() != null) {
                    setCategoryBackground(storyboard.getCategory());
                }
                // Looks the field up by id again, because the text and lock state must land on the
                // view created in createKeywordsTable.
                if (emotion != null) {
                    final EditText et_emotion = view.findViewById(id_emotion);
                    et_emotion.setText(emotion);
                    // Names that match one of two fixed values, ignoring case, can tap the emotion
                    // to delete the storyboard and its poems; for everyone else the field is
                    // locked.
                    if (user_name != null && (user_name.toLowerCase().equals("evdalio")
                            || user_name.toLowerCase().equals("moderator"))){
                        et_emotion.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openDeleteDialog();
                            }
                        });
                    } else {
                        et_emotion.setEnabled(false);
                        et_emotion.setFocusable(false);
                    }
                }

                // participants_count is taken only together with a non-null participants string,
                // and addToParticipants increments it.
                if (storyboard.getParticipants() != null) {
                    participants = storyboard.getParticipants();
                    participants_count = storyboard.getParticipants_count();
                }

                if (keywords != null) {
                    fillKeywordsTable();
                }

                // Loading the poem only after the storyboard means the keywords are in place when
                // fillPoem recolours them.
                if (key_poem != null) {
                    findPoem();
                }
            }
            @Override
            public void onChildChanged(final DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        reference.orderByKey().equalTo(key_storyboard).addChildEventListener(listener_4);
    }

    public void setCategoryBackground(Integer category) {
        // Maps categories 1 to 5 to a background and an arrow tint. Null or any other value leaves
        // the current look unchanged.
        if (category != null) {
            if (category == 1) {
                cl_poem_input.setBackgroundResource(R.drawable.bg_1_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLove), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLove), PorterDuff.Mode.SRC_IN);
            } else if (category == 2) {
                cl_poem_input.setBackgroundResource(R.drawable.bg_2_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLiberty), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLiberty), PorterDuff.Mode.SRC_IN);
            } else if (category == 3) {
                cl_poem_input.setBackgroundResource(R.drawable.bg_3_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowNature), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowNature), PorterDuff.Mode.SRC_IN);
            } else if (category == 4) {
                cl_poem_input.setBackgroundResource(R.drawable.bg_4_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowHope), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowHope), PorterDuff.Mode.SRC_IN);
            } else if (category == 5) {
                cl_poem_input.setBackgroundResource(R.drawable.bg_5_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowFaith), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowFaith), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void findPoem() {
        // Orders Poems by key and filters to key_poem. onChildAdded fills the page once;
        // onChildChanged then follows every change to that poem, including this client's own
        // writes.
        reference = myDatabase.getReference("Poems");
        if (listener != null) {
            reference.removeEventListener(listener);
        }
        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final Poem poem_data = dataSnapshot.getValue(Poem.class);

                poem_title = poem_data.getTitle();
                user_name_poem = poem_data.getUser_name();
                poem_user_name = poem_data.getUser_name();
                user_name_storyboard = poem_data.getUser_name_storyboard();
                poem = poem_data.getPoem();
                sharing_state_poem = poem_data.getSharing_state();

                editors = poem_data.getEditors();
                editors_count = poem_data.getEditors_count();
                // The online list is kept only for incomplete poems. A missing list reads as empty
                // with a count of 0, and the local copy is taken before this user is added.
                if(poem_data.getCompletion_state()<100) {
                    editors_current = poem_data.getEditors_current();
                    editors_current_count = poem_data.getEditors_current_count();
                    if (editors_current == null) {
                        editors_current = "";
                        editors_current_count = 0;
                    }
                    editors_current_db = editors_current;
                    editors_current_db_array = editors_current_db.split(", ");
                    editors_current_count_db = editors_current_count;

                    addToEditorsCurrent();
                }

                user_id_poem = poem_data.getUser_id();
                completion_state = poem_data.getCompletion_state();
                // Records the loaded completion only on a page's first load, so later reloads do
                // not reset the baseline that savePoem compares against.
                if(first_time) {
                    completion_state_before = completion_state;
                }

                // The owner gets the settings icon; others get share while the poem is incomplete
                // and view once it reaches 100.
                if (user_id_poem.equals(user_id)) {
                    ib_save_poem_or_settings.setImageResource(R.drawable.ic_settings);
                    ib_save_poem_or_settings.setVisibility(View.VISIBLE);
                } else if(completion_state<100){
                    ib_save_poem_or_settings.setImageResource(R.drawable.ic_menu_share);
                    ib_save_poem_or_settings.setVisibility(View.VISIBLE);
                } else {
                    ib_save_poem_or_settings.setImageResource(R.drawable.ic_eye);
                    ib_save_poem_or_settings.setVisibility(View.VISIBLE);
                }

                if (poem != null) {
                    fillPoem();
                }
            }
            @Override
            public void onChildChanged(final DataSnapshot dataSnapshot, String s) {
                Poem poem_data = dataSnapshot.getValue(Poem.class);

                editors_current = poem_data.getEditors_current();
                editors_current_count = poem_data.getEditors_current_count();
                if (editors_current == null) {
                    editors_current = "";
                    editors_current_count = 0;
                }

                // For incomplete poems, the label is refreshed only when the remote list differs
                // from the one shown.
                if(poem_data.getCompletion_state()<100) {

                    if (!editors_current.equals(editors_current_tv)){
                        editors_current_db = editors_current;
                        editors_current_db_array = editors_current_db.split(", ");
                        editors_current_count_db = editors_current_count;
                        setTextViewEditorsCurrent();
                    }
                }

                // poem is set before setText, so the watcher triggered by setText sees equal text
                // and does not write it back.
                poem = poem_data.getPoem();
                if (!poem.equals(et_poem.getText().toString())) {
                    external_data_change = true;
                    editors = poem_data.getEditors();
                    editors_count = poem_data.getEditors_count();
                    // Keeps the cursor where it was, clamped to the new length: a cursor at 40 in
                    // text that shrank to 25 moves to 25.
                    poem_selection_position = et_poem.getSelectionStart();
                    et_poem.setText(poem_data.getPoem());
                    if (poem_selection_position <= et_poem.length()) {
                        et_poem.setSelection(poem_selection_position);
                    } else {
                        et_poem.setSelection(et_poem.getText().length());
                    }
                } else {
                    // The first change event whose text already matches the view only clears
                    // first_change_poem. The next one adds the user to the editors, at most once
                    // per page.
                    if (!editors_added && !first_change_poem) {
                        addToEditors();
                        editors_added = true;
                    }
                    first_change_poem =false;
                }
               external_data_change_online_status = true;
                is_text_change = false;
            }
            @Override
            public void onChildRemoved(DataSnapshot DataSnapshot) {}
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        reference.orderByKey().equalTo(key_poem).addChildEventListener(listener);

    }

    public void addToEditors() {
        if (user_name != null && user_name.length()>1 && key_poem != null) {
            // editors is a comma-separated id list matched by substring. A new poem starts with
            // the creator's id and a count of 0, so the owner is never added. "u1" with count 0
            // becomes "u1,u2" with count 1.
            if (editors != null && !editors.contains(user_id)) {
                Map<String, Object> edit = new HashMap<>();
                editors = editors + "," + user_id;
                editors_count = editors_count +1;
                edit.put("editors", editors);
                edit.put("editors_count", editors_count);
                reference = myDatabase.getReference("Poems");
                reference.child(key_poem).updateChildren(edit);
                // Notifies the poem's owner with priority 3 and awards 20 points, once per newly
                // added editor.
                sendNotificationToDatabase("edit");
                hideSoftKeyboard();
                addPoints(20, "editors");
            }
        }
    }

    public void addToEditorsCurrent() {
        if (user_name != null && user_name.length()>1) {
            // Adds this user's display name to the online list if missing: "Ann" plus Bob becomes
            // "Ann, Bob" with a count of 2. A list shorter than two characters is replaced by the
            // name alone with a count of 1.
            if (editors_current == null || !editors_current.contains(user_name)) {
                Map<String, Object> edit = new HashMap<>();
                if(editors_current != null && editors_current.length()>=2) {
                    editors_current = editors_current + ", " + user_name;
                    editors_current_array = editors_current.split(", ");
                    editors_current_count = editors_current_array.length;
                } else {
                    editors_current = user_name;
                    editors_current_count = 1;
                }
                boolean is_same = false;
                if(editors_current != null && editors_current_tv != null) {
                    editors_current_array = editors_current.split(", ");
                    editors_current_tv_array = editors_current_tv.split(", ");
                }
                // Treats the new list as unchanged when it has as many names as the database copy
                // and contains each of them. In that case nothing is written, which avoids a
                // change event.
                if(editors_current != null && editors_current_db != null && editors_current.length() > 2 && editors_current_db.length() > 2) {
                    editors_current_array = editors_current.split(", ");
                    if (editors_current_array.length == editors_current_db_array.length) {
                        is_same = true;
                        for (int i = 0; i < editors_current_array.length; i++) {
                            if (!editors_current.contains(editors_current_db_array[i])) {
                                is_same = false;
                            }
                        }
                    }
                }
                if (!is_same) {
                    edit.put("editors_current", editors_current);
                    edit.put("editors_current_count", editors_current_count);
                    reference = myDatabase.getReference("Poems");
                    reference.child(key_poem).updateChildren(edit);
                }
            }
        }
    }

    public void removeFromEditorsCurrent(){
        // Runs only while the shown list holds this user's name. It writes to key_poem, so callers
        // must run it before key_poem moves to another poem.
        if (user_name != null && user_name.length()>1 && editors_current_tv != null && editors_current_tv.contains(user_name)) {
            Map<String, Object> edit = new HashMap<>();
            editors_current_array = editors_current.split(", ");
            List<String> list = new ArrayList<String>(Arrays.asList(editors_current_array));
            // Removes the first exact match only. "Ann, Bob, Cy" without Bob is rejoined as "Ann,
            // Cy" with a count of 2; an emptied list becomes "" with a count of 0.
            list.remove(user_name);
            editors_current_array = list.toArray(new String[0]);
            if(editors_current_array.length == 0) {
                editors_current = "";
                editors_current_count = 0;
            } else {
                editors_current = editors_current_array[0];
                editors_current_count = editors_current_array.length;
                for (int r = 1; r < editors_current_array.length; r++) {
                    editors_current = editors_current + ", " + editors_current_array[r];
                }
            }
            edit.put("editors_current", editors_current);
            edit.put("editors_current_count", editors_current_count);
            reference = myDatabase.getReference("Poems");
            reference.child(key_poem).updateChildren(edit);
        }
    }

    public void setTextViewEditorsCurrent() {

        boolean is_same = false;
        // The lists count as the same when they have equally many names, every shown name is
        // contained in the current list, and the shown text is longer than one character.
        if(editors_current != null && editors_current_tv != null) {
            editors_current_array = editors_current.split(", ");
            editors_current_tv_array = editors_current_tv.split(", ");
            if (editors_current_array.length == editors_current_tv_array.length) {
                is_same = true;
                for (int i = 0; i < editors_current_array.length; i++) {
                    if (!editors_current.contains(editors_current_tv_array[i]) || editors_current_tv.length() <= 1) {
                        is_same = false;
                    }
                }
            }
        }
        // Lists of two characters or fewer hide the label. Otherwise it reads count, online label
        // and names, for example "2 …: Ann, Bob", and the shown copy is updated only when the list
        // changed.
        if (editors_current != null && editors_current.length() > 2) {
            String text_view_editors_current = editors_current_count + " " + getString(R.string.online) + ": " + editors_current;
            if(!is_same) {
                tv_current_editors.setText(text_view_editors_current);
                tv_current_editors.setVisibility(View.VISIBLE);
                editors_current_tv = editors_current;
                editors_current_tv_array = editors_current_tv.split(", ");
                editors_current_count_tv = editors_current_tv_array.length;
            }
        } else {
            tv_current_editors.setVisibility(View.INVISIBLE);
        }
        // Overwrites the count computed above with the database count, whichever branch ran.
        editors_current_count_tv = editors_current_count;
    }

    public void addToParticipants() {
        Map<String, Object> edit = new HashMap<>();
        // An empty or missing participant list starts with this user and a count of 1; otherwise
        // ",id" is appended and the count goes up by one. The write goes to the storyboard and
        // earns 30 points.
        if (participants == null || participants.isEmpty()) {
            participants = user_id;
            participants_count = 1;
        } else {
            participants = participants + "," + user_id;
            participants_count++;
        }
        edit.put("participants", participants);
        edit.put("participants_count", participants_count);
        reference = myDatabase.getReference("Storyboards");
        reference.child(key_storyboard).updateChildren(edit);
        hideSoftKeyboard();
        addPoints(30, "participants");
    }

    public void fillKeywordsTable() {
        if (keywords != null && !keywords.isEmpty()) {
            String keywords_array[];
            // Accepts either ", " or "," as the separator. Exactly five parts are read into fields
            // 0 to 4, so the string needs at least five.
            if (keywords.contains(", ")) {
                keywords_array = keywords.split(", ");
            } else {
                keywords_array = keywords.split(",");
            }
            for (int r = 0; r < 5; r++) {
                // Fills and locks the keywords only before the page's first save, while first_time
                // is still set.
                if (first_time) {
                    EditText et_keyword = view.findViewById(r);
                    et_keyword.setText(keywords_array[r]);
                    et_keyword.setEnabled(false);
                    et_keyword.setFocusable(false);
                }
            }
        }
    }

    public void fillPoem() {
        // Marks the upcoming setText as coming from the database. Because poem already equals the
        // text, the watcher does not save it.
        external_data_change = true;
        et_poem_title.setText(poem_title);
        // The title stays editable only for one fixed user name; everyone else sees it locked.
        if (user_name != null && !user_name.equals("EvdaLio")) {
            et_poem_title.setFocusable(false);
        }
        tv_poem_user_name.setText(poem_user_name);
        if (poem_user_name.toLowerCase().equals("evdalio")) {
            tv_poem_user_name.setTypeface(null, Typeface.BOLD);
        } else {
            tv_poem_user_name.setTypeface(null, Typeface.NORMAL);
        }
        et_poem.setText(poem);
        // Signed-out viewers get the join dialog when they tap the text.
        if (user_name == null || user_name.length()<2) {
            et_poem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignOutDialog();
                }
            });
        }
        // Someone else's completed poem is read-only, and focus moves to the author label so no
        // cursor opens in the text.
        if (completion_state == 100 && !user_id_poem.equals(user_id)) {
            et_poem.setFocusable(false);
            tv_poem_user_name.requestFocus();
        } else {
            et_poem.setFocusableInTouchMode(true);
        }
        markUnusedKeywords();
    }

    public void setupPoemInputFragment() {
        // Resets the per-page flags so the next page's first load behaves like a fresh open.
        first_time = true;
        first_alert = true;
        first_change_poem = true;
        editors_added = false;
        et_poem.setScrollY(0);
        sv_poem_input.setScrollY(0);
        if (key_poem != null) {
            // Leaves the old poem's online list while key_poem still points at it, then takes both
            // keys at page_count from the parallel lists.
            removeFromEditorsCurrent();
            external_data_change = true;
            key_storyboard = keylist_storyboard.get(page_count);
            key_poem = keylist_poem_or_storyboard.get(page_count);
        } else {
            key_storyboard = keylist_poem_or_storyboard.get(page_count);
        }
        // Empties the cached online lists so the next poem's lists are compared from scratch.
        editors_current = "";
        editors_current_db = "";
        editors_current_tv = "";
        editors_current_array = new String[0];
        editors_current_db_array = new String[0];
        editors_current_tv_array = new String[0];
    }

    public void btnSavePoem() {
        // A title needs at least 3 characters and a poem at least min_poem_length characters. A
        // failed check highlights the field in the category colour and saves nothing.
        if (et_poem_title.getText().toString().length()<3) {
            et_poem_title.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
            Toast.makeText(getContext(), R.string.missing_poem_title, Toast.LENGTH_LONG).show();
            setOnTextChangeListenerTitle();
        } else {
            et_poem_title.setBackgroundColor(Color.TRANSPARENT);
            if (et_poem.getText().length() < min_poem_length) {
                et_poem.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
                Toast.makeText(getContext(), R.string.enter_beginning_of_poem, Toast.LENGTH_LONG).show();
                poem_marked = true;
            } else {
                et_poem.setBackgroundColor(Color.TRANSPARENT);
                savePoem();
                // A new poem or one's own poem goes on to its settings; anyone else's goes to the
                // read-only view.
                if (user_id_poem == null || user_id_poem.equals(user_id)) {
                    startPoemSettingsFragment();
                } else {
                    startPoemOutputFragment();
                }
                Toast.makeText(getContext(), R.string.poem_saved, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void savePoem() {
        // Needs a display name of three or more characters; otherwise nothing is computed or
        // written.
        if (user_name != null && user_name.length()>2) {
            keywords = "";
            used_keywords = 0;
            unused_keywords = 0;

            // Normalises the title with CommonFunctions.toTitleStyle before it is stored.
            poem_title = CommonFunctions.toTitleStyle(et_poem_title.getText().toString());
            poem = et_poem.getText().toString();

            for (int i = 0; i < id; i++) {
                EditText et_keyword_activate = view.findViewById(i);
                if (et_keyword_activate.getText().toString().contains(",")) {
                    et_keyword_activate.setText(et_keyword_activate.getText().toString().replace(",", "."));
                }
                if (poem.toLowerCase().contains(et_keyword_activate.getText().toString().toLowerCase())) {
                    used_keywords++;
                    et_keyword_activate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                } else {
                    unused_keywords++;
                    et_keyword_activate.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
                }
            }

            // Here id is 5, so completion moves in steps of 20: 3 of 5 keywords used gives 300 / 5
            // = 60. intValue truncates any fraction.
            completion_state_double = (used_keywords.doubleValue() * 100) / (used_keywords.doubleValue() + unused_keywords.doubleValue());
            completion_state = completion_state_double.intValue();
            // The alert fires on a step to 100 from a different value, at most once per page, and
            // never on the page's first save, because first_time is cleared only at the end of
            // this method.
            if (completion_state == 100 && completion_state_before != completion_state && first_alert && !first_time) {
                hideSoftKeyboard();
                showAlertDialog();
                // A "complete" notification is sent only when sharing_state_poem equals 1000.
                if (sharing_state_poem != null && sharing_state_poem == 1000) {
                    sendNotificationToDatabase("complete");
                }
                first_alert = false;
            }
            sendPoemToDatabase();
            first_time = false;
        }
    }

    public void showAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        if (mode != null && mode.equals("competition")) {
            alert.setMessage(R.string.question_confirm_completion_competition);
        } else {
            alert.setMessage(R.string.question_confirm_completion);
        }
        // Only confirming with OK awards the 20 completion points; dismissing the dialog gives
        // none.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                addPoints(20, "completed");
            }
        });

        alert.create().show();
    }

    public void sendPoemToDatabase() {
        reference = myDatabase.getReference("Poems");
        // Creates the poem the first time; once key_poem is set, every later save takes the update
        // branch.
        if (key_poem == null || user_name == null || user_name.length()<3) {
            // first_click is never reset, so a single fragment instance pushes at most one new
            // poem, even across page changes.
            if (first_click) {
                first_click = false;
                MyPoem = new Poem();
                MyPoem.setUser_id(user_id);
                MyPoem.setUser_name(user_name);
                MyPoem.setUser_name_storyboard(user_name_storyboard);
                // The team string is the storyboard's team followed by ", " and this user's name.
                MyPoem.setTeam((team + ", " + user_name));
                MyPoem.setKey_storyboard(key_storyboard);
                MyPoem.setEmotion(emotion);
                MyPoem.setCategory(category);
                MyPoem.setCompletion_state(completion_state);
                MyPoem.setSharing_state(0);
                MyPoem.setSharing_partners(user_id);
                MyPoem.setSharing_partners_count(0);
                MyPoem.setEditors(user_id);
                MyPoem.setEditors_count(0);
                MyPoem.setLanguage(language_storyboard);
                MyPoem.setRaters(user_id);
                MyPoem.setRaters_count(0);
                MyPoem.setDate(CommonFunctions.getCurrentDate());
                MyPoem.setTitle(poem_title);
                MyPoem.setPoem(poem);
                // Competition poems hide the author's name; other new poems set is_new_poem, which
                // is passed on to the settings screen.
                if (mode.startsWith("competition")) {
                    MyPoem.setHide_user_name(true);
                } else {
                    is_new_poem = true;
                }
                // push generates a new unique key on the client. The key is stored inside the poem
                // as well as used as its node name.
                key_poem = reference.push().getKey();
                MyPoem.setKey(key_poem);
                reference.child(key_poem).setValue(MyPoem);
                if (mode.startsWith("competition")) {
                    addToParticipants();
                }
                // "poem_created" is the one action that adds to points_calculated rather than
                // points_collected.
                addPoints(50, "poem_created");
            }
        } else {
            is_new_poem = false;
            // Updates only title, text and completion, so fields such as the editor and online
            // lists written elsewhere are left untouched.
            external_data_change_online_status = false;
            DatabaseReference poem_reference = reference.child(key_poem);
            Map<String, Object> edit = new HashMap<>();
            edit.put("title", poem_title);
            edit.put("poem", poem);
            edit.put("completion_state", completion_state);
            poem_reference.updateChildren(edit);
        }
    }

    private void sendNotificationToDatabase(String action) {
        MyNotification = new Notification();
        MyNotification.setUser_id(user_id);
        MyNotification.setUser_name(user_name);
        MyNotification.setAction(action);
        MyNotification.setObject("poem");
        MyNotification.setKey_object(key_poem);
        MyNotification.setObject_2("storyboard");
        MyNotification.setKey_object_2(key_storyboard);
        MyNotification.setTitle(poem_title);
        MyNotification.setPoem(poem);
        MyNotification.setLanguage(language_storyboard);
        MyNotification.setDate(CommonFunctions.getCurrentDate());
        // Edit and complete notifications are addressed to the poem's owner. Edits get priority 3
        // and completions 2, and each message names the poem title in quotes.
        if (action.equals("edit") || action.equals("complete")) {
            MyNotification.setUser_id_object(user_id_poem);
            MyNotification.setUser_name_object(user_name_poem);
        }
        if (action.equals("edit")) {
            MyNotification.setPriority(3);
            MyNotification.setMessage(getString(R.string.poem) + " " + "\"" + poem_title + "\"" + " " + getString(R.string.edited));
        } else if (action.equals("complete")) {
            MyNotification.setPriority(2);
            MyNotification.setMessage(getString(R.string.poem) + " " + "\"" + poem_title + "\"" + " " + getString(R.string.completed));
        }
        reference = myDatabase.getReference("Notifications");
        // Each notification is a new child under a key made by push.
        key_notification = reference.push().getKey();
        MyNotification.setKey(key_notification);
        reference.child(key_notification).setValue(MyNotification);
    }

    private void sharePoem() {
        // Credits the poem's author, or "storyboard author & poem author" when the two differ.
        String suggested_authors = user_name_poem;
        if (user_name_storyboard != null && !user_name_storyboard.equals(user_name_poem)) {
            suggested_authors = user_name_storyboard + " & " + user_name_poem;
        }
        String share_text;
        if (completion_state == 100) {
            share_text = getString(R.string.share_message_poem_complete);
        } else {
            share_text = getString(R.string.share_message_poem_incomplete);
        }
        // The shared text is the intro message, a divider, the title, the authors in brackets, the
        // current text, another divider and the community name and link.
        String intentBody = share_text + "\n\n" + "~~~~~~~~~~~~~~~~~~~~" + "\n\n" + poem_title
                + "\n(" + suggested_authors + ")\n\n" + et_poem.getText().toString()
                + "\n\n" + "~~~~~~~~~~~~~~~~~~~~" + "\n\n" + getString(R.string.community_of_poetry)
                + "\n" + getString(R.string.url_give_me_five);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, intentBody);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);
        // The 30 share points are awarded in onResume, when the user comes back from the share
        // chooser.
        addPoints_share = true;
    }

    public void startPoemSettingsFragment() {
        reference = myDatabase.getReference("Users");

        Bundle bundle = new Bundle();
        bundle.putString("key_storyboard", key_storyboard);
        bundle.putString("key_poem", key_poem);
        // Passes -999 as sharing_state_selected, together with the keys and the backup list so the
        // settings screen can return to the list.
        bundle.putInt("sharing_state_selected", -999);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        bundle.putBoolean("is_new_poem", is_new_poem);
        bundle.putString("keylist_poem_backup", keylist_poem_string_backup);
        bundle.putInt("list_position_backup", list_position_backup);

        PoemSettingsFragment poemSettingsFragment = new PoemSettingsFragment();
        poemSettingsFragment.setArguments(bundle);

        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, poemSettingsFragment).addToBackStack(null).commit();
    }

    public void startPoemOutputFragment() {
        reference = myDatabase.getReference("Users");

        // Drops the user-record listener before leaving. The output screen gets a one-key list
        // holding only this poem, at position 0.
        reference.removeEventListener(listener_5);
        Bundle bundle = new Bundle();
        bundle.putString("key_poem", key_poem);
        bundle.putString("keylist_poem", key_poem);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);

        bundle.putInt("list_position", 0);

        PoemOutputFragment poemOutputFragment = new PoemOutputFragment();
        poemOutputFragment.setArguments(bundle);

        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, poemOutputFragment).addToBackStack(null).commit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Lets the screen rotate freely with the sensor while this page is visible.
        if (isVisibleToUser) {
            Activity currentActivity = getActivity();
            if (currentActivity != null) {
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    public void openDeleteDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        alert.setMessage(R.string.delete_confirm_question);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing key_poem first makes onPause and onDetach skip the online-list removal
                // on the deleted poem. The text watcher also treats the page as new from then on.
                key_poem = null;
                deleteStoryboard();
                deletePoem();
                startMainFragmentPoem();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //do nothing
            }
        });
        alert.create().show();
    }

    public void deleteStoryboard() {
        reference = myDatabase.getReference("Storyboards");
        // Removes each storyboard matching key_storyboard. The listener stays registered after the
        // removal.
        reference.orderByKey().equalTo(key_storyboard).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Storyboard storyboard = dataSnapshot.getValue(Storyboard.class);
                    dataSnapshot.getRef().removeValue();
                    Toast.makeText(getContext(), R.string.poem_deleted, Toast.LENGTH_LONG).show();
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    public void deletePoem() {
        reference = myDatabase.getReference("Poems");
        // Finds every poem whose key_storyboard matches and removes it, showing one toast per poem
        // found.
        reference.orderByChild("key_storyboard").equalTo(key_storyboard).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getValue(Poem.class).getKey_storyboard().equals(key_storyboard)) {
                    dataSnapshot.getRef().removeValue();
                }
                Toast.makeText(getContext(), R.string.poem_deleted, Toast.LENGTH_LONG).show();
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    public void showSignOutDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        alert.setMessage(R.string.alert_question_join);
        alert.setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // "Join" signs the current user out of Firebase Auth; "not yet" closes the dialog
                // and changes nothing.
                mAuth.signOut();
            }
        });
        alert.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //do nothing
            }
        });
        alert.create().show();
    }

    public void addPoints(Integer points, String action) {
        if (user_name != null && user_name.length()>1) {
            reference = myDatabase.getReference("Users");
            DatabaseReference user_reference = reference.child(user_id);
            Map<String, Object> edit = new HashMap<>();
            // Adds to the cached total and writes the new absolute value: collected 120 plus 20
            // writes 140. If the counter is not loaded yet, an empty update is sent.
            if (action.equals("poem_created")) {
                if (points_calculated != null) {
                    points_calculated = points_calculated + points;
                    edit.put("points_calculated", points_calculated);
                }
            } else {
                if (points_collected != null) {
                    points_collected = points_collected + points;
                    edit.put("points_collected", points_collected);
                }
            }
            user_reference.updateChildren(edit);
            // Every action except "text_input" shows the points earned in a Snackbar.
            if (!action.equals("text_input")) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), points + " " + getString(R.string.points) + " " + getString(R.string.received), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    public void startMainFragmentPoem() {
        MainFragmentPoem mainFragmentPoem = new MainFragmentPoem();
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, mainFragmentPoem).addToBackStack(null).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts this user back on the online list and refreshes the label. findPoem is registered
        // again only after a pause that did not remove the fragment.
        if (key_poem != null) {
            addToEditorsCurrent();
            setTextViewEditorsCurrent();
            if (was_paused) {
                findPoem();
            }
        }
        if (addPoints_share) {
            addPoints(30, "share_poem");
            addPoints_share = false;
        }
    }

    @Override
    public void onPause() {
        // Takes this user off the online list when the editor is left or hidden.
        if(key_poem != null) {
            removeFromEditorsCurrent();
        }
        // The removal is not heard back once the listeners go, so onResume writes this user again.
        editors_current_db = "";
        // isRemoving is true while the fragment is being replaced or popped, so was_paused stays
        // false then and onResume does not register findPoem again.
        was_paused = !isRemoving();
        // Passes the listeners to removeEventListener through a query built on whatever path
        // reference last held.
        if(listener_4 != null) {
            reference.orderByKey().equalTo(key_storyboard).removeEventListener(listener_4);
        }
        if(listener != null) {
            reference.orderByKey().equalTo(key_poem).removeEventListener(listener);
        }
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Removes this user from the online list again when the fragment leaves its activity.
        if(key_poem != null) {
            removeFromEditorsCurrent();
        }
        super.onDetach();
    }

}
