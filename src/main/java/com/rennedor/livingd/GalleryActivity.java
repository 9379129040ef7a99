/*
 * Lists a trader's galleries, optionally narrowed to category codes, and opens the detail screen
 * for a tapped result row. onCreate reads the trader id and toolbar title from the galleryParams
 * extra and builds a GalleryAdapter, which loads at once only when online. A ReloadEvent from
 * EventBus, pull-to-refresh, and a pending reload flag on resume each call the adapter's update to
 * rerun the query. Connectivity is rechecked on resume and on each tap.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GalleryActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private GalleryAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String title;
    private String traderObjectId;
    /**
     * Read in onResume: when true and the device is online, the list reloads once and the flag is
     * cleared.
     */
    private boolean needReload = false;
    private boolean isConnected = true;

    /**
     * Null when the intent has no categoryCodes extra, which leaves the gallery query without a
     * category condition.
     */
    private String[] categoryCodes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Read before the adapter is built, because the adapter skips its first load and shows the
        // offline row when this is false.
        isConnected = Utility.isConnected(getBaseContext());

        //呼び出し元指定値
        Intent intent = getIntent();
        // The extra must hold at least two strings: index 0 is the Trader objectId and index 1 the
        // toolbar title.
        if (intent != null && intent.hasExtra("galleryParams")) {
            String[] params = intent.getStringArrayExtra("galleryParams");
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
        recyclerAdapter = new GalleryAdapter(GalleryActivity.this, recyclerView, traderObjectId, categoryCodes, isConnected);

        //アニメーション
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //ライン区切り
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(GalleryActivity.this);
        recyclerView.addItemDecoration(itemDecoration);

        //リサイクルビューにアダプターを接続する
        recyclerView.setAdapter(recyclerAdapter);

        //クリックリスナー
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(GalleryActivity.this, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (!isConnected()) {
                            return;
                        }

                        // Only result rows carry the "item" tag; taps on the empty or offline
                        // placeholder return here before getItem.
                        if (!view.getTag().equals("item")) {
                            return;
                        }

                        //クリック内容取得
                        ParseObject item = recyclerAdapter.getItem(position);

                        //呼び出す画面
                        Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
                        // The detail screen gets the class name ("Gallery") and the objectId under
                        // detailParams.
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
                refreshItems();
            }
        });

        //ツールバー
        toolbar = findViewById(R.id.toolbarGallery);
        setSupportActionBar(toolbar);

        //タイトル表示
        getSupportActionBar().setTitle(title);

        //リロード指示
        if (!EventBus.getDefault().isRegistered(this)) {
            // EventBus throws on a second registration of the same subscriber, so registration is
            // guarded.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity no longer gets
        // ReloadEvent.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //イベント受信
    @Subscribe
    public void onEvent(ReloadEvent event) {
        // Runs on the posting thread, since no thread mode is given; the reload runs even when
        // offline.
        this.recyclerAdapter.update();
    }

    //引っ張り更新
    private void refreshItems() {
        this.recyclerAdapter.update();
        // The spinner stops as soon as the reload starts, not when results arrive.
        this.swipeRefreshLayout.setRefreshing(false);
    }

    //復帰　Gallery更新用
    @Override
    public void onResume() {
        //正常か判別
        isConnected = Utility.isConnected(getBaseContext());

        //リロード指示があるか
        if (needReload && isConnected) {
            this.recyclerAdapter.update();
            needReload = false;
        }
        super.onResume();
    }

    /**
     * Refreshes the field and shows a toast when offline, so a tap while offline does nothing
     * else.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(getBaseContext());
        if (!isConnected) {
            Toast.makeText(getBaseContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }
}
