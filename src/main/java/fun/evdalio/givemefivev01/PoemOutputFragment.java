/*
 * Shows one poem read from the realtime database and lets the reader page through a
 * comma-separated list of poem keys, switch line capitalization, share the text, edit their own
 * poem, give a golden feather in competition modes, or add the poem to a script. onCreate reads
 * the launch arguments and builds keylist_poem, and onCreateView wires the buttons and starts
 * findUser and findPoem. The findPoem listener fills the poem fields and then calls
 * findStoryboard, whose listener sets the action button, the background and finally the text
 * views, so nothing is shown until both reads have returned. Paging moves page_count,
 * setupPoemOutputFragment swaps key_poem, and findPoem runs again. Points for sharing are credited
 * in onResume, after the share chooser returns.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Its fields are shared state filled in by asynchronous database listeners; sharePoem,
 * giveGoldenFeather and startScriptInputFragment read them and so need findPoem, findStoryboard
 * and findUser to have delivered first.
 */
public class PoemOutputFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    FirebaseDatabase myDatabase;
    DatabaseReference reference;

    ConstraintLayout cl_poem_output;
    TextView tv_poem_title, tv_poem_user_name, tv_poem;
    ImageButton ib_correct_poem, ib_share_poem, ib_edit_poem_or_golden_feather;
    FloatingActionButton btn_home;
    ImageView iv_left, iv_right;

    String poem_title, poem, user_name_poem, user_name_storyboard, user_id_poem, user_id, user_name,
            key_storyboard, key_poem, poem_corrected = "", keylist_poem_string,
            golden_feathers_poem, golden_feather_givers, creator, selected_poems, script_team, script_title,
            user_name_storyboard_from_poem, team, mode = "";
    /**
     * page_count is the index in keylist_poem of the poem on screen, and list_position is the
     * index the fragment was opened at.
     */
    Integer points_collected, points_calculated, completion_state, language_poem, page_count = 0, list_position = 0,
            golden_feathers_poem_count, page_count_script, script_category;
    /**
     * addPoints_share is set by sharePoem and consumed once in onResume.
     */
    boolean is_private, is_script, addPoints_share;

    /**
     * keylist_poem holds the keys that can be paged through, in order. list_key_poem_viewed holds
     * each key shown so far, without duplicates, and is only created when a key list was passed
     * in.
     */
    ArrayList<String> keylist_poem, list_key_poem_viewed;

    public PoemOutputFragment() {}

    public static PoemOutputFragment newInstance(String param1, String param2) {
        PoemOutputFragment fragment = new PoemOutputFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing argument keys give null for strings, 0 for ints and false for booleans.
        if (getArguments() != null) {
            key_poem = getArguments().getString("key_poem");
            keylist_poem_string = getArguments().getString("keylist_poem");
            user_id = getArguments().getString("user_id");
            mode = getArguments().getString("mode");
            list_position = getArguments().getInt("list_position");
            is_private = getArguments().getBoolean("is_private");
            is_script = getArguments().getBoolean("is_script");
            selected_poems = getArguments().getString("selected_poems");
            script_team = getArguments().getString("script_team");
            script_title = getArguments().getString("script_title");
            page_count_script = getArguments().getInt("page_count");
            script_category = getArguments().getInt("script_category");
        }
        // A passed list is split at each comma, so "a,b,c" gives [a, b, c]. The starting index
        // becomes page_count and the starting key counts as viewed. Without a list, the single
        // key_poem forms a one-entry list, and the arrows then have nothing to page to.
        if (keylist_poem_string != null) {
            keylist_poem = new ArrayList<>(Arrays.asList(keylist_poem_string.split(",")));
            page_count = list_position;
            list_key_poem_viewed = new ArrayList<>();
            list_key_poem_viewed.add(key_poem);
        } else {
            keylist_poem = new ArrayList<>();
            keylist_poem.add(key_poem);
            list_position = 0;
        }
        myDatabase = FirebaseDatabase.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds the views and click handlers; the data reads started at
        // the end fill the views later.
        View view = inflater.inflate(R.layout.fragment_poem_output, container, false);
        cl_poem_output = view.findViewById(R.id.cl_poem_output);
        tv_poem_title = view.findViewById(R.id.tv_poem_title);
        tv_poem_user_name = view.findViewById(R.id.tv_poem_user_name_poem_output);
        tv_poem = view.findViewById(R.id.tv_poem);
        ib_correct_poem = view.findViewById(R.id.ib_correct_poem);
        ib_correct_poem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                correctPoem();
            }
        });
        ib_share_poem = view.findViewById(R.id.ib_share_poem);
        ib_share_poem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePoem();
            }
        });
        btn_home = view.findViewById(R.id.btn_home);
        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_script) {
                    if (selected_poems == null) selected_poems = "";
                    if (selected_poems.split(",").length < 5) {
                        // contains checks the joined string, so a key already in the selection is
                        // refused with a toast and no navigation.
                        if (!selected_poems.contains(key_poem)) {
                            if (selected_poems.isEmpty()) {
                                selected_poems = key_poem;
                                script_team = team;
                            } else {
                                selected_poems = selected_poems + "," + key_poem;
                                script_team = script_team + "\u00a7" + team;
                            }
                            Toast.makeText(getContext(), R.string.text_added, Toast.LENGTH_LONG).show();
                            startScriptInputFragment();
                        } else Toast.makeText(getContext(), R.string.script_contains_poem, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), R.string.script_complete, Toast.LENGTH_LONG).show();
                        startScriptInputFragment();
                    }
                } else startMainFragmentPoem();
            }
        });
        // The same floating button shows an add icon in script mode and otherwise returns to the
        // main poem screen.
        if (is_script) btn_home.setImageResource(R.drawable.ic_add);
        ib_edit_poem_or_golden_feather = view.findViewById(R.id.ib_edit_poem);
        ib_edit_poem_or_golden_feather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In competition modes a feather can only be given after every key in keylist_poem
                // has been viewed. Comparing the two sizes is enough because
                // setupPoemOutputFragment never adds a key twice.
                if (mode != null && mode.startsWith("competition")) {
                    if (list_key_poem_viewed.size() == keylist_poem.size()) giveGoldenFeather(); else {
                        Toast.makeText(getContext(), R.string.read_all_poems_before_rating, Toast.LENGTH_LONG).show();
                    }
                } else startPoemInputFragment();
            }
        });
        // findUser and findPoem run asynchronously, and either may finish first.
        hideSoftKeyboard();
        findUser();
        findPoem();
        iv_left = view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving back hides the left arrow on the first page and shows the right arrow
                // again when leaving the last page. With four keys, going from page 3 to page 2
                // matches size - 2, so the right arrow reappears. With two keys, page 0 is also
                // size - 2, so that case is handled inside the first branch.
                if (page_count > 0) {
                    page_count--;
                    if (page_count == 0) {
                        iv_left.setVisibility(View.INVISIBLE);
                        if (keylist_poem.size() == 2) iv_right.setVisibility(View.VISIBLE);
                    } else if (page_count == keylist_poem.size() - 2) iv_right.setVisibility(View.VISIBLE);
                    setupPoemOutputFragment();
                    findPoem();
                }
            }
        });
        iv_right = view.findViewById(R.id.iv_right);
        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the left arrow. With three keys, going from page 1 to page 2 reaches
                // size - 1 and hides the right arrow; at the last page a toast is shown instead of
                // moving.
                if (keylist_poem.size() > 1) {
                    if (page_count < (keylist_poem.size() - 1)) {
                        page_count++;
                        if (page_count == 1) {
                            iv_left.setVisibility(View.VISIBLE);
                            if (keylist_poem.size() == 2) iv_right.setVisibility(View.INVISIBLE);
                        } else if (page_count == keylist_poem.size()-1) iv_right.setVisibility(View.INVISIBLE);
                        setupPoemOutputFragment();
                        findPoem();
                    } else Toast.makeText(getContext(), R.string.no_more_poems, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Sets the arrows' starting visibility from the opening index; private poems hide both
        // arrows.
        if (page_count == 0 || is_private) iv_left.setVisibility(View.INVISIBLE);
        if ((keylist_poem != null && (page_count == (keylist_poem.size() - 1))) || is_private) {
            iv_right.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Records the feather twice: the storyboard's golden_feather_givers gets the viewer's id,
     * which limits each viewer to one feather per storyboard, and the poem's golden_feathers list
     * and count grow. For example, "u1" with count 1 becomes "u1,u2" with count 2, and an empty
     * list becomes the single id with count 1. The button is then hidden, a notification is
     * written, and 30 points are added with source "rating", which shows a snackbar.
     */
    public void giveGoldenFeather() {
        if (golden_feather_givers != null && golden_feather_givers.contains(user_id)) {
            Toast.makeText(getContext(), R.string.give_only_one_golden_feather, Toast.LENGTH_LONG)
                    .show();
        } else {
            Map<String, Object> map_storyboard = new HashMap<>();
            if (golden_feather_givers != null && !golden_feather_givers.isEmpty()) {
                golden_feather_givers = golden_feather_givers + "," + user_id;
            } else {
                golden_feather_givers = user_id;
            }
            map_storyboard.put("golden_feather_givers", golden_feather_givers);
            reference = myDatabase.getReference("Storyboards");
            reference.child(key_storyboard).updateChildren(map_storyboard);
            Map<String, Object> map_poem = new HashMap<>();
            if (golden_feathers_poem != null && !golden_feathers_poem.isEmpty()) {
                golden_feathers_poem = golden_feathers_poem + "," + user_id;
                golden_feathers_poem_count = golden_feathers_poem_count + 1;
            } else {
                golden_feathers_poem = user_id;
                golden_feathers_poem_count = 1;
            }
            map_poem.put("golden_feathers", golden_feathers_poem);
            map_poem.put("golden_feathers_count", golden_feathers_poem_count);
            reference = myDatabase.getReference("Poems");
            reference.child(key_poem).updateChildren(map_poem);
            ib_edit_poem_or_golden_feather.setVisibility(View.INVISIBLE);
            sendNotificationToDatabase("receive_golden_feather");
            Toast.makeText(getContext(), R.string.golden_feather_given, Toast.LENGTH_LONG).show();
            hideSoftKeyboard();
            addPoints(30, "rating");
        }
    }

    /**
     * Hides the keyboard only when a view in the activity has focus, using that view's window
     * token.
     */
    public void hideSoftKeyboard() {
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().
                    getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().
                    getWindowToken(), 0);
        }
    }


    /**
     * Queries the Poems node for the single child whose key equals key_poem, so onChildAdded fires
     * for the match. It copies the poem's fields and then chains findStoryboard, which needs the
     * key_storyboard read here.
     */
    public void findPoem() {
        reference = myDatabase.getReference("Poems");
        reference.orderByKey().equalTo(key_poem).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Poem poem_found = dataSnapshot.getValue(Poem.class);
                poem_title = poem_found.getTitle();
                user_name_poem = poem_found.getUser_name();
                user_id_poem = poem_found.getUser_id();
                poem = poem_found.getPoem();
                completion_state = poem_found.getCompletion_state();
                language_poem = poem_found.getLanguage();
                key_storyboard = poem_found.getKey_storyboard();
                user_name_storyboard_from_poem = poem_found.getUser_name_storyboard();
                golden_feathers_poem = poem_found.getGolden_feathers();
                golden_feathers_poem_count = poem_found.getGolden_feathers_count();
                team = poem_found.getTeam();
                findStoryboard();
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
     * Reads the poem's storyboard. The storyboard author name stored on the poem takes precedence
     * over the storyboard's own user name.
     */
    public void findStoryboard() {
        reference = myDatabase.getReference("Storyboards");
        reference.orderByKey().equalTo(key_storyboard).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Storyboard storyboard_found = dataSnapshot.getValue(Storyboard.class);
                golden_feather_givers = storyboard_found.getGolden_feather_givers();
                if (user_name_storyboard_from_poem != null) {
                    user_name_storyboard = user_name_storyboard_from_poem;
                } else user_name_storyboard = storyboard_found.getUser_name();
                if (mode != null && mode.startsWith("competition")) {
                    // golden feathers can only be given while the competition is in state 20
                    if (storyboard_found.getCompetition_state() != 20)
                        ib_edit_poem_or_golden_feather.setVisibility(View.INVISIBLE);
                    // The feather button is shown only to a signed-in viewer who is not the poem's
                    // author, while the state is 20, and who is not yet listed among the
                    // storyboard's givers.
                    if (user_id != null && !user_id_poem.equals(user_id) && storyboard_found.
                            getCompetition_state() == 20 && (storyboard_found.getGolden_feather_givers() == null || !storyboard_found.
                            getGolden_feather_givers().contains(user_id))) {
                        ib_edit_poem_or_golden_feather.setVisibility(View.VISIBLE);
                        ib_edit_poem_or_golden_feather.setImageResource(R.drawable.ic_feather_only);
                    } else
                        ib_edit_poem_or_golden_feather.setVisibility(View.INVISIBLE);
                } else {
                    // Outside competitions the button becomes an edit button that only the poem's
                    // author can see.
                    ib_edit_poem_or_golden_feather.setImageResource(R.drawable.ic_edit);
                    if (user_id != null && user_id_poem.equals(user_id)) ib_edit_poem_or_golden_feather.setVisibility(View.VISIBLE);
                    else ib_edit_poem_or_golden_feather.setVisibility(View.INVISIBLE);
                }
                // The background and the text are set only at this point, after both the poem and
                // the storyboard have been read.
                setCategoryBackground(storyboard_found.getCategory());
                fillPoemOutput();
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
     * Maps categories 1 to 5 to a background and a matching arrow tint. Null or any other value
     * leaves the current look unchanged.
     */
    public void setCategoryBackground(Integer category) {
        if (category != null) {
            if (category == 1) {
                cl_poem_output.setBackgroundResource(R.drawable.bg_1_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLove), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLove), PorterDuff.Mode.SRC_IN);
            } else if (category == 2) {
                cl_poem_output.setBackgroundResource(R.drawable.bg_2_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLiberty), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowLiberty), PorterDuff.Mode.SRC_IN);
            } else if (category == 3) {
                cl_poem_output.setBackgroundResource(R.drawable.bg_3_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowNature), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowNature), PorterDuff.Mode.SRC_IN);
            } else if (category == 4) {
                cl_poem_output.setBackgroundResource(R.drawable.bg_4_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowHope), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowHope), PorterDuff.Mode.SRC_IN);
            } else if (category == 5) {
                cl_poem_output.setBackgroundResource(R.drawable.bg_5_1);
                iv_left.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowFaith), PorterDuff.Mode.SRC_IN);
                iv_right.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorArrowFaith), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void fillPoemOutput() {
        // The credit joins both authors when they differ, e.g. "Ann" and "Bob" give "Ann & Bob".
        // When the storyboard name is null or equals the poem author, only the poem author is
        // shown.
        if (user_name_storyboard != null && !user_name_storyboard.equals(user_name_poem)) {
            creator = user_name_storyboard + " & " + user_name_poem;
        } else {
            creator = user_name_poem;
        }
        // In competition rating the author name is hidden, but creator is still built.
        if (mode != null && mode.equals("competition_rating")) {
            tv_poem_user_name.setVisibility(View.INVISIBLE);
        }

        tv_poem_title.setText(poem_title);
        tv_poem_user_name.setText(creator);
        tv_poem.setText(poem);
        // Clearing the cache makes correctPoem rebuild the capitalized text for the poem now
        // shown.
        poem_corrected = "";
        // Lets long poems scroll inside the TextView; setupPoemOutputFragment resets the scroll
        // position when paging.
        tv_poem.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Builds the capitalized text once per poem, then switches between it and the original on each
     * tap. For example, "roses are red\n\nviolets" becomes "Roses are red\n\nViolets"; empty lines
     * are kept and not changed.
     */
    public void correctPoem() {
        if (poem_corrected.isEmpty()) {
            String[] single_lines = poem.split("\n");
            for (int i = 0; i < single_lines.length; i++) {
                if (!single_lines[i].isEmpty()) {
                    single_lines[i] = single_lines[i].substring(0, 1).toUpperCase() + single_lines[i].substring(1);
                }
                if (poem_corrected.isEmpty()) {
                    poem_corrected = single_lines[i];
                } else {
                    poem_corrected = poem_corrected + "\n" + single_lines[i];
                }
            }
        }
        // Whether the original is showing is decided by comparing the displayed text with poem,
        // and the icon is switched to match.
        if (tv_poem.getText().toString().equals(poem)) {
            tv_poem.setText(poem_corrected);
            ib_correct_poem.setImageResource(R.drawable.ic_capial_no);
        } else {
            tv_poem.setText(poem);
            ib_correct_poem.setImageResource(R.drawable.ic_capial_yes);
        }
    }

    /**
     * Moves key_poem to the entry at page_count and records it as viewed; findPoem must be called
     * afterwards to load it.
     */
    public void setupPoemOutputFragment() {
        tv_poem.setScrollY(0);
        if (key_poem != null) {
            key_poem = keylist_poem.get(page_count);
            if (!list_key_poem_viewed.contains(key_poem)) list_key_poem_viewed.add(key_poem);
        }
    }

    /**
     * Builds a plain-text share message from the displayed text, so a capitalized version is
     * shared if it is showing. Only a completion_state of exactly 100 picks the complete message,
     * and in competition rating the creator line is left out.
     */
    private void sharePoem() {
        String message_completion_state;
        if (completion_state == 100) {
            message_completion_state = getString(R.string.share_message_poem_complete);
        } else {
            message_completion_state = getString(R.string.share_message_poem_incomplete);
        }
        String message_for_community = "";
        if (!"competition_rating".equals(mode)) {
            message_for_community = "\n" + "(" + creator + ")";
        }
        String message_text = message_completion_state + "\n\n~~~~~~~~~~~~~~~~~~~~\n\n"
                + poem_title + message_for_community + "\n\n"
                + tv_poem.getText().toString() + "\n\n~~~~~~~~~~~~~~~~~~~~\n\n"
                + getString(R.string.community_of_poetry) + "\n" + getString(R.string.url_give_me_five);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message_text);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
        // The flag lets onResume credit the share points when the user comes back from the
        // chooser.
        addPoints_share = true;
    }

    /**
     * Opens the input screen with only the current poem as a one-entry list at position 0, and
     * keeps the original list and current page under the backup keys.
     */
    public void startPoemInputFragment() {
        Bundle args = new Bundle();
        args.putString("key_poem", key_poem);
        args.putString("key_storyboard", key_storyboard);
        args.putString("keylist_storyboard", key_storyboard);
        args.putString("keylist_poem", key_poem);
        args.putInt("list_position", 0);
        args.putString("keylist_poem_backup", keylist_poem_string);
        args.putInt("list_position_backup", page_count);
        PoemInputFragment poem_input_fragment = new PoemInputFragment();
        poem_input_fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_main_content, poem_input_fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Replaces this screen with the main poem screen without arguments, keeping it on the back
     * stack.
     */
    public void startMainFragmentPoem() {
        MainFragmentPoem main_fragment_poem = new MainFragmentPoem();
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_main_content, main_fragment_poem)
                .addToBackStack(null).commit();
    }

    /**
     * Hands the script selection to the script input screen. putInt unboxes language_poem, so
     * findPoem must have delivered before this runs.
     */
    public void startScriptInputFragment() {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        args.putString("user_name", user_name);
        args.putString("selected_poems", selected_poems);
        args.putString("script_title", script_title);
        args.putString("script_team", script_team);
        args.putInt("language", language_poem);
        args.putInt ("page_count", page_count_script);
        args.putInt("category", script_category);
        ScriptInputFragment script_input_fragment = new ScriptInputFragment();
        script_input_fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_main_content, script_input_fragment).addToBackStack(null).commit();
    }

    /**
     * Looks up the viewer's record. points_collected falls back to 0 only when the user has a
     * name; otherwise it stays null and addPoints writes nothing.
     */
    public void findUser() {
        reference = myDatabase.getReference("Users");
        reference.orderByKey().equalTo(user_id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.getValue(User.class) != null) {
                    User user_found = dataSnapshot.getValue(User.class);
                    user_name = user_found.getUser_name();
                    if (user_found.getUser_name() != null) {
                        if (user_found.getPoints_collected() != null) {
                            points_collected = user_found.getPoints_collected();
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
     * Writes a notification about this poem and its storyboard, addressed by the poem author's id
     * and name. A message text is only set for "receive_golden_feather". The key from push is
     * stored both as the child key and inside the record.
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
        notification.setUser_id_object(user_id_poem);
        notification.setUser_name_object(user_name_poem);
        notification.setTitle(poem_title);
        notification.setPoem(poem);
        notification.setLanguage(language_poem);
        notification.setPriority(2);
        notification.setDate(CommonFunctions.getCurrentDate());
        if (action.equals("receive_golden_feather")) {
            notification.setMessage(getString(R.string.poem) + " \"" + poem_title + "\" " +
                    getString(R.string.received_golden_feather));
        }
        reference = myDatabase.getReference("Notifications");
        String key_notification = reference.push().getKey();
        notification.setKey(key_notification);
        reference.child(key_notification).setValue(notification);
    }

    /**
     * Adds to the points read by findUser and writes back the total, e.g. 120 + 30 gives 150. It
     * requires a user name longer than one character and loaded points. The snackbar is shown for
     * every source except "text_input".
     */
    public void addPoints(final Integer points_addition, final String source) {
        if (user_name != null && user_name.length() > 1) {
            reference = myDatabase.getReference("Users");
            final DatabaseReference user_reference = reference.child(user_id);
            final Map<String, Object> map_user = new HashMap<>();
            if (points_collected != null) {
                points_collected = points_collected + points_addition;
                map_user.put("points_collected", points_collected);
                user_reference.updateChildren(map_user);
                if (!source.equals("text_input")) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), points_addition + " " +
                            getString(R.string.points) + " " + getString(R.string.received), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Credits the share points on the next resume and clears the flag so later resumes do not
        // add them again.
        if (addPoints_share) {
            addPoints(30, "share_poem");
            addPoints_share = false;
        }
    }
}
