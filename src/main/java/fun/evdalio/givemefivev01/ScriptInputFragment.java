/*
 * Screen where a user builds a script from selected poems and a backing playback, then saves it or
 * goes on to write song text. Arguments carry the user, the comma-joined poem keys, the §-joined
 * teams, the title, language, page and category. fillListView loads the matching poems from the
 * Poems node, and findPlaybacklist loads every playback, with page_count choosing the one the
 * player controls stream from Firebase Storage. The round button opens poem selection until
 * exactly five poems are chosen. After that it writes a Script and a Notification, adds points
 * once findUser has loaded the user's total, and opens SongtextInputFragment. Further methods
 * compute song part start times for a playback record and write playback records and their
 * notifications.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Most fields either hold views, looked up again on every onCreateView, or hold state that
 * survives the view being rebuilt from the back stack, such as the poem and playback lists,
 * page_count and the MediaPlayer. Each database method reassigns the shared reference field just
 * before using it, so it carries no meaning from one call to the next.
 */
public class ScriptInputFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    Integer list_position;

    ListAdapter adapter;
    ListAdapter adapter_playback;
    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    ChildEventListener listener;
    ChildEventListener listener_2;
    ChildEventListener listener_3;
    /**
     * Poems matching selected_poems, in the order the database delivers them. list_sorted holds
     * the same poems reversed and backs the list view adapter, so list positions index
     * list_sorted.
     */
    ArrayList<Poem> list_unsorted;
    ArrayList<Poem> list_sorted;
    /**
     * Playbacks in delivery order, ordered by their file child; page_count is an index into this
     * list.
     */
    ArrayList<Playback> list_unsorted_playback;
    ArrayList<Playback> list_sorted_playback;
    String user_id;
    String user_name;
    /**
     * Filled by fillListView: team_array from team split on "§", and selected_poems_array from
     * selected_poems split on ",".
     */
    String[] team_array;
    String[] selected_poems_array;
    MediaPlayer mp;
    Handler handler;
    boolean is_first_playback;

    EditText et_script_title;
    ListView poemlist;
    ListView playbacklist;
    FloatingActionButton btn_new_script;
    SeekBar sb_script_input;
    /**
     * The first sendScriptToDatabase call sets this to false, so a fragment instance writes at
     * most one script, notification and points award, even if save is tapped again.
     */
    boolean first_click;
    Notification MyNotification;
    Script MyScript;
    Playback MyPlayback;
    /**
     * True only between a pause and the next play or stop. While true, the player is still
     * prepared and can be resumed with start; while false, the play button streams the track
     * afresh.
     */
    boolean is_paused;
    TextView tv_playback_source;

    View view;
    String script_title;
    String key_script;
    String key_playback;
    String key_notification;
    String file_name;
    String source_link;

    StorageReference mStorageRef;
    /**
     * True when exactly five poem keys are selected; the round button then saves instead of
     * opening poem selection.
     */
    boolean is_complete;

    String team;
    String selected_poems;

    ImageButton ib_previous;
    ImageButton ib_next;
    ImageButton ib_play_or_pause;
    ImageButton ib_stop;
    /**
     * Index of the shown playback in list_unsorted_playback. Previous and next move it by one, and
     * setButtonVisibility hides any button that would leave the range 0 to size minus one.
     */
    Integer page_count;

    Integer language;

    /**
     * Point total loaded by findUser; while it is null, addPoints writes nothing.
     */
    Integer points_calculated;
    /**
     * Values 1 to 5 pick a background in setCategoryBackground; any other value leaves the
     * layout's own background.
     */
    Integer category;

    ConstraintLayout cl_script_input;

    public ScriptInputFragment() {
        // Required empty public constructor
    }

    public static ScriptInputFragment newInstance(String param1, String param2) {
        ScriptInputFragment fragment = new ScriptInputFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults for a fragment created without arguments. The argument block below overwrites
        // them, and a missing string key gives null, which fillListView checks for.
        is_first_playback = true;
        page_count = 0;
        team = "";
        selected_poems = "";
        first_click = true;

        myDatabase = FirebaseDatabase.getInstance();
        list_unsorted = new ArrayList<>();
        list_sorted = new ArrayList<>();
        list_unsorted_playback = new ArrayList<>();
        list_sorted_playback = new ArrayList<>();

        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
            user_name = getArguments().getString("user_name");
            selected_poems = getArguments().getString("selected_poems");
            script_title = getArguments().getString("script_title");
            team = getArguments().getString("script_team");
            // Bundle.getInt returns 0 for a missing key, so language, page_count and category fall
            // back to 0: the first playback page and no category background.
            language = getArguments().getInt("language");
            page_count = getArguments().getInt("page_count");
            category = getArguments().getInt("category");
        }

        // The name must be longer than one character before the user is loaded, as it must for the
        // script to be saved.
        if (user_name != null && user_name.length() > 1) {
            findUser();
        }

        // One player per fragment instance, kept across view rebuilds; setupScriptInputFragment
        // and streamAudioFromFirebase reset it before each new track.
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_script_input, container, false);

        et_script_title = view.findViewById(R.id.et_script_title);
        poemlist = view.findViewById(R.id.lv_poemlist);
        // The adapter is bound to list_sorted itself, so once it is set the list view shows
        // whatever the poem listener last put there. ArrayAdapter displays each Poem through its
        // toString.
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted);
        btn_new_script = view.findViewById(R.id.btn_new_songtext);
        ib_play_or_pause = view.findViewById(R.id.ib_play);
        ib_stop = view.findViewById(R.id.ib_stop);
        ib_previous = view.findViewById(R.id.ib_previous);
        ib_next = view.findViewById(R.id.ib_next);

        tv_playback_source = view.findViewById(R.id.tv_playback_source);
        // OR-ing in the underline flag keeps the existing paint flags; tapping this title opens
        // the playback's source link.
        tv_playback_source.setPaintFlags(tv_playback_source.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        sb_script_input = view.findViewById(R.id.sb_script_input);

        if (script_title != null) {
            et_script_title.setText(script_title);
        }

        // These lists belong to the fragment, not the view, so they are emptied before the
        // listeners refill them; otherwise a return from the back stack would show each poem and
        // playback twice. The poem list has no adapter until the first poem arrives.
        list_unsorted.clear();
        list_sorted.clear();
        poemlist.setAdapter(null);
        list_unsorted_playback.clear();
        list_sorted_playback.clear();
        // The playbacks are loaded with each view, also back from the back stack, where onCreate
        // does not run again.
        findPlaybacklist();

        fillListView();
        hideSoftKeyboard();

        cl_script_input = view.findViewById(R.id.cl_script_input);
        setCategoryBackground();

        tv_playback_source.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The source link is read for the current page, so a tap before the playback list
                // has loaded up to page_count does nothing.
                if (list_unsorted_playback.size() > page_count) {
                    goToUrl(list_unsorted_playback.get(page_count).getSource_link());
                }
            }
        });

        btn_new_script.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!is_complete) {
                    startPoemSelectFragment();
                } else {
                    btnSaveScipt();
                }
            }
        });

        ib_play_or_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mp.isPlaying()) {
                    mp.pause();
                    ib_play_or_pause.setImageResource(R.drawable.ic_play);
                    is_paused = true;
                } else{
                    // Resuming after a pause continues the prepared player. Otherwise, once the
                    // playbacks have loaded, the track is fetched again from storage and prepared
                    // from scratch.
                    if (is_paused) {
                        // The seek bar counts whole seconds: a 185400 ms track gives a maximum of
                        // 185, which matches the per-second ticker and the seek listener.
                        sb_script_input.setMax(mp.getDuration() / 1000);
                        setOnCompletionListenerPlayback();
                        mp.start();
                        // The screen stays on while audio plays; stopPlayback clears the flag
                        // again.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else if (list_unsorted_playback.size() > page_count) {
                        streamAudioFromFirebase();
                    }
                    ib_play_or_pause.setImageResource(R.drawable.ic_pause);
                    is_paused = false;
                }
            }
        });

        ib_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopPlayback();
            }
        });

        ib_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is stopped before page_count changes. setupScriptInputFragment then
                // resets the player and shows the new page's title and key. The buttons are hidden
                // at both ends, which keeps the index in range.
                stopPlayback();
                page_count--;
                setupScriptInputFragment();
            }
        });

        ib_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayback();
                page_count++;
                setupScriptInputFragment();
            }
        });

        // Updates the seek bar once per second while playing
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mp != null && mp.isPlaying()) {
                    // Integer division turns milliseconds into the seek bar's seconds; for
                    // example, 61999 ms gives 61.
                    int mCurrentPosition = mp.getCurrentPosition() / 1000;
                    sb_script_input.setProgress(mCurrentPosition);
                }

                // The ticker reposts itself every second until onDestroyView removes it.
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        sb_script_input.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mp != null && fromUser) {
                    // Only user drags seek. setProgress from the ticker also calls this listener,
                    // with fromUser false, and is ignored. A drag to 42 seeks to 42000 ms.
                    mp.seekTo(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }

    public void setCategoryBackground() {

        if (category == 1) {
            cl_script_input.setBackgroundResource(R.drawable.bg_1_1);
        } else if (category == 2){
            cl_script_input.setBackgroundResource(R.drawable.bg_2_1);
        } else if (category == 3){
            cl_script_input.setBackgroundResource(R.drawable.bg_3_1);
        } else if (category == 4){
            cl_script_input.setBackgroundResource(R.drawable.bg_4_1);
        } else if (category == 5){
            cl_script_input.setBackgroundResource(R.drawable.bg_5_1);
        }
    }

    /**
     * Called by the stop button, paging, track completion and onPause. After MediaPlayer.stop the
     * player needs a new prepare, so is_paused is cleared to make the next play stream the track
     * again rather than call start. The seek bar, play icon and keep-screen-on flag are reset to
     * match.
     */
    private void stopPlayback() {
        mp.stop();
        is_paused = false;
        ib_play_or_pause.setImageResource(R.drawable.ic_play);
        sb_script_input.setProgress(0);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Switches the fragment to the playback at page_count. Callers must make sure that entry has
     * loaded, as findPlaybacklist does by calling this only once the list reaches page_count plus
     * one entries.
     */
    public void setupScriptInputFragment() {
        // reset returns the player to its idle state, so the next streamAudioFromFirebase can set
        // a new data source.
        mp.reset();
        setButtonVisibility();
        key_playback = list_unsorted_playback.get(page_count).getKey();
        tv_playback_source.setText(list_unsorted_playback.get(page_count).getTitle());
    }

    /**
     * The four checks together set both buttons. With three playbacks, page 0 shows only next,
     * page 1 shows both and page 2 shows only previous. With one playback or none, both stay
     * hidden, as page 0 is then also the last index.
     */
    public void setButtonVisibility() {
        if (page_count == 0) {
            ib_previous.setVisibility(View.INVISIBLE);
        }
        if (page_count >= list_unsorted_playback.size() - 1){
            ib_next.setVisibility(View.INVISIBLE);
        }
        if (page_count > 0) {
            ib_previous.setVisibility(View.VISIBLE);
        }
        if (page_count < list_unsorted_playback.size() - 1){
            ib_next.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the playback's file name as a resource in this package's raw folder; getIdentifier
     * returns 0 when no such resource exists.
     */
    public int getFileName() {
        int file_id = getResources().getIdentifier(list_unsorted_playback.get(page_count).getFile(), "raw", getContext().getPackageName());
        return file_id;
    }

    /**
     * The window token comes from the focused view, so nothing is done when no view has focus.
     */
    public void hideSoftKeyboard() {
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Subscribes to the Playbacks node ordered by the file child. The listener first receives
     * every existing playback in that order, then any added later, and appends each one to
     * list_unsorted_playback.
     */
    public void findPlaybacklist() {

        list_unsorted_playback.clear();
        list_sorted_playback.clear();

        reference = myDatabase.getReference("Playbacks");
        // Removing the previous listener before creating a new one keeps a rebuilt view from
        // having two listeners, which would append every playback twice.
        if (listener_2 != null) {
            reference.removeEventListener(listener_2);
        }
        listener_2 = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Playback MyPlaybackSnapshot = dataSnapshot.getValue(Playback.class);
                list_unsorted_playback.add(MyPlaybackSnapshot);
                // The page is set up exactly when the entry at page_count arrives; with page_count
                // 2, that is the third playback. Each later arrival only refreshes the buttons,
                // since next may now lead somewhere.
                if (list_unsorted_playback.size() == page_count + 1) {
                    setupScriptInputFragment();
                }
                is_first_playback = false;
                setButtonVisibility();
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
        reference.orderByChild("file").addChildEventListener(listener_2);
    }

    public void downloadPlaybackFile(){

        mStorageRef = FirebaseStorage.getInstance().getReference("Test");

        File localFile;
        try {
            localFile = File.createTempFile("audio", "mp3");
        } catch (IOException e) {
            e.printStackTrace();
            localFile = null;
        }
        mStorageRef.child("test1.mp3").getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                    }
                });
    }

    private void streamAudioFromFirebase() {
        FirebaseStorage.getInstance().getReference("Playbacks").child(list_unsorted_playback.get(page_count).getFolder())
                .child(list_unsorted_playback.get(page_count).getFile()).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The user may have left the screen before the address arrived.
                        if (!isAdded()) return;
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        try {
                            progressDialog.setTitle(getString(R.string.loading_song));
                            progressDialog.setMessage(getString(R.string.please_wait));
                            progressDialog.show();
                            // setDataSource is only allowed on an idle player, and the player may
                            // be stopped or still hold the previous track, so it is reset first.
                            mp.reset();
                            String url = uri.toString();
                            mp.setDataSource(url);
                            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    progressDialog.dismiss();
                                    sb_script_input.setMax(mp.getDuration() / 1000);
                                    setOnCompletionListenerPlayback();
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                    // A playback record without song_end gets the prepared track's
                                    // length in milliseconds written to it.
                                    // setupScriptInputFragment set key_playback for this same
                                    // page.
                                    if (list_unsorted_playback.get(page_count).getSong_end() == null) {
                                        sendSongEndToDatabase();
                                    }

                                    mp.start();
                                }
                            });
                            // prepareAsync returns at once. The progress dialog stays up until
                            // onPrepared dismisses it, or until the catch below dismisses it when
                            // setDataSource throws.
                            mp.prepareAsync();

                        } catch (IOException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.i("TAG", exception.getMessage());
                    }
                });
    }

    /**
     * updateChildren writes only song_end under the playback's key and leaves the record's other
     * fields as they are.
     */
    private void sendSongEndToDatabase() {
        Map<String, Object> taskMap = new HashMap<String, Object>();
        taskMap.put("song_end", mp.getDuration());

        reference = myDatabase.getReference("Playbacks");
        reference.child(key_playback).updateChildren(taskMap);
    }

    /**
     * At the end of the track, stopPlayback resets the player state and the controls. Any
     * exception from it is printed rather than thrown out of the player's callback.
     */
    public void setOnCompletionListenerPlayback() {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                try {
                    stopPlayback();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queries Users for the child whose key equals user_id, so at most one child is delivered. If
     * that user has a name, points_calculated becomes the stored total, or 100 when the record has
     * none. Otherwise it stays null and addPoints skips.
     */
    public void findUser() {
        reference = myDatabase.getReference("Users");
        Query query = reference.orderByKey().equalTo(user_id);
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                if (dataSnapshot.getValue(User.class) != null) {
                    User MyUserSnapshot = dataSnapshot.getValue(User.class);
                    if (MyUserSnapshot.getUser_name() != null) {
                        if (MyUserSnapshot.getPoints_calculated() != null) {
                            points_calculated = MyUserSnapshot.getPoints_calculated();
                        } else {
                            points_calculated = 100;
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
        });
    }

    /**
     * Turns the argument strings into arrays, sets the round button to save or add, and subscribes
     * to all poems ordered by date, keeping those whose keys were selected.
     */
    public void fillListView() {

        if (selected_poems != null) {
            selected_poems_array = selected_poems.split(",");
        }
        if (team != null) {
            // Team names are joined with "§" while passing between fragments.
            team_array = team.split("§");
        }

        // Exactly five keys mark the script complete. An empty selected_poems splits into one
        // empty entry, so "" counts as 1, not 0, while "a,b,c,d,e" counts as 5.
        if (selected_poems_array != null && selected_poems_array.length == 5) {
            is_complete = true;
            btn_new_script.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            is_complete = false;
            btn_new_script.setImageResource(R.drawable.ic_add);
        }

        // The poem lists are emptied and any earlier listener is removed, because showDeleteDialog
        // calls this again and each new listener starts by delivering every poem.
        list_unsorted.clear();
        list_sorted.clear();
        reference = myDatabase.getReference("Poems");
        if (listener != null){
            reference.removeEventListener(listener);
        }

        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Poem MyPoemSnapshot = dataSnapshot.getValue(Poem.class);
                // A poem is kept when its key occurs anywhere in the comma-joined selected_poems
                // text.
                if (selected_poems != null && selected_poems.contains(MyPoemSnapshot.getKey())) {
                    list_unsorted.add(MyPoemSnapshot);
                }
                // list_sorted is rebuilt from scratch on each arrival as the reverse of
                // list_unsorted. Poems arrive oldest date first, so the list shows the latest
                // first; for example, [A, B, C] becomes [C, B, A].
                list_sorted.clear();
                for (int i = list_unsorted.size() - 1; i >= 0 ; i--) {
                    list_sorted.add(list_unsorted.get(i));
                }
                // Setting the adapter again makes the list redraw from the refilled list_sorted.
                // The click position passed to showDeleteDialog is an index into list_sorted.
                poemlist.setAdapter(adapter);
                poemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        showDeleteDialog(i);
                    }
                });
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
        reference.orderByChild("date").addChildEventListener(listener);
    }

    /**
     * The title must have at least three characters; otherwise the field is marked and a message
     * is shown. With a valid title, the script is written only for a user name of two or more
     * characters, yet the song text screen opens in both cases.
     */
    public void btnSaveScipt() {

        if (et_script_title.getText().toString().length() > 2) {

            if (user_name != null && user_name.length() > 1) {
                sendScriptToDatabase();
            }

            startSongtextInputFragment();
        } else {
            et_script_title.setBackgroundColor(ContextCompat.getColor(getContext() ,R.color.colorMarkedField));
            setOnTextChangeListenerTitle();
            Toast.makeText(getContext(), R.string.missing_script_title, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The added watcher clears the highlight as soon as the title reaches three characters; it
     * never sets the highlight again.
     */
    public void setOnTextChangeListenerTitle() {

        et_script_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (et_script_title.getText().toString().length() > 2) {
                    et_script_title.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Writes a Script under a new push key in Scripts, then a Notification about it under a new
     * key in Notifications, then adds 50 points. It reads the playback at page_count, so that
     * playback must have loaded.
     */
    public void sendScriptToDatabase() {

        reference = myDatabase.getReference("Scripts");

        // first_click makes this body run only once per fragment instance. The key_script from
        // that first run is what startSongtextInputFragment passes on.
        if(first_click) {
            first_click = false;
                // team is rewritten from its §-joined form to a comma list, so "x§y" becomes "x,
                // y". The script's team then also names the playback's user and the current user.
                for (int i = 0; i < team_array.length; i++) {

                    if (i == 0) {
                        team = team_array[i];
                    } else {
                        team = team + ", " + team_array[i];
                    }
                }

                MyScript = new Script();
                MyScript.setUser_id(user_id);
                MyScript.setUser_name(user_name);
                MyScript.setTeam(team + ", " + list_unsorted_playback.get(page_count).getUser_name() + ", " + user_name);
                MyScript.setKey_playback(key_playback);
                MyScript.setPlayback_title(list_unsorted_playback.get(page_count).getTitle());
                MyScript.setCategory(category);
                MyScript.setCompletion_state(100);
                MyScript.setEditors(user_id);
                MyScript.setEditors_count(0);
                MyScript.setLanguage(language);
                MyScript.setRaters(user_id);
                MyScript.setRaters_count(0);
                MyScript.setTitle(CommonFunctions.toTitleStyle(et_script_title.getText().toString()));
                MyScript.setSelected_poems(selected_poems);
                MyScript.setDate(CommonFunctions.getCurrentDate());

                reference = myDatabase.getReference("Scripts");
                // push generates a new unique key on the client, so the key can be stored inside
                // the script before the write.
                key_script = reference.push().getKey();
                MyScript.setKey(key_script);

                reference.child(key_script).setValue(MyScript);

                MyNotification = new Notification();
                MyNotification.setUser_id(user_id);
                MyNotification.setUser_name(user_name);
                MyNotification.setKey_object(key_script);
                MyNotification.setTitle(CommonFunctions.toTitleStyle(et_script_title.getText().toString()));
                MyNotification.setLanguage(language);
                MyNotification.setPriority(2);
                MyNotification.setDate(CommonFunctions.getCurrentDate());
                MyNotification.setAction("create");
                MyNotification.setObject("script");
                MyNotification.setMessage(getString(R.string.script) + " \"" + MyScript.getTitle() + "\" " + getString(R.string.created));

                reference = myDatabase.getReference("Notifications");
                key_notification = reference.push().getKey();
                MyNotification.setKey(key_notification);

                reference.child(key_notification).setValue(MyNotification);
                addPoints(50);
            }
    }

    /**
     * Adds the points to the cached total and writes the new total with updateChildren, so only
     * points_calculated changes on the user record. Nothing happens without a user name of two or
     * more characters, or before findUser has loaded the total.
     */
    public void addPoints(Integer points) {
        if (user_name != null && user_name.length() > 1) {
            if (points_calculated != null) {
                reference = myDatabase.getReference("Users");
                points_calculated += points;
                DatabaseReference ref = reference.child(user_id);
                Map<String, Object> taskMap = new HashMap<String, Object>();
                taskMap.put("points_calculated", points_calculated);
                ref.updateChildren(taskMap);
                // The message shows the amount without its sign: 50 reads as 50 points received,
                // -20 as 20 points spent, and 0 also takes the spent branch.
                if (points > 0) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), points + " " + getString(R.string.points) + " " +  getString(R.string.received), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), points * (-1) + " " + getString(R.string.points) + " " +  getString(R.string.spent), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * position is the clicked index in list_sorted, which is the order the list shows.
     */
    public void showDeleteDialog(int i) {

        final int position = i;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        builder.setMessage(R.string.delete_confirm_question);

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The poem at the position is removed. The selected_poems key string and
                        // the team ("§"-joined, as fillListView splits it) are then rebuilt from
                        // the remaining poems.
                        list_sorted.remove(position);
                        selected_poems = "";
                        for (int i = 0; i < list_sorted.size(); i++ ) {

                            if (i == 0) {
                                selected_poems = list_sorted.get(i).getKey();
                                team = list_sorted.get(i).getTeam();

                            } else {
                                selected_poems = selected_poems + "," + list_sorted.get(i).getKey();
                                team = team + "§" + list_sorted.get(i).getTeam();
                            }
                        }
                        // fillListView reloads the poems from the rebuilt key string and
                        // recomputes is_complete, so deleting one of five poems turns the save
                        // button back into add.
                        fillListView();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the song text screen in place of this one, on the back stack, so back returns here and
     * rebuilds the view. key_script is null when no script was written.
     */
    public void startSongtextInputFragment(){
        Bundle songtextinput = new Bundle();
        songtextinput.putString("user_id", user_id);
        songtextinput.putString("user_name", user_name);
        songtextinput.putString("mode", "hand");
        songtextinput.putString("key_script", key_script);
        songtextinput.putString("keylist_script", key_script);
        songtextinput.putInt("list_position", 0);
        songtextinput.putInt("category", category);

        // No script was written for users without a name of two or more characters, so the poem
        // keys, language and playback key travel in the bundle instead.
        if (user_name == null || user_name.length() < 2) {
            songtextinput.putString("selected_poems", selected_poems);
            songtextinput.putInt("language_script", language);
            songtextinput.putString("key_playback", key_playback);
        }

        SongtextInputFragment songtextinputfragment = new SongtextInputFragment();
        songtextinputfragment.setArguments(songtextinput);
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, songtextinputfragment).addToBackStack(null).commit();
    }

    /**
     * Hands the current keys, team, typed title, page and category to poem selection, which
     * replaces this fragment on the back stack.
     */
    public void startPoemSelectFragment(){
        Bundle poemselect = new Bundle();
        poemselect.putString("user_id", user_id);
        poemselect.putString("mode", "hand_with_feather");
        poemselect.putBoolean("is_script", true);
        poemselect.putString("selected_poems", selected_poems);
        poemselect.putString("script_team", team);
        poemselect.putString("script_title", et_script_title.getText().toString());
        poemselect.putInt("page_count", page_count);
        poemselect.putInt("script_category", category);

        PoemSelectFragment poemselectfragment = new PoemSelectFragment();
        poemselectfragment.setArguments(poemselect);
        getFragmentManager().beginTransaction().replace(R.id.fl_main_content, poemselectfragment).addToBackStack(null).commit();
    }

    /**
     * Opens the address with an app that handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException when no app does.
     */
    private void goToUrl(String url_menu) {
        Uri uri = Uri.parse(url_menu);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Each time this fragment becomes visible, the activity is set to follow the device sensor in
     * every orientation.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            final Activity a = getActivity();
            if (a != null) {
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    /**
     * Listens for the single playback whose key equals key_playback. When it arrives, the listener
     * recomputes intro end, outro start and song part starts and writes the whole record back.
     * That write raises onChildChanged, which is empty here, so it does not trigger another
     * recomputation.
     */
    public void findPlayback() {

        reference = myDatabase.getReference("Playbacks");
        if (listener_3 != null) {
            reference.removeEventListener(listener_3);
        }
        listener_3 = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Playback MyPlaybackSnapshot = dataSnapshot.getValue(Playback.class);

                MyPlayback = new Playback();
                MyPlayback = MyPlaybackSnapshot;
                calculateSongpartStart();

                updatePlaybackDatabase();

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
     * Builds a playback record from fixed values, fills in its computed start times, writes it
     * under a new push key and posts a notification about it. calculateSongpartStart has to run
     * before the write for those times to be stored.
     */
    public void sendPlaybackToDatabase() {

        MyPlayback = new Playback();
        MyPlayback.setUser_name("Avantex");
        MyPlayback.setGenre("Funk");
        MyPlayback.setTitle("Avantex #25 Pop");
        MyPlayback.setSource_link("https://www.youtube.com/watch?v=4sZyMsjbnxE");
        MyPlayback.setFolder("Avantex");
        MyPlayback.setFile("avantex_25_pop.mp3");
        MyPlayback.setSongparts_bars("8,16,16,4,8");
        MyPlayback.setIntro_outro_bars("4,4");
        MyPlayback.setBpm(90);
        MyPlayback.setBpb(4);
        MyPlayback.setSong_structure("i,v,r,v,r,b,v,r,o");
        MyPlayback.setDate(CommonFunctions.getCurrentDate());

        calculateSongpartStart();

        reference = myDatabase.getReference("Playbacks");
        key_playback = reference.push().getKey();
        MyPlayback.setKey(key_playback);

        reference.child(key_playback).setValue(MyPlayback);
        sendNotificationToDatabaseNewPlayback();
    }

    /**
     * Walks the song_structure tokens in order and adds up durations in milliseconds from
     * CommonFunctions.barsToMilliSeconds, using the record's bpm and bpb. songparts_bars lists the
     * refrain bars first, then one count per verse, then the bridge bars last. intro_outro_bars
     * gives the intro bars first. The results are the intro end, the outro start and a comma list
     * of the refrain start, each verse start and the bridge start.
     */
    public void calculateSongpartStart() {

        String[] bars_array = MyPlayback.getSongparts_bars().split(",");
        String[] intro_outro_bars_array = MyPlayback.getIntro_outro_bars().split(",");
        String[] song_structure_array = MyPlayback.getSong_structure().split(",");
        Integer bpm = MyPlayback.getBpm();
        Integer bpb = MyPlayback.getBpb();

        // One start slot per songparts_bars entry: slot 0 for the refrain, the last slot for the
        // bridge, and those in between for the verses in order.
        Integer songpart_start_array [] = new Integer[bars_array.length];
        Integer song_position = 0;
        // Verses fill the slots from 1 upward.
        Integer songpart_index = 1;
        boolean is_refrain = false;
        boolean is_bridge = false;

        for (int i = 0; i < song_structure_array.length; i++) {

            // Example with structure "i,v,r,o", bars "8,16,4" and f for barsToMilliSeconds. The
            // intro ends at t = f(intro bars). The verse takes slot 1 at t and adds f(16). The
            // refrain takes slot 0 at t + f(16) and adds f(8). The outro starts at t + f(16) +
            // f(8). The result is "t+f(16),t,null".
            if (song_structure_array[i].equals("i")) {
                song_position += CommonFunctions.barsToMilliSeconds(Integer.valueOf(intro_outro_bars_array[0]), bpm, bpb);
                MyPlayback.setIntro_end(song_position);
            } else if (song_structure_array[i].equals("r")) {
                // Only the first refrain sets the refrain start; later refrains only move the
                // position on.
                if (!is_refrain) {
                    songpart_start_array[0] = song_position;
                }
                song_position += CommonFunctions.barsToMilliSeconds(Integer.valueOf(bars_array[0]), bpm, bpb);
                is_refrain = true;
            } else if (song_structure_array[i].equals("v")) {
                // Each verse uses the next slot and its own bar count. With more verses in
                // song_structure than middle slots, songpart_index reaches the bridge slot and then
                // runs past the array, throwing ArrayIndexOutOfBoundsException.
                songpart_start_array[songpart_index] = song_position;
                song_position += CommonFunctions.barsToMilliSeconds(Integer.valueOf(bars_array[songpart_index]), bpm, bpb);
                songpart_index += 1;
            } else if (song_structure_array[i].equals("b")) {
                // As with the refrain, only the first bridge records its start.
                if (!is_bridge) {
                    songpart_start_array[songpart_start_array.length - 1] = song_position;
                }
                song_position += CommonFunctions.barsToMilliSeconds(Integer.valueOf(bars_array[bars_array.length - 1]), bpm, bpb);
                is_bridge = true;
            } else if (song_structure_array[i].equals("o")) {
                // The outro only records where it starts; its bars are not added to the position.
                MyPlayback.setOutro_start(song_position);
            }

            // The start list is rebuilt and stored after every token, so the stored value is the
            // one after the last token. A slot that is never reached stays null and appears as the
            // text null.
            String songpart_starts_string = "";

            for (int j = 0; j < songpart_start_array.length; j++) {
            if (j == 0) {
                songpart_starts_string = String.valueOf(songpart_start_array[j]);
            } else {
                songpart_starts_string = songpart_starts_string + "," + songpart_start_array[j];
            }
            }

            MyPlayback.setSongparts_start(songpart_starts_string);
        }
    }

    /**
     * setValue replaces the whole record at key_playback with MyPlayback.
     */
    public void updatePlaybackDatabase() {
        reference = myDatabase.getReference("Playbacks");

        reference.child(key_playback).setValue(MyPlayback);
    }

    /**
     * Announces the playback held in MyPlayback in Notifications under a new push key, so
     * MyPlayback must already have its key.
     */
    private void sendNotificationToDatabaseNewPlayback() {
        Notification MyNotification = new Notification();
        MyNotification.setUser_name(MyPlayback.getUser_name());
        MyNotification.setAction("create");
        MyNotification.setObject("playback");
        MyNotification.setKey_object(MyPlayback.getKey());
        MyNotification.setPriority(2);
        MyNotification.setDate(CommonFunctions.getCurrentDate());
        MyNotification.setMessage(getString(R.string.music) + " \"" + MyPlayback.getTitle() + "\" " + getString(R.string.uploaded));

        reference = myDatabase.getReference("Notifications");
        String key = reference.push().getKey();
        MyNotification.setKey(key);

        reference.child(key).setValue(MyNotification);
    }

    /**
     * Leaving the screen stops the audio and clears the keep-screen-on flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause stopped the player, so the button shows play again; user_id is read again from
        // the arguments.
        ib_play_or_pause.setImageResource(R.drawable.ic_play);
        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts the ticker and the poem and playback listeners again.
        handler.removeCallbacksAndMessages(null);
        myDatabase.getReference("Poems").removeEventListener(listener);
        myDatabase.getReference("Playbacks").removeEventListener(listener_2);
    }

}
