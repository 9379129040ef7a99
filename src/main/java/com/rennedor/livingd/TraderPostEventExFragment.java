/*
 * Lets a trader compose, edit and soft-delete an event record stored through Parse, shown as a
 * 19-row form in a RecyclerView. The fragment turns row taps into text dialogs or into picker
 * activities started for a result, and onActivityResult writes each returned value into the nested
 * adapter and refreshes the list. The adapter holds all form state, binds it to rows by position,
 * checks the required fields, and builds and saves the Event object with its categories, date
 * window, area relation and Picture objects. The options-menu action lists the trader's existing
 * events, and choosing one loads it into the adapter, which swaps the bottom row from a post
 * button to edit and delete buttons. Row positions are repeated in the fragment's tap handler, in
 * inputAlert and in the adapter's bind and view-type code, so any change to the row order must be
 * made in all of them.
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

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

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

public class TraderPostEventExFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private TraderPostEventExRecyclerAdapter postEventAdapter;
    /**
     * Last result of isConnected(); row taps are ignored while the check fails.
     */
    private boolean isConnected = true;

    /**
     * Each request code is passed to startActivityForResult by one picker and selects the matching
     * branch in onActivityResult, so every value must stay distinct.
     */
    private final static int REQUESTCODE_BUSINESSDAYS = 1040;
    private final static int REQUESTCODE_ADDRESS = 1041;
    private final static int REQUESTCODE_OFFICE = 1042;
    private final static int REQUESTCODE_AREA = 1043;
    private final static int REQUESTCODE_PICTURE = 1044;
    private final static int REQUESTCODE_PAST = 1045;
    private final static int REQUESTCODE_CATEGORY = 1046;

    /**
     * The single options-menu entry added in onCreateOptionsMenu.
     */
    private MenuItem menuItem;
    public TraderPostEventExFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the entry that opens the list
        // of existing events would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_trader_post_event, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        // Every row count and size is fixed by the menus list, so the list's size does not change
        // with its content.
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A fresh decoration is made each time the view is created, so the old reference is
        // dropped first.
        if(itemDecoration != null){
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        // The adapter is built with the connected flag set to true, so it starts in the form
        // layout rather than the single offline row.
        postEventAdapter = new TraderPostEventExRecyclerAdapter(getActivity(), recyclerView, true);
        recyclerView.setAdapter(postEventAdapter);
        // With a view cache of zero, rows scrolled off screen go back through onBindViewHolder,
        // which re-captures the TextView references that validation colors.
        recyclerView.setItemViewCacheSize(0);

        // Taps are routed by adapter position; the switch row (12) and the button row (18) are
        // absent here because the adapter attaches their own listeners while binding.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A failed network check shows a toast inside isConnected() and drops the
                        // tap.
                        if (!isConnected()) return;

                        // Position 2 is the category row; 4, 6, 8, 11 and 17 open a text dialog;
                        // 10, 13, 14, 15 and 16 start the business-day, map, office, area and
                        // picture pickers.
                        if (position == 2) {
                            onCategorySelectionClicked();
                        }
                        if (position == 4) onInputViewClicked(position);
                        if (position == 6) onInputViewClicked(position);
                        if (position == 8) onInputViewClicked(position);
                        if (position == 10) onBusinessDaysInputClicked();
                        if (position == 11) onInputViewClicked(position);
                        if (position == 13) onAddressInputClicked();
                        if (position == 14) onOfficeSelectionClicked();
                        if (position == 15) onAreaSelectionClicked();
                        if (position == 16) onPictureSelectionClicked();
                        if (position == 17) onInputViewClicked(position);
                    }

                    @Override public void onItemLongClick(View view, int position) {
                    }
                })
        );

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Adds one text entry labelled for past articles, ordered at 100, and always shown in the
        // action bar.
        menuItem = menu.add(Menu.NONE, Menu.NONE, 100, "過去記事");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // editClicked runs for whatever item is chosen, since the item is not compared with
        // menuItem.
        editClicked();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUESTCODE_CATEGORY)
                && (resultCode == Activity.RESULT_OK)) {
            // The picker returns only an object id, so the full Category is fetched before it is
            // stored; the adapter update runs on the UI thread because it touches views.
            String objectId = data.getStringExtra("selectedObjectId");
            ParseQuery<ParseObject> query = new ParseQuery<>("Category");
            query.getInBackground(objectId).onSuccessTask(new Continuation<ParseObject, Task<Void>>() {
                @Override
                public Task<Void> then(Task<ParseObject> task) throws Exception {
                    ParseObject category = task.getResult();
                    postEventAdapter.setCategory(category);
                    postEventAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        // The business-day list is replaced whole; setBusinessDays also recomputes the day-count
        // label.
        if ((requestCode == REQUESTCODE_BUSINESSDAYS)
                && (resultCode == Activity.RESULT_OK)) {
            ArrayList<BusinessDay> businessDays = data.getParcelableArrayListExtra("businessDays");
            postEventAdapter.setBusinessDays(businessDays);
            postEventAdapter.notifyDataSetChanged();
        }

        // Address text and coordinate are stored together; validation later needs both of them.
        if ((requestCode == REQUESTCODE_ADDRESS) &&
                (resultCode == Activity.RESULT_OK)) {
            String address = data.getStringExtra("address");
            double[] coordinate = data.getDoubleArrayExtra("coordinate");
            postEventAdapter.setAddress(address);
            postEventAdapter.setCoordinate(coordinate);
            postEventAdapter.notifyDataSetChanged();
        }

        if ((requestCode == REQUESTCODE_OFFICE) &&
                (resultCode == Activity.RESULT_OK)) {
            String objectId = data.getStringExtra("selectedObjectId");
            ParseQuery<ParseObject> query = new ParseQuery<>("Office");
            // The office is fetched first, then its areas relation is queried, and only the last
            // step, on the UI thread, stores the areas and refreshes the list; onSuccessTask skips
            // the later steps when an earlier one fails.
            query.getInBackground(objectId).onSuccessTask(new Continuation<ParseObject, Task<List<ParseObject>>>() {
                @Override
                public Task<List<ParseObject>> then(Task<ParseObject> task) throws Exception {
                    ParseObject office = task.getResult();
                    postEventAdapter.setOffice(office);
                    return office.getRelation("areas").getQuery().findInBackground();
                }
            }).onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
                @Override
                public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                    List<ParseObject> officeAreas = task.getResult();
                    postEventAdapter.setOfficeAreas(officeAreas);
                    postEventAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        if ((requestCode == REQUESTCODE_AREA) &&
                (resultCode == Activity.RESULT_OK) &&
                (data != null)) {
            // The area picker returns integer area codes, so the matching Area objects are loaded
            // sorted by code; on a query error the current areas stay as they were.
            if (data.hasExtra("areas")) {
                ArrayList<Integer> codes = data.getIntegerArrayListExtra("areas");
                ParseQuery<ParseObject> areaQuery = new ParseQuery<>("Area");
                areaQuery.whereContainedIn("code", codes);
                areaQuery.addAscendingOrder("code");
                areaQuery.findInBackground(new FindCallback<ParseObject>() {

                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            postEventAdapter.setOfficeAreas(objects);
                            postEventAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        if ((requestCode == REQUESTCODE_PICTURE) &&
                (resultCode == Activity.RESULT_OK)) {
            // The picture picker leaves its result in the application object's image cache list;
            // the list is copied, then cleared so it does not carry over to the next picker
            // session, and a null list becomes an empty selection.
            ParseApplication app = (ParseApplication)getActivity().getApplication();
            List<ImageCache> list = app.getImageCacheList();
            if (list == null) list = new ArrayList<>();
            List<ImageCache> pictures = new ArrayList<>();
            for (ImageCache cache : list) {
                pictures.add(cache);
            }
            app.clearImageCacheList();
            postEventAdapter.setPictures(pictures);
            postEventAdapter.notifyDataSetChanged();
        }

        if ((requestCode == REQUESTCODE_PAST) &&
                (resultCode == Activity.RESULT_OK)) {
            // Loads the chosen existing event with its pictures, office with trader, and
            // categories included, so applyEventToFields can read them without further fetches.
            String objectId = data.getStringExtra("selectedObjectId");
            ParseQuery<ParseObject> query = new ParseQuery<>("Event");
            query.include("pictures");
            query.include("office.trader");
            query.include("categories");
            query.getInBackground(objectId)
                    .continueWith(new Continuation<ParseObject, Void>(){
                        @Override
                        public Void then(Task<ParseObject> task) throws Exception {
                            // A failed fetch leaves the form untouched; on success the form is
                            // cleared before the event is applied so no values from the previous
                            // draft remain.
                            if (task.isFaulted()) return null;
                            ParseObject event = task.getResult();
                            postEventAdapter.clear(true);
                            postEventAdapter.setEvent(event);
                            postEventAdapter.applyEventToFields();
                            postEventAdapter.notifyDataSetChanged();
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }
    }


    // region - OnClicked

    private void inputAlert(final int position) {
        // Builds a text dialog for the field at the given row: title, fee and stamp code are
        // single-line, summary and body allow up to five lines, and each starts filled with the
        // adapter's current value.
        final EditText edit = new EditText(getContext());
        edit.setMinLines(1);
        edit.setMaxLines(5);

        if (position == 4) {
            edit.setMaxLines(1);
            edit.setText(postEventAdapter.getTitle());
        }
        if (position == 6) {
            edit.setText(postEventAdapter.getSummary());
        }
        if (position == 8) {
            edit.setText(postEventAdapter.getBody());
        }
        if (position == 11) {
            edit.setMaxLines(1);
            edit.setText(postEventAdapter.getFee());
        }
        if (position == 17) {
            edit.setMaxLines(1);
            edit.setText(postEventAdapter.getStampCode());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // OK writes the edited text back to the same field chosen by position and refreshes the
        // list; cancel discards the edit.
        builder.setMessage("入力してください")
                .setView(edit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (position == 4) {
                            postEventAdapter.setTitle(edit.getText().toString());
                        }
                        if (position == 6) {
                            postEventAdapter.setSummary(edit.getText().toString());
                        }
                        if (position == 8) {
                            postEventAdapter.setBody(edit.getText().toString());
                        }
                        if (position == 11) {
                            postEventAdapter.setFee(edit.getText().toString());
                        }
                        if (position == 17) {
                            postEventAdapter.setStampCode(edit.getText().toString());
                        }
                        postEventAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    /**
     * Opens the single-choice picker over the category ids held by the adapter, with the current
     * category preselected; nothing opens while no categories are loaded.
     */
    private void onCategorySelectionClicked() {
        List<ParseObject> categories = postEventAdapter.getCategories();
        if (categories.isEmpty()) return;
        ArrayList<String> objectIdList = new ArrayList<>();
        for (ParseObject object: categories) {
            objectIdList.add(object.getObjectId());
        }
        ParseObject category = postEventAdapter.getCategory();
        Intent intent = new Intent(getActivity(), SelectOneActivity.class);
        intent.putExtra("className", "Category");
        intent.putStringArrayListExtra("objectIdList", objectIdList);
        if (category != null) intent.putExtra("selectedObjectId", category.getObjectId());
        intent.putExtra("title", "カテゴリーを選択");
        startActivityForResult(intent, REQUESTCODE_CATEGORY);
    }

    /**
     * Only rows 4, 6, 8, 11 and 17 open a dialog; any other position does nothing.
     */
    private void onInputViewClicked(final int position) {
        if (position == 4) inputAlert(position);
        if (position == 6) inputAlert(position);
        if (position == 8) inputAlert(position);
        if (position == 11) inputAlert(position);
        if (position == 17) inputAlert(position);
    }

    private void onBusinessDaysInputClicked() {
        Intent intent = new Intent(getActivity(), BusinessDaysActivity.class);
        // The cast needs the list to be an ArrayList, which both the initial field value and the
        // list read from the picker result are; an empty list is not sent, so the picker starts
        // blank.
        ArrayList<BusinessDay> items = (ArrayList<BusinessDay>) postEventAdapter.getBusinessDays();
        if (!items.isEmpty()) {
            intent.putParcelableArrayListExtra("businessDays", items);
        }
        startActivityForResult(intent, REQUESTCODE_BUSINESSDAYS);
    }

    private void onAddressInputClicked() {
        Intent intent = new Intent(getActivity(), GoogleMapsActivity.class);
        // The current coordinate is sent only when one is set, so the map starts from the address
        // text alone on a new event.
        intent.putExtra("address", postEventAdapter.getAddress());
        double[] coordinate = postEventAdapter.getCoordinate();
        if (coordinate != null) {
            intent.putExtra("coordinate", coordinate);
        }
        startActivityForResult(intent, REQUESTCODE_ADDRESS);
    }

    private void onOfficeSelectionClicked() {
        List<ParseObject> offices = postEventAdapter.getOffices();
        if (offices.isEmpty()) return;
        ArrayList<String> objectIdList = new ArrayList<>();
        for (ParseObject office: offices) {
            objectIdList.add(office.getObjectId());
        }
        ParseObject office = postEventAdapter.getOffice();
        Intent intent = new Intent(getActivity(), SelectOneActivity.class);
        intent.putExtra("className", "Office");
        intent.putStringArrayListExtra("objectIdList", objectIdList);
        if (office != null) intent.putExtra("selectedObjectId", office.getObjectId());
        intent.putExtra("title", "事業所を選択");
        startActivityForResult(intent, REQUESTCODE_OFFICE);
    }

    private void onAreaSelectionClicked() {
        // Area selection needs an office first; until then the tap does nothing.
        if (postEventAdapter.getOffice() == null) return;

        // The current areas are sent as their integer codes, for example areas with codes 13 and
        // 14 become the list [13, 14], which the picker result returns in the same form.
        List<Integer> areaCodes = new ArrayList<>();
        for (ParseObject area : postEventAdapter.getOfficeAreas()) {
            areaCodes.add(area.getInt("code"));
        }
        Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
        intent.putExtra("areas", (Serializable) areaCodes);
        startActivityForResult(intent, REQUESTCODE_AREA);
    }

    private void onPictureSelectionClicked() {
        // The current pictures are copied into the application object before the picker starts;
        // onActivityResult reads that list back and clears it, so the application object is the
        // hand-off point in both directions.
        List<ImageCache> list = postEventAdapter.getPictures();
        if ((list != null) && !list.isEmpty()) {
            List<ImageCache> cacheList = new ArrayList<>();
            for(ImageCache cache : list) {
                cacheList.add(cache);
            }
            ParseApplication application = (ParseApplication)getActivity().getApplication();
            application.setImageCacheList(cacheList);
        }
        Intent intent = new Intent(getActivity(), PhotoStageActivity.class);
        startActivityForResult(intent, REQUESTCODE_PICTURE);
    }

    // endregion

    public void editClicked() {
        // Lists existing events of the current trader: events whose office belongs to the trader,
        // which carry a category whose code is among the codes this form uses, are not deleted and
        // are validated, sorted by first day.
        ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
        officeQuery.whereEqualTo("trader", postEventAdapter.getTrader());

        ParseQuery<ParseObject> query = new ParseQuery<>("Event");
        query.whereMatchesQuery("office", officeQuery);

        ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
        categoryQuery.whereContainedIn("code", Utility.traderPostEventExCodes);
        query.whereMatchesQuery("categories", categoryQuery);
        query.whereEqualTo("deleted", false);
        query.whereEqualTo("validation", true);
        query.addAscendingOrder("firstDay");
        // onSuccess skips a failed query, so no picker opens; the chosen id comes back as
        // REQUESTCODE_PAST.
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                // The list may arrive after the user has left the screen.
                if (!isAdded()) return null;
                List<ParseObject> events = task.getResult();
                ArrayList<String> objectIdList = new ArrayList<>();
                for (ParseObject eachEvent: events) {
                    objectIdList.add(eachEvent.getObjectId());
                }
                Intent intent = new Intent(getActivity(), SelectOneActivity.class);
                intent.putExtra("className", "Event");
                intent.putStringArrayListExtra("objectIdList", objectIdList);
                ParseObject event = postEventAdapter.getEvent();
                // The event already loaded, if any, is preselected in the picker.
                if (event != null) intent.putExtra("selectedObjectId", event.getObjectId());
                intent.putExtra("title", "イベント編集");
                startActivityForResult(intent, REQUESTCODE_PAST);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Re-checks the network each time, stores the result in the field and shows a long toast when
     * offline.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(getActivity());
        if (!isConnected) {
            Toast.makeText(getActivity(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    /**
     * Holds the whole form state for one event on top of the base adapter's category, office and
     * area fields, and maps fixed row positions to view types, bound values and the post, edit and
     * delete actions.
     */
    private static class TraderPostEventExRecyclerAdapter extends TraderPostBaseRecyclerAdapter {
        /**
         * View-type ids returned by getItemViewType and matched in onCreateViewHolder; bind casts
         * each holder by position, so position and view type must agree.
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
        private static final int VALUEITEM = 9;

        /**
         * Lets the anonymous button listeners in onBindViewHolder call back into this adapter.
         */
        private TraderPostEventExRecyclerAdapter postEventAdapter = this;
        private Context context;
        private ViewGroup parseParent;
        private boolean isConnected = true;

        /**
         * Null while composing a new event, set while editing a loaded one; it decides whether the
         * bottom row shows the post button or the edit and delete buttons, and whether saving
         * creates or updates.
         */
        private ParseObject event = null;
        /**
         * Business days, coordinate and pictures are the values saved by postButtonClicked;
         * coordinate holds latitude then longitude and stays null until an address is picked.
         */
        private List<BusinessDay> businessDays = new ArrayList<>();
        private double[] coordinate = null;
        private List<ImageCache> pictures = new ArrayList<>();
        /**
         * Row labels indexed by position; its size is the row count when online.
         */
        private List<String> menus = new ArrayList<>();

        /**
         * Display strings for each row; title, summary, body, fee, address and stamp code are also
         * the values written to the Event when posting.
         */
        private String messageCategory = "";
        private String messageTitle = "";
        private String messageSummary = "";
        private String messageBody = "";
        private String messageBusinessDays = "";
        private String messageFee = "";
        private String messageAddress = "";
        private String messageOfficeName = "";
        private String messageOfficeAreas = "";
        private String messageOfficeAreasHint = "";
        private String messagePictures = "";
        private String messageStampCode = "";

        /**
         * Set only by a user press on the switch row, and saved as the event's reservation flag.
         */
        private boolean reservationRequired = false;
        /**
         * Set when the contract category lookup finishes, whether or not it found a category.
         */
        private boolean isLoadedRennedorCategory = false;

        /**
         * References to the bound TextViews, captured during binding so validation and resetError
         * can recolor them; each stays null until its row has been bound once.
         */
        private TextView textViewCategory;
        private TextView textViewTitle;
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

        public TraderPostEventExRecyclerAdapter(Context context, ViewGroup parent, boolean isConnected) {
            // Hands the shared category-code list to the base adapter.
            super(Utility.traderPostEventExCodes);
            this.context = context;
            this.parseParent = parent;
            this.isConnected = isConnected;

            // Nineteen labels, one per row: a notice at 0, headers at the odd rows 1 to 9, empty
            // labels at the input rows 2, 4, 6, 8 and the button row 18, and field names from 10
            // to 17.
            String[] array = {"イベントの投稿は、開催日の1ヶ月前から可能です。\n開催日が過ぎると自動的に削除されます。",
                    "カテゴリー", "",
                    "イベント名", "",
                    "概要", "",
                    "内容", "",
                    "イベント情報", "開催日時", "会費", "要予約",
                    "場所", "事業所", "営業エリア", "画像", "スタンプコード", ""};
            menus.addAll(Arrays.asList(array));

            // Fills the display strings from the current state before any row is bound; the lookup
            // below then adds the contract category.
            update();
            getContractRennedorCategory();
        }

        /**
         * Finds the current trader's contract, then the category related to that contract whose
         * code is "event", and stores it as rennedorCategory, which postButtonClicked attaches to
         * every saved event beside the user's chosen category.
         */
        private void getContractRennedorCategory() {
            Utility.getCurrentTrader()
                    .onSuccessTask(new Continuation<ParseObject, Task<ParseObject>>() {
                        @Override
                        public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
                            ParseQuery<ParseObject> query = new ParseQuery<>("Contract");
                            query.whereEqualTo("trader", task.getResult());
                            query.include("trader");
                            return query.getFirstInBackground();
                        }
                    })
                    .onSuccessTask(new Continuation<ParseObject, Task<ParseObject>>() {
                        @Override
                        public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
                            ParseObject contract = task.getResult();
                            ParseRelation<ParseObject> relation = contract.getRelation("categories");
                            ParseQuery<ParseObject> query = relation.getQuery();
                            query.whereEqualTo("code", "event");
                            return query.getFirstInBackground();
                        }
                    })
                    .continueWith(new Continuation<ParseObject, Void>() {
                        @Override
                        public Void then(Task<ParseObject> task) throws Exception {
                            rennedorCategory = task.getResult();
                            isLoadedRennedorCategory = true;
                            update();
                            notifyDataSetChanged();
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }

        public ParseObject getEvent() {return event;}
        public void setEvent(ParseObject event) {this.event = event;}

        public List<BusinessDay> getBusinessDays() {return businessDays;}

        public void setBusinessDays(List<BusinessDay> businessDays) {
            this.businessDays = businessDays;
            // The label is the day count, for example three entries give "3 日間"; an empty list
            // gives an empty label so the row's hint shows.
            messageBusinessDays = (businessDays.isEmpty() ? "" : businessDays.size() + " 日間");
        }

        public double[] getCoordinate() {return coordinate;}
        public void setCoordinate (double[] coordinate) {this.coordinate = coordinate;}

        public String getAddress() {return messageAddress;}
        public void setAddress(String address) {messageAddress = address;}

        public String getTitle() {return messageTitle;}
        public void setTitle(String title) {messageTitle = title;}

        public String getSummary() {return messageSummary;}
        public void setSummary(String summary) {messageSummary = summary;}

        public String getBody() {return messageBody;}
        public void setBody(String body) {messageBody = body;}

        public String getFee() {return messageFee;}
        public void setFee(String fee) {messageFee = fee;}

        public String getStampCode() {return messageStampCode;}

        public void setStampCode(String code) {messageStampCode = code;}

        @Override
        public void setCategory(ParseObject category){
            // update() recomputes the category name shown in row 2 after the base class stores the
            // category.
            super.setCategory(category);
            update();
        }

        @Override
        public void setOffice(ParseObject office){
            super.setOffice(office);
            // Refreshes only the office name; the area hint is recomputed the next time update()
            // runs.
            updateOfficeString();
        }

        @Override
        public void setOfficeAreas(List<ParseObject> officeAreas){
            super.setOfficeAreas(officeAreas);
            // Unlike update(), an empty area list here shows the no-areas message as text rather
            // than as a hint.
            updateOfficeAreasString();
        }

        public void setPictures(List<ImageCache> pictures) {
            this.pictures = pictures;
            updatePicturesString();
        }

        public List<ImageCache> getPictures() {return pictures;}

        @Override
        public void update() {
            if (category != null) {
                messageCategory = category.getString("name");
            }
            if (office != null) {
                messageOfficeName = office.getString("name");
                messageOfficeAreasHint = "地域が設定されていません";
            } else {
                messageOfficeName = "";
                messageOfficeAreasHint = "事業所を選択してください";
            }
            // For example two areas give "2 地域"; no areas leave the text empty so the hint
            // appears.
            messageOfficeAreas = (officeAreas.isEmpty() ? "" : officeAreas.size() + " 地域");
        }

        private void updateOfficeString(){
            messageOfficeName = office.getString("name");
        }

        private void updateOfficeAreasString(){
            messageOfficeAreas = (officeAreas.isEmpty() ? 
                    "地域が設定されていません" : officeAreas.size() + " 地域");
        }

        private void updateBusinessDaysString() {
            messageBusinessDays = (businessDays.isEmpty() ? "" : businessDays.size() + " 日間");
        }

        private void updatePicturesString() {
            // For example three pictures give "3 ファイル".
            messagePictures = ((pictures.isEmpty()) ? "" : pictures.size() + " ファイル");
        }

        @Override
        public boolean validation(){
            boolean isValid = false;
            resetError();

            // The category check sets the starting value; each later failure forces it to false
            // with &=, and it never becomes true again.
            if (category == null) {
                if (textViewCategory != null) {
                    setErrorColor(context, textViewCategory);
                }
                isValid = false;
            } else {
                isValid = true;
            }

            if (messageTitle.isEmpty()) {
                isValid &= false;
                if (textViewTitle != null) {
                    setErrorColor(context, textViewTitle);
                }
            }
            if (messageSummary.isEmpty()) {
                isValid &= false;
                if (textViewSummary != null) {
                    setErrorColor(context, textViewSummary);
                }
            }
            if (messageBody.isEmpty()) {
                isValid &= false;
                if (textViewBody != null) {
                    setErrorColor(context, textViewBody);
                }
            }
            if (businessDays.isEmpty()) {
                isValid &= false;
                if (textViewBusinessDayInput != null) {
                    setErrorColor(context, textViewBusinessDayInput);
                }
            }
            // An address needs both its text and its coordinate; either one missing marks the same
            // address row.
            if (messageAddress.isEmpty() || coordinate == null) {
                isValid &= false;
                if (coordinate == null) {
                    if (textViewAddressInput != null) {
                        setErrorColor(context, textViewAddressInput);
                    }
                }
                if (messageAddress.isEmpty()) {
                    if (textViewAddressInput != null) {
                        setErrorColor(context, textViewAddressInput);
                    }
                }
            }
            if (office == null) {
                isValid &= false;
                if (textViewOfficeDetail != null) {
                    setErrorColor(context, textViewOfficeDetail);
                }
            }
            if (officeAreas.isEmpty()) {
                isValid &= false;
                if (textViewOfficeAreasDetail != null) {
                    setErrorColor(context, textViewOfficeAreasDetail);
                }
            }
            if (messageStampCode.isEmpty()) {
                isValid &= false;
                if (textViewStampCode != null) {
                    setErrorColor(context, textViewStampCode);
                }
            }

            return isValid;
        }

        /**
         * Restores the normal color on each captured row that exists, so a field fixed since the
         * last check no longer shows as an error.
         */
        private void resetError() {
            if (textViewCategory != null) resetErrorColor(context, textViewCategory);
            if (textViewTitle != null) resetErrorColor(context, textViewTitle);
            if (textViewSummary != null) resetErrorColor(context, textViewSummary);
            if (textViewBody != null) resetErrorColor(context, textViewBody);
            if (textViewBusinessDayInput != null) resetErrorColor(context, textViewBusinessDayInput);
            if (textViewAddressInput != null) resetErrorColor(context, textViewAddressInput);
            if (textViewOfficeDetail != null) resetErrorColor(context, textViewOfficeDetail);
            if (textViewOfficeAreasDetail != null) resetErrorColor(context, textViewOfficeAreasDetail);
            if (textViewStampCode != null) resetErrorColor(context, textViewStampCode);
        }

        /**
         * Validates, builds or updates the Event object from the form, and hands it with the
         * picture file names to saveTarget; on failure it only refreshes so the error colors
         * become visible.
         */
        public void postButtonClicked() {
            if (!validation()) {
                notifyDataSetChanged();
                return;
            }
            // The current user owns the objects, the Administrator role may read and write them,
            // and everyone may read them; the same ACL goes on the event and on each new Picture.
            ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
            acl.setRoleReadAccess("Administrator", true);
            acl.setRoleWriteAccess("Administrator", true);
            acl.setPublicReadAccess(true);

            // Editing reuses the loaded Event so the save updates it rather than creating a second
            // one.
            ParseObject postEvent = (event == null) ? new ParseObject("Event") : event;
            postEvent.put("title", messageTitle);
            postEvent.put("summary", messageSummary);
            postEvent.put("body", messageBody);
            {
                // Stores the user's category together with the contract category, skipping
                // whichever is null.
                List<ParseObject> categories = new ArrayList<>();
                if (category != null) categories.add(category);
                if (rennedorCategory != null) categories.add(rennedorCategory);
                postEvent.put("categories", categories);
            }
            postEvent.put("address", messageAddress);
            // Validation has already ensured the coordinate is non-null, with latitude at index 0
            // and longitude at index 1.
            postEvent.put("location", new ParseGeoPoint(coordinate[0], coordinate[1]));
            postEvent.put("fee", messageFee);
            postEvent.put("reservationRequired", reservationRequired);
            postEvent.put("office", office);
            // firstDay starts at now plus two months and lastDay at now minus two months, so any
            // real business day replaces them below; for example one day starting in ten days
            // gives firstDay equal to that start, while a day starting in three months leaves
            // firstDay at now plus two months.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 2);
            Date dayFirst = calendar.getTime();
            calendar.add(Calendar.MONTH, -4);
            Date dayLast = calendar.getTime();
            // This formats in the device's default time zone with a numeric offset such as
            // +0900. restoreBusinessDays parses that offset back, so the instant
            // survives the round trip.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            JSONArray array = new JSONArray();
            for (BusinessDay businessDay: businessDays) {
                JSONObject object = new JSONObject();
                try {
                    object.put("start", dateFormat.format(businessDay.getStart()));
                    object.put("end", dateFormat.format(businessDay.getEnd()));
                } catch (JSONException e) {
                    // Do Nothing
                }
                array.put(object);
                // firstDay takes the earliest start and lastDay the latest end, but only past the
                // starting bounds set above.
                if (dayFirst.compareTo(businessDay.getStart()) > 0) {
                    dayFirst = businessDay.getStart();
                }
                if (dayLast.compareTo(businessDay.getEnd()) < 0) {
                    dayLast =  businessDay.getEnd();
                }
            }
            postEvent.put("businessDay", array);
            postEvent.put("firstDay", dayFirst);
            postEvent.put("lastDay", dayLast);
            postEvent.put("deleted", false);
            postEvent.put("validation", true);
            postEvent.put("stampCode", messageStampCode);
            List<ParseObject> pictureObjects = new ArrayList<>();
            List<String> fileNames = new ArrayList<>();
            // An existing Picture is reused when its name matches the cached file's name and the
            // file is not dirty; otherwise a new Picture object is made for the file, so unchanged
            // pictures are not duplicated on edit.
            for (ImageCache cache: pictures) {
                ParseObject target = null;
                for (ParseObject object: picturesBeforeEdit) {
                    if (object.getString("name").equals(cache.file.getName())
                            && !cache.file.isDirty()) {
                        target = object;
                        break;
                    }
                }
                // Every picture's file name is collected, reused or new, and passed to saveTarget
                // with the event.
                fileNames.add(cache.file.getName());
                if (target != null) {
                    pictureObjects.add(target);
                } else {
                    ParseObject picture = new ParseObject("Picture");
                    picture.put("file", cache.file);
                    picture.put("name", cache.file.getName());
                    picture.setACL(acl);
                    pictureObjects.add(picture);
                }
            }
            postEvent.put("pictures", pictureObjects);
            postEvent.setACL(acl);
            // An edited event updates its areas relation through Utility.updateRelation, while a
            // new event just adds each selected area to its fresh relation.
            if (event != null) {
                Utility.updateRelation(postEvent,officeAreas);
                saveTarget(postEvent, fileNames);
            } else {
                ParseRelation relation = postEvent.getRelation("areas");
                for (ParseObject area : officeAreas) {
                    relation.add(area);
                }
                saveTarget(postEvent, fileNames);
            }
        }

        /**
         * Marks the loaded event deleted rather than removing it, so the past-events query no
         * longer lists it; only reachable from the edit row, where event is non-null. On a
         * successful save the form is cleared and refreshed.
         */
        public void deleteButtonClicked() {
            event.put("deleted",true);
            event.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        clear(false);
                        update();
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void clear(boolean isSetSameAddress) {
            event = null;
            category = null;
            messageCategory = "";
            messageTitle = "";
            messageSummary = "";
            messageBody = "";
            businessDays.clear();
            messageBusinessDays = "";
            messageFee = "";
            reservationRequired = false;
            messageAddress = "";
            coordinate = null;
            pictures.clear();
            messagePictures = "";
            messageStampCode = "";
            super.clear(isSetSameAddress);
        }

        /**
         * Copies a loaded Event back into the form fields; it expects the categories, office and
         * pictures to have been included in the fetch.
         */
        private void applyEventToFields() {
            List<ParseObject> categories = event.getList("categories");
            for(ParseObject eachCategory: categories) {
                int order = eachCategory.getInt("order");
                // Categories ordered at 10000 or below count as the contract category, higher ones
                // as the user's category; for example orders 500 and 20000 give 500 to
                // rennedorCategory and 20000 to category, and with two higher ones the later entry
                // wins.
                if (order <= 10000) {
                    rennedorCategory = eachCategory;
                } else {
                    category = eachCategory;
                }
            }
            messageTitle = event.getString("title");
            messageSummary = event.getString("summary");
            messageBody = event.getString("body");
            restoreBusinessDays();
            updateBusinessDaysString();
            messageFee = event.getString("fee");
            reservationRequired = event.getBoolean("reservationRequired");
            messageAddress = event.getString("address");
            ParseGeoPoint geoPoint = event.getParseGeoPoint("location");
            // The stored GeoPoint becomes the latitude-longitude pair used by validation and
            // saving.
            coordinate = new double[]{geoPoint.getLatitude(),geoPoint.getLongitude()};
            office = event.getParseObject("office");
            // These base-class flags are set so the stored office and areas count as loaded;
            // restoreAreas then fills the areas from the event.
            isLoadedOffices = true;
            isLoadedOfficeAreas = true;
            restoreAreas(event);
            update();
            // This local list shadows the field. Each stored Picture becomes an ImageCache
            // wrapping its existing file, and its name is remembered for the edit comparison.
            List<ParseObject> pictures = event.getList("pictures");
            if (!pictures.isEmpty()) {
                for (ParseObject picture: pictures) {
                    ParseFile file = picture.getParseFile("file");
                    ImageCache cache = new ImageCache();
                    cache.file = file;
                    // The items are appended to the field list, which clear has emptied before
                    // this method runs.
                    this.pictures.add(cache);
                    String fileName = picture.getString("name");
                    fileNamesBeforeEdit.add(fileName);
                }
            }
            // Kept for postButtonClicked, which looks up unchanged pictures in this list by name.
            picturesBeforeEdit = pictures;
            updatePicturesString();
            messageStampCode = event.getString("stampCode");
        }

        /**
         * Parses each stored start and end string back into a BusinessDay with the same format
         * used when saving; the zone offset in the string keeps the instant unchanged.
         */
        private void restoreBusinessDays() {
            businessDays.clear();
            JSONArray array = event.getJSONArray("businessDay");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            for (int i = 0; i < array.length(); i ++) {
                // An entry that is missing a key or fails to parse is skipped, so the rest still
                // load.
                try {
                    JSONObject object = array.getJSONObject(i);
                    Date start = dateFormat.parse(object.getString("start"));
                    Date end = dateFormat.parse(object.getString("end"));
                    BusinessDay businessDay = new BusinessDay(start,end);
                    businessDays.add(businessDay);
                } catch (Exception e) {
                    // Do Nothing
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == EMPTY) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_empty_item, parent, false);
                itemView.setTag("empty");
                return new EmptyViewHolder(itemView);
            }
            if (viewType == OFFLINE) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_offline_item, parent, false);
                itemView.setTag("offline");
                return new OfflineViewHolder(itemView);
            }
            if (viewType == HEADER) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_header_item, parent, false);
                itemView.setTag("header");
                return new HeaderViewHolder(itemView);
            }
            if (viewType == INPUTITEM) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_input_item, parent, false);
                itemView.setTag("input");
                return new InputViewHolder(itemView);
            }
            if (viewType == VALUEINPUTITEM) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_value_input_item, parent, false);
                itemView.setTag("valueinput");
                return new ValueInputViewHolder(itemView);
            }
            if (viewType == VALUEDETAILITEM) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_value_detail_item, parent, false);
                itemView.setTag("valuedetail");
                return new ValueDetailViewHolder(itemView);
            }
            if (viewType == SWITCHITEM) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_value_switch_item, parent, false);
                itemView.setTag("switch");
                return new SwitchViewHolder(itemView);
            }
            if (viewType == BUTTONITEM) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_button_post_item, parent, false);
                itemView.setTag("button");
                return new ButtonViewHolder(itemView);
            }
            if (viewType == VALUEITEM) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_value_item, parent, false);
                itemView.setTag("valueitem");
            }
            if (viewType == ITEM) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_value_item, parent, false);
                itemView.setTag("valueitem");
                return new ItemViewHolder(itemView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (!isConnected) return;

            // Row 0 shows the notice text from menus in smaller type; events can be posted from
            // one month before the date and are removed after it passes.
            if (position == 0 ) {
                TextView textView = ((ItemViewHolder)holder).itemView
                        .findViewById(R.id.value);
                textView.setText(menus.get(position));
                textView.setTextSize(12f);
            }
            if ((position == 1) || (position == 3) || (position == 5)
                    || (position == 7) || (position == 9)) {
                TextView header = ((HeaderViewHolder)holder).itemView
                        .findViewById(R.id.item_text);
                header.setText(menus.get(position));
            }
            if (position == 2) {
                TextView value = ((ItemViewHolder)holder).itemView
                        .findViewById(R.id.value);
                value.setText(messageCategory);
                value.setHint("選択してください");
            }
            // Title, summary and body rows show the current text and keep a reference for error
            // coloring.
            if ((position == 4) || (position == 6) || (position == 8)) {
                TextView text = ((InputViewHolder)holder).itemView
                        .findViewById(R.id.text);
                if (position == 4) {
                    text.setText(messageTitle);
                    textViewTitle = text;
                } else if (position == 6) {
                    text.setText(messageSummary);
                    textViewSummary = text;
                } else if (position == 8) {
                    text.setText(messageBody);
                    textViewBody = text;
                }
            }
            // Detail rows show their label from menus and the current value, with a hint shown
            // when the value is empty.
            if ((position == 10) || (position == 13) || (position == 14)
                    || (position == 15) || (position == 16)) {
                TextView value = ((ValueDetailViewHolder)holder).itemView
                        .findViewById(R.id.value);
                value.setText(menus.get(position));

                TextView detail = ((ValueDetailViewHolder)holder).itemView
                        .findViewById(R.id.detail);
                switch (position) {
                    case 10:
                        detail.setText(messageBusinessDays);
                        detail.setHint("設定してください");
                        // The label view is kept alongside the detail view, though only the detail
                        // views are recolored here.
                        textViewBusinessDayInput = detail;
                        textViewBusinessDayValue = value;
                        break;
                    case 13:
                        detail.setText(messageAddress);
                        detail.setHint("入力してください");
                        textViewAddressInput = detail;
                        textViewAddressValue = value;
                        break;
                    case 14:
                        detail.setText(messageOfficeName);
                        detail.setHint("選択してください");
                        textViewOfficeDetail = detail;
                        textViewOfficeValue = value;
                        break;
                    case 15:
                        detail.setText(messageOfficeAreas);
                        detail.setHint(messageOfficeAreasHint);
                        textViewOfficeAreasDetail = detail;
                        textViewOfficeAreasValue = value;
                        break;
                    case 16:
                        detail.setText(messagePictures);
                        detail.setHint("選択してください");
                        break;
                }
            }
            // Fee and stamp-code rows show the label and current value; the value is edited
            // through the fragment's dialog.
            if ((position == 11) || (position == 17)) {
                TextView value = ((ValueInputViewHolder)holder).itemView.findViewById(R.id.value);
                value.setText(menus.get(position));

                TextView input = ((ValueInputViewHolder)holder).itemView.findViewById(R.id.input);
                if (position == 11) {
                    input.setText(messageFee);
                    textViewFee = input;
                } else if (position == 17) {
                    input.setText(messageStampCode);
                    textViewStampCode = input;
                }
            }
            if (position == 12) {
                TextView value = ((SwitchViewHolder)holder).itemView.findViewById(R.id.value);
                value.setText(menus.get(position));
                // setChecked runs before the new listener is attached, so binding does not trigger
                // it.
                Switch switcher = ((SwitchViewHolder)holder).itemView.findViewById(R.id.switchButton);
                switcher.setChecked(reservationRequired);
                switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Offline, the change is not stored and a toast says so, though the switch
                        // itself still shows the new state.
                        if (!Utility.isConnected(context)) {
                            Toast.makeText(context,"ネットワークへ接続できません。スイッチの変更は保存されません。",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only a user press updates the flag, so state changes set
                        // programmatically on a recycled row cannot overwrite it.
                        if (buttonView.isPressed()) {
                            reservationRequired = isChecked;
                        }
                    }
                });
            }
            // A new event shows the post button; a loaded event hides it and shows the edit and
            // delete buttons, and edit runs the same post path, which updates the loaded object.
            if (position == 18) {
                Button button = ((ButtonViewHolder)holder).itemView.findViewById(R.id.postButton);
                LinearLayout edit = ((ButtonViewHolder)holder).itemView.findViewById(R.id.edit);
                if (event == null) {
                    button.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.INVISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postEventAdapter.postButtonClicked();
                        }
                    });
                } else {
                    button.setVisibility(View.INVISIBLE);
                    edit.setVisibility(View.VISIBLE);
                    Button editButton = ((ButtonViewHolder)holder).itemView.findViewById(R.id.editButton);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postEventAdapter.postButtonClicked();
                        }
                    });
                    Button deleteButton = ((ButtonViewHolder)holder).itemView.findViewById(R.id.deleteButton);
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
            if (!isConnected) return 1;

            return menus.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (!isConnected) return OFFLINE;

            switch (position) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 9:
                    return HEADER;
                case 4:
                case 6:
                case 8:
                    return INPUTITEM;
                case 10:
                case 13:
                case 14:
                case 15:
                case 16:
                    return VALUEDETAILITEM;
                case 11:
                case 17:
                    return VALUEINPUTITEM;
                case 12:
                    return SWITCHITEM;
                case 18:
                    return BUTTONITEM;
            }
            return ITEM;
        }

        /**
         * Each holder keeps only its root view; the holder classes differ so bind can cast by view
         * type.
         */
        private static class EmptyViewHolder extends RecyclerView.ViewHolder {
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

        private static class ButtonViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ButtonViewHolder(View v) {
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

        private static class InputViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public InputViewHolder(View v) {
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

        private static class HeaderViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public HeaderViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }
    }
}
