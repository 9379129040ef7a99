/*
 * Shows a list of business days, each with a start and an end time, lets the user change it, and
 * hands the result back to the caller. The list arrives in the "businessDays" extra and is shown
 * through the inner adapter, which holds the same list object. A tap opens
 * BusinessDayAndTimeActivity to edit a day, the plus button opens it to add one, and a long press
 * deletes a day after confirmation. onActivityResult takes that screen's result, removes the
 * pre-edit copy when there is one and merges the new day in by start date. The decide button
 * returns the list as the result and finishes.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessDaysActivity extends AppCompatActivity {

    /**
     * onActivityResult handles both request codes the same way; an edit result is told apart only
     * by its "dayBeforeEdit" extra.
     */
    private static final int REQUESTCODE_PLUS = 1050;
    private static final int REQUESTCODE_EDIT = 1051;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private BusinessDaysRecyclerAdapter recyclerAdapter;

    private boolean isConnected = true;
    private List<BusinessDay> days = new ArrayList<>();
    /**
     * Holds the day that the current result's pre-edit deletion removed, so addBusinessDayAndTime
     * can put it back when the new day's date is already taken.
     */
    private BusinessDay deletedDay = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_days);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("businessDays")) {
            // When the extra is present, this list replaces the empty default, and every later
            // change goes to it.
            days = intent.getParcelableArrayListExtra("businessDays");
        }

        //リサイクラービュー
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(this);
        recyclerView.addItemDecoration(itemDecoration);
        // The adapter starts empty and shows days only after setBusinessDays and update are called
        // below.
        recyclerAdapter = new BusinessDaysRecyclerAdapter(this, recyclerView, true);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View itemView, final int position) {
                // The tapped day is sent to the edit screen, and onActivityResult later finds the
                // old entry through the returned "dayBeforeEdit" extra.
                BusinessDay day = recyclerAdapter.getItem(position);
                Intent intent = new Intent(getBaseContext(), BusinessDayAndTimeActivity.class);
                intent.putExtra("businessDay", day);
                startActivityForResult(intent, REQUESTCODE_EDIT);
            }

            @Override public void onItemLongClick(View itemView, final int position) {
                new AlertDialog.Builder(BusinessDaysActivity.this)
                        .setTitle("削除")
                        .setMessage("削除してもよろしいですか？")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal uses the index captured when the long press happened.
                                // The adapter shares this list, so setBusinessDays only re-points
                                // it and update redraws every row.
                                days.remove(position);
                                recyclerAdapter.setBusinessDays(days);
                                recyclerAdapter.update();
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        }));

        // An empty list needs no redraw because the adapter already shows nothing.
        if (!days.isEmpty()) {
            recyclerAdapter.setBusinessDays(days);
            recyclerAdapter.update();
        }

        //ツールバー
        toolbar = findViewById(R.id.toolbarBusinessDays);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("開催日時一覧");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_businessdays, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The two ids are checked separately, and the call goes on to super in either case.
        if (id == R.id.action_businessdays_plus) {
            businessDaysPlus();
        }

        if (id == R.id.action_businessdays_decide) {
            businessDaysDecide();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result without data, such as a cancelled screen, leaves the list unchanged.
        if (intent == null) {
            return;
        }

        if (requestCode == REQUESTCODE_EDIT || requestCode == REQUESTCODE_PLUS) {
            if (resultCode == RESULT_OK) {
                BusinessDay day = intent.getParcelableExtra("businessDay");
                // Only the day removed for this result may be put back; one from an earlier edit
                // is stale.
                deletedDay = null;
                // Deletion has to come before adding. If the old copy were still present, an edit
                // that keeps the same date would collide with it and be dropped.
                if (intent.hasExtra("dayBeforeEdit")) {
                    BusinessDay dayBeforeEdit = intent.getParcelableExtra("dayBeforeEdit");
                    deleteBusinessDayAndTime(dayBeforeEdit);
                }
                addBusinessDayAndTime(day);
                recyclerAdapter.setBusinessDays(days);
                recyclerAdapter.update();
            }
        }
    }

    //[+]ボタン
    private void businessDaysPlus() {
        Intent intent = new Intent(this, BusinessDayAndTimeActivity.class);
        startActivityForResult(intent, REQUESTCODE_PLUS);
    }

    //[決定]ボタン
    private void businessDaysDecide() {
        Intent intent = new Intent();
        // The cast holds because days is either the initial ArrayList or the ArrayList that
        // getParcelableArrayListExtra returned.
        intent.putParcelableArrayListExtra("businessDays", (ArrayList<BusinessDay>) days);
        setResult(RESULT_OK, intent);
        finish();
    }

    //BusinessDayオブジェクトを削除
    private void deleteBusinessDayAndTime(BusinessDay businessDayDeleted) {
        // An entry matches only when both its start and its end compare equal to the pre-edit
        // values. Only the first match is removed, and the break right after the removal keeps the
        // for-each loop from stepping over the list it just changed.
        for (BusinessDay businessDay: days) {
            if (businessDay.getStart().compareTo(businessDayDeleted.getStart()) == 0) {
                if (businessDay.getEnd().compareTo(businessDayDeleted.getEnd()) == 0) {
                    days.remove(businessDay);
                    // The argument is remembered rather than the list element; the two are equal
                    // on start and end.
                    deletedDay = businessDayDeleted;
                    break;
                }
            }
        }
    }

    //BusinessDayオブジェクトを開始日でソートして追加
    private void addBusinessDayAndTime(BusinessDay businessDayAdded) {
        // Days are keyed by the calendar date of their start, so the map keeps one day per date.
        // When two listed days share a date, the one later in the list overwrites the earlier.
        Map<String, BusinessDay> dayMap = new HashMap<>();
        // The pattern pads month and day with zeros, so string order of the keys matches date
        // order: "09" sorts before "10", whereas an unpadded "9" would sort after "10".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (BusinessDay oldBusinessDay : days) {
            String key = sdf.format(oldBusinessDay.getStart());
            dayMap.put(key, oldBusinessDay);
        }

        String keyAdd = sdf.format(businessDayAdded.getStart());
        // An added day whose date is already taken is not inserted. If this result removed a day
        // (the pre-edit copy), that removed day is put back under its own date instead. If nothing
        // was removed, days is left untouched.
        if (!dayMap.containsKey(keyAdd)) {
            dayMap.put(keyAdd, businessDayAdded);
        } else {
            if (deletedDay == null) {
                return;
            }
            String keyDel = sdf.format(deletedDay.getStart());
            dayMap.put(keyDel, deletedDay);
        }

        // The entries are sorted by key because HashMap iteration order is unspecified. The list
        // is then cleared and refilled in place, so the adapter, which holds this same list
        // object, sees the new order.
        List<Map.Entry> entries = new ArrayList<>(dayMap.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry>() {
            @Override
            public int compare(Map.Entry entry1, Map.Entry entry2) {
                return ((String)entry1.getKey()).compareTo((String)entry2.getKey());
            }
        });
        days.clear();
        for (Map.Entry entry : entries) {
            days.add((BusinessDay)entry.getValue());
        }
    }

    //Adapter
    private static class BusinessDaysRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private BusinessDaysRecyclerAdapter adapter = this;
        private Context context;
        private ViewGroup parseParent;
        /**
         * setBusinessDays replaces this with the activity's own list, so the activity's edits show
         * up after update without any copying.
         */
        private List<BusinessDay> businessDays = new ArrayList<>();

        public BusinessDaysRecyclerAdapter(Context context, ViewGroup parent, boolean isReady) {
            super();
            this.context = context;
            this.parseParent = parent;
        }

        public void setBusinessDays(List<BusinessDay> days) {
            this.businessDays = days;
        }

        public List<BusinessDay> getBusinessDays() {
            return this.businessDays;
        }

        /**
         * This always redraws every row; no per-item change notifications are sent.
         */
        public void update() {
            adapter.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_value_detail_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // position indexes the shared list directly, so rows follow the list's start-date
            // order.
            BusinessDay day = businessDays.get(position);

            ViewHolder viewHolder = (ViewHolder)holder;

            TextView valueText = viewHolder.itemView.findViewById(R.id.value);
            // The value line shows the start date only; the time range goes in the detail line's
            // hint.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
            valueText.setText(sdf.format(day.getStart()));
            TextView detailText = viewHolder.itemView.findViewById(R.id.detail);
            // H drops the hour's leading zero, so a day from 9:05 to 17:30 shows as "9:05 〜
            // 17:30".
            sdf = new SimpleDateFormat("H:mm");
            detailText.setHint(sdf.format(day.getStart()) + " 〜 " + sdf.format(day.getEnd()));
        }

        @Override
        public int getItemCount() {
            return businessDays.size();
        }

        public BusinessDay getItem(int position) {
            return businessDays.get(position);
        }

        //ViewHolder
        private static class ViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }
}
