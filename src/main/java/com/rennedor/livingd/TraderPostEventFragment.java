/*
 * Builds a form screen for posting a new event, or editing an existing one, stored on a Parse
 * backend. The form is a RecyclerView with 17 fixed rows, and each row is identified by its
 * position. Tapping a row either opens a text-entry dialog or starts a picker activity for a
 * result, and onActivityResult writes each result into the adapter and re-binds the rows. The
 * nested adapter keeps all form state in plain fields, binds it into the rows, validates it, and
 * on the post button builds and saves the Event object, reusing unchanged Picture objects.
 * Choosing a past event from the options menu fetches it with its pictures, office and categories
 * and fills the form, which turns the bottom row into edit and delete buttons.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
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
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * イベント情報投稿画面Fragment
 */
public class TraderPostEventFragment extends Fragment {

    //業務日時選択画面RequestCode
    private static final int REQUESTCODE_BUSINESSDAYS = 1040;

    //住所選択画面RequestCode
    private static final int REQUESTCODE_ADDRESS = 1041;

    //事業所選択画面RequestCode
    private static final int REQUESTCODE_OFFICE = 1042;

    //営業エリア選択画面RequestCode
    private static final int REQUESTCODE_AREA = 1043;

    //画像選択画面RequestCode
    private static final int REQUESTCODE_PICTURE = 1044;

    //過去記事リクエストコード
    private static final int REQUESTCODE_PAST = 1045;

    /**
     * The single adapter that owns all form state; the row click handler, the text dialogs and the
     * result handling all read and write through it.
     */
    private TraderPostEventRecyclerAdapter postEventAdapter;
    private RecyclerView recyclerView;
    /**
     * Replaced with a new divider each time the view is created, then added to the RecyclerView.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * The past-event entry created in onCreateOptionsMenu.
     */
    private MenuItem menuItem;
    /**
     * Last connectivity result, refreshed by isConnected() before each row tap is handled.
     */
    private boolean isConnected = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment, so the
        // past-event entry would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trader_post_event, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // The row count is fixed by the adapter's label list, so content changes never alter the
        // RecyclerView's size.
        recyclerView.setHasFixedSize(true);

        //Layout Manager
        recyclerView.setLayoutManager(new LinearLayoutManager(
                getActivity()
        ));

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //セパレーター削除
        if(itemDecoration != null) {
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        //RecyclerViewのAdapter
        postEventAdapter = new TraderPostEventRecyclerAdapter(
                getActivity(),
                recyclerView,
                true
        );
        // The adapter is built with isConnected set to true, so its offline single-row mode is not
        // reached from this fragment.
        recyclerView.setAdapter(postEventAdapter);

        // With a cache size of 0, rows that scroll off go straight to the recycled pool and are
        // re-bound from the adapter's fields when they come back.
        recyclerView.setItemViewCacheSize(0);

        //クリックイベント
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                //接続状況チェック
                if(!isConnected()) {
                    // With no network a toast has already been shown, and the tap is ignored.
                    return;
                }
                // Only rows inflated as input, valueinput or valuedetail carry these tags (set in
                // onCreateViewHolder), so header, switch, button and notice rows are not handled
                // here. Positions 2, 4, 6, 9 and 15 open the text dialog, and 8, 11, 12, 13 and 14
                // each start a picker activity.
                if(v.getTag().equals("input") || v.getTag().equals("valueinput") || v.getTag().equals("valuedetail")) {
                    if(pos == 2) {
                        onInputViewClicked(pos);
                    }
                    if(pos == 4) {
                        onInputViewClicked(pos);
                    }
                    if(pos == 6) {
                        onInputViewClicked(pos);
                    }
                    if(pos == 8) {
                        onBusinessDaysInputClicked();
                    }
                    if(pos == 9) {
                        onInputViewClicked(pos);
                    }
                    if(pos == 11) {
                        onAddressInputClicked();
                    }
                    if(pos == 12) {
                        onOfficeSelectionClicked();
                    }
                    if(pos == 13) {
                        onAreaSelectionClicked();
                    }
                    if(pos == 14) {
                        onPictureSelectionClicked();
                    }
                    if(pos == 15) {
                        onInputViewClicked(pos);
                    }
                }
            }

