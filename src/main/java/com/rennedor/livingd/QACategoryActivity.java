/*
 * Shows the Q&A categories for one trader and opens the question list for a tapped category.
 * Category codes and trader details arrive as intent extras and go to the adapter, which queries
 * Parse for categories with those codes, sorted by their order field. The adapter shows a single
 * offline row or a single empty row in place of category rows. Connectivity is tracked separately
 * in the activity and in the adapter: pull-to-refresh updates the activity's flag and, when
 * online, has the adapter reload. The toolbar's send item opens the question form.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QACategoryActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private QACategoryAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;

    private String traderObjectId; //業者のオブジェクトID
    private String title; //タイトル

    private boolean needReload = false;
    /**
     * Result of the latest connectivity check, refreshed by refreshItems and isConnected(); it is
     * also passed to the adapter once at creation.
     */
    private boolean isConnected = true;

    /**
     * Codes of the categories to list; the adapter's query keeps only categories whose code is in
     * this array.
     */
    private String[] categoryCodes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qacategory);

        isConnected = Utility.isConnected(getBaseContext());

        Intent intent = getIntent();
        // The extra is read as a two-element array [traderObjectId, title]; without it both stay
        // null and the toolbar title is set to null.
        if (intent != null && intent.hasExtra("qaCategoryParams")) {
            String[] qaCategoryParams = intent.getStringArrayExtra("qaCategoryParams");
            traderObjectId = qaCategoryParams[0];
            title = qaCategoryParams[1];
        }

        if (intent != null && intent.hasExtra("categoryCodes")) {
            categoryCodes = intent.getStringArrayExtra("categoryCodes");
        }

        /* RecyclerView setting. */
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts its query inside its constructor when connected, so traderObjectId
        // and categoryCodes must already be read at this point.
        recyclerAdapter = new QACategoryAdapter(this, recyclerView, traderObjectId, categoryCodes, isConnected);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Checks the network again on every tap and shows a toast when offline, so
                        // taps do nothing without a connection.
                        if (!isConnected()) {
                            return;
                        }

                        // Only rows tagged "item" in onCreateViewHolder open the list; the "empty"
                        // and "offline" rows are ignored, and position indexes straight into the
                        // adapter's categories.
                        if (view.getTag().equals("item")) {
                            ParseObject selectedCategory = recyclerAdapter.getItem(position);
                            Intent intent = new Intent(getApplicationContext(), QAListActivity.class);
                            // Extras are passed as [traderObjectId, category code, category name].
                            intent.putExtra("qaListParams", new String[] { traderObjectId, selectedCategory.getString("code"), selectedCategory.getString("name") });
                            startActivity(intent);
                        }
                    }
                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

        //手動更新(引っ張り更新)
        /* Set refresh event listener */
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        toolbar = findViewById(R.id.toolbarQACategory);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
    }

    private void refreshItems() {
        // The assignment stores the fresh check in the field and tests it at once; when offline
        // the adapter is left as it is.
        if (isConnected = Utility.isConnected(this)) {
            recyclerAdapter.update();
        }
        // The spinner is stopped right away rather than when loading ends, because update() only
        // starts an asynchronous query.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns a fresh connectivity status, updating the field as a side effect, and warns the user
     * with a long toast when offline.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(this);
        if (!isConnected) {
            Toast.makeText(this, "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    //=======================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_questionanswer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_send) {
            // The base context is not an Activity, so the new-task flag is added to start the form
            // from it.
            Intent intent = new Intent(getBaseContext(), QAFormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    //=======================

    //表示用アダプタ
    private static class QACategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row view types: a category row, the single row shown when no categories were found, and
         * the single row shown when offline.
         */
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;

        /**
         * Keeps a reference to the adapter for the query callback, where this refers to the
         * Continuation instead.
         */
        private QACategoryAdapter listAdapter = this;

        private Context context;
        private ViewGroup parseParent;
        /**
         * Stays false until the first query finishes, so no empty row is shown while loading; the
         * count is 0 until then.
         */
        private boolean isLoaded = false;
        /**
         * The adapter's own connectivity flag, set only by the constructor and reset to true by
         * update(); false turns the whole list into one offline row.
         */
        private boolean isConnected = true;
        private String traderObjectId;
        private List<ParseObject> categories = new ArrayList<>();

        private String[] categoryCodes = null;

        public QACategoryAdapter(Context context, ViewGroup parseParent, String traderObjectId, String[] categoryCodes, boolean isConnected) {

            this.context = context;
            this.parseParent = parseParent;
            this.isConnected = isConnected;
            this.traderObjectId = traderObjectId;
            this.categoryCodes = categoryCodes;
            if (isConnected) {
                loadObjects();
            }
        }

        // データを読み込む（サーチ結果のすべてのアイテム） -- begin
        private void loadObjects() {

            // categoryCodes must be non-null here, as the array is wrapped directly into the list
            // used for the filter.
            List<String> codes = Arrays.asList(categoryCodes);

            ParseQuery<ParseObject> query = Utility.categoryQuery();
            query.whereContainedIn("code", codes);
            query.addAscendingOrder("order");
            query.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {
                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {
                    // On a failed query the previous categories are kept; isLoaded is still set,
                    // so with no earlier results the empty row appears.
                    if (!task.isFaulted()) {
                        categories.clear();
                        // The cleared list is then replaced by the result list from the query.
                        categories = task.getResult();
                    }
                    isLoaded = true;
                    // Runs on the UI thread because of Task.UI_THREAD_EXECUTOR, so notifying the
                    // RecyclerView here is allowed.
                    listAdapter.notifyDataSetChanged();
                    return null;

                }
            }, Task.UI_THREAD_EXECUTOR);//バックグラウンドではなくUIスレッドにて実行
        }
        // データを読み込む（サーチ結果のすべてのアイテム） -- end
        //=======================
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type gets its own layout, and the tag set here is what the activity's
            // click listener checks.
            if (viewType == EMPTY) {
                // Empty
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_empty_item, parent, false);
                view.setTag("empty");
                return new EmptyViewHolder(view);
            } else if (viewType == OFFLINE) {
                // Offline
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_offline_item, parent, false);
                view.setTag("offline");
                return new OfflineViewHolder(view);
            } else {
                // Item
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.qacategory_item, parent, false);
                view.setTag("item");
                return new ViewHolder(view);
            }
        }
        //=======================
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Offline and empty rows have nothing to bind; only category rows get an image and
            // title.
            if (!isConnected) {
                return;
            }

            if (categories.size() != 0) {
                ParseObject parseObject = categories.get(position);
                View view = holder.itemView;

                // The image is picked by row position, not by category: position 0 loads drawable
                // "q_and_a_1", position 2 loads "q_and_a_3".
                int resId = context.getResources().getIdentifier("q_and_a_" + String.valueOf(position + 1), "drawable", context.getPackageName());
                ImageView pictureView = view.findViewById(R.id.picture);
                pictureView.setImageResource(resId);

                ((TextView) view.findViewById(R.id.category_title)).setText(parseObject.getString("name"));
            }
        }

        @Override
        public int getItemCount() {
            // Offline always means exactly one row, the offline row.
            if (!isConnected) {
                return 1;
            }

            int count = categories.size();
            // Example: after a query that returned no categories, count becomes 1 and that one row
            // uses the EMPTY type; before any query finishes, count stays 0.
            if (isLoaded && count == 0) {
                count = 1;//EmptyViewHolder
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (!isConnected) {
                return OFFLINE;
            }
            // The type depends only on whether the list is empty, so either every row is ITEM or
            // the single row is EMPTY.
            return categories.size() == 0 ? EMPTY : ITEM;
        }
        //=======================
        //EmptyViewHolder
        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public EmptyViewHolder(View itemView) {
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
        //ListViewHolder
        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
        // データの再読み込み
        public void update() {
            // The activity only calls this after a successful connectivity check, so the offline
            // row is dropped; the old rows stay until the new query returns.
            isConnected = true;
            loadObjects();
        }
        // 　アイテム取出し
        public ParseObject getItem(int position) {
            // The position is a direct index into categories; it is valid only for ITEM rows.
            return categories.get(position);
        }
    }
}
