/*
 * Lets the user switch areas on or off and returns the chosen area codes to the caller. onCreate
 * reads the current codes from the "areas" extra and fetches every Area row, sorted by code, in
 * the background. On the UI thread it puts section header rows between the areas with addHeader
 * and hands the result to RecyclerAdapter. The adapter edits the very list the activity holds, so
 * the decide menu action can send that same list back as the "areas" result and finish. Header
 * rows are found only by their position, so the table in addHeader and the position constants in
 * the adapter must change together.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectAreaActivity extends AppCompatActivity {
	/**
	 * Shared with RecyclerAdapter by reference: switch taps add or remove codes here, and this
	 * list is what the decide action returns.
	 */
	private List<Integer> areaCodes = new ArrayList<>();

	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectarea);

		Intent intent = getIntent();
		// Replaces the initial empty list with the caller's list, so edits act on the object the
		// caller passed in the extra.
		areaCodes = (ArrayList<Integer>) intent.getSerializableExtra("areas");

		final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

		ParseQuery<ParseObject> query = new ParseQuery<>("Area");
		query.addAscendingOrder("code");
		// onSuccess runs the continuation only when the query succeeds, so a failed fetch leaves
		// the list with no adapter. The UI thread executor is required because the continuation
		// touches the RecyclerView.
		query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
			@Override
			public Void then(Task<List<ParseObject>> task) throws Exception {
				List<ParseObject> objectWithHeader = addHeader(task.getResult());
				recyclerView.setAdapter(new RecyclerAdapter(getApplicationContext(), objectWithHeader, areaCodes));
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

		toolbar = findViewById(R.id.toolbarSelectarea);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("地域選択");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_selectarea, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the decide item sets RESULT_OK and returns the edited codes; leaving the screen any
		// other way sets no result here.
		if (item.getItemId() == R.id.action_decide) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("areas", (Serializable) areaCodes);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	// Groups the areas (sorted by code) under section header rows
	private List<ParseObject> addHeader(List<ParseObject> objects) {
		String[] alphabets = {"静岡市", "浜松市", "あ行", "か行", "さ行", "な行", "は行", "ま行", "や行"};
		// Each inner array lists positions in the code-sorted query result that belong under the
		// header with the same index. Together they use every position from 0 to 42 exactly once,
		// so the query must return at least 43 rows or objects.get throws.
		int[][] alphabetIndices = {{0, 1, 2}, {3, 4, 5, 6, 7, 8, 9}, {11, 26, 29, 14, 17, 27, 39}, {19, 32, 41, 36, 28, 25, 21}, {15, 37, 23, 24}, {38, 35, 10}, {31, 22, 20, 16, 13}, {30, 34, 12, 33, 42}, {18, 40}};
		List<ParseObject> objectsWithHeader = new ArrayList<>();
		// For each of the nine groups a header row is added, then that group's areas, giving 9
		// headers plus 43 areas, or 52 rows.
		for (int i = 0; i < 9; i++) {
			// The header is an unsaved Area object that carries only a name and no code, so the
			// same text-binding code can show it like a real area.
			ParseObject header = new ParseObject("Area");
			header.put("name", alphabets[i]);
			objectsWithHeader.add(header);
			for (int j = 0; j < alphabetIndices[i].length; j++) {
				objectsWithHeader.add(objects.get(alphabetIndices[i][j]));
			}
		}
		return objectsWithHeader;
	}

	/**
	 * Binds header rows as text only, and area rows as a name plus a switch that both reflects and
	 * edits mAreaCodes.
	 */
	private static final class RecyclerAdapter extends RecyclerView.Adapter {

		private final Context mContext;
		private static final int HEADER = 0;
		private static final int ITEM = 1;
		private List mItemList = new ArrayList();
		/**
		 * The same list instance as the activity's areaCodes, not a copy, so switch changes are
		 * visible to the decide action.
		 */
		private List<Integer> mAreaCodes = new ArrayList<>();

		private RecyclerAdapter(Context context, List objects, List<Integer> areaCodes) {
			mContext = context;
			mItemList = objects;
			mAreaCodes = areaCodes;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == HEADER) {
				View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_header_item, parent, false);
				return new HeaderViewHolder(view);
			} else {
				View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_switch_item, parent, false);
				return new ViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Positions of the header rows inserted by addHeader
			final int firstIndexNumberFor8Paragraphs = 4;
			// Each header sits one past the end of the previous group. Groups of 3, 7, 7, 7, 4, 3,
			// 5, 5 and 2 give 0, 0+1+3=4, 4+1+7=12, 12+8=20, 20+8=28, 28+5=33, 33+4=37, 37+6=43
			// and 43+6=49.
			final int firstIndexNumberFor9Paragraphs = 12;
			final int firstIndexNumberFor14Paragraphs = 20;
			final int firstIndexNumberFor4Paragraphs = 28;
			final int firstIndexNumberFor5Paragraphs = 33;
			final int firstIndexNumberFor6Paragraphs = 37;
			final int firstIndexNumberFor2Paragraphs = 43;
			final int firstIndexNumberFor3Paragraphs = 49;

			TextView textView;
			boolean isHeader = false;
			// This position list must match the one in getItemViewType; otherwise the cast to
			// HeaderViewHolder fails on a holder created as the item type.
			if (position == 0 || position == firstIndexNumberFor8Paragraphs || position == firstIndexNumberFor9Paragraphs || position == firstIndexNumberFor14Paragraphs || position == firstIndexNumberFor4Paragraphs || position == firstIndexNumberFor5Paragraphs || position == firstIndexNumberFor6Paragraphs || position == firstIndexNumberFor2Paragraphs || position == firstIndexNumberFor3Paragraphs) {
				HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
				isHeader = true;
				textView = viewHolder.itemView.findViewById(R.id.item_text);
			}
			else {
				textView = holder.itemView.findViewById(R.id.text1);
			}

			ParseObject object = (ParseObject) mItemList.get(position);
			textView.setText((CharSequence) object.get("name"));

			if (!isHeader) {
				Switch switchView = holder.itemView.findViewById(R.id.switch1);
				// The tag is set before setChecked, so any listener left on this recycled switch
				// from an earlier bind reads the area now bound.
				switchView.setTag(object);
				// Reset first because a recycled switch keeps its old state; the loop then checks
				// it if this area's code is in mAreaCodes.
				switchView.setChecked(false);
				for (int i = 0; i < mAreaCodes.size(); i++) {
					if (object.getInt("code") == mAreaCodes.get(i)) {
						switchView.setChecked(true);
					}
				}
				switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ParseObject area = (ParseObject) buttonView.getTag();
						// isPressed is true only during a user touch, so the setChecked calls made
						// while binding do not change the selection.
						if (buttonView.isPressed()) {
							if (isChecked) {
								// This guard keeps each code in the list at most once.
								if (!mAreaCodes.contains(area.get("code"))) {
									mAreaCodes.add(area.getInt("code"));
								}
							} else {
								if (mAreaCodes.contains(area.get("code"))) {
									// Boxing to Integer selects List.remove(Object), so the code
									// is removed by value; a bare int would call remove(int) and
									// remove by index.
									mAreaCodes.remove(new Integer(area.getInt("code")));
								}
							}
						}
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return mItemList.size();
		}

		@Override
		public int getItemViewType(int position) {
			final int firstIndexNumberFor8Paragraphs = 4;
			final int firstIndexNumberFor9Paragraphs = 12;
			final int firstIndexNumberFor14Paragraphs = 20;
			final int firstIndexNumberFor4Paragraphs = 28;
			final int firstIndexNumberFor5Paragraphs = 33;
			final int firstIndexNumberFor6Paragraphs = 37;
			final int firstIndexNumberFor2Paragraphs = 43;
			final int firstIndexNumberFor3Paragraphs = 49;

			if (position == 0 || position == firstIndexNumberFor8Paragraphs || position == firstIndexNumberFor9Paragraphs || position == firstIndexNumberFor14Paragraphs || position == firstIndexNumberFor4Paragraphs || position == firstIndexNumberFor5Paragraphs || position == firstIndexNumberFor6Paragraphs || position == firstIndexNumberFor2Paragraphs || position == firstIndexNumberFor3Paragraphs) {
				return HEADER;
			}
			return ITEM;
		}

		private static class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView mTextView;

			private HeaderViewHolder(View itemView) {
				super(itemView);
				mTextView = itemView.findViewById(R.id.item_text);
				mTextView.setTextColor(Color.DKGRAY);
			}
		}

		private static class ViewHolder extends RecyclerView.ViewHolder {
			private final TextView mTextView;

			private ViewHolder(View itemView) {
				super(itemView);
				mTextView = itemView.findViewById(R.id.text1);
				mTextView.setTextColor(Color.BLACK);
			}
		}
	}
}
