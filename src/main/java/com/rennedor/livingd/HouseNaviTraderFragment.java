/*
 * Lists traders that offer at least one valid, non-deleted HouseNavi item in the category coded
 * "ready-built_house", reached through a valid office. The inner adapter loads them in a
 * background chain: look up the current user's profile, query matching items (limited to the
 * profile's areas when found), then query the distinct traders of those items' offices. Results
 * land on the UI thread, and the adapter tracks the same loading and offline row states as a list
 * with placeholder rows. Tapping a trader opens HouseNaviActivity, and pull-to-refresh or a
 * ReloadEvent restarts the chain.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HouseNaviTraderFragment extends Fragment {

    private AsyncTraderRecyclerAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String categoryObjectId = "";
    private boolean isConnected = true;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_house_navi_trader, container, false);
        isConnected = Utility.isConnected(getContext());
        // The adapter starts loading right away if connected; otherwise it shows the offline row
        // until update().
        recyclerAdapter = new AsyncTraderRecyclerAdapter(getActivity(), container, isConnected);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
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
                if (!isConnected()) {
                    return;
                }
                // Only rows tagged "item" have a trader behind their position; empty and offline
                // rows are ignored.
                if (!view.getTag().equals("item")) {
                    return;
                }
                ParseObject item = recyclerAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), HouseNaviActivity.class);
                // HouseNaviActivity receives a one-element array holding the trader's object id.
                intent.putExtra("houseNaviParams", new String[]{item.getObjectId()});
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });
        if (EventBus.getDefault().isRegistered(this) == false) {
            // Guarded because registering an already registered subscriber makes EventBus throw.
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(ReloadEvent event) {
        // Reloads without a connectivity check; the adapter sets itself connected.
        recyclerAdapter.update();
    }

    private void refreshItems() {
        // When offline, the list is left as it is. The spinner is stopped at once, not when the
        // load finishes.
        isConnected = Utility.isConnected(getContext());
        if (isConnected) {
            recyclerAdapter.update();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    private boolean isConnected() {
        // Refreshes the stored state and shows a toast when offline before the caller returns.
        isConnected = Utility.isConnected(getContext());
        if (isConnected == false) {
            Toast.makeText(getContext(), "ネットワークへ接続できません。通信状況を確認してください。", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    /**
     * Holds the trader list itself and runs the queries with Bolts tasks. isLoaded and isConnected
     * decide between no rows, one empty row, one offline row and the trader rows.
     */
    private static class AsyncTraderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private AsyncTraderRecyclerAdapter traderAdapter = this;
        private ViewGroup parseParent;
        private boolean isLoaded = false;
        private boolean isConnected = true;
        /**
         * Cleared at the start of each load and replaced with the server's list on success;
         * positions index it directly.
         */
        private List<ParseObject> traders = new ArrayList<>();
        private String categoryObjectId;

        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;

        public AsyncTraderRecyclerAdapter(Context context, ViewGroup parent, boolean isConnected) {
            this.parseParent = parent;
            this.isConnected = isConnected;
            // When constructed offline no query runs, and getItemCount reports the single offline
            // row.
            if (isConnected) {
                loadObjects();
            }
        }

        /**
         * Resets state and tells the view, so getItemCount reports 0 rows rather than the empty
         * row or the old rows until results arrive.
         */
        private void loadObjects() {
            isLoaded = false;
            traders.clear();
            traderAdapter.notifyDataSetChanged();

            // Items must belong to a category whose code is "ready-built_house".
            ParseQuery<ParseObject> queryCategory = Utility.categoryQuery();
            queryCategory.whereEqualTo("code", "ready-built_house");
            ParseQuery<ParseObject> queryNavi = new ParseQuery<>("HouseNavi");
            queryNavi.whereMatchesQuery("categories", queryCategory);
            // The item's office and that office's trader are fetched with the items, so
            // findTraders can read the trader pointer directly.
            queryNavi.include("office.trader");
            queryNavi.include("pictures");
            queryNavi.include("categories");

            ParseQuery<ParseObject> traderQuery = new ParseQuery<>("Trader");
            traderQuery.whereEqualTo("deleted", false);
            traderQuery.whereEqualTo("validation", true);

            ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
            officeQuery.whereEqualTo("validation", true);
            officeQuery.whereMatchesQuery("trader", traderQuery);
            queryNavi.whereMatchesQuery("office", officeQuery);

            queryNavi.whereEqualTo("deleted", false);
            queryNavi.whereEqualTo("validation", true);

            // Restrict to the profile's areas when the profile loads, then collect the traders
            ParseQuery<ParseObject> queryProfile = ParseQuery.getQuery("Profile");
            queryProfile.whereEqualTo("user", ParseUser.getCurrentUser());
            // The item query waits for the profile lookup, because the area filter is added to
            // queryNavi before findInBackground runs.
            queryProfile.getFirstInBackground().continueWithTask(new Continuation<ParseObject, Task<List<ParseObject>>>() {
                @Override
                public Task<List<ParseObject>> then(Task<ParseObject> task) throws Exception {
                    // A faulted lookup, such as no profile for the user, skips the area filter and
                    // searches every area.
                    if (task.isFaulted() == false) {
                        ParseObject profileObject = task.getResult();
                        ParseRelation areasRelation = profileObject.getRelation("areas");
                        ParseQuery<ParseObject> areasQuery = areasRelation.getQuery();
                        queryNavi.whereMatchesQuery("areas", areasQuery);
                    }
                    // Returning the find task passes its result or its fault to the next
                    // continuation.
                    return queryNavi.findInBackground();
                }
            }).continueWith(new Continuation<List<ParseObject>, Void>() {
                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {
                    // On a failed item query, traders stays cleared, so the list shows the empty
                    // row.
                    if (task.isFaulted()) {
                        isLoaded = true;
                        traderAdapter.notifyDataSetChanged();
                    } else {
                        List<ParseObject> traderNavis = task.getResult();
                        findTraders(traderNavis);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        private void findTraders(List<ParseObject> traderNavis) {
            // Items share traders, so a set removes duplicates. For example, items on offices of
            // traders T1, T1 and T2 give {T1, T2}.
            Set<String> objectIdSet = new HashSet<>();
            for (ParseObject object : traderNavis) {
                ParseObject office = object.getParseObject("office");
                ParseObject trader = office.getParseObject("trader");
                objectIdSet.add(trader.getObjectId());
            }
            List<String> objectIdArray = new ArrayList<>(objectIdSet);
            ParseQuery<ParseObject> queryTrader = new ParseQuery<>("Trader");
            // The trader query decides the order of the final list; the set's order does not
            // matter.
            queryTrader.whereContainedIn("objectId", objectIdArray);
            queryTrader.include("pictures");
            queryTrader.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {
                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {
                    // On failure, traders keeps the empty list from loadObjects, and the empty row
                    // appears.
                    if (!task.isFaulted()) {
                        traders = task.getResult();
                    }
                    isLoaded = true;
                    traderAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == EMPTY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                view.setTag("empty");
                return new EmptyViewHolder(view);
            } else if (viewType == OFFLINE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                view.setTag("offline");
                return new OfflineViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trader_item, parent, false);
                view.setTag("item");
                return new ViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isConnected == false) {
                return;
            }
            // An empty list means this row is the empty row.
            if (traders.size() != 0) {
                ParseObject object = traders.get(position);
                View itemView = holder.itemView;

                final ParseImageView image = itemView.findViewById(R.id.picture);
                List<ParseObject> pictures = (List<ParseObject>) object.get("pictures");
                if (pictures == null || pictures.isEmpty()) {
                    // Clearing the tag makes any pending download for the trader this view showed
                    // before fail the tag check below.
                    image.setTag(null);
                    image.setImageResource(android.R.color.transparent);
                } else {
                    final ParseFile parseFile = pictures.get(0).getParseFile("file");
                    // The view's tag names the file it now shows, so a late download for a
                    // trader the view was bound to before is dropped.
                    image.setTag(parseFile);
                    if (parseFile != null) {
                        // onSuccess runs only when the download succeeds; a failed download leaves
                        // the image untouched.
                        parseFile.getDataInBackground().onSuccess(new Continuation<byte[], Void>() {
                            @Override
                            public Void then(Task<byte[]> task) throws Exception {
                                // The identity check drops bytes whose file is no longer the one
                                // this recycled view shows.
                                if (image.getTag() != parseFile) {
                                    return null;
                                }
                                byte[] data = task.getResult();
                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                image.setImageBitmap(bitmap);
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
                    }
                }

                TextView name = itemView.findViewById(R.id.name);
                name.setText(object.getString("name"));

                TextView description = itemView.findViewById(R.id.description);
                description.setText(object.getString("description"));
            }
        }

        @Override
        public int getItemCount() {
            if (isConnected == false) {
                return 1;
            } else {
                int count = traders.size();
                if (isLoaded && count == 0) {
                    return 1;
                } else {
                    return count;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isConnected == false) {
                return OFFLINE;
            } else {
                return traders.size() == 0 ? EMPTY : ITEM;
            }
        }

        public ParseObject getItem(int position) {
            // Only valid for item rows; the click handler checks the "item" tag first.
            return traders.get(position);
        }

        public void update() {
            // The caller is expected to have checked connectivity. loadObjects clears the list
            // right away, so old rows disappear until results arrive.
            isConnected = true;
            traderAdapter.loadObjects();
        }

        /**
         * The three holder classes differ only in type; each also keeps the view in its own
         * itemView field.
         */
        private static class ViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public ViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class EmptyViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public EmptyViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class OfflineViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public OfflineViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }
    }
}
