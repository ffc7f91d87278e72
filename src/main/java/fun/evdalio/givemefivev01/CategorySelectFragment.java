/*
 * Shows five image buttons, each of which stores a category number from 1 to 5 and then opens the
 * next input screen in the main content frame. The arguments read in onCreate (user id, user name,
 * mode, is_song) decide the target: ScriptInputFragment when is_song is true,
 * KeywordsInputFragment otherwise. Each start method copies the shared fields into a new Bundle.
 * The category field is written by the click handler just before the start method reads it, and
 * the transaction goes on the back stack so Back returns here.
 */
package fun.evdalio.givemefivev01;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class CategorySelectFragment extends Fragment {
    View view;
    ImageButton ib_love, ib_liberty, ib_nature, ib_hope, ib_faith;
    String user_id, user_name, mode;
    /**
     * Stays null until a button is clicked. Both start methods unbox it in putInt, so they depend
     * on a click handler assigning it first.
     */
    Integer category;
    /**
     * Without arguments, or without an "is_song" entry, getBoolean leaves this false, so every
     * button then leads to keywords input.
     */
    boolean is_song;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, user_id, user_name and mode stay null and are passed on as null.
        if (getArguments() != null){
            user_id = getArguments().getString("user_id");
            user_name = getArguments().getString("user_name");
            is_song = getArguments().getBoolean("is_song");
            mode = getArguments().getString("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_category_select, container, false);

        ib_love = view.findViewById(R.id.ib_love);
        ib_liberty = view.findViewById(R.id.ib_liberty);
        ib_nature = view.findViewById(R.id.ib_nature);
        ib_hope = view.findViewById(R.id.ib_hope);
        ib_faith = view.findViewById(R.id.ib_faith);
        
        // The buttons map in order to love 1, liberty 2, nature 3, hope 4 and faith 5.
        // CommonFunctions.getColorMarkedField uses the same numbers to pick a color.
        ib_love.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assigned before the branch because both start methods read the field, not a
                // parameter.
                category = 1;
                if(is_song){
                    startScriptInputFragment();
                } else {
                    startKeywordsInputFragment();
                }
            }
        });
        
        ib_liberty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 2;
                if(is_song){
                    startScriptInputFragment();
                } else {
                    startKeywordsInputFragment();
                }
            }
        });
        
        ib_nature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 3;
                if(is_song){
                    startScriptInputFragment();
                } else {
                    startKeywordsInputFragment();
                }
            }
        });

        ib_hope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 4;
                if(is_song){
                    startScriptInputFragment();
                } else {
                    startKeywordsInputFragment();
                }
            }
        });

        ib_faith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 5;
                if(is_song){
                    startScriptInputFragment();
                } else {
                    startKeywordsInputFragment();
                }
            }
        });
        return view;
    }

    /**
     * Replaces whatever is in fl_main_content with a fresh KeywordsInputFragment built from
     * user_id, mode and category.
     */
    public void startKeywordsInputFragment(){
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        // Keywords input is opened in the mode this fragment was started with ("hand" or
        // "competition"). The user name is not passed on.
        bundle.putString("mode", mode);
        bundle.putInt("category", category);
        KeywordsInputFragment keywordsinputfragment = new KeywordsInputFragment();
        keywordsinputfragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_main_content, keywordsinputfragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Passes user id, user name and category but not mode. is_song is written as true rather than
     * copied, which matches the only path that calls this method.
     */
    public void startScriptInputFragment(){
        Bundle bundle = new Bundle();
        bundle.putString("user_id", user_id);
        bundle.putString("user_name", user_name);
        bundle.putInt("category", category);
        bundle.putBoolean("is_song", true);
        ScriptInputFragment scriptinputfragment = new ScriptInputFragment();
        scriptinputfragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_main_content, scriptinputfragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