            // Long presses are ignored.
            @Override
            public void onItemLongClick(View v, int pos) {

            }
        }));

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Order 100 sorts it after lower-ordered items, and SHOW_AS_ACTION_ALWAYS keeps it on the
        // action bar instead of the overflow menu.
        menuItem = menu.add(Menu.NONE, Menu.NONE, 100, "過去記事");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item starts the past-event query, since this is the only item the fragment
        // adds. The query runs in the background and opens the picker when it returns.
        editClicked();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each block checks its own request code together with RESULT_OK, so a cancelled picker
        // leaves the form unchanged.
        if(requestCode == REQUESTCODE_BUSINESSDAYS && resultCode == Activity.RESULT_OK) {
            //選択された業務日時を取得
            ArrayList<BusinessDay> businessDays = data.getParcelableArrayListExtra("businessDays");

            //Adapterにセット
            postEventAdapter.setBusinessDays(businessDays);
            // setBusinessDays has already refreshed the day-count text; this re-binds the rows so
            // the new text appears.
            postEventAdapter.notifyDataSetChanged();
        }

        if(requestCode == REQUESTCODE_ADDRESS && resultCode == Activity.RESULT_OK) {
            //選択された住所を取得
            String address = data.getStringExtra("address");
            // A latitude and longitude pair that the adapter stores as given; postButtonClicked
            // reads index 0 as latitude and index 1 as longitude.
            double[] coordinate = data.getDoubleArrayExtra("coordinate");

            //Adapterにセット
            postEventAdapter.setAddress(address);
            postEventAdapter.setCoordinate(coordinate);
            postEventAdapter.notifyDataSetChanged();
        }

        if(requestCode == REQUESTCODE_OFFICE && resultCode == Activity.RESULT_OK) {
            //選択されたobjectIdを取得
            String objectId = data.getStringExtra("selectedObjectId");

            //officeを取得する
            ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
            // Two chained background steps: fetch the chosen Office by id, then query its areas
            // relation. If the office fetch fails, neither step touches the adapter. If only the
            // area query fails, the new office is set but the previous areas remain.
            officeQuery.getInBackground(objectId).onSuccessTask(
                    new Continuation<ParseObject, Task<List<ParseObject>>>() {
                        @Override
                        public Task<List<ParseObject>> then(Task<ParseObject> task) throws Exception {
                            ParseObject office = task.getResult();
                            postEventAdapter.setOffice(office);
                            // Choosing an office replaces the area selection with every area
                            // related to that office.
                            ParseQuery<ParseObject> areaQuery = office.getRelation("areas").getQuery();
                            return areaQuery.findInBackground();
                        }
                    }
            ).onSuccessTask(
                    new Continuation<List<ParseObject>, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                            List<ParseObject> areas = task.getResult();
                            postEventAdapter.setOfficeAreas(areas);
                            postEventAdapter.notifyDataSetChanged();
                            // The last step runs on UI_THREAD_EXECUTOR, so the adapter is updated
                            // and notified on the main thread.
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR
            );
        }

        //営業エリア選択結果
        if(requestCode == REQUESTCODE_AREA && resultCode == Activity.RESULT_OK) {
            // Unlike the other results, this one checks that the intent and its extra exist before
            // reading them.
            if(data != null) {
                if(data.hasExtra("areas")) {
                    //管理番号
                    ArrayList<Integer> areaCodes = data.getIntegerArrayListExtra("areas");

                    //エリアを取得して保持
                    ParseQuery<ParseObject> areaQuery = new ParseQuery<>("Area");
                    // Maps the returned integer codes back to Area objects, sorted by code; a code
                    // with no matching Area is simply missing from the result.
                    areaQuery.whereContainedIn("code", areaCodes);
                    areaQuery.addAscendingOrder("code");
                    areaQuery.findInBackground().onSuccess(
                            new Continuation<List<ParseObject>, Void>() {
                                @Override
                                public Void then(Task<List<ParseObject>> task) throws Exception {
                                    List<ParseObject> areas = task.getResult();
                                    postEventAdapter.setOfficeAreas(areas);
                                    postEventAdapter.notifyDataSetChanged();
                                    return null;
                                }
                            }, Task.UI_THREAD_EXECUTOR
                    );
                }
            }
        }

        //画像選択結果
        if(requestCode == REQUESTCODE_PICTURE && resultCode == Activity.RESULT_OK) {
            // Pictures come back through a list held on the application object, not through the
            // result intent.
            ParseApplication application = (ParseApplication) getActivity().getApplication();
            List<ImageCache> results = application.getImageCacheList();
            // When no list was left, an empty list is used, which clears the adapter's pictures.
            if(results == null) {
                results = new ArrayList<>();
            }

            //Adapterに渡す
            List<ImageCache> adapterResults = new ArrayList<>();
            // The entries are copied into a new list before the shared list is cleared, so the
            // adapter ends up with its own list object.
            for(ImageCache cache : results) {
                adapterResults.add(cache);
            }
            application.clearImageCacheList();
            postEventAdapter.setPictures(adapterResults);

            postEventAdapter.notifyDataSetChanged();
        }

        if(requestCode == REQUESTCODE_PAST && resultCode == Activity.RESULT_OK) {
            //選択されたobjectIdを取得
            String objectId = data.getStringExtra("selectedObjectId");

            //関連したデータも取得
            ParseQuery<ParseObject> query = new ParseQuery<>("Event");
            // The includes fetch the pictures, the office with its trader, and the categories
            // together with the event, so applyEventToFields can read them straight off the
            // returned object.
            query.include("pictures");
            query.include("office.trader");
            query.include("categories");

            // continueWith runs on both success and failure; the fault check below returns early
            // and leaves the form as it was when the fetch fails.
            query.getInBackground(objectId).continueWith(
                    new Continuation<ParseObject, Void>() {
                        @Override
                        public Void then(Task<ParseObject> task) throws Exception {
                            //エラーの場合
                            if(task.isFaulted()) {
                                return null;
                            }

                            ParseObject event = task.getResult();

                            //内容をクリア
                            postEventAdapter.clear(true);

                            //セット
                            postEventAdapter.setEvent(event);

                            //イベントをAdapterに適用
                            postEventAdapter.applyEventToFields();

                            //フィールドを更新
                            postEventAdapter.notifyDataSetChanged();

                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR
            );
        }
    }

    //テキスト入力モーダル ダイアログ表示
    private void inputAlert(final int position) {
        // The dialog edits a copy of the current value; the adapter changes only when OK is
        // pressed.
        final EditText edit = new EditText(getContext());
        edit.setMinLines(1);
        // Five lines is the limit for the multi-line fields (summary, body); the single-line
        // fields lower it to 1 below.
        edit.setMaxLines(5);

        // The position decides both which adapter value pre-fills the box and which setter OK
        // calls, so each handled position must appear in both places.
        if(position == 2) {
            edit.setMaxLines(1);
            edit.setText(postEventAdapter.getTitle());
        }

        if(position == 4) {
            edit.setText(postEventAdapter.getSummary());
        }

        if(position == 6) {
            edit.setText(postEventAdapter.getBody());
        }

        if(position == 9) {
            edit.setMaxLines(1);
            edit.setText(postEventAdapter.getFee());
        }

        if(position == 15) {
            edit.setMaxLines(1);
            edit.setText(postEventAdapter.getStampCode());
        }

        // Cancel has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setMessage("入力してください")
                .setView(edit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(position == 2) {
                            postEventAdapter.setTitle(edit.getText().toString());
                        }

                        if(position == 4) {
                            postEventAdapter.setSummary(edit.getText().toString());
                        }

                        if(position == 6) {
                            postEventAdapter.setBody(edit.getText().toString());
                        }

                        if(position == 9) {
                            postEventAdapter.setFee(edit.getText().toString());
                        }

                        if(position == 15) {
                            postEventAdapter.setStampCode(edit.getText().toString());
                        }

                        // The setters do not notify by themselves, so the rows are re-bound here
                        // to show the new text.
                        postEventAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    //テキスト入力エリアクリック
    private void onInputViewClicked(final int position) {
        //タイトル入力
        if(position == 2) {
            // Each of the five text positions opens the same dialog; any other position does
            // nothing.
            inputAlert(position);
        }

        //概要入力
        if(position == 4) {
            inputAlert(position);
        }

        //内容入力
        if(position == 6) {
            inputAlert(position);
        }

        if(position == 9) {
            inputAlert(position);
        }

        if(position == 15) {
            inputAlert(position);
        }
    }

    //業務日時入力ボタンクリック
    private void onBusinessDaysInputClicked() {
        //Intentを作成
        Intent intent = new Intent(getActivity(), BusinessDaysActivity.class);

        //既に選択された業務日時を渡す
        ArrayList<BusinessDay> businessDays = (ArrayList<BusinessDay>) postEventAdapter.getBusinessDays();
        // The extra is left out when no days are set, so the picker starts empty. The cast works
        // because the adapter's list is an ArrayList, both as first built and when set from
        // getParcelableArrayListExtra.
        if(!businessDays.isEmpty()) {
            intent.putParcelableArrayListExtra("businessDays", businessDays);
        }

        //結果を待つ
        startActivityForResult(intent, REQUESTCODE_BUSINESSDAYS);
    }

    //住所入力ボタンクリック
    private void onAddressInputClicked() {
        //ActivityにIntent
        Intent intent = new Intent(getActivity(), GoogleMapsActivity.class);

        //すでに住所が設定されている場合は場所を渡して
        intent.putExtra("address", postEventAdapter.getAddress());
        // The address is always sent, as an empty string when unset, but the coordinate only when
        // one exists.
        double[] coordinate =  postEventAdapter.getCoordinate();
        if(coordinate != null) {
            intent.putExtra("coordinate", coordinate);
        }

        //結果を待つ
        startActivityForResult(intent, REQUESTCODE_ADDRESS);
    }

    //事業所選択クリック
    private void onOfficeSelectionClicked() {
        //ユーザーの事業所のリスト
        List<ParseObject> offices = postEventAdapter.getOffices();
        // If the base adapter holds no offices, the tap does nothing.
        if(offices.isEmpty()) {
            return;
        }

        //objectIdのリストにする
        ArrayList<String> objectIdList = new ArrayList<>();
        // The picker receives the class name and a list of object ids, and returns the chosen id
        // as selectedObjectId.
        for(ParseObject office : offices) {
            objectIdList.add(office.getObjectId());
        }

        //選択済みのが設定されている場合
        ParseObject office = postEventAdapter.getOffice();

        Intent intent = new Intent(getActivity(), SelectOneActivity.class);
        intent.putExtra("className", "Office");
        intent.putStringArrayListExtra("objectIdList", objectIdList);
        // Sending the current office's id lets the picker show it as already selected.
        if(office != null) {
            intent.putExtra("selectedObjectId", office.getObjectId());
        }
        intent.putExtra("title", "事業所を選択");

        //結果を待つ
        startActivityForResult(intent, REQUESTCODE_OFFICE);
    }

    //営業エリア選択ボタンクリック
    private void onAreaSelectionClicked() {
        //事業所が選択されていなかったらボタンを実行できない
        if(postEventAdapter.getOffice() == null) {
            // Areas belong to an office, so the tap is ignored until an office is chosen.
            return;
        }

        //すでに選択済みのがあれば取得する
        List<Integer> codes = new ArrayList<>();
        // The current selection is sent as integer codes so the picker can show those areas as
        // already selected.
        for(ParseObject area : postEventAdapter.getOfficeAreas()) {
            codes.add(area.getInt("code"));
        }

        Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
        // The cast selects the Serializable overload of putExtra for the ArrayList of codes.
        intent.putExtra("areas", (Serializable) codes);

        //結果を待つ
        startActivityForResult(intent, REQUESTCODE_AREA);
    }

    //画像選択ボタンクリック
    private void onPictureSelectionClicked() {
        //すでに選択済みの画像があれば上書きにする
        List<ImageCache> results = postEventAdapter.getPictures();
        // Existing pictures are passed to the picker through the application's shared list; when
        // there are none, the shared list is left untouched.
        if(results != null && !results.isEmpty()) {
            //PhotoStageActivityに渡す
            List<ImageCache> pass = new ArrayList<>();
            for(ImageCache cache : results) {
                pass.add(cache);
            }
            ParseApplication application = (ParseApplication) getActivity().getApplication();
            application.setImageCacheList(pass);
        }

        //画像選択アクティビティ実行
        Intent intent = new Intent(getActivity(), PhotoStageActivity.class);
        startActivityForResult(intent, REQUESTCODE_PICTURE);
    }

    /**
     * Queries the Event records this screen can edit and opens SelectOneActivity with their ids.
     * Matching events have an office belonging to the adapter's trader and categories that match a
     * category query limited to Utility.traderPostEventCodes. They must also be not deleted and
     * validated, and they are ordered by firstDay, earliest first. The picker's choice comes back
     * under REQUESTCODE_PAST.
     */
    public void editClicked() {
        //編集
        //リストを取得
        ParseQuery<ParseObject> query = new ParseQuery<>("Event");

        //事業所
        ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
        officeQuery.whereEqualTo("trader", postEventAdapter.getTrader());
        query.whereMatchesQuery("office", officeQuery);

        //カテゴリ
        ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
        categoryQuery.whereContainedIn("code", Utility.traderPostEventCodes);
        query.whereMatchesQuery("categories", categoryQuery);

        //削除されていない
        query.whereEqualTo("deleted", false);

        //検証済み
        query.whereEqualTo("validation", true);

        //開催日時でソート
        query.addAscendingOrder("firstDay");

        //取得
        query.findInBackground().onSuccess(
                new Continuation<List<ParseObject>, Void>() {
                    // If the query fails, onSuccess skips this block and no picker opens.
                    @Override
                    public Void then(Task<List<ParseObject>> task) throws Exception {
                        // The list may arrive after the user has left the screen.
                        if(!isAdded()) {
                            // Calling startActivityForResult on a fragment that is no longer
                            // attached throws an IllegalStateException; returning here avoids
                            // that.
                            return null;
                        }
                        List<ParseObject> results = task.getResult();

                        //objectIdを取得
                        ArrayList<String> objectIdList = new ArrayList<>();
                        for(ParseObject result : results) {
                            // An empty result still opens the picker, with an empty id list.
                            objectIdList.add(result.getObjectId());
                        }

                        Intent intent = new Intent(getActivity(), SelectOneActivity.class);
                        intent.putExtra("className", "Event");
                        intent.putStringArrayListExtra("objectIdList", objectIdList);

                        ParseObject event = postEventAdapter.getEvent();
                        // While an event is being edited, its id is sent so the picker marks it as
                        // selected.
                        if(event != null) {
                            intent.putExtra("selectedObjectId", event.getObjectId());
                        }

                        intent.putExtra("title", "イベント編集");

                        //結果を待つ
                        startActivityForResult(intent, REQUESTCODE_PAST);

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR
        );
    }

    //接続状況を返す
    private boolean isConnected() {
        // The result is stored in the field as well as returned.
        isConnected = Utility.isConnected(getActivity());
        if(!isConnected) {
            Toast.makeText(getActivity(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG)
                    .show();
        }

        return isConnected;
    }

    /**
     * トレーダー イベント情報投稿画面Adapter
     */
    private static class TraderPostEventRecyclerAdapter extends TraderPostBaseRecyclerAdapter {
        /**
         * View-type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private static final int HEADER = 0;
        private static final int ITEM = 1;
        private static final int INPUTITEM = 2;
        private static final int VALUEINPUTITEM = 3;
        private static final int VALUEDETAILITEM = 4;
        private static final int SWITCHITEM = 5;
        private static final int BUTTONITEM = 6;
        private static final int EMPTY = 7;
        private static final int OFFLINE = 8;

        /**
         * Used for error coloring in validation and for the offline toast from the switch row.
         */
        private Context context;
        private ViewGroup parseParent;
        /**
         * Self-reference the anonymous listeners below use to call back into this adapter.
         */
        private TraderPostEventRecyclerAdapter postEventAdapter = this;
        /**
         * When false, the adapter shows one offline row and binds nothing.
         */
        private boolean isConnected = true;

        //編集対象のイベント
        private ParseObject event;

        //業務日時
        private List<BusinessDay> businessDays;

        //位置
        private double[] coordinate;

        //画像
        private List<ImageCache> pictures;

        //メニューボタン
        private List<String> menus;

        //各メッセージ
        private String messageTitle;
        /**
         * Current form values, bound into rows and saved by postButtonClicked. An empty string
         * means unset, and validation relies on that.
         */
        private String messageSummary;
        private String messageBody;
        private String messageBusinessDays;
        private String messageFee;
        /**
         * Bound to the switch row and changed only by a user press on it.
         */
        private boolean reservationRequired;
        private String messageAddress;
        private String messageOfficeName;
        private String messageOfficeAreas;
        private String messageOfficeAreasHint;
        private String messagePictures;
        private String messageStampCode;

        //各入力欄のTextView
        private TextView textViewTitle;
        /**
         * TextViews captured while rows are bound, so validation can color the row of each missing
         * field. Each stays null until its row has been bound once.
         */
        private TextView textViewSummary;
        private TextView textViewBody;
        private TextView textViewBusinessDayInput;
        private TextView textViewBusinessDayValue;
        private TextView textViewFee;
        private TextView textViewAddressInput;
        private TextView textViewAddressValue;
        private TextView textViewOfficeDetail;
        private TextView textViewOfficeValue;
        private TextView textViewOfficeAreasDetail;
        private TextView textViewOfficeAreasValue;
        private TextView textViewStampCode;

        /**
         * Sets every form value to empty, fills the 17 row labels, then calls update() to derive
         * the office texts from the base-class state.
         */
        public TraderPostEventRecyclerAdapter(Context context, ViewGroup parent, boolean isConnected) {
            super(Utility.traderPostEventCodes);

            this.context = context;
            this.parseParent = parent;
            this.isConnected = isConnected;

            //編集対象のイベント
            event = null;

            //業務日時
            businessDays = new ArrayList<>();

            //位置
            coordinate = null;

            //画像
            pictures = new ArrayList<>();

            menus = new ArrayList<>();
            messageTitle = "";
            messageSummary = "";
            messageBody = "";
            messageBusinessDays = "";
            messageFee = "";
            messageAddress = "";
            messageOfficeName = "";
            messageOfficeAreas = "";
            messageOfficeAreasHint = "";
            messagePictures = "";
            messageStampCode = "";
            reservationRequired = false;
            // The index in this list is the row position. Label rows hold text, input rows hold an
            // empty string, and the last empty entry is position 16, the button row. getItemCount
            // returns this list's size, so a new row needs an entry here plus matching position
            // checks in the fragment, getItemViewType and onBindViewHolder.
            menus.addAll(
                    Arrays.asList(
                            "イベントの投稿は、開催日の1ヶ月前から可能です。\n開催日が過ぎると自動的に削除されます。",//0
                            "イベント名",//1
                            "",//2
                            "概要",//3
                            "",//4
                            "内容",//5
                            "",//6
                            "イベント情報",//7
                            "開催日時",//8
                            "会費",//9
                            "要予約",//10
                            "場所",//11
                            "事業所",//12
                            "営業エリア",//13
                            "画像",//14
                            "スタンプコード",//15
                            ""
                    )
            );

            // Runs last so that the office and area texts reflect whatever the base constructor
            // set up.
            update();
        }

        public ParseObject getEvent() {
            return event;
        }

        /**
         * Only stores the reference; applyEventToFields must be called afterwards to copy its
         * values into the form.
         */
        public void setEvent(ParseObject event) {
            this.event = event;
        }

        public List<BusinessDay> getBusinessDays() {
            return businessDays;
        }

        /**
         * Stores the given list itself, not a copy; clear() later empties that same list in place.
         */
        public void setBusinessDays(List<BusinessDay> days) {
            businessDays = days;

            //文字列更新
            updateBusinessDaysString();
        }

        public double[] getCoordinate() {
            return coordinate;
        }

        public void setCoordinate(double[] coord) {
            // Stored as given; validation treats null as "no location".
            coordinate = coord;
        }

        public String getAddress() {
            return messageAddress;
        }

        public void setAddress(String address) {
            messageAddress = address;
        }

        public String getTitle() {
            return messageTitle;
        }

        public void setTitle(String title) {
            messageTitle = title;
        }

        public String getSummary() {
            return messageSummary;
        }

        public void setSummary(String summary) {
            messageSummary = summary;
        }

        public String getBody() {
            return messageBody;
        }

        public void setBody(String body) {
            messageBody = body;
        }

        public String getFee() {
            return messageFee;
        }

        public void setFee(String fee) {
            messageFee = fee;
        }

        public String getStampCode() {
            return messageStampCode;
        }

        public void setStampCode(String code) {
            messageStampCode = code;
        }

        @Override
        public void setOffice(ParseObject office) {
            super.setOffice(office);

            updateOfficeString();
        }

        @Override
        public void setOfficeAreas(List<ParseObject> areas) {
            // Refreshes the area count text after the base class stores the areas.
            super.setOfficeAreas(areas);

            updateOfficeAreasString();
        }

        public void setPictures(List<ImageCache> images) {
            // Stored as given; clear() later empties this same list in place.
            pictures = images;

            updatePicturesString();
        }

        public List<ImageCache> getPictures() {
            return pictures;
        }

        /**
         * Derives the office texts from the base-class office and officeAreas. With no office, the
         * name is blank and the area hint asks for an office. With an office, the hint says no
         * areas are set, and it shows only while the area value is empty. For example, three areas
         * give "3 地域", and none give an empty value.
         */
        @Override
        public void update() {
            if(office != null) {
                messageOfficeName = office.getString("name");
                messageOfficeAreasHint = "地域が設定されていません";
            }else {
                messageOfficeName = "";
                messageOfficeAreasHint = "事業所を選択してください";
            }

            if(!officeAreas.isEmpty()) {
                messageOfficeAreas = officeAreas.size() + " 地域";
            }else {
                messageOfficeAreas = "";
            }
        }

        /**
         * Expects office to be non-null.
         */
        private void updateOfficeString() {
            messageOfficeName = office.getString("name");
        }

        private void updateOfficeAreasString() {
            // Unlike update(), an empty selection puts the "no areas set" text into the value
            // itself rather than the hint; five areas give "5 地域".
            messageOfficeAreas = officeAreas.isEmpty() ? "地域が設定されていません" : officeAreas.size() + " 地域";
        }

        private void updateBusinessDaysString() {
            // An empty list gives an empty string so the row's hint shows instead; two days give
            // "2 日間".
            messageBusinessDays = businessDays.isEmpty() ? "" : businessDays.size() + " 日間";
        }

        private void updatePicturesString() {
            // For example, four pictures give "4 ファイル", and none leave the value empty so the hint
            // shows.
            messagePictures = pictures.isEmpty() ? "" : pictures.size() + " ファイル";
        }

        //validation 投稿できるかどうかbooleanで返す
        @Override
        public boolean validation() {
            //errorをリセット
            resetError();

            // Every check runs even after a failure, so all missing fields are colored in one
            // pass. Fee, reservation and pictures are not checked. If a row's TextView has not
            // been bound yet, the check still fails but nothing is colored.
            boolean isSuccess = true;

            //タイトル
            if(messageTitle.isEmpty()) {
                // `&= false` always yields false, the same as assigning false.
                isSuccess &= false;
                if(textViewTitle != null) {
                    setErrorColor(context, textViewTitle);
                }
            }

            //概要
            if(messageSummary.isEmpty()) {
                isSuccess &= false;
                if(textViewSummary != null) {
                    setErrorColor(context, textViewSummary);
                }
            }

            //内容
            if(messageBody.isEmpty()) {
                isSuccess &= false;
                if(textViewBody != null) {
                    setErrorColor(context, textViewBody);
                }
            }

            //業務日時を選択しているか
            if(businessDays.isEmpty()) {
                isSuccess &= false;
                if(textViewBusinessDayInput != null) {
                    setErrorColor(context, textViewBusinessDayInput);
                }
            }

            //位置
            if(messageAddress.isEmpty() || coordinate == null) {
                // A missing address text and a missing coordinate each fail the check, and both
                // color the same address row.
                isSuccess &= false;
                if(coordinate == null) {
                    if(textViewAddressInput != null) {
                        setErrorColor(context, textViewAddressInput);
                    }
                }
                if(messageAddress.isEmpty()) {
                    if(textViewAddressInput != null) {
                        setErrorColor(context, textViewAddressInput);
                    }
                }
            }

            //事業所を選択しているか
            if(office == null) {
                isSuccess &= false;
                if(textViewOfficeDetail != null) {
                    setErrorColor(context, textViewOfficeDetail);
                }
            }

            //営業エリアを選択しているか
            if(officeAreas.isEmpty()) {
                isSuccess &= false;
                if(textViewOfficeAreasDetail != null) {
                    setErrorColor(context, textViewOfficeAreasDetail);
                }
            }

            //スタンプコード
            if(messageStampCode.isEmpty()) {
                isSuccess &= false;
                if(textViewStampCode != null) {
                    setErrorColor(context, textViewStampCode);
                }
            }

            return isSuccess;
        }

        /**
         * Removes earlier error coloring from every captured TextView before a new validation
         * pass.
         */
        private void resetError() {
            if(textViewTitle != null) {
                resetErrorColor(context, textViewTitle);
            }

            if(textViewSummary != null) {
                resetErrorColor(context, textViewSummary);
            }

            if(textViewBody != null) {
                resetErrorColor(context, textViewBody);
            }

            if(textViewBusinessDayInput != null) {
                resetErrorColor(context, textViewBusinessDayInput);
            }

            if(textViewAddressInput != null) {
                resetErrorColor(context, textViewAddressInput);
            }

            if(textViewOfficeDetail != null) {
                resetErrorColor(context, textViewOfficeDetail);
            }


            if(textViewOfficeAreasDetail != null) {
                resetErrorColor(context, textViewOfficeAreasDetail);
            }

            if(textViewStampCode != null) {
                resetErrorColor(context, textViewStampCode);
            }
        }

        //投稿ボタンクリック、新しく投稿する場合はeventがnull. 編集の場合はeventがnullではない.
        public void postButtonClicked() {
            // On failure the rows are re-bound and nothing is saved.
            if(!validation()) {
                //validationに通らない場合
                notifyDataSetChanged();
                return;
            }

            //ParseACL
            ParseACL eventACL = new ParseACL(ParseUser.getCurrentUser());
            eventACL.setRoleReadAccess("Administrator", true);
            eventACL.setRoleWriteAccess("Administrator", true);
            eventACL.setPublicReadAccess(true);

            //新規もしくは編集のフィールドセット
            ParseObject postEvent;
            // When editing, the fields are written into the loaded event object itself, so it
            // changes locally even before the save.
            if(event == null) {
                postEvent = new ParseObject("Event");
            }else {
                postEvent = event;
            }
            postEvent.put("title", messageTitle);
            postEvent.put("summary", messageSummary);
            postEvent.put("body", messageBody);

            //eventがセットされている場合は以前のカテゴリを使う
            List<?> eventCategories = null;
            // Editing keeps the event's stored categories, while a new post takes the base
            // adapter's categories.
            if(event != null) {
                eventCategories = event.getList("categories");
            }else {
                eventCategories = categories;
            }
            postEvent.put("categories", eventCategories);
            postEvent.put("address", messageAddress);
            // Index 0 is latitude and index 1 longitude; validation has already ruled out a null
            // coordinate.
            postEvent.put("location", new ParseGeoPoint(coordinate[0], coordinate[1]));
            postEvent.put("fee", messageFee);
            postEvent.put("reservationRequired", reservationRequired);
            postEvent.put("office", office);

            //開催日
            Calendar calendar = Calendar.getInstance();
            // firstDay starts two months ahead, and lastDay, after the -4 months step, two months
            // back. The loop then moves them to the earliest start and latest end among the
            // business days. Example: one day starting next week and ending the same evening makes
            // firstDay that start and lastDay that end, because the start is earlier than two
            // months ahead and the end is later than two months ago.
            calendar.add(Calendar.MONTH, 2);
            Date eventFirstDay = calendar.getTime();
            calendar.add(Calendar.MONTH, -4);
            Date eventLastDay = calendar.getTime();

            //業務日時をセット
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            JSONArray jsonArray = new JSONArray();
            for(BusinessDay businessDay : businessDays) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("start", simpleDateFormat.format(businessDay.getStart()));
                    jsonObject.put("end", simpleDateFormat.format(businessDay.getEnd()));
                }catch(JSONException e) {}

                jsonArray.put(jsonObject);

                //一番最初最後
                if(eventFirstDay.compareTo(businessDay.getStart()) > 0) {
                    eventFirstDay = businessDay.getStart();
                }
                if(eventLastDay.compareTo(businessDay.getEnd()) < 0) {
                    eventLastDay = businessDay.getEnd();
                }
            }

            postEvent.put("businessDay", jsonArray);
            postEvent.put("firstDay", eventFirstDay);
            postEvent.put("lastDay", eventLastDay);
            // A saved event is always marked not deleted and validated, which matches the filter
            // editClicked uses to list editable events.
            postEvent.put("deleted", false);
            postEvent.put("validation", true);
            postEvent.put("stampCode", messageStampCode);

            //画像ファイル
            List<ParseObject> picList = new ArrayList<>();
            List<String> fileNames = new ArrayList<>();
            // For each current picture, an existing Picture object from before the edit is reused
            // when its name matches and its file is not dirty. Otherwise a new Picture is created
            // with the file, its name and the event ACL. fileNames collects every current name in
            // list order.
            for(ImageCache cache : pictures) {
                ParseObject pic = null;

                //キャッシュから同じファイルがあるかどうか
                for(ParseObject pictureBeforeEdit : picturesBeforeEdit) {
                    if(pictureBeforeEdit.getString("name").equals(cache.file.getName())) {
                        //キャッシュと比較して変更がないか
                        boolean isChanged = cache.file.isDirty();
                        if(!isChanged) {
                            pic = pictureBeforeEdit;
                            break;
                        }
                    }
                }

                fileNames.add(cache.file.getName());
                if(pic != null) {
                    picList.add(pic);
                }else {
                    //新規
                    pic = new ParseObject("Picture");
                    pic.put("file", cache.file);
                    pic.put("name", cache.file.getName());
                    pic.setACL(eventACL);

                    picList.add(pic);
                }
            }
            // The event stores its Picture objects as a list, in the same order as the adapter's
            // pictures.
            postEvent.put("pictures", picList);

            postEvent.setACL(eventACL);

            //保存
            if(event != null) {
                //編集
                //不要となった関連を削除
                Utility.updateRelation(postEvent, officeAreas);

                //保存
                saveTarget(postEvent, fileNames);
            }else {
                //新規
                ParseRelation<ParseObject> relation = postEvent.getRelation("areas");
                // A new event starts with an empty areas relation, so every selected area is added
                // here; editing hands the areas to Utility.updateRelation instead.
                for (ParseObject area : officeAreas) {
                    relation.add(area);
                }

                // Both the new and edit branches finish through saveTarget with the collected file
                // names.
                saveTarget(postEvent, fileNames);
            }
        }

        //削除ボタンクリック
        public void deleteButtonClicked() {
            //削除フラグをtrueにしたPostEventを保存
            event.put("deleted", true);
            // Needs a loaded event; the delete button is bound only when event is non-null. The
            // record is kept but flagged deleted, which removes it from the list editClicked
            // shows. On success the form is cleared with isReloading set to false and the office
            // texts are recomputed.
            event.saveInBackground().onSuccess(
                    new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            //内容をクリア
                            postEventAdapter.clear(false);

                            //フィールドをアップデート
                            postEventAdapter.update();

                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR
            );
        }

        //入力内容をすべてクリア
        @Override
        public void clear(boolean isReloading) {
            // Lists are emptied in place rather than replaced, so a list passed in through
            // setBusinessDays or setPictures is emptied too. With event set to null, the next bind
            // shows the post button again instead of edit and delete.
            event = null;
            messageTitle = "";
            messageSummary = "";
            messageBody = "";
            businessDays.clear();
            messageFee = "";
            messageAddress = "";
            coordinate = null;
            pictures.clear();
            messageStampCode = "";

            //スーパークラスの内容もクリア
            super.clear(isReloading);
        }

        //イベントの内容をAdapterにセットして、フィールドに表示
        private void applyEventToFields() {
            //各文字列を更新
            messageTitle = event.getString("title");
            messageSummary = event.getString("summary");
            messageBody = event.getString("body");

            // The day list must be rebuilt before its count text is computed.
            restoreBusinessDays();
            updateBusinessDaysString();

            messageFee = event.getString("fee");
            reservationRequired = event.getBoolean("reservationRequired");

            messageAddress = event.getString("address");
            ParseGeoPoint geoPoint = event.getParseGeoPoint("location");
            // Converted back into the {latitude, longitude} array that postButtonClicked expects.
            coordinate = new double[]{geoPoint.getLatitude(), geoPoint.getLongitude()};

            office = event.getParseObject("office");
            isLoadedOffices = true;
            isLoadedOfficeAreas = true;

            restoreAreas(event);

            //オフィスフリー文字列を更新
            update();

            //画像の復元
            List<ParseObject> eventPictures = event.getList("pictures");
            // Each stored Picture becomes an ImageCache wrapping its file, and its name is
            // recorded. picturesBeforeEdit lets postButtonClicked reuse these same objects when
            // their files are unchanged.
            if(!eventPictures.isEmpty()) {
                for(ParseObject pictureObject : eventPictures) {
                    ParseFile file = pictureObject.getParseFile("file");
                    ImageCache cache = new ImageCache();
                    cache.file = file;
                    pictures.add(cache);
                    String fileNameBeforeEdit = pictureObject.getString("name");
                    fileNamesBeforeEdit.add(fileNameBeforeEdit);
                }
            }
            picturesBeforeEdit = eventPictures;
            updatePicturesString();

            messageStampCode = event.getString("stampCode");
        }

        private void restoreBusinessDays() {
            // Rebuilds the list in place from the event's businessDay JSON array, whose entries
            // hold start and end strings in the format postButtonClicked writes. An entry that
            // fails to parse is skipped, so the restored list can be shorter than the stored
            // array.
            businessDays.clear();

            //パースする日付のフォーマット
            JSONArray jsonArray = event.getJSONArray("businessDay");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Date start = simpleDateFormat.parse(jsonObject.getString("start"));
                    Date end = simpleDateFormat.parse(jsonObject.getString("end"));

                    BusinessDay day = new BusinessDay(start, end);
                    businessDays.add(day);
                } catch (Exception e) {}
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each view type gets its own layout and a string tag. The fragment's click listener
            // reads these tags, so only input, valueinput and valuedetail rows respond to taps.
            if (viewType == EMPTY) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_empty_item, viewGroup, false);
                v.setTag("empty");

                return new EmptyViewHolder(v);
            }

            if (viewType == OFFLINE) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_offline_item, viewGroup, false);
                v.setTag("offline");

                return new OfflineViewHolder(v);
            }

            if (viewType == HEADER) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_header_item, viewGroup, false);
                v.setTag("header");

                return new HeaderViewHolder(v);
            }

            if (viewType == INPUTITEM) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_input_item, viewGroup, false);
                v.setTag("input");

                return new InputViewHolder(v);
            }

            if (viewType == VALUEINPUTITEM) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_value_input_item, viewGroup, false);
                v.setTag("valueinput");

                return new ValueInputViewHolder(v);
            }

            if (viewType == VALUEDETAILITEM) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_value_detail_item, viewGroup, false);
                v.setTag("valuedetail");

                return new ValueDetailViewHolder(v);
            }

            if (viewType == SWITCHITEM) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_value_switch_item, viewGroup, false);
                v.setTag("switch");

                return new SwitchViewHolder(v);
            }

            if (viewType == BUTTONITEM) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_button_post_item, viewGroup, false);
                v.setTag("button");

                return new ButtonViewHolder(v);
            }

            if (viewType == ITEM) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.recycler_value_item, viewGroup, false);
                v.setTag("valueitem");

                return new ItemViewHolder(v);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            //接続状況のチェック
            if(!isConnected) {
                // In offline mode the single row stays as inflated.
                return;
            }

            //ヘッダー設定
            if(position == 0) {
                // Position 0 has view type ITEM, so the notice text is bound into the plain value
                // layout at a smaller size.
                ItemViewHolder holder = (ItemViewHolder) viewHolder;

                TextView textView = holder.itemView.findViewById(R.id.value);
                textView.setText(menus.get(position));
                textView.setTextSize(12);
            }

            //ヘッダー設定
            if(position == 1 || position == 3 || position == 5 || position == 7) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

                TextView textView = holder.itemView.findViewById(R.id.item_text);
                textView.setText(menus.get(position));
            }

            //TextViewがタップされたらそのタイプの入力モーダルを作成して入力してもらう
            if(position == 2 || position == 4 || position == 6) {
                InputViewHolder holder = (InputViewHolder) viewHolder;
                TextView textViewInput = holder.itemView.findViewById(R.id.text);

                if(position == 2) {
                    textViewInput.setText(messageTitle);
                    // Keeping the bound TextView lets validation color this row later; the same
                    // pattern follows for summary and body.
                    textViewTitle = textViewInput;
                }

                if(position == 4) {
                    textViewInput.setText(messageSummary);
                    textViewSummary = textViewInput;
                }

                if(position == 6) {
                    textViewInput.setText(messageBody);
                    textViewBody = textViewInput;
                }
            }

            //ValueDetail２つのTextViewがあるパターン
            if(position == 8 || position == 11 || position == 12 || position == 13 || position == 14) {
                // The label from menus goes in the value view and the current setting in the
                // detail view, whose hint shows while the text is empty.
                ValueDetailViewHolder holder = (ValueDetailViewHolder) viewHolder;

                TextView textViewValue = holder.itemView.findViewById(R.id.value);
                textViewValue.setText(menus.get(position));
                TextView textViewDetail = holder.itemView.findViewById(R.id.detail);

                switch(position) {
                    case 8: {
                        textViewDetail.setText(messageBusinessDays);
                        textViewDetail.setHint("設定してください");
                        textViewBusinessDayInput = textViewDetail;
                        textViewBusinessDayValue = textViewValue;
                        break;
                    }

                    case 11: {
                        textViewDetail.setText(messageAddress);
                        textViewDetail.setHint("入力してください");
                        textViewAddressInput = textViewDetail;
                        textViewAddressValue = textViewValue;
                        break;
                    }

                    case 12: {
                        textViewDetail.setText(messageOfficeName);
                        textViewDetail.setHint("選択してください");
                        textViewOfficeDetail = textViewDetail;
                        textViewOfficeValue = textViewValue;
                        break;
                    }

                    case 13: {
                        textViewDetail.setText(messageOfficeAreas);
                        // The area hint depends on the office state computed in update(), so it
                        // differs before and after an office is chosen.
                        textViewDetail.setHint(messageOfficeAreasHint);
                        textViewOfficeAreasDetail = textViewDetail;
                        textViewOfficeAreasValue = textViewValue;
                        break;
                    }

                    case 14: {
                        textViewDetail.setText(messagePictures);
                        textViewDetail.setHint("選択してください");
                        // No TextView is kept for pictures because validation does not check them.
                        break;
                    }
                }
            }

            //valueinput ２つのTextViewがあるパターン value,input
            if(position == 9 || position == 15) {
                ValueInputViewHolder holder = (ValueInputViewHolder) viewHolder;
                TextView textViewValue = holder.itemView.findViewById(R.id.value);
                textViewValue.setText(menus.get(position));

                TextView textViewInput = holder.itemView.findViewById(R.id.input);
                if(position == 9) {
                    textViewInput.setText(messageFee);
                    textViewFee = textViewInput;
                }

                if(position == 15) {
                    textViewInput.setText(messageStampCode);
                    // Stored so validation can color the stamp code row; the fee row is stored the
                    // same way but is never validated.
                    textViewStampCode = textViewInput;
                }
            }

            //要予約 switch
            if(position == 10) {
                SwitchViewHolder holder = (SwitchViewHolder) viewHolder;
                TextView textViewValue = holder.itemView.findViewById(R.id.value);
                textViewValue.setText(menus.get(position));

                //switchボタンセット
                Switch switchButton = holder.itemView.findViewById(R.id.switchButton);
                // setChecked runs before the new listener is attached, but a recycled switch may
                // still carry its previous listener. The isPressed check below keeps such
                // programmatic changes from touching the flag.
                switchButton.setChecked(reservationRequired);
                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        //ネットワーク接続をチェック
                        if(!Utility.isConnected(context)) {
                            // Offline, the flag keeps its old value even though the switch shows
                            // the new position.
                            Toast.makeText(context, "ネットワークへ接続できません。スイッチの変更は保存されません。", Toast.LENGTH_LONG)
                                    .show();

                            return;
                        }

                        // Only a change made by a user press updates the flag.
                        if(compoundButton.isPressed()) {
                            reservationRequired = isChecked;
                        }
                    }
                });
            }

            //投稿・編集ボタン
            if(position == 16) {
                ButtonViewHolder buttonHolder = (ButtonViewHolder) viewHolder;
                Button button = buttonHolder.itemView.findViewById(R.id.postButton);
                LinearLayout editButtons = buttonHolder.itemView.findViewById(R.id.edit);

                //新しく投稿 or 編集ボタン かで表示を制御
                if(event == null) {
                    //新しいイベントの登録
                    button.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the hidden buttons' space in the layout.
                    editButtons.setVisibility(View.INVISIBLE);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postEventAdapter.postButtonClicked();
                        }
                    });
                }else {
                    button.setVisibility(View.INVISIBLE);
                    editButtons.setVisibility(View.VISIBLE);

                    //変更・削除ボタン
                    Button editButton = buttonHolder.itemView.findViewById(R.id.editButton);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Editing uses the same save path, and postButtonClicked tells a new
                            // post from an edit by whether event is null.
                            postEventAdapter.postButtonClicked();
                        }
                    });

                    Button deleteButton = buttonHolder.itemView.findViewById(R.id.deleteButton);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postEventAdapter.deleteButtonClicked();
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // Offline mode shows just the offline row; otherwise there is one row per menus entry,
            // 17 in all.
            if(!isConnected) {
                return 1;
            }

            return menus.size();
        }

        @Override
        public int getItemViewType(int position) {
            //接続状況のチェック
            if(!isConnected) {
                return OFFLINE;
            }

            // Position 0 is not listed and falls through to ITEM, which onBindViewHolder expects
            // for the notice row.
            switch (position) {
                case 1: case 3: case 5: case 7: return HEADER;

                case 2: case 4: case 6: return INPUTITEM;

                case 9: case 15: return VALUEINPUTITEM;

                case 10: return SWITCHITEM;

                case 16: return BUTTONITEM;

                case 8: case 11: case 12: case 13: case 14: return VALUEDETAILITEM;
            }

            return ITEM;
        }

        //ViewHolders
        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Holds the same view passed to the superclass constructor; the bind code reads it
             * through this field.
             */
            public View itemView;

            public EmptyViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        private static class OfflineViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public OfflineViewHolder(View v) {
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

        private static class ItemViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ItemViewHolder(View v) {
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

        private static class ValueInputViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ValueInputViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        private static class ValueDetailViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ValueDetailViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        private static class SwitchViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public SwitchViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        private static class ButtonViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ButtonViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }
    }
}
