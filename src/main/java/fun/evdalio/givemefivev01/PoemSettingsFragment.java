/*
 * Shows and edits a poem's sharing state (hidden, private with password, or public) and language,
 * reading the poem from the Firebase "Poems" node and writing changes back. onCreateView binds the
 * views and starts two asynchronous reads: one scans "Scripts" to set is_linked_to_script, the
 * other loads the poem and ends in fillPoemSettings. A radio click does not update the screen in
 * place; it rebuilds the fragment with the chosen state and spinner position in its arguments, so
 * findPoem applies that choice instead of the stored one. Saving checks the chosen state, writes a
 * partial update and opens PoemOutputFragment, while an allowed delete removes the poem and opens
 * MainFragmentPoem.
 */
package fun.evdalio.givemefivev01;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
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
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class PoemSettingsFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    String user_name, user_id, mode = "", key_storyboard, key_poem, keylist_poem_string_backup, poem_title, poem, label;
    Integer list_position_backup;
    /**
     * Sharing states are coded as 0 hidden, 500 private and 1000 public. sharing_state_original
     * keeps -1 unless findPoem loads the stored state, which happens only when
     * sharing_state_selected is -999.
     */
    Integer sharing_state, sharing_state_selected, sharing_state_original = -1, completion_state, language, editors_count, partners_count;
    Boolean publishable;

    /**
     * is_linked_to_script is only ever set to true, by the Scripts listener, and openDeleteDialog
     * reads it.
     */
    boolean is_linked_to_script, is_new_poem, private_ok;

    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    ValueEventListener listener;
    Map<String, Object> updates;

    RadioGroup rg_sharing_state;
    RadioButton rb_hidden, rb_private, rb_public;
    EditText et_password_1, et_password_2;
    CheckBox cb_confirm_publication;
    TextView tv_remark_private, tv_remark_public;
    TextView tv_editors_count, tv_partners_count, tv_completion_state;
    FloatingActionButton btn_save_poem_settings, btn_delete_poem;
    Spinner sp_language;
    View view;

    private String mParam1;
    private String mParam2;

    public PoemSettingsFragment() {
    }

    public static PoemSettingsFragment newInstance(String param1, String param2) {
        PoemSettingsFragment fragment = new PoemSettingsFragment();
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

        // These keys are set by the opening caller or by restartPoemSettingsFragment;
        // Bundle.getInt yields 0 for an absent key, which as a sharing state would mean hidden.
        if (getArguments() != null) {
            key_storyboard = getArguments().getString("key_storyboard");
            key_poem = getArguments().getString("key_poem");
            user_id = getArguments().getString("user_id");
            mode = getArguments().getString("mode");
            sharing_state_selected = getArguments().getInt("sharing_state_selected");
            language = getArguments().getInt("language");
            is_new_poem = getArguments().getBoolean("is_new_poem");
            keylist_poem_string_backup = getArguments().getString("keylist_poem_backup");
            list_position_backup = getArguments().getInt("list_position_backup");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_poem_settings, container, false);

        // The views read by fillPoemSettings are bound here, before findPoem starts, because its
        // callback fills them.
        sp_language = view.findViewById(R.id.sp_language);
        rg_sharing_state = view.findViewById(R.id.rg_sharing_state);
        tv_remark_private = view.findViewById(R.id.tv_remark_private);
        tv_remark_public = view.findViewById(R.id.tv_remark_public);
        rb_hidden = view.findViewById(R.id.rb_hidden);
        rb_private = view.findViewById(R.id.rb_private);
        rb_public = view.findViewById(R.id.rb_public);
        et_password_1 = view.findViewById(R.id.et_password_1);
        et_password_2 = view.findViewById(R.id.et_password_2);
        cb_confirm_publication = view.findViewById(R.id.cb_confirm_publication);
        cb_confirm_publication.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));
        tv_editors_count = view.findViewById(R.id.tv_editors_count);
        tv_partners_count = view.findViewById(R.id.tv_partners_count);
        tv_completion_state = view.findViewById(R.id.tv_completion_state);

        hideSoftKeyboard();

        // Both reads run asynchronously and each reassigns the shared reference field before
        // attaching its listener. A delete tapped before the Scripts data arrives sees
        // is_linked_to_script still false.
        checkIfLinkedToScript();
        findPoem();

        btn_delete_poem = view.findViewById(R.id.btn_delete_poem);
        btn_delete_poem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeleteDialog();
            }
        });

        btn_save_poem_settings = view.findViewById(R.id.btn_new_songtext);
        btn_save_poem_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePoemSettings();
            }
        });

        // Each radio records its state code and the current spinner position, then rebuilds the
        // fragment. Tapping Private, for example, restarts with sharing_state_selected 500, so the
        // new instance shows the password fields.
        rb_hidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharing_state_selected = 0;
                language = sp_language.getSelectedItemPosition();
                restartPoemSettingsFragment();
            }
        });

        rb_private.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharing_state_selected = 500;
                language = sp_language.getSelectedItemPosition();
                restartPoemSettingsFragment();
            }
        });

        rb_public.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharing_state_selected = 1000;
                language = sp_language.getSelectedItemPosition();
                restartPoemSettingsFragment();
            }
        });

        // In competition mode the language is fixed and only the hidden option stays visible.
        if(mode != null && mode.equals("competition")){
            sp_language.setEnabled(false);
            tv_remark_private.setVisibility(View.GONE);
            rb_private.setVisibility(View.GONE);
            tv_remark_public.setVisibility(View.GONE);
            rb_public.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The token of the focused view is needed to close the keyboard, so nothing is done when no
     * view has focus.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * orderByKey().equalTo(key_poem) matches at most one child, since keys are unique, so
     * onChildAdded fires once with that poem when it exists. The other callbacks are left empty.
     */
    public void findPoem() {
        reference = myDatabase.getReference("Poems");
        reference.orderByKey().equalTo(key_poem).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Poem found_poem = dataSnapshot.getValue(Poem.class);
                completion_state = found_poem.getCompletion_state();
                user_name = found_poem.getUser_name();
                poem_title = found_poem.getTitle();
                poem = found_poem.getPoem();
                // -999 means "show what is stored": language, state and the original state come
                // from the poem. Any other value is a radio choice made before the restart, and
                // the language then stays as passed in the arguments.
                if (sharing_state_selected == -999) {
                    language = found_poem.getLanguage();
                    sharing_state = found_poem.getSharing_state();
                    sharing_state_original = sharing_state;
                } else {
                    sharing_state = sharing_state_selected;
                }
                publishable = found_poem.getPublishable();
                editors_count = found_poem.getEditors_count();
                partners_count = found_poem.getSharing_partners_count();

                // Runs only after every field above is set, since fillPoemSettings reads them all.
                fillPoemSettings();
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
     * Labels join a string resource and a count, e.g. editors_count 3 gives the editors text
     * followed by " 3". The three state checks are independent, and each one can only show or
     * check views, never hide them.
     */
    public void fillPoemSettings() {
        sp_language.setSelection(language);
        label = getString(R.string.editors_count) + " " + editors_count;
        tv_editors_count.setText(label);
        label = getString(R.string.partners_count) + " " + partners_count;
        tv_partners_count.setText(label);
        if (sharing_state == 0) {
            rb_hidden.setChecked(true);
        }
        if (sharing_state == 500) {
            rb_private.setChecked(true);
            // An already private poem gets a hint that entering a password changes it, matching
            // the blank-fields case in savePoemSettings.
            if (sharing_state_original == 500) {
                et_password_1.setHint(R.string.change_password);
            }
            et_password_1.setVisibility(View.VISIBLE);
            et_password_2.setVisibility(View.VISIBLE);
            tv_partners_count.setVisibility(View.VISIBLE);
        }
        if (sharing_state == 1000) {
            rb_public.setChecked(true);
            cb_confirm_publication.setVisibility(View.VISIBLE);
            // The confirmation box starts checked only when the stored poem is already public.
            // After a radio restart sharing_state_original is -1, so it starts unchecked.
            if (sharing_state_original == 1000) {
                cb_confirm_publication.setChecked(true);
            }
        }
        label = completion_state + " %";
        tv_completion_state.setText(label);
    }

    /**
     * Buttons in one RadioGroup are exclusive, so at most one branch below runs. Each success path
     * writes and leaves the screen, and each failure path shows a toast and stays.
     */
    public void savePoemSettings() {

        updates = new HashMap<>();

        if (rb_hidden.isChecked()) {
            updates.put("sharing_state", 0);
            saveRemainingPoemSettings();
            startPoemOutputFragment();
        }

        if (rb_private.isChecked()) {
            // Keeps the existing password: a poem that was private when loaded, with both fields
            // left blank, is saved without a "password" key. After a radio restart the original is
            // -1, so a new password is always required.
            if(sharing_state_original == 500 && et_password_1.getText().toString().isEmpty() && et_password_2.getText().toString().isEmpty()){
                updates.put("sharing_state", 500);
                saveRemainingPoemSettings();
                startPoemOutputFragment();
            }else {
                // Fields must match and be at least 6 characters long. "abc12" in both gives
                // length 5, so a too-short toast. Blank fields also match, and length 0 fails the
                // same way.
                if (et_password_1.getText().toString().equals(et_password_2.getText().toString())) {
                    if (et_password_1.length() >= 6) {
                        updates.put("password", et_password_1.getText().toString());
                        updates.put("sharing_state", 500);
                        saveRemainingPoemSettings();
                        startPoemOutputFragment();
                        private_ok = true;
                    } else {
                        Toast.makeText(getContext(), R.string.password_too_short, Toast.LENGTH_LONG).show();
                        et_password_1.requestFocus();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.password_match, Toast.LENGTH_LONG).show();
                    et_password_1.setText("");
                    et_password_2.setText("");
                    et_password_1.requestFocus();
                }
            }
        }

        if (rb_public.isChecked()) {
            if (cb_confirm_publication.isChecked()) {
                // Only the first publication, when publishable is null or false, creates a
                // notification. Re-saving an already publishable poem does not.
                if (publishable == null || publishable == false) {
                    sendNotificationToDatabase("publish");
                }
                updates.put("publishable", true);
                updates.put("sharing_state", 1000);
                saveRemainingPoemSettings();
                startPoemOutputFragment();
            } else {
                // Unconfirmed publication marks the checkbox, and nothing is written.
                cb_confirm_publication.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMarkedField));
                Toast.makeText(getContext(), R.string.confirm_publication_alert, Toast.LENGTH_LONG).show();
                cb_confirm_publication.requestFocus();
            }
        }
    }

    /**
     * Every save path adds the language here. updateChildren writes only the keys in the map, so
     * the poem's other fields under Poems/key_poem stay as they are.
     */
    public void saveRemainingPoemSettings() {
        updates.put("language", sp_language.getSelectedItemPosition());
        reference = myDatabase.getReference("Poems");
        reference.child(key_poem).updateChildren(updates);
    }

    /**
     * Builds a yes/no dialog. "No" only closes it, and "yes" may still refuse.
     */
    public void openDeleteDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext(), R.style.CustomDialogTheme);
        dialogBuilder.setMessage(R.string.delete_confirm_question);
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion is refused when any script lists this poem, or when user_name is
                // missing or shorter than 2 characters. It is also refused when findPoem has not
                // yet loaded the poem, because user_name is still null then.
                if (is_linked_to_script || user_name == null || user_name.length() <= 1) {
                    Toast.makeText(getContext(), R.string.poem_linked_to_script, Toast.LENGTH_LONG).show();
                } else {
                    deletePoem();
                    startMainFragmentPoem();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialogObject = dialogBuilder.create();
        alertDialogObject.show();
    }

    /**
     * onChildAdded fires for every script already stored and for each one added later. Any script
     * whose selected_poems contains key_poem sets the flag.
     */
    public void checkIfLinkedToScript() {
        reference = myDatabase.getReference("Scripts");
        reference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Script script = dataSnapshot.getValue(Script.class);
                if (script.getSelected_poems().contains(key_poem)) {
                    is_linked_to_script = true;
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
     * Queries the same single child as findPoem and removes it once it is delivered.
     */
    public void deletePoem() {
        reference = myDatabase.getReference("Poems");
        reference.orderByKey().equalTo(key_poem).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Poem poem = dataSnapshot.getValue(Poem.class);
                // Removes through the snapshot's own reference, i.e. Poems/key_poem, and then
                // confirms with a toast.
                dataSnapshot.getRef().removeValue();

                Toast.makeText(getContext(), R.string.poem_deleted, Toast.LENGTH_LONG).show();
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
     * Describes the publication with the poem's cached title, text and author, and with the
     * spinner's current language. The message reads as the poem string, the quoted title, then the
     * published string.
     */
    private void sendNotificationToDatabase(String action) {
        Notification notification = new Notification();
        notification.setUser_id(user_id);
        notification.setUser_name(user_name);
        notification.setAction(action);
        notification.setObject("poem");
        notification.setKey_object(key_poem);
        notification.setObject_2("storyboard");
        notification.setKey_object_2(key_storyboard);
        notification.setTitle(poem_title);
        notification.setPoem(poem);
        notification.setLanguage(sp_language.getSelectedItemPosition());
        notification.setPriority(2);
        notification.setDate(CommonFunctions.getCurrentDate());
        notification.setMessage(getString(R.string.poem) + " \"" + poem_title + "\" " + getString(R.string.published));
        reference = myDatabase.getReference("Notifications");
        // push() creates a new unique child key. It is stored inside the notification as well as
        // used as its path, so the record knows its own key.
        String id = reference.push().getKey();
        notification.setKey(id);
        reference.child(id).setValue(notification);
    }

    /**
     * Passes every argument onCreate reads, so the new instance keeps the poem, context and
     * back-navigation data along with the new choice. addToBackStack lets Back return to the
     * previous settings screen.
     */
    public void restartPoemSettingsFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("key_storyboard", key_storyboard);
        bundle.putString("key_poem", key_poem);
        bundle.putInt("sharing_state_selected", sharing_state_selected);
        bundle.putInt("language", language);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        bundle.putBoolean("is_new_poem", is_new_poem);
        bundle.putString("keylist_poem_backup", keylist_poem_string_backup);
        // putInt needs an int, so list_position_backup is unboxed here.
        bundle.putInt("list_position_backup", list_position_backup);
        PoemSettingsFragment settings_fragment = new PoemSettingsFragment();
        settings_fragment.setArguments(bundle);
        this.getFragmentManager().beginTransaction().replace(R.id.fl_main_content, settings_fragment).addToBackStack(null).commit();
    }

    /**
     * The toast text depends on whether the loaded poem is complete: 100 shows the done message,
     * and any other value, e.g. 80, shows the saved message.
     */
    public void startPoemOutputFragment() {
        if (completion_state == 100) {
            Toast.makeText(getContext(), R.string.poem_done, Toast.LENGTH_LONG).show();
        } else {
            label = getString(R.string.poem_saved);
            Toast.makeText(getContext(), label, Toast.LENGTH_LONG).show();
        }

        Bundle bundle = new Bundle();
        bundle.putString("key_poem", key_poem);
        // The backup list and position from this fragment's arguments are handed on under the keys
        // PoemOutputFragment reads, "keylist_poem" and "list_position".
        bundle.putString("keylist_poem", keylist_poem_string_backup);
        bundle.putString("user_id", user_id);
        bundle.putString("mode", mode);
        bundle.putInt("list_position", list_position_backup);
        PoemOutputFragment poem_output_fragment = new PoemOutputFragment();
        poem_output_fragment.setArguments(bundle);
        this.getFragmentManager().beginTransaction().replace(R.id.fl_main_content, poem_output_fragment).addToBackStack(null).commit();
    }

    /**
     * Called right after deletePoem starts, so navigation does not wait for the removal to finish.
     */
    public void startMainFragmentPoem() {
        MainFragmentPoem main_fragment = new MainFragmentPoem();
        this.getFragmentManager().beginTransaction().replace(R.id.fl_main_content, main_fragment).addToBackStack(null).commit();
    }

}
