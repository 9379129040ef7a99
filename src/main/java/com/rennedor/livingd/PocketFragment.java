/*
 * Lists the signed-in user's Pocket records in a RecyclerView by wrapping a Parse
 * ParseQueryAdapter, which holds the loaded objects and fills each row through its getItemView.
 * onCreateView builds the adapter, which starts loading at once only when the device is online. It
 * then wires a tap handler that opens DetailExActivity for a Pocket's first document, and a
 * long-press handler that deletes the Pocket after a confirmation dialog. Pull-to-refresh and
 * onResume re-check connectivity and call update, and the query load listener then calls
 * notifyDataSetChanged. Besides item rows, the adapter can show a single offline row or a single
 * empty row.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.DeleteCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

public class PocketFragment extends Fragment {

    private PocketRecyclerAdapter recyclerAdapter;

    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Cached connectivity result; isConnected(), refreshItems and onResume each refresh it before
     * use.
     */
    private boolean isConnected = true;

    public PocketFragment() {
    }

    // Fragment のビューが生成されるときに呼ばれる
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pocket, container, false);

        // Checked before the adapter is built because the adapter starts its first query only when
        // this is true and otherwise shows the offline row.
        isConnected = Utility.isConnected(getContext());
        recyclerAdapter = new PocketRecyclerAdapter(getActivity(), container, isConnected);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if(itemDecoration != null) itemDecoration = null;
        // A new RecyclerView is inflated on each onCreateView, so one fresh decoration is added
        // per view.
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // isConnected() re-checks the network and shows a toast when offline, so
                        // taps do nothing without a connection.
                        if(!isConnected()) return;
                        // Only views created for the ITEM type carry the "item" tag, so taps on
                        // the empty or offline placeholder row stop here.
                        if(!(view.getTag().equals("item"))) return;

                        // 削除済み・公開停止中のものは遷移しない
                        ParseObject pocket = recyclerAdapter.getItem(position);
                        // The last row is ParseQueryAdapter's load-more row when more Pockets
                        // than one page exist; it has no Pocket, and its own click loads the page.
                        if(pocket == null) return;
                        // Only the first entry of the "document" list is used. The include in
                        // pocketQuery makes office and trader readable here without another fetch.
                        ParseObject document = (ParseObject) pocket.getList("document").get(0);
                        // These conditions match the ones that give a row its red label in
                        // getItemView, so a row shown as deleted or suspended never opens.
                        if(document.getBoolean("deleted") || document.getParseObject("office").getParseObject("trader").getBoolean("deleted")) return;
                        if(!(document.getBoolean("validation")
                                && document.getParseObject("office").getBoolean("validation")
                                && document.getParseObject("office").getParseObject("trader").getBoolean("validation"))) return;

                        //各詳細画面へ遷移
                        Intent intent = new Intent(getActivity(), DetailExActivity.class);

                        //押したアイテムのクラス名、オブジェクトIDを渡す
                        intent.putExtra("detailParams", new String[]{document.getClassName(), document.getObjectId()});

                        //詳細画面へ画面遷移する
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(View view, final int itemPosition) {
                        if(!isConnected()) return;
                        if(!(view.getTag().equals("item"))) return;
                        // Same guards as a tap; a row with no Pocket object has nothing to delete.
                        if(recyclerAdapter.getItem(itemPosition) == null) return;

                        // 確認ダイアログの生成
                        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
                        alertDlg.setTitle("ポケットを削除");
                        alertDlg.setMessage("削除してもよろしいですか？");
                        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is captured when the long press happens, and the
                                // Pocket is looked up from it only when OK is pressed. The
                                // callback runs whether or not the delete succeeded, since e is
                                // not checked.
                                recyclerAdapter.getItem(itemPosition).deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(com.parse.ParseException e) {
                                        // ParseQueryAdapter keeps the deleted row until update()
                                        // reloads from the server; its onLoaded then notifies
                                        // the removal with the list that remains.
                                        recyclerAdapter.notifyDataSetChanged();
                                        recyclerAdapter.update();
                                    }
                                });
                            }
                        });
                        // A null listener means Cancel only closes the dialog.
                        alertDlg.setNegativeButton(
                                "キャンセル",
                                null);

                        alertDlg.show();
                    }
                })
        );

        //PullToRefresh 用
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        return view;
    }

    // RecyclerView を更新する
    private void refreshItems() {
        // Stores the fresh result so later taps use it; when offline the list is left as it was
        // and no reload is made.
        this.isConnected = Utility.isConnected(getContext());
        if(this.isConnected)
            recyclerAdapter.update();

        // The spinner is stopped right after update is requested, without waiting for the query to
        // finish; when offline it is still stopped.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Guard used by both click handlers: it refreshes the cached flag and warns with a long toast
     * when there is no connection.
     */
    private boolean isConnected() {
        this.isConnected = Utility.isConnected(getContext());
        if(!this.isConnected)
            Toast.makeText(getContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        return this.isConnected;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the detail screen picks up changes; the first
        // resume follows onCreateView, whose adapter has already started a load when online.
        this.isConnected = Utility.isConnected(getContext());
        if(this.isConnected)
            recyclerAdapter.update();
    }



    /**
     * RecyclerViewのAdapter
     */
    private static class PocketRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types; every position gets the same type, chosen in getItemViewType from the
         * connection flag and the loaded count.
         */
        private static final int ITEM = 0;
        private static final int EMPTY = 1;
        private static final int OFFLINE = 2;

        /**
         * Holds the loaded Pocket objects and their paging; this adapter only supplies holders and
         * asks it to fill them.
         */
        private ParseQueryAdapter<ParseObject> parseAdapter;
        /**
         * The fragment's container from onCreateView, passed as the parent to
         * parseAdapter.getView.
         */
        private ViewGroup parseParent;
        /**
         * Lets the load listener notify this RecyclerView adapter.
         */
        private PocketRecyclerAdapter pocketAdapter = this;
        /**
         * False while a query is running; getItemCount uses it so the empty row appears only after
         * a load finishes with no results.
         */
        private boolean isLoaded = false;
        /**
         * Set from the constructor argument and set back to true only by update; while false, the
         * list is a single OFFLINE row.
         */
        private boolean isConnected = true;

        public PocketRecyclerAdapter(Context context, ViewGroup parent, boolean isConnected) {
            parseParent = parent;

            //ParseQueryAdapterの生成
            parseAdapter = new ParseQueryAdapter<ParseObject>(context, pocketQuery()) {
                @Override
                public View getItemView(ParseObject object, View convertView, ViewGroup parent) {
                    // When called from onBindViewHolder, the holder's simple_list_item_2 view
                    // arrives as convertView, so inflation happens only when no view is passed.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                    }
                    super.getItemView(object, convertView, parent);

                    TextView mainText = convertView.findViewById(android.R.id.text1);
                    mainText.setText(((ParseObject) object.getList("document").get(0)).getString("title"));

                    TextView subText = convertView.findViewById(android.R.id.text2);
                    // Reset to gray on every bind because views are reused, and a row shown
                    // earlier in red would otherwise keep that color.
                    subText.setTextColor(Color.GRAY);
                    String content;

                    // Class "Event" gets the イベント label; any other class gets ギャラリー.
                    String clsName = ((ParseObject) object.getList("document").get(0)).getClassName();
                    if(clsName.equals("Event"))
                        content = "イベント";
                    else
                        content = "ギャラリー";

                    ParseObject document = (ParseObject) object.getList("document").get(0);
                    // Reads office and trader, which the include in pocketQuery fetched together
                    // with the Pocket.
                    if(document.getBoolean("deleted") || document.getParseObject("office").getParseObject("trader").getBoolean("deleted")) {
                        content = "削除されています";
                        subText.setTextColor(Color.RED);
                    }

                    // Checked after the deleted case, so it wins: a document that is both deleted
                    // and not validated shows 公開停止中です. The validation flag must be true on the
                    // document, its office and its trader.
                    if(!(document.getBoolean("validation")
                            && document.getParseObject("office").getBoolean("validation")
                            && document.getParseObject("office").getParseObject("trader").getBoolean("validation"))) {
                        content = "公開停止中です";
                        subText.setTextColor(Color.RED);
                    }
                    subText.setText(content);
                    return convertView;
                }
            };
            // Every load start and end goes through this listener, which tracks isLoaded and
            // refreshes the list.
            parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());

            this.isConnected = isConnected;
            // When offline, no query is made and getItemCount reports the single offline row.
            if(isConnected)
                parseAdapter.loadObjects();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // The tag set on each view is what the fragment's click handlers check to tell real
            // rows from placeholders.
            if(viewType == EMPTY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                view.setTag("empty");
                viewHolder = new EmptyViewHolder(view);
            } else if(viewType == OFFLINE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                view.setTag("offline");
                viewHolder = new OfflineViewHolder(view);
            }else {
                View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                view.setTag("item");
                viewHolder = new ViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Placeholder rows use fixed layouts and need no binding.
            if(!this.isConnected) return;
            // parseAdapter fills holder.itemView in place through getItemView; the View it returns
            // is not used.
            if(parseAdapter.getCount() != 0)
                parseAdapter.getView(position, holder.itemView, parseParent);
        }

        @Override
        public int getItemCount() {
            // Offline gives 1 row; loaded with 0 results gives 1 empty row; still loading with 0
            // results gives 0 rows; otherwise the count is whatever parseAdapter reports.
            if(!this.isConnected) return 1;
            int count = parseAdapter.getCount();
            if(this.isLoaded && count == 0)  return 1;
            return count;
        }

        //データ更新
        public void update(){
            // Callers check connectivity first, so this clears an offline state left from
            // construction.
            this.isConnected = true;
            parseAdapter.loadObjects();
        }

        /**
         * Delegates to parseAdapter with the same position used for the RecyclerView rows.
         */
        public ParseObject getItem(int position){
            return parseAdapter.getItem(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            // With zero loaded items, the only position, 0, is the empty row.
            if(!this.isConnected) return OFFLINE;
            return (parseAdapter.getCount() == 0) ? EMPTY : ITEM;
        }

        public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {

            @Override
            public void onLoading() {
                isLoaded = false;
            }

            @Override
            public void onLoaded(List<ParseObject> list, Exception e) {
                isLoaded = true;
                // Runs even when e is set, so a failed load still redraws with whatever
                // parseAdapter holds.
                pocketAdapter.notifyDataSetChanged();
            }
        }

        /**
         * These holders only keep the inflated view; the view type, not the holder class, decides
         * how a row is bound.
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

        //クエリ生成
        private ParseQueryAdapter.QueryFactory<ParseObject> pocketQuery(){
            // The factory is asked for a query on each load, so the current user is read at load
            // time.
            return new ParseQueryAdapter.QueryFactory<ParseObject>() {
                public ParseQuery create() {
                    ParseQuery query = new ParseQuery("Pocket");
                    query.whereEqualTo("user", ParseUser.getCurrentUser());
                    // Fetches the document pointers, with their office and trader objects, along
                    // with each Pocket; the row labels and tap checks read them without another
                    // fetch.
                    query.include("document.office.trader");    //joinに近い
                    return query;
                }
            };
        }
    }
}
