/*
 * Shows one song text from the Firebase Realtime Database beside a playback track streamed from
 * Firebase Storage, with a karaoke copy of the lyrics that scrolls in step with the audio. Loading
 * is a chain of listeners: findSongtext reads the song text, findScript reads its script,
 * findPlayback reads the playback, and fillSongtextOutput builds the displayed text. Each step
 * relies on fields the step before it set. The arrows page through keylist_songtext by page_count
 * and rerun the chain. One MediaPlayer is shared by play/pause, stop, the seekbar and a repeating
 * Handler tick. Sharing, recording requests and points are written back to the database.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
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
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SongtextOutputFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SongtextOutputFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Shared by every lookup and write method, each of which points it at its own top-level path
     * first, so it only holds whichever path was set last.
     */
    DatabaseReference reference;
    FirebaseDatabase myDatabase;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * user_id comes from the auth listener and from the "user_id" argument. findUser later
     * overwrites user_name with the name stored under Users, and the record and points checks rely
     * on that stored name.
     */
    String user_id, user_name, user_email;

    /**
     * key_songtext, key_script and key_playback are the links of the loading chain: each is read
     * from the previous record and used as the equalTo key of the next query.
     */
    String key_playback, key_songtext, key_script, keylist_songtext_string, user_name_songtext, user_id_songtext, smule_link,
            user_name_script, user_name_script_from_songtext, creator;
    /**
     * keylist_songtext is the ordered list the arrows page through, indexed by page_count;
     * list_key_songtext_viewed gets each key the first time it is shown.
     */
    ArrayList<String> keylist_songtext, list_key_songtext_viewed;
    /**
     * scroll_step is the number of pixels the karaoke view moves per Handler tick. It is set in
     * onPrepared from the text height and the vocal span.
     */
    Integer language_songtext, completion_state, scroll_step, points_collected;
    String song_structure, songtext, songparts, songtext_title;
    /**
     * song_structure_array holds the section codes of the playback (i, r, v, b, o).
     * songparts_array holds the lyric parts: the refrain at index 0, verses from index 1, and the
     * bridge at the last index.
     */
    String[] song_structure_array, songparts_array;
    /**
     * songtext_karaoke holds the same sections as songtext without "Verse n:" style headings.
     * songtext_share holds only lyric parts, with no intro or outro.
     */
    String songtext_karaoke, songtext_share;
    String playback_folder, playback_file;
    String mode;
    String songtext_corrected;
    String file_name;

    /**
     * is_paused decides whether play resumes in place or streams again. is_seeked is set when the
     * user drags while nothing plays, and it halts tick scrolling until playback restarts.
     * addPoints_share is consumed in onResume.
     */
    boolean is_private, is_script, is_paused, is_seeked, first_time_in_song, addPoints_share;

    MediaPlayer mp;
    FloatingActionButton btn_home;

    ImageButton ib_stop, ib_play_or_pause, ib_share_songtext, ib_rec, ib_correct_songtext,
             ib_edit_songtext;
    ImageView iv_left, iv_right;
    TextView tv_songtext, tv_songtext_karaoke, tv_songtext_title, tv_songtext_user_name, tv_playback_source;
    SeekBar sb_songtext_output;
    /**
     * time_step starts at 5000 ms and becomes 60000 / bpm once a playback loads. current_progress
     * is a seek target in ms, applied at the next start and then cleared.
     */
    Integer time_step = 5000, bpb, vocals_start, vocals_end, current_beat_position = 0, page_count, list_position,
            current_progress = 0;
    ScrollView sv_songtext_karaoke;
    Handler handler;
    /**
     * The Playbacks listener is kept in a field so findPlayback can detach the previous one before
     * querying a new key.
     */
    ChildEventListener listener;
    ConstraintLayout cl_songtext_output;
    View view;

    String selected_songtexts;
    String golden_feathers_songtext, golden_feather_givers;
    Integer golden_feathers_songtext_count;



    /**
     * Empty strings rather than null let the isEmpty and equals checks in correctSongtext and
     * shareSongtext run before any text has loaded. page_count 0 means the first key.
     */
    public SongtextOutputFragment() {

        first_time_in_song = true;
        mode = ""; songtext = ""; songtext_karaoke = ""; songtext_share = "";
        songtext_corrected = ""; page_count = 0; list_position = 0;
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SongtextOutputFragment.
     */
    public static SongtextOutputFragment newInstance(String param1, String param2) {
        // Stores the two values under ARG_PARAM1 and ARG_PARAM2. onCreate reads its arguments
        // under other keys such as "key_songtext".
        SongtextOutputFragment fragment = new SongtextOutputFragment();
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

        // Copies id, display name and email only when a user is signed in; a sign-out leaves the
        // old values in place. The listener is removed in onDestroy.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    user_id = user.getUid();
                    user_name = user.getDisplayName();
                    user_email = user.getEmail();
                }
            }
        };
        mAuth.addAuthStateListener(mAuthListener);

        // The default "" keeps mode non-null when the argument is absent. A missing list_position
        // reads as 0 and missing flags read as false.
        if (getArguments() != null) {
            key_songtext = getArguments().getString("key_songtext");
            keylist_songtext_string = getArguments().getString("keylist_songtext");
            user_id = getArguments().getString("user_id");
            mode = getArguments().getString("mode", "");
            list_position = getArguments().getInt("list_position");
            is_private = getArguments().getBoolean("is_private");
            is_script = getArguments().getBoolean("is_script");
            selected_songtexts = getArguments().getString("selected_songtexts");
        }
        // A comma-separated key list is split into the paging list. For example, "k1,k2,k3" with
        // list_position 1 starts on page 1, showing k2. The passed key_songtext is entered as
        // already viewed.
        if (keylist_songtext_string != null) {
            keylist_songtext = new ArrayList<String>(Arrays.asList(keylist_songtext_string.split(",")));
            page_count = list_position;

            list_key_songtext_viewed = new ArrayList<>();
            list_key_songtext_viewed.add(key_songtext);

        } else {
            // With no list, the one key becomes a one-item list. list_key_songtext_viewed stays
            // null, but setupSongtextOutputFragment is reachable only through the arrows. Left
            // needs page_count > 0 and right needs more than one key, so neither can fire here.
            keylist_songtext = new ArrayList<>();
            keylist_songtext.add(key_songtext);
            list_position = 0;
        }

        myDatabase = FirebaseDatabase.getInstance();

        // One player serves the whole fragment. stopPlayback resets it for reuse and onDestroy
        // releases it.
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_songtext_output, container, false);

        cl_songtext_output = view.findViewById(R.id.cl_songtext_output);

        tv_songtext_title = view.findViewById(R.id.tv_songtext_title);
        tv_songtext_user_name = view.findViewById(R.id.tv_songtext_user_name_songtext_output);
        tv_songtext = view.findViewById(R.id.tv_songtext);
        tv_songtext_karaoke = view.findViewById(R.id.tv_songtext_karaoke);
        sv_songtext_karaoke = view.findViewById(R.id.sv_songtext_karaoke);

        tv_playback_source = view.findViewById(R.id.tv_playback_source);

        ib_play_or_pause = view.findViewById(R.id.ib_play);
        ib_stop = view.findViewById(R.id.ib_stop);
        ib_rec = view.findViewById(R.id.ib_rec);

        // Underlines the playback title so it reads as a link; findPlayback sets its click to open
        // the source link.
        tv_playback_source.setPaintFlags(tv_playback_source.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sb_songtext_output = view.findViewById(R.id.sb_songtext_output);

        ib_correct_songtext = view.findViewById(R.id.ib_correct_songtext);
        ib_correct_songtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                correctSongtext();
            }
        });

        ib_share_songtext = view.findViewById(R.id.ib_share_songtext);
        ib_share_songtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSongtext();
            }
        });

        btn_home = view.findViewById(R.id.btn_home);
        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMainFragmentSong();
            }
        });

        // In script mode the home button shows an add icon. Its click still calls
        // startMainFragmentSong.
        if (is_script) { btn_home.setImageResource(R.drawable.ic_add); }

        ib_edit_songtext = view.findViewById(R.id.ib_edit_songtext);
        ib_edit_songtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In any mode beginning with "competition" the button does not open the editor. In
                // every other mode it opens SongtextInputFragment for the current song text.
                if (mode != null && mode.startsWith("competition")) {
                    list_key_songtext_viewed.size();
                    keylist_songtext.size();
                } else {
                    startSongtextInputFragment();
                }
            }
        });

        iv_left = view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one page and fixes the arrows. With 3 keys, going from page 2 to 1
                // makes page_count equal size - 2, so the right arrow shows again. Reaching page 0
                // hides the left arrow, and with exactly 2 keys it also shows the right arrow.
                if (page_count > 0) {

                    page_count = page_count - 1;

                    if (page_count == 0) {
                        iv_left.setVisibility(View.INVISIBLE);
                        if (keylist_songtext.size() == 2) {
                            iv_right.setVisibility(View.VISIBLE);
                        }
                    } else if (page_count == keylist_songtext.size() - 2) {
                        iv_right.setVisibility(View.VISIBLE);
                    }

                    // setupSongtextOutputFragment must run first: it stops audio and switches
                    // key_songtext to the key at the new page_count, which findSongtext then
                    // queries.
                    setupSongtextOutputFragment();
                    findSongtext();
                }
            }
        });

        iv_right = view.findViewById(R.id.iv_right);
        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward only while a later key exists. With 3 keys starting from page 0:
                // page 1 shows the left arrow, and page 2 (size - 1) hides the right one. With 2
                // keys, page 1 does both at once. At the last page a toast says there are no more.
                if (keylist_songtext.size() > 1) {
                    if (page_count < keylist_songtext.size() - 1) {

                        page_count = page_count + 1;
                        if (page_count == 1) {
                            iv_left.setVisibility(View.VISIBLE);
                            if (keylist_songtext.size() == 2) {
                                iv_right.setVisibility(View.INVISIBLE);
                            }
                        } else if (page_count == keylist_songtext.size() - 1) {
                            iv_right.setVisibility(View.INVISIBLE);
                        }

                        setupSongtextOutputFragment();
                        findSongtext();

                    } else {
                        Toast.makeText(getContext(), R.string.no_more_songtexts, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        ib_play_or_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three cases: playing pauses and remembers it; paused resumes the same
                // prepared stream; otherwise the audio is fetched and prepared from scratch.
                if (mp.isPlaying()) {
                    mp.pause();
                    ib_play_or_pause.setImageResource(R.drawable.ic_play);
                    is_paused = true;

                } else {
                    // Resuming reapplies the seekbar max and the completion listener, and keeps
                    // the screen on. A pending seek from a drag while paused is applied before
                    // start and then cleared, so it is not applied twice.
                    if (is_paused) {
                        final Activity activity = getActivity();
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        sb_songtext_output.setMax(mp.getDuration());
                        setOnCompletionListenerPlayback();

                        if (current_progress != 0) { mp.seekTo(current_progress); }
                        mp.start();
                        current_progress = 0;
                        is_seeked = false;

                    } else {
                        // Neither playing nor paused, meaning stopped or never started, so the
                        // audio is streamed. The pause icon is set at once, before onPrepared
                        // actually starts playback.
                        streamAudioFromFirebase();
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

        ib_rec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user_name that is null or one character long counts as not joined and offers
                // the join dialog. Otherwise: a null smule_link offers a request, a link starting
                // with "http" in any case offers recording, and any other value is request text
                // already stored, which is shown in a toast.
                if (user_name == null || user_name.length() <= 1) {
                    showSignOutDialog();
                } else {
                if (smule_link == null) {
                    showRequestRecordingDialog();
                } else if (smule_link.toLowerCase().startsWith("http")) {
                    showStartRecordingDialog();
                } else {
                    Toast.makeText(getContext(), getString(R.string.song_already_requested) + " " + smule_link, Toast.LENGTH_LONG).show();
                }}
            }
        });

        // Sets the starting arrows: a private text hides both. Otherwise left is hidden on page 0
        // and right on the last page. A single key is page 0 and also size - 1, so both are
        // hidden.
        if (page_count == 0 || is_private) { iv_left.setVisibility(View.INVISIBLE); }
        if ((keylist_songtext != null && page_count == keylist_songtext.size() - 1) || is_private) {
            iv_right.setVisibility(View.INVISIBLE);
        }

        // The tick reposts itself with time_step read at each repost, so it runs every 5000 ms
        // until a playback loads and on each beat afterwards. At 120 bpm that is 60000 / 120 = 500
        // ms.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only acts while audio plays and no paused drag is pending. Scrolling begins 1000
                // ms before vocals_start so the first lyric line is in view when singing starts.
                if (mp!=null && mp.isPlaying() && !is_seeked) {
                    if (mp.getCurrentPosition() >= vocals_start - 1000) {
                        if (first_time_in_song) {
                            first_time_in_song = false;
                        }
                        // Moves the karaoke text by scroll_step while it stays within the text
                        // height. Past that, it clamps to the ScrollView's own height.
                        if (sv_songtext_karaoke.getScrollY() + scroll_step <= tv_songtext_karaoke.getHeight()) {
                            sv_songtext_karaoke.setScrollY(sv_songtext_karaoke.getScrollY() + scroll_step);
                        } else {
                            sv_songtext_karaoke.setScrollY(sv_songtext_karaoke.getHeight());
                        }
                    }
                    // Counts ticks during playback; stopPlayback sets it back to 0.
                    current_beat_position++;

                    //Code for seekbar
                    int mCurrentPosition = mp.getCurrentPosition();
                    // The seekbar max is the duration in ms, so setting progress to the position
                    // in ms moves the thumb proportionally.
                    sb_songtext_output.setProgress(mCurrentPosition);
                }
                handler.postDelayed(this, time_step);
            }
        }, time_step);

        // Only user drags act. The player seeks, and the karaoke text is scrolled to the same
        // fraction of its height. For example, progress 60000 of max 180000 with a 3000 px text
        // scrolls to 1000 px. The position is also stored for the next start.
        sb_songtext_output.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mp != null) {
                    if (fromUser) {
                        mp.seekTo(progress);
                        Double progress_double = progress * 1.0;
                        Double max_double = sb_songtext_output.getMax() * 1.0;
                        Double scroll_to = progress_double / max_double * tv_songtext_karaoke.getHeight();
                        sv_songtext_karaoke.setScrollY(scroll_to.intValue());
                        current_progress = progress;
                        if (!mp.isPlaying()) { is_seeked = true; }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Starts the two independent lookups. findSongtext begins the chain that ends in
        // fillSongtextOutput.
        hideSoftKeyboard();
        findUser();
        findSongtext();
        return view;
    }

    /**
     * stop then reset puts the player back in its idle state, which streamAudioFromFirebase needs
     * before calling setDataSource again. It also drops the keep-screen-on flag and zeroes the
     * seekbar, scroll, tick count and pending seek. It is used by stop, completion, paging,
     * onPause and onStop.
     */
    private void stopPlayback() {
        mp.stop();
        mp.reset();
        is_paused = false;
        first_time_in_song = true;
        ib_play_or_pause.setImageResource(R.drawable.ic_play);
        final Activity activity = getActivity();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sb_songtext_output.setProgress(0);
        sv_songtext_karaoke.setScrollY(0);
        current_beat_position = 0;
        current_progress = 0;
        is_seeked = false;
    }

    /**
     * Hides the soft keyboard only when some view holds focus, using that view's window token.
     */
    public void hideSoftKeyboard() {
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Looks up the Songtexts child whose key equals key_songtext. Keys are unique, so onChildAdded
     * runs for at most one record. It copies the fields the later steps need, splits the parts on
     * "§", and only then calls findScript, because findScript reads key_script.
     */
    public void findSongtext() {
        reference = myDatabase.getReference("Songtexts");
        Query query = reference.orderByKey().equalTo(key_songtext);
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Songtext thisSongtext = dataSnapshot.getValue(Songtext.class);
                songtext_title = thisSongtext.getTitle();
                user_name_songtext = thisSongtext.getUser_name();
                user_id_songtext = thisSongtext.getUser_id();
                completion_state = thisSongtext.getCompletion_state();
                language_songtext = thisSongtext.getLanguage();
                key_script = thisSongtext.getKey_script();
                user_name_script_from_songtext = thisSongtext.getUser_name_script();

                songparts = thisSongtext.getSongparts();
                songparts_array = songparts.split("§");

                smule_link = thisSongtext.getSmule_link();

                findScript();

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
     * Reads the Scripts record for key_script. The script author's name is taken from the song
     * text when stored there, otherwise from the script. The edit button is shown only when the
     * signed-in id equals the song text's user_id. key_playback is set before findPlayback runs.
     */
    public void findScript() {
        reference = myDatabase.getReference("Scripts");
        Query query = reference.orderByKey().equalTo(key_script);
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Script thisScript = dataSnapshot.getValue(Script.class);

                if (user_name_script_from_songtext != null) {
                    user_name_script = user_name_script_from_songtext;
                } else {
                    user_name_script = thisScript.getUser_name();
                }

                ib_edit_songtext.setImageResource(R.drawable.ic_edit);
                if (user_id != null && user_id_songtext.equals(user_id)) {
                    ib_edit_songtext.setVisibility(View.VISIBLE);
                } else {
                    ib_edit_songtext.setVisibility(View.INVISIBLE);
                }

                key_playback = thisScript.getKey_playback();

                setCategoryBackground(thisScript.getCategory());

                findPlayback();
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
     * Categories 1 to 5 each pick a background drawable and a matching arrow tint. A null or any
     * other value leaves the current look unchanged.
     */
    public void setCategoryBackground(Integer category) {
        if (category != null) {
            if (category == 1) {
                cl_songtext_output.setBackgroundResource(R.drawable.bg_1_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLove), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLove), android.graphics.PorterDuff.Mode.SRC_IN);

            } else if (category == 2) {
                cl_songtext_output.setBackgroundResource(R.drawable.bg_2_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLiberty), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLiberty), android.graphics.PorterDuff.Mode.SRC_IN);

            } else if (category == 3) {
                cl_songtext_output.setBackgroundResource(R.drawable.bg_3_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowNature), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowNature), android.graphics.PorterDuff.Mode.SRC_IN);

            } else if (category == 4) {
                cl_songtext_output.setBackgroundResource(R.drawable.bg_4_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowHope), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowHope), android.graphics.PorterDuff.Mode.SRC_IN);

            } else if (category == 5) {
                cl_songtext_output.setBackgroundResource(R.drawable.bg_5_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowFaith), android.graphics.PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowFaith), android.graphics.PorterDuff.Mode.SRC_IN);

            }
        }
    }

    /**
     * Detaches the previously registered listener before adding a new one for key_playback. On
     * load, the record supplies file location, the vocal span (intro end to outro start, or to
     * song end when there is no outro) and the beat interval, then fills the text.
     */
    public void findPlayback() {
        reference = myDatabase.getReference("Playbacks");
        if (listener != null) {
            reference.removeEventListener(listener);
        }
        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Playback playback = dataSnapshot.getValue(Playback.class);

                song_structure = playback.getSong_structure();
                // A comma list of section codes; for example, "i,v,r,v,r,o" gives six entries that
                // fillSongtextOutput walks in order.
                song_structure_array = song_structure.split(",");

                file_name = playback.getFile();
                playback_folder = playback.getFolder();
                playback_file = playback.getFile();
                vocals_start = 0;
                vocals_start = playback.getIntro_end();
                if (playback.getOutro_start() != null) {
                    vocals_end = playback.getOutro_start();
                } else {
                    vocals_end = playback.getSong_end();
                }
                // Integer division gives the beat length in ms; for example, bpm 90 gives 60000 /
                // 90 = 666.
                time_step = 60000 / playback.getBpm();

                tv_playback_source.setText(playback.getTitle());
                tv_playback_source.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToUrl(playback.getSource_link());
                    }
                });
                // Runs last in the chain, when title, authors, parts and structure are all set.
                fillSongtextOutput();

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
        Query query = reference.orderByKey().equalTo(key_playback);
        query.addChildEventListener(listener);
    }

    /**
     * Names one creator when the script author is missing or the same person; otherwise both are
     * joined with " & ", script author first. It then rebuilds all three text variants from the
     * structure codes and clears the cached capitalised copy.
     */
    public void fillSongtextOutput() {

        if (user_name_script == null || user_name_script.equals(user_name_songtext)) {
            creator = user_name_songtext;
        } else {
            creator = user_name_script + " & " + user_name_songtext;
        }

        tv_songtext_title.setText(songtext_title);
        tv_songtext_user_name.setText(creator);

        // Starts at 1 because index 0 of songparts_array is the refrain, so verse n is read from
        // index n.
        Integer count_verse = 1;
        songtext = ""; songtext_karaoke = ""; songtext_share = "";
        songtext_corrected = "";

        for (int i = 0; i < song_structure_array.length; i++) {

            String nl;
            // Every section except the first is preceded by a line break; part headings end with a
            // blank line before the lyrics.
            if (i == 0) { nl = ""; } else { nl = "\n"; }

            // The intro adds only a heading. In the karaoke text it gets no leading break but a
            // trailing one.
            if (song_structure_array[i].equals("i")) {
                songtext = songtext + nl + getString(R.string.intro) + "\n";
                songtext_karaoke = songtext_karaoke + getString(R.string.intro)+ "\n";

            } else if (song_structure_array[i].equals("r") && !songparts_array[0].equals("null")) {
                // Refrain sections repeat index 0 each time they occur. A part whose text is the
                // word "null" adds nothing.
                songtext = songtext + nl + getString(R.string.refrain) + ":\n\n" + songparts_array[0];
                songtext_karaoke = songtext_karaoke + nl + songparts_array[0];
                if (songtext_share.isEmpty()) {
                    songtext_share = songparts_array[0];
                } else {
                    songtext_share = songtext_share + nl + songparts_array[0];
                }

            } else if (song_structure_array[i].equals("v") && !songparts_array[count_verse].equals("null")) {
                // For example, structure "i,v,r,v,r,o" with parts "R§V1§V2§B" yields Intro, Verse
                // 1: V1, Refrain: R, Verse 2: V2, Refrain: R, Outro. The bridge part B is not used
                // because there is no "b" code.
                songtext = songtext + nl + getString(R.string.verse) + " " + count_verse + ":\n\n" + songparts_array[count_verse];
                songtext_karaoke = songtext_karaoke + nl + songparts_array[count_verse];
                if (songtext_share.isEmpty()) {
                    songtext_share = songparts_array[count_verse];
                } else {
                    songtext_share = songtext_share + nl + songparts_array[count_verse];
                }
                count_verse++;

            } else if (song_structure_array[i].equals("v")) {
                // A verse part holding "null" is skipped but still counted, so the next verse
                // reads the following index and its heading number skips one.
                count_verse++;

            } else if (song_structure_array[i].equals("b") && !songparts_array[songparts_array.length - 1].equals("null")) {
                // The bridge is always the last element, whatever the number of verses.
                songtext = songtext + nl + getString(R.string.bridge) + ":\n\n" + songparts_array[songparts_array.length - 1];
                songtext_karaoke = songtext_karaoke + nl + songparts_array[songparts_array.length - 1];
                if (songtext_share.isEmpty()) {
                    songtext_share = songparts_array[songparts_array.length - 1];
                } else {
                    songtext_share = songtext_share + nl + songparts_array[songparts_array.length - 1];
                }

            } else if (song_structure_array[i].equals("o")) {
                // The outro adds only a heading.
                songtext = songtext + nl + getString(R.string.outro);
                songtext_karaoke = songtext_karaoke + nl + getString(R.string.outro);
            }
        }

        tv_songtext.setText(songtext);
        tv_songtext_karaoke.setText(songtext_karaoke);
        tv_songtext_karaoke.setClickable(false);
        // Lets tv_songtext scroll its own content without a surrounding ScrollView.
        tv_songtext.setMovementMethod(new ScrollingMovementMethod());

    }

    /**
     * Builds the capitalised copy once per load by upper-casing the first character of each line;
     * for example, "hello\nworld" becomes "Hello\nWorld". It then toggles: if the view shows
     * songtext, it switches to the copy, and otherwise back to songtext. The icon changes with
     * each switch.
     */
    public void correctSongtext() {
        if (songtext_corrected.isEmpty()) {
            String[] songtext_lines = songtext.split("\n");
            for (int i = 0; i < songtext_lines.length; i++) {
                if (!songtext_lines[i].isEmpty()) {
                    songtext_lines[i] = songtext_lines[i].substring(0, 1).toUpperCase() + songtext_lines[i].substring(1);
                }
                if (songtext_corrected.isEmpty()) {
                    songtext_corrected = songtext_lines[i];
                } else {
                    songtext_corrected = songtext_corrected + "\n" + songtext_lines[i];
                }
            }
        }
        String songtext_current = tv_songtext.getText().toString();
        if (songtext_current.equals(songtext)) {
            tv_songtext.setText(songtext_corrected);
            ib_correct_songtext.setImageResource(R.drawable.ic_capial_no);
        } else {
            tv_songtext.setText(songtext);
            ib_correct_songtext.setImageResource(R.drawable.ic_capial_yes);
        }
    }

    /**
     * Must run before findSongtext when paging. It stops audio, scrolls the text to the top, takes
     * the key at page_count and records it once in the viewed list.
     */
    public void setupSongtextOutputFragment() {
        stopPlayback();
        tv_songtext.setScrollY(0);
        if (key_songtext != null) {
            key_songtext = keylist_songtext.get(page_count);
            if (!list_key_songtext_viewed.contains(key_songtext)) {
                list_key_songtext_viewed.add(key_songtext);
            }
        }
    }

    /**
     * Builds and sends plain share text. The header message depends on whether completion_state is
     * 100. The creator line is left out in "competition_rating" mode. Lines are capitalised when
     * the capitalised view is shown. Points are awarded later, in onResume.
     */
    private void shareSongtext() {

        String share_message;

        if (completion_state == 100) {
            share_message = getString(R.string.share_message_songtext_complete);
        } else {
            share_message = getString(R.string.share_message_songtext_incomplete);
        }

        String creator_info = "";
        if (!mode.equals("competition_rating")) {
            creator_info = "\n(" + creator + ")";
        }

        // Removes every literal "~~~" line marker together with its line break from the shared
        // lyrics.
        songtext_share = songtext_share.replace("~~~\n", "");

        String songtext_share_current = tv_songtext.getText().toString();
        // The view differs from songtext only while correctSongtext's capitalised copy is
        // displayed, so the shared lines follow what the user sees.
        if (!songtext_share_current.equals(songtext)) {
            String[] songtext_lines = songtext_share.split("\n");
            songtext_share = "";
            for (int i = 0; i < songtext_lines.length; i++) {
                if (!songtext_lines[i].isEmpty()) {
                    songtext_lines[i] = songtext_lines[i].substring(0, 1).toUpperCase() + songtext_lines[i].substring(1);
                }
                if (songtext_share.isEmpty()) {
                    songtext_share = songtext_lines[i];
                } else {
                    songtext_share = songtext_share + "\n" + songtext_lines[i];
                }
            }
        }

        // The layout is: message, a tilde rule, title with an optional creator line, lyrics,
        // another rule, then the community line and link.
        String share_text = share_message + "\n\n~~~~~~~~~~~~~~~~~~~~\n\n" + songtext_title + creator_info +
                    "\n\n" + songtext_share + "\n\n~~~~~~~~~~~~~~~~~~~~\n\n" + getString(R.string.community_of_poetry) +
                    "\n" + getString(R.string.url_give_me_five);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);

        // onResume reads this flag after the share sheet returns, awards 30 points and clears it,
        // so one share pays once.
        addPoints_share = true;
    }


    /**
     * Opens the editor on just this song text, as a one-item list at position 0. The full list and
     * current page are passed as backups, and the transaction is added to the back stack so Back
     * returns here.
     */
    public void startSongtextInputFragment() {

        Bundle bundle = new Bundle();

        bundle.putString("user_id", user_id);
        bundle.putString("user_name", user_name);
        bundle.putString("mode", mode);
        bundle.putString("key_songtext", key_songtext);
        bundle.putString("key_script", key_script);
        bundle.putString("keylist_script", key_script);

        bundle.putString("keylist_songtext", key_songtext);
        bundle.putInt("list_position", 0);
        bundle.putString("keylist_songtext_backup", keylist_songtext_string);
        bundle.putInt("list_position_backup", page_count);

        SongtextInputFragment songtextInputFragment = new SongtextInputFragment();
        songtextInputFragment.setArguments(bundle);

        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, songtextInputFragment).addToBackStack(null).commit();
    }

    /**
     * Replaces the content with MainFragmentSong for the current user in song mode, on the back
     * stack.
     */
    public void startMainFragmentSong() {

        Bundle bundle = new Bundle();

        bundle.putString("user_id", user_id);
        bundle.putBoolean("is_song", true);

        MainFragmentSong mainFragmentSong = new MainFragmentSong();
        mainFragmentSong.setArguments(bundle);

        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, mainFragmentSong).addToBackStack(null).commit();
    }

    /**
     * Reads the Users record for user_id and takes the stored name, even when it is null.
     * points_collected is set only when that name exists, and it defaults to 0 when no points are
     * stored. While it stays null, addPoints writes nothing.
     */
    public void findUser() {
        reference = myDatabase.getReference("Users");
        Query query = reference.orderByKey().equalTo(user_id);
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.getValue(User.class) != null) {
                    User user = dataSnapshot.getValue(User.class);
                    user_name = user.getUser_name();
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

    /**
     * Resolves the download URL of Playbacks/folder/file. On success it shows a progress dialog,
     * loads the URL and prepares asynchronously; playback starts in onPrepared, not here.
     */
    private void streamAudioFromFirebase() {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference("Playbacks");
        storageRef.child(playback_folder).child(playback_file).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUrl) {

                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                try {
                    progressDialog.setTitle(getString(R.string.loading_song));
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.show();

                    // Returns a player that may have played before to idle, which setDataSource
                    // requires.
                    mp.reset();
                    String url = downloadUrl.toString();
                    mp.setDataSource(url);

                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {

                            progressDialog.dismiss();

                            sb_songtext_output.setMax(mp.getDuration());
                            setOnCompletionListenerPlayback();

                            final Activity activity = getActivity();
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            if (vocals_end == null) { vocals_end = mp.getDuration() - 2000; }
                            // Spreads the text height over the ticks in the vocal span. For
                            // example, a 3000 px text, a 500 ms step and vocals from 10000 to
                            // 190000 ms give 3000 * 500 / 180000 = 8 px per tick with integer
                            // division.
                            scroll_step = tv_songtext_karaoke.getHeight() * time_step / (vocals_end - vocals_start);

                            // Applies a drag made before playback started, then clears it so later
                            // starts begin normally.
                            if (current_progress != 0) { mp.seekTo(current_progress); }

                            mp.start();

                            is_seeked = false;
                            current_progress = 0;
                        }
                    });

                    mp.prepareAsync();

                } catch (IOException e) {
                    e.printStackTrace();
                    // When the URL cannot be set as a data source, the dialog is dismissed and
                    // nothing plays.
                    progressDialog.dismiss();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });
    }

    /**
     * Resets the player and the screen when a track ends. Any exception raised by stopPlayback is
     * printed rather than thrown out of the callback.
     */
    public void setOnCompletionListenerPlayback() {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    stopPlayback();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Works only for joined users whose points have loaded. It adds points, which may be negative,
     * to the local total and writes that total to Users/user_id/points_collected. For example,
     * 1000 with -500 writes 500. A snackbar is shown for every source except "text_input" and
     * "request_recording".
     */
    public void addPoints(Integer points, String source) {
        if (user_name != null && user_name.length() > 1) {
            reference = myDatabase.getReference("Users");
            DatabaseReference databaseReference = reference.child(user_id);

            Map<String, Object> update = new HashMap<>();

            if (points_collected != null) {
                points_collected = points_collected + points;
                update.put("points_collected", points_collected);

                databaseReference.updateChildren(update);

                if (!source.equals("text_input") && !source.equals("request_recording")) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), points + " " +
                            getString(R.string.points) + " " +getString(R.string.received), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Offers to join; "join" signs the user out through mAuth. The auth listener does not clear
     * the user fields, because it only copies values when a user is present.
     */
    public void showSignOutDialog() {

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        dialog_builder.setMessage(R.string.alert_question_join);

        dialog_builder.setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mAuth.signOut();
            }
        });

        dialog_builder.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog dialog = dialog_builder.create();
        dialog.show();
    }

    /**
     * On yes, opens RecordingInputPopup for this song text and also opens smule_link in a browser.
     */
    public void showStartRecordingDialog() {

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        dialog_builder.setMessage(R.string.alert_message_start_recording);

        dialog_builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent recordingIntent = new Intent(getContext(), RecordingInputPopup.class);
                recordingIntent.putExtra("key_songtext", key_songtext);
                startActivity(recordingIntent);

                goToUrl(smule_link);
            }
        });

        dialog_builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog dialog = dialog_builder.create();
        dialog.show();
    }

    /**
     * Opens only http or https URIs. Any other scheme, or none at all, returns without doing
     * anything.
     */
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        String scheme = uriUrl.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return;
        }
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    /**
     * On yes, writes the request, deducts 500 points and confirms with a toast.
     */
    public void showRequestRecordingDialog() {

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        dialog_builder.setMessage(R.string.alert_message_request_recording);

        dialog_builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendSmuleRequestToDatabase();

                addPoints(-500, "request_recording");

                Toast.makeText(getContext(), R.string.request_sent, Toast.LENGTH_LONG).show();
            }
        });

        dialog_builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog dialog = dialog_builder.create();
        dialog.show();
    }

    /**
     * Stores the user's name and email in the song text's smule_link field. Because this value
     * does not start with "http", ib_rec afterwards shows the already-requested toast instead of
     * offering recording.
     */
    public void sendSmuleRequestToDatabase() {
        if (user_name != null && user_name.length() > 1) {
            reference = myDatabase.getReference("Songtexts");
            DatabaseReference dbref_songtext_key = reference.child(key_songtext);

            Map update = new HashMap<>();
            smule_link = "" + user_name + " " + user_email;
            update.put("smule_link", smule_link);

            dbref_songtext_key.updateChildren(update);
        }
    }

    /**
     * Stops playback in both onPause and onStop, so audio never continues after the fragment
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPlayback();
    }

    /**
     * The icon is reset to play to match the stopped player. A pending share reward is paid here,
     * after the share sheet closes.
     */
    @Override
    public void onResume() {
        super.onResume();

        ib_play_or_pause.setImageResource(R.drawable.ic_play);

        if (addPoints_share) {
            addPoints(30, "share_songtext");
            addPoints_share = false;
        }

    }

    /**
     * Drops every pending tick so the repeating runnable no longer touches the destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Removes the auth listener and releases the player; mp must not be used after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAuth.removeAuthStateListener(mAuthListener);
        mp.release();
    }
}
