/*
 * Shows the signed-in Firebase user's message rooms for this app and keeps the list current while
 * the screen is in front. onResume attaches a value listener on the user's rooms node and onPause
 * removes it. Each update rebuilds two parallel lists, room IDs and titles, which back both the
 * ArrayAdapter and the tap handler. A room without an alias shows a placeholder that a one-shot
 * read of the friend's or group's record may replace later. Tapping a room, or the profile menu
 * item, starts MsgProfileActivity with mode, room ID and title extras.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the signed-in user's message rooms of this app (users/{uid}/rooms). A room entry holds
 * "app_id", "type" ("friend" or a group), "alias" and, for a friend, "user_id". Tapping a room
 * opens its profile; the menu opens the user's own profile.
 */
public class MsgRoomsActivity extends AppCompatActivity {
    /**
     * Null when no one is signed in to Firebase; then no listener is attached and the list stays
     * empty.
     */
    private FirebaseUser user;
    private DatabaseReference ref;
    /**
     * Non-null only between onResume and onPause with a user, which is what onPause checks before
     * removing it.
     */
    private ValueEventListener roomsEventListener;
    private Toolbar toolbar;

    // 表示中のルーム（同じ位置のID・表示名）
    private final List<String> roomIds = new ArrayList<>();
    /**
     * The ArrayAdapter shows this same list object, so edits here appear after
     * notifyDataSetChanged without a new adapter.
     */
    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_rooms);

        toolbar = findViewById(R.id.toolbarMsgRooms);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("メッセージ");

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes roomIds and titles alike because setRooms adds to both for each
                // room it keeps.
                openProfile(MsgProfileActivity.MsgProfileMode.Alias, roomIds.get(position), titles.get(position));
            }
        });

        user = FirebaseAuth.getInstance().getCurrentUser();
        ref = FirebaseDatabase.getInstance().getReference();
        if (user == null) {
            Toast.makeText(this, "メッセージ機能にログインしていません", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached while the screen is in front, removed in onPause from the same path.
        if (user != null) {
            roomsEventListener = ref.child("users/" + user.getUid() + "/rooms").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    setRooms(snapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (roomsEventListener != null) {
            // Uses the same path string as onResume; user is non-null here because the listener is
            // only set when it is.
            ref.child("users/" + user.getUid() + "/rooms").removeEventListener(roomsEventListener);
            roomsEventListener = null;
        }
    }

    /**
     * Shows each room of this app under its alias. Without an alias the friend's or group's own
     * name is read once and shown instead.
     */
    private void setRooms(DataSnapshot snapshot) {
        // Both lists are rebuilt from scratch on every change, so a room deleted remotely drops
        // out with the next snapshot.
        roomIds.clear();
        titles.clear();
        if (snapshot.exists()) {
            // The whole rooms node arrives as nested maps keyed by room ID; HashMap iteration
            // order is not defined, so the room order may differ between updates.
            HashMap<String, HashMap<String, Object>> rooms = (HashMap<String, HashMap<String, Object>>) snapshot.getValue();
            for (Map.Entry<String, HashMap<String, Object>> entry : rooms.entrySet()) {
                HashMap<String, Object> room = entry.getValue();
                // Rooms of other apps share this node and are skipped; so is an entry with no
                // app_id, since equals on null is false.
                if (!Utility.APP_ID.equals(room.get("app_id"))) {
                    continue;
                }
                final String roomId = entry.getKey();
                String alias = (String) room.get("alias");
                boolean isFriend = "friend".equals(room.get("type"));
                // Added before the alias check so both lists stay the same length whichever branch
                // follows.
                roomIds.add(roomId);
                if (alias != null && !alias.isEmpty()) {
                    titles.add(alias);
                    continue;
                }
                titles.add(isFriend ? "友達" : "グループ");
                String path = isFriend ? "users/" + room.get("user_id") : "groups/" + roomId;
                ref.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The index is looked up by ID when the reply comes, because a later
                        // snapshot may have rebuilt the lists; if the room is gone, index is -1
                        // and the name is dropped.
                        int index = roomIds.indexOf(roomId);
                        if (snapshot.exists() && index >= 0) {
                            String name = (String) ((HashMap<String, Object>) snapshot.getValue()).get("name");
                            if (name != null && !name.isEmpty()) {
                                titles.set(index, name);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        }
        // Runs after the loop, so an empty or missing snapshot also clears the visible list.
        adapter.notifyDataSetChanged();
    }

    private void openProfile(MsgProfileActivity.MsgProfileMode mode, String roomId, String title) {
        Intent intent = new Intent(this, MsgProfileActivity.class);
        // The mode travels as its ordinal, so reordering MsgProfileMode changes the number each
        // screen sends.
        intent.putExtra("mode", mode.ordinal());
        intent.putExtra("room_id", roomId);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_msg_rooms, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 自分のプロフィール
        if (item.getItemId() == R.id.action_msg_rooms_my_profile && user != null) {
            openProfile(MsgProfileActivity.MsgProfileMode.MyProfile, "", "プロフィール");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
