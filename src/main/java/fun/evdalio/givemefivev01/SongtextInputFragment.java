/*
 * Lets a user build song lyrics for a backing track by tapping lines of up to five selected poems
 * into the bars of each song part, and syncs the result with the Realtime Database. Loading is a
 * chain of queries: findScript loads the script and starts findPlayback and findPoem; findPlayback
 * splits the part bar counts and start times, builds the part spinner and, for an existing
 * songtext, starts findSongtext. Each part is one slot of songparts_array, joined with "§" for
 * storage; saveSongpart writes the shown part back, recomputes the completion percentage and
 * pushes updates. Users who have a songtext open are kept in an online list that the lifecycle
 * methods write and remove. The arrow buttons page through a key list, with
 * setupSongtextInputFragment resetting per-page state before each reload.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps nearly all state in package-private fields shared by the database callbacks, click
 * listeners and lifecycle methods, so most methods read and write these fields instead of taking
 * parameters.
 */
public class SongtextInputFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    String user_id;
    String user_name;
    String key_script;
    String key_songtext;
    String selected_poems;
    String poem_title;
    String poem;
    String team;
    String songtext;
    String songtext_title;
    /**
     * Set from the "mode" argument in onCreate, falling back to "" when missing; "competition"
     * hides both paging arrows and switches the completion message, and a value starting with
     * "competition" hides the author name on a new songtext and adds the user to the script's
     * participants.
     */
    String mode = "";
    Integer category;
    Integer language_script;
    /**
     * Index of the current page in keylist_songtext_or_script; onCreate starts it at list_position
     * when a key list is given, and the arrow buttons move it by one.
     */
    Integer page_count = 0;
    /**
     * Milliseconds subtracted from a part's start time before seeking, so playback begins slightly
     * before the part. Example: a part starting at 12000 ms is sought to 11700 ms.
     */
    Integer pre_buffer = 300;
    String key_playback;
    String key_poem;

    //poem text view
    TableLayout tbl_poems;
    TextView tv_poem_title;
    TextView tv_poem_user_name;

    String songtext_last = "";

    /**
     * Comma-separated bar counts and start times (milliseconds, passed to seekTo) of the
     * playback's song parts, one entry per part at matching indexes.
     */
    String songparts_bars;
    String songparts_start;
    /**
     * findPlayback adds each bar count onto the current value, so setupSongtextInputFragment sets
     * it back to 0 before each new page is loaded.
     */
    Integer bars_total = 0;

    int r = 0;

    String[] songparts_bars_array;
    String[] songparts_start_array;
    /**
     * Text of each song part at the same index as its bar count; lines are separated by "\n", an
     * emptied part is stored as the string "null", and the whole array is joined with "§" for the
     * database.
     */
    String songparts_array[];

    //config song output
    ImageButton ib_clear_songpart;
    ImageButton ib_add_instrumental;
    ImageButton ib_play_or_pause;
    ImageButton ib_stop;
    ImageButton ib_save_songtext_or_settings;

    //poem selection
    ScrollView sv_selected_poem;
    RadioButton rb_poem_1;
    RadioButton rb_poem_2;
    RadioButton rb_poem_3;
    RadioButton rb_poem_4;
    RadioButton rb_poem_5;
    /**
     * Poem keys split from the comma-separated selected_poems; the five radio buttons pick entries
     * 0 to 4.
     */
    String selected_poems_array[];

    //songpart selection
    Spinner sp_songpart;
    TextView tv_songpart;
    TextView tv_rows_remaining;
    ScrollView sv_songtext_input;
    /**
     * Index of the part the spinner points at; fillSongpart shows this slot.
     */
    Integer songpart_position = 0;
    /**
     * Index of the slot whose text tv_songpart currently shows; saveSongpart writes the view back
     * into this slot, which lets a spinner change save the old part before the new one is shown.
     */
    Integer songpart_position_last = 0;
    /**
     * Counts entries added to songtext_snapshot; -1 means none, and setupSongtextInputFragment
     * sets it back to -1 for a new page.
     */
    Integer songtext_snapshot_position = -1;

    String file;
    String playback_file;
    String playback_title;
    String playback_folder;


    /**
     * Keys the arrows page through: songtext keys when a songtext key list was passed, otherwise
     * script keys, otherwise an empty list.
     */
    ArrayList<String> keylist_songtext_or_script;
    /**
     * Script keys aligned by index with the songtext keys, so one page_count picks a matching
     * script and songtext.
     */
    ArrayList<String> keylist_script;
    String keywords;
    Integer used_keywords;
    Integer unused_keywords;
    Boolean external_data_change = false;
    boolean external_data_change_online_status;

    /**
     * Minimum length in characters that btnSaveSongtext requires of the joined songparts string,
     * or of the shown part when nothing has been joined yet.
     */
    Integer min_songpart_length = 100;
    boolean songpart_marked;
    /**
     * Passed to the settings screen; sendSongtextToDatabase sets it true after creating a songtext
     * outside competition mode and false after updating one.
     */
    boolean is_new_songtext;
    boolean is_private;

    /**
     * Set after the share intent is started; onResume grants 30 points once when the user comes
     * back and clears it.
     */
    boolean addPoints_share;
    // Set when the app, not a screen change, paused the editor; its listeners are added again on resume.
    boolean was_paused;

    //streaming with media player
    MediaPlayer mp;
    /**
     * Runs the once-a-second check from onCreateView that stops playback at the end of the current
     * part; onDestroyView removes its callbacks.
     */
    Handler handler;
    /**
     * Tempo values from the playback that CommonFunctions.barsToMilliSeconds uses to turn a part's
     * bar count into a duration.
     */
    Integer bpm;
    Integer bpb;
    /**
     * True while the player is paused mid-part, so the next play tap resumes instead of seeking to
     * the part start and streaming again.
     */
    boolean is_paused;

    /**
     * Created only when a songtext key exists at view creation; saveSongpart appends to it for
     * existing songtexts.
     */
    ArrayList<String> songtext_snapshot;

    //classes
    Songtext MySongtext;
    Notification MyNotification;

    //firebase
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    /**
     * Listeners for the Poems (2), Playbacks (3), Scripts (4) and Users (5) queries; each find
     * method removes its previous listener before adding a new one, so repeated loads do not stack
     * callbacks.
     */
    ChildEventListener listener_2;
    ChildEventListener listener_3;
    ChildEventListener listener_4;
    ChildEventListener listener_5;

    /**
     * Listener on the current songtext node, added by findSongtext and removed in onPause.
     */
    ChildEventListener listener;
    /**
     * Names of users who have the songtext open, joined with ", "; the _db copies hold what was
     * last read from the database and the _tv copies what tv_current_editors last showed, and the
     * presence methods compare these to decide whether to write or redraw.
     */
    String editors_current;
    String[] editors_current_db_array;
    String[] editors_current_tv_array;
    Integer editors_current_count;

    /**
     * Comma-separated user ids of everyone counted as an editor of the songtext, with
     * editors_count alongside; addToEditors appends to both.
     */
    String editors;
    Integer editors_count;

    String editors_current_tv = "x";
    Integer editors_current_count_tv = -1;

    String editors_current_db = "y";
    Integer editors_current_count_db = -1;

    /**
     * Comma-separated user ids on the script, loaded by findScript and extended by
     * addToParticipants.
     */
    Integer participants_count;
    String participants;

    String keylist_script_string;
    String keylist_songtext_string;

    ConstraintLayout cl_songtext_input;

    String songparts;
    String songparts_array_temp[];

    Integer list_position;
    ImageView iv_left;
    ImageView iv_right;

    /**
     * Sharing state read from the songtext; notifications are written only when it equals 1000,
     * and new songtexts are created with -999.
     */
    Integer sharing_state_songtext;

    String user_name_script;
    String user_name_songtext;
    String user_id_songtext;

    TextView tv_user_name_songtext;
    TextView tv_current_editors;

    EditText et_songtext_title;

    /**
     * View id of the poem title row; poem lines get ids counting up from 0, so this keeps the
     * title apart from line ids for poems shorter than 1000 lines.
     */
    Integer id_emotion = 1000;
    Integer id;

    View view;

    /**
     * Share of all bars filled with lines, 0 to 100, computed by calculateCompletionState;
     * completion_state_before holds the value found when the page was first loaded, so only a new
     * rise to 100 triggers the completion alert.
     */
    Integer completion_state = 0;
    Integer completion_state_before;
    Double completion_state_double;

    Integer points_calculated;
    Integer points_collected;

    /**
     * One-time flags: first_click limits songtext creation to once per fragment, while first_time
     * marks the first saveSongpart, first_alert limits the completion alert, first_change_songtext
     * skips the first echoed change and editors_added limits addToEditors, each set back per page
     * by setupSongtextInputFragment.
     */
    boolean first_click = true;
    boolean first_time = true;
    boolean first_alert = true;
    boolean first_change_songtext = true;
    boolean editors_added = false;

    String key_notification;

    String emotion;

    public SongtextInputFragment() {
        // Required empty public constructor
    }

    public static SongtextInputFragment newInstance(String param1, String param2) {
        SongtextInputFragment fragment = new SongtextInputFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers the auth listener, copies the arguments into fields, starts the data load when
     * there is no usable user name and no songtext key, builds the page key lists and creates the
     * media player.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Firebase Authentification
        mAuth = FirebaseAuth.getInstance();
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    user_id = firebaseUser.getUid();
                    user_name = firebaseUser.getDisplayName();
                    // A user name shorter than two characters counts as having no name throughout:
                    // saving opens the join dialog, and points, editor lists and songtext updates
                    // are skipped.
                    if (user_name != null && user_name.length() > 1) {
                        if (key_songtext == null) {
                            tv_user_name_songtext.setText(user_name);
                        }
                        findUser();
                    }
                }
            }
        };
        mAuth.addAuthStateListener(mAuthListener);

        myDatabase = FirebaseDatabase.getInstance();

        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            user_name = getArguments().getString("user_name");
            key_script = getArguments().getString("key_script");
            key_songtext = getArguments().getString("key_songtext");
            keylist_script_string = getArguments().getString("keylist_script");
            keylist_songtext_string = getArguments().getString("keylist_songtext");
            mode = getArguments().getString("mode", "");
            // getInt returns 0 for a missing key, so the first page is the default.
            list_position = getArguments().getInt("list_position");
            is_private = getArguments().getBoolean("is_private");
            keylist_songtext_string_backup = getArguments().getString("keylist_songtext_backup");
            list_position_backup = getArguments().getInt("list_position_backup");

            // Without a usable user name and a songtext key, loading starts here: poem keys,
            // language, playback and category come straight from the arguments when there is no
            // script key, otherwise from the script.
            if ((user_name == null || user_name.length() < 2) && key_songtext == null) {
                if (key_script == null) {
                    selected_poems = getArguments().getString("selected_poems");
                    // selected_poems holds comma-separated poem keys; the first one is shown
                    // first.
                    selected_poems_array = selected_poems.split(",");

                    language_script = getArguments().getInt("language_script");
                    key_playback = getArguments().getString("key_playback");

                    findPlayback();

                    key_poem = selected_poems_array[0];
                    findPoem();

                    category = getArguments().getInt("category");

                    Log.i("klm23", " " + category);

                } else {
                    findScript();
                }
            }

        }
        if (keylist_songtext_string != null) {
            // The script key list is split too here, because paging through songtexts also needs
            // each page's script key.
            keylist_script = new ArrayList<>(Arrays.asList(keylist_script_string.split(",")));
            keylist_songtext_or_script = new ArrayList<>(Arrays.asList(keylist_songtext_string.split(",")));
            page_count = list_position;
        } else if (keylist_script_string != null) {
            keylist_songtext_or_script = new ArrayList<>(Arrays.asList(keylist_script_string.split(",")));
            page_count = list_position;
        } else {
            keylist_songtext_or_script = new ArrayList<>();
        }

        // mediaPlayer
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the layout, wires all buttons and the part text watcher, starts loading the
        // script when its key is known, sets the arrow visibility for the current page and starts
        // the part-end poll.
        view = inflater.inflate(R.layout.fragment_songtext_input, container, false);

        cl_songtext_input = view.findViewById(R.id.cl_songtext_input);

        tv_current_editors = view.findViewById(R.id.tv_editors_current);

        sv_selected_poem = view.findViewById(R.id.sv_selected_poem);

        rb_poem_1 = view.findViewById(R.id.rb_poem_1);
        rb_poem_2 = view.findViewById(R.id.rb_poem_2);
        rb_poem_3 = view.findViewById(R.id.rb_poem_3);
        rb_poem_4 = view.findViewById(R.id.rb_poem_4);
        rb_poem_5 = view.findViewById(R.id.rb_poem_5);

        // Each of the five radio buttons loads the poem at the same index of selected_poems_array
        // and scrolls the poem back to the top.
        rb_poem_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                key_poem = selected_poems_array[0];
                if (key_poem != null) {
                    findPoem();
                }
                sv_selected_poem.setScrollY(0);
            }
        });

        rb_poem_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                key_poem = selected_poems_array[1];
                if (key_poem != null) {
                    findPoem();
                }
                sv_selected_poem.setScrollY(0);
            }
        });

        rb_poem_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                key_poem = selected_poems_array[2];
                if (key_poem != null) {
                    findPoem();
                }
                sv_selected_poem.setScrollY(0);
            }
        });

        rb_poem_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                key_poem = selected_poems_array[3];
                if (key_poem != null) {
                    findPoem();
                }
                sv_selected_poem.setScrollY(0);
            }
        });

        rb_poem_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                key_poem = selected_poems_array[4];
                if (key_poem != null) {
                    findPoem();
                }
                sv_selected_poem.setScrollY(0);
            }
        });

        //poem
        tbl_poems = view.findViewById(R.id.tbl_poems);

        ib_save_songtext_or_settings = view.findViewById(R.id.ib_save_songtext);

        // Chooses the action from who owns the songtext: without a usable name the join dialog
        // opens; for someone else's songtext a finished one opens the output screen and an
        // unfinished one is shared; for the user's own or a new songtext it is saved. findSongtext
        // sets the matching icon.
        ib_save_songtext_or_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user_name == null || user_name.length() < 2) {
                    showSignOutDialog();
                } else if (user_id_songtext != null && !user_id_songtext.equals(user_id)) {
                    if (completion_state == 100) {
                        startSongtextOutputFragment();
                    } else {
                        shareSongtext();
                    }
                } else {
                    btnSaveSongtext();
                }

            }
        });

        iv_left = view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one page. When the new page is 0 the left arrow hides; with exactly
                // two pages page 0 is also size minus 2, which the first branch catches, so the
                // right arrow is shown there explicitly.
                if (page_count > 0) {
                    page_count--;

                    if (page_count.equals(0)) {
                        iv_left.setVisibility(View.INVISIBLE);
                        if (keylist_songtext_or_script.size() == 2) {
                            iv_right.setVisibility(View.VISIBLE);
                        }
                    } else if (page_count.equals(keylist_songtext_or_script.size() - 2)) {
                        iv_right.setVisibility(View.VISIBLE);
                    }
                    // setupSongtextInputFragment must run first: it sets key_script, and for
                    // songtexts key_songtext, from page_count, and findScript queries that key.
                    setupSongtextInputFragment();
                    findScript();
                }
            }
        });

        iv_right = view.findViewById(R.id.iv_right);
        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward one page while one is left, otherwise shows a toast. Example with
                // three pages: 0 to 1 shows the left arrow, 1 to 2 hides the right one.
                if (keylist_songtext_or_script.size() > 1) {
                    if (page_count < keylist_songtext_or_script.size() - 1) {
                        page_count++;

                        if (page_count.equals(1)) {
                            iv_left.setVisibility(View.VISIBLE);
                            if (keylist_songtext_or_script.size() == 2) {
                                iv_right.setVisibility(View.INVISIBLE);
                            }
                        } else if (page_count.equals(keylist_songtext_or_script.size() - 1)) {
                            iv_right.setVisibility(View.INVISIBLE);
                        }
                        setupSongtextInputFragment();
                        findScript();
                    } else {
                        Toast.makeText(getContext(), R.string.no_more_poems, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        //songparts output
        ib_clear_songpart = view.findViewById(R.id.ib_clear_songpart);
        ib_add_instrumental = view.findViewById(R.id.ib_add_instrumental);
        ib_play_or_pause = view.findViewById(R.id.ib_play);
        ib_stop = view.findViewById(R.id.ib_stop);

        //Input parts

        ib_clear_songpart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last line of the shown part: split drops the trailing empty element,
                // and every line but the last is joined back with "\n". Example: "a\nb\n" becomes
                // "a\n"; a one-line part becomes empty, which saveSongpart stores as "null".
                if (songparts_array != null) {
                    if (!tv_songpart.getText().toString().isEmpty()) {
                        String[] songpart_array_temp = tv_songpart.getText().toString().split("\n");
                        songparts_array[songpart_position] = "";
                        for (int i = 0; i < songpart_array_temp.length - 1; i++) {
                            songparts_array[songpart_position] = songparts_array[songpart_position] + songpart_array_temp[i] + "\n";
                        }
                        // fillSongpart shows the shortened slot before saveSongpart reads the view
                        // back and pushes the change.
                        fillSongpart();
                        saveSongpart();
                    }
                }
            }
        });

        // Appends an instrumental marker line "~~~" to a part that already has text, as long as
        // its line count is below its bar count; the marker counts as a line for rows remaining
        // and completion.
        ib_add_instrumental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songparts_array != null) {
                    if (!tv_songpart.getText().toString().isEmpty()) {
                        String[] songpart_array_temp = tv_songpart.getText().toString().split("\n");
                        if (songpart_array_temp.length < Integer.valueOf(songparts_bars_array[songpart_position])) {
                            songparts_array[songpart_position] = songparts_array[songpart_position] + "~~~\n";
                            fillSongpart();
                            saveSongpart();
                        } else {
                            Toast.makeText(getContext(), sp_songpart.getSelectedItem() + " " + getString(R.string.songpart_completed), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        ib_play_or_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three states: playing pauses; paused resumes where it stopped; stopped seeks to
                // the part's start minus pre_buffer and streams the file, which resets the player
                // and seeks again once prepared. The icon switches to pause before streaming has
                // finished loading.
                if (mp.isPlaying()) {
                    mp.pause();

                    ib_play_or_pause.setImageResource(R.drawable.ic_play);
                    is_paused = true;
                } else {
                    if (!is_paused) {
                        mp.seekTo(Integer.valueOf(songparts_start_array[songpart_position]) - pre_buffer);
                        streamAudioFromFirebase();
                    } else {
                        setOnCompletionListenerPlayback();
                        mp.start();
                    }
                    ib_play_or_pause.setImageResource(R.drawable.ic_pause);
                    is_paused = false;
                }
            }
        });

        ib_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });

        et_songtext_title = view.findViewById(R.id.et_songtext_title);

        tv_user_name_songtext = view.findViewById(R.id.tv_user_name_songtext);

        tv_songpart = view.findViewById(R.id.tv_songpart);
        tv_songpart.setMovementMethod(new ScrollingMovementMethod());
        tv_rows_remaining = view.findViewById(R.id.tv_rows_remaining);
        sv_songtext_input = view.findViewById(R.id.sv_songtext_input);

        setOnTextChangeListenerSongpart();

        // For a known script, findScript starts the chain through findPlayback, findPoem and
        // findSongtext that fills this view.
        if (key_script != null) {
            findScript();
        } else if (emotion != null && keywords != null) {
            page_count = 0;

            tv_poem_title.setText(poem_title);
            tv_user_name_songtext.setText(R.string.preview);
        }

        // An existing songtext hides the save button until findSongtext chooses its icon.
        if (key_songtext != null) {
            ib_save_songtext_or_settings.setVisibility(View.GONE);
            songtext_snapshot = new ArrayList<>();
        }

        // Arrows are hidden at the first and last page and in private or competition mode; &&
        // binds tighter than ||, so the mode test forms one operand.
        if (page_count == 0 || is_private || mode != null && mode.equals("competition")) {
            iv_left.setVisibility(View.INVISIBLE);
        }
        if (page_count == keylist_songtext_or_script.size() - 1 || is_private || mode != null && mode.equals("competition")) {
            iv_right.setVisibility(View.INVISIBLE);
        }

        hideSoftKeyboard();

        // stops playback once the current songpart has been played completely
        handler = new Handler();
        // Every 1000 ms, while playing, stops once the position passes the part's start plus its
        // length from barsToMilliSeconds, then reposts itself until onDestroyView clears the
        // handler.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mp != null && mp.isPlaying()) {
                    if (mp.getCurrentPosition() >
                            Integer.valueOf(songparts_start_array[songpart_position])
                                    + CommonFunctions.barsToMilliSeconds(Integer.valueOf(songparts_bars_array[songpart_position]), bpm, bpb)) {
                        stopPlayback();
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        // When the category comes from the script it is not loaded yet; findScript calls
        // setCategoryBackground again once it arrives.
        setCategoryBackground(category);

        return view;
    }



    //audio streaming
    private void stopPlayback() {
        // Stopping clears is_paused, so the next play tap takes the streaming path; a stopped
        // MediaPlayer has to be prepared again before it can start, and streamAudioFromFirebase
        // resets and prepares it.
        mp.stop();
        is_paused = false;
        ib_play_or_pause.setImageResource(R.drawable.ic_play);

    }

    /**
     * Hides the keyboard of the focused view, if any, using that view's window token.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Builds the part spinner from the bar counts: a first part with bars is the refrain,
     * otherwise a blank entry keeps spinner positions equal to array indexes; middle parts are
     * numbered verses; a last part with bars is the bridge, and a zero last part gets no entry.
     * Example: "8,16,16,0" gives Refrain, Verse 1, Verse 2.
     */
    public void createSpinnerSongpart() {

        sp_songpart = view.findViewById(R.id.sp_songpart);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp_songpart.setAdapter(arrayAdapter);

        if (songparts_bars_array != null) {
            if (!songparts_bars_array[0].equals("0")) {
                arrayAdapter.add(getString(R.string.refrain));
            } else {
                arrayAdapter.add("");
            }

            for (int i = 1; i < songparts_bars_array.length - 1; i++) {
                arrayAdapter.add(getString(R.string.verse) + " " + i);
            }
            if (!songparts_bars_array[songparts_bars_array.length - 1].equals("0")) {
                arrayAdapter.add(getString(R.string.bridge));
            }
        }

        arrayAdapter.notifyDataSetChanged();

        // Preselects the first non-blank entry among the first three. Example: "0,16,16,8" gives a
        // blank, Verse 1, Verse 2, Bridge and selects position 1.
        if (!sp_songpart.getItemAtPosition(0).equals("")) {
            sp_songpart.setSelection(0);
        } else if (!sp_songpart.getItemAtPosition(1).equals("")) {
            sp_songpart.setSelection(1);
        } else if (!sp_songpart.getItemAtPosition(2).equals("")) {
            sp_songpart.setSelection(2);
        }

        sp_songpart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // is_filled_songpart blocks this until fillSongpart has shown a part, so spinner
                // events during a page change do not save into the old arrays. Order matters:
                // saveSongpart stores the old text under songpart_position_last, fillSongpart
                // shows the new slot, then the last position catches up.
                if (songparts_array != null && is_filled_songpart) {
                    songpart_position = position;
                    stopPlayback();
                    saveSongpart();
                    fillSongpart();

                    songpart_position_last = position;
                    tv_songpart.scrollTo(0, 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Resolves the playback's download URL under Playbacks/folder/file, then streams it: a
     * progress dialog shows while prepareAsync runs, and onPrepared seeks to the part start minus
     * pre_buffer unless resuming, then starts. A failed lookup is only logged.
     */
    private void streamAudioFromFirebase() {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference pathReference = storage.getReference("Playbacks").child(playback_folder).child(playback_file);
        pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {

                final ProgressDialog dialog = new ProgressDialog(getContext());

                try {
                    dialog.setTitle(getString(R.string.loading_song));
                    dialog.setMessage(getString(R.string.please_wait));
                    dialog.show();

                    // reset returns the player to its idle state, so a new data source can be set
                    // whatever state it was in.
                    mp.reset();
                    String url = uri.toString();

                    mp.setDataSource(url);

                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            dialog.dismiss();
                            if (!is_paused) {
                                mediaPlayer.seekTo(Integer.valueOf(songparts_start_array[songpart_position]) - pre_buffer);
                            }
                            setOnCompletionListenerPlayback();
                            mediaPlayer.start();
                        }
                    });

                    mp.prepareAsync();

                } catch (IOException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i("TAG", e.getMessage());
            }
        });
    }

    /**
     * Sets a completion listener that stops the player and restores the play icon when the file
     * ends; exceptions are printed and swallowed.
     */
    public void setOnCompletionListenerPlayback() {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    stopPlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Reads the signed-in user's node from Users by key to load the two point counters, defaulting
     * to 100 calculated and 0 collected when missing. Only onChildAdded is handled, and addPoints
     * updates these local counts after each award.
     */
    public void findUser() {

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

        Query query = reference.orderByKey().equalTo(user_id);
        query.addChildEventListener(listener_5);
    }

    /**
     * Rebuilds the poem table: a title row with id id_emotion, an author row filled by findPoem,
     * and one clickable row per poem line with ids counting up from 0.
     */
    public void createAndFillPoemsTable() {


        id = 0;
        tbl_poems.removeAllViews();

        // Poem lines are split on "\n"; an empty line still gets a row but ignores taps.
        String[] poem_split = poem.split("\n");

        //rows
        TableRow tr_title = new TableRow(this.view.getContext());

        tv_poem_title = new TextView(this.view.getContext());
        tv_poem_title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv_poem_title.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica), Typeface.BOLD);
        tv_poem_title.setPadding(0, 0, 0, 0);
        tv_poem_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        tv_poem_title.setSingleLine();
        tv_poem_title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        tv_poem_title.setHint(R.string.emotion);

        tv_poem_title.setId(id_emotion);

        tv_poem_title.setText(poem_title);

        tr_title.setGravity(Gravity.CENTER);
        tr_title.addView(tv_poem_title);

        tbl_poems.addView(tr_title);

        TableRow tr_user_name = new TableRow(this.view.getContext());

        tv_poem_user_name = new TextView(this.view.getContext());
        tv_poem_user_name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv_poem_user_name.setPadding(0, 0, 0, 10);
        tv_poem_user_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv_poem_user_name.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));

        tr_user_name.setGravity(Gravity.CENTER);
        tr_user_name.addView(tv_poem_user_name);

        tbl_poems.addView(tr_user_name);

        for (int i = 0; i < poem_split.length; i++) {
            TableRow tr = new TableRow(this.view.getContext());

            TextView tv = new TextView(this.view.getContext());
            tv.setWidth(dpToPx(300));
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tv.setPadding(0, 0, 0, 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setSingleLine(false);
            tv.setClickable(true);
            tv.setId(id);

            tv.setText(poem_split[i]);
            tv.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));

            tr.addView(tv);

            // A tap appends the line plus "\n" to the shown part while its line count is below the
            // part's bar count, highlights the tapped line, saves the part and updates rows
            // remaining. An empty part splits into one element, the same count as a one-line part.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TextView tv = view.findViewById(v.getId());

                    if (!tv.getText().toString().isEmpty()) {
                        String[] songpart_array_temp = tv_songpart.getText().toString().split("\n");

                        if (songpart_array_temp.length < Integer.valueOf(songparts_bars_array[songpart_position])) {
                            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                            tv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

                            String songtext_song_text_temp = tv_songpart.getText().toString() + tv.getText().toString() + "\n";
                            tv_songpart.setText(songtext_song_text_temp);
                            // saveSongpart must run before setRowsRemaining, which counts lines
                            // from the array slot rather than from the view.
                            saveSongpart();
                            setRowsRemaining("not empty");
                        } else {
                            Toast.makeText(getContext(), sp_songpart.getSelectedItem() + " " + getString(R.string.songpart_completed), Toast.LENGTH_LONG).show();
                        }


                    }

                }
            });
            id++;

            tr.setGravity(Gravity.CENTER);
            tbl_poems.addView(tr);
        }

    }

    /**
     * Multiplies by screen density and truncates. Example: 300 dp at density 2.75 gives 825 px.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }


    /**
     * Clears the highlight that btnSaveSongtext puts on a too-short part; it acts only while
     * songpart_marked is set.
     */
    public void setOnTextChangeListenerSongpart() {
        tv_songpart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (songparts != null && songpart_marked && songparts.length() > min_songpart_length
                        || songparts == null && songpart_marked && tv_songpart.getText().length() < min_songpart_length) {
                    tv_songpart.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Clears the title highlight once the title has more than two characters, the length
     * btnSaveSongtext accepts.
     */
    public void setOnTextChangeListenerTitle() {
        et_songtext_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_songtext_title.getText().toString().length() > 2) {
                    et_songtext_title.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Counts the lines of every part, instrumental markers included, skipping null and "null"
     * slots, and turns the count into a percentage of bars_total, capped at 100. Example: 50 lines
     * over 48 bars gives 104, stored as 100. With bars_total 0 the previous value stays.
     */
    public void calculateCompletionState() {
        Integer sum = 0;

        for (int i = 0; i < songparts_array.length; i++) {
            if (songparts_array[i] != null && !songparts_array[i].equals("null")) {
                String[] songpart_array_temp = songparts_array[i].split("\n");
                sum = sum + songpart_array_temp.length;
            }
        }

        if (bars_total != 0) {
            // Percent of all bars covered by lines. Example: 12 lines over a total of 48 bars
            // gives 25. An empty ("null") slot counts no lines.
            completion_state_double = sum * 100d / bars_total;
            // intValue truncates: 13 lines over 48 bars is 27.08, stored as 27.
            completion_state = completion_state_double.intValue();
        }

        if (completion_state > 100) {
            completion_state = 100;
        }
    }


    /**
     * Queries Scripts for key_script; when the script arrives it starts findPlayback and findPoem
     * for its playback key and first poem, and copies language, playback title, team, participants
     * and category.
     */
    public void findScript() {
        reference = myDatabase.getReference("Scripts");

        if (listener_4 != null) {
            reference.removeEventListener(listener_4);
        }

        listener_4 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Script script = dataSnapshot.getValue(Script.class);

                key_playback = script.getKey_playback();

                findPlayback();

                selected_poems = script.getSelected_poems();

                selected_poems_array = selected_poems.split(",");

                key_poem = selected_poems_array[0];

                findPoem();

                language_script = script.getLanguage();

                playback_title = script.getPlayback_title();
                team = script.getTeam();
                // A script without participants leaves the previous participant fields as they
                // are.
                if (script.getParticipants() != null) {
                    participants = script.getParticipants();
                    participants_count = script.getParticipants_count();
                }

                category = script.getCategory();
                setCategoryBackground(script.getCategory());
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

        Query query = reference.orderByKey().equalTo(key_script);

        query.addChildEventListener(listener_4);
    }


    /**
     * Categories 1 to 5 each set a background and tint both arrows; null or any other value leaves
     * them unchanged.
     */
    public void setCategoryBackground(Integer category) {

        if (category != null) {
            if (category == 1) {
                cl_songtext_input.setBackgroundResource(R.drawable.bg_1_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLove), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLove), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (category == 2) {
                cl_songtext_input.setBackgroundResource(R.drawable.bg_2_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLiberty), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLiberty), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (category == 3) {
                cl_songtext_input.setBackgroundResource(R.drawable.bg_3_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowNature), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowNature), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (category == 4) {
                cl_songtext_input.setBackgroundResource(R.drawable.bg_4_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowHope), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowHope), android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (category == 5) {
                cl_songtext_input.setBackgroundResource(R.drawable.bg_5_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowFaith), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowFaith), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Queries Playbacks for key_playback; on arrival it splits bar counts and start times, stores
     * file, folder and tempo, adds to bars_total, creates an empty part array for a new songtext
     * and builds the spinner. For an existing songtext findSongtext runs last, because it needs
     * the spinner and the bar counts.
     */
    public void findPlayback() {
        reference = myDatabase.getReference("Playbacks");

        if (listener_3 != null) {
            reference.removeEventListener(listener_3);
        }

        listener_3 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Playback playback = dataSnapshot.getValue(Playback.class);

                songparts_bars = playback.getSongparts_bars();
                songparts_bars_array = songparts_bars.split(",");

                songparts_start = playback.getSongparts_start();
                songparts_start_array = songparts_start.split(",");

                playback_folder = playback.getFolder();
                playback_file = playback.getFile();

                bpm = playback.getBpm();
                bpb = playback.getBpb();

                for (int i = 0; i < songparts_bars_array.length; i++) {
                    bars_total = bars_total + Integer.valueOf(songparts_bars_array[i]);
                }

                if (key_songtext == null) {
                    // A new array holds nulls, which fillSongpart shows as empty parts with the
                    // bar-count hint.
                    songparts_array = new String[songparts_bars_array.length];
                    fillSongpart();
                }

                tv_songpart.setHint(getString(R.string.hint_songpart_input) + songparts_bars_array[songpart_position]);
                createSpinnerSongpart();

                if (key_songtext != null) {
                    findSongtext();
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

        Query query = reference.orderByKey().equalTo(key_playback);
        query.addChildEventListener(listener_3);
    }

    /**
     * False until fillSongpart has shown a part; setupSongtextInputFragment clears it when paging
     * songtexts, which pauses the spinner listener.
     */
    boolean is_filled_songpart;

    /**
     * Queries Poems for key_poem and rebuilds the table; the author is set after
     * createAndFillPoemsTable because that call creates tv_poem_user_name.
     */
    public void findPoem() {
        reference = myDatabase.getReference("Poems");

        if (listener_2 != null) {
            reference.removeEventListener(listener_2);
        }

        listener_2 = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Poem poem_temp = dataSnapshot.getValue(Poem.class);
                poem_title = poem_temp.getTitle();
                poem = poem_temp.getPoem();

                createAndFillPoemsTable();

                tv_poem_user_name.setText(poem_temp.getUser_name());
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

        Query query = reference.orderByKey().equalTo(key_poem);
        query.addChildEventListener(listener_2);
    }

    /**
     * Attaches to the songtext node. onChildAdded loads title, authors, parts split on "§",
     * completion, sharing state, owner and editors, registers this user as online while
     * unfinished, picks the button icon and shows the current part. onChildChanged merges later
     * writes from any editor.
     */
    public void findSongtext() {

        reference = myDatabase.getReference("Songtexts");

        if (listener != null) {
            reference.removeEventListener(listener);
        }

        listener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Songtext songtext = dataSnapshot.getValue(Songtext.class);

                songtext_title = songtext.getTitle();
                user_name_songtext = songtext.getUser_name();
                user_name_script = songtext.getUser_name_script();
                songparts = songtext.getSongparts();
                songparts_array = songparts.split("§");
                completion_state = songtext.getCompletion_state();
                sharing_state_songtext = songtext.getSharing_state();
                user_id_songtext = songtext.getUser_id();
                editors = songtext.getEditors();
                editors_count = songtext.getEditors_count();

                //changes online status
                if (songtext.getCompletion_state() < 100) {

                    editors_current = songtext.getEditors_current();
                    editors_current_count = songtext.getEditors_current_count();

                    // A songtext without online editors is treated as an empty list with count 0.
                    if (editors_current == null) {
                        editors_current = "";
                        editors_current_count = 0;
                    }

                    editors_current_db = editors_current;
                    editors_current_db_array = editors_current_db.split(", ");
                    editors_current_count_db = editors_current_count;

                    addToEditorsCurrent();

                    setTextViewEditorsCurrent();
                }

                // Captured once per page, so saveSongpart can tell a new rise to 100 from a
                // songtext that was already complete.
                if (first_time) {
                    completion_state_before = completion_state;
                }

                // The owner gets settings, others get share while unfinished and view once
                // complete, matching the save button's click handler.
                if (user_id_songtext.equals(user_id)) {
                    ib_save_songtext_or_settings.setImageResource(R.drawable.ic_settings);
                    ib_save_songtext_or_settings.setVisibility(View.VISIBLE);
                } else if (completion_state < 100) {
                    ib_save_songtext_or_settings.setImageResource(R.drawable.ic_menu_share);
                    ib_save_songtext_or_settings.setVisibility(View.VISIBLE);
                } else {
                    ib_save_songtext_or_settings.setImageResource(R.drawable.ic_eye);
                    ib_save_songtext_or_settings.setVisibility(View.VISIBLE);
                }

                // Takes the spinner's current position so a reload keeps the part the user is
                // looking at; saveSongpart writes the shown part back to the same slot.
                if (songparts != null) {
                    songpart_position = sp_songpart.getSelectedItemPosition();
                    songpart_position_last = songpart_position;
                    fillSongpart();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

                Songtext songtext = dataSnapshot.getValue(Songtext.class);

                editors_current = songtext.getEditors_current();
                editors_current_count = songtext.getEditors_current_count();

                if (editors_current == null) {
                    editors_current = "";
                    editors_current_count = 0;
                }

                if (songtext.getCompletion_state() < 100) {
                    // Redraws the online list only when it differs from what the view shows.
                    if (!editors_current.equals(editors_current_tv)) {
                        editors_current_db = editors_current;
                        editors_current_db_array = editors_current_db.split(", ");
                        editors_current_count_db = editors_current_count;
                        setTextViewEditorsCurrent();
                    }
                }

                String songparts_temp = songtext.getSongparts();
                songparts_array_temp = songparts_temp.split("§");

                // Compares only the part on screen: different text means another write changed it,
                // so all parts and editors are reloaded and shown. Equal text is taken as this
                // user's own write coming back, which earns 5 points and, from the second such
                // echo on a page, adds the user to editors once.
                if (!songparts_array_temp[songpart_position].equals(tv_songpart.getText().toString())) {
                    editors = songtext.getEditors();
                    editors_count = songtext.getEditors_count();
                    songparts = songtext.getSongparts();
                    songparts_array = songparts_temp.split("§");
                    external_data_change = true;
                    fillSongpart();
                } else {
                    if (points_collected != null) {
                        addPoints(5, "text_input");
                    }
                    if (!editors_added && !first_change_songtext) {
                        addToEditors();
                        editors_added = true;
                    }
                    first_change_songtext = false;
                }

                external_data_change_online_status = true;

                songtext_last = songtext.getSongtext();
                editors_current_tv = editors_current;
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        Query query = reference.orderByKey().equalTo(key_songtext);
        query.addChildEventListener(listener);
    }

    /**
     * Adds the user's id to the songtext's editors once: needs a usable name, a songtext key and
     * an editors string not containing this id. Writes both fields, sends an "edit" notification
     * when shared, and grants 20 points.
     */
    public void addToEditors() {
        if (user_name != null && user_name.length() > 1) {
            if (key_songtext != null) {
                if (editors != null && !editors.contains(user_id)) {
                    Map<String, Object> map = new HashMap();
                    editors = editors + "," + user_id;
                    editors_count++;

                    map.put("editors", editors);
                    map.put("editors_count", editors_count);

                    reference = myDatabase.getReference("Songtexts");
                    reference.child(key_songtext).updateChildren(map);

                    sendNotificationToDatabase("edit");

                    hideSoftKeyboard();
                    addPoints(20, "editors");
                }
            }
        }
    }

    /**
     * Scratch array reused by the presence methods when splitting editors_current.
     */
    String editors_current_array[];

    /**
     * Adds this user's name to the online list and writes it, unless the name is already in it or
     * the result matches the list last read from the database. Example: database "Ann", user Bob
     * gives "Ann, Bob" with count 2, which differs and is written; a list under two characters
     * starts over with only this name.
     */
    public void addToEditorsCurrent() {
        if (user_name != null && user_name.length() > 1) {
            if (editors_current == null || !editors_current.contains(user_name)) {

                Map<String, Object> map = new HashMap();

                if (editors_current == null || editors_current.length() < 2) {
                    editors_current = user_name;
                    editors_current_count = 1;
                } else {
                    editors_current = editors_current + ", " + user_name;

                    editors_current_array = editors_current.split(", ");
                    editors_current_count = editors_current_array.length;
                }

                if (editors_current != null && (editors_current_tv != null)) {
                    editors_current_array = editors_current.split(", ");
                    editors_current_tv_array = editors_current_tv.split(", ");
                }

                boolean is_same = false;

                // is_same needs both lists longer than two characters, the same number of names,
                // and every database name found in the new string.
                if (editors_current != null && (editors_current_db != null) && editors_current.length() > 2 && editors_current_db.length() > 2) {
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
                Log.i("editoooor ", "editors addto edit 3 " + is_same);

                if (!is_same && key_songtext != null) {

                    map.put("editors_current", editors_current);
                    map.put("editors_current_count", editors_current_count);

                    reference = myDatabase.getReference("Songtexts");
                    reference.child(key_songtext).updateChildren(map);
                }
            }
        }
    }


    /**
     * Takes this user's name out of the online list and writes it, but only while the shown list
     * contains the name. Example: "Ann, Bob" without Bob gives "Ann" and 1; removing the only name
     * gives "" and 0.
     */
    public void removeFromEditorsCurrent() {
        if (user_name != null && user_name.length() > 1) {
            if (editors_current_tv != null && editors_current_tv.contains(user_name)) {
                Map<String, Object> map = new HashMap();

                editors_current_array = editors_current.split(", ");
                List<String> list = new ArrayList<>(Arrays.asList(editors_current_array));
                // remove(Object) drops the first entry equal to the name.
                list.remove(user_name);
                editors_current_array = list.toArray(new String[0]);

                if (editors_current_array.length == 0) {
                    editors_current = "";
                    editors_current_count = 0;
                } else {
                    editors_current = editors_current_array[0];
                    editors_current_count = editors_current_array.length;

                    for (int i = 1; i < editors_current_array.length; i++) {
                        editors_current = editors_current + ", " + editors_current_array[i];
                    }
                }
                external_data_change_online_status = false;

                map.put("editors_current", editors_current);
                map.put("editors_current_count", editors_current_count);

                reference = myDatabase.getReference("Songtexts");
                reference.child(key_songtext).updateChildren(map);

            }
        }
    }

    /**
     * Shows "count online: names" when the list has more than two characters and differs from what
     * is shown, then records it as shown; a shorter list hides the view. The count shown comes
     * from editors_current_count.
     */
    public void setTextViewEditorsCurrent() {

        boolean is_same = false;

        if (editors_current != null && (editors_current_tv != null)) {
            editors_current_array = editors_current.split(", ");
            editors_current_tv_array = editors_current_tv.split(", ");

            if (editors_current_array.length == editors_current_tv_array.length) {
                is_same = true;
                for (int i = 0; i < editors_current_array.length; i++) {
                    if (!editors_current.contains(editors_current_tv_array[i])) {
                        is_same = false;
                    }
                }
            }
        }

        if (editors_current != null && editors_current.length() > 2) {
            String editors_online_tv_temp = editors_current_count + " " + getString(R.string.online) + ": " + editors_current;

            if (!is_same) {
                tv_current_editors.setText(editors_online_tv_temp);
                tv_current_editors.setVisibility(View.VISIBLE);

                editors_current_tv = editors_current;
                editors_current_tv_array = editors_current_tv.split(", ");

                editors_current_count_tv = editors_current_tv_array.length;
            }

        } else {
            tv_current_editors.setVisibility(View.INVISIBLE);
        }
        editors_current_count_tv = editors_current_count;


    }


    public void addToParticipants() {
        // Appends this user's id to the script's participants, writes both fields under the script
        // and grants 30 points; sendSongtextToDatabase calls it when a competition songtext is
        // created.
        Map<String, Object> map = new HashMap();

        // participants holds the script's participants once findScript has loaded them; the
        // first participant starts a new list containing only this user.
        if (participants == null || participants.isEmpty()) {
            participants = user_id;
            participants_count = 1;
        } else {
            participants = participants + "," + user_id;
            participants_count++;
        }

        map.put("participants", participants);
        map.put("participants_count", participants_count);

        reference = myDatabase.getReference("Scripts");
        reference.child(key_script).updateChildren(map);

        hideSoftKeyboard();
        addPoints(30, "participants");
    }

    public void fillSongpart() {
        // Shows the slot at songpart_position: null, "null" or empty shows the bar-count hint and
        // the full rows remaining, otherwise the text. It ends by setting is_filled_songpart,
        // which enables the spinner listener.
        external_data_change = true;
        // Title and author only apply to an existing songtext. Title editing stays possible only
        // for the account named "EvdaLio".
        if (key_songtext != null) {

            et_songtext_title.setText(songtext_title);

            if (user_name != null && !user_name.equals("EvdaLio")) {
                et_songtext_title.setFocusable(false);
            }

            tv_user_name_songtext.setText(user_name_songtext);

            if (user_name_songtext.toLowerCase().equals("evdalio")) {
                tv_user_name_songtext.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));
                tv_user_name_songtext.setTypeface(null, Typeface.BOLD);
            } else {
                tv_user_name_songtext.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin));
                tv_user_name_songtext.setTypeface(null, Typeface.BOLD);
            }

        }

        if (songparts_array[songpart_position] == null || songparts_array[songpart_position].equals("null") || songparts_array[songpart_position].isEmpty()) {
            tv_songpart.setText("");

            if (songparts_bars_array != null) {
                tv_songpart.setHint(getString(R.string.hint_songpart_input) + " " + songparts_bars_array[songpart_position]);
                setRowsRemaining("empty");
            }
        } else {
            tv_songpart.setText(songparts_array[songpart_position]);
            setRowsRemaining("not empty");
        }
        is_filled_songpart = true;
    }

    private void setRowsRemaining(String songpart_state) { //empty, not empty
        int rows_remaining = 0;

        if (songpart_state.equals("not empty")) {
            // Bar count minus line count. Example: 3 lines in an 8-bar part gives 5, and 8 lines
            // gives 0.
            rows_remaining = Integer.valueOf(songparts_bars_array[songpart_position]) - songparts_array[songpart_position].split("\n").length;
        } else {
            // An empty part shows the full bar count.
            rows_remaining = Integer.valueOf(songparts_bars_array[songpart_position]);
        }

        tv_rows_remaining.setText(String.valueOf(rows_remaining));

        // With no rows left the counter and the part text turn to the highlight colour in bold;
        // otherwise they return to the normal colours.
        if (rows_remaining == 0) {
            tv_rows_remaining.setTextColor(ContextCompat.getColor(getContext(), R.color.colorFloatingButton));
            tv_songpart.setTextColor(ContextCompat.getColor(getContext(), R.color.colorFloatingButton));

            tv_songpart.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin), Typeface.BOLD);
        } else {
            tv_rows_remaining.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

            tv_songpart.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreyText));
            tv_songpart.setTypeface(ResourcesCompat.getFont(getContext(), R.font.cabin), Typeface.NORMAL);
        }
    }

    /**
     * Prepares the fragment for the page at page_count before findScript reloads it: resets the
     * per-page flags, scroll, poem choice, bar total, part positions and playback, and selects the
     * new keys.
     */
    public void setupSongtextInputFragment() {

        first_time = true;
        first_alert = true;
        first_change_songtext = true;

        sv_songtext_input.setScrollY(0);
        editors_added = false;
        rb_poem_1.setChecked(true);

        bars_total = 0;
        // The next page's playback may have fewer parts; its spinner starts again at the first.
        songpart_position = songpart_position_last = 0;

        stopPlayback();
        ib_play_or_pause.setImageResource(R.drawable.ic_play);

        if (key_songtext != null) {
            is_filled_songpart = false;
            // Presence is removed while key_songtext still names the old songtext; the keys change
            // just below.
            removeFromEditorsCurrent();
            songtext_snapshot.clear();
            songtext_snapshot_position = -1;
            external_data_change = true;
            key_script = keylist_script.get(page_count);
            key_songtext = keylist_songtext_or_script.get(page_count);
        } else {
            key_script = keylist_songtext_or_script.get(page_count);
        }

        // Clearing all three list copies makes the next songtext's presence checks start from
        // nothing.
        editors_current = "";
        editors_current_db = "";
        editors_current_tv = "";

        editors_current_array = new String[0];
        editors_current_db_array = new String[0];
        editors_current_tv_array = new String[0];
    }


    /**
     * Checks in order: usable name, a title of at least three characters, and long enough part
     * text; a failed check highlights the field in the category colour with a toast. On success it
     * saves the part, creates the songtext if new, and opens settings for the owner or the output
     * screen for others.
     */
    public void btnSaveSongtext() {
        if (user_name == null || user_name.length() < 2) {
            showSignOutDialog();
        } else if (et_songtext_title.getText().toString().length() < 3) {
            et_songtext_title.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
            Toast.makeText(getContext(), R.string.missing_songtext_title, Toast.LENGTH_LONG).show();
            // The watcher clears the title highlight once the title is long enough.
            setOnTextChangeListenerTitle();
        } else {
            et_songtext_title.setBackgroundColor(Color.TRANSPARENT);

            // Uses the joined songparts string once one exists, "§" separators and "null"
            // placeholders included, else the shown part. Example: four empty parts join to
            // "null§null§null§null", 19 characters.
            if (songparts != null && songparts.length() < min_songpart_length
                    || (songparts == null && tv_songpart.getText().length() < min_songpart_length)) {
                tv_songpart.setBackgroundColor(ContextCompat.getColor(getContext(), CommonFunctions.getColorMarkedField(category)));
                Toast.makeText(getContext(), R.string.enter_beginning_of_songtext, Toast.LENGTH_LONG).show();
                songpart_marked = true;
            } else {
                tv_songpart.setBackgroundColor(Color.TRANSPARENT);
                saveSongpart();
                if (key_songtext == null) {
                    sendSongtextToDatabase();
                }
                if (user_id_songtext != null && !user_id_songtext.equals(user_id)) {
                    startSongtextOutputFragment();
                } else {
                    startSongtextSettingsFragment();
                }
                Toast.makeText(getContext(), R.string.songtext_saved, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes the shown text into the slot at songpart_position_last, "null" when empty, rejoins
     * all parts with "§", recomputes completion, shows the completion alert on a new rise to 100,
     * and pushes existing songtexts to the database. Example: "a\n", "null", "b\n" join to
     * "a\n§null§b\n".
     */
    public void saveSongpart() {
        keywords = "";
        unused_keywords = used_keywords = 0;
        // The title is normalised on every part save, so the stored title follows the field.
        songtext_title = CommonFunctions.toTitleStyle(et_songtext_title.getText().toString());

        if (!tv_songpart.getText().toString().isEmpty()) {
            songparts_array[songpart_position_last] = tv_songpart.getText().toString();
        } else {
            songparts_array[songpart_position_last] = "null";
        }

        songparts = songparts_array[0];

        for (int i = 1; i < songparts_array.length; i++) {
            songparts = songparts + "§" + songparts_array[i];
        }

        if (key_songtext != null) {
            songtext_snapshot_position++;
            songtext_snapshot.add(songtext);
        }
        calculateCompletionState();



        // No alert on the first save of a page, since first_time is still true then;
        // completion_state_before is null for a new songtext, so any rise to 100 counts there.
        if (completion_state == 100 && !(completion_state_before == completion_state)) {
            if (first_alert && !first_time) {
                hideSoftKeyboard();
                showAlertDialog();

                if (sharing_state_songtext != null && sharing_state_songtext == 1000) {
                    sendNotificationToDatabase("complete");
                }

                first_alert = false;
            }

        }


        // New songtexts are created only from btnSaveSongtext; existing ones are updated on every
        // part save.
        if (key_songtext != null && user_name != null && user_name.length() > 1) {
            sendSongtextToDatabase();
        }

        first_time = false;

    }

    /**
     * Confirms completion with a message chosen by mode; OK grants 20 points.
     */
    public void showAlertDialog() {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);

        if (mode != null && mode.equals("competition")) {
            builder.setMessage(R.string.question_confirm_completion_competition);
        } else {
            builder.setMessage(R.string.question_confirm_completion_song);
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                addPoints(20, "completed");

            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Rejoins the parts, then either creates the songtext, at most once per fragment because of
     * first_click, or updates title, parts and completion on the existing node.
     */
    public void sendSongtextToDatabase() {

        songparts = songparts_array[0];
        for (int i = 1; i < songparts_array.length; i++) {
            songparts = songparts + "§" + songparts_array[i];
        }

        // A missing key or an unusable name both take the create path.
        if (key_songtext == null || user_name == null || user_name.length() < 2) {

            if (first_click) {
                first_click = false;
                MySongtext = new Songtext();
                MySongtext.setUser_id(user_id);
                MySongtext.setUser_name(user_name);
                MySongtext.setUser_name_script(user_name_script);
                // The team is the script's team followed by this user's name.
                MySongtext.setTeam(team + ", " + user_name);
                MySongtext.setKey_script(key_script);
                MySongtext.setCategory(category);
                MySongtext.setCompletion_state(completion_state);
                // Created unshared (-999), with the creator as the only sharing partner, editor
                // and rater, each count starting at 0.
                MySongtext.setSharing_state(-999);
                MySongtext.setSharing_partners(user_id);
                MySongtext.setSharing_partners_count(0);
                MySongtext.setEditors(user_id);
                MySongtext.setEditors_count(0);
                MySongtext.setLanguage(language_script);
                MySongtext.setRaters(user_id);
                MySongtext.setRaters_count(0);
                MySongtext.setDate(CommonFunctions.getCurrentDate());
                MySongtext.setTitle(songtext_title);
                MySongtext.setPlayback_title(playback_title);
                MySongtext.setSongparts(songparts);

                // mode is not null here; onCreate copies it from the arguments, "" when missing.
                if (mode.startsWith("competition")) {
                    MySongtext.setHide_user_name(true);
                } else {
                    is_new_songtext = true;
                }

                reference = myDatabase.getReference("Songtexts");
                // push generates a new unique child key; it becomes key_songtext, so later saves
                // take the update path.
                key_songtext = reference.push().getKey();
                MySongtext.setKey(key_songtext);
                reference.child(key_songtext).setValue(MySongtext);

                if (mode.startsWith("competition")) {
                    addToParticipants();
                }

                // Creation credits points_calculated rather than points_collected; see addPoints.
                addPoints(50, "songtext_created");
            }
        } else {
            is_new_songtext = false;
            external_data_change_online_status = false;
            reference = myDatabase.getReference("Songtexts");
            DatabaseReference songtext_reference = reference.child(key_songtext);
            Map<String, Object> map = new HashMap();


            map.put("title", songtext_title);
            map.put("songparts", songparts);
            map.put("completion_state", completion_state);
            songtext_reference.updateChildren(map);
        }
    }

    /**
     * Writes a notification under Notifications only for a songtext shared with state 1000. "edit"
     * and "complete" address the songtext's owner, with priority 3 and 2 and their own messages.
     */
    private void sendNotificationToDatabase(String action) {
        if (sharing_state_songtext == 1000) {
            MyNotification = new Notification();
            MyNotification.setUser_id(user_id);
            MyNotification.setUser_name(user_name);
            MyNotification.setAction(action);
            MyNotification.setObject("songtext");
            MyNotification.setKey_object(key_songtext);
            MyNotification.setObject_2("script");
            MyNotification.setKey_object_2(key_script);
            MyNotification.setTitle(songtext_title);
            MyNotification.setLanguage(language_script);
            MyNotification.setDate(CommonFunctions.getCurrentDate());

            if (action.equals("edit") || action.equals("complete")) {
                MyNotification.setUser_id_object(user_id_songtext);
                MyNotification.setUser_name_object(user_name_songtext);
            }
            if (action.equals("edit")) {
                MyNotification.setPriority(3);
                MyNotification.setMessage(getString(R.string.songtext) + " \"" + songtext_title + "\" " + getString(R.string.edited));
            } else if (action.equals("complete")) {
                MyNotification.setPriority(2);
                MyNotification.setMessage(getString(R.string.songtext) + " \"" + songtext_title + "\" " + getString(R.string.completed));
            }

            reference = myDatabase.getReference("Notifications");
            key_notification = reference.push().getKey();
            MyNotification.setKey(key_notification);
            reference.child(key_notification).setValue(MyNotification);
        }
    }

    /**
     * Passed on unchanged to the settings screen.
     */
    String keylist_songtext_string_backup;
    Integer list_position_backup;

    /**
     * Builds a plain-text share message from the completed or unfinished intro, the title, the
     * credit, the part shown on screen and the community link, and hands it to ACTION_SEND. The
     * points for sharing follow in onResume.
     */
    private void shareSongtext() {

        String user_name_remix = user_name_songtext;

        // The credit names both the script's and the songtext's author, joined with " & ", when
        // they differ.
        if (!(user_name_script == null) && !user_name_script.equals(user_name_songtext)) {
            user_name_remix = user_name_script + " & " + user_name_songtext;
        }

        String share_completed = getString(R.string.share_message_songtext_complete);
        String share_incompleted = getString(R.string.share_message_songtext_incomplete);

        String share_message = "";

        if (completion_state == 100) {
            share_message = share_completed;
        } else {
            share_message = share_incompleted;
        }

        share_message = share_message + "\n\n" +
                "~~~~~~~~~~~~~~~~~~~~" + "\n\n" +
                "" + songtext_title + "" + "\n" +
                "(" + user_name_remix + ")" + "\n\n" +
                "" + tv_songpart.getText().toString() + "" + "\n\n" +
                "~~~~~~~~~~~~~~~~~~~~" + "\n\n" +
                "" + getString(R.string.community_of_poetry) + "" + "\n" +
                "" + getString(R.string.url_give_me_five) + "";


        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, share_message);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);

        addPoints_share = true;
    }

    /**
     * Opens the settings screen in the main container with sharing state -999 and the new-songtext
     * flag, adding the change to the back stack so Back returns here.
     */
    public void startSongtextSettingsFragment() {

        reference = myDatabase.getReference("Users");

        Bundle bundle = new Bundle();
        bundle.putString("key_script", key_script);
        bundle.putString("key_songtext", key_songtext);
        bundle.putInt("sharing_state_selected", -999);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        bundle.putBoolean("is_new_songtext", is_new_songtext);
        bundle.putString("keylist_songtext_backup", keylist_songtext_string_backup);
        bundle.putInt("list_position_backup", list_position_backup);

        Fragment songtext_setting_fragment = new SongtextSettingsFragment();
        songtext_setting_fragment.setArguments(bundle);

        FragmentManager ft = getFragmentManager();
        ft.beginTransaction().replace(R.id.fl_main_content, songtext_setting_fragment).addToBackStack(null).commit();
    }

    /**
     * Stops listening to the user node and opens the output screen for this one songtext: the key
     * list holds only its key, at position 0.
     */
    public void startSongtextOutputFragment() {
        reference = myDatabase.getReference("Users");
        reference.removeEventListener(listener_5);

        Bundle bundle = new Bundle();
        bundle.putString("key_songtext", key_songtext);
        bundle.putString("keylist_songtext", key_songtext);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        bundle.putInt("list_position", 0);

        Fragment songtext_output_fragment = new SongtextOutputFragment();
        songtext_output_fragment.setArguments(bundle);

        FragmentManager ft = getFragmentManager();
        ft.beginTransaction().replace(R.id.fl_main_content, songtext_output_fragment).addToBackStack(null).commit();
    }

    /**
     * Allows all sensor orientations when this fragment becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    /**
     * Finds the script node by key_script, removes it and shows a toast; the listener is created
     * inline rather than kept in a field.
     */
    public void deleteScript() {
        reference = myDatabase.getReference("Scripts");
        Query query = reference.orderByKey().equalTo(key_script);
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Script script = dataSnapshot.getValue(Script.class);
                dataSnapshot.getRef().removeValue();
                Toast.makeText(getContext(), R.string.poem_deleted, Toast.LENGTH_LONG).show();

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
     * Offers to join: Join signs the current user out through FirebaseAuth, and Not yet only
     * closes the dialog.
     */
    public void showSignOutDialog() {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);

        builder.setMessage(R.string.alert_question_join);

        builder.setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAuth.signOut();
            }
        });

        builder.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds points to the user's node for named users: "songtext_created" goes to points_calculated
     * and every other reason to points_collected, each only once findUser has loaded it. Example:
     * 40 collected plus 20 writes 60. Every reason but "text_input" shows a snackbar.
     */
    public void addPoints(Integer points, String reason) {
        if (user_name != null && user_name.length() > 1) {
            reference = myDatabase.getReference("Users");
            DatabaseReference user_reference = reference.child(user_id);

            Map<String, Object> map = new HashMap();

            if (reason.equals("songtext_created")) {
                if (points_calculated != null) {
                    points_calculated = points_calculated + points;
                    map.put("points_calculated", points_calculated);
                }
            } else {
                if (points_collected != null) {
                    points_collected = points_collected + points;
                    map.put("points_collected", points_collected);
                }
            }

            user_reference.updateChildren(map);

            if (!reason.equals("text_input")) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), points + " " + getString(R.string.points) + " " + getString(R.string.received), Snackbar.LENGTH_LONG).show();
            }


        }
    }

    @Override
    public void onStart() {
        Log.i("statuschange ", "start ");
        super.onStart();
    }

    @Override
    public void onResume() {
        // Returns to the play icon, registers this user as online again for a songtext, and
        // re-attaches the songtext listener that onPause removed when the pause was not a removal.
        super.onResume();

        ib_play_or_pause.setImageResource(R.drawable.ic_play);

        if (key_songtext != null) {
            addToEditorsCurrent();
            setTextViewEditorsCurrent();
            if (was_paused) {
                findSongtext();
            }
        }

        if (addPoints_share) {
            addPoints(30, "share_songtext");
            addPoints_share = false;
        }

    }

    @Override
    public void onPause() {
        // Playback stops whenever the fragment leaves the foreground.
        stopPlayback();

        if (key_songtext != null) {
            removeFromEditorsCurrent();
        }
        // The removal is not heard back once the listeners go, so onResume writes this user again.
        editors_current_db = "";
        // Only a pause that does not remove the fragment marks the songtext for a new query in
        // onResume.
        was_paused = !isRemoving();

        // Removes the listeners from the nodes they were added to; reference may point at any
        // node used last.
        if (listener_4 != null) {
            myDatabase.getReference("Scripts").removeEventListener(listener_4);
        }

        if (listener != null) {
            myDatabase.getReference("Songtexts").removeEventListener(listener);
        }

        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {


        // Presence is written again as the fragment detaches; removeFromEditorsCurrent acts only
        // while the shown list contains this user.
        if (key_songtext != null) {
            removeFromEditorsCurrent();
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the part-end poll and drops the poem and playback listeners, whose callbacks build
        // views.
        handler.removeCallbacksAndMessages(null);
        if (listener_2 != null) myDatabase.getReference("Poems").removeEventListener(listener_2);
        if (listener_3 != null) myDatabase.getReference("Playbacks").removeEventListener(listener_3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the auth and user listeners and the player; mp cannot be used after release.
        mAuth.removeAuthStateListener(mAuthListener);
        if (listener_5 != null) myDatabase.getReference("Users").removeEventListener(listener_5);
        mp.release();
    }
}
