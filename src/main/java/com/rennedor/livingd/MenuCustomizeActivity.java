/*
 * Lets the user reorder a list of categories by dragging rows, then stores that order in the
 * current Parse user's "menus" field. onCreate builds a RecyclerAdapter over Utility.categories()
 * and attaches an ItemTouchHelper whose drag callback swaps entries in the adapter's list. The
 * save action calls saveMenu, which turns the adapter's current order into a JSON object and puts
 * it on the user. Only after the background save succeeds does the activity return RESULT_OK and
 * close.
 */
package com.rennedor.livingd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MenuCustomizeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menucustomize);

        adapter = new RecyclerAdapter(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        // Rows can be dragged up or down. A right swipe is also accepted, but onSwiped only
        // redraws the row.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.DOWN | ItemTouchHelper.UP,
                ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // onMove fires each time the dragged row passes a neighbour, so the list is
                // swapped one step at a time and stays in step with the screen. Returning true
                // tells the helper the move took place.
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                adapter.swap(fromPosition, toPosition);
                return true;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe removes nothing: the adapter keeps the item, so its row is drawn again.
                adapter.notifyItemChanged(viewHolder.getAdapterPosition());
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
        // The toolbar is assigned here, so it exists only after setContentView has run.
        this.setSupportActionBar(this.toolbar = findViewById(R.id.toolbarMenuCustomize));
        this.getSupportActionBar().setTitle("メニューカスタマイズ");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_menucustomize, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            this.saveMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveMenu() {

        JSONObject newMenu = adapter.save();

        final ParseUser user = ParseUser.getCurrentUser();

        user.put("menus", newMenu);

        // onSuccess runs its continuation only when the save task succeeds. If the save fails, the
        // activity stays open and no result is set.
        user.saveInBackground().onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {

                setResult(Activity.RESULT_OK, new Intent());

                finish();

                return null;
            }
        });

    }

    private static final class RecyclerAdapter extends RecyclerView.Adapter {
        private final Context mContext;
        private List<ParseObject> mItemList = new ArrayList<>();

        private RecyclerAdapter(Context context) {
            mContext = context;
            // This replaces the empty list created at the field. swap reorders this list in place,
            // and save reads it in its current order.
            mItemList = Utility.categories();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 holds the android.R.id.text1 view that onBindViewHolder fills
            // with each category's "name".
            View v = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, /* attachToRoot */false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ((TextView) viewHolder.itemView.findViewById(android.R.id.text1)).setText(mItemList.get(position).getString("name"));
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        /**
         * Moving the list entry and sending notifyItemMoved with the same positions keeps
         * getItemCount and onBindViewHolder consistent with what is on screen.
         */
        public void swap(int a, int b) {
            Collections.swap(mItemList, a, b);
            this.notifyItemMoved(a, b);
        }

        // Maps each category's "order" to an object keyed by its new 1-based position.
        public JSONObject save () {
            // For example, a list whose categories have order 3 then order 1 yields
            // {"3":{"1":true},"1":{"2":true}}. Two categories with the same "order" share a key,
            // so the later one overwrites the earlier one.
            Map<String, Object> menus = new HashMap<String, Object>();
            int i = 1;
            for (ParseObject category: mItemList) {
                String key = String.valueOf(category.getInt("order"));
                Map<String, Object> menu = new HashMap<String, Object>();
                menu.put(String.valueOf(i), true);
                menus.put(key, menu);
                i++;
            }

            return new JSONObject(menus);
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mTextView;

            private ViewHolder(final View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(android.R.id.text1);
            }
        }

    }

}
