/*
 * Lists the traders behind the valid, non-deleted galleries of one category, and opens a trader's
 * gallery when its row is tapped. The fragment reads the category id from its arguments and hands
 * it to a RecyclerView adapter that wraps a ParseQueryAdapter. It reloads that adapter on a swipe
 * or on a ReloadEvent from EventBus. The query factory finds the matching galleries, narrowed to
 * the current user's profile areas when that profile can be read, and collects the distinct
 * traders behind their offices. It then queries those traders with their pictures. Offline and
 * empty states each show as a single placeholder row.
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

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TraderFragment extends Fragment {

    private String categoryObjectId = "";
    private boolean isConnected = true;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private TraderRecyclerAdapter recyclerAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_trader, container, false);

        // The connectivity at creation decides whether the adapter loads at once or starts with
        // the offline row.
        isConnected = Utility.isConnected(getContext());

        //  引数から 画像カテゴリーのobjectIdを取得する
        Bundle bundle = getArguments();
        // Without the argument, categoryObjectId keeps its field default.
        if (bundle != null && bundle.containsKey("categoryObjectId")) {
            categoryObjectId = bundle.getString("categoryObjectId");
        }

        //  リサイクルビューアダプター生成
        recyclerAdapter = new TraderRecyclerAdapter(getActivity(), container, categoryObjectId, isConnected);

        //  リサイクルビューの設定
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (itemDecoration != null) {
            itemDecoration = null;
        }
        // Each call inflates a new RecyclerView, so the divider is created and added to that new
        // view.
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (isConnected() == false) {
                    return;
                }

                // Only rows inflated as trader items carry the "item" tag, so taps on the empty or
                // offline row do nothing.
                if (view.getTag().equals("item") == false) {
                    return;
                }

                ParseObject item = recyclerAdapter.getItem(position);

                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                // GalleryActivity receives a two-element array: the tapped trader's objectId
                // first, then the category id.
                intent.putExtra("galleryParams", new String[]{item.getObjectId(), categoryObjectId});
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        //  スワイプ・リフレッシュ
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads only when the network is up; refreshItems stops the spinner either way.
                refreshItems();
            }
        });

        // onCreateView runs again when the view is recreated, and onDestroyView unregisters the
        // fragment in between. EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView, so no ReloadEvent reaches this fragment
        // after its view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * No thread mode is given, so EventBus calls this on whichever thread posts the ReloadEvent.
     */
    @Subscribe
    public void onEvent(ReloadEvent reloadEvent) {
        recyclerAdapter.update();
    }

    /**
     * The spinner is stopped right away rather than when the reload finishes.
     */
    private void refreshItems() {
        isConnected = Utility.isConnected(getContext());
        if (isConnected) {
            recyclerAdapter.update();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Refreshes the cached flag as well as returning it, and tells the user with a toast when
     * offline.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(getContext());
        if (isConnected == false) {
            Toast.makeText(getContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }


    /**
     * Adapts the ParseQueryAdapter to RecyclerView. Trader rows come from the query results, and a
     * single extra row stands for the offline or empty state.
     */
    private static class TraderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ParseQueryAdapter<ParseObject> parseAdapter;
        private ViewGroup parseParent;
        /**
         * The reference the load listener uses to notify RecyclerView when a query finishes.
         */
        private TraderRecyclerAdapter traderAdapter = this;

        /**
         * Stays false until a load completes, so an unfinished load shows no rows instead of the
         * empty row.
         */
        private boolean isLoaded = false;
        private boolean isConnected = true;

        /**
         * View types: a trader row, the "no items" row, and the offline row.
         */
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;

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

        public TraderRecyclerAdapter(Context context, ViewGroup viewGroup, String categoryObjectId, boolean isConnected) {

            parseParent = viewGroup;
            // The fragment's container is later passed to parseAdapter.getView as the parent of
            // each bound row.
            parseAdapter = new ParseQueryAdapter<ParseObject>(context, traderQuery(categoryObjectId)) {

                @Override
                public View getItemView(ParseObject object, View view, ViewGroup parent) {
                    if (view == null) {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trader_item, parent, false);
                    }

                    super.getItemView(object, view, parent);

                    ParseImageView showImage = view.findViewById(R.id.picture);
                    List<ParseObject> pictures = (List<ParseObject>) object.get("pictures");
                    // A row that has no pictures gets a transparent image, so a reused view does
                    // not keep another trader's picture.
                    if (pictures != null && pictures.isEmpty() == false) {
                        ParseFile imageFile = pictures.get(0).getParseFile("file");
                        if (imageFile != null) {
                            // The image file is fetched asynchronously; pictures were included by
                            // the query, so the Picture objects are already fetched.
                            showImage.setParseFile(imageFile);
                            showImage.loadInBackground();
                        }
                    } else {
                        // 背景色を透明にする
                        showImage.setImageResource(android.R.color.transparent);
                    }

                    TextView textName = view.findViewById(R.id.name);
                    textName.setText(object.getString("name"));

                    TextView textDescription = view.findViewById(R.id.description);
                    textDescription.setText(object.getString("description"));

                    return view;
                }
            };

            // With pagination off, all traders load at once and no "load more" row, which has no
            // item behind it, is counted.
            parseAdapter.setPaginationEnabled(false);
            parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());

            // Offline here means no query is started, and the adapter shows the offline row until
            // update is called.
            this.isConnected = isConnected;

            //  クエリをロードする
            if (isConnected) {
                parseAdapter.loadObjects();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // The tags set on these three layouts are what the fragment's click listener checks.
            if (viewType == EMPTY){

                //  表示項目が無い場合
                View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_empty_item, viewGroup, false);
                convertView.setTag("empty");
                return new EmptyViewHolder(convertView);
            } else if (viewType == OFFLINE){

                //  オフライン
                View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_offline_item, viewGroup, false);
                convertView.setTag("offline");
                return new OfflineViewHolder(convertView);
            } else {

                //  リサイクル・リストを表示する
                View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trader_item, viewGroup, false);
                convertView.setTag("item");
                return new ViewHolder(convertView);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (isConnected == false) {
                //  オフライン時は 何もせずに戻る
                return;
            }

            // This position belongs to the empty placeholder row, and the Parse adapter has no
            // object for it.
            if (parseAdapter.getCount() == 0){
                //  表示項目が無い場合 何もせずに戻る
                return;
            }

            // The holder's own view is passed in for reuse, so getItemView fills that inflated
            // trader_item view with the object at this position.
            parseAdapter.getView(position, viewHolder.itemView, parseParent);
        }

        /**
         * For example: offline gives 1 row, a finished load with no traders gives 1, five traders
         * give 5, and a load still running with no results gives 0.
         */
        @Override
        public int getItemCount() {
            if (isConnected == false) {
                //  オフライン時は 表示項目を 1に設定します
                return 1;
            }

            int count = parseAdapter.getCount();
            if (isLoaded && count == 0){
                //  表示項目数が無い場合は 1を返します
                return 1;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (isConnected == false) {
                //  オフライン時
                return OFFLINE;
            }

            // Once online, an empty result makes every position the EMPTY type; getItemCount then
            // reports one row.
            boolean isEmpty = parseAdapter.getCount() == 0;
            return isEmpty ? EMPTY : ITEM;
        }

        public void update() {
            // Assumes the network is up, so after the reload the offline row gives way to the list
            // or the empty row.
            isConnected = true;
            //  クエリをロードする
            parseAdapter.loadObjects();
        }

        /**
         * Trader positions match the Parse adapter's positions because the placeholder rows only
         * appear when there are no traders.
         */
        public ParseObject getItem(int position) {
            return parseAdapter.getItem(position);
        }

        public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {

            public void onLoading() {
                // A new load clears the flag until its results arrive.
                isLoaded = false;
            }

            public void onLoaded(List<ParseObject> objects, Exception e) {
                // Failed loads also end up here; the exception is ignored, and with no objects the
                // empty row appears.
                isLoaded = true;
                traderAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The factory's create runs again on every loadObjects call, so the gallery, area and
         * trader filters are rebuilt for each reload.
         */
        private ParseQueryAdapter.QueryFactory<ParseObject> traderQuery(final String categoryObjectId) {

            return new ParseQueryAdapter.QueryFactory<ParseObject>() {

                // Calls getFirst and find synchronously before it returns the final trader query.
                public ParseQuery create() {

                    //  システム・カテゴリーを取得する
                    ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery()
                            .whereEqualTo("objectId", categoryObjectId);

                    //  このカテゴリーを使用しているギャラリーを取得する
                    ParseQuery<ParseObject> galleryQuery = new ParseQuery<ParseObject>("Gallery");
                    // Including office.trader lets the id loop below read each gallery's trader
                    // without fetching it.
                    galleryQuery.whereMatchesQuery("categories", categoryQuery)
                            .include("office.trader");

                    //  契約・状態のあるトレッダーを取得する
                    ParseQuery<ParseObject> traderQuery = new ParseQuery<ParseObject>("Trader");
                    // Only traders that are not deleted and are validated count; their offices
                    // must also be validated.
                    traderQuery.whereEqualTo("deleted", false)
                            .whereEqualTo("validation", true);
                    ParseQuery<ParseObject> officeQuery = new ParseQuery<ParseObject>("Office");
                    officeQuery.whereEqualTo("validation", true)
                                .whereMatchesQuery("trader", traderQuery);

                    //  契約・状態のある不動産会社に依頼している
                    //  ギャラリーのみ取得する
                    galleryQuery.whereMatchesQuery("office", officeQuery)
                            .whereEqualTo("deleted", false)
                            .whereEqualTo("validation", true);

                    //  会員の登録エリア
                    ParseQuery<ParseObject> profileQuery = ParseQuery.getQuery("Profile");
                    profileQuery.whereEqualTo("user", ParseUser.getCurrentUser());
                    // getFirst throws when the user has no Profile. In that case the area filter
                    // is left off and galleries in every area remain.
                    try {
                        // 会員に登録されエリアに存在するギャラリーのみ取得する
                        galleryQuery.whereMatchesQuery("areas", profileQuery.getFirst().getRelation("areas").getQuery());
                    } catch(ParseException e) {
                    }

                    // ギャラリーからトレッダー抜き出す 重複廃止
                    // <ギャラリー・リスト>を取得する
                    List<ParseObject> galleries = new ArrayList<ParseObject>();
                    // If this find fails, galleries stays empty, and the trader query is limited
                    // to an empty id list.
                    try {
                        galleries = galleryQuery.find();
                    } catch (ParseException e) {
                    }

                    // A set removes duplicate traders. For example, two galleries from office X
                    // and one from office Y, all belonging to trader T, give the single id T.
                    Set<String> ids = new HashSet<String>();
                    for (ParseObject gallery : galleries) {
                        ids.add(gallery.getParseObject("office").getParseObject("trader").getObjectId());
                    }
                    ArrayList<String> idsList = new ArrayList<String>(ids);

                    //  <トレッダー・リスト>を取得し
                    ParseQuery<ParseObject> traderResultQuery = new ParseQuery<ParseObject>("Trader");
                    //  <ギャラリー・リスト>の<トレッダー・リスト>に存在するトレッダーのみに絞り込む
                    traderResultQuery.whereContainedIn("objectId", idsList);
                    // Pictures are included so getItemView can read the first picture's file
                    // directly.
                    traderResultQuery.include("pictures");

                    return traderResultQuery;
                }

            };

        }

    }


}
