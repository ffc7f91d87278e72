/*
 * Shows a searchable list of users read from the Firebase "Users" node and opens a profile
 * fragment for the user that is tapped. onCreate reads the arguments and creates both lists, then
 * onCreateView binds the widgets and calls fillListView. fillListView runs again whenever the
 * online checkbox, the search text or the language spinner changes. Each run clears both lists,
 * swaps in a fresh child listener ordered by points_total, and rebuilds list_sorted as the reverse
 * of list_unsorted. The listener is removed again in onDestroyView.
 */
package fun.evdalio.givemefivev01;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Locale;

public class UserSelectFragment extends Fragment
{
  /**
   * These keys must match the literal strings read back in onCreate and onResume, which use the
   * text rather than the constants.
   */
  private static final String ARG_PARAM1 = "user_id";
  private static final String ARG_PARAM2 = "online_only";

  private String mParam1;
  private String mParam2;

  FirebaseDatabase myDatabase;
  ChildEventListener listener;
  DatabaseReference reference;
  String user_id;
  View view;

  /**
   * list_unsorted collects matching users in arrival order, and list_sorted is its reversed copy
   * that backs the adapter; both are only cleared and refilled, never reassigned, so the adapter
   * keeps seeing them.
   */
  ArrayList<User> list_unsorted;
  ArrayList<User> list_sorted;
  ListAdapter adapter;
  ListView userlist;
  /**
   * Index into list_sorted of the last tapped row.
   */
  Integer list_position;
  /**
   * Only sets the checkbox's starting state; later filtering reads the checkbox itself.
   */
  boolean online_only;

  CheckBox cb_now_online;
  SearchView sv_user_name;
  ConstraintLayout fl_user_select;
  FloatingActionButton btn_calculate_points;
  Spinner sp_language_short_keywords;


  public UserSelectFragment() {
    // required empty public constructor
  }


  //new fragment instance with parameters -----------------------------
  public static UserSelectFragment newInstance(String param1, boolean param2)
  {
    UserSelectFragment fragment = new UserSelectFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putBoolean(ARG_PARAM2, param2);

    fragment.setArguments(args);
    return fragment;
  }


  //create main content -----------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    myDatabase = FirebaseDatabase.getInstance();
    list_unsorted = new ArrayList<>();
    list_sorted = new ArrayList<>();

    // Without arguments, user_id stays null and online_only stays false.
    if (getArguments() != null)
    {
      user_id = getArguments().getString("user_id");
      online_only = getArguments().getBoolean("online_only");
    }
  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    // Inflate the layout for this fragment
    view = inflater.inflate(R.layout.fragment_user_select, container, false);

    sv_user_name = view.findViewById(R.id.sv_title);

