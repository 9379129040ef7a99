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

/**
 * Lists the LandNavi items of the trader named in the "traderObjectId" argument, the land twin of
 * HouseNaviFragment. Tapping an item opens its detail screen.
 */
public class LandNaviFragment extends Fragment {

    private HouseNaviAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private String traderObjectId;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // 建売住宅と同じレイアウトを使う
        View view = inflater.inflate(R.layout.fragment_house_navi, container, false);
        Bundle bundle = getArguments();
        traderObjectId = bundle.getString("traderObjectId");
        // 建売住宅と同じアダプターで、クラスだけLandNaviにする
        recyclerAdapter = new HouseNaviAdapter(getActivity(), container, traderObjectId, Utility.isConnected(getContext()), "LandNavi");
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (!isConnected()) {
                    return;
                }
                // Empty and offline rows are tagged otherwise and ignore taps.
                if (!view.getTag().equals("item")) {
                    return;
                }
                ParseObject item = recyclerAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), DetailExActivity.class);
                intent.putExtra("detailParams", new String[]{item.getClassName(), item.getObjectId()});
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utility.isConnected(getContext())) {
                    recyclerAdapter.update();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Subscribe
    public void onEvent(ReloadEvent event) {
        recyclerAdapter.update();
    }

    private boolean isConnected() {
        boolean isConnected = Utility.isConnected(getContext());
        if (isConnected == false) {
            Toast.makeText(getContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }
}
