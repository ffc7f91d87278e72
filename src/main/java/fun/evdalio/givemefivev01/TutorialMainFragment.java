package fun.evdalio.givemefivev01;

import android.support.v4.app.Fragment;

/**
 * The tutorial's start page. MainActivity only constructs it and never shows it, so it holds
 * nothing yet.
 */
public class TutorialMainFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public TutorialMainFragment() {
        // Required empty public constructor
    }
}
