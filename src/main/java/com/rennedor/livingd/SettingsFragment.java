/*
 * Shows the settings menu as a list of headers, plain items and one notification switch, and sends
 * taps to the log-out, sign-up, profile, pro-user and info screens. The fragment and its adapter
 * share one menus list, so onResume edits it in place and then notifies the adapter. On each
 * resume it fills in the account row's label. Once Utility.getCurrentTrader succeeds, it inserts a
 * pro-user row at index 5, which moves every later row down by one. The isTrader flag, held by
 * both the fragment and the adapter, tells the click handler, the view-type lookup and the binding
 * which layout is current, so all three must change together.
 */
package com.rennedor.livingd;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsFragment extends Fragment {
    /**
     * Created in onCreateView and used by onResume without a null check, so onResume relies on the
     * view having been created first.
     */
    private RecyclerAdapter recyclerAdapter = null;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Starts false and is only ever set to true. It guards the single insertion of the pro-user
     * row and selects the shifted row layout.
     */
    boolean isTrader = false;
    boolean isAnonymousUser = false;

    /**
     * Row labels by position: 0 and 2 are headers, 1 is the account action whose empty label is
     * filled in by onResume, 3 is the notification switch, 4 the profile item, 5 a header, then
     * three items. The adapter holds this same list object, so edits here are what it displays.
     */
    private ArrayList<String> menus = new ArrayList<>(Arrays.asList(
            "アカウント",
            "",
            "ユーザー設定",
            "通知",
            "プロフィール",
            "情報",
            "アプリについて",
            "プライバシーポリシー",
            "ライブラリ")
    );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        ArrayList<String> groups = new ArrayList<String>();
        for(int i = 0; i < menus.size(); i++) {
            groups.add(menus.get(i));
        }

        // Adapter
        recyclerAdapter = new RecyclerAdapter(getActivity(), menus, isTrader);
        // RecyclerView
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Tells the RecyclerView that item updates do not change its own size, so it can skip a
        // relayout on them.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // プロユーザーのときは5番目に項目が追加され、以降が1つずつずれる
                switch (position) {
                    // Row 1 acts on the user's state at tap time, not on its label: an anonymous
                    // user goes to sign-up and any other user gets the log-out dialog.
                    case 1: {
                        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            // 匿名ユーザーのとき
                            startActivity(new Intent(getContext(), SignUpFromAnonymousActivity.class));
                        } else {
                            // logOut
                            logOut();
                        }
                    }
                    break;
                    // Rows 0, 2 and 3 have no case here: 0 and 2 are headers, and the switch row
                    // reacts through its own listener.
                    case 4:
                        profile();
                    break;
                    // Rows 5 to 9 depend on isTrader. Without the pro-user row, 5 is a header,
                    // then 6 about app, 7 privacy policy and 8 libraries. With it, 5 is pro user,
                    // 6 a header, 7 about, 8 privacy and 9 libraries. A tap on a header does
                    // nothing in either case.
                    case 5:
                        if (isTrader) {
                            proUser();
                        }
                    break;
                    case 6:
                        if (!isTrader) {
                            aboutApp();
                        }
                    break;
                    case 7:
                        if (isTrader) {
                            aboutApp();
                        } else {
                            privacyPolicy();
                        }
                    break;
                    case 8:
                        if (isTrader) {
                            privacyPolicy();
                        } else {
                            aboutLicense();
                        }
                    break;
                    case 9:
                        if (isTrader) {
                            aboutLicense();
                        }
                    break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With a user present, the account row label is refreshed on every resume, so it follows
        // the user's current anonymous state.
        if (ParseUser.getCurrentUser() != null) {
            isAnonymousUser = ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser());

            // reset menu
            menus.set(1, ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) ? "アカウント登録" : "ログアウト");
            recyclerAdapter.notifyItemChanged(1);

            // onSuccess runs the block only when the lookup completes without error or
            // cancellation, and the returned object is never inspected. It runs on the UI thread
            // because it changes the list and notifies the adapter.
            Utility.getCurrentTrader().onSuccess(new Continuation<ParseObject, Void>() {
                @Override
                public Void then(Task<ParseObject> task) throws Exception {
                    // This guard stops a later resume from inserting the pro-user row a second
                    // time. Example: the list has 9 rows without it and 10 after the insert, with
                    // the former index-5 header now at 6 and the libraries row at 9, which matches
                    // the click switch and getItemViewType.
                    if (!isTrader) {
                        isTrader = true;
                        menus.add(5, "プロユーザー");
                        recyclerAdapter.setIsTrader(true);
                        // A full refresh is needed because every row from index 5 on has moved and
                        // has a different view type.
                        recyclerAdapter.notifyDataSetChanged();
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }else {
            // ユーザー居ない場合ログイン画面に戻す。想定外
            Intent intent = new Intent(getActivity(), LogInActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back on the
            // login screen cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    /**
     * Reads the room ids of the signed-in Firebase user once, unsubscribes from each room's
     * messaging topic, and only then signs out of Firebase Auth. If no Firebase user is signed in,
     * nothing happens. If the read is cancelled, neither the unsubscribing nor the sign-out runs.
     */
    private void signOutFromFirebase() {
        // ユーザーがログインしているかどうかチェック
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // 参加中のルームのトピック購読を全て解除してからsignOutへ
            FirebaseDatabase.getInstance().getReference().child("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/rooms")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // backgroundで購読中のtopicを解除
                                HashMap<String, String> rooms = (HashMap<String, String>) dataSnapshot.getValue();
                                for (Map.Entry entry : rooms.entrySet()) {
                                    String roomID = (String) entry.getKey();

                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/" + roomID);
                                }
                            }
                            // ログアウト
                            FirebaseAuth.getInstance().signOut();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }


    }

    /**
     * Does nothing when offline. On OK, the Firebase step only starts its asynchronous read, so
     * the app-level log-out and the jump to the login screen go ahead without waiting for the
     * topics to be unsubscribed or for Firebase to sign out.
     */
    private void logOut() {
        if (!isConnected()) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle("ログアウト")
                .setMessage("ログアウトしてもよろしいですか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // firebase
                        signOutFromFirebase();

                        // current user logout
                        Utility.logOut();

                        // show logOut view
                        Intent intent = new Intent(getActivity(), LogInActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    private void proUser() {
        startActivity(new Intent(getActivity(), TraderTabExActivity.class));
    }

    private void profile() {
        // The check shows its own toast, so the profile screen simply does not open when offline.
        if (!isConnected()) {
            return;
        }

        startActivity(new Intent(getActivity(), ProfileActivity.class));
    }

    private void aboutApp() {
        startActivity(new Intent(getActivity(), AboutAppActivity.class));
    }

    private void aboutLicense() {
        startActivity(new Intent(getActivity(), AboutLibrariesActivity.class));
    }

    private void privacyPolicy() {
        startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
    }

    /**
     * Returns whether Utility reports a connection and shows a long toast when there is none, so
     * callers only need to return on false.
     */
    private boolean isConnected() {
        // ネット接続チェック
        if (!Utility.isConnected(getActivity())) {
            Toast.makeText(getActivity(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1000 with RESULT_OK triggers a reload: the host activity finishes and
        // is started again with its own launch intent, which rebuilds this fragment.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // reload the activity
            getActivity().finish();
            startActivity(getActivity().getIntent());
        }
    }

    /**
     * Adapter over the fragment's menus list that picks one of three row layouts by position.
     * getItemViewType and onBindViewHolder encode the same position rules, and onBindViewHolder
     * casts the holder to the class those rules imply, so changing one without the other throws a
     * ClassCastException.
     */
    private final static class RecyclerAdapter extends RecyclerView.Adapter {

        private final Context mContext;
        private List itemList = new ArrayList();
        private static final int HEADER = 0;
        private static final int ITEM = 1;
        private static final int SWITCH = 2;
        /**
         * The adapter's copy of the fragment's flag, updated through setIsTrader. It must match
         * whether the pro-user row is in the list.
         */
        private boolean isTrader = false;

        private RecyclerAdapter(Context context, List itemList, boolean isTrader) {
            mContext = context;
            this.itemList = itemList;
            this.isTrader = isTrader;
        }

        public void setIsTrader(boolean isTrader) {
            this.isTrader = isTrader;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            if (viewType == HEADER) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.recycler_header_item, parent, false);
                return new HeaderViewHolder(v);
            } else if (viewType == SWITCH) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.recycler_switch_item, parent, false);
                return new SwitchViewHolder(v);
            } else {
                View v = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
                return new ViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Headers are rows 0 and 2, plus the header that sits at 5 without the pro-user row or
            // at 6 with it. Row 3 is always the switch, and every other row is a plain item.
            if (position == 0 || position == 2 ||
                    (position == 6 && isTrader) ||
                    (position == 5 && !isTrader)) {
                ((HeaderViewHolder) holder).mTextView.setText((String) itemList.get(position));
            } else if (position == 3) {
                final SwitchViewHolder switchViewHolder = (SwitchViewHolder)holder;
                switchViewHolder.mTextView.setText((String)itemList.get(position));
                final Switch notifySwitch = switchViewHolder.mSwitch;

                // 購読中の通知を取得
                final ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                List list = parseInstallation.getList("channels");
                if(list != null && list.containsAll(Utility.notifyChannels)) {
                    notifySwitch.setChecked(true);
                } else {
                    notifySwitch.setChecked(false);
                }
                // The isPressed check below ignores programmatic changes, so the setChecked calls
                // made while binding never write to the installation.
                notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // ネット接続チェック
                        if (!Utility.isConnected(mContext)) {
                            Toast.makeText(mContext, "ネットワークへ接続できません。スイッチの変更は保存されません。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // 通知のON/OFFをインストールにセット
                        if (buttonView.isPressed()) {
                            if (isChecked) {
                                parseInstallation.addAllUnique("channels", Utility.notifyChannels);
                            } else {
                                parseInstallation.removeAll("channels", Utility.notifyChannels);
                            }

                            parseInstallation.saveInBackground();
                        }
                    }
                });

            } else {
                ((ViewHolder) holder).mTextView.setText((String) itemList.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        /**
         * Example: position 5 is HEADER without the pro-user row and ITEM, the pro-user entry,
         * with it; position 6 is ITEM without it and HEADER with it.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == 2) {
                return HEADER;
            } else if (position == 3){
                return SWITCH;
            } else if (position == 5 || position == 6) {
                if (isTrader) {
                    return position == 6 ? HEADER : ITEM;
                } else {
                    return position == 5 ? HEADER : ITEM;
                }
            } else {
                return ITEM;
            }
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mTextView;

            private ViewHolder(View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(android.R.id.text1);
            }
        }

        private static class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView mTextView;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(R.id.item_text);
            }
        }

        private static class SwitchViewHolder extends RecyclerView.ViewHolder {
            private final TextView mTextView;
            private final Switch mSwitch;

            private SwitchViewHolder(View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(R.id.text1);
                mSwitch = itemView.findViewById(R.id.switch1);
            }
        }
    }
}
