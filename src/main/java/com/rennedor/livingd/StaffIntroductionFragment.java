/*
 * Lists the staff introductions of one office of one trader in a RecyclerView whose rows are
 * filled by a wrapped ParseQueryAdapter. The fragment takes the trader and office ids from its
 * arguments and builds the adapter, which starts loading at once only when the device is online.
 * Reloads come from a swipe, from a ReloadEvent posted on the default EventBus, or from onResume
 * when needReload is set. Each row view is tagged "item", "empty" or "offline", so a click opens
 * DetailExActivity only for a real staff entry. When offline, or when a finished load returns
 * nothing, the list shows one placeholder row instead.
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

import androidx.fragment.app.Fragment;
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

public class StaffIntroductionFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private StaffIntroductionRecyclerAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;

    private String traderObjectId;
    private String officeObjectId;

    private boolean needReload = false;
    private boolean isConnected = true;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_staff_introduction, container, false);

        // This one check decides whether the adapter starts its first load and whether it begins
        // in offline mode.
        isConnected = Utility.isConnected(this.getContext());

        Bundle bundle = getArguments();
        // These arguments are built by the activity's pager adapter: [0] is the trader id and [1]
        // is the office id.
        String[] params = bundle.getStringArray("params");
        traderObjectId = params[0];
        officeObjectId = params[1];

        // The container is kept as the parent ViewGroup for every ParseQueryAdapter.getView call.
        recyclerAdapter = new StaffIntroductionRecyclerAdapter(getActivity(),
                                                               container,
                                                               traderObjectId,
                                                               officeObjectId,
                                                               isConnected);

        // Set recycler view.
        recyclerView = view.findViewById(R.id.recyclerView);
        // Recycler list size won't change.
        recyclerView.setHasFixedSize(true);
        // Use linear layout manager.
        // Currently use vertical layout.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Set recycler animation.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Set the divider and the adapter.
        if (itemDecoration != null) itemDecoration = null;
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(recyclerAdapter);

        // Set recycler click listener.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(),
                                              recyclerView,
                                              new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Check whether network is connected or not.
                        if (!isConnected()) return;

                        // The tag is set in onCreateViewHolder. Placeholder rows sit at position 0
                        // with no ParseObject behind them, so they must not reach getItem.
                        String itemViewTag = (String) view.getTag();
                        // Check whether clicked item is empty.
                        if (!itemViewTag.equals("item")) return;

                        // Item rows match parseAdapter's objects one to one, so the RecyclerView
                        // position is also the ParseQueryAdapter index.
                        ParseObject staffIntroduction = recyclerAdapter.getItem(position);

                        final String DETAIL_CATEGORY = staffIntroduction.getClassName();
                        final String DETAIL_OBJECT_ID = staffIntroduction.getObjectId();

                        // DetailExActivity receives the Parse class name and the object id as a
                        // two-element array.
                        String[] detailParams = { DETAIL_CATEGORY, DETAIL_OBJECT_ID };

                        Intent intent = new Intent(getActivity(), DetailExActivity.class);
                        intent.putExtra("detailParams", detailParams);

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

        // EventBus register throws if the subscriber is already registered, which can happen when
        // the view is created again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onCreateView, so ReloadEvent stops reaching an
        // adapter whose view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(ReloadEvent event) {
        // Without a threadMode, the handler runs on whichever thread posts the event. The reload
        // ignores connectivity here.
        recyclerAdapter.update();
    }

    private void refreshItems() {
        // The refresh only reloads when online. The spinner is stopped either way, so it does not
        // keep spinning while offline.
        isConnected = Utility.isConnected(this.getContext());
        if (isConnected) {
            recyclerAdapter.update();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        isConnected = Utility.isConnected(this.getContext());
        // needReload is cleared only when a reload actually starts, so a resume while offline
        // keeps it pending.
        if (needReload && isConnected) {
            recyclerAdapter.update();
            needReload = false;
        }
        super.onResume();
    }

    /**
     * Besides returning the state, this call also overwrites the isConnected field.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(this.getContext());
        if (!isConnected) {
            Toast.makeText(this.getContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return  isConnected;
    }


    /**
     * Answers the RecyclerView's count and view-type questions itself, and delegates each bind to
     * ParseQueryAdapter.getView. The holder's view is passed in as convertView, so getItemView
     * fills it in place.
     */
    private static class StaffIntroductionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;

        /**
         * This stays false until the first onLoaded. It separates "still loading" (zero rows) from
         * "loaded but empty" (one empty row).
         */
        private boolean isLoaded = false;
        /**
         * The value is taken from the constructor and only update() sets it back to true. While it
         * is false, the list is exactly one offline row.
         */
        private boolean isConnected = true;

        private ViewGroup parseParent;
        private ParseQueryAdapter<ParseObject> parseAdapter;
        /**
         * The load listener uses this to notify the RecyclerView after each load.
         */
        private StaffIntroductionRecyclerAdapter staffIntroductionAdapter = this;


        public StaffIntroductionRecyclerAdapter(final Context context,
                                                ViewGroup parent,
                                                String traderObjectId,
                                                String officeObjectId,
                                                boolean isConnected) {
            parseParent = parent;

            ParseQueryAdapter.QueryFactory<ParseObject> queryFactory = staffIntroductionQuery(traderObjectId, officeObjectId);

            parseAdapter = new ParseQueryAdapter<ParseObject>(context, queryFactory) {

                @Override
                public View getItemView(ParseObject parseObject, View view, ViewGroup parent) {
                    // onBindViewHolder always passes holder.itemView, which is inflated from this
                    // same layout, so this branch covers only a call made without a view.
                    if (view == null) {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.staff_introduction_item, parent, false);
                    }
                    super.getItemView(parseObject, view, parent);

                    ParseImageView picture = view.findViewById(R.id.picture);

                    @SuppressWarnings("unchecked")
                    List<ParseObject> pictures = (List<ParseObject>) parseObject.get("pictures");
                    // Only the first picture is shown. Its object arrives populated through
                    // query.include("pictures"). Without pictures the view is cleared, so a
                    // recycled row does not keep the previous staff member's picture.
                    if (pictures != null && !pictures.isEmpty()) {
                        // The picture object was already fetched through include("pictures"), so
                        // its "file" field can be read without another request.
                        ParseFile image = pictures.get(0).getParseFile("file");
                        if (image != null) {
                            picture.setParseFile(image);
                            picture.loadInBackground();
                        }
                    } else {
                        picture.setParseFile(null);
                    }

                    TextView nameTextView = view.findViewById(R.id.name);
                    nameTextView.setText(parseObject.getString("name"));

                    TextView introductionTextView = view.findViewById(R.id.introduction);
                    introductionTextView.setText(parseObject.getString("introduction"));

                    return view;
                }
            };

            // With pagination off, the adapter does not split the results into pages, so getCount
            // covers every matching staff introduction.
            parseAdapter.setPaginationEnabled(false);
            // The listener keeps isLoaded current and redraws the RecyclerView after each load.
            parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());

            this.isConnected = isConnected;
            // When offline, no query runs, and getItemCount reports the single offline row.
            if (isConnected) {
                parseAdapter.loadObjects();
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            View v;
            // EMPTY and OFFLINE rows use static layouts, and every other type gets the staff item
            // layout.
            if (viewType == EMPTY) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                v.setTag("empty");
                viewHolder = new EmptyViewHolder(v);
            } else if (viewType == OFFLINE) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                v.setTag("offline");
                viewHolder = new OfflineViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.staff_introduction_item, parent, false);
                v.setTag("item");
                viewHolder = new ViewHolder(v);
            }

            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Placeholder rows have nothing to bind, and the zero-count check keeps getView from
            // being asked for a missing object.
            if (!isConnected) return;
            if (parseAdapter.getCount() == 0) return;
            parseAdapter.getView(position, holder.itemView, parseParent);
        }

        // Return the size of your data set (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Traced cases: offline gives 1 offline row; loading with 0 objects gives 0 rows;
            // loaded with 0 gives 1 empty row; loaded with 5 gives 5 rows.
            if (!isConnected) return 1;
            int size = parseAdapter.getCount();
            if (isLoaded && size == 0) {
                return 1;
            } else {
                return size;
            }
        }

        public void update() {
            // This switches back to item mode before the load starts. The list redraws when
            // onLoaded calls notifyDataSetChanged.
            isConnected = true;
            parseAdapter.loadObjects();
        }

        public ParseObject getItem(int position) {
            return parseAdapter.getItem(position);
        }

        @Override
        public int getItemViewType(int position) {
            // These branches mirror getItemCount, so the single placeholder row gets the matching
            // layout.
            if (!isConnected) return OFFLINE;
            return (parseAdapter.getCount() != 0) ? ITEM : EMPTY;
        }

        private ParseQueryAdapter.QueryFactory<ParseObject> staffIntroductionQuery(final String traderObjectId,
                                                                                   final String officeObjectId) {
            return new ParseQueryAdapter.QueryFactory<ParseObject>() {
                public ParseQuery<ParseObject> create() {

                    // The query keeps staff introductions that are validated and not deleted,
                    // whose office is the given validated office, and whose trader is the given
                    // trader, itself validated and not deleted.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("StaffIntroduction");

                    ParseQuery<ParseObject> traderQuery = ParseQuery.getQuery("Trader");
                    traderQuery.whereEqualTo("deleted", false);
                    traderQuery.whereEqualTo("validation", true);
                    traderQuery.whereEqualTo("objectId", traderObjectId);

                    ParseQuery<ParseObject> officeQuery = ParseQuery.getQuery("Office");
                    officeQuery.whereEqualTo("validation", true);
                    officeQuery.whereEqualTo("objectId", officeObjectId);
                    officeQuery.whereMatchesQuery("trader", traderQuery);

                    query.whereMatchesQuery("office", officeQuery);
                    query.whereEqualTo("deleted", false);
                    query.whereEqualTo("validation", true);
                    // The include calls bring the office with its trader, and the pictures, in the
                    // same response. getItemView relies on that when it reads pictures.get(0).
                    query.include("office.trader");
                    query.include("pictures");
                    return query;
                }
            };
        }

        /**
         * The three holder classes are identical, and only their class marks the kind of row.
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

        public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {
            @Override
            public void onLoading() { isLoaded = false; }

            @Override
            public void onLoaded(List<ParseObject> list, Exception e) {
                // The exception is not checked, so a failed load with no objects also shows the
                // empty row.
                isLoaded = true;
                staffIntroductionAdapter.notifyDataSetChanged();
            }
        }
    }
}
