/*
 * Shows one trader's current events in a RecyclerView, with pull-to-refresh, a toolbar title and a
 * tap that opens a detail screen. onCreate reads the trader id, title and optional category codes
 * from the intent and passes them, with the current connectivity, to an EventAdapter. It then
 * wires taps, the refresh gesture and the toolbar. Every reload goes through EventAdapter.update:
 * from a pull, from a ReloadEvent on the default EventBus, or from onResume when needReload is set
 * while online.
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

public class EventActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EventAdapter recyclerAdapter;
    /**
     * Read in onResume, where a reload runs only while this is true and the device is online; the
     * flag is then cleared.
     */
    private boolean needReload = false;
    private boolean isConnected = true;

    /**
     * Stays null when the intent has no "categoryCodes" extra, and then the adapter's query lists
     * events of every category.
     */
    private String[] categoryCodes = null;
    private Toolbar toolbar;
    private String title;
    private String traderObjectId;
    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        //---------------------------------------------------------
        // インターネット接続チェック
        //---------------------------------------------------------
        isConnected = Utility.isConnected(getBaseContext());
        Intent i = getIntent();
        if(i != null) {
            if (i.hasExtra("eventParams")) {
                // The extra is read by position: element 0 is the trader objectId used to filter
                // events and element 1 is the toolbar title. Without the extra, both stay null.
                String[] eventParams = i.getStringArrayExtra("eventParams");
                traderObjectId = eventParams[0];
                title = eventParams[1];
            }
        }
        if(i != null) {
            if (i.hasExtra("categoryCodes")) {
                categoryCodes = i.getStringArrayExtra("categoryCodes");
            }
        }
        //---------------------------------------------------------
        // recyclerView 設定
        //---------------------------------------------------------
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // 必須
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Divider
        if(null != itemDecoration){
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        // 必須：recyclerView へ adapter セット
        recyclerAdapter = new EventAdapter(this, recyclerView, traderObjectId, categoryCodes, isConnected);
        recyclerView.setAdapter(recyclerAdapter);
        //-----------------------------------------------------------------------------
        // recycler クリックイベント
        //-----------------------------------------------------------------------------
        recyclerView.addOnItemTouchListener(
                // 引数は順にContext、RecyclerView、OnItemClickListener
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // インターネット未接続時は何もしない
                        if(!isConnected()) return;

                        // Only event rows carry the "item" tag, which
                        // EventAdapter.onCreateViewHolder sets. The single empty or offline
                        // placeholder row is ignored, since no ParseObject sits behind its
                        // position.
                        if(!view.getTag().equals("item")){
                            return;
                        }
                        ParseObject event = recyclerAdapter.getItem(position);

                        // パラメータクラス設定
                        Intent intent = new Intent(getApplicationContext(), DetailExActivity.class);
                        // DetailExActivity receives the event's class name and objectId as a
                        // two-element array under "detailParams".
                        String params[]= new String[2];
                        params[0] = event.getClassName();
                        params[1] = event.getObjectId();
                        intent.putExtra("detailParams", params);
                        startActivity(intent);
                    }
                    @Override public void onItemLongClick(View view, int position) {
                    }
                })
        );
        //-----------------------------------------------------------------------------
        // SwipeRefresh
        //-----------------------------------------------------------------------------
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });
        //-----------------------------------------------------------------------------
        // ヘッダ設定
        //-----------------------------------------------------------------------------
        toolbar = findViewById(R.id.toolbarEvent);
        setSupportActionBar(toolbar);
        // getSupportActionBar is set by the call just above. The title is null when the intent
        // lacked "eventParams".
        getSupportActionBar().setTitle(title);

        //-----------------------------------------------------------------------------
        // Other
        //-----------------------------------------------------------------------------
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //-----------------------------------------------------------------------------
    // イベント
    //-----------------------------------------------------------------------------
    @Subscribe
    public void onEvent(ReloadEvent event) {
        // Runs for each ReloadEvent posted to the default bus while the activity is registered, on
        // the posting thread because no threadMode is given. The adapter then re-runs its query.
        recyclerAdapter.update();
    }
    // SwipeRefresh
    private void refreshItems() {
        // update sets the adapter's connected flag itself and starts a query, so a pull replaces
        // an offline row with the load's outcome. The spinner stops at once, not when the load
        // ends.
        recyclerAdapter.update();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        isConnected = Utility.isConnected(getBaseContext());
        if(needReload && isConnected) {
            recyclerAdapter.update();
            needReload = false;
        }
        super.onResume();
    }

    //-----------------------------------------------------------------------------
    // Other
    //-----------------------------------------------------------------------------
    private boolean isConnected() {
        // Refreshes the cached flag on every call and shows a long toast asking the user to check
        // the connection when offline. The click handler relies on this, so an offline tap gives
        // feedback instead of opening the detail screen.
        isConnected = Utility.isConnected(getBaseContext());
        if(!isConnected){
            Toast.makeText(getBaseContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }
}
