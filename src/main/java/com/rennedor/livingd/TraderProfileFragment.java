/*
 * Shows and edits the signed-in user's Trader record from Parse as a single RecyclerView list:
 * name and description rows, the trader's offices, a headquarter choice and a photo count. The
 * nested adapter owns all loaded data. The fragment reloads that data on every resume, turns row
 * taps into input dialogs or child activities by position, and feeds results back into the adapter
 * from onActivityResult. Offices are added and edited in another activity and reappear through the
 * reload, while name, description, headquarter and photos stay local until the toolbar's 確定 item
 * calls saveTraderProfile. Row positions are derived from the office count in the click listener,
 * getItemViewType, onBindViewHolder and createOfficeMenu, and all four must agree.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// 事業者基本情報
public class TraderProfileFragment extends Fragment {
    /**
     * Request codes for the four child screens. Only the headquarter and picture codes are acted
     * on in onActivityResult; office add and edit results are picked up by the reload in onResume.
     */
    private static final int REQUESTCODE_ADD = 1030;
    private static final int REQUESTCODE_EDIT = 1031;
    private static final int REQUESTCODE_HEADQUARTER = 1032;
    private static final int REQUESTCODE_PICTURE = 1033;

    private Toolbar toolbar;

    // toolbar
    private MenuItem menuItem;

    // recyclerView
    private RecyclerView recyclerView;
    private TraderProfileRecyclerAdapter recyclerAdapter;
    private RecyclerView.ItemDecoration itemDecoration;

    /**
     * Last result of the connectivity check run before each row tap. It is kept apart from the
     * adapter's own isConnected flag.
     */
    private boolean isConnected = true;

    public TraderProfileFragment() {
		// Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment is asked for options and onCreateOptionsMenu can add the 確定 item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_trader_profile, container, false);

        // recyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Dividerをつける
        if (null != itemDecoration) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        // A new adapter is built with each view, so its data starts empty until onResume calls
        // update. The true flag starts it in the online layout.
        recyclerAdapter = new TraderProfileRecyclerAdapter(getActivity(), recyclerView, true);
        recyclerView.setAdapter(recyclerAdapter);

        // With no cache of off-screen views, rows scrolled back into sight pass through
        // onBindViewHolder again, where the adapter re-captures its name and description
        // TextViews.
        recyclerView.setItemViewCacheSize(0);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // 接続していないときはタップできないように
                        if (!isConnected()) {
                            return;
                        }

                        // Only rows whose view tag marks them as tappable go on; header, offline
                        // and empty rows are ignored. The tag is compared with equals on the tag
                        // object, so every row view must carry a tag.
                        if (!view.getTag().equals("inputItem") && !view.getTag().equals("selectionItem") &&
                                !view.getTag().equals("photoSelectionItem")) {
                            return;
                        }

                        // The offices plus 10 fixed rows. With 2 offices it is 12, with offices at
                        // 5 and 6, "add" at 7, headquarter at 9 and photos at 11.
                        int rowCount = recyclerAdapter.getItemCount();

                        // These checks mirror getItemViewType: rows 1 and 3 are fixed and the rest
                        // are counted back from the end. Any selection row not matched here is an
                        // office, e.g. position 6 with 2 offices maps to offices.get(1) through
                        // getItem.
                        if (position == 1 || position == 3) {
                            // アラートで値を入力させる
                            inputAlert(position);

                        } else if (position == rowCount -1) {
                            // 写真選択
                            selectPhoto();

                        } else if (position == rowCount -3) {
                            // 代表事業所選択
                            selectHeadquarter();

                        } else if (position == rowCount -5) {
                            // 事業所追加
                            addOffice();

                        } else {
                            // 事業所選択
                            editOffice(recyclerAdapter.getItem(position));
                        }

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                })
        );

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id is Menu.NONE and order is 100; onOptionsItemSelected never checks the id.
        menuItem = menu.add(Menu.NONE, Menu.NONE, 100, "確定");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item delivered to this fragment starts a save. The adapter validates first and
        // returns without saving when a field is missing.
        recyclerAdapter.saveTraderProfile();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on first display and after each return from a child screen. Once the trader is
        // loaded, only the offices are refetched, which is how an added or edited office shows up.
        recyclerAdapter.update();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for REQUESTCODE_ADD and REQUESTCODE_EDIT are not handled here; onResume
        // refreshes the office list instead.
        if (requestCode == REQUESTCODE_HEADQUARTER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("selectedObjectId")) {
                    String objectId = data.getStringExtra("selectedObjectId");
                    // An empty or missing id leaves the current headquarter unchanged.
                    if (objectId != null && !objectId.equals("")) {
                        changeHeadquarter(objectId);
                    }
                }

            }
        } else if (requestCode == REQUESTCODE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // システムから渡されたApplicationからイメージを取得
                ParseApplication parseApplication = (ParseApplication)getActivity().getApplication();
                // PhotoStageActivityが変更されていたらそのリストでadapterの写真を変更
                List<ImageCache> imageCaches = parseApplication.getImageCacheList();
                // A missing list counts as no pictures, so the adapter ends with an empty list and
                // the photo row shows its prompt.
                if (null == imageCaches) {
                    imageCaches = new ArrayList<ImageCache>();
                }

                // applicationのリストをクリアする前にコピー
                List<ImageCache> copiedCaches = new ArrayList<ImageCache>();
                for (ImageCache imageCache : imageCaches) {
                    copiedCaches.add(imageCache);
                }

                // Clearing after the copy leaves the application's shared list empty for the next
                // photo session, while the adapter keeps a list object of its own.
                parseApplication.clearImageCacheList();

                recyclerAdapter.setPictures(copiedCaches);
            }
        }
    }

    private boolean isConnected() {
        // Refreshes the flag on every call and shows a long toast each time the device is offline.
        isConnected = Utility.isConnected(getActivity());
        if (!isConnected) {
            Toast.makeText(getActivity(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    // 事業者名、案内文入力

    // アラートで名称、案内文を入力
    private void inputAlert(final int position) {
        // The EditText is built in code and grows from one to five lines. Rows 1 and 3 prefill it
        // with the current name or description, so editing starts from the shown value.
        final EditText edit = new EditText(getContext());
        edit.setMinLines(1);
        edit.setMaxLines(5);

        if (position == 1) {
            // 名称テキスト
            edit.setText(recyclerAdapter.getTraderName());
        }

        if (position == 3) {
            // 事前にテキスト入れる
            edit.setText(recyclerAdapter.getTraderDescription());
        }

        new AlertDialog.Builder(getContext())
                .setMessage("入力してください")
                .setView(edit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the adapter's fields change here; nothing reaches the server until
                        // saveTraderProfile runs from the 確定 item. notifyDataSetChanged redraws
                        // the row with the new text, and cancelling discards the input.
                        if (position == 1) {
                            recyclerAdapter.setTraderName(edit.getText().toString());
                            recyclerAdapter.notifyDataSetChanged();
                        }
                        if (position == 3) {
                            recyclerAdapter.setTraderDescription(edit.getText().toString());
                            recyclerAdapter.notifyDataSetChanged();
                        }

                    }

                })
                .setNegativeButton("キャンセル", null)
                .show();
    }


    // 事業所

    private void addOffice() {
        // The trader arrives asynchronously; before that there is nothing to add an office to.
        if (recyclerAdapter.getTrader() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), TraderOfficeActivity.class);
        // The child screen receives only the trader's object id, as the key for the new office.
        intent.putExtra("traderObjectId", recyclerAdapter.getTrader().getObjectId());
        startActivityForResult(intent, REQUESTCODE_ADD);
    }

    private void editOffice(ParseObject office) {

        if (office != null) {
            Intent intent = new Intent(getActivity(), TraderOfficeActivity.class);
            // The trader id comes from the office's trader pointer, and only its object id is
            // read.
            intent.putExtra("traderObjectId", office.getParseObject("trader").getObjectId());
            intent.putExtra("officeObjectId", office.getObjectId());

            String headquarterObjectId = recyclerAdapter.getHeadquarterObjectId();
            // getHeadquarterObjectId returns an empty string when no headquarter is set, so in
            // that case no office is flagged as head.
            boolean isHead = office.getObjectId().equals(headquarterObjectId);

            intent.putExtra("isHeadquarter", isHead);
            startActivityForResult(intent, REQUESTCODE_EDIT);
        }
    }


    // 代表事業者

    private void selectHeadquarter() {
        // Only object ids travel in the Intent, together with the class name "Office" and a title.
        // offices is never null here in practice, because it starts as an empty list and is
        // replaced only by query results.
        List<ParseObject> offices = recyclerAdapter.getOffices();

        if (offices != null) {
            ArrayList<String> objectIdList = new ArrayList<String>();
            // officeオブジェクトのobjectIdのリストのみをセットする
            for (ParseObject parseObject : offices) {
                objectIdList.add(parseObject.getObjectId());
            }

            Intent intent = new Intent(getActivity(), SelectOneActivity.class);
            intent.putExtra("className", "Office");
            intent.putStringArrayListExtra("objectIdList", objectIdList);

            String headquarterObjectId = recyclerAdapter.getHeadquarterObjectId();
            // The current headquarter is preselected only when one is set, because
            // getHeadquarterObjectId yields an empty string otherwise.
            if (headquarterObjectId != null && !headquarterObjectId.equals("")) {
                intent.putExtra("selectedObjectId", headquarterObjectId);
            }
            intent.putExtra("title", "代表事業所を選択");
            startActivityForResult(intent, REQUESTCODE_HEADQUARTER);
        }
    }

    private void selectPhoto() {
        // 現在のpictureのcacheをリストにしてapplicationへセットする
        List<ImageCache> imageCaches = recyclerAdapter.getPictures();
        // Pictures go to the photo screen through the application object, not the Intent. A copy
        // is handed over so the adapter's own list is not the one given out; with no pictures,
        // nothing is set before the screen opens.
        if (imageCaches != null && !imageCaches.isEmpty()) {
            List<ImageCache> copiedCaches = new ArrayList<ImageCache>();

            for (ImageCache imageCache : imageCaches) {
                copiedCaches.add(imageCache);
            }
            ParseApplication parseApplication = (ParseApplication) getActivity().getApplication();
            parseApplication.setImageCacheList(copiedCaches);
        }

        // PhotoStageActivityの呼び出し
        Intent intent = new Intent(getActivity(), PhotoStageActivity.class);
        startActivityForResult(intent, REQUESTCODE_PICTURE);
    }

    /**
     * Matches the returned id against the loaded offices; an id not among them leaves the
     * headquarter as it was. setHeadquarter then refreshes the list so the headquarter row shows
     * the new name.
     */
    private void changeHeadquarter(String objectId) {
        List<ParseObject> offices = recyclerAdapter.getOffices();
        if (offices != null && !offices.isEmpty()) {
            for (ParseObject office : offices) {
                if (office.getObjectId().equals(objectId)) {
                    recyclerAdapter.setHeadquarter(office);
                    return;
                }
            }
        }
    }

	/**
	 * Holds the trader, its offices, headquarter and pictures, and maps them onto rows. The rows
	 * are the ten fixed entries of createMenu with office names inserted after the 事業所 header, so
	 * every position past 4 shifts with the office count.
	 */
	private static class TraderProfileRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private TraderProfileRecyclerAdapter traderProfileAdapter = this;
		private Context context;
		private ViewGroup parseParent;

        /**
         * Starts from the constructor argument and is set back to true by update. When false, the
         * list shows one OFFLINE row and binding does nothing.
         */
        private boolean isConnected = true;

		private static final int HEADER = 0;
		private static final int INPUTITEM = 1;
		private static final int SELECTIONITEM = 2;
        private static final int PHOTOSELECTIONITEM = 3;
        private static final int EMPTY = 4;
        private static final int OFFLINE = 5;
		/**
		 * Count of fixed rows. It must equal the number of entries createMenu adds, because both
		 * the item count and the row positions are the office count plus this value.
		 */
		private static final int STATIC_MENU_ITEMS = 10;

		// 表示するデータ
		private ParseObject trader = null;
        /**
         * Pictures as shown and edited. setPictures replaces this list after the photo screen, and
         * saving compares it against picturesBeforeEdit.
         */
        private List<ImageCache> traderPictures = new ArrayList<ImageCache>();

        private List<ParseObject> offices = new ArrayList<ParseObject>();
        private ParseObject headquarter = null;

        /**
         * Values shown in rows 1 and 3; they are written into the trader only on save.
         */
        private String traderName = "";
        private String traderDescription = "";

        // errorを表示させるためtextViewを保持しておく
        private TextView textViewName = null;
        private TextView textViewDescription = null;
        /**
         * Captured in onBindViewHolder and used by validation. validation and resetError call
         * setError on all three, so those rows must have been bound before a save.
         */
        private TextView textViewAddOffice = null;

		// dbに保存しないformのデータ
		private String name = "";
		private String description = "";

        /**
         * Snapshot of the pictures loaded from the server, then of those last saved. Saving
         * compares against it to reuse Picture objects and to pick names to delete.
         */
        private List<String> fileNamesBeforeEdit = new ArrayList<String>();
        private List<ParseObject> picturesBeforeEdit = new ArrayList<ParseObject>();

		/**
		 * Row texts in row order. Header labels, office names and the add-office label are read
		 * from here; the input, headquarter and photo rows take their text from fields.
		 */
		private List<String> menus = new ArrayList<String>();

        public TraderProfileRecyclerAdapter(Context context, ViewGroup parent, boolean isConnected) {
            this.context = context;
            this.parseParent = parent;
            this.isConnected = isConnected;

            // メニューの作成
            createMenu();
        }

        public ParseObject getTrader () {
            return trader;
        }

        public List<ParseObject> getOffices () {
            return offices;
        }

        public String getTraderName() {
            return traderName;
        }

        public void setTraderName(String traderName) {
            this.traderName = traderName;
        }

        public String getTraderDescription() {
            return traderDescription;
        }

        public void setTraderDescription(String traderDescription) {
            this.traderDescription = traderDescription;
        }

        /**
         * Returns an empty string rather than null when no headquarter is set, so callers can
         * compare with equals directly.
         */
        public String getHeadquarterObjectId() {
            String headquarterObjectId = "";
            if (headquarter != null) {
                headquarterObjectId = headquarter.getObjectId();
            }
            return headquarterObjectId;
        }

        /**
         * Changes the headquarter locally only; it is written to the trader on the next save.
         */
        public void setHeadquarter(ParseObject headquarter) {
            this.headquarter = headquarter;
            traderProfileAdapter.notifyDataSetChanged();
        }

        public List<ImageCache> getPictures() {
            return traderPictures;
        }

        public void setPictures(List<ImageCache> pictures) {
            // Stores the given list as is; the fragment passes in its own copy.
            this.traderPictures = pictures;
            traderProfileAdapter.notifyDataSetChanged();
        }

		private void loadObject() {
			// traderが未取得なら取得してから事業所を取得、取得済みなら事業所のみ再取得
			if (trader == null) {
				// First load: fetch the current user's trader with its pictures and headquarter
				// pointers filled in, copy it into fields, then query its offices. If any step
				// fails, the onSuccess steps after it are skipped and the list keeps only the
				// fixed rows.
				ParseQuery<ParseObject> query = new ParseQuery("Trader");
				query.whereEqualTo("user", ParseUser.getCurrentUser());
                query.include("pictures");
                query.include("headquarter");
				query.getFirstInBackground()
							.onSuccessTask(new Continuation<ParseObject, Task<Void>>() {
								@Override
								public Task<Void> then (Task<ParseObject> findTask) throws Exception {
									return getTraderData(findTask.getResult());
								}
							})
                            .onSuccessTask(new Continuation<Void, Task<List<ParseObject>>>() {
                                @Override
                                public Task<List<ParseObject>> then(Task<Void> getTraderTask) throws Exception {
                                    return getOfficeData();
                                }
                            })
                            .onSuccess(new Continuation<List<ParseObject>, Void>() {
                                @Override
                                public Void then(Task<List<ParseObject>> findTask) throws Exception {
                                    // This last step runs on the UI thread because it replaces
                                    // offices and notifies the adapter.
                                    offices = findTask.getResult();
                                    createOfficeMenu();
                                    return null;
                                }
                            }, Task.UI_THREAD_EXECUTOR);
			}
            else {
                // The trader is already loaded, so name, description, headquarter and picture
                // edits held in fields are not overwritten; only offices come again from the
                // server.
                getOfficeData()
                        .onSuccess(new Continuation<List<ParseObject>, Void>() {
                            @Override
                            public Void then(Task<List<ParseObject>> findTask) throws Exception {
                                offices = findTask.getResult();
                                createOfficeMenu();
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
            }

		}

		private Task<Void> getTraderData(ParseObject foundTrader) {
			// Wraps synchronous field copying in an already completed task so it can sit in the
			// onSuccessTask chain. It is reached only while trader is null, so traderPictures and
			// fileNamesBeforeEdit are filled once per adapter.
			final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
			trader = foundTrader;
            headquarter = trader.getParseObject("headquarter");

            // 入力された事業者名や案内文をセット
            traderName = trader.getString("name") != null ? trader.getString("name") : "";
            traderDescription = trader.getString("description") != null ? trader.getString("description") : "";

            // 写真取得
            List<ParseObject> objects = trader.getList("pictures");
            if (objects != null) {
                // cacheにコピーする
                for (ParseObject object : objects) {
                    ParseFile parseFile = object.getParseFile("file");
                    String fileName = object.getString("name");
                    ImageCache cache = new ImageCache();
                    cache.file = parseFile;
                    traderPictures.add(cache);
                    fileNamesBeforeEdit.add(fileName);
                }
                // The server's list itself becomes the pool of Picture objects that saving may
                // reuse.
                picturesBeforeEdit = objects;
            }

			tcs.setResult(null);
			return tcs.getTask();
		}

		private Task<List<ParseObject>> getOfficeData() {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Office");
		    // Matches offices by pointer to the loaded trader, so trader must be set first; both
		    // paths in loadObject ensure that.
		    query.whereEqualTo("trader", trader);
            query.include("pictures");
            return query.findInBackground();
		}

        // メニューを作り直して事業所を追加
		private void createOfficeMenu() {
			// Starts again from the fixed rows so that reloading never duplicates office names.
			// With offices A and B the rows become header, name, header, description, 事業所, A, B,
			// add, header, headquarter, header, photos: 12 rows.
			createMenu();
			// Officeを「事業所」見出しの後ろに追加
			int index = 5;
			for (ParseObject office : offices) {

				menus.add(index, office.getString("name"));
				index++;
			}
			traderProfileAdapter.notifyDataSetChanged();
		}

        // traderProfile保存
		private void saveTraderProfile() {

            // Every check runs before this returns, so each missing field gets its error at once.
            if (!validation()) {
                return;
            }

			// ACLの作成 プライベートACL
			if (trader != null) {
				// The ACL gives the signed-in owner read and write access, the Administrator role
				// read and write access, and everyone read access. The same ACL is set on each new
				// Picture.
				ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
				acl.setRoleReadAccess("Administrator", true);
				acl.setRoleWriteAccess("Administrator", true);
				acl.setPublicReadAccess(true);

                // パラメータセット
                trader.put("name", traderName);
                trader.put("description", traderDescription);
                trader.put("headquarter", headquarter);

                trader.setACL(acl);

                final List<ParseObject> newPictures = new ArrayList<ParseObject>();
                final List<String> fileNames = new ArrayList<String>();

                // No pictures writes an empty list, as the old ones are deleted below.
                if (traderPictures != null) {
                    // traderPicturesより新しいpicturesを作成
                    for (ImageCache cache : traderPictures) {
                        ParseObject reusedPicture = null;
                        // An old Picture is reused when its name matches the cached file's name
                        // and the file has no unsaved changes; otherwise a new Picture wraps the
                        // file. For old pictures [a, b] and cached files [b, new c], b is reused
                        // and a Picture is created for c.
                        for (ParseObject parseObject : picturesBeforeEdit) {
                            // ファイル名が同じでcacheが再編集されていない
                            if (parseObject.getString("name").equals(cache.file.getName()) && !cache.file.isDirty()) {
                                // 名前リストに存在する
                                reusedPicture = parseObject;
                                break;
                            }
                        }
                        // A name is collected for every cached file, reused or new, in display
                        // order. This list decides what is deleted after the save.
                        fileNames.add(cache.file.getName());
                        if (reusedPicture != null) {
                            newPictures.add(reusedPicture);
                        } else {
                            // 新しいPictureを作成
                            ParseObject parseObject = new ParseObject("Picture");
                            parseObject.put("file", cache.file);
                            parseObject.put("name", cache.file.getName());
                            parseObject.setACL(acl);
                            newPictures.add(parseObject);
                        }
                    }
                    trader.put("pictures", newPictures);
                }

                // 保存後不要な写真を削除
                trader.saveInBackground()
                        .onSuccessTask(new Continuation<Void, Task<List<String>>>() {
                            @Override
                            public Task<List<String>> then(Task<Void> task) throws Exception {
                                // The delete list is computed against the previous snapshot before
                                // the snapshot is replaced; swapping these steps would compare the
                                // new names with themselves and find nothing to delete.
                                Task<List<String>> deleteFileNames = deletePicturesList(fileNames);
                                // The saved pictures are what the next save compares against.
                                fileNamesBeforeEdit = fileNames;
                                picturesBeforeEdit = newPictures;
                                return deleteFileNames;
                            }
                        })
                        // 削除対象がない場合はnullを返す
                        .onSuccessTask(new Continuation<List<String>, Task<List<ParseObject>>>() {
                            @Override
                            public Task<List<ParseObject>> then (Task<List<String>> task) throws Exception {
                                List<String> fileNames = task.getResult();
                                // A null task returned from a Bolts continuation completes with a
                                // null result, so no delete query runs when no name dropped out.
                                if (fileNames.isEmpty()) {
                                    return null;
                                } else {
                                    return findMissingFiles(task.getResult());
                                }
                            }
                        })
                        .onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
                            @Override
                            public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                                List<ParseObject> objects = task.getResult();
                                // null here means the previous step had nothing to delete, so the
                                // chain ends successfully.
                                if (objects == null) {
                                    return null;
                                }
                                return deleteMissingFiles(task.getResult());
                            }
                        })
                        // 画面上でのトースト表示
                        .continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                // continueWith runs on success and failure alike, so this is where
                                // a failed step of the chain, including the save itself, is
                                // reported.
                                if (task.isFaulted()) {
                                    Toast.makeText(context, "データの保存に失敗しました", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "データの保存が完了しました", Toast.LENGTH_SHORT).show();
                                }
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);

            }
		}

        // 削除ファイル名のリストを作成
        private Task<List<String>> deletePicturesList(List<String> newFileNames) {
            // Returns the old names absent from newFileNames, e.g. [a, b, c] before and [b, d]
            // after gives [a, c]. Each duplicate old name is listed separately.
            final TaskCompletionSource<List<String>> tcs = new TaskCompletionSource<>();

            List<String> deleteFileNames = new ArrayList<String>();
            for (String oldFileName : fileNamesBeforeEdit) {
                boolean remain = false;
                for (String fileName : newFileNames) {
                    if (fileName.equals(oldFileName)) {
                        remain = true;
                        break;
                    }
                }
                if (!remain) {
                    deleteFileNames.add(oldFileName);
                }
            }

            tcs.setResult(deleteFileNames);
            return tcs.getTask();
        }

        // 削除ファイル名に対応したparseFileオブジェクト一覧を取得
        private Task<List<ParseObject>> findMissingFiles(List<String> deleteFileNames) {
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Picture");
            // Picture objects are matched by name alone across the whole class, so any Picture
            // carrying a dropped name is found.
            query.whereContainedIn("name", deleteFileNames);
            return query.findInBackground();
        }

        // parseFileオブジェクト一覧を元にファイルを削除
        private static Task<Void> deleteMissingFiles(List<ParseObject> parseObjects) {
            List<Task<Void>> tasks = new ArrayList<Task<Void>>();

            // An empty result becomes a failed task, so when no Picture carries a dropped name the
            // chain ends faulted and the failure toast is shown. Otherwise all deletes run in
            // parallel, and whenAll fails if any one of them fails.
            if (!parseObjects.isEmpty()) {
                for (ParseObject parseObject : parseObjects) {
                    Task<Void> task = parseObject.deleteInBackground();
                    tasks.add(task);
                }
                return Task.whenAll(tasks);
            } else {
                final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
                tcs.setError(new Exception());
                return tcs.getTask();
            }

        }

        private boolean validation() {
            boolean result = true;
            // 前のエラーをクリア
            resetError();

            // 名称が設定されていない
            if (traderName.isEmpty()) {
                textViewName.setError("名称が入力されていません");
                result = false;
            }

            // 案内文が入力されていない
            if (traderDescription.isEmpty()) {
                result = false;
                textViewDescription.setError("紹介文が入力されていません");
            }

            // 事業所情報が入力されていない
            if (offices == null || offices.size() == 0) {
                result = false;
                textViewAddOffice.setError("事業所が登録されていません");
            }

            return result;
        }

        private void resetError() {
            // Clears errors left from the previous attempt; setError(null) removes the error mark
            // from the view.
            textViewName.setError(null);
            textViewDescription.setError(null);
            textViewAddOffice.setError(null);
        }

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Each view type gets its tag here. The fragment's click listener relies on inputItem,
            // selectionItem and photoSelectionItem and ignores the other tags.
            if (viewType == EMPTY) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_empty_item, viewGroup, false);
                view.setTag("empty");
                return new EmptyViewHolder(view);

            } else if (viewType == OFFLINE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_offline_item, viewGroup, false);
                view.setTag("offline");
                return new OfflineViewHolder(view);

            } else if (viewType == HEADER) {
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_header_item, viewGroup, false);
				view.setTag("headerItem");
				return new HeaderViewHolder(view);

			}
			else if (viewType == INPUTITEM) {
				// 事業者名 その他stringデータ入力用
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_input_item, viewGroup, false);
				view.setTag("inputItem");
				return new InputViewHolder(view);
            }
            else if (viewType == PHOTOSELECTIONITEM) {
                // Photo and selection rows share one layout; only the tag and holder class differ.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_value_item, viewGroup, false);
                view.setTag("photoSelectionItem");

                return new PhotoSelectionViewHolder(view);
            }
			else if (viewType == SELECTIONITEM) {
				// 代表事業所、事業所などの選択項目
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_value_item, viewGroup, false);
				view.setTag("selectionItem");

				return new SelectionViewHolder(view);

			}
			else {
				return null;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The offline row has no content to fill.
            if (!isConnected) {
                // 何もすることない
                return;
            }

            // Uses the same position rules as getItemViewType, so each cast below matches the
            // holder created for that row. With 1 office, menuSize is 11: headers at 0, 2, 4, 7
            // and 9, the office at 5, add at 6, headquarter at 8 and photos at 10.
            int menuSize = offices.size() + STATIC_MENU_ITEMS;
			String rowText = "";
			if (position == 0 || position == 2 || position == 4 || position == menuSize -4 || position == menuSize -2) {
				TextView headerText = ((HeaderViewHolder) viewHolder).itemView.findViewById(R.id.item_text);
				rowText = menus.get(position);
				headerText.setText(rowText);
			}
            // 事業者情報、プロファイル
			else if (position == 1 || position == 3) {
				// 事業者名とプロファール
				InputViewHolder iHolder = (InputViewHolder) viewHolder;
				if (position == 1) {
					rowText = traderName;
				}
				else {
					rowText = traderDescription;
				}
				TextView text = iHolder.itemView.findViewById(R.id.text);
				text.setText(rowText);
                // The name and description TextViews are re-captured on every bind, so validation
                // marks the row currently shown.
                if (position == 1) {
                    textViewName = text;
                }
                if (position == 3) {
                    textViewDescription = text;
                }

			}
            else if (position == menuSize -1) {
                // 写真選択
                PhotoSelectionViewHolder sHolder = (PhotoSelectionViewHolder) viewHolder;
                TextView value = sHolder.itemView.findViewById(R.id.value);

                // Shows a prompt when there are no pictures, otherwise the count, e.g. 3 pictures
                // show as "3 ファイル".
                if (traderPictures.isEmpty()) {
                    value.setText("設定してください");
                } else {
                    value.setText(String.valueOf(traderPictures.size()) + " ファイル");
                }

            }
            else if (position == menuSize -3) {
                // 代表事業所
				SelectionViewHolder sHolder = (SelectionViewHolder) viewHolder;
                TextView value = sHolder.itemView.findViewById(R.id.value);
                // With no headquarter, the value text is left as the layout or a reused view had
                // it.
                if (headquarter != null) {
                    value.setText(headquarter.getString("name"));
                }
			}
            else if (position == menuSize -5) {
                // 事業所追加
				SelectionViewHolder sHolder = (SelectionViewHolder) viewHolder;
                TextView value = sHolder.itemView.findViewById(R.id.value);

                rowText = menus.get(position);
                value.setText(rowText);

				// Captured on the first bind only, unlike the name and description TextViews.
				if (textViewAddOffice == null) {
					textViewAddOffice = value;
				}

			}
			else {
                // 事業所
				SelectionViewHolder sHolder = (SelectionViewHolder) viewHolder;
				TextView value = sHolder.itemView.findViewById(R.id.value);
				// Office rows take the names that createOfficeMenu inserted at positions 5 onward.
				rowText = menus.get(position);
				value.setText(rowText);
			}
		}

		@Override
		public int getItemCount() {
            if (!isConnected) {
                // offline一件のみを表示
                return 1;
            }
			// The office count plus the ten fixed rows, e.g. 3 offices give 13 rows.
			return offices.size() + STATIC_MENU_ITEMS;
		}

		@Override
		public int getItemViewType(int position) {
            if (!isConnected) {
                return OFFLINE;
            }

			int menuSize = offices.size() + STATIC_MENU_ITEMS;
			// The add-office row at menuSize - 5 and the headquarter row at menuSize - 3 fall
			// through to SELECTIONITEM along with the office rows.
			if (position == 0 || position == 2 || position == 4 || position == menuSize -4 || position == menuSize -2) {
				return HEADER;
			}
            else if (position == 1 || position == 3) {
				return INPUTITEM;
			}
            else if (position == menuSize -1) {
                // 写真選択
                return PHOTOSELECTIONITEM;
            }
            else {
                return SELECTIONITEM;
            }
		}

        public void update() {
            // Always resets to online before loading; the fragment checks connectivity separately
            // before handling taps.
            isConnected = true;
            loadObject();
        }

        public ParseObject getItem (int position) {
            if (offices != null && !offices.isEmpty()) {
                // Office rows start at position 5, after the name, description and 事業所 header
                // rows, so position 5 maps to the first office.
                return offices.get(position - 5);
            } else {
                return null;
            }
        }

        private void createMenu() {
            menus.clear();
            // Ten entries, matching STATIC_MENU_ITEMS: five header labels, the add-office label,
            // and empty strings for rows whose text comes from fields.
            menus.addAll(Arrays.asList("事業者名","","紹介文","","事業所","+ 事業所を追加","代表事業所","", "写真", ""));
        }

        /**
         * Each holder only stores its row view; binding looks up child views by id on every bind.
         */
        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public OfflineViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public EmptyViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        private static class PhotoSelectionViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public PhotoSelectionViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

		private static class SelectionViewHolder extends RecyclerView.ViewHolder {
			public View itemView;

			public SelectionViewHolder(View v) {
				super(v);
				itemView = v;
			}
		}


		private static class InputViewHolder extends RecyclerView.ViewHolder {
			public View itemView;


			public InputViewHolder(View v) {
				super(v);
				itemView = v;
			}
		}

		private static class HeaderViewHolder extends RecyclerView.ViewHolder {
			public View itemView;

			public HeaderViewHolder(View v) {
				super(v);
				itemView = v;
			}
		}
	}


}
