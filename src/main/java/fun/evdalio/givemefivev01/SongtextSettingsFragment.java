/*
 * Shows and saves the sharing settings of one songtext stored under the Songtexts node of the
 * Firebase Realtime Database. The caller's arguments name the songtext and carry the chosen
 * sharing state, language and list position. onCreateView binds the widgets and starts an
 * asynchronous lookup whose callback fills them. Clicking the hidden or private radio button
 * rebuilds the fragment with that choice in its arguments, so the form is redrawn for it. Saving
 * checks the choice, writes a partial update to the songtext, may post a notification, and then
 * replaces this fragment with the songtext output view. Deleting asks for confirmation first and
 * then returns to the song main view.
 */
package fun.evdalio.givemefivev01;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds state only for one screen; leaving it always goes through a fragment replace in
 * fl_main_content, which is added to the back stack.
 */
public class SongtextSettingsFragment extends Fragment {

    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    View view;

    FloatingActionButton btn_delete_songtext, btn_save_songtext_settings;
    TextView tv_editors_count, tv_partners_count, tv_completion_state, tv_remark_private, tv_remark_public;
    Spinner sp_language;
    EditText et_password_1, et_password_2;
    CheckBox cb_confirm_publication;
    boolean private_ok;
    RadioGroup rg_sharing_state;
    RadioButton rb_hidden, rb_private, rb_public;
    String key_script, key_songtext, user_id, user_name, songtext_title, songparts;
    String label, keylist_songtext_string_backup, mode = "";
    String[] songparts_array;
    /**
     * Sharing states are 0 for hidden, 500 for private and 1000 for public. sharing_state_original
     * stays -1 unless the state was read from the database. A sharing_state_selected of -999 means
     * no choice has been made yet.
     */
    Integer language, editors_count, completion_state, sharing_state, sharing_state_original = -1, sharing_state_selected, partners_count, list_position_backup;
    /**
     * Rebuilt empty on each save, so keys from an earlier attempt that failed checks are never
     * sent.
     */
    Map<String, Object> updates;
    boolean is_new_songtext;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1, mParam2;

    public SongtextSettingsFragment() {
        // Required empty public constructor
    }

