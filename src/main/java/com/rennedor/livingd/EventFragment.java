/*
 * Fragment form of the trader event list: it inflates a RecyclerView with pull-to-refresh, builds
 * an EventAdapter from its arguments and opens DetailExActivity for a tapped event. onCreateView
 * reads the trader id and optional category codes, creates the adapter before setting up the
 * RecyclerView, and registers on the default EventBus. onDestroyView unregisters, so the
 * subscription follows the view's lifetime. Reloads come from a pull while online, from a
 * ReloadEvent, or from onResume when needReload is set.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EventFragment extends Fragment {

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
    private String traderObjectId;
    private String[] categoryCodes;

    public EventFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event, container, false);
        //---------------------------------------------------------
        // インターネット接続チェック
        //---------------------------------------------------------
        isConnected = Utility.isConnected(getContext());

        // The arguments must hold an "eventParams" array with the trader objectId at index 0; no
        // title is read here. A missing "categoryCodes" array leaves the category filter off.
        traderObjectId = getArguments().getStringArray("eventParams")[0];
        categoryCodes = getArguments().getStringArray("categoryCodes");
        //---------------------------------------------------------
        // 必須
        //---------------------------------------------------------
        recyclerAdapter = new EventAdapter(getActivity(), container, traderObjectId, categoryCodes, isConnected);

        //---------------------------------------------------------
        // recyclerView 設定
        //---------------------------------------------------------
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // 必須
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Divider
        if(null != itemDecoration){
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        // 必須
        recyclerView.setAdapter(recyclerAdapter);

        //-----------------------------------------------------------------------------
        // recycler クリックイベント
        //-----------------------------------------------------------------------------
        recyclerView.addOnItemTouchListener(
                // 引数は順にContext、RecyclerView、OnItemClickListener
                new RecyclerItemClickListener(getActivity(), recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // インターネット未接続時は何もしない
                        if(!isConnected()) return;

                        // Placeholder rows carry the "empty" or "offline" tag and have no event
                        // behind their position, so only "item" rows open the detail screen.
                        if(!view.getTag().equals("item")){
                            return;
                        }

                        ParseObject event = recyclerAdapter.getItem(position);
                        Intent intent = new Intent(getActivity(), DetailExActivity.class);
                        // The same two-element "detailParams" array the activity sends: class name
                        // first, then objectId.
                        String params[]= new String[2];
                        params[0] = event.getClassName();
                        params[1] = event.getObjectId();
                        intent.putExtra("detailParams", params);
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                })
        );
        //-----------------------------------------------------------------------------
        // SwipeRefresh
        //-----------------------------------------------------------------------------
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });
        //-----------------------------------------------------------------------------
        // Other
        //-----------------------------------------------------------------------------
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registration happens in each onCreateView and is undone in onDestroyView, so a
            // recreated view registers again; the guard prevents a double registration.
            EventBus.getDefault().register(this);
        }
        return view;
    }
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    //-----------------------------------------------------------------------------
    // イベント
    //-----------------------------------------------------------------------------
    @Subscribe
    public void onEvent(ReloadEvent event) {
        // For each ReloadEvent on the default bus while the view exists, the adapter re-runs its
        // query, on the posting thread because no threadMode is set.
        recyclerAdapter.update();
    }
    // SwipeRefresh
    private void refreshItems() {
        // An offline pull skips update, so the adapter keeps its current rows or its offline
        // placeholder. The spinner stops at once either way.
        isConnected = Utility.isConnected(getContext());
        // ネットワークへ接続できる場合のみ情報更新
        if(isConnected){
            recyclerAdapter.update();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        isConnected = Utility.isConnected(getContext());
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
        // Refreshes the cached flag and shows a long toast asking the user to check the connection
        // when offline; the tap handler returns when this gives false.
        isConnected = Utility.isConnected(getContext());
        if(!isConnected){
            Toast.makeText(getContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }
}
