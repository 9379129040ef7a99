/*
 * Shows one trader's listings, taking the trader id from the "traderObjectId" argument and the
 * Parse class from className(), through a HouseNaviAdapter. Connectivity is checked when the view
 * is built, on pull-to-refresh, on resume and on each tap, and every reload goes through the
 * adapter's update(). Tapping an item row opens DetailExActivity for that object. A ReloadEvent
 * posted on EventBus also reloads, and the fragment is registered between onCreateView and
 * onDestroyView.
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

public class HouseNaviFragment extends Fragment {

    private HouseNaviAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * When true, onResume reloads once a connection is available and then clears the flag.
     */
    private boolean needReload = false;
    private boolean isConnected = true;

    private String traderObjectId;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_house_navi, container, false);
        isConnected = Utility.isConnected(getContext());
        Bundle bundle = getArguments();
        // The fragment must be created with arguments holding "traderObjectId"; getArguments()
        // returning null would fail here.
        traderObjectId = bundle.getString("traderObjectId");
        // The container is passed as the parent the ParseQueryAdapter uses when filling rows.
        recyclerAdapter = new HouseNaviAdapter(getActivity(), container, traderObjectId, isConnected, className());
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        // Each new view gets a fresh decoration on its own new RecyclerView, so dividers are not
        // added twice to one list.
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Shows a toast when offline; no position is read in that case.
                if (!isConnected()) {
                    return;
                }
                // Empty and offline rows are tagged otherwise and have no object behind their
                // position.
                if (!view.getTag().equals("item")) {
                    return;
                }
                ParseObject item = recyclerAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), DetailExActivity.class);
                // The detail screen receives the class name first and the object id second.
                intent.putExtra("detailParams", new String[]{item.getClassName(), item.getObjectId()});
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
        // EventBus throws when an already registered subscriber registers again, so the check
        // keeps repeated onCreateView calls from failing.
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /** The Parse class listed: "HouseNavi" here, "LandNavi" in LandNaviFragment. */
    protected String className() {
        return "HouseNavi";
    }

    @Subscribe
    public void onEvent(ReloadEvent event) {
        recyclerAdapter.update();
    }

    private void refreshItems() {
        // When offline, the adapter keeps its current rows. The spinner stops at once rather than
        // when the load ends.
        isConnected = Utility.isConnected(getContext());
        if (isConnected) {
            recyclerAdapter.update();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        // The field is refreshed on every resume, even when no reload is pending.
        isConnected = Utility.isConnected(getContext());
        if (needReload && isConnected) {
            recyclerAdapter.update();
            needReload = false;
        }
        super.onResume();
    }

    private boolean isConnected() {
        // Refreshes the stored state and shows a toast when offline, so callers only need to
        // return on false.
        isConnected = Utility.isConnected(getContext());
        if (isConnected == false) {
            Toast.makeText(getContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }
}
