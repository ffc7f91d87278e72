/*
 * Shows all Recordings in a ListView and opens the link of the one that is tapped. onCreate makes
 * list_sorted once; onCreateView wraps it in an ArrayAdapter that renders each row with
 * Recording.toString, wires the tap handler and calls fillListView. fillListView empties the list
 * and attaches a child listener on the date-ordered query, whose callbacks fill that same list.
 * The adapter, the listener and the tap handler therefore all share one list instance.
 */
package fun.evdalio.givemefivev01;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

/**
 * Lists the Recordings, newest first; a tap opens the recording's link in the browser.
 */
public class RecordingSelectFragment extends Fragment {
    FirebaseDatabase myDatabase;
    DatabaseReference reference;
    ChildEventListener listener;
    ArrayList<Recording> list_sorted;
    ListAdapter adapter;
    ListView recordinglist;
    View view;

    public RecordingSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myDatabase = FirebaseDatabase.getInstance();
        // The list is made here rather than in onCreateView, so it outlives a recreated view;
        // fillListView clears it before each reload.
        list_sorted = new ArrayList<Recording>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_recording_select, container, false);
        recordinglist = view.findViewById(R.id.lv_recordinglist);
        adapter = new ArrayAdapter<Recording>(view.getContext(), android.R.layout.simple_list_item_1, list_sorted);
        recordinglist.setAdapter(adapter);
        recordinglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes list_sorted directly, and this lines up with the rows because
                // the adapter is backed by that same list.
                goToUrl(list_sorted.get(position).getLink());
            }
        });
        fillListView();
        return view;
    }

    public void fillListView() {
        list_sorted.clear();
        reference = myDatabase.getReference("Recordings");
        // listener is non-null only when fillListView has already run on this fragment.
        if (listener != null) {
            reference.removeEventListener(listener);
        }
        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Children arrive in ascending "date" order; each goes on top, so the newest comes first.
                list_sorted.add(0, dataSnapshot.getValue(Recording.class));
                // Setting the adapter again makes the ListView redraw, because the list changed
                // without notifyDataSetChanged being called.
                recordinglist.setAdapter(adapter);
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
        };
        reference.orderByChild("date").addChildEventListener(listener);
    }

    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        String scheme = uriUrl.getScheme();
        // Only http and https links are opened; a link without a scheme parses with a null scheme,
        // and the tap then does nothing.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return;
        }
        // ACTION_VIEW lets the system pick the app that shows the URL, normally a browser.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
}
