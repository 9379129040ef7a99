/*
 * Lets the user pick one string from a list passed in the intent and returns its position.
 * onCreate reads stringList, selectedIndex and title, and binds them through SelectOneAdapter,
 * which puts a check mark on the row at selectedIndex. A tap on an item row finishes with that
 * row's position as "selectedIndex". With an empty list the adapter shows a single placeholder
 * row, and its "empty" tag makes taps on it do nothing.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectStringActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private String title = "";

	private RecyclerView recyclerView;
	private RecyclerView.ItemDecoration itemDecoration;
	private SelectOneAdapter recyclerAdapter;

	private List<String> stringList = new ArrayList<>();
	/**
	 * -1 stands for no selection and is also the default when the extra is absent.
	 */
	private int selectedIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_string);

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("stringList")) {
				stringList = getIntent().getStringArrayListExtra("stringList");
			}
			if (intent.hasExtra("selectedIndex")) {
				selectedIndex = getIntent().getIntExtra("selectedIndex", -1);
			}
			if (intent.hasExtra("title")) {
				title = getIntent().getStringExtra("title");
			}
		}

		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		if (itemDecoration != null) {
			itemDecoration = null;
		}
		itemDecoration = new DividerItemDecoration(this);
		recyclerView.addItemDecoration(itemDecoration);

		// The list is already in memory, so the adapter can show it at once with nothing to load.
		recyclerAdapter = new SelectOneAdapter(this, stringList, selectedIndex);
		recyclerView.setAdapter(recyclerAdapter);

		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Skips the empty placeholder row, whose tag is "empty".
				if (!view.getTag().equals("item")) return;
				Intent intent = new Intent();
				// Rows map one to one onto stringList, so the position is the index into the
				// caller's list; for example, a tap on the third row returns 2.
				intent.putExtra("selectedIndex", position);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		}));

		toolbar = findViewById(R.id.toolbarSelectString);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);
	}

	/**
	 * A private nested class of this activity, separate from the same-named adapter in
	 * SelectOneActivity; it only displays the strings it is given.
	 */
	private static class SelectOneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private ViewGroup parseParent;
		private SelectOneAdapter selectOneAdapter = this;
		private List<String> stringList = new ArrayList<>();
		private int selectedIndex = -1;
		private static final int ITEM = 0;
		private static final int EMPTY = 1;
		private static final int OFFLINE = 2;

		public SelectOneAdapter(Context context, List<String> stringListParam, int selectedIndexParam) {
			stringList = stringListParam;
			selectedIndex = selectedIndexParam;
		}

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

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			if (viewType == EMPTY) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
				view.setTag("empty");
				return new EmptyViewHolder(view);
			} else if (viewType == OFFLINE) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
				view.setTag("offline");
				return new OfflineViewHolder(view);
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_one_item, parent, false);
				view.setTag("item");
				return new ViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// An empty list means the bound row is the placeholder, and position 0 would not index
			// into stringList.
			if (stringList.size() != 0) {
				String text = stringList.get(position);

				View itemView = holder.itemView;

				TextView textView = itemView.findViewById(R.id.text);
				textView.setText(text);

				// -1 means no selection, so no row gets the check mark. A recycled row may still
				// show the check mark of the row it held before.
				ImageView imageView = itemView.findViewById(R.id.picture);
				imageView.setImageDrawable(null);
				if (selectedIndex != -1) {
					if (selectedIndex == position) {
						imageView.setImageResource(R.drawable.check_mark);
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			int listCount = stringList.size();
			// An empty list still gives one row so the placeholder shows: 0 strings give 1 row,
			// and 4 strings give 4 rows.
			if (listCount == 0) return 1;
			return listCount;
		}

		@Override
		public int getItemViewType(int position) {
			// With any strings present, every row is an item row, which keeps positions equal to
			// list indexes.
			if (stringList.size() == 0) return EMPTY;
			return ITEM;
		}

		public String getItem(int position) {
			return stringList.get(position);
		}
	}
}
