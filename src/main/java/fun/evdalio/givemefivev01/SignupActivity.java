/*
 * Registers a new account with email and password, then claims a unique user name and stores the
 * profile. checkInput validates the form and calls register, whose success sets is_registered. The
 * sign-in that follows reaches the auth state listener, which calls checkUserName. A free name
 * leads to updateUserProfile, which sets the display name, writes the Users record and a
 * Notifications entry, and starts LoginActivity. The first_time flag is cleared while a step runs
 * and set again after a failure or a taken name, so the form can be sent again without creating a
 * second account.
 */
package fun.evdalio.givemefivev01;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class SignupActivity extends AppCompatActivity {

    EditText et_email;
    EditText et_password_1;
    EditText et_password_2;
    EditText et_user_name;
    EditText et_name;

    String email;
    String pass1;
    String pass2;
    String user_name;
    String user_id;

    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseAuth mAuth;

    User MyUserProfile;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReference;
    /**
     * The name query and its listener are kept so they can be removed before a new check or once a
     * free name is found.
     */
    Query queryRef;
    ValueEventListener listener;

    String key_storyboard;

    /**
     * Set once account creation succeeds; after that, a resent form only repeats the name check.
     */
    boolean is_registered;
    /**
     * True while the form may start a step; false while a registration or a name check is under
     * way.
     */
    boolean first_time = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setLogo(R.drawable.evdalio_transparent_small);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        et_email = findViewById(R.id.et_email);
        et_password_1 = findViewById(R.id.et_password_1);
        et_password_2 = findViewById(R.id.et_password_2);
        et_user_name = findViewById(R.id.et_user_name);
        et_name = findViewById(R.id.et_name);

        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // A signed-in user triggers the name check only after the form was sent (first_time
                // is false from register until a failure or a taken name) and while the email
                // field is filled in. This keeps the check from running for a session that existed
                // before the form was sent.
                if (user != null && !first_time && !et_email.getText().toString().isEmpty()) {
                        checkUserName();
                }
            }
        };

        firebaseDatabase = FirebaseDatabase.getInstance();
    }

    /**
     * The checks run in order and only the first failure is reported with a toast; nothing
     * proceeds unless all of them pass. The optional real name is not checked.
     */
    public void checkInput(View v) {
        email = et_email.getText().toString();
        email = CommonFunctions.removeBlancs(email);
        pass1 = et_password_1.getText().toString();
        pass2 = et_password_2.getText().toString();
        user_name = et_user_name.getText().toString();

        if (email.isEmpty() || pass1.isEmpty() || pass2.isEmpty() || user_name.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();

        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            Toast.makeText(getApplicationContext(), R.string.enter_valid_email, Toast.LENGTH_LONG).show();

        } else if (user_name.contains(" ")) {

            // Spaces get their own message here, before the letters-and-digits test below, which
            // would also reject them.
            Toast.makeText(getApplicationContext(), R.string.user_name_contains_blanks, Toast.LENGTH_LONG).show();

        } else if (user_name.length() <= 2) {

            // "ab" is refused here, while "abc" passes.
            Toast.makeText(getApplicationContext(), R.string.user_name_min_length, Toast.LENGTH_LONG).show();

        } else if (!user_name.matches("[a-zA-Z0-9]*")) {

            // Letters and digits only: "bob_1" fails and "bob1" passes.
            Toast.makeText(getApplicationContext(), R.string.user_name_only_letters_numbers, Toast.LENGTH_LONG).show();

        } else if (!pass1.equals(pass2)) {

            Toast.makeText(getApplicationContext(), R.string.password_match, Toast.LENGTH_LONG).show();
            // A mismatch clears both password fields.
            et_password_1.setText("");
            et_password_2.setText("");

        } else if (pass1.length() < 6) {

            // Six characters is the shortest password accepted; Firebase Auth also refuses shorter
            // ones.
            Toast.makeText(getApplicationContext(), R.string.password_too_short, Toast.LENGTH_LONG).show();

        } else {
            // Form Fields are filled out ins valid format
            Toast.makeText(getApplicationContext(), R.string.checking_entries, Toast.LENGTH_LONG).show();

            // With an account already created, only the name check is repeated, e.g. after a taken
            // name; while first_time is false a step is still running and a further press does
            // nothing.
            if (is_registered) { // registration successful
                if (first_time == true) {
                    checkUserName();
                }
            } else {
                if (first_time == true) {
                    register();
                }
            }
        }
    }

    public void register() {
        // Cleared before the request, so repeated presses cannot start a second registration.
        first_time = false;

        mAuth.createUserWithEmailAndPassword(email, pass1).addOnCompleteListener(SignupActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // The name check is not called here; the auth state listener calls it once the
                    // new user is signed in.
                    is_registered = true;
                } else {
                    // Resetting the flag lets the form be sent again after a failed account
                    // creation.
                    first_time = true;
                    Toast.makeText(getApplicationContext(), R.string.signup_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void checkUserName() {
        // Marks a check as running, so checkInput waits for its result.
        first_time = false;
        // The listener of an earlier check, left by a taken name, goes first.
        if (listener != null) queryRef.removeEventListener(listener);

        databaseReference = firebaseDatabase.getReference("Users");
        // Names are compared in lower case through user_name_low, so "Bob" counts as taken when
        // "bob" exists.
        queryRef = databaseReference.orderByChild("user_name_low").equalTo(et_user_name.getText().toString().toLowerCase());

        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.the_user_name) + " " + et_user_name.getText() + " " + getString(R.string.is_taken), Toast.LENGTH_LONG).show();
                    first_time = true;

                } else {
                    updateUserProfile();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled query also reopens the form.
                first_time = true;
                Toast.makeText(getApplicationContext(), R.string.signup_error, Toast.LENGTH_LONG).show();
            }
        };
        // The value listener stays attached until updateUserProfile or the next check removes it.
        // A name that is taken resets first_time so the form can be sent again.
        queryRef.addValueEventListener(listener);
    }

    public void updateUserProfile() {

        // The listener is removed before the Users record is written, because that record matches
        // the same query and would otherwise report the new user's own name as taken.
        queryRef.removeEventListener(listener);

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String str_user_name = et_user_name.getText().toString();
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(str_user_name)
                .build();

        user.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
                // createUserDatabase and sendNotificationToDatabase both read user_id, so it is
                // set first.
                user_id = mUser.getUid();

                createUserDatabase();

                sendNotificationToDatabase();

                // Start LoginActivity with e-mail and display name
                Intent intentLoginActivity = new Intent(getApplicationContext(), LoginActivity.class);
                intentLoginActivity.putExtra("email", email);
                intentLoginActivity.putExtra("name", et_name.getText().toString());
                startActivity(intentLoginActivity);
            }
        });
    }

    /**
     * Asks Firebase to email a verification link to the signed-in user; a toast appears only when
     * sending fails.
     */
    public void sendMail() {
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification()
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), R.string.confirmation_link, Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    /**
     * Writes the profile under Users/uid, replacing that node; user_name_low is the field
     * checkUserName queries, and the real name is stored only when one was entered.
     */
    public void createUserDatabase() {
        // Create user database
        MyUserProfile = new User();
        MyUserProfile.setUser_id(user_id);
        MyUserProfile.setEmail(email);
        MyUserProfile.setUser_name(user_name);
        MyUserProfile.setUser_name_low(user_name.toLowerCase());
        MyUserProfile.setDate(CommonFunctions.getCurrentDate());
        MyUserProfile.setPoints_collected(0);

        if (!et_name.getText().toString().isEmpty()){
            MyUserProfile.setName(et_name.getText().toString());
        }

        databaseReference = firebaseDatabase.getReference("Users");

        databaseReference.child(user_id).setValue(MyUserProfile);
    }

    private void sendNotificationToDatabase() {
        Notification myNotification = new Notification();
        myNotification.setUser_id(user_id);
        myNotification.setUser_name(user_name);
        myNotification.setAction("create");
        myNotification.setObject("user");
        myNotification.setPriority(2);
        myNotification.setDate(CommonFunctions.getCurrentDate());
        // Test if name is filled in
        if (!et_name.getText().toString().isEmpty()) {
            // The message names the real name when one was entered and falls back to the user name
            // otherwise.
            myNotification.setMessage(getString(R.string.user) + " \"" + et_name.getText().toString() + "\" " + getString(R.string.created));

        } else {
            myNotification.setMessage(getString(R.string.user) + " \"" + user_name + "\" " + getString(R.string.created));
        }
        databaseReference = firebaseDatabase.getReference("Notifications");
        // push() creates a new unique key, which is used as the child name and also stored inside
        // the notification.
        String key = databaseReference.push().getKey();
        myNotification.setKey(key);
        databaseReference.child(key).setValue(myNotification);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The auth state listener is attached only between onStart and onStop.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAuth.removeAuthStateListener(mAuthListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The password fields are cleared every time the activity resumes, so they must be typed
        // again.
        et_password_1.setText("");
        et_password_2.setText("");
    }
}
