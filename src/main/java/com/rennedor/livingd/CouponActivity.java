/*
 * Lists the coupons of one trader, loaded from Parse, and opens a coupon's detail screen when its
 * row is tapped. The activity reads a trader id and a toolbar title from the "couponParams" extra.
 * It builds a RecyclerView whose adapter wraps a ParseQueryAdapter, and the RecyclerView's row
 * views are handed to that adapter to fill. A swipe-to-refresh gesture or a ReloadEvent from
 * EventBus reruns the query. The adapter shows one of three things: coupon rows, a single empty
 * row once a load has returned nothing, or a single offline row when no connection was found at
 * creation.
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

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CouponActivity extends AppCompatActivity {

    /**
     * Set from the "couponParams" extra; if the extra is missing, this id and the title stay null.
     */
    private String traderObjectId;
    private String title;
    private boolean needReload = false;
    /**
     * Cached connectivity snapshot, refreshed in onCreate, onResume and isConnected().
     */
    private  boolean isConnected = true;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private CouponRecyclerAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        // Read before the adapter is built, because the adapter uses this flag to decide whether
        // to run the first query or show the offline row.
        this.isConnected = Utility.isConnected(this.getBaseContext());

        final Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("couponParams")) {
                // Expects at least two strings: index 0 is the trader's objectId and index 1 is
                // the toolbar title.
                final String[] params = intent.getStringArrayExtra("couponParams");
                traderObjectId = params[0];
                title = params[1];
            }
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        // The RecyclerView itself is passed as the parent ViewGroup that ParseQueryAdapter.getView
        // inflates and binds against.
        recyclerAdapter = new CouponRecyclerAdapter(this, recyclerView, traderObjectId, isConnected);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // isConnected() rechecks the network and shows a toast when offline, so taps do
                // nothing until a connection exists.
                if (!isConnected()) {return;}

                // Only coupon rows carry the "item" tag; empty and offline rows are tagged "empty"
                // and "offline" in onCreateViewHolder, so they are ignored here.
                if (!view.getTag().equals("item")) {return;}

                final ParseObject parseObject = recyclerAdapter.getItem(position);
                final Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
                intent.putExtra("detailParams", new String[]{parseObject.getClassName(), parseObject.getObjectId()});
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        toolbar = findViewById(R.id.toolbarCoupon);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);

        // The guard keeps EventBus from throwing on a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Has no thread mode, so it runs on whichever thread posts the ReloadEvent.
     */
    @Subscribe
    public void onEvent(ReloadEvent msg) {
        recyclerAdapter.update();
    }

    private void refreshItems() {
        recyclerAdapter.update();
        // The spinner is hidden as soon as the query starts, not when it finishes; the rows change
        // later, when onLoaded notifies the adapter.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        // Refreshed on every resume, so the value reflects the network state after returning from
        // another screen.
        this.isConnected = Utility.isConnected(this.getBaseContext());
        if (this.needReload && this.isConnected) {
            this.recyclerAdapter.update();
            this.needReload = false;
        }
        super.onResume();
    }

    /**
     * Besides returning the state, this updates the cached field and warns the user with a long
     * toast when there is no connection.
     */
    private boolean isConnected() {
        this.isConnected = Utility.isConnected(this.getBaseContext());
        if (!this.isConnected) {
            Toast.makeText(this.getBaseContext(),
                    "ネットワークへ接続できません 通信状況を確認してください",
                    Toast.LENGTH_LONG).show();
        }
        return this.isConnected;
    }

    private static class CouponRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;

        /**
         * Used by the inner load listener to notify this adapter when a query completes.
         */
        private CouponRecyclerAdapter couponAdapter = this;
        private ViewGroup parseParent;
        private ParseQueryAdapter<ParseObject> parseAdapter;
        /**
         * Tells "still loading" apart from "loaded with no results", so the empty row appears only
         * after a finished query.
         */
        private boolean isLoaded = false;
        private boolean isConnected = true;

        public CouponRecyclerAdapter(Context context, ViewGroup parent, final String traderObjectId, boolean isConnected) {
            parseParent = parent;
            parseAdapter = new ParseQueryAdapter<ParseObject>(context, couponQuery(traderObjectId)) {
                @Override
                public View getItemView(ParseObject object, View v, ViewGroup parent) {
                    // The holder's view arrives here as v, so inflation only happens when none is
                    // supplied.
                    if (v == null) {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_item, parent, false);
                    }
                    super.getItemView(object, v, parent);

                    final ParseImageView imageView = v.findViewById(R.id.picture);
                    // Relies on the query including "pictures"; only the first picture's "file" is
                    // shown.
                    final List<ParseObject> pictures = (List<ParseObject>) object.get("pictures");
                    if ((pictures != null) && !pictures.isEmpty()) {
                        final ParseFile parseFile = pictures.get(0).getParseFile("file");
                        if (parseFile != null) {
                            imageView.setParseFile(parseFile);
                            imageView.loadInBackground();
                        }
                    } else {
                        // A recycled row must not keep the previous coupon's picture.
                        imageView.setParseFile(null);
                    }

                    ((TextView) v.findViewById(R.id.title)).setText(object.getString("title"));
                    return v;
                }
            };

            // Pagination is off, so one query fetches every matching coupon.
            this.parseAdapter.setPaginationEnabled(false);
            this.parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());
            this.isConnected = isConnected;
            // When offline at creation, no query runs and the list holds only the offline row
            // until update() is called.
            if (this.isConnected) {
                this.parseAdapter.loadObjects();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder viewHolder;
            if (viewType == EMPTY) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                v.setTag("empty");
                viewHolder = new EmptyViewHolder(v);
            } else if (viewType == OFFLINE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                v.setTag("offline");
                viewHolder = new OfflineViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_item, parent, false);
                v.setTag("item");
                viewHolder = new ViewHolder(v);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The offline row has no data to bind.
            if (!this.isConnected) {return;}

            // With zero results, position 0 is the empty row, which ParseQueryAdapter has no
            // object for.
            if (this.parseAdapter.getCount() != 0) {
                this.parseAdapter.getView(position, holder.itemView, this.parseParent);
            }
        }

        @Override
        public int getItemCount() {
            // Offline always shows exactly one row.
            if (!this.isConnected) {return 1;}
            int count = this.parseAdapter.getCount();
            // Example: a finished load with 0 results gives count 1, the empty row; a load still
            // running with 0 results gives 0 rows.
            if ((this.isLoaded) && (count == 0)) {
                count = 1;
            }
            return count;
        }

        public void update() {
            // Sets the flag to true without checking the network, so after any update the offline
            // row gives way to the query's rows or, if none come back, to the empty row.
            this.isConnected = true;
            this.parseAdapter.loadObjects();
        }

        /**
         * RecyclerView positions map one-to-one to ParseQueryAdapter indexes, so this is
         * meaningful only for "item" rows.
         */
        public ParseObject getItem(int position) {
            return this.parseAdapter.getItem(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (!isConnected) {
                return OFFLINE;
            }
            // A count of 0 only reaches this method after a finished load, because getItemCount
            // returns 0 while still loading.
            return (this.parseAdapter.getCount() == 0 ? EMPTY : ITEM);
        }

        public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {
            @Override
            public void onLoading() {
                // Cleared while a query runs, so an empty result during loading shows no row
                // instead of the empty row.
                isLoaded = false;
            }

            @Override
            public void onLoaded(List<ParseObject> objects, Exception e) {
                isLoaded = true;
                // Runs whether or not e is set; the list then shows whatever objects the
                // ParseQueryAdapter holds.
                couponAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Builds a nested query for coupons that are validated and not deleted and whose office is
         * a validated Office of the given Trader. Office and pictures are included so the row
         * binder can read them without further fetches.
         */
        private ParseQueryAdapter.QueryFactory<ParseObject> couponQuery(final String traderObjectId) {
            return new ParseQueryAdapter.QueryFactory<ParseObject>() {
                @Override
                public ParseQuery create() {
                    final ParseQuery pqTrader = new ParseQuery<>("Trader");
                    pqTrader.whereEqualTo("objectId", traderObjectId);

                    final ParseQuery pqOffice = new ParseQuery<>("Office");
                    pqOffice.whereMatchesQuery("trader", pqTrader);
                    pqOffice.whereEqualTo("validation", true);

                    final ParseQuery parseQuery = new ParseQuery<>("Coupon");
                    parseQuery.whereMatchesQuery("office", pqOffice);
                    parseQuery.whereEqualTo("deleted", false);
                    parseQuery.whereEqualTo("validation", true);
                    parseQuery.include("office");
                    parseQuery.include("pictures");

                    return parseQuery;
                }
            };
        }

        /**
         * The three holder classes differ only in type; the row kind is carried by the view's tag
         * and layout.
         */
        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public OfflineViewHolder(View itemView) {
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

        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

    }

}
