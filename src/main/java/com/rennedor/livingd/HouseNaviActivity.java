/*
 * Lists a trader's detached houses in a RecyclerView with pull-to-refresh and opens DetailActivity
 * for a tapped house. onCreate reads the trader id from the "houseNaviParams" extra, builds the
 * HouseNaviAdapter with a one-time connectivity snapshot, and wires the tap and refresh listeners.
 * Taps recheck connectivity and show a toast when offline; refreshes call the adapter's update
 * without that check.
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

/**
 * 戸建て住宅
 */
public class HouseNaviActivity extends AppCompatActivity {

    private String traderObjectId;
    private HouseNaviAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toolbar toolbar;

    // 接続状況
    private boolean isConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_navi);

        isConnected = Utility.isConnected(this);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("houseNaviParams")) {
            String[] houseNaviParams = intent.getStringArrayExtra("houseNaviParams");
            // Index 0 is the trader object id; if the extra is missing it stays null and is still
            // passed to the adapter.
            traderObjectId = houseNaviParams[0];
        }
        // RecyclerViewの設定
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Connectivity is sampled once here; the isConnected field is not read or updated again in
        // this class.
        recyclerAdapter = new HouseNaviAdapter(this, recyclerView, traderObjectId, isConnected);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(recyclerAdapter);
        // リスナークラスの設定
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Checked at tap time with the application context, not taken from the creation
                // snapshot.
                if (Utility.isConnected(getApplication())) {
                    // The empty and offline placeholder rows have no item behind their position.
                    if (!view.getTag().equals("item")) {
                        return;
                    }
                    ParseObject parseObject = recyclerAdapter.getItem(position);
                    Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                    // DetailActivity gets the Parse class name and object id as a two-element
                    // array under "detailParams".
                    String[] detailParams = {parseObject.getClassName(), parseObject.getObjectId()};
                    intent.putExtra("detailParams", detailParams);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplication(), "ネットワークへ接続できません。通信状況を確認してください。", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // SwipeRefreshLayoutの設定
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // リスナーをセット
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });
        // setup toolbar
        toolbar = findViewById(R.id.toolbarHouseNavi);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("建売戸建住宅");
    }

    private void refreshItems() {
        // Reloads even when offline; the spinner is cleared right after update() returns, in the
        // same call.
        recyclerAdapter.update();
        // ロード終了
        swipeRefreshLayout.setRefreshing(false);
    }
}