    cb_now_online = view.findViewById(R.id.cb_now_online);
    cb_now_online.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aclonica));

    userlist = view.findViewById(R.id.lv_notificationlist);
    // The adapter wraps list_sorted directly, so later changes to that list show up without
    // building a new adapter.
    adapter = new ArrayAdapter<>(view.getContext(),android.R.layout.simple_list_item_1, list_sorted);
    list_unsorted.clear();
    list_sorted.clear();
    // The list stays empty until onChildAdded attaches the adapter for the first arriving child.
    userlist.setAdapter(null);


    //keywords language
    createSpinnerLanguageShort();

    fillListView();
    setOnTextChangeListenerUserName();
    hideSoftKeyboard();

    //set background
    fl_user_select = view.findViewById(R.id.fl_notification_select);
    fl_user_select.setBackgroundResource(R.drawable.bg_users);

    cb_now_online.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        fillListView();
      }
    });

    // A programmatic setChecked does not fire the click listener, but child events are delivered
    // later on the main thread, so the fillListView run started above already filters by the
    // checked state.
    if(online_only) cb_now_online.setChecked(true);

    return view;
  }



  //hide keyboard
  public void hideSoftKeyboard()
  {
    // With no focused view there is no window token to hide the keyboard from, so nothing is done.
    if(getActivity().getCurrentFocus()!=null)
    {
      InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }
  }


  //search bar for username----------------------------------------------------------
  public void setOnTextChangeListenerUserName()
  {
    sv_user_name.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText)
      {
        // Every keystroke reloads the whole node from the database with the new query as filter.
        fillListView();
        return false;
      }
    });
  }

  //spinner-language-short ----------------------------------------------------
  public void createSpinnerLanguageShort()
  {
    sp_language_short_keywords = view.findViewById(R.id.sp_language_short_keywords);

    // Each spinner row shows its string in the standard text1 view.
    ArrayAdapter<String> adapter_language = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
    adapter_language.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sp_language_short_keywords.setAdapter(adapter_language);
    adapter_language.add("EN");
    adapter_language.add("DE");
    adapter_language.add("ES");
    adapter_language.add("PT");
    adapter_language.add("FR");
    adapter_language.add("XX");
    adapter_language.notifyDataSetChanged();

    // The German entry needs an exact match of the full locale string, so a bare "de" locale falls
    // back to EN. The other languages match on their prefix; for example, "es_MX" starts with "es"
    // and selects index 2, which is the order the entries were added in.
    if(Locale.getDefault().toString().equals("de_DE")
            || Locale.getDefault().toString().equals("de_CH")
            || Locale.getDefault().toString().equals("de_AT"))
    {
      sp_language_short_keywords.setSelection(1);
    }
    else if (Locale.getDefault().toString().startsWith("es"))
    {
      sp_language_short_keywords.setSelection(2);
    }
    else if (Locale.getDefault().toString().startsWith("pt"))
    {
      sp_language_short_keywords.setSelection(3);
    }
    else if (Locale.getDefault().toString().startsWith("fr"))
    {
      sp_language_short_keywords.setSelection(4);
    }
    else sp_language_short_keywords.setSelection(0);

    sp_language_short_keywords.setOnItemSelectedListener
            (
                    new AdapterView.OnItemSelectedListener()
                    {

                      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                      {
                        // Any change of the selection reloads the list.
                        fillListView();
                      }

                      public void onNothingSelected(AdapterView<?> adapterView)
                      {

                      }
                    }
            );
  }

  //load the users from the database into the list -----------------------------------------------------
  public void fillListView()
  {
    list_unsorted.clear();
    list_sorted.clear();

    reference = myDatabase.getReference("Users");

    // The old listener is dropped first so its callbacks stop adding to the freshly cleared lists;
    // on the first call there is none to remove.
    if(listener != null)reference.removeEventListener(listener);

    listener = new ChildEventListener() {
      @Override
      public void onChildAdded(DataSnapshot dataSnapshot, String s)
      {
        // Maps the child's fields onto a User object.
        User user = dataSnapshot.getValue(User.class);

        // An unchecked box lets every user through, while a checked box keeps only users whose
        // status is exactly "online".
        if(!cb_now_online.isChecked()
                || (user.getStatus() != null && user.getStatus().equals("online")))
        {
          //only users with a user name longer than one character are listed:
          if(   user.getUser_name()!= null
                  && user.getUser_name().length() > 1)
          {
              //if there is no input in text search dont compare
              if(!sv_user_name.getQuery().toString().isEmpty())
              {
                //compare the entered value with the user name and the name
                if(user.getUser_name().toLowerCase().contains(sv_user_name.getQuery().toString().toLowerCase())
                        || (user.getName() != null && user.getName().toLowerCase().contains(sv_user_name.getQuery().toString().toLowerCase())))
                {
                  list_unsorted.add(user);
                }
              }
              else //dont compare
              {
                list_unsorted.add(user);
              }

              //reverse unsorted list
              list_sorted.clear();
              // The reversed list is rebuilt after each added child. Arrivals with points 10, 20
              // and 30 give list_sorted in the order 30, 20, 10.
              for (int i = (list_unsorted.size()-1); i >= 0; i--)
              {
                list_sorted.add(list_unsorted.get(i));
              }

          }
        }

        // Setting the adapter again makes the ListView redraw from the updated list_sorted.
        userlist.setAdapter(adapter);

        userlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
          {
            // Row positions map onto list_sorted because that list is what the adapter shows.
            User user = list_sorted.get(i);
            list_position = i;
            startUserProfileFragment(user);
          }
        });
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
    // The query delivers children in ascending points_total order, which the reversal above turns
    // into descending order on screen.
    reference.orderByChild("points_total").addChildEventListener(listener);
    return;
  }

  //open the profile of the selected user ----------------------------------------
  public void startUserProfileFragment(User user)
  {
    Bundle bnd = new Bundle();
    // The profile fragment receives the tapped user's id under the same "user_id" key this
    // fragment reads.
    bnd.putString("user_id", user.getUser_id());

    // UserProfileFragment will be invoked
    UserProfileFragment fr_user_profiles = new UserProfileFragment();
    fr_user_profiles.setArguments(bnd);
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    // This fragment is swapped out of the main content container, and the back stack entry lets
    // Back return to the list.
    ft.replace(R.id.fl_main_content, fr_user_profiles);
    ft.addToBackStack(null);
    ft.commit();
    return;
  }


  // let the screen rotate freely when visible ---------------------------------------------------
  /**
   * Notifies the Fragment of a change in its visibility in the containing ViewPager.
   *
   * @param isVisibleToUser true if this Fragment becomes visible to the user, false otherwise.
   */

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    // Free rotation is requested only when the fragment becomes visible; becoming hidden leaves
    // the orientation as it is.
    if (isVisibleToUser)
    {
      Activity activity = getActivity();
      if (activity != null) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
      }
    }
  }

  @Override
  public void onResume(){
    super.onResume();
    if (getArguments() != null) {
      // Re-reads user_id in case the arguments have changed since onCreate.
      user_id = getArguments().getString("user_id");
    }
  }

  @Override
  public void onDestroyView(){
    super.onDestroyView();
    // The list's listener goes with the view it fills; onCreateView adds it again.
    if(listener != null)myDatabase.getReference("Users").removeEventListener(listener);
  }
}
