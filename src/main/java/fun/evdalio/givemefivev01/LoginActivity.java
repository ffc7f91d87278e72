/*
 * Runs the login screen. It signs users in with Firebase by e-mail and password or anonymously,
 * and it sends password reset mails. It never opens the main menu directly after a sign-in; an
 * auth state listener, attached in onStart and detached in onStop, does that whenever a signed-in
 * user is present. onCreate reads intent extras that can switch the screen to an update notice
 * (when link_app_store is set) or open SignupActivity at once (when forwarding_login is "yes").
 */
package fun.evdalio.givemefivev01;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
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

public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    EditText et_email, et_password;
    String email;
    TextView tv_welcome_login;
    boolean is_preview;
    boolean is_user;
    String name;
    String label;
    Button btn_sign_up, btn_update;
    TextView tv_confirm, tv_confirm2;
    TextView tv_info_signup;
    TextView tv_login_or;
    Button btn_preview;
    String link_app_store;
    String message_update;
    /**
     * The "" default is replaced by getStringExtra in onCreate, which gives null when the extra is
     * missing, so later checks must handle null.
     */
    String forwarding_login = "";
    /**
     * Lets btnForgotPassword send only one reset request per activity instance, even if the
     * address is changed afterwards.
     */
    boolean first_click = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.drawable.evdalio_transparent_small);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        tv_welcome_login = findViewById(R.id.tv_welcome_login);
        tv_info_signup = findViewById(R.id.tv_info_signup);
        btn_sign_up = findViewById(R.id.btn_sign_up);
        btn_update = findViewById(R.id.btn_update);
        btn_preview = findViewById(R.id.btn_preview);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_confirm2 = findViewById(R.id.tv_confirm2);
        tv_confirm2 = findViewById(R.id.tv_confirm2);
        tv_login_or = findViewById(R.id.tv_login_or);

        //Activate firebase login
        mAuth = FirebaseAuth.getInstance();

        //Check if somebody is logged in
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Firebase calls this when the listener is registered and on each sign-in or
                // sign-out, so a null user (for example right after signOut in loginEmail) does
                // nothing.
                final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    //Obtain name
                    Intent i = getIntent();
                    // A non-empty "name" extra wins over the Firebase display name. With neither,
                    // the user counts as a preview user, which is the usual case after an
                    // anonymous sign-in.
                    name = i.getStringExtra("name");
                    if (name != null && !name.isEmpty()){
                        // For name "Ana" the label is the hello string, " Ana! ", the welcome
                        // string, then "!".
                        label = getString(R.string.hello) + " " + name + "! "
                                + getString(R.string.welcome) + "!";
                        is_user = true;
                    } else if (firebaseUser.getDisplayName() != null) {
                        label = getString(R.string.hello) + " " + firebaseUser.getDisplayName()
                                + "! " + getString(R.string.welcome) + "!";
                        is_user = true;
                    } else {
                        label = getString(R.string.hello) + "! "
                                + getString(R.string.welcome) + "!";
                        is_preview = true;
                    }
                    Toast.makeText(getApplicationContext(), label, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // Both flags are fields set only to true in this class, and they are sent as
                    // they stand.
                    intent.putExtra("is_preview", is_preview);
                    intent.putExtra("is_user", is_user);
                    LoginActivity.this.startActivity(intent);
                }
            }
        };

        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password_1);

        //Get application name text view to allow for scrolling
        tv_welcome_login = findViewById(R.id.tv_welcome_login);
        tv_welcome_login.setMovementMethod(new ScrollingMovementMethod());

        Intent intent = getIntent();
        //Read the extras passed to this activity
        if (getIntent() != null) {
            link_app_store = intent.getStringExtra("link_app_store");
            message_update = intent.getStringExtra("message_update");
            forwarding_login = intent.getStringExtra("forwarding_login");
        }
        //Show update page if version is outdated
        if (link_app_store != null) {
            btn_sign_up.setVisibility(View.GONE);
            tv_welcome_login.setVisibility(View.GONE);
            tv_info_signup.setVisibility(View.GONE);
            btn_preview.setVisibility(View.GONE);
            tv_login_or.setVisibility(View.GONE);
            tv_confirm.setText(R.string.version_outdated);
            tv_confirm2.setVisibility(View.VISIBLE);
            tv_confirm2.setText(message_update);
            btn_update.setVisibility(View.VISIBLE);
        }
        // The null check comes first because a missing extra overwrites the "" default with null.
        if (forwarding_login != null && forwarding_login.equals("yes")){
            Intent myintent = new Intent(getApplicationContext(), SignupActivity.class);
            startActivity(myintent);
        }
    }

    //Link to create new account
    public void btnSignupActivity(View v) {
        Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
        startActivity(intent);
    }

    //Button to update the app
    public void btnUpdate(View v) {
        // link_app_store is the address from the intent, and the update button is only made
        // visible in onCreate when it is non-null.
        goToUrl(link_app_store);
    }

    //Intent that shows website in browser
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    //Login user via e-mail, if account exists
    public void loginEmail (View v) {
        // The e-mail goes through CommonFunctions.removeBlancs, while the password is used exactly
        // as typed.
        String user_email = CommonFunctions.removeBlancs(et_email.getText().toString());
        String user_password = et_password.getText().toString();
        //Check for blank fields
        if (!user_email.isEmpty() && !user_password.isEmpty()) {
            // Signing out first means the auth listener sees a real change when the new sign-in
            // succeeds.
            mAuth.signOut();
            // Only failure is handled here. On success the auth listener shows the greeting and
            // starts MainActivity.
            mAuth.signInWithEmailAndPassword(user_email, user_password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                        //Delete password
                        et_password.setText("");
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
        }
    }

    //Send password recovery mail
    public void btnForgotPassword(View v) {
        String user_email = CommonFunctions.removeBlancs(et_email.getText().toString());
        // An empty string does not match this pattern either, so the isEmpty test on the next line
        // adds nothing beyond it.
        boolean is_email = Patterns.EMAIL_ADDRESS.matcher(user_email).matches();
        if (!user_email.isEmpty() && is_email) {
            // After the first valid request, later clicks do nothing and show no toast, whatever
            // the result of that request.
            if (first_click) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.sendPasswordResetEmail(user_email).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(getApplicationContext(), R.string.mail_password_reset_sent, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Set right after the request is sent, not when it finishes, so a failed send also
                // blocks any retry.
                first_click = false;
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.enter_valid_email, Toast.LENGTH_LONG).show();
        }
    }

    //Login anonymous user on button click
    public void btnAnonymousLogin(View v) {
        // On success the auth listener takes over. An anonymous user has no display name, so
        // without a "name" extra it is forwarded as a preview user.
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success
                    Log.d("Login", "signInAnonymously:success");
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w("Login", "signInAnonymously:failure", task.getException());
                    Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //Start authentication listener
    @Override
    protected void onStart() {
        super.onStart();
        // Registering makes Firebase report the current user at once, so a user who is already
        // signed in is sent on to MainActivity each time this screen starts.
        mAuth.addAuthStateListener(mAuthListener);
    }

    //Remove authentication listener
    @Override
    protected void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            // Detaching stops the listener from opening MainActivity while this screen is not
            // visible.
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    //Delete password when activity is resumed
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the password each time the screen comes back, for example on return from
        // SignupActivity or MainActivity.
        et_password.setText("");
    }

}
