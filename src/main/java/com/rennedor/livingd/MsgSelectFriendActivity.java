/*
 * Lets the signed-in user pick friends to invite into the group room named by the launching
 * intent's room_id, then hands the chosen user ids back to the caller as the activity result. On
 * each resume the adapter attaches realtime database listeners on request, groups and users; each
 * one fills its own list and calls getFriends, which waits until all three have loaded and then
 * listens on the user's rooms to build the rows. On pause those listeners are detached. The
 * toolbar's decision item is enabled only while at least one row's switch is on, and confirming it
 * returns the ids of the switched-on friends.
 */
package com.rennedor.livingd;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgSelectFriendActivity extends AppCompatActivity {
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private FirebaseUser user;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private MsgSelectFriendRecyclerAdapter recyclerAdapter;
    /**
     * Read once when the activity is created and handed to the adapter; it is not checked again on
     * resume.
     */
    private boolean isConnected = true;
    /**
     * Stays empty when the intent carries no room_id extra; the adapter matches group and request
     * records against this value.
     */
    private String room_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_select_friend);

        isConnected = Utility.isConnected(getBaseContext());

        // グループID値受け取り
        Intent intent = getIntent();
        if (intent.hasExtra("room_id")) {
            room_id = intent.getStringExtra("room_id");
        }

        // firebase authentication
        auth = FirebaseAuth.getInstance();
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                user = firebaseAuth.getCurrentUser();
            }
        };
        // The adapter receives this reference once, at construction, so later changes to this
        // field do not reach it; its listeners call getUid on it, so a signed-in user is needed
        // here.
        user = auth.getCurrentUser();

        // recycler view
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Built only after user and room_id are known, because the constructor captures both.
        recyclerAdapter = new MsgSelectFriendRecyclerAdapter(this, recyclerView, user, room_id, isConnected);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(recyclerAdapter);

        // toolbar
        toolbar = findViewById(R.id.toolbarMsgSelectFriend);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("グループへ招待");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeEventListener in onPause, so listeners are attached only while the
        // activity is in the foreground.
        recyclerAdapter.prepareForGetFriends();
    }

    @Override
    public void onPause() {
        super.onPause();
        recyclerAdapter.removeEventListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_msg_select_friend, menu);
        // The menu exists only after onCreate, so the adapter gets the decision item here;
        // setDecisionMenu disables it until a switch is turned on.
        recyclerAdapter.setDecisionMenu(menu.findItem(R.id.action_msg_select_friend_decision));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only opens the confirmation dialog; nothing is written to the database here, the ids go
        // back to the caller.
        if (id == R.id.action_msg_select_friend_decision) {
            invite();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * OK puts the selected ids into the result intent under "selectedUserIds", sets RESULT_OK and
     * finishes; the cancel button just closes the dialog and keeps the selection.
     */
    private void invite() {
        new AlertDialog.Builder(this)
                .setTitle("招待を送信")
                .setMessage("このグループへの招待を送信してよろしいですか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Holds the ids whose "on" flag is true, in the iteration order of the
                        // friends map.
                        ArrayList<String> selectedUserIds = recyclerAdapter.getSelectedUserIds();
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("selectedUserIds", selectedUserIds);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    /**
     * Shows one row per candidate friend with a switch, and keeps the loaded lists and the
     * per-friend selection that the activity reads back.
     */
    private static class MsgSelectFriendRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;
        private Context context;
        private FirebaseUser user;
        private String room_id;
        private boolean isConnected = true;
        private MenuItem decisionMenu = null;
        /**
         * Keyed by user id; holds every other user registered for this app, each as a map of name,
         * icon, on and invitedIn.
         */
        private HashMap<String, Object> users = new HashMap<>();
        /**
         * Subset of users, sharing the same map objects until a switch tap replaces one; its key
         * order defines row positions.
         */
        private HashMap<String, Object> friends = new HashMap<>();
        /**
         * Ids listed under the members of the group room_id; these users are never offered.
         */
        private List<String> groupMembers = new ArrayList<>();
        /**
         * Ids with a pending or refused request for this room; their rows show the invited label
         * and no switch.
         */
        private List<String> invitedUsers = new ArrayList<>();
        private ValueEventListener usersEventListener;
        private ValueEventListener friendsEventListener;
        private ValueEventListener groupMembersEventListener;
        private ValueEventListener invitedUsersListener;
        private DatabaseReference ref;
        /**
         * The three flags below gate getFriends so that the rooms listener starts only after
         * members, users and requests have all loaded once.
         */
        private boolean isLoadedGroupMembers = false;
        private boolean isLoadedUsers = false;
        private boolean isLoadedFriends = false;
        private boolean isLoadedInvitedUsers = false;

        public MsgSelectFriendRecyclerAdapter(Context context, ViewGroup parent, FirebaseUser user, String room_id, boolean isConnected) {
            this.context = context;
            this.isConnected = isConnected;
            this.user = user;
            this.room_id = room_id;
            // Root reference; every listener is added to and removed from a child path of it.
            ref = FirebaseDatabase.getInstance().getReference();
        }

        /**
         * Each loader's first callback sets its flag and calls getFriends, which returns early
         * until all three are set, so whichever answers last starts the friends listener.
         */
        public void prepareForGetFriends() {
            getInvitedUsers();
            getGroupMembers();
            getUsers();
        }

        /**
         * Each listener is removed from the same path it was added to; removal from any other path
         * would leave it attached.
         */
        public void removeEventListener() {
            if (ref != null) {
                if (friendsEventListener != null) {
                    ref.child("users/" + user.getUid() + "/rooms").removeEventListener(friendsEventListener);
                }
                if (usersEventListener != null) {
                    ref.child("users").removeEventListener(usersEventListener);
                }
                if (groupMembersEventListener != null) {
                    ref.child("groups").removeEventListener(groupMembersEventListener);
                }
                if (invitedUsersListener != null) {
                    ref.child("request").removeEventListener(invitedUsersListener);
                }
            }
        }

        /**
         * The item starts disabled; switch taps re-enable it through checkState.
         */
        public void setDecisionMenu(MenuItem decisionMenu) {
            this.decisionMenu = decisionMenu;
            this.decisionMenu.setEnabled(false);
        }

        /**
         * Every row is reported as ITEM, so onCreateViewHolder always takes its last branch and
         * inflates the friend row layout.
         */
        @Override
        public int getItemViewType(int position) {
            return ITEM;
        }

        /**
         * Inflates the layout matching the view type and tags the root view with a string of the
         * same kind.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (viewType == EMPTY) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_empty_item, parent, false);
                itemView.setTag("empty");
                return new EmptyViewHolder(itemView);
            } else if (viewType == OFFLINE) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_offline_item, parent, false);
                itemView.setTag("offline");
                return new OfflineViewHolder(itemView);
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.msg_select_friend_item, parent, false);
                itemView.setTag("item");
                return new ViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // While offline the recycled or new row is left as inflated, without friend data.
            if (isConnected == false) {
                return;
            }

            View itemView = holder.itemView;
            // ユーザID
            final String id = getFriendUserId(position);
            // 詳細情報
            HashMap<String, Object> friendInfo = (HashMap<String, Object>) friends.get(id);
            final String name = (String) friendInfo.get("name");
            final String icon = (String) friendInfo.get("icon");
            // Unboxing needs the key to be present; both getUsers and getFriends always set it.
            final boolean invitedIn = (Boolean) friendInfo.get("invitedIn");

            // スイッチの設定
            Switch switchButton = itemView.findViewById(R.id.switchButton);
            switchButton.setTag(id);
            // Rows are recycled, so the switch is set to this friend's choice before this row's
            // listener is attached. The previous row's listener still fires on this change, but
            // isPressed filters it out.
            switchButton.setChecked((Boolean) friendInfo.get("on"));
            // Invited friends cannot be toggled, and getFriends forces their "on" flag to false.
            if (invitedIn == true) {
                // スイッチ無視
                switchButton.setVisibility(View.INVISIBLE);
            } else {
                switchButton.setVisibility(View.VISIBLE);
            }
            // Each bind installs a new listener, replacing the one left from the row's previous
            // friend.
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    final String id = (String) buttonView.getTag();
                    // isPressed is true only for a touch by the user, so setChecked calls made
                    // while binding do not change the selection.
                    if (buttonView.isPressed()) {
                        // A new map replaces the shared one, so users keeps its old flag; the next
                        // rebuild reads the choice back from the previous friends map.
                        friends.put(id, new HashMap<String, Object>() {{
                            put("name", name);
                            put("icon", icon);
                            put("on", isChecked);
                            put("invitedIn", invitedIn);
                        }});
                        if (decisionMenu != null) {
                            // Recounted after every tap: one switched-on friend enables the item,
                            // zero disables it.
                            decisionMenu.setEnabled(checkState());
                        }
                    }
                }
            });

            // 名前の設定
            TextView name_tv = itemView.findViewById(R.id.name);
            name_tv.setText(name);

            // アイコン
            RoundImageView iconView = itemView.findViewById(R.id.picture);
            // The default picture is set first, so a recycled row does not keep the previous
            // friend's image when this friend has no icon.
            iconView.setDrawable(R.drawable.msg_mask_icon_48);
            iconView.setImageResource(R.drawable.msg_user);
            if (icon.equals("") == false) {
                StorageReference storageRef
                        = FirebaseStorage.getInstance().getReferenceFromUrl("gs://chat-storage.example");
                // Icons are stored in Firebase Storage under icons/ followed by the icon value.
                StorageReference imageRef = storageRef.child("icons/" + icon);
                Glide.with(context)
                        .using(new FirebaseImageLoader())
                        .load(imageRef)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .dontAnimate()
                        .into(iconView);
            }

            // すでに招待済みの場合は招待済み表示
            TextView invited_tv = itemView.findViewById(R.id.invited);
            // The label is shown for friends with a pending request and for those who refused.
            if (invitedIn == true) {
                invited_tv.setVisibility(View.VISIBLE);
            } else {
                invited_tv.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Zero friends gives an empty list; no placeholder row is produced.
            return friends.size();
        }

        /**
         * Called by each of the three loaders on every change; after the early returns, each call
         * re-attaches the rooms listener, which then delivers the current rooms again.
         */
        private void getFriends() {
            if (isLoadedGroupMembers == false) {
                return;
            }
            if (isLoadedUsers == false) {
                return;
            }
            if (isLoadedInvitedUsers == false) {
                return;
            }
            // Rebuilds friends from the current user's rooms. Only rooms of this app with type
            // "friend" are kept, current group members are left out, and ids missing from users
            // (deleted, or without this app) are dropped. The listener of the previous call is
            // removed first, so only one stays attached.
            if (friendsEventListener != null) {
                ref.child("users/" + user.getUid() + "/rooms").removeEventListener(friendsEventListener);
            }
            friendsEventListener = ref.child("users/" + user.getUid() + "/rooms").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The old map is copied before clearing so each friend's "on" flag can be
                    // carried into the rebuilt map.
                    HashMap<String, Object> previous = new HashMap<>(friends);
                    friends.clear();
                    if (dataSnapshot.exists()) {
                        HashMap<String, HashMap<String, Object>> data = (HashMap<String, HashMap<String, Object>>)dataSnapshot.getValue();
                        for (Map.Entry<String, HashMap<String, Object>> friend : data.entrySet()) {
                            HashMap<String, Object> room = friend.getValue();
                            String app_id = (String)room.get("app_id");
                            if (app_id.equals(Utility.APP_ID) == false) {
                                continue;
                            }
                            String type = (String)room.get("type");
                            String id = (String)room.get("user_id");
                            // A friend who already joined the group is skipped, whatever their
                            // request state.
                            if (groupMembers.contains(id) == true) {
                                // すでにグループメンバーなので対象外
                                continue;
                            }
                            // For example, an id found in invitedUsers gets invitedIn true, which
                            // below also forces "on" to false.
                            boolean invitedIn = false;
                            if (invitedUsers.contains(id) == true) {
                                // すでに招待済み
                                invitedIn = true;
                            }
                            HashMap<String, Object> user;
                            if (type.equals("friend")) {
                                user = (HashMap<String, Object>) users.get(id);
                                // 友達登録されて、まだ削除されていなければ、
                                // usersに存在する
                                if (user != null) {
                                    // This is the same map object held in users, so the invited
                                    // mark and the choice are written there as well; they are
                                    // set again on every rebuild, keeping a friend switched on
                                    // before it unless that friend has been invited meanwhile.
                                    user.put("invitedIn", invitedIn);
                                    HashMap<String, Object> before = (HashMap<String, Object>) previous.get(id);
                                    // Example: previous "on" true and not invited gives true; a
                                    // friend absent from previous, or now invited, gives false.
                                    user.put("on", before != null && (Boolean) before.get("on") && !invitedIn);
                                    friends.put(id, user);
                                }
                            }
                        }
                        isLoadedFriends = true;
                        // The whole map was rebuilt, so every row is rebound.
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }

        /**
         * Fills users from the whole users node, skipping the signed-in user and anyone whose apps
         * values do not include this app's id.
         */
        private void getUsers() {
            usersEventListener = ref.child("users").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Cleared on every change; the call to getFriends below rebuilds friends from
                    // the fresh maps.
                    users.clear();
                    if (snapshot.exists()) {
                        HashMap<String, HashMap<String, Object>> data = (HashMap<String, HashMap<String, Object>>) snapshot.getValue();
                        HashMap<String, String> app;
                        for (Map.Entry<String, HashMap<String, Object>> user : data.entrySet()) {
                            String id = user.getKey();
                            if (id.equals(MsgSelectFriendRecyclerAdapter.this.user.getUid())) {
                                // 自分自身はスキップ
                                continue;
                            }
                            HashMap<String, Object> elements = user.getValue();
                            app = (HashMap<String, String>) elements.get("apps");
                            boolean hasLivingD = false;
                            // このアプリを使う登録ユーザかどうか
                            for (Map.Entry<String, String> entry : app.entrySet()) {
                                if (entry.getValue().equals(Utility.APP_ID) == true) {
                                    hasLivingD = true;
                                    break;
                                }
                            }
                            if (hasLivingD == true) {
                                final String name = (String) elements.get("name");
                                final String icon = (String) elements.get("icon");
                                HashMap<String, Object> value = new HashMap<String, Object>() {{
                                    put("name", name);
                                    put("icon", icon);
                                    // Neutral defaults; getFriends overwrites both flags for every
                                    // friend it keeps.
                                    put("on", false);
                                    put("invitedIn", false);
                                }};
                                users.put(id, value);
                            }
                        }
                    }
                    isLoadedUsers = true;
                    getFriends();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Reads the whole groups node, takes the entry keyed by room_id and keeps only the member
         * keys.
         */
        private void getGroupMembers() {
            groupMembersEventListener = ref.child("groups").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Cleared on every change, so someone who leaves the group becomes a candidate
                    // again at the next rebuild.
                    groupMembers.clear();
                    HashMap<String, HashMap<String, Object>> data;
                    HashMap<String, Object> dataEntry;
                    if (dataSnapshot.exists()) {
                        data = (HashMap<String, HashMap<String, Object>>)dataSnapshot.getValue();
                        // With no entry for room_id, or an entry of another app, the list stays
                        // empty and nobody is excluded.
                        dataEntry = (HashMap<String, Object>)data.get(room_id);
                        if (dataEntry != null) {
                            String app_id = (String)dataEntry.get("app_id");
                            if (app_id.equals(Utility.APP_ID) == true) {
                                // 対象グループ
                                HashMap<String, Boolean> members = (HashMap<String, Boolean>)dataEntry.get("members");
                                for (Map.Entry<String, Boolean> m : members.entrySet()) {
                                    groupMembers.add(m.getKey());
                                }
                            }
                        }
                    }
                    isLoadedGroupMembers = true;
                    getFriends();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Scans every request and collects the users already involved with this room.
         */
        private void getInvitedUsers() {
            invitedUsersListener = ref.child("request").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    HashMap<String, HashMap<String, Object>> data;
                    HashMap<String, Object> req;
                    if (snapshot.exists()) {
                        data = (HashMap<String, HashMap<String, Object>>)snapshot.getValue();
                        for (Map.Entry<String, HashMap<String, Object>> entry : data.entrySet()) {
                            req = entry.getValue();
                            String type = (String)req.get("type");
                            String from = (String)req.get("from");
                            String to = (String)req.get("to");
                            String status = (String)req.get("status");
                            String roomId = (String)req.get("room_id");
                            String appId = (String)req.get("app_id");
                            // Only group requests for this room and this app, with status pending
                            // or refuse, are counted.
                            if (type.equals("group") == true && (status.equals("pending") == true || status.equals("refuse") == true)
                                    && roomId.equals(room_id) == true && appId.equals(Utility.APP_ID) == true) {
                                // A pending request adds its recipient; a refused one adds its
                                // sender.
                                if (status.equals("pending") == true) {
                                    // 招待状態
                                    invitedUsers.add(to);
                                } else if (status.equals("refuse") == true) {
                                    // 招待を断られている
                                    invitedUsers.add(from);
                                }
                            }
                        }
                    }
                    isLoadedInvitedUsers = true;
                    getFriends();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Builds a fresh key list on each call; positions stay consistent only while friends is
         * unchanged, and notifyDataSetChanged follows each rebuild.
         */
        private String getFriendUserId(int position) {
            return new ArrayList<String>(friends.keySet()).get(position);
        }

        /**
         * Friends are returned in map iteration order; an invited friend never counts, since its
         * flag is forced false.
         */
        private ArrayList<String> getSelectedUserIds() {
            ArrayList<String> result = new ArrayList<String>();
            String id;
            HashMap<String, Object> user;
            for (Map.Entry<String, Object> friend : friends.entrySet()) {
                id = friend.getKey();
                user = (HashMap<String, Object>)friend.getValue();
                if ((Boolean)user.get("on") == true) {
                    // 選択されているユーザ
                    result.add(id);
                }
            }
            return result;
        }

        /**
         * Example: three friends with one switched on gives count 1 and true; none on gives false.
         */
        private boolean checkState() {
            HashMap<String, Object> user;
            int count = 0;
            for (Map.Entry<String, Object> friend : friends.entrySet()) {
                user = (HashMap<String, Object>)friend.getValue();
                if ((Boolean)user.get("on") == true) {
                    // ONに1つでもなっている
                    count++;
                }
            }
            return (count == 0)?false:true;
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        /**
         * Wraps the row inflated for the EMPTY view type.
         */
        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public EmptyViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        /**
         * Wraps the row inflated for the OFFLINE view type.
         */
        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public OfflineViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }
    }
}
