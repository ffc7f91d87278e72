package fun.evdalio.givemefivev01;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

/**
 * Screen that picks a user name, signs in anonymously, reserves the name in the Users node and
 * opens MainActivity; it also shows an update page when a store link is passed.
 */
public class LoginSelectActivity extends AppCompatActivity {
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    EditText et_user_name;
    EditText et_name;
    Query queryRef;
    ValueEventListener listener;
    /**
     * Starts empty so the first click with an empty field is ignored entirely rather than showing
     * the empty-name message.
     */
    String user_name_old = "";
    FirebaseDatabase myDatabase;
    User MyUserProfile;
    DatabaseReference reference;
    String user_name, user_id;
    String link_app_store;
    String message_update;
    Button btn_update;
    TextView tv_confirm, tv_confirm2;
    TextView tv_login_select_welcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_select);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.drawable.evdalio_transparent_small);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        //Get text views, update button and input fields by view id
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_confirm2 = findViewById(R.id.tv_confirm2);
        tv_confirm2 = findViewById(R.id.tv_confirm2);
        tv_login_select_welcome = findViewById(R.id.tv_login_select_welcome);
        btn_update = findViewById(R.id.btn_update);

        et_user_name = findViewById(R.id.et_user_name);
        et_name = findViewById(R.id.et_name);
        //Activate firebase login
        mAuth = FirebaseAuth.getInstance();
        //Get instance of the database
        myDatabase = FirebaseDatabase.getInstance();

        Intent intent = getIntent();
        //Read the extras passed to this activity
        if (getIntent() != null) {
            link_app_store = intent.getStringExtra("link_app_store");
            message_update = intent.getStringExtra("message_update");
        }
        //Show update page if version is outdated
        if (link_app_store != null) {
            tv_login_select_welcome.setVisibility(View.GONE);
            tv_confirm.setText(R.string.version_outdated);
            tv_confirm2.setVisibility(View.VISIBLE);
            tv_confirm2.setText(message_update);
            btn_update.setVisibility(View.VISIBLE);
        }
    }

    //Button to update the app
    public void btnUpdate(View v) {
        goToUrl(link_app_store);
    }

    //Intent that shows website in browser
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    //Login anonymous user and check user name availability on button click
    public void btnAnonymousLogin(View v) {
        //Only continue if the user name changed since the last click
        if (!user_name_old.equals(et_user_name.getText().toString())) {
            user_name_old = et_user_name.getText().toString();
            //Check that user name is not empty
            if (et_user_name.getText().toString().isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.enter_user_name, Toast.LENGTH_LONG).show();
                //Check that user name does not contain blanks
            } else if (et_user_name.getText().toString().contains(" ")) {
                Toast.makeText(getApplicationContext(), R.string.user_name_contains_blanks, Toast.LENGTH_LONG).show();
                //Check that user name is long enough
            } else if (et_user_name.getText().toString().length() < 6) {
                Toast.makeText(getApplicationContext(), R.string.user_name_too_short, Toast.LENGTH_LONG).show();
                //Check that user name does not contain give or five
            } else if (et_user_name.getText().toString().toLowerCase().contains("give")
                    || et_user_name.getText().toString().toLowerCase().contains("five")) {
                Toast.makeText(getApplicationContext(), R.string.user_name_give_five, Toast.LENGTH_LONG).show();
            } else {
                anonymousLogin();
            }
        }
    }

    //Link to the login page
    public void btnLoginActivity(View v) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    //Make anonymous login and check if user name is available
    public void anonymousLogin () {
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success
                    Log.d("Login", "signInAnonymously:success");
                    // The name is checked only after sign-in, since the database query runs as the
                    // anonymous user.
                    checkUserName();
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w("Login", "signInAnonymously:failure", task.getException());
                    Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                    // The same name may be tried again.
                    user_name_old = "";
                }
            }
        });
    }

    //Check the availability of the user name
    public void checkUserName() {
        reference = myDatabase.getReference("Users");
        // The listener of an earlier check, left by a taken name, goes first.
        if (listener != null) queryRef.removeEventListener(listener);
        // Names are compared in lowercase through the user_name_low field, so "Alice1" and
        // "alice1" count as the same name.
        queryRef = reference.orderByChild("user_name_low").equalTo(et_user_name.getText().toString().toLowerCase());
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When taken, the listener stays attached until the next check, so a later change
                // to the query result can still call this method.
                if (dataSnapshot.exists()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.the_user_name) + " "
                            + et_user_name.getText() + " " + getString(R.string.is_taken), Toast.LENGTH_LONG).show();
                    User MyQueryResult = dataSnapshot.getValue(User.class);
                } else {
                    // Removed before writing the profile, so the new user's own record does not
                    // trigger this listener again and report its own name as taken.
                    queryRef.removeEventListener(listener);
                    // Nothing reserves the name between this check and the write in
                    // createUserDatabase, so two users can claim it at the same time.
                    updateUserProfile();
                    Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                user_name_old = "";
            }
        };
        queryRef.addValueEventListener(listener);
    }

    //Update the user profile with the user name of the anonymous user
    public void updateUserProfile() {
        UserProfileChangeRequest profileUpdates;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user_name = et_user_name.getText().toString();
        profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(user_name).build();
        //Create listener
        user.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The profile result is not checked; the database record and navigation happen
                // whether or not the display name update succeeded.
                FirebaseUser user = mAuth.getCurrentUser();
                user_id = user.getUid();
                Log.d("Login", "user ID" + user_id);
                // Must run after user_id is set above, because createUserDatabase uses it as the
                // record key.
                createUserDatabase();
                //Start Main Menu
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });
    }

    //Create a new user database for anonymous login using name and date
    public void createUserDatabase() {
        Log.d("Login", "user database");
        //Create User object for database
        MyUserProfile = new User();
        MyUserProfile.setUser_id(user_id);
        MyUserProfile.setUser_name(user_name);
        // Stores the lowercase copy the availability query in checkUserName searches on.
        MyUserProfile.setUser_name_low(user_name.toLowerCase());
        //Use today's date as registration date
        MyUserProfile.setDate(CommonFunctions.getCurrentDate());
        // The real name is optional; when the field is empty the name property is left unset.
        if (!et_name.getText().toString().isEmpty()) {
            MyUserProfile.setName(et_name.getText().toString());
        }
        reference = myDatabase.getReference("Users");
        // Keyed by the Firebase uid, so each anonymous account has at most one Users record, and a
        // later write for the same uid replaces it.
        reference.child(user_id).setValue(MyUserProfile);
    }

}
