/*
 * Stores one user's recording link for a song text. onCreate takes the signed-in user and the
 * key_songtext extra, then findSongtext queries that song text, and its callback fills
 * songtext_title and category some time later. btnSaveRecording refuses an empty link, builds a
 * Recording from these shared fields and writes it under a new push key. If Save is pressed before
 * the query has answered, the record is written with a null title and category.
 */
package fun.evdalio.givemefivev01;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

/**
 * Popup that SongtextOutputFragment opens with the extra key_songtext while the recording page of
 * the song text is shown in the browser. It takes the link of the user's recording and stores it
 * as a Recording under Recordings/<push key>, then closes.
 */
public class RecordingInputPopup extends AppCompatActivity {
    EditText et_recording_link;
    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    String user_id, user_name, key_songtext, songtext_title;
    Integer category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_input_popup);

        et_recording_link = findViewById(R.id.et_recording_link);

        // getCurrentUser() is null when nobody is signed in, so this screen needs a signed-in
        // session.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user_id = user.getUid();
        user_name = user.getDisplayName();

        myDatabase = FirebaseDatabase.getInstance();
        key_songtext = getIntent().getStringExtra("key_songtext");
        findSongtext();
    }

    public void findSongtext() {
        reference = myDatabase.getReference("Songtexts");
        // orderByKey().equalTo matches at most the one child named key_songtext; if none exists,
        // onChildAdded never runs and both fields stay null.
        Query query = reference.orderByKey().equalTo(key_songtext);
        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Songtext songtext = dataSnapshot.getValue(Songtext.class);
                // Title and category are copied only once; onChildChanged is empty, so later edits
                // to the song text are not picked up.
                songtext_title = songtext.getTitle();
                category = songtext.getCategory();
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

    //Save button (android:onClick in the layout)
    public void btnSaveRecording(View v) {
        // The link is trimmed first, so a link made only of blanks counts as empty.
        String link = et_recording_link.getText().toString().trim();
        if (link.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.recording_link_missing, Toast.LENGTH_LONG).show();
            return;
        }
        Recording recording = new Recording();
        recording.setUser_id(user_id);
        recording.setUser_name(user_name);
        recording.setKey_songtext(key_songtext);
        recording.setTitle(songtext_title);
        recording.setCategory(category);
        recording.setLink(link);
        recording.setDate(CommonFunctions.getCurrentDate());

        reference = myDatabase.getReference("Recordings");
        // push() makes a unique key on the device; it becomes both the child name and the record's
        // own key field.
        String key_recording = reference.push().getKey();
        recording.setKey(key_recording);
        reference.child(key_recording).setValue(recording);

        // The toast and finish() run right after setValue, without waiting for the write to
        // complete.
        Toast.makeText(getApplicationContext(), R.string.recording_saved, Toast.LENGTH_LONG).show();
        finish();
    }
}
