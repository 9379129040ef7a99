/*
 * Lists a trader's exhibitions, optionally narrowed to category codes, in a RecyclerView, and
 * opens the detail screen for a tapped result row. onCreate reads the trader id and toolbar title
 * from the launching intent. It then builds the nested adapter, which wraps a Parse query adapter
 * and loads at once only when online. The adapter's update reruns the query; it is called by a
 * ReloadEvent from EventBus, by pull-to-refresh, and on resume when the reload flag is set and the
 * device is online. The adapter shows one offline row while disconnected, one empty row once a
 * load has finished with no results, and otherwise one row per result.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ExhibitionActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ExhibitionRecyclerAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String title;
    private String traderObjectId;
    /**
     * Read in onResume: when true and the device is online, the list reloads once and the flag is
     * cleared.
     */
    private boolean needReload = false;
    /**
     * Last known connectivity, refreshed in onCreate, onResume and on each tap; the adapter
     * receives only the value held at construction.
     */
    private boolean isConnected = true;

    /**
     * Stays null when the intent has no categoryCodes extra, which leaves the query without a
     * category condition; any array, even an empty one, adds that condition.
     */
    private String[] categoryCodes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition);

        //ネットワーク接続判別
        isConnected = Utility.isConnected(getBaseContext());

        //呼び出し元指定値
        Intent intent = getIntent();
        // The extra must hold at least two strings: index 0 is the Trader objectId and index 1 the
        // toolbar title; without it both stay null.
        if (intent != null && intent.hasExtra("exhibitionParams")) {
            String[] params = intent.getStringArrayExtra("exhibitionParams");
            //パラメータ
            traderObjectId = params[0];            //Trader objectId
            title = params[1];                  //tool bar表示
        }
        //カテゴリー　オプション条件がある場合
        if (intent != null && intent.hasExtra("categoryCodes")) {
            categoryCodes = intent.getStringArrayExtra("categoryCodes");
        }

        //リスト生成
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);//リサイクルビュー表示サイズ＝画面サイズ指定

        //レイアウトマネージャ　リニアーの指定
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //アダプター
        recyclerAdapter = new ExhibitionRecyclerAdapter(ExhibitionActivity.this, recyclerView, traderObjectId, categoryCodes, isConnected);

        //アニメーション
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //ライン区切り
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        // Only one decoration is added per onCreate, so rows get a single divider.
        itemDecoration = new DividerItemDecoration(ExhibitionActivity.this);
        recyclerView.addItemDecoration(itemDecoration);

        //リサイクルビューにアダプターを接続する
        recyclerView.setAdapter(recyclerAdapter);

        //クリックリスナー
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(ExhibitionActivity.this, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Re-checks connectivity and shows a toast when offline, so a tap while
                        // offline opens nothing.
                        if (!isConnected()) {
                            return;
                        }

                        // Placeholder rows are tagged "empty" or "offline" in onCreateViewHolder,
                        // so only real result rows reach getItem; this keeps a tap on the lone
                        // placeholder from being looked up in the Parse results.
                        if (!view.getTag().equals("item")) {
                            return;
                        }

                        //クリック内容取得
                        ParseObject item = recyclerAdapter.getItem(position);

                        //呼び出す画面　detailEx
                        Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
                        // The detail screen gets the Parse class name and objectId, here
                        // {"Exhibition", objectId}, under the detailParams key.
                        String[] details = new String[]{item.getClassName(), item.getObjectId()};
                        intent.putExtra("detailParams", details);
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        //long press
                    }
                })
        );

        //引っ張ったで更新
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is switched off as soon as the reload starts, not when the results
                // arrive.
                refreshItems();
            }
        });

        //ツールバー
        toolbar = findViewById(R.id.toolbarExhibition);
        // The toolbar becomes the action bar here, so the title set on the next line shows on it.
        setSupportActionBar(toolbar);

        //タイトル表示
        getSupportActionBar().setTitle(title);

        //リロード指示
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity no longer receives
        // ReloadEvent.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //イベント受信
    @Subscribe
    public void onEvent(ReloadEvent event) {
        // No thread mode is given, so EventBus calls this on the thread that posted the event. The
        // reload runs even when offline, because update marks the adapter as connected.
        this.recyclerAdapter.update();
    }

    //引っ張り更新
    private void refreshItems() {
        // update clears the adapter's offline state and reruns the query; rows change only once
        // onLoaded notifies the RecyclerView.
        this.recyclerAdapter.update();
        this.swipeRefreshLayout.setRefreshing(false);
    }

    //復帰
    @Override
    public void onResume() {
        //正常か判別
        isConnected = Utility.isConnected(getBaseContext());

        //リロード指示があるか
        if (needReload && isConnected) {
            // Only a reload requested before the pause is repeated, and only while online;
            // otherwise the flag is kept for the next resume.
            this.recyclerAdapter.update();
            needReload = false;
        }
        super.onResume();
    }

    /**
     * Refreshes the field as well as returning it, so later checks see the result of this tap.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(getBaseContext());
        if (!isConnected) {
            Toast.makeText(getBaseContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    /**
     * Bridges a list-style ParseQueryAdapter to RecyclerView: the Parse adapter runs the query and
     * holds the results, and each bind asks it to fill the holder's view through getView.
     */
    private static class ExhibitionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types: a result row, the single no-results row, and the single offline row.
         */
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;
        /**
         * The RecyclerView, passed as the parent when the Parse adapter inflates or fills rows.
         */
        private ViewGroup parseParent;
        private ParseQueryAdapter<ParseObject> parseAdapter;
        /**
         * Used by the load listener to tell the RecyclerView that the data changed.
         */
        private ExhibitionRecyclerAdapter exhibitionAdapter = this;
        /**
         * False while a query runs and true after it ends, so the empty row appears only after a
         * finished load, not while results are still coming.
         */
        private boolean isLoaded = false;
        /**
         * While false, the list is one offline row and nothing is bound; only update sets it back
         * to true.
         */
        private boolean isConnected = true;

        public ExhibitionRecyclerAdapter(Context context, ViewGroup parent, String traderObjectId, String[] categoryCodes,boolean isConnected) {
            this.parseParent = parent;
            this.parseAdapter = new ParseQueryAdapter<ParseObject>(context, exhibitionQuery(traderObjectId, categoryCodes)) {
                @Override
                public View getItemView(ParseObject object, View v, ViewGroup parent) {
                    // Binds from onBindViewHolder pass the holder's view, so v is already inflated
                    // there; inflation here covers calls made without a view.
                    if (v == null) {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.exhibition_item, parent, false);
                    }
                    super.getItemView(object, v, parent);
                    ParseImageView pictureView = v.findViewById(R.id.picture);

                    //ReferenceしたPictureクラスオブジェクト
                    List<ParseObject> pictures = (List<ParseObject>) object.get("pictures");
                    // Only the first picture is shown. "pictures" is included in the query, so its
                    // objects come with the result. The image is cleared first, so a recycled row
                    // does not keep the previous exhibition's picture.
                    pictureView.setParseFile(null);
                    if (pictures != null && !pictures.isEmpty()) {
                        // The first picture's "file" field holds the image; a picture without a
                        // file leaves the cleared image in place.
                        ParseFile imageFile = pictures.get(0).getParseFile("file");
                        if (imageFile != null) {
                            pictureView.setParseFile(imageFile);
                            // The image is fetched off the calling thread and shown when it
                            // arrives.
                            pictureView.loadInBackground();
                        }
                    }
                    //タイトル
                    TextView titleView = v.findViewById(R.id.title);
                    titleView.setText(object.getString("title"));

                    //商人名
                    ParseObject office = object.getParseObject("office");
                    TextView officeNameView = v.findViewById(R.id.office);

                    // include("office.trader") in the query also includes office, so its name is
                    // read without a separate fetch.
                    officeNameView.setText(office.getString("name"));

                    return v;
                }
            };
            // With pagination off, the whole result comes in one load, with no extra "load more"
            // row, so positions match result indexes one to one.
            this.parseAdapter.setPaginationEnabled(false);
            this.parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());
            this.isConnected = isConnected;
            // When offline no query runs, and the list stays a single offline row until update is
            // called.
            if (isConnected) {
                this.parseAdapter.loadObjects();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The tags set here are what the activity's click listener checks before treating a
            // row as a result.
            if (viewType == EMPTY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                view.setTag("empty");
                return new EmptyViewHolder(view);
            } else if (viewType == OFFLINE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                view.setTag("offline");
                return new OfflineViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exhibition_item, parent, false);
            view.setTag("item");
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            //検索後指定位置のアイテムにセット
            if (!this.isConnected) {
                return;
            }
            // With no results, the one visible row is the empty placeholder, which has nothing to
            // bind.
            if (this.parseAdapter.getCount() != 0) {
                this.parseAdapter.getView(position, holder.itemView, this.parseParent);
            }
        }

        @Override
        public int getItemCount() {
            if (!this.isConnected) {
                return 1;
            }
            int count = this.parseAdapter.getCount();
            if (isLoaded && count == 0) {
                return 1;
            } else {
                return count;
            }
        }

        public void update() {
            // Leaves the offline state before reloading, so once onLoaded notifies, the list shows
            // results or the empty row instead of the offline row.
            this.isConnected = true;
            this.parseAdapter.loadObjects();
        }

        public ParseObject getItem(int position) {
            // Positions map directly to Parse results, since pagination is off and no header row
            // is added.
            return parseAdapter.getItem(position);
        }

        public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {
            @Override
            public void onLoading() {
                isLoaded = false;
            }

            @Override
            public void onLoaded(List<ParseObject> objects, Exception e) {
                isLoaded = true;
                // A full refresh, because the Parse adapter reports no finer change details.
                exhibitionAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (!this.isConnected) {
                return OFFLINE;
            } else {
                // With no results every position is EMPTY, and getItemCount then allows only one
                // position.
                return parseAdapter.getCount() == 0 ? EMPTY : ITEM;
            }
        }


        //Queryを返す onCreateに与えるQueryFactoryを準備
        private ParseQueryAdapter.QueryFactory<ParseObject> exhibitionQuery(String traderObjectId, String[] categoryCodes) {
            // create runs on every loadObjects, so each reload builds a fresh query from the ids
            // and codes captured here.
            return new ParseQueryAdapter.QueryFactory<ParseObject>() {

                @Override
                public ParseQuery create() {
                    //Officeテーブル検索Traderとの紐付け　Query条件用
                    ParseQuery<ParseObject> traderQuery = new ParseQuery<>("Trader");
                    // A nested query: offices whose trader is the Trader with this objectId.
                    traderQuery.whereEqualTo("objectId", traderObjectId);
                    ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
                    officeQuery.whereMatchesQuery("trader", traderQuery);

                    //カテゴリー配列をList形に変換(CategoryCodeの配列)　オプション条件がない場合は絞り込まない
                    List<String> categoryCodeList = categoryCodes != null ? Arrays.asList(categoryCodes) : new ArrayList<String>();

                    //Categoriesテーブル検索codeの紐付け　Query条件用
                    ParseQuery<ParseObject> categoryQuery = new ParseQuery<>("Category");
                    categoryQuery.whereContainedIn("code", categoryCodeList);

                    //Exhibition検索
                    ParseQuery<ParseObject> exhibitionQuery = new ParseQuery<>("Exhibition");
                    exhibitionQuery.whereMatchesQuery("office", officeQuery); //Officeテーブルとの紐付け
                    if (categoryCodes != null) {
                        // Keeps exhibitions whose categories include a Category whose code is in
                        // the list.
                        exhibitionQuery.whereMatchesQuery("categories", categoryQuery);  //categoryテーブル
                    }

                    // Only exhibitions not marked deleted and marked valid are listed.
                    exhibitionQuery.whereEqualTo("deleted", false);
                    exhibitionQuery.whereEqualTo("validation", true);

                    // Includes picture and office objects in the result, so getItemView reads them
                    // without extra fetches.
                    exhibitionQuery.include("pictures");
                    exhibitionQuery.include("office.trader");

                    return exhibitionQuery;
                }
            };
        }

        /**
         * Each holder keeps the inflated row in its own public field, the same view passed to the
         * base constructor.
         */
        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public EmptyViewHolder(View v) {
                super(v);
                this.itemView = v;
            }
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ViewHolder(View v) {
                super(v);
                this.itemView = v;
            }
        }

        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public OfflineViewHolder(View v) {
                super(v);
                this.itemView = v;
            }
        }

    }
}
