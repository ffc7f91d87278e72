/*
 * Plays a tutorial video streamed from Firebase Storage beside the list of poems picked for a new
 * script, and saves that script to the Realtime Database. Arguments from the previous screen
 * supply the user, the comma-separated poem keys, a title, a language and a playback page index.
 * onCreateView attaches child listeners that fill the poem list and the playback list, and then
 * starts the stream. The playback at index page_count provides key_playback and the source title,
 * and the previous and next buttons move that index. Saving writes a script and a notification,
 * credits points to the total that findUser cached, and opens the song text screen.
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
import android.support.annotation.Nullable;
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
import android.widget.VideoView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TutorialVideoFragment extends Fragment {

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    View view;

    ConstraintLayout fl_script_input;

    FloatingActionButton btn_new_script;
    ListView poemlist;
    ListAdapter adapter;
    ListAdapter adapter_playback;
    EditText et_script_title;

    TextView tv_playback_source;

    ImageButton ib_save_script;
    ImageButton ib_play_or_pause;
    ImageButton ib_stop;
    ImageButton ib_next;
    ImageButton ib_previous;

    SeekBar sb_script_input;

    /**
     * Reset whenever the page changes or a stream starts. The video itself plays through the
     * VideoView, which has its own player.
     */
    MediaPlayer mp;
    Handler handler;

    VideoView vv_tutorial_video;

    /**
     * Shared by every database method here, and each one points it at its own node before use.
     * Listeners must therefore be removed through a fresh reference to the node, as onDestroyView
     * does, and not through this field.
     */
    DatabaseReference reference;
    FirebaseDatabase myDatabase;
    /**
     * Each of these three listeners is kept in its own field so that the method that adds it can
     * detach the previous copy before attaching a new one. Without that, repeated calls would add
     * children to the lists twice.
     */
    ChildEventListener listener;
    ChildEventListener listener_2;
    ChildEventListener listener_3;
    /**
     * Holds the poems in the order the date-ordered query delivers them. list_sorted holds the
     * same poems in reverse order and is the list the adapter shows.
     */
    ArrayList<Poem> list_unsorted;
    ArrayList<Poem> list_sorted;
    /**
     * Holds the playbacks in title order. Its index is the page number that page_count refers to.
     */
    ArrayList<Playback> list_unsorted_playback;
    ArrayList<Playback> list_sorted_playback;
    Integer list_position;

    /**
     * Index of the current playback page. The previous and next buttons change it, and
     * setButtonVisibility keeps it between 0 and the last loaded index.
     */
    Integer page_count = 0;

    Script MyScript;
    Notification MyNotification;
    Playback MyPlayback;

    String user_id;
    String user_name;
    String source_link;
    /**
     * Comma-separated poem keys. onCreate overwrites this value with the argument, which may be
     * null, and showDeleteDialog rebuilds it from the list that remains.
     */
    String selected_poems = "";
    String[] selected_poems_array;
    String file_name;
    String key_script;
    String key_playback;
    String key_notification;
    String script_title;

    Integer language;
    /**
     * Stays null until findUser loads the user record, and addPoints writes nothing while it is
     * null.
     */
    Integer points_calculated;

    /**
     * Cleared by the first save, so a fragment instance writes at most one script and one
     * notification.
     */
    boolean first_click = true;
    boolean is_first_playback = true;
    /**
     * Tells the play button to resume the loaded video instead of requesting a new stream.
     * stopPlayback clears it.
     */
    boolean is_paused;

    StorageReference mStorageRef;

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    public TutorialVideoFragment() {
        // Required empty public constructor
    }

    // TODO: Rename and change types and number of parameters
    public static TutorialVideoFragment newInstance(String param1, String param2) {
        TutorialVideoFragment fragment = new TutorialVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reads the arguments once per fragment instance. Bundle.getInt returns 0 for a missing key,
     * so language and page_count default to 0. getString returns null for a missing key, which
     * replaces the empty default of selected_poems.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
            language = getArguments().getInt("language");
            page_count = getArguments().getInt("page_count");

        }

        // Only user names of at least two characters count as signed in. The same test guards
        // script saving and point updates.
        if (user_name != null && user_name.length() > 1) {
            findUser();
        }

        if (selected_poems != null) {
            // Splits the keys into an array; for example, "k1,k2,k3,k4,k5" gives five entries. The
            // length of this array decides which button appears below.
            selected_poems_array = selected_poems.split(",");
        }

        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Binds the views, reloads both lists from the database and wires the controls. It ends by
     * starting the stream, so the video begins loading each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_tutorial_video, container, false);

        et_script_title = view.findViewById(R.id.et_script_title);

        poemlist = view.findViewById(R.id.lv_poemlist);
        // The adapter wraps list_sorted itself. onChildAdded changes that list and then sets the
        // adapter again so the new contents show.
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted);

        ib_save_script = view.findViewById(R.id.ib_save_script);
        btn_new_script = view.findViewById(R.id.btn_new_songtext);
        ib_play_or_pause = view.findViewById(R.id.ib_play);
        ib_stop = view.findViewById(R.id.ib_stop);
        ib_previous = view.findViewById(R.id.ib_previous);
        ib_next = view.findViewById(R.id.ib_next);

        tv_playback_source = view.findViewById(R.id.tv_playback_source);

        sb_script_input = view.findViewById(R.id.sb_script_input);

        tv_playback_source.setPaintFlags(tv_playback_source.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        vv_tutorial_video = view.findViewById(R.id.vv_tutorial_video);

        if (script_title != null) {
            et_script_title.setText(script_title);
        }

        // Clears the lists and detaches the adapter before reloading. This matters when returning
        // from the back stack, where the lists survive from the earlier view.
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

        fl_script_input = view.findViewById(R.id.cl_script_input);
        fl_script_input.setBackgroundResource(R.drawable.bg_hand);

        // The save button appears only when exactly five poems are selected. Any other count, or
        // no selection, shows the button for choosing poems.
        if (selected_poems_array != null && selected_poems_array.length == 5) {
            ib_save_script.setVisibility(View.VISIBLE);
            btn_new_script.setVisibility(View.GONE);
        } else {
            ib_save_script.setVisibility(View.GONE);
            btn_new_script.setVisibility(View.VISIBLE);
        }

        // Set on click listener for tv_playback_source (view URL)
        tv_playback_source.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the source link of the playback at the current page; a tap before that page
                // has loaded does nothing.
                if (list_unsorted_playback.size() > page_count) {
                    goToUrl(list_unsorted_playback.get(page_count).getSource_link());
                }
            }
        });

        ib_save_script.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSaveScipt();
            }
        });

        btn_new_script.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPoemSelectFragment();
            }
        });

        // Three states: playing pauses, paused resumes the same video, and otherwise a fresh
        // stream is requested.
        ib_play_or_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vv_tutorial_video.isPlaying()) {
                    vv_tutorial_video.pause();
                    ib_play_or_pause.setImageResource(R.drawable.ic_play);
                    is_paused = true;
                } else if (is_paused) {
                    sb_script_input.setMax(vv_tutorial_video.getDuration()/1000);
                    setOnCompletionListenerPlayback();
                    vv_tutorial_video.start();
                    // Keeps the screen on while the video plays; stopPlayback clears the flag again.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ib_play_or_pause.setImageResource(R.drawable.ic_pause);
                    is_paused = false;
                } else {
                    streamAudioFromFirebase();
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
                // Stops first so the old video does not keep playing on the new page.
                // setButtonVisibility hides this button on page 0, which keeps page_count from
                // going below zero.
                stopPlayback();
                page_count--;
                setupScriptInputFragment();
            }
        });

        ib_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next button is hidden on the last loaded page, so the index read in
                // setupScriptInputFragment stays inside the playback list.
                stopPlayback();
                page_count++;
                setupScriptInputFragment();
            }
        });


        // Polls once a second to move the seek bar with playback; the runnable reposts itself
        // until onDestroyView removes it.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vv_tutorial_video.isPlaying()) {
                    int mCurrentPosition = vv_tutorial_video.getCurrentPosition() / 1000;
                    sb_script_input.setProgress(mCurrentPosition);
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        sb_script_input.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // Seek bar seconds back to video milliseconds; position 12 seeks to 12,000
                    // ms.
                    vv_tutorial_video.seekTo(progress * 1000);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        streamAudioFromFirebase();

        return view;
    }

    /**
     * Stops the video and resets the controls. After stop the video must be loaded again before it
     * can start; pressing play afterwards takes the fresh stream branch because is_paused is
     * cleared.
     */
    private void stopPlayback() {
        vv_tutorial_video.stopPlayback();
        is_paused = false;
        ib_play_or_pause.setImageResource(R.drawable.ic_play);
        sb_script_input.setProgress(0);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Switches to the playback at page_count. It takes that playback's key for the script and
     * shows its title as the source link. page_count must be a valid index into
     * list_unsorted_playback.
     */
    public void setupScriptInputFragment() {
        mp.reset();
        setButtonVisibility();
        key_playback = list_unsorted_playback.get(page_count).getKey();
        tv_playback_source.setText(list_unsorted_playback.get(page_count).getTitle());
    }


    /**
     * Sets each arrow from the current page and list size. For example, with three playbacks the
     * previous arrow is hidden on page 0 and the next arrow is hidden on page 2, while page 1
     * shows both. An empty list hides the next arrow.
     */
    public void setButtonVisibility() {
        if (page_count == 0) {
            ib_previous.setVisibility(View.INVISIBLE);
        }
        if (page_count >= list_unsorted_playback.size() - 1) {
            ib_next.setVisibility(View.INVISIBLE);
        }
        if (page_count > 0) {
            ib_previous.setVisibility(View.VISIBLE);
        }
        if (page_count < list_unsorted_playback.size() - 1) {
            ib_next.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the current playback's file name as a raw resource in the app package.
     * getIdentifier returns 0 when no such resource exists.
     */
    public int getFileName() {
        int song_resource = getResources().getIdentifier(list_unsorted_playback.get(page_count).getFile(), "raw", getContext().getPackageName());
        return song_resource;
    }


    public void hideSoftKeyboard() {
        // Hides the keyboard only when some view holds focus, because its window token is needed.
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Loads every playback in title order and appends each one as it arrives. It also brings the
     * page controls up to date with the growing list.
     */
    public void findPlaybacklist() {

        list_unsorted_playback.clear();
        list_sorted_playback.clear();

        reference = myDatabase.getReference("Playbacks");

        if(listener_2 != null) {
            reference.removeEventListener(listener_2);
        }

        listener_2 = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                Playback playback = dataSnapshot.getValue(Playback.class);

                list_unsorted_playback.add(playback);

                // Fires when the list reaches page_count + 1 entries, which is the moment the
                // current page's playback arrives. For example, with page_count 2 the third child
                // triggers the setup.
                if (list_unsorted_playback.size() == page_count + 1) {
                    setupScriptInputFragment();
                }

                is_first_playback = false;

                setButtonVisibility();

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
        reference.orderByChild("title").addChildEventListener(listener_2);

    }


    /**
     * Downloads a fixed file from the Test folder in Storage into a new temporary file whose name
     * starts with audio and ends with mp3. Both the success and the failure callbacks leave the
     * result unused.
     */
    public void downloadPlaybackFile() {
        mStorageRef = FirebaseStorage.getInstance().getReference("Test");

        File localFile = null;
        try {
            localFile = File.createTempFile("audio", "mp3");
        } catch (IOException e) {
            e.printStackTrace();
        }

        mStorageRef.child("test1.mp3").getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Successfully downloaded data to local file
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });

    }


    /**
     * Resolves a download URL for a fixed file in Storage and plays it in the video view. The
     * progress dialog shown here is dismissed once the video is prepared.
     */
    private void streamAudioFromFirebase() {

        FirebaseStorage.getInstance().getReference("Playbacks").child("Test")
                .child("20190216_112151.mp4").getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The user may have left the screen before the address arrived.
                        if (!isAdded()) return;

                        ProgressDialog progress;

                        // The dialog is shown only after the address has resolved. The prepared
                        // listener dismisses it once the video is ready.
                        progress = new ProgressDialog(getContext());
                        progress.setTitle(getString(R.string.loading_song));
                        progress.setMessage(getString(R.string.please_wait));
                        progress.show();
                        // Resets the separate MediaPlayer. The VideoView is prepared independently
                        // through setVideoURI.
                        mp.reset();

                        vv_tutorial_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                progress.dismiss();
                                // The seek bar counts whole seconds; for example, a duration of
                                // 95,400 ms gives a maximum of 95.
                                sb_script_input.setMax(mediaPlayer.getDuration() / 1000);
                            }
                        });
                        vv_tutorial_video.setVideoURI(uri);
                        vv_tutorial_video.setVisibility(View.VISIBLE);
                        vv_tutorial_video.requestFocus();
                        vv_tutorial_video.start();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // A failed lookup is only logged, so the play button keeps its pause icon even
                // though no video loads.
                Log.i("TAG", exception.getMessage());
            }
        });
    }

    /**
     * When the video ends, stopPlayback resets the icon, the seek bar and the keep-screen-on flag.
     * Any exception that reset throws is printed and not passed on.
     */
    public void setOnCompletionListenerPlayback() {
        vv_tutorial_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
     * Caches the signed-in user's point total. Querying by key equal to user_id matches at most
     * one child.
     */
    public void findUser() {

        reference = myDatabase.getReference("Users");
        reference.orderByKey().equalTo(user_id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                if (dataSnapshot.getValue(User.class) != null) {
                    User user = dataSnapshot.getValue(User.class);

                    if (user.getUser_name() != null) {

                        // A user record that has a name but no point total starts from 100. A
                        // record without a name leaves points_calculated null, which stops
                        // addPoints from writing.
                        if (user.getPoints_calculated() != null) {
                            points_calculated = user.getPoints_calculated();
                        } else {
                            points_calculated = 100;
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
     * Rebuilds the poem list from the Poems node, keeping only the poems whose keys appear in
     * selected_poems. The list is shown in reverse delivery order.
     */
    public void fillListView() {

        list_unsorted.clear();
        list_sorted.clear();

        reference = myDatabase.getReference("Poems");

        if(listener != null) {
            reference.removeEventListener(listener);
        }

        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                Poem poem = dataSnapshot.getValue(Poem.class);

                if (selected_poems != null) {
                    // This is a substring test on the joined string. A poem is kept when its key
                    // occurs anywhere in selected_poems.
                    if (selected_poems.contains(poem.getKey())) {
                        list_unsorted.add(poem);
                    }
                }

                list_sorted.clear();
                // Reverses the collected poems on every child; for example, collected poems [A, B,
                // C] are shown as [C, B, A].
                for (int i = list_unsorted.size()-1; i>=0; i--) {
                    list_sorted.add(list_unsorted.get(i));
                }

                poemlist.setAdapter(adapter);

                poemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                        showDeleteDialog(i);
                    }
                });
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
        reference.orderByChild("date").addChildEventListener(listener);
    }


    /**
     * A title needs at least three characters. The script is written only for user names of at
     * least two characters, but the next screen opens either way.
     */
    public void btnSaveScipt() {

        if (et_script_title.getText().toString().length() > 2) {
             if (user_name != null && user_name.length() > 1) {
                 sendScriptToDatabase();
             }
            startSongtextInputFragment();
        } else {
            et_script_title.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMarkedField));
            setOnTextChangeListenerTitle();
            Toast.makeText(getContext(), R.string.missing_script_title, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Clears the highlight once the title reaches three characters, matching the rule in
     * btnSaveScipt. The field background becomes transparent.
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
            public void afterTextChanged(Editable editable) {
            }
        });
    }


    /**
     * Writes the script under a pushed key, then writes a notification that points to that key
     * through key_object, and then credits 50 points. The key_playback value comes from the
     * playback page that is shown.
     */
    public void sendScriptToDatabase() {

        reference = myDatabase.getReference("Scripts");

        if (first_click) {
            first_click = false;

            MyScript = new Script();
            MyScript.setUser_id(user_id);
            MyScript.setUser_name(user_name);
            MyScript.setKey_playback(key_playback);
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
            // push() creates a unique child key on the client. That key is also stored inside the
            // object and passed on through key_script.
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
            // The message is built from string resources around the quoted title, for example:
            // script "My Title" created.
            MyNotification.setMessage(getString(R.string.script) + " \"" +  MyScript.getTitle() + "\" " + getString(R.string.created));

            reference = myDatabase.getReference("Notifications");
            key_notification = reference.push().getKey();
            MyNotification.setKey(key_notification);

            reference.child(key_notification).setValue(MyNotification);

            addPoints(50);
        }

    }


    /**
     * Adds the given amount to the cached total and writes only the points_calculated child, so
     * the user's other fields stay unchanged. For example, a total of 100 with addPoints(50)
     * writes 150 and shows 50 points received; addPoints(-20) shows 20 points spent. It does
     * nothing until findUser has loaded a total.
     */
    public void addPoints(Integer points) {

        if (user_name != null && user_name.length() > 1 && points_calculated != null) {
            reference = myDatabase.getReference("Users");

            points_calculated = points_calculated + points;
            DatabaseReference userRef = reference.child(user_id);

            Map<String, Object> userUpdates = new HashMap<String, Object>();
            userUpdates.put("points_calculated", points_calculated);

            userRef.updateChildren(userUpdates);

            if (points > 0) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), points + " " + getString(R.string.points) + " " + getString(R.string.received), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(getActivity().findViewById(android.R.id.content), (points * -1) + " " + getString(R.string.points) + " " + getString(R.string.spent), Snackbar.LENGTH_LONG).show();
            }
        }

    }


    public void showDeleteDialog(final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        dialogBuilder.setMessage(R.string.delete_confirm_question);
        dialogBuilder.setPositiveButton(R.string.yes, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Removes the poem, then joins the remaining keys in list order; for example, keys
                // k1 and k3 give "k1,k3", and an empty list gives "". fillListView then reloads
                // the list against the new string.
                list_sorted.remove(position);
                selected_poems = "";

                for (int i = 0; i<list_sorted.size(); i++) {
                    if (i == 0) {
                        selected_poems = list_sorted.get(i).getKey();
                    } else {
                        selected_poems = selected_poems + "," + list_sorted.get(i).getKey();
                    }
                }

                fillListView();

            }
        });

        dialogBuilder.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog b = dialogBuilder.create();
        b.show();
    }


    /**
     * key_script is passed under two names and is null when no script was written here. Users
     * without a two-character name also get the poem keys, the language and the playback key,
     * because for them no script record holds these values.
     */
    public void startSongtextInputFragment() {

        Bundle args = new Bundle();

            args.putString("user_id", user_id);
            args.putString("user_name", user_name);
            args.putString("mode", "hand");
            args.putString("key_script", key_script);
            args.putString("keylist_script", key_script);
            args.putInt("list_position", 0);

            if (user_name == null || user_name.length() < 2) {
                args.putString("selected_poems", selected_poems);
                args.putInt("language_script", language);

                args.putString("key_playback", key_playback);
            }

            SongtextInputFragment songtextInputFragment = new SongtextInputFragment();
            songtextInputFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fl_main_content, songtextInputFragment)
                    .addToBackStack(null)
                    .commit();
    }

    /**
     * Passes the poem keys, the typed title and the page index under the names that onCreate
     * reads. These values are available if the poem selection screen returns them.
     */
    public void startPoemSelectFragment() {
        Bundle args = new Bundle();

        args.putString("user_id", user_id);
        args.putString("mode", "hand_with_feather");
        args.putBoolean("is_script", true);

        args.putString("selected_poems", selected_poems);
        args.putString("script_title", et_script_title.getText().toString());
        args.putInt("page_count", page_count);

        PoemSelectFragment poemSelectFragment = new PoemSelectFragment();
        poemSelectFragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_main_content, poemSelectFragment)
                .addToBackStack(null)
                .commit();

    }


    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }


    /**
     * Lets the screen rotate with the sensor in every direction whenever this fragment becomes
     * visible.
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
     * Loads the playback whose key equals key_playback into MyPlayback. It then recomputes the
     * playback's song-part start times from the stored bars, tempo and structure.
     */
    public void findPlayback() {

        reference = myDatabase.getReference("Playbacks");
        if(listener_3 != null) {
            reference.removeEventListener(listener_3);
        }

        listener_3 = new ChildEventListener() {

            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                Playback playback = dataSnapshot.getValue(Playback.class);

                MyPlayback = new Playback();
                MyPlayback = playback;
                calculateSongpartStart();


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
        reference.orderByKey().equalTo(key_playback).addChildEventListener(listener_3);
    }

    /**
     * Send playback to database
     */
    public void sendPlaybackToDatabase() {

        MyPlayback = new Playback();
        MyPlayback.setGenre("Storytelling");
        MyPlayback.setTitle("Avantex #34 Storytelling");
        MyPlayback.setSource_link("https://www.youtube.com/watch?v=Iel5QN5JHYI&list=PL9qw9S1DiarE6evGWRyPD3lD5HFkhC3yb&index=18&t=0s");
        MyPlayback.setFolder("Avantex");
        MyPlayback.setFile("avantex_34_storytelling");
        MyPlayback.setSongparts_bars("8,0,16,16,16");
        MyPlayback.setIntro_outro_bars("8,0");
        MyPlayback.setBpm(100);
        MyPlayback.setBpb(4);
        MyPlayback.setSongparts_start("57000,0,18000,76000,133000");
        MyPlayback.setSong_structure("i,v,r,v,v");
        MyPlayback.setDate(CommonFunctions.getCurrentDate());

        calculateSongpartStart();

        reference = myDatabase.getReference("Playbacks");
        key_playback = reference.push().getKey();
        MyPlayback.setKey(key_playback);

        reference.child(key_playback).setValue(MyPlayback);

    }

    /**
     * Calculates the start of the different songparts and sets it on the playback
     */
    public void calculateSongpartStart() {

        String[] songparts_bars = MyPlayback.getSongparts_bars().split(",");
        String[] intro_outro_bars = MyPlayback.getIntro_outro_bars().split(",");
        String[] song_structure = MyPlayback.getSong_structure().split(",");
        Integer bpm = MyPlayback.getBpm();
        Integer bpb = MyPlayback.getBpb();

        Integer repeat_found = 0;
        Integer bridge_found = 0;
        String songparts_start = "";
        Integer incremented_start = 0;
        Integer songpart_index = 1;

        // Slot 0 holds the first repeat (r), slots from 1 upward hold the verses (v) in order, and
        // the last slot holds the first bridge (b). For example, the structure i,v,r,v,v writes
        // slot 1, then slot 0, then slots 2 and 3.
        Integer[] songpart_start_array = new Integer[songparts_bars.length];

        for (int i = 0; i < song_structure.length; i++) {

            if(song_structure[i].equals("i")) {
                // The intro adds only time and takes no slot; its length comes from the first
                // intro_outro_bars value.
                incremented_start = incremented_start + CommonFunctions.barsToMilliSeconds(Integer.valueOf(intro_outro_bars[0]), bpm, bpb);
            } else if (song_structure[i].equals("r")) {
                if (repeat_found == 0) {
                    songpart_start_array[0] = incremented_start;
                }
                incremented_start = incremented_start + CommonFunctions.barsToMilliSeconds(Integer.valueOf(songparts_bars[0]), bpm, bpb);
                repeat_found = 1;
            } else if (song_structure[i].equals("v")) {
                songpart_start_array[songpart_index] = incremented_start;
                incremented_start = incremented_start + CommonFunctions.barsToMilliSeconds(Integer.valueOf(songparts_bars[songpart_index]), bpm, bpb);
                songpart_index++;
            } else if(song_structure[i].equals("b")) {
                if (bridge_found == 0) {
                    songpart_start_array[songpart_start_array.length - 1] = incremented_start;
                }
                incremented_start = incremented_start + CommonFunctions.barsToMilliSeconds(Integer.valueOf(songparts_bars[songparts_bars.length-1]), bpm, bpb);
                bridge_found = 1;
            } else if(song_structure[i].equals("o")) {
                // The outro gets no slot. Its start is stored separately as outro_start.
                MyPlayback.setOutro_start(incremented_start);
            }

            // Store start of songparts in string
            for (int j = 0; j < songpart_start_array.length; j++) {

                if (j == 0) {
                    songparts_start = String.valueOf(songpart_start_array[j]);
                } else {
                    songparts_start = songparts_start + "," + songpart_start_array[j];
                }
            }

            MyPlayback.setSongparts_start(songparts_start);
        }
    }


    /**
     * Stops the video whenever the fragment leaves the foreground. This also releases the
     * keep-screen-on flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the play icon again, because onPause left the video stopped.
        ib_play_or_pause.setImageResource(R.drawable.ic_play);

        if (getArguments() != null) {
            user_id = getArguments().getString("user_id");
        }
    }

    /**
     * Stops the seek bar ticker and detaches the poem and playback listeners. Their callbacks
     * touch the views of this view instance.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts the ticker and the poem and playback listeners again.
        handler.removeCallbacksAndMessages(null);
        myDatabase.getReference("Poems").removeEventListener(listener);
        myDatabase.getReference("Playbacks").removeEventListener(listener_2);
    }
}
