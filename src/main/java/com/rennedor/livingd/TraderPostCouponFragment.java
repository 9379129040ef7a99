/*
 * Shows a fixed nine-row form for creating, editing or soft-deleting a Parse "Coupon" record, and
 * routes row taps and the menu action to dialogs and selection activities. Taps on rows 1 and 3
 * open a text dialog; rows 5 and 7 and the menu item launch selection activities whose results
 * come back through onActivityResult, keyed by the three request codes. onActivityResult pushes
 * the chosen office, pictures or past coupon into the nested adapter and calls
 * notifyDataSetChanged. The adapter owns all form state (title, body, office, pictures, loaded
 * coupon), builds the rows, validates, and saves or deletes. Pictures travel to and from the photo
 * activity through a list held on the application object, which is set before launch and cleared
 * after reading.
 */
package com.rennedor.livingd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TraderPostCouponFragment extends Fragment {

	/**
	 * The single past-coupon action added in onCreateOptionsMenu; it is added with no item id.
	 */
	private MenuItem menuItem;

	/**
	 * Distinguish which launched activity is returning in onActivityResult; each value pairs with
	 * one startActivityForResult call below.
	 */
	private static final int REQUESTCODE_OFFICE = 1041;
	private static final int REQUESTCODE_PICTURE = 1042;
	private static final int REQUESTCODE_PAST = 1043;

	private RecyclerView recyclerView;
	private RecyclerView.ItemDecoration itemDecoration;
	private TraderPostCouponRecyclerAdapter postCouponAdapter;

	/**
	 * Refreshed by isConnected() on every row tap.
	 */
	private boolean isConnected = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the past-coupon action does not
		// appear.
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_trader_post_coupon, container, false);

		recyclerView = rootView.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		recyclerView.setItemAnimator(new DefaultItemAnimator());

		if (itemDecoration != null) {
			itemDecoration = null;
		}
		itemDecoration = new DividerItemDecoration( getActivity() );
		recyclerView.addItemDecoration( itemDecoration );

		// The adapter is always created with isConnected true, so it shows the nine form rows
		// rather than the single offline row.
		postCouponAdapter = new TraderPostCouponRecyclerAdapter( getActivity() , recyclerView,true);
		recyclerView.setAdapter(postCouponAdapter);

		// With no extra view cache, rows scrolled back into view come from the recycled pool and
		// are rebound, so they show current form values.
		recyclerView.setItemViewCacheSize(0);

		recyclerView.addOnItemTouchListener(
				new RecyclerItemClickListener(getActivity(), recyclerView , new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// When offline, a toast is shown and the tap is ignored.
						if (!isConnected()) {
							return;
						}

						if (view.getTag().equals("input") || view.getTag().equals("valueinput")) {

						} else if (view.getTag().equals("valuedetail")) {

						}

						// Row positions follow the adapter's getItemViewType: 1 title, 3 body, 5
						// office, 7 pictures; headers at 0, 2, 4, 6 and the button row at 8 are
						// ignored here.
						if (position == 1) {
							onInputViewClicked(position);
						}
						if (position == 3) {
							onInputViewClicked(position);
						}
						if (position == 5) {
							onOfficeSelectionClicked();
						}
						if (position == 7) {
							onPictureSelectionClicked();
						}
					}

					@Override
					public void onItemLongClick(View view, int position) {
					}
				})
		);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Order 100 places the item in the action bar. With no id, onOptionsItemSelected cannot
		// tell it apart from other items.
		menuItem = menu.add(Menu.NONE, Menu.NONE, 100, "過去記事");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any item reaching this method opens the past-coupon picker.
		this.editClicked();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The office is fetched by id, then applied on the UI thread because the adapter and its
		// views must be touched there; with onSuccess, a failed fetch skips the continuation and
		// leaves the office unchanged.
		if (requestCode == REQUESTCODE_OFFICE && resultCode == Activity.RESULT_OK) {
			String selectedObjectId = data.getStringExtra("selectedObjectId");
			ParseQuery<ParseObject> query = new ParseQuery<>("Office");
			query.getInBackground(selectedObjectId).onSuccess(new Continuation<ParseObject, Void>() {
				@Override
				public Void then(Task<ParseObject> task) throws Exception {
					ParseObject result = task.getResult();

					// setOffice also refreshes the office label shown in row 5.
					postCouponAdapter.setOffice(result);
					postCouponAdapter.notifyDataSetChanged();
					return null;
				}
			},Task.UI_THREAD_EXECUTOR);
		}
		// The photo activity returns its pictures through the application object rather than the
		// Intent.
		if (requestCode == REQUESTCODE_PICTURE && resultCode == Activity.RESULT_OK) {
			ParseApplication application = (ParseApplication) getActivity().getApplication();
			List<ImageCache> returnImageCacheList = application.getImageCacheList();
			// A null list becomes empty, so an empty result clears the adapter's pictures.
			if (returnImageCacheList == null) {
				returnImageCacheList = new ArrayList<ImageCache>();
			}
			// Copied before clearImageCacheList so clearing the shared list afterwards cannot
			// empty the list handed to the adapter.
			List<ImageCache> imageCacheList = new ArrayList<ImageCache>();
			for (ImageCache elem : returnImageCacheList) {
				imageCacheList.add(elem);
			}
			application.clearImageCacheList();

			postCouponAdapter.setPictures(imageCacheList);
			postCouponAdapter.notifyDataSetChanged();
		}

		if (requestCode == REQUESTCODE_PAST && resultCode == Activity.RESULT_OK) {
			String selectedObjectId = data.getStringExtra("selectedObjectId");
			ParseQuery<ParseObject> query = new ParseQuery<>("Coupon");
			// Related pictures, office with its trader, and categories are fetched together, so
			// applyCouponToFields can read picture files and the office name from this one object.
			query.include("pictures");
			query.include("office.trader");
			query.include("categories");

			query.getInBackground(selectedObjectId)
				.continueWith(new Continuation<ParseObject, Void>() {
					@Override
					public Void then(Task<ParseObject> task) throws Exception {
						// continueWith runs on failure too; a faulted fetch returns here and
						// leaves the form as it was.
						if (task.isFaulted()) {
							// TODO　例外処理
							return null;
						}
						ParseObject coupon = task.getResult();

						// clear must come before setCoupon because clear resets coupon to null,
						// and applyCouponToFields appends to the pictures list that clear empties.
						postCouponAdapter.clear(true);
						postCouponAdapter.setCoupon(coupon);
						postCouponAdapter.applyCouponToFields();
						postCouponAdapter.notifyDataSetChanged();

						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
		}
	}
	/**
	 * Prefills the dialog with the current title (position 1) or body (position 3). OK writes the
	 * text back and redraws; cancel changes nothing.
	 */
	private void inputAlert(final int position) {
		final EditText edit = new EditText(this.getContext());
		edit.setMinLines(1);
		edit.setMaxLines(5);
		if (position == 1) {
			edit.setText(postCouponAdapter.getTitle());
		}
		if (position == 3) {
			edit.setText(postCouponAdapter.getBody());
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
		alert.setMessage("入力してください" )
				.setView(edit)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (position == 1) {
							postCouponAdapter.setTitle(edit.getText().toString());
							postCouponAdapter.notifyDataSetChanged();
						}
						if (position == 3) {
							postCouponAdapter.setBody(edit.getText().toString());
							postCouponAdapter.notifyDataSetChanged();
						}
					}
				})
				.setNegativeButton("キャンセル",null);
		alert.show();
	}
	private void onInputViewClicked(int position) {
		this.inputAlert(position);
	}

	private void onOfficeSelectionClicked() {
		// With no offices loaded, the selector is not opened.
		List<ParseObject> offices = postCouponAdapter.getOffices();
		if (offices.isEmpty()) {
			// TODO 例外処理
			return;
		}

		// The selector gets only object ids plus the class name, and the current office is
		// preselected under "selectedObjectId", the same key read back in onActivityResult.
		ArrayList<String> objectIdList = new ArrayList<>();
		for (ParseObject office : offices) {
			objectIdList.add(office.getObjectId());
		}

		// 既に登録されている場合は選択状態
		ParseObject selectedObject = postCouponAdapter.getOffice();

		Intent intent = new Intent(getActivity(), SelectOneActivity.class);
		intent.putExtra("className", "Office");
		intent.putStringArrayListExtra("objectIdList" , objectIdList);
		if (selectedObject != null) {
			intent.putExtra("selectedObjectId", selectedObject.getObjectId());
		}
		intent.putExtra("title" , "事業所を選択");
		startActivityForResult(intent, REQUESTCODE_OFFICE);

	}
	private void onPictureSelectionClicked() {

		// Current pictures are handed to the photo activity through the application only when
		// there are some. The activity is started either way.
		List<ImageCache> imageCacheList = postCouponAdapter.getPictures();
		if (imageCacheList != null && !imageCacheList.isEmpty()) {
			List<ImageCache> returnImageCache = new ArrayList<>();
			for (ImageCache elem : imageCacheList) {
				returnImageCache.add(elem);
			}
			ParseApplication application = (ParseApplication) getActivity().getApplication();
			application.setImageCacheList(returnImageCache);
		}
		Intent intent = new Intent(getActivity(), PhotoStageActivity.class);
		startActivityForResult(intent, REQUESTCODE_PICTURE);
	}

	/**
	 * Lists coupons whose office belongs to the adapter's trader, carry one of the trader post
	 * coupon category codes, are not deleted and are validated. Their ids go to the selector, and
	 * the choice returns as REQUESTCODE_PAST.
	 */
	public void editClicked() {
		ParseQuery<ParseObject> couponQuery = new ParseQuery<>("Coupon");

		ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
		officeQuery.whereEqualTo("trader", postCouponAdapter.getTrader());

		couponQuery.whereMatchesQuery("office", officeQuery);

		ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
		categoryQuery.whereContainedIn("code", Utility.traderPostCouponCodes);
		couponQuery.whereMatchesQuery("categories", categoryQuery);
		couponQuery.whereEqualTo("deleted", false);
		couponQuery.whereEqualTo("validation", true);

		couponQuery.findInBackground()
				.onSuccess(new Continuation<List<ParseObject>, Void>() {
					@Override
					public Void then(Task<List<ParseObject>> task) throws Exception {
						// The list may arrive after the user has left the screen.
						if (!isAdded()) {
							return null;
						}
						// An empty result still opens the selector, with an empty id list.
						List<ParseObject> objectList = task.getResult();
						ArrayList<String> objectIdList  = new ArrayList<String>();
						for (ParseObject parseObject : objectList) {
							objectIdList.add(parseObject.getObjectId());
						}

						Intent intent = new Intent(getActivity(), SelectOneActivity.class);
						intent.putExtra("className", "Coupon");
						intent.putStringArrayListExtra("objectIdList" , objectIdList);
						// 既に登録されている場合は選択状態
						ParseObject selectedObject = postCouponAdapter.getCoupon();
						if (selectedObject != null) {
							intent.putExtra("selectedObjectId", selectedObject.getObjectId());
						}
						intent.putExtra("title" , "クーポン編集");
						// Starting an activity from a fragment that is no longer added would
						// throw, which the isAdded check above prevents.
						startActivityForResult(intent, REQUESTCODE_PAST);

						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Stores the connectivity result in the field as well as returning it, and shows a long toast
	 * when offline.
	 */
	private boolean isConnected() {
		// 通信状況をチェック
		isConnected = Utility.isConnected(getActivity());
		if (!isConnected) {
			Toast.makeText(getActivity(), "ネットワークへ接続できません 通信状況を確認してください" , Toast.LENGTH_LONG).show();
		}
		return this.isConnected;
	}

	/**
	 * Holds the coupon form state and renders it as nine rows. Its label, validation, save and
	 * delete logic is driven by the fragment's callbacks and by its own button row.
	 */
	private static class TraderPostCouponRecyclerAdapter extends TraderPostBaseRecyclerAdapter {

		/**
		 * View types returned by getItemViewType and switched on in onCreateViewHolder.
		 */
		private static final int HEADER = 0;
		private static final int ITEM = 1;
		private static final int INPUTITEM = 2;
		private static final int BUTTONITEM = 3;
		private static final int EMPTY = 4;
		private static final int OFFLINE = 5;

		/**
		 * Lets the anonymous button listeners in onBindViewHolder reach this adapter.
		 */
		private TraderPostCouponRecyclerAdapter postCouponAdapter = this;
		private ViewGroup parseParent;
		private Context context;

		/**
		 * Captured while binding rows 1, 3 and 5 so validation can color them; each stays null
		 * until its row has been bound.
		 */
		private TextView textViewTitle;
		private TextView textViewBody;
		private TextView textViewOffice;
		private boolean isConnected = true;

		/**
		 * Null means a new coupon: the button row shows "post". Non-null means editing: the row
		 * shows edit and delete, and saving updates this object.
		 */
		private ParseObject coupon = null;

		private List<ImageCache> pictures =  new ArrayList<>();
		private List<String> menus = new ArrayList<>();

		private String messageTitle = "";
		private String messageBody = "";
		private String messageOfficeName = "";
		/**
		 * Row 7 label, for example "3 ファイル"; left empty so the hint shows when there are no
		 * pictures.
		 */
		private String messagePictures = "";

		public ParseObject getCoupon() {
			return coupon;
		}

		public void setCoupon(ParseObject coupon) {
			this.coupon = coupon;
		}

		public String getTitle() {
			return messageTitle;
		}
		public void setTitle(String title) {
			this.messageTitle = title;
		}
		public String getBody() {
			return messageBody;
		}
		public void setBody(String body) {
			this.messageBody = body;
		}
		@Override
		public void setOffice(ParseObject office) {
			super.setOffice(office);

			this.updateOfficeString();
		}
		public void setPictures(List<ImageCache> pictures) {
			// Keeps the passed list itself, so clear() later empties that same list in place.
			this.pictures = pictures;

			this.updatePicturesString();
		}
		public List<ImageCache> getPictures() {
			return pictures;
		}

		public TraderPostCouponRecyclerAdapter (Context context, ViewGroup parent, boolean isConnected) {
			super(Utility.traderPostCouponCodes);

			this.context = context;
			this.parseParent = parent;
			this.isConnected = isConnected;

			// Nine entries, one per row, which sets getItemCount to 9. Labels at 0, 2, 4 and 6 are
			// header texts; the blank entries only fill positions.
			menus.addAll(Arrays.asList(
					"クーポン名", "",
					"内容", "",
					"事業所", "",
					"画像", "",
					""));

			// Derives the office label from the inherited office field, or an empty string when
			// there is none.
			this.update();
		}
		@Override
		public void update() {

			if (office != null ) {
				messageOfficeName = office.getString("name");

			} else {
				messageOfficeName = "";
			}
		}
		private void updateOfficeString () {
			messageOfficeName = office.getString("name");
		}
		private void updatePicturesString() {
			// Three pictures give "3 ファイル"; none gives an empty string.
			messagePictures = pictures.isEmpty() ? "" : pictures.size() + " ファイル";
		}

		@Override
		public boolean validation() {
			this.resetError();

			boolean isValid = true;

			if (messageTitle.isEmpty()) {
				if (textViewTitle != null) {
					setErrorColor(context, textViewTitle);
				}
				isValid = false;
			}
			if (messageBody.isEmpty()) {
				if (textViewBody != null) {
					setErrorColor(context, textViewBody);
				}
				isValid = false;
			}
			if (office == null) {
				if (textViewOffice != null) {
					setErrorColor(context, textViewOffice);
				}
				isValid = false;
			}
			return isValid;
		}
		private void resetError() {
			if (textViewTitle != null) {
				resetErrorColor(context,this.textViewTitle);
			}
			if (textViewBody != null) {
				resetErrorColor(context,this.textViewBody);
			}
			if (textViewOffice != null) {
				resetErrorColor(context,this.textViewOffice);
			}
		}

		public void postButtonClicked() {

			boolean isValid = validation();

			// On failure the rows are redrawn and nothing is saved.
			if (!isValid) {
				notifyDataSetChanged();
				return;
			}

			// Owner is the current user, Administrator role may read and write, everyone may read;
			// applied to the coupon and to each new Picture.
			final ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
			acl.setRoleReadAccess("Administrator", true);
			acl.setRoleWriteAccess("Administrator", true);
			acl.setPublicReadAccess(true);

			ParseObject couponSave;
			if (coupon == null) {
				couponSave = new ParseObject("Coupon");
			} else {
				couponSave = coupon;
			}

			couponSave.put("office", office);
			// An edited coupon keeps its own category list; a new one uses the inherited
			// categories.
			couponSave.put("categories", coupon != null ? coupon.getList("categories") : categories);
			couponSave.put("title", messageTitle);
			couponSave.put("body", messageBody);
			couponSave.put("deleted", false);
			couponSave.put("validation", true);

			// 画像
			List<ParseObject> picturesList = new ArrayList<>();
			List<String> savedFileNames = new ArrayList<>();
			// A stored Picture is reused when its name matches the current file and the file has
			// no unsaved changes; otherwise a new Picture is created. Example: editing a coupon
			// with a.jpg and b.jpg, keeping a.jpg and adding c.jpg, reuses a.jpg, creates c.jpg
			// and leaves b.jpg out of the pictures array.
			for (ImageCache imageCache : pictures) {

				ParseObject picture = null;
				// 編集前と比較して &&  変更されていない場合は新規作成しない
				for (ParseObject pictureBeforeEdit : picturesBeforeEdit) {
					if (pictureBeforeEdit.getString("name").equals(imageCache.file.getName()) && !imageCache.file.isDirty()) {
						picture = pictureBeforeEdit;
						break;
					}
				}
				// Names are collected in picture order for every picture, reused or new, and
				// passed to saveTarget.
				savedFileNames.add(imageCache.file.getName());
				if (picture != null) {
					picturesList.add(picture);
				} else {
					picture  = new ParseObject("Picture");
					picture.put("file", imageCache.file);
					picture.put("name", imageCache.file.getName());
					picture.setACL(acl);
					picturesList.add(picture);
				}
			}
			couponSave.put("pictures", picturesList);
			couponSave.setACL(acl);

			this.saveTarget(couponSave, savedFileNames);
		}

		/**
		 * Deletion only sets the deleted flag. After the save succeeds, the form is cleared and
		 * redrawn in new-coupon mode. coupon is non-null here because the delete button is wired
		 * only when a coupon is loaded.
		 */
		public void deleteButtonClicked() {
			coupon.put("deleted", true);
			coupon.saveInBackground().onSuccess(new Continuation<Void, Void>() {
				@Override
				public Void then(Task<Void> task) throws Exception {
					clear(false);
					update();
					notifyDataSetChanged();
					return null;
				}
			},Task.UI_THREAD_EXECUTOR);

		}

		@Override
		public void clear(boolean isReload) {
			coupon = null;
			messageTitle = "";
			messageBody = "";
			pictures.clear();

			super.clear(isReload);
		}
		/**
		 * Needs coupon set and fetched with the includes from onActivityResult. Pictures are
		 * appended, so clear must run first or entries would repeat.
		 */
		private void applyCouponToFields() {
			messageTitle = coupon.getString("title");
			messageBody = coupon.getString("body");

			office = coupon.getParseObject("office");
			// Marks the inherited offices flag as loaded, alongside taking the office from the
			// coupon.
			isLoadedOffices = true;
			this.update();

			List<ParseObject> picturesList = coupon.getList("pictures");
			if (!picturesList.isEmpty()) {
				for (ParseObject picture : picturesList) {
					ParseFile parseFile = picture.getParseFile("file");
					ImageCache imageCache = new ImageCache();
					imageCache.file = parseFile;
					this.pictures.add(imageCache);
					String name = picture.getString("name");
					// Names and Picture objects from before editing are kept so postButtonClicked
					// can reuse unchanged pictures instead of creating new ones.
					this.fileNamesBeforeEdit.add(name);
				}
			}
			picturesBeforeEdit = picturesList;

			this.updatePicturesString();
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			if (viewType == EMPTY) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_empty_item, parent, false);
				view.setTag("empty");
				return new EmptyViewHolder(view);
			}

			if (viewType == OFFLINE) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_offline_item, parent, false);
				view.setTag("offline");
				return new OfflineViewHolder(view);
			}

			if (viewType == HEADER) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_header_item, parent, false);
				view.setTag("header");
				return new HeaderViewHolder(view);
			}
			else if (viewType == INPUTITEM) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_input_item, parent, false);
				view.setTag("input");
				return new InputViewHolder(view);
			}
			else if (viewType == BUTTONITEM) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_button_post_item, parent, false);
				view.setTag("button");
				return new ButtonViewHolder(view);
			}
			else if (viewType == ITEM) {
				View view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.recycler_value_item, parent, false);
				view.setTag("valueitem");
				return new ItemViewHolder(view);
			}

			return null;
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			// When offline, nothing is bound; getItemCount then reports the single offline row.
			if (!isConnected) return;

			// The casts below rely on getItemViewType's mapping; changing a row's type in one
			// place without the other would throw a ClassCastException.
			if (position == 0 || position == 2 || position == 4 || position == 6) {
				HeaderViewHolder itemHolder = (HeaderViewHolder) holder;
				TextView textView = itemHolder.itemView.findViewById(R.id.item_text);
				textView.setText(menus.get(position));
			}

			if (position == 1 || position == 3) {
				InputViewHolder inputHolder = (InputViewHolder) holder;
				TextView textView = inputHolder.itemView.findViewById(R.id.text);
				if (position == 1) {
					// タイトル
					textView.setText(messageTitle);
					// Kept so validation can mark the field; rebinding replaces it with the latest
					// bound view.
					textViewTitle = textView;
				} else if (position == 3) {
					// 本文
					textView.setText(messageBody);
					textViewBody = textView;
				}
			}
			if (position == 5 || position == 7) {
				ItemViewHolder itemHolder = (ItemViewHolder) holder;
				TextView valueTextView = itemHolder.itemView.findViewById(R.id.value);
				if (position == 5) {
					valueTextView.setText(messageOfficeName);
					valueTextView.setHint("選択してください");
					textViewOffice = valueTextView;
				}
				else if (position == 7) {
					valueTextView.setText(messagePictures);
					valueTextView.setHint("選択してください");
				}
			}

			if (position == 8) {
				ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
				Button postButton = buttonViewHolder.itemView.findViewById(R.id.postButton);
				LinearLayout editLinearLayout = buttonViewHolder.itemView.findViewById(R.id.edit);

				// INVISIBLE hides the unused controls but keeps their space, so the row height
				// does not change between modes. Post and edit both call postButtonClicked, which
				// updates the coupon when one is loaded.
				if (coupon == null) {
					postButton.setVisibility(View.VISIBLE);
					editLinearLayout.setVisibility(View.INVISIBLE);
					postButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							postCouponAdapter.postButtonClicked();
						}
					});

				} else {
					postButton.setVisibility(View.INVISIBLE);
					editLinearLayout.setVisibility(View.VISIBLE);

					Button editButton = buttonViewHolder.itemView.findViewById(R.id.editButton);
					editButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							postCouponAdapter.postButtonClicked();
						}
					});
					Button deleteButton = buttonViewHolder.itemView.findViewById(R.id.deleteButton);
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							postCouponAdapter.deleteButtonClicked();
						}
					});
				}
			}
		}
		@Override
		public int getItemCount() {
			if (!isConnected) return 1;

			return menus.size();
		}

		@Override
		public int getItemViewType(int position) {

			if (!isConnected) return OFFLINE;
			if (position == 0) {
				return HEADER;
			}
			// 1 クーポン名
			if (position == 1) {
				return INPUTITEM;
			}
			if (position == 2) {
				return HEADER;
			}
			// 3 クーポン本文
			if (position == 3) {
				return INPUTITEM;
			}
			if (position == 4) {
				return HEADER;
			}
			// 5 事業所
			if (position == 6) {
				return HEADER;
			}
			// 7 画像
			if (position == 8) {
				return BUTTONITEM;
			}
			return ITEM;
		}

		/**
		 * Each holder only wraps its view; the public itemView field holds the same view that the
		 * base class stores.
		 */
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
		private static class HeaderViewHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public HeaderViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
			}
		}
		private static class ButtonViewHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public ButtonViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
			}
		}
		private static class InputViewHolder extends RecyclerView.ViewHolder {
			public View itemView;

			public InputViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
			}
		}
		private static class ItemViewHolder extends RecyclerView.ViewHolder {
			public View itemView;

			public ItemViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
			}

		}
	}
}
