/*
 * Shows one trader's gallery list for a single category in a RecyclerView and opens a detail
 * screen when an item row is tapped. onCreateView reads the trader id and category code from the
 * arguments, builds the GalleryAdapter and wires the tap, swipe-refresh and EventBus hooks. Each
 * reload path ends in recyclerAdapter.update(): a pull-to-refresh, a ReloadEvent posted on the
 * default EventBus, or onResume when needReload is set. The isConnected field is a snapshot
 * refreshed by those paths and by the tap check, but the adapter receives it only once, at
 * construction.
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

public class GalleryFragment extends Fragment {

    private String traderObjectId;
    /**
     * Always a one-element array holding the category from the arguments, because the adapter
     * takes an array.
     */
    private String[] categoryCodes;
    private GalleryAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;

    // 再読み込み必要
    private boolean needReload = false;
    // 接続状況
    private boolean isConnected = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        isConnected = Utility.isConnected(getContext());
        Bundle args = getArguments();
        // The arguments must hold a "galleryParams" array of at least two strings: index 0 is the
        // trader object id, index 1 the category code. Without them this line or the next throws.
        String[] galleryParams = args.getStringArray("galleryParams");
        traderObjectId = galleryParams[0];
        categoryCodes = new String[1];
        categoryCodes[0] = galleryParams[1];

        // RecyclerViewの設定
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the connectivity state once here; later changes to the field are not
        // passed to it.
        recyclerAdapter = new GalleryAdapter(getActivity(), recyclerView, traderObjectId, categoryCodes, isConnected);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(recyclerAdapter);
        // リスナークラスの設定
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Connectivity is rechecked on every tap; when offline the helper shows a toast
                // and the tap does nothing.
                if (!isConnected()) {
                    return;
                }
                // Only rows tagged "item" open a detail screen; taps on other rows are ignored.
                if (view.getTag().equals("item")) {
                    ParseObject parseObject = recyclerAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), DetailExActivity.class);
                    // DetailExActivity receives the tapped object's Parse class name and object id
                    // as a two-element "detailParams" array.
                    String[] params = {parseObject.getClassName(), parseObject.getObjectId()};
                    intent.putExtra("detailParams", params);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // SwipeRefreshLayoutの設定
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // リスナーをセット
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        // EventBus throws if the same subscriber registers twice, hence the guard. onDestroyView
        // unregisters, so a recreated view registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register in onCreateView so events stop reaching a fragment whose views
        // are gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    // イベントが通知されたとき
    @Subscribe
    public void onEvent(ReloadEvent event) {
        // Reloads without checking connectivity, unlike the refresh and resume paths.
        recyclerAdapter.update();
    }

    // リフレッシュ
    private void refreshItems() {
        // When offline the list is left as is, but the spinner is still stopped below so it never
        // stays on.
        isConnected = Utility.isConnected(getContext());
        if (isConnected) {
            recyclerAdapter.update();
        }

        // ロード終了
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        isConnected = Utility.isConnected(getContext());
        // Reloads only when needReload is set and the device is online; otherwise the flag stays
        // set for the next resume.
        if (needReload && isConnected) {
            recyclerAdapter.update();
            needReload = false;
        }
        super.onResume();
    }

    /**
     * Updates the shared field like refreshItems does, and also shows a toast when offline.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(getContext());
        if (!isConnected) {
            Toast.makeText(getContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }
}
