/*
 * Lists the current user's "Pocket" objects from Parse; each one points through its "document"
 * list to an event or gallery item that has an office and a trader. The adapter loads these on
 * construction, keeps only clips with a category in the app's order range, and shows one of three
 * row types: items, an empty placeholder or an offline placeholder. Tapping an item opens
 * DetailExActivity, but only when the document and its office and trader pass the deletion and
 * validation checks. A long press deletes the clip on the server and then reloads. Pull-to-refresh
 * reloads when the network is available. Each touch action first rechecks connectivity.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ClipActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private ClipAdapter recyclerAdapter;
    /**
     * Holds the last result of Utility.isConnected, refreshed before every tap, long press and
     * pull-to-refresh.
     */
    private boolean isConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clip);

        //リサイクラービュー
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        // Passing true makes the adapter start its server query right away.
        recyclerAdapter = new ClipAdapter(this, recyclerView, true);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View itemView, final int position) {

                if (!isConnected()) {
                    return;
                }

                // onCreateViewHolder tags placeholder rows "empty" or "offline", so taps and long
                // presses on them are ignored here.
                if (!itemView.getTag().equals("item")) {
                    return;
                }

                ParseObject clip = recyclerAdapter.getItem(position);

                // Only the first entry of the clip's "document" list is used, here and in the
                // adapter.
                ParseObject document = (ParseObject)clip.getList("document").get(0);

                //公開状態をチェック
                boolean isDeleted = document.getBoolean("deleted");
                if (isDeleted) {
                    return;
                }

                boolean isTraderDeleted = document.getParseObject("office").getParseObject("trader").getBoolean("deleted");
                if (isTraderDeleted) {
                    return;
                }

                boolean isContentValidated = document.getBoolean("validation");
                if (!isContentValidated) {
                    return;
                }
                boolean isOfficeValidated = document.getParseObject("office").getBoolean("validation");
                if (!isOfficeValidated) {
                    return;
                }
                boolean isTraderValidated = document.getParseObject("office").getParseObject("trader").getBoolean("validation");
                if (!isTraderValidated) {
                    return;
                }

                //詳細画面を開く
                Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
                // The detail screen receives the document's class name and object id, not the
                // object itself.
                String[] params = new String[]{document.getClassName(), document.getObjectId()};
                intent.putExtra("detailParams", params);
                startActivity(intent);
            }

            @Override public void onItemLongClick(View itemView, final int itemPosition) {

                if (!isConnected()) {
                    return;
                }

                if (!itemView.getTag().equals("item")) {
                    return;
                }

                new AlertDialog.Builder(ClipActivity.this)
                        .setTitle("クリップを削除")
                        .setMessage("削除してもよろしいですか？")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row changes only after the server delete succeeds; the
                                // continuation runs on the UI thread because it touches the
                                // adapter.
                                recyclerAdapter.getItem(itemPosition).deleteInBackground().onSuccess(new Continuation<Void, Void>() {
                                    @Override
                                    public Void then(Task<Void> task) throws Exception {
                                        // The row is removed by the index captured at long-press
                                        // time, and update then reloads the whole list from the
                                        // server.
                                        recyclerAdapter.clips.remove(itemPosition);
                                        recyclerAdapter.notifyItemRemoved(itemPosition);
                                        recyclerAdapter.update();
                                        return null;
                                    }
                                }, Task.UI_THREAD_EXECUTOR);
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        }));

        //更新ビュー
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshItems();
            }
        });

        //ツールバー
        toolbar = findViewById(R.id.toolbarClip);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("クリップ");
    }

    /**
     * The spinner is stopped in every case; a reload starts only when the network is reachable.
     */
    private void refreshItems() {
        isConnected = Utility.isConnected(this);
        if (isConnected) {
            recyclerAdapter.update();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Besides returning the result, this shows a long toast when offline, so callers only need to
     * return.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(this);
        if (!isConnected) {
            Toast.makeText(this, "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    //Adapter
    private static class ClipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ClipAdapter clipAdapter = this;
        private ViewGroup parseParent;
        private List<ParseObject> clips = new ArrayList<>();
        /**
         * Stays false until the first query returns, so getItemCount reports no rows, not the
         * empty placeholder, while that first load runs.
         */
        private boolean isLoaded = false;
        /**
         * The activity only passes true, and update sets it to true again, so the offline row
         * appears only for an adapter built with false.
         */
        private boolean isConnected = true;

        public ClipAdapter(Context context, ViewGroup parent, boolean isConnected) {
            super();
            this.parseParent = parent;
            this.isConnected = isConnected;
            if (isConnected) {
                loadObjects();
            }
        }

        private void loadObjects() {

            // The list is cleared and redrawn before the query, so stale rows disappear while the
            // reload runs.
            clips.clear();
            clipAdapter.notifyDataSetChanged();

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Pocket");
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            // The include paths fetch the office, trader and categories along with each clip, so
            // the nested getParseObject and getList calls need no further fetch.
            query.include("document.office.trader");
            query.include("document.categories");
            query.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {

                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {

                    // continueWith runs whether or not the query succeeded, and getResult is read
                    // without checking for an error.
                    List<ParseObject> list = task.getResult();
                    for (ParseObject clip : list) {
                        ParseObject document = (ParseObject)clip.getList("document").get(0);
                        List<ParseObject> categories = document.getList("categories");
                        // A clip is kept when any of its categories has an order between
                        // CATEGORY_START and CATEGORY_END inclusive; the break adds it only once,
                        // however many categories match.
                        for (ParseObject category : categories) {
                            int order = category.getInt("order");
                            if (order >= Utility.CATEGORY_START && order <= Utility.CATEGORY_END) {
                                clips.add(clip);
                                break;
                            }
                        }
                    }
                    isLoaded = true;
                    clipAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        /**
         * Row view types: the empty and offline types are each returned for a single placeholder
         * row.
         */
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            if (viewType == EMPTY) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_empty_item, viewGroup, false);
                view.setTag("empty");
                return new EmptyViewHolder(view);
            }

            if (viewType == OFFLINE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_offline_item, viewGroup, false);
                view.setTag("offline");
                return new OfflineViewHolder(view);
            }

            // Real clips use the platform two-line layout, with the title in text1 and the status
            // in text2.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(android.R.layout.simple_list_item_2, viewGroup, false);
            view.setTag("item");
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Placeholder rows have no clip to show; the size check also stops get(0) from running
            // for the lone empty row.
            if (!isConnected) {
                return;
            }

            if (clips.size() == 0) {
                return;
            }

            ParseObject clip = clips.get(position);

            View itemView = holder.itemView;

            TextView mainText = itemView.findViewById(android.R.id.text1);
            mainText.setText(((ParseObject)clip.getList("document").get(0)).getString("title"));

            //サブ
            TextView subText = itemView.findViewById(android.R.id.text2);
            subText.setTextColor(Color.GRAY);
            //削除状態をチェック
            ParseObject document = (ParseObject) clip.getList("document").get(0);
            // The label is "イベント" for Event documents and "ギャラリー" otherwise. A deleted document or
            // trader replaces it in red, and the validation check below runs after that, so a
            // document that is both deleted and unvalidated shows "公開停止中です".
            String content = document.getClassName().equals("Event") ? "イベント" : "ギャラリー";
            boolean isDeleted = document.getBoolean("deleted");
            boolean isTraderDeleted = document.getParseObject("office").getParseObject("trader").getBoolean("deleted");
            if (isDeleted || isTraderDeleted) {
                subText.setTextColor(Color.RED);
                content = "削除されています";
            }

            //公開状態をチェック
            boolean isContentValidated = document.getBoolean("validation");
            boolean isOfficeValidated = document.getParseObject("office").getBoolean("validation");
            boolean isTraderValidated = document.getParseObject("office").getParseObject("trader").getBoolean("validation");
            if (!isContentValidated || !isOfficeValidated || !isTraderValidated) {
                subText.setTextColor(Color.RED);
                content = "公開停止中です";
            }

            subText.setText(content);
        }

        @Override
        public int getItemCount() {
            // This returns one row when offline and zero rows during the first load. Once loaded,
            // an empty list gives one placeholder row; otherwise it gives one row per clip.
            // getItemViewType uses the same conditions.
            if (!isConnected) {
                return 1;
            }

            int count = clips.size();

            if (!isLoaded) {
                return count;
            }

            if (count == 0) {
                return 1;
            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (!isConnected) {
                return OFFLINE;
            }

            if (clips.size() == 0) {
                return EMPTY;
            }
            return ITEM;
        }

        public void update() {
            // Clears the offline state before reloading, so later rows are items or the empty
            // placeholder.
            isConnected = true;
            loadObjects();
        }

        public ParseObject getItem(int position) {
            return clips.get(position);
        }

        //ViewHolder
        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        //OfflineViewHolder
        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public OfflineViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        //EmptyViewHolder
        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public EmptyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }

}
