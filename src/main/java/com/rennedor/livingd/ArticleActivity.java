/*
 * Shows one trader's articles, filtered by category codes, in a RecyclerView whose rows are
 * produced by a Parse query adapter. The activity reads the trader id, title and codes from its
 * intent, builds the adapter, and reloads it on swipe, on a ReloadEvent posted to the EventBus, or
 * on resume when a reload is pending. The adapter fetches articles in the background, then
 * notifies the RecyclerView. It shows one offline row when there was no connection and one empty
 * row when the load returned nothing. Tapping an article row opens DetailExActivity, but only
 * while connected.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ArticleActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ArticleRecyclerAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toolbar toolbar;

    private String traderObjectId;
    private String title;

    /**
     * Category codes an article must match; articleQuery turns them into a list, so they must
     * arrive through the "categoryCodes" extra before any load runs.
     */
    private String[] categoryCodes = null;

    /**
     * When true, the next onResume that finds a connection reloads the list and clears this flag.
     */
    private boolean needReload = false;

    /**
     * Last connectivity result, refreshed in onCreate, onResume and on each tap; it is handed to
     * the adapter once, at creation.
     */
    private boolean isConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);

        isConnected = Utility.isConnected(getBaseContext());

        Intent intent = getIntent();
        // articleParams carries the trader objectId at index 0 and the toolbar title at index 1.
        if (intent != null && intent.hasExtra("articleParams")) {
            String[] articleParams = intent.getStringArrayExtra("articleParams");
            traderObjectId = articleParams[0];
            title = articleParams[1];
        }
        if (intent != null && intent.hasExtra("categoryCodes")) {
            categoryCodes = intent.getStringArrayExtra("categoryCodes");
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts its first query immediately when isConnected is true; otherwise it
        // shows the offline row until update is called.
        recyclerAdapter = new ArticleRecyclerAdapter(this, recyclerView, traderObjectId, categoryCodes, isConnected);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // isConnected() also shows a toast when offline, so a tap without a
                        // network gives feedback and opens nothing.
                        boolean connected = isConnected();
                        if (!connected) { return; }
                        // Only views tagged "item" by onCreateViewHolder are articles; taps on the
                        // empty and offline placeholder rows are ignored.
                        if (!view.getTag().equals("item")) { return; }

                        ParseObject item = recyclerAdapter.getItem(position);
                        Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
                        // DetailExActivity receives the Parse class name first and the objectId
                        // second, under detailParams.
                        intent.putExtra("detailParams", new String[]{item.getClassName(), item.getObjectId()});
                        startActivity(intent);
                    }
                    @Override public void onItemLongClick(View view, int position) {}
                }));

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { refreshItems();}
        });

        toolbar = findViewById(R.id.toolbarArticle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);

        // Guarded because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops ReloadEvent from reaching an adapter whose activity is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Reloads whenever any component posts a ReloadEvent; update also clears the adapter's offline
     * state.
     */
    @Subscribe
    public void onEvent(ReloadEvent event) {
        recyclerAdapter.update();
    }

    private void refreshItems() {
        recyclerAdapter.update();

        // The spinner is hidden right after the reload is requested; the rows change later, when
        // the query's onLoaded fires.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        isConnected = Utility.isConnected(getBaseContext());
        // Connectivity is rechecked first, so a pending reload waits for a resume that has a
        // network.
        if (needReload && isConnected) {
            recyclerAdapter.update();
            needReload = false;
        }

        super.onResume();
    }

    /**
     * Refreshes the cached flag, shows a long toast when offline, and returns the fresh result.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(getBaseContext());
        if (!isConnected) {
            Toast.makeText(getBaseContext(),
                    "ネットワークへ接続できません 通信状況を確認してください",
                    Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    /**
     * Adapts a ParseQueryAdapter, which is a list adapter, to RecyclerView. Counts and view types
     * come from its results, and binding reuses its getItemView by passing the holder's view as
     * the view to convert. The view types 0, 1 and 2 mark an article row, the empty row and the
     * offline row.
     */
    private static class ArticleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;
        private ParseQueryAdapter<ParseObject> parseAdapter;
        private ViewGroup parseParent;
        private ArticleRecyclerAdapter articleAdapter;
        /**
         * False while a query runs. It lets getItemCount tell an unfinished load (zero rows) from
         * a finished empty one (one empty row).
         */
        private boolean isLoaded = false;
        /**
         * Offline-mode flag: copied from the activity at construction and set to true by update.
         */
        private boolean isConnected = true;

        public ArticleRecyclerAdapter(Context context, final ViewGroup parent, final String traderObjectId, final String[] categoryCodes, boolean isConnected) {
            // Kept so the load listener can notify this RecyclerView adapter.
            articleAdapter = this;

            // Parent view handed to ParseQueryAdapter.getView when binding.
            parseParent = parent;

            parseAdapter = new ParseQueryAdapter<ParseObject>(context, articleQuery(traderObjectId, categoryCodes)) {
                @Override
                public View getItemView(ParseObject object, View v, ViewGroup parent) {
                    // onBindViewHolder always passes an existing row, so this inflation only
                    // happens when the Parse adapter is asked for a view directly.
                    if (v == null) {
                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        v = inflater.inflate(R.layout.article_item, parent, false);
                    }
                    super.getItemView(object, v, parent);

                    ParseImageView img = v.findViewById(R.id.picture);
                    @SuppressWarnings("unchecked")
                    List<ParseObject> pictures = (List<ParseObject>) object.get("pictures");
                    ParseFile parseFile;
                    // Only the first picture is shown. If there are no pictures the image view is
                    // cleared, so a recycled row does not keep the previous article's picture.
                    if (pictures != null && !pictures.isEmpty()) {
                        parseFile = pictures.get(0).getParseFile("file");
                        if (parseFile != null) {
                            img.setParseFile(parseFile);
                            img.loadInBackground();
                        }
                    } else {
                        img.setParseFile(null);
                    }

                    TextView titleTextView = v.findViewById(R.id.title);
                    // The row title comes from the article's "title" field.
                    titleTextView.setText(object.getString("title"));


                    return v;
                }
            };
            // Without paging, one load returns every matching article, so getCount is the full
            // result size.
            parseAdapter.setPaginationEnabled(false);
            parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());

            this.isConnected = isConnected;
            // Offline at creation: no query runs, and getItemCount reports the single offline row.
            if (isConnected) {
                parseAdapter.loadObjects();
            }
        }

        /**
         * Returns a factory that builds a new query each time loadObjects runs, so every reload
         * asks the server again.
         */
        private ParseQueryAdapter.QueryFactory<ParseObject> articleQuery(final String traderObjectId, final String[] categoryCodes) {
            return new ParseQueryAdapter.QueryFactory<ParseObject>() {
                public ParseQuery create() {
                    // Matches the trader by objectId only while it is not flagged deleted; offices
                    // are then limited to that trader.
                    ParseQuery traderQuery = new ParseQuery("Trader");
                    traderQuery.whereEqualTo("objectId", traderObjectId);
                    traderQuery.whereEqualTo("deleted", false);

                    ParseQuery officeQuery = new ParseQuery("Office");
                    officeQuery.whereMatchesQuery("trader", traderQuery);

                    // Categories are narrowed to the given codes; categoryCodes must be non-null
                    // at this point.
                    List<String> categoryCodesArr = Arrays.asList(categoryCodes);
                    ParseQuery categoryQuery = Utility.categoryQuery();
                    categoryQuery.whereContainedIn("code", categoryCodesArr);

                    // An article qualifies when its categories match one of those categories, its
                    // office belongs to the trader, and it is itself not deleted and is validated.
                    // Including pictures lets getItemView read their files from the fetched
                    // articles.
                    ParseQuery articleQuery = new ParseQuery("Article");
                    articleQuery.whereMatchesQuery("categories", categoryQuery);
                    articleQuery.whereMatchesQuery("office", officeQuery);
                    articleQuery.include("pictures");
                    articleQuery.whereEqualTo("deleted", false);
                    articleQuery.whereEqualTo("validation", true);

                    return articleQuery;
                }
            };
        }

        public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {
            @Override
            public void onLoading() {
                isLoaded = false;
            }

            @Override
            public void onLoaded(List<ParseObject> objects, Exception e) {
                isLoaded = true;
                // RecyclerView does not observe the Parse adapter, so the whole list is redrawn
                // after each load. isLoaded is set first so that the recount sees the finished
                // state.
                articleAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The three holders only keep their row view; which one is built depends on
         * getItemViewType.
         */
        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public EmptyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public OfflineViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == EMPTY) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                // The tags let the activity's click listener tell placeholder rows from articles.
                v.setTag("empty");
                return new EmptyViewHolder(v);
            } else if (viewType == OFFLINE) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                v.setTag("offline");
                return new OfflineViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item, parent, false);
                v.setTag("item");
                return new ViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Placeholder rows are static layouts, so nothing is bound when offline or when there
            // are no results.
            if (!isConnected) { return; }
            if (parseAdapter.getCount() == 0) { return; }

            View v = holder.itemView;
            // The Parse adapter fills the holder's view in place through getItemView.
            parseAdapter.getView(position, v, parseParent);
        }

        @Override
        public int getItemCount() {
            // Offline always shows exactly one row, the offline placeholder.
            if (!isConnected) { return 1; }

            int count = parseAdapter.getCount();
            // Example: loaded with 0 articles gives 1 (the empty row); still loading with 0 gives
            // 0; 5 loaded articles give 5.
            return (isLoaded && count == 0) ? 1 : count;
        }

        public void update() {
            // Assumes a connection: it leaves offline mode before reloading, and the rows are
            // recounted when onLoaded fires.
            this.isConnected = true;
            parseAdapter.loadObjects();
        }

        public ParseObject getItem(int position) {
            return parseAdapter.getItem(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with getItemCount: offline yields OFFLINE for its single row, and a zero
            // count yields EMPTY.
            if (!isConnected) { return OFFLINE; }

            return (parseAdapter.getCount() == 0) ? EMPTY : ITEM;
        }
    }
}
