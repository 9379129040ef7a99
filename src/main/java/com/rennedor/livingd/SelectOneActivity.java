/*
 * Shows the Parse objects of one class whose IDs are in a given list, and returns the one the user
 * taps. onCreate reads className, objectIdList, selectedObjectId, title and a flag from the
 * intent, then builds SelectOneAdapter. The adapter queries in the background and puts a check
 * mark on the currently selected object. A tap on an item row while the network is reachable
 * finishes with that object's ID, and the clear menu action, when allowed, finishes with an empty
 * string. Empty and offline placeholder rows are told apart from item rows by the view tag set
 * when each row is created.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class SelectOneActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private String title;

	private RecyclerView recyclerView;
	private RecyclerView.ItemDecoration itemDecoration;
	private SelectOneAdapter recyclerAdapter;

	private String className = "";
	private List<String> objectIdList = new ArrayList<>();
	private String selectedObjectId = null;
	/**
	 * Holds the last result of isConnected(), which is refreshed on every tap.
	 */
	private boolean isConnected = true;
	/**
	 * True only when the isRennedorCategory extra is present and true; it gates the clear action.
	 */
	private boolean canClearSelection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_one);

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("className")) {
				className = intent.getStringExtra("className");
			}
			if (intent.hasExtra("objectIdList")) {
				objectIdList = getIntent().getStringArrayListExtra("objectIdList");
			}
			if (intent.hasExtra("selectedObjectId")) {
				selectedObjectId = getIntent().getStringExtra("selectedObjectId");
			}
			if (intent.hasExtra("title")) {
				title = getIntent().getStringExtra("title");
			}
			if (intent.hasExtra("isRennedorCategory")) {
				if (intent.getBooleanExtra("isRennedorCategory", false)) {
					canClearSelection = true;
				}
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

		// The last argument is always true here, so the adapter starts its query at once.
		recyclerAdapter = new SelectOneAdapter(this, recyclerView, className, objectIdList, selectedObjectId, true);
		recyclerView.setAdapter(recyclerAdapter);

		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (!isConnected()) return;
				// Only rows created with the "item" tag map to an object; taps on empty and
				// offline placeholder rows are ignored.
				if (!view.getTag().equals("item")) return;
				// Item rows are never mixed with other rows, so the position is also the index
				// into the adapter's objects list.
				ParseObject selectedObject = recyclerAdapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("selectedObjectId", selectedObject.getObjectId());
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		}));

		toolbar = findViewById(R.id.toolbarSelectOne);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_selectone, menu);

		MenuItem clearItem = menu.findItem(R.id.action_clear);
		// Here the flag only enables the item; whether it is shown is decided in
		// onPrepareOptionsMenu.
		clearItem.setEnabled(canClearSelection);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem clearItem = menu.findItem(R.id.action_clear);
		boolean isSelected = selectedObjectId != null;
		// Shown only when clearing is allowed and something is selected. For example, flag true
		// with a non-null selectedObjectId shows it, and flag true with null hides it.
		clearItem.setVisible(canClearSelection & isSelected);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_clear) {
			selectedObjectId = null;
			Intent intent = new Intent();
			// The result carries an empty string rather than leaving out the extra, which sets a
			// clear apart from a tap, since a tap always sends an object ID.
			intent.putExtra("selectedObjectId", "");
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks reachability on each call and shows a long toast when offline, so a blocked tap still
	 * gives feedback.
	 */
	private boolean isConnected() {
		isConnected = Utility.isConnected(getBaseContext());
		if (!isConnected) {
			Toast.makeText(getBaseContext(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
		}
		return isConnected;
	}

	/**
	 * Row types: ITEM for each loaded object, EMPTY for a single placeholder after a load returns
	 * nothing, and OFFLINE for a single placeholder while isConnected is false.
	 */
	private static class SelectOneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private ViewGroup parseParent;
		private SelectOneAdapter selectOneAdapter = this;
		/**
		 * Stays false until the first query completes, so getItemCount reports 0 rows rather than
		 * an empty placeholder while loading.
		 */
		private boolean isLoaded = false;

		private boolean isConnected = true;
		private String className = "";
		private List<String> objectIdList = new ArrayList<>();
		private String selectedObjectId = null;
		private static final int ITEM = 0;
		private static final int EMPTY = 1;
		private static final int OFFLINE = 2;

		public SelectOneAdapter(Context context, ViewGroup parent, String classNameParam, List<String> objectIdListParam, String selectedObjectIdParam, boolean isConnectedParam) {
			parseParent = parent;

			isConnected = isConnectedParam;
			className = classNameParam;
			objectIdList = objectIdListParam;
			selectedObjectId = selectedObjectIdParam;
			if (isConnected) {
				loadObjects();
			}
		}

		/**
		 * Marks the adapter as online and runs the query again.
		 */
		public void update() {
			isConnected = true;
			loadObjects();
		}

		private void loadObjects() {
			// Old rows are cleared first. If the new result is empty, objects is not replaced and
			// stays empty.
			objects.clear();
			ParseQuery<ParseObject> query = new ParseQuery<>(className);
			// Restricts the result to the IDs passed in by the caller.
			query.whereContainedIn("objectId", objectIdList);
			addSortKeyIfNeed(query);
			query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
				@Override
				public Void then(Task<List<ParseObject>> task) throws Exception {
					if (!task.getResult().isEmpty()) {
						objects = task.getResult();
					}
					isLoaded = true;
					// Runs on the UI thread through the executor passed below, so the RecyclerView
					// can safely re-read getItemCount and rebind its rows.
					selectOneAdapter.notifyDataSetChanged();
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}

		private void addSortKeyIfNeed(ParseQuery<ParseObject> query) {
			// Only Category results are sorted here, ascending by their "order" field; no sort is
			// added for other classes.
			if (className.equals("Category")) {
				query.addAscendingOrder("order");
			}
		}

		private List<ParseObject> objects = new ArrayList<>();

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

		/**
		 * Picks the display field by class name: title for the seven classes in the first test,
		 * name for Category, Office and StaffIntroduction, and question for QuestionAnswer. Any
		 * other class gets a fixed fallback text.
		 */
		private String getText(ParseObject object) {
			if (className.equals("Event") || className.equals("Gallery") || className.equals("HouseNavi") || className.equals("LandNavi") || className.equals("Exhibition") || className.equals("Article") || className.equals("Coupon")) {
				return object.getString("title");
			} else if (className.equals("Category") || className.equals("Office") || className.equals("StaffIntroduction")) {
				return object.getString("name");
			} else if (className.equals("QuestionAnswer")) {
				return object.getString("question");
			}
			return "取得できません";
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
			// The offline placeholder row has nothing to bind.
			if (!isConnected) return;
			// With no objects the only row is the empty placeholder, so position would not index
			// into objects.
			if (objects.size() != 0) {
				ParseObject object = objects.get(position);

				View itemView = holder.itemView;

				TextView textView = itemView.findViewById(R.id.text);
				textView.setText(getText(object));

				// A recycled row may still show the check mark of the row it held before.
				ImageView imageView = itemView.findViewById(R.id.picture);
				imageView.setImageDrawable(null);
				if (selectedObjectId != null) {
					if (selectedObjectId.equals(object.getObjectId())) {
						imageView.setImageResource(R.drawable.check_mark);
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			// For example, offline gives 1 row, loaded with 0 objects gives 1 placeholder row,
			// still loading gives 0 rows, and 5 objects give 5 rows.
			if (!isConnected) return 1;
			int listCount = objects.size();
			if (isLoaded == true) {
				if (listCount == 0) return 1;
			}
			return listCount;
		}

		@Override
		public int getItemViewType(int position) {
			if (!isConnected) return OFFLINE;
			// Reached with an empty list only once isLoaded is true, because before that
			// getItemCount returns 0 and no row asks for a type.
			if (objects.size() == 0) return EMPTY;
			return ITEM;
		}

		public ParseObject getItem(int position) {
			return objects.get(position);
		}
	}
}