    public static SongtextSettingsFragment newInstance(String param1, String param2) {
        SongtextSettingsFragment fragment = new SongtextSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The single database instance behind every reference in this class: Songtexts for
        // reading, updating and deleting, and Notifications for publishing.
        myDatabase = FirebaseDatabase.getInstance();

        // Bundle.getInt returns 0 for a missing key and getString returns null, so a caller that
        // omits sharing_state_selected gets hidden (0) rather than the -999 "load from database"
        // value.
        if (getArguments() != null) {
            key_script = getArguments().getString("key_script");
            key_songtext = getArguments().getString("key_songtext");
            user_id = getArguments().getString("user_id");
            mode = getArguments().getString("mode");
            sharing_state_selected = getArguments().getInt("sharing_state_selected");
            language = getArguments().getInt("language");
            is_new_songtext = getArguments().getBoolean("is_new_songtext");
            keylist_songtext_string_backup = getArguments().getString("keylist_songtext_backup");
            list_position_backup = getArguments().getInt("list_position_backup");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_songtext_settings, container, false);


        // Bind the xml items to Java
        sp_language = view.findViewById(R.id.sp_language);
        rg_sharing_state = view.findViewById(R.id.rg_sharing_state);
        tv_remark_private= view.findViewById(R.id.tv_remark_private);
        tv_remark_public= view.findViewById(R.id.tv_remark_public);
        rb_hidden = view.findViewById(R.id.rb_hidden);
        rb_private = view.findViewById(R.id.rb_private);
        rb_public = view.findViewById(R.id.rb_public);
        et_password_1 = view.findViewById(R.id.et_password_1);
        et_password_2 = view.findViewById(R.id.et_password_2);
        cb_confirm_publication = view.findViewById(R.id.cb_confirm_publication);
        // Only the confirmation checkbox gets this font in code; the other widgets keep the look
        // set in the layout.
        cb_confirm_publication.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        tv_editors_count = view.findViewById(R.id.tv_editors_count);
        tv_partners_count = view.findViewById(R.id.tv_partners_count);
        tv_completion_state = view.findViewById(R.id.tv_completion_state);

        // findSongtext must come after the text views, spinner and radio buttons are bound,
        // because its callback writes straight into them.
        hideSoftKeyboard();
        findSongtext();

        btn_delete_songtext = view.findViewById(R.id.btn_delete_songtext);
        btn_delete_songtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeleteDialog();
            }
        });

        // The save action is bound to the view with id btn_new_songtext.
        btn_save_songtext_settings = view.findViewById(R.id.btn_new_songtext);
        btn_save_songtext_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSongSettings();
            }
        });

        // The current spinner position is kept in language before the rebuild, so the new fragment
        // shows the same language. Its lookup then takes the branch that keeps this choice instead
        // of the stored one.
        rb_hidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharing_state_selected = 0;
                language = sp_language.getSelectedItemPosition();
                restartSongtextSettingsFragment();
            }
        });

        rb_private.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilding with 500 makes fillSongtextSettings show the password fields and the
                // partner count, which appear only in the private case.
                sharing_state_selected = 500;
                language = sp_language.getSelectedItemPosition();
                restartSongtextSettingsFragment();
            }
        });

        // Only records the choice and does not rebuild. The publication checkbox is already
        // visible in every state, so no redraw is needed.
        rb_public.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharing_state_selected = 1000;
                language = sp_language.getSelectedItemPosition();
            }
        });

        // In competition mode only the hidden option stays on screen, and the language cannot be
        // changed.
        if (mode != null && mode.equals("competition")) {
            sp_language.setEnabled(false);
            tv_remark_private.setVisibility(View.GONE);
            rb_private.setVisibility(View.GONE);
            tv_remark_public.setVisibility(View.GONE);
            rb_public.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * With no focused view there is no window token to use, so the keyboard is left alone.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void findSongtext() {
        reference = myDatabase.getReference("Songtexts");
        // Ordering by key and matching the songtext key gives at most one child. If none matches,
        // onChildAdded never fires and the form stays unfilled.
        Query query = reference.orderByKey().equalTo(key_songtext);
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Songtext songtext = dataSnapshot.getValue(Songtext.class);
                completion_state = songtext.getCompletion_state();
                user_name = songtext.getUser_name();
                songtext_title = songtext.getTitle();
                songparts = songtext.getSongparts();
                // The stored parts are one string joined by §, for example "a§b§c" becomes three
                // entries.
                songparts_array = songparts.split("§");

                // -999 is the first visit: the language and sharing state come from the database,
                // and the stored state is remembered as the original. After a radio-button
                // rebuild, the choice from the arguments wins and the language passed along is
                // kept.
                if (sharing_state_selected == -999) {
                    language = songtext.getLanguage();
                    sharing_state = songtext.getSharing_state();
                    sharing_state_original = sharing_state;
                } else {
                    sharing_state = sharing_state_selected;
                }

                editors_count = songtext.getEditors_count();
                partners_count = songtext.getSharing_partners_count();

                // Runs on the database callback, so the widgets are filled only once the snapshot
                // has arrived.
                fillSongtextSettings();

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
     * Relies on the values set in findSongtext's callback; it is called only from there.
     */
    public void fillSongtextSettings() {

        // language is used directly as the spinner position, so the stored number must be a valid
        // index into the spinner's items.
        sp_language.setSelection(language);

        label = getString(R.string.editors_count) + " " + editors_count;
        tv_editors_count.setText(label);

        label = getString(R.string.partners_count) + " " + partners_count;
        tv_partners_count.setText(label);

        // Any value other than 0 or 500, including 1000, checks the public option.
        if (sharing_state == 0) {
            rb_hidden.setChecked(true);
        } else if (sharing_state == 500) {
            rb_private.setChecked(true);
            et_password_1.setVisibility(View.VISIBLE);
            et_password_2.setVisibility(View.VISIBLE);
            tv_partners_count.setVisibility(View.VISIBLE);
        } else {
            rb_public.setChecked(true);
        }
        cb_confirm_publication.setVisibility(View.VISIBLE);
        // Pre-checked only when the state read from the database was public. After a rebuild the
        // new fragment has original -1, so the box starts unchecked again.
        if (sharing_state_original == 1000) cb_confirm_publication.setChecked(true);

        label = completion_state + " %";
        tv_completion_state.setText(label);

    }

    /**
     * Each checked option runs its own branch. Only branches that pass their checks write to the
     * database and navigate away; failures leave the user on this screen.
     */
    public void saveSongSettings() {
        updates = new HashMap<>();
        if (rb_hidden.isChecked()) {
            updates.put("sharing_state", 0);
            saveRemainingSongSettings();
            startSongtextOutputFragment();
        }

        if (rb_private.isChecked()) {
            // Keeping an already private songtext with both password fields blank sends no
            // "password" key. updateChildren then leaves the stored password as it is.
            if (sharing_state_original == 500 && et_password_1.getText().toString().isEmpty() && et_password_2.getText().toString().isEmpty()) {
                updates.put("sharing_state", 500);
                saveRemainingSongSettings();
                startSongtextOutputFragment();
            } else if (!et_password_1.getText().toString().equals(et_password_2.getText().toString())) {
                Toast.makeText(getContext(), R.string.password_match, Toast.LENGTH_LONG).show();
                et_password_1.setText("");
                et_password_2.setText("");
                et_password_1.requestFocus();
            } else if (et_password_1.length() < 6) {
                Toast.makeText(getContext(), R.string.password_too_short, Toast.LENGTH_LONG).show();
                et_password_1.requestFocus();
            } else {
                updates.put("password", et_password_1.getText().toString());
                updates.put("sharing_state", 500);
                saveRemainingSongSettings();
                startSongtextOutputFragment();
                private_ok = true;
            }
        }

        if (rb_public.isChecked()) {
            // Going public needs the confirmation box. Without it, the box is highlighted and
            // nothing is saved.
            if (!cb_confirm_publication.isChecked()) {
                cb_confirm_publication.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMarkedField));
                Toast.makeText(getContext(), R.string.confirm_publication_alert, Toast.LENGTH_LONG).show();
                cb_confirm_publication.requestFocus();
            } else {
                // Besides the state, public songtexts get a publishable flag and a "publish"
                // notification, which is posted only for new songtexts.
                updates.put("publishable", true);
                updates.put("sharing_state", 1000);
                saveRemainingSongSettings();
                sendNotificationToDatabase("publish");
                startSongtextOutputFragment();
            }
        }
    }

    /**
     * Adds the spinner's language to the update map and applies it with updateChildren, which
     * writes only the listed keys under this songtext and leaves its other fields untouched.
     */
    public void saveRemainingSongSettings() {
        updates.put("language", sp_language.getSelectedItemPosition());
        reference = myDatabase.getReference("Songtexts");
        reference.child(key_songtext).updateChildren(updates);
    }

    /**
     * Builds a yes/no dialog in the app's custom dialog style; the no button just closes it.
     */
    public void openDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        builder.setMessage(R.string.delete_confirm_question_song);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // user_name is set only by the lookup callback, so if the songtext was never
                // loaded nothing is deleted. Either way, yes navigates to the song main view.
                if (user_name != null && user_name.length() > 1) deleteSongtext();
                startMainFragmentSong();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs its own key query rather than using the loaded data, then removes the matched child and
     * confirms with a toast once the callback fires.
     */
    public void deleteSongtext() {
        reference = myDatabase.getReference("Songtexts");
        Query query = reference.orderByKey().equalTo(key_songtext);
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Songtext songtext = dataSnapshot.getValue(Songtext.class);

                dataSnapshot.getRef().removeValue();
                Toast.makeText(getContext(), R.string.songtext_deleted, Toast.LENGTH_LONG).show();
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
     * Writes only when the fragment was opened for a new songtext. It builds a priority 2
     * notification that links the songtext and its script, with a localized "published" message.
     */
    private void sendNotificationToDatabase(String action) {
        if (is_new_songtext) {
            Notification notification = new Notification();
            notification.setUser_id(user_id);
            notification.setUser_name(user_name);
            notification.setAction(action);
            notification.setObject("songtext");
            notification.setKey_object(key_songtext);
            notification.setObject_2("script");
            notification.setKey_object_2(key_script);
            notification.setTitle(songtext_title);
            notification.setLanguage(sp_language.getSelectedItemPosition());
            notification.setPriority(2);
            notification.setDate(CommonFunctions.getCurrentDate());
            notification.setMessage(getString(R.string.songtext) + " \"" + songtext_title + "\" " + getString(R.string.published));

            reference = myDatabase.getReference("Notifications");

            // push() creates a new unique key on the client. The same key is stored inside the
            // notification and used as its node name.
            String key_notification = reference.push().getKey();
            notification.setKey(key_notification);
            reference.child(key_notification).setValue(notification);
        }
    }

    /**
     * Rebuilds the fragment with every argument onCreate reads, carrying over the current radio
     * choice and spinner language so the new view is drawn for them.
     */
    public void restartSongtextSettingsFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("key_script", key_script);
        bundle.putString("key_songtext", key_songtext);
        bundle.putInt("sharing_state_selected", sharing_state_selected);
        bundle.putInt("language", language);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        bundle.putBoolean("is_new_songtext", is_new_songtext);
        bundle.putString("keylist_songtext_backup", keylist_songtext_string_backup);
        bundle.putInt("list_position_backup", list_position_backup);

        SongtextSettingsFragment songtextSettingsFragment = new SongtextSettingsFragment();
        songtextSettingsFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, songtextSettingsFragment).addToBackStack(null).commit();
    }

    /**
     * A songtext at 100 percent completion gets the "done" message; any other value gets the
     * "saved" message.
     */
    public void startSongtextOutputFragment() {
        if (completion_state == 100) {
            Toast.makeText(getContext(), R.string.songtext_done, Toast.LENGTH_LONG).show();
        } else {
            label = getString(R.string.songtext_saved);
            Toast.makeText(getContext(), label, Toast.LENGTH_LONG).show();
        }

        Bundle bundle = new Bundle();
        bundle.putString("key_songtext", key_songtext);
        // The saved list key and position are passed on under the names the output view expects,
        // keylist_songtext and list_position.
        bundle.putString("keylist_songtext", keylist_songtext_string_backup);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        bundle.putInt("list_position", list_position_backup);

        SongtextOutputFragment songtextOutputFragment = new SongtextOutputFragment();
        songtextOutputFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, songtextOutputFragment).addToBackStack(null).commit();
    }

    /**
     * Opens the main view in song mode for the current user; no songtext key is passed on.
     */
    public void startMainFragmentSong() {

        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putBoolean("is_song", true);

        MainFragmentSong mainFragmentSong = new MainFragmentSong();
        mainFragmentSong.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content, mainFragmentSong).addToBackStack(null).commit();
    }

}
