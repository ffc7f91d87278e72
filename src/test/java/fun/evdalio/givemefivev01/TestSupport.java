/*
 * Helpers that tests combine to set up data, drive the app and read back its effects under
 * Robolectric. Each action that queues work is followed by idle(), so callbacks posted to the main
 * looper have run before the caller looks at views, fragments or collected values. read and list
 * attach a listener, drain the looper, then return whatever the callbacks gathered. listeners
 * reaches into private fields by reflection to count registrations made from a given class.
 */
package fun.evdalio.givemefivev01;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared steps of the tests: sign-in, launching the app, the drawer and reading the database. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs every task queued on the main looper, so posted callbacks and UI work finish before the
     * caller inspects state.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Stores a record at path from key/value pairs, as an administrator or another user would. */
    static void put(String path, Object... pairs) {
        Map<String, Object> record = new HashMap<>();
        // pairs must alternate String key then value, so its length must be even; for example
        // put("Tasks/t1", "name", "Run", "points", 5) stores {name=Run, points=5}.
        for (int i = 0; i < pairs.length; i += 2) {
            record.put((String) pairs[i], pairs[i + 1]);
        }
        // setValue replaces whatever was at path with exactly these keys.
        db(path).setValue(record);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Makes an account named userName, signs it in, and stores its Users record as sign-up does. */
    static String signIn(String userName) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String email = userName.toLowerCase() + "@mail.example";
        auth.createUserWithEmailAndPassword(email, "secret1");
        // The account must exist before getCurrentUser() is read on the next line, so queued work
        // runs first.
        idle();
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(userName).build());
        idle();
        String uid = auth.getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", uid);
        user.put("user_name", userName);
        // Keeps a lower-case copy beside the shown name, e.g. "Ann" and "ann".
        user.put("user_name_low", userName.toLowerCase());
        user.put("email", email);
        user.put("date", CommonFunctions.getCurrentDate());
        user.put("points_collected", 0);
        FirebaseDatabase.getInstance().getReference("Users").child(uid).setValue(user);
        return uid;
    }

    static MainActivity launchMain() {
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // real launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void drawer(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Fires the drawer item as if it were tapped; the idle() after it lets the resulting work
        // finish before shown() is read.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
    }

    static void click(View view, int id) {
        view.findViewById(id).performClick();
        idle();
    }

    /** The record at path, read once through the app's own class, or null when there is none. */
    static <T> T read(String path, Class<T> cls) {
        // A one-element array lets the anonymous listener hand its value out, since it cannot
        // assign a local variable.
        Object[] result = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing path yields null instead of a value converted from an empty snapshot.
                result[0] = dataSnapshot.exists() ? dataSnapshot.getValue(cls) : null;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        // If no callback ran during idle(), the slot is still null and null is returned.
        return cls.cast(result[0]);
    }

    /** The children that query matches, in its order, read through the app's own class. */
    static <T> List<T> list(Query query, Class<T> cls) {
        List<T> result = new ArrayList<>();
        ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each child the query matches arrives here in the query's order while idle()
                // runs.
                result.add(dataSnapshot.getValue(cls));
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
        query.addChildEventListener(listener);
        idle();
        // Detaching stops later changes from adding to the list after it is returned.
        query.removeEventListener(listener);
        return result;
    }

    /** How many listeners made in owner the stand-in store (the database or auth) holds. */
    static int listeners(Object store, Class<?> owner) throws Exception {
        // The private list has a different field name on each store: "listeners" on the auth
        // object, "registrations" on the database.
        Field field = store.getClass().getDeclaredField(store instanceof FirebaseAuth ? "listeners" : "registrations");
        field.setAccessible(true);
        int count = 0;
        for (Object entry : (List<?>) field.get(store)) {
            if (!(store instanceof FirebaseAuth)) {
                // Database entries wrap the listener in a "listener" field, while auth entries are
                // the listener itself.
                Field listener = entry.getClass().getDeclaredField("listener");
                listener.setAccessible(true);
                entry = listener.get(entry);
            }
            // Only classes declared inside owner count, such as an anonymous ValueEventListener
            // created in MainActivity; top-level classes have no enclosing class and are skipped.
            count += entry.getClass().getEnclosingClass() == owner ? 1 : 0;
        }
        return count;
    }
}
