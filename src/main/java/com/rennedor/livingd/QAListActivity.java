/*
 * Shows the question-and-answer entries for one trader and category, read from the Parse class
 * "QuestionAnswer", as a list of question rows. Tapping a row opens a dialog with its answer. The
 * activity reads a trader id, category code and title from an intent string array and builds the
 * nested adapter. It also wires up tap handling, swipe-to-refresh and a toolbar menu entry that
 * opens QAFormActivity. Connectivity is checked through Utility on create, on refresh and on each
 * tap, while the adapter keeps its own connected flag that picks between an offline row, an empty
 * row and question rows.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class QAListActivity extends AppCompatActivity {

    private String traderObjectId;
    private String categoryCode;
    private String title;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private QAListAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the latest result of Utility.isConnected, reassigned by onCreate, refreshItems and
     * isConnected(); it is separate from the adapter's own flag.
     */
    private boolean isConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qalist);

        // Read once here and passed to the adapter; when false, the adapter starts without
        // querying and shows its single offline row.
        isConnected = Utility.isConnected(getBaseContext());

        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra("qaListParams")) {
                String[] qaListParams = intent.getStringArrayExtra("qaListParams");
                // The array has a fixed order: index 0 is the trader object id, 1 the category
                // code, 2 the toolbar title. Without the extra, all three stay null and the
                // adapter is built with null filters.
                traderObjectId = qaListParams[0];
                categoryCode = qaListParams[1];
                title = qaListParams[2];
            }
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts its query in its constructor when connected, so the intent values
        // must be read before this line.
        recyclerAdapter = new QAListAdapter(this, recyclerView, traderObjectId, categoryCode, isConnected);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if(itemDecoration != null) {
            itemDecoration = null;
        }

        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // isConnected() rechecks connectivity and shows a toast when offline, so a
                        // tap while offline only gives that message.
                        if(!isConnected()) {
                            return;
                        } else {
                            // Tags are set in the adapter's onCreateViewHolder, and the empty and
                            // offline rows carry other tags. So only question rows open a dialog,
                            // and getItem is only reached for positions that hold a question.
                            String tag = view.getTag().toString();
                            if(!tag.equals("item")) {
                                return;
                            } else {
                                ParseObject object = recyclerAdapter.getItem(position);
                                TextView answerTextView = new TextView(QAListActivity.this);
                                answerTextView.setTextColor(Color.BLACK);
                                answerTextView.setTextSize(12);
                                answerTextView.setPadding(20, 15, 20, 15);
                                answerTextView.setText(object.getString("answer"));
                                // The dialog cannot be cancelled by back or an outside touch; the
                                // positive button has a null listener, so pressing it only
                                // dismisses.
                                new AlertDialog.Builder(QAListActivity.this)
                                        .setView(answerTextView)
                                        .setPositiveButton("閉じる", null)
                                        .setCancelable(false)
                                        .show();
                            }
                        }
                    }

                    // Long presses are delivered here and ignored.
                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                })
        );

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        toolbar = findViewById(R.id.toolbarQAList);
        setSupportActionBar(toolbar);
        // Runs after setSupportActionBar, so the title lands on this toolbar.
        getSupportActionBar().setTitle(title);
    }

    private void refreshItems() {
        // The assignment inside the condition stores the fresh state and tests it. When offline,
        // the adapter is left as it was, so an offline row stays offline. The spinner is stopped
        // either way, right after the query starts rather than when it ends.
        if (isConnected = Utility.isConnected(this)) {
            recyclerAdapter.update();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    private boolean isConnected() {
        isConnected = Utility.isConnected(this);
        if (!isConnected) {
            Toast.makeText(this, "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_questionanswer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Any other item falls through to the superclass result.
        if (id == R.id.action_send) {
            Intent intent = new Intent(getBaseContext(), QAFormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Feeds the list from a Parse query. The row count and type depend on isConnected, isLoaded
     * and questions. Offline gives one OFFLINE row, a finished empty load one EMPTY row, and a
     * running load none; otherwise there is one ITEM row per question.
     */
    private static class QAListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * These view type codes are returned by getItemViewType and matched in onCreateViewHolder.
         */
        private static final int EMPTY = 1;
        private static final int ITEM = 0;
        private static final int OFFLINE = 2;

        private String traderObjectId;
        private String categoryCode;
        private ViewGroup parseParent;
        /**
         * Kept so the anonymous Continuation in loadObjects can reach the adapter, where a plain
         * this would mean the Continuation.
         */
        private QAListAdapter listAdapter = this;
        /**
         * False from the start of each load until its callback runs, which lets getItemCount tell
         * a running load (0 rows) from an empty result (1 row).
         */
        private boolean isLoaded = false;
        private boolean isConnected = true;

        /**
         * After a load, this refers to the list the query returned, not a copy, so the next
         * loadObjects clears that list in place.
         */
        private List<ParseObject> questions = new ArrayList<ParseObject>();

        public QAListAdapter(Context context, ViewGroup parent, String traderId, String categoryCode, boolean connected) {
            this.parseParent = parent;
            this.isConnected = connected;
            this.traderObjectId = traderId;
            this.categoryCode = categoryCode;
            // When the adapter is created offline no query runs; update() is the only path that
            // loads later.
            if (connected) {
                loadObjects();
            }
        }

        private void loadObjects() {
            // The view is told at once, so no old row stays on screen over the emptied list; until
            // the query callback notifies again, no row is shown.
            isLoaded = false;
            questions.clear(); //add前に一旦中身クリア
            listAdapter.notifyDataSetChanged();

            // The two subqueries let the pointer fields trader and category be filtered by the
            // Trader objectId and the Category code without fetching those objects first.
            ParseQuery<ParseObject> traderQuery = new ParseQuery<ParseObject>("Trader");
            traderQuery.whereEqualTo("objectId", traderObjectId);
            ParseQuery<ParseObject> categoryQuery = new ParseQuery<ParseObject>("Category");
            categoryQuery.whereEqualTo("code", categoryCode);

            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("QuestionAnswer");
            query.whereMatchesQuery("trader", traderQuery); //where trader is traderObjectId
            query.whereMatchesQuery("category", categoryQuery); //where category is categoryCode
            query.whereEqualTo("deleted", false); //delete flag
            query.whereEqualTo("validation", true); //view flag

            // Runs on the UI thread so the list swap and notify happen on the main thread. If the
            // query fails, the result is null and the list stays cleared, which shows the empty row.
            query.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {
                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {
                    List<ParseObject> result = task.getResult();

                    if(result != null) {
                        questions = result;
                    }

                    isLoaded = true;
                    listAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View itemView;

            // These tag strings are what the activity's tap handler checks.
            if (viewType == EMPTY) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_empty_item, parent, false);
                itemView.setTag("empty");
                viewHolder = new EmptyViewHolder(itemView);
            } else if (viewType == OFFLINE) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_offline_item, parent, false);
                itemView.setTag("offline");
                viewHolder = new OfflineViewHolder(itemView);
            } else {
                // ITEM rows use the platform single-line layout, whose TextView android.R.id.text1
                // is filled by onBindViewHolder.
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                itemView.setTag("item");
                viewHolder = new ViewHolder(itemView);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // OFFLINE and EMPTY rows have nothing to bind; without these returns, questions.get(0)
            // would throw on an empty list.
            if (!isConnected) return;
            if(questions.size() == 0) return; //empty時は処理しない

            ParseObject object = questions.get(position);
            TextView textView = holder.itemView.findViewById(android.R.id.text1);
            String question = object.getString("question");
            textView.setText(question);
        }

        @Override
        public int getItemCount() {
            // Offline always shows exactly one row, the offline notice, whatever questions holds.
            if (!isConnected) return 1;
            int itemCount = questions.size();
            // While a load runs this returns 0 and nothing is shown. After a load
            // with no results it returns 1, for the empty row.
            if(isLoaded && itemCount == 0) {
                return 1; //empty時は1行表示
            }
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Offline wins over empty: with isConnected false, every position is OFFLINE even if
            // questions has items. EMPTY is chosen whenever questions is empty, and such a row
            // exists only when getItemCount returned 1 after a load.
            int type = ITEM; //読込後
            if (!isConnected) {
                type = OFFLINE; //オフライン
            } else if (questions.size() == 0) {
                type = EMPTY; //読込前＆空
            }
            return type;
        }

        public void update() {
            // Clears an offline state so the next layout shows the load instead of the offline
            // row; the activity calls this only after its own connectivity check passes.
            isConnected = true;
            loadObjects();
        }

        /**
         * Throws IndexOutOfBoundsException for a position beyond questions, such as the single
         * empty or offline row.
         */
        public ParseObject getItem(int position) {
            return questions.get(position);
        }

        /**
         * The three holders differ only by type. Each stores its root view in a field that shadows
         * RecyclerView.ViewHolder.itemView with the same object.
         */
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

    }
}
