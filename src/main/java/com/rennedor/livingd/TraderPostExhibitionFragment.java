/*
 * Runs a form for posting or editing one exhibition record on Parse, shown as a fixed list of 19
 * RecyclerView rows. The nested adapter holds all form state: text fields, address and coordinate,
 * the chosen office and its areas, and the pictures. It validates that state and saves or
 * soft-deletes the record. The fragment maps each row tap, by row position, to a text dialog or to
 * another activity. It writes each result back through the adapter's setters and then calls
 * notifyDataSetChanged. The options menu lists past exhibitions, and picking one clears the form
 * and refills it from that record, which swaps the post button for edit and delete.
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
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TraderPostExhibitionFragment extends Fragment {
    /**
     * Request codes tell onActivityResult which launched activity a result comes from, so the five
     * values must stay distinct.
     */
    private final static int REQUESTCODE_ADDRESS = 1041;
    private final static int REQUESTCODE_OFFICE = 1042;
    private final static int REQUESTCODE_AREA = 1043;
    private final static int REQUESTCODE_PICTURE = 1044;
    private final static int REQUESTCODE_PAST = 1045;

    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private TraderPostExhibitionRecyclerAdapter postExhibitionAdapter;
    private MenuItem menuItem;
    /**
     * Holds the result of the last isConnected() check. It is separate from the adapter's own
     * isConnected flag.
     */
    private boolean isConnected = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment never gets onCreateOptionsMenu, and the past-exhibition
        // menu item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trader_post_exhibition, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (itemDecoration != null) {
            itemDecoration = null;
        }
        // onCreateView can run again for the same fragment instance and builds a new RecyclerView
        // each time, so the divider is added to that new view.
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        // A new adapter is built on each view creation, so any form values held by an earlier
        // adapter are not carried over. The fragment always passes true for isConnected, so the
        // adapter starts in its normal 19-row mode.
        postExhibitionAdapter = new TraderPostExhibitionRecyclerAdapter(getActivity(), recyclerView, true);
        recyclerView.setAdapter(postExhibitionAdapter);
        // With a view cache size of 0, detached holders are not kept in the cache and must go back
        // through onBindViewHolder when they reappear. That rebinding refreshes the TextView
        // references the adapter keeps for error coloring.
        recyclerView.setItemViewCacheSize(0);

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Taps are ignored while offline, and isConnected() shows a toast
                        // explaining why.
                        if (!isConnected())
                            return;

                        // The tags are set in onCreateViewHolder. Header rows ("header") and the
                        // button row ("button") fail this check, so tapping them does nothing
                        // here.
                        if (view.getTag().equals("input") || view.getTag().equals("valueinput") || view.getTag().equals("valuedetail")) {

                            // Rows 1, 3, 5 and 7 are the title, subtitle, summary and body fields,
                            // edited in a text dialog.
                            if (position == 1 || position == 3 || position == 5 || position == 7) {
                                onInputViewClicked(position);
                            }
                            // Row 9 is the address, picked on a map screen.
                            if (position == 9) {
                                onAddressInputClicked();
                            }
                            // Rows 10 to 14 (business time, business day, telephone, URL, mail)
                            // also use the text dialog. inputAlert maps each position to its
                            // field.
                            if (position >= 10 && position <= 14) {
                                onInputViewClicked(position);
                            }
                            if (position == 15) {
                                onOfficeSelectionClicked();
                            }
                            if (position == 16) {
                                onAreaSelectionClicked();
                            }
                            if (position == 17) {
                                onPictureSelectionClicked();
                            }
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

        // A single text item with order 100, always shown in the action bar.
        menuItem = menu.add(Menu.NONE, Menu.NONE, 100, "過去記事");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // editClicked runs for every item delivered to this method, not only for the item added in
        // onCreateOptionsMenu.
        editClicked();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The map screen returns the address string and a coordinate array, which the adapter
        // expects as latitude then longitude. Both are stored as given and then the list is
        // redrawn.
        if ((requestCode == REQUESTCODE_ADDRESS) && (resultCode == Activity.RESULT_OK)) {
            String address = data.getStringExtra("address");
            double[] coordinate = data.getDoubleArrayExtra("coordinate");
            postExhibitionAdapter.setAddress(address);
            postExhibitionAdapter.setCoordinate(coordinate);
            postExhibitionAdapter.notifyDataSetChanged();
        }
        if (requestCode == REQUESTCODE_OFFICE && (resultCode == Activity.RESULT_OK)) {
            String objectId = data.getStringExtra("selectedObjectId");
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Office");
            // Two chained steps. The first continuation fetches the chosen Office, stores it in
            // the adapter, then queries that office's "areas" relation. The second runs on the UI
            // thread and installs the areas and redraws. If the fetch fails, onSuccessTask skips
            // both steps.
            query.getInBackground(objectId).onSuccessTask(new Continuation<ParseObject, Task<List<ParseObject>>>() {
                @Override
                public Task<List<ParseObject>> then(Task<ParseObject> task) throws Exception {
                    ParseObject office = task.getResult();
                    postExhibitionAdapter.setOffice(office);

                    // Choosing an office replaces any previously chosen areas with the areas
                    // linked to that office.
                    ParseQuery query = office.getRelation("areas").getQuery();
                    return query.findInBackground();
                }
            }).onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
                @Override
                public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                    List<ParseObject> areas = task.getResult();

                    postExhibitionAdapter.setOfficeAreas(areas);
                    postExhibitionAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        if (requestCode == REQUESTCODE_AREA && (resultCode == Activity.RESULT_OK)) {
            // The return leaves onActivityResult entirely. No later branch could match anyway,
            // since the request code is REQUESTCODE_AREA.
            if (data == null || !data.hasExtra("areas"))
                return;

            ArrayList<Integer> areaCodes = data.getIntegerArrayListExtra("areas");

            ParseQuery query = ParseQuery.getQuery("Area");
            // Loads the Area objects whose code is among the picked codes, sorted by ascending
            // code. These replace the adapter's office areas.
            query.whereContainedIn("code", areaCodes);
            query.addAscendingOrder("code");

            query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
                @Override
                public Void then(Task<List<ParseObject>> task) throws Exception {
                    List<ParseObject> areas = task.getResult();

                    postExhibitionAdapter.setOfficeAreas(areas);
                    postExhibitionAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        if (requestCode == REQUESTCODE_PICTURE && (resultCode == Activity.RESULT_OK)) {
            // Pictures come back through the application object's shared image cache list rather
            // than through the Intent.
            ParseApplication application = (ParseApplication) getActivity().getApplication();
            List<ImageCache> caches = application.getImageCacheList();

            // A missing list is treated as no pictures, so the adapter ends up with an empty
            // picture list.
            if (caches == null)
                caches = new ArrayList<>();

            // Copied into a new ArrayList before clearImageCacheList. The adapter then holds a
            // list object distinct from the one the application held.
            List<ImageCache> results = new ArrayList<>();
            for (ImageCache cache : caches) {
                results.add(cache);
            }
            application.clearImageCacheList();

            postExhibitionAdapter.setPictures(results);
            postExhibitionAdapter.notifyDataSetChanged();
        }
        if (requestCode == REQUESTCODE_PAST && (resultCode == Activity.RESULT_OK)) {
            String objectId = data.getStringExtra("selectedObjectId");

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Exhibition");
            // The includes fetch the related pictures, the office with its trader, and the
            // categories in the same request. applyExhibitionToFields reads the pictures and
            // office from this object.
            query.include("pictures");
            query.include("office.trader");
            query.include("categories");

            // continueWith runs even on failure, so the fault check leaves the form untouched when
            // the fetch fails.
            query.getInBackground(objectId).continueWith(new Continuation<ParseObject, Void>() {
                @Override
                public Void then(Task<ParseObject> task) throws Exception {
                    if (task.isFaulted()) {
                        return null;
                    }

                    ParseObject exhibition = task.getResult();
                    // The order matters. clear sets exhibition to null and empties pictures, then
                    // setExhibition installs the loaded record, and applyExhibitionToFields reads
                    // from it. Swapping the first two would apply a null exhibition.
                    postExhibitionAdapter.clear(true);
                    postExhibitionAdapter.setExhibition(exhibition);
                    postExhibitionAdapter.applyExhibitionToFields();
                    postExhibitionAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Builds a prefilled text dialog for one form row. OK writes the edited text back to the same
     * field, and cancel leaves the field unchanged. The position-to-field mapping here must match
     * the one in onBindViewHolder, for example position 12 reads getTelephone and writes
     * setTelephone.
     */
    private void inputAlert(final int position) {
        final EditText edit = new EditText(getContext());
        // The text box starts at one line and grows to at most five.
        edit.setMinLines(1);
        edit.setMaxLines(5);

        if (position == 1)
            edit.setText(postExhibitionAdapter.getTitle());
        if (position == 3)
            edit.setText(postExhibitionAdapter.getSubtitle());
        if (position == 5)
            edit.setText(postExhibitionAdapter.getSummary());
        if (position == 7)
            edit.setText(postExhibitionAdapter.getBody());
        if (position == 10)
            edit.setText(postExhibitionAdapter.getBusinessTime());
        if (position == 11)
            edit.setText(postExhibitionAdapter.getBusinessDay());
        if (position == 12)
            edit.setText(postExhibitionAdapter.getTelephone());
        if (position == 13)
            edit.setText(postExhibitionAdapter.getURL());
        if (position == 14)
            edit.setText(postExhibitionAdapter.getMail());

        new AlertDialog.Builder(getContext())
                .setMessage("入力してください")
                .setView(edit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every branch redraws the whole list so the edited row shows the new
                        // text.
                        if (position == 1) {
                            postExhibitionAdapter.setTitle(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                        if (position == 3) {
                            postExhibitionAdapter.setSubtitle(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                        if (position == 5) {
                            postExhibitionAdapter.setSummary(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                        if (position == 7) {
                            postExhibitionAdapter.setBody(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                        if (position == 10) {
                            postExhibitionAdapter.setBusinessTime(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                        if (position == 11) {
                            postExhibitionAdapter.setBusinessDay(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                        if (position == 12) {
                            postExhibitionAdapter.setTelephone(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                        if (position == 13) {
                            postExhibitionAdapter.setURL(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                        if (position == 14) {
                            postExhibitionAdapter.setMail(edit.getText().toString());
                            postExhibitionAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    private void onInputViewClicked(int position) {
        inputAlert(position);
    }

    /**
     * Opens the map screen with the current address. The coordinate is added only when one is set,
     * so on a first entry the map gets the address alone.
     */
    private void onAddressInputClicked() {
        Intent intent = new Intent(getActivity(), GoogleMapsActivity.class);
        intent.putExtra("address", postExhibitionAdapter.getAddress());

        double[] coordinate = postExhibitionAdapter.getCoordinate();
        if (coordinate != null) {
            intent.putExtra("coordinate", coordinate);
        }

        startActivityForResult(intent, REQUESTCODE_ADDRESS);
    }

    /**
     * Opens a single-choice list of the trader's offices by objectId, preselecting the current
     * office when there is one. The choice returns under REQUESTCODE_OFFICE. Nothing opens while
     * the office list is empty.
     */
    private void onOfficeSelectionClicked() {
        List<ParseObject> offices = postExhibitionAdapter.getOffices();
        if (offices.isEmpty()) {
            return;
        }

        ArrayList<String> list = new ArrayList<>();
        for (ParseObject office : offices) {
            list.add(office.getObjectId());
        }

        ParseObject selectedOffice = postExhibitionAdapter.getOffice();
        Intent intent = new Intent(getActivity(), SelectOneActivity.class);
        intent.putExtra("className", "Office");
        intent.putStringArrayListExtra("objectIdList", list);

        if (selectedOffice != null) {
            intent.putExtra("selectedObjectId", selectedOffice.getObjectId());
        }
        intent.putExtra("title", "事業所を選択");
        startActivityForResult(intent, REQUESTCODE_OFFICE);
    }

    /**
     * Area selection needs a chosen office first. Otherwise the tap is ignored.
     */
    private void onAreaSelectionClicked() {
        if (postExhibitionAdapter.getOffice() == null) {
            return;
        }
        List<ParseObject> areas = postExhibitionAdapter.getOfficeAreas();
        List<Integer> areaCodes = new ArrayList<>();

        for (ParseObject area : areas) {
            // Only the numeric codes are sent. For example, areas with codes 13 and 14 go out as
            // [13, 14], and the result is looked up again by code in onActivityResult.
            areaCodes.add(area.getInt("code"));
        }

        Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
        // The ArrayList is put as a Serializable. The result comes back as an integer ArrayList
        // extra.
        intent.putExtra("areas", (Serializable) areaCodes);
        startActivityForResult(intent, REQUESTCODE_AREA);
    }

    private void onPictureSelectionClicked() {
        List<ImageCache> caches = postExhibitionAdapter.getPictures();
        // Current pictures are handed to the picture screen through the application's image cache
        // list, as a copy. When there are none, nothing is set and the screen is just opened.
        if (caches != null && !caches.isEmpty()) {
            List<ImageCache> results = new ArrayList<>();
            for (ImageCache cache : caches) {
                results.add(cache);
            }
            ParseApplication application = (ParseApplication) getActivity().getApplication();
            application.setImageCacheList(results);
        }
        Intent intent = new Intent(getActivity(), PhotoStageActivity.class);
        startActivityForResult(intent, REQUESTCODE_PICTURE);
    }

    /**
     * Lists the trader's past exhibitions that can be reopened for editing and opens a
     * single-choice screen over them. The chosen objectId returns under REQUESTCODE_PAST, where
     * the record is loaded into the form.
     */
    public void editClicked() {
        ParseQuery<ParseObject> query = new ParseQuery<>("Exhibition");

        ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
        // Restricts results to exhibitions whose office belongs to the adapter's trader, through a
        // nested Office query.
        officeQuery.whereEqualTo("trader", postExhibitionAdapter.getTrader());
        query.whereMatchesQuery("office", officeQuery);

        // Keeps only exhibitions with a category whose code is in traderPostExhibitionCodes, the
        // same code list the adapter is built with.
        ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
        categoryQuery.whereContainedIn("code", Utility.traderPostExhibitionCodes);
        query.whereMatchesQuery("categories", categoryQuery);

        // Soft-deleted records (deleted true) and records not marked valid are left out.
        query.whereEqualTo("deleted", false);
        query.whereEqualTo("validation", true);

        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                // The list may arrive after the user has left the screen.
                if (!isAdded()) {
                    return null;
                }
                List<ParseObject> exhibitions = task.getResult();
                List<String> results = new ArrayList<>();
                for (ParseObject exhibition : exhibitions) {
                    results.add(exhibition.getObjectId());
                }
                Intent intent = new Intent(getActivity(), SelectOneActivity.class);
                intent.putExtra("className", "Exhibition");
                // The cast holds because results was created as an ArrayList above.
                intent.putStringArrayListExtra("objectIdList", (ArrayList<String>) results);

                ParseObject exhibition = postExhibitionAdapter.getExhibition();
                // The record being edited, if any, is preselected in the chooser.
                if (exhibition != null) {
                    intent.putExtra("selectedObjectId", exhibition.getObjectId());
                }
                intent.putExtra("title", "展示場編集");
                startActivityForResult(intent, REQUESTCODE_PAST);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Refreshes the cached connection flag each time it is called and shows a long toast when
     * there is no connection, so callers only need to return on false.
     */
    private boolean isConnected() {
        isConnected = Utility.isConnected(getActivity());

        if (!isConnected) {
            Toast.makeText(getActivity(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    /**
     * Owns the form. Rows 0 to 18 are fixed: headers at 0, 2, 4, 6 and 8; text fields at 1, 3, 5
     * and 7; label-and-value rows at 9 to 17; the post or edit button row at 18. onBindViewHolder
     * and getItemViewType must agree on this layout, and so must the fragment's click handler and
     * inputAlert.
     */
    private static class TraderPostExhibitionRecyclerAdapter extends TraderPostBaseRecyclerAdapter {
        private final static int HEADER = 0;
        private final static int ITEM = 1;
        private final static int INPUTITEM = 2;
        private final static int VALUEINPUTITEM = 3;
        private final static int VALUEDETAILITEM = 4;
        private final static int SWITCHITEM = 5;
        private final static int BUTTONITEM = 6;
        private final static int EMPTY = 7;
        private final static int OFFLINE = 8;
        /**
         * Self-reference used by the button click listeners in onBindViewHolder to call back into
         * this adapter.
         */
        private TraderPostExhibitionRecyclerAdapter postExhibitionAdapter = this;
        /**
         * Views from the last bind of each row. They stay null until that row has been bound,
         * which is why validation and resetError check for null.
         */
        private TextView textViewTitle;
        private TextView textViewSubtitle;
        private TextView textViewSummary;
        private TextView textViewBody;
        /**
         * When false, the list shows a single offline row and binds nothing else.
         */
        private boolean isConnected = true;
        private ViewGroup parseParent;
        private Context context;

        /**
         * Form text values. An empty string means "not entered", and validation tests for exactly
         * that.
         */
        private String messageTitle = "";
        private String messageSubtitle = "";
        private String messageSummary = "";
        private String messageBody = "";

        /**
         * The loaded past record, or null for a new post. It decides whether row 18 shows post or
         * edit and delete, and whether postButtonClicked updates this object or creates a new one.
         */
        private ParseObject exhibition = null;

        private TextView textViewAddressInput;
        private TextView textViewAddressValue;
        /**
         * Two elements when set, latitude then longitude. Null means no map point has been picked
         * yet.
         */
        private double[] coordinate = null;
        private String messageAddress = "";

        private TextView textViewBusinessTimeInput;
        private TextView textViewBusinessTimeValue;
        private String messageBusinessTime = "";
        private TextView textViewBusinessDayInput;
        private TextView textViewBusinessDayValue;
        private String messageBusinessDay = "";
        private TextView textViewFee;

        /**
         * Reassigned by setPictures and emptied in place by clear.
         */
        private List<ImageCache> pictures = new ArrayList<>();
        private String messagePictures = "";

        private TextView textViewTelephoneInput;
        private TextView textViewTelephoneValue;
        private String messageTelephone = "";
        private TextView textViewURLInput;
        private TextView textViewURLValue;
        private String messageURL = "";
        private TextView textViewMailInput;
        private TextView textViewMailValue;
        private String messageMail = "";

        /**
         * Row labels indexed by position. Its size of 19 sets the row count.
         */
        private List<String> menus = new ArrayList<>();
        private String messageOfficeName = "";
        private String messageOfficeAreas = "";
        /**
         * Placeholder shown on the areas row when it has no text. update sets it based on whether
         * an office is chosen.
         */
        private String messageOfficeAreasHint = "";

        private TextView textViewOfficeDetail;
        private TextView textViewOfficeValue;
        private TextView textViewOfficeAreasDetail;
        private TextView textViewOfficeAreasValue;

        public TraderPostExhibitionRecyclerAdapter(Context context, ViewGroup parseParent, boolean isConnected) {
            // The category codes go to the base adapter, which postButtonClicked uses as the
            // categories of a new record.
            super(Utility.traderPostExhibitionCodes);
            this.context = context;
            this.parseParent = parseParent;
            this.isConnected = isConnected;

            // Nineteen labels, one per row. The empty entries belong to the four text rows, which
            // show their value instead of a label, and to the button row.
            menus.addAll(Arrays.asList("展示場名", "", "サブタイトル", "", "概要", "", "内容", "", "展示場情報", "場所", "時間", "定休日", "電話番号", "ホームページアドレス", "メールアドレス", "事業所", "営業エリア", "画像", ""));
            // Computes the office name, areas text and areas hint from the inherited office state
            // at construction.
            update();
        }

        public ParseObject getExhibition() {
            return this.exhibition;
        }

        public void setExhibition(ParseObject exhibition) {
            this.exhibition = exhibition;
        }

        public String getTitle() {
            return messageTitle;
        }

        public void setTitle(String title) {
            messageTitle = title;
        }

        public String getSubtitle() {
            return messageSubtitle;
        }

        public void setSubtitle(String subtitle) {
            messageSubtitle = subtitle;
        }

        public String getSummary() {
            return messageSummary;
        }

        public void setSummary(String message) {
            messageSummary = message;
        }

        public String getBody() {
            return messageBody;
        }

        public void setBody(String message) {
            messageBody = message;
        }

        public double[] getCoordinate() {
            return coordinate;
        }

        public void setCoordinate(double[] coordinate) {
            this.coordinate = coordinate;
        }

        public String getAddress() {
            return messageAddress;
        }

        public void setAddress(String message) {
            messageAddress = message;
        }

        public String getBusinessTime() {
            return messageBusinessTime;
        }

        public void setBusinessTime(String message) {
            messageBusinessTime = message;
        }

        public String getBusinessDay() {
            return messageBusinessDay;
        }

        public void setBusinessDay(String message) {
            messageBusinessDay = message;
        }

        public String getTelephone() {
            return messageTelephone;
        }

        public void setTelephone(String message) {
            messageTelephone = message;
        }

        public String getURL() {
            return messageURL;
        }

        public void setURL(String message) {
            messageURL = message;
        }

        public String getMail() {
            return messageMail;
        }

        public void setMail(String mail) {
            messageMail = mail;
        }

        @Override
        public void setOffice(ParseObject office) {
            super.setOffice(office);
            // Refreshes only the office name text. The areas hint keeps whatever update last set.
            updateOfficeString();
        }

        @Override
        public void setOfficeAreas(List<ParseObject> areas) {
            super.setOfficeAreas(areas);
            // Recomputes the areas text from the new list, for example three areas give "3 地域".
            updateOfficeAreasString();
        }

        public void setPictures(List<ImageCache> caches) {
            pictures = caches;
            // Recomputes the picture count text. The list must not be null, since
            // updatePicturesString calls isEmpty on it.
            updatePicturesString();
        }

        public List<ImageCache> getPictures() {
            return pictures;
        }

        /**
         * Rebuilds the office-related display strings. With an office set, the name comes from its
         * "name" field and the hint switches to the "no areas" message. Without one, the name is
         * empty and the hint asks for an office. The areas text is the count, for example two
         * areas give "2 地域", or empty when there are none.
         */
        @Override
        public void update() {
            if (office != null) {
                this.messageOfficeName = office.getString("name");
                this.messageOfficeAreasHint = "地域が設定されていません";
            } else {
                this.messageOfficeName = "";
                this.messageOfficeAreasHint = "事業所を選択してください";
            }
            if (!officeAreas.isEmpty()) {
                this.messageOfficeAreas = officeAreas.size() + " 地域";
            } else {
                this.messageOfficeAreas = "";
            }
        }

        private void updateOfficeString() {
            messageOfficeName = office.getString("name");
        }

        private void updateOfficeAreasString() {
            // Unlike update, an empty area list here sets the "no areas" message as the row text
            // rather than as the hint.
            if (officeAreas.isEmpty()) {
                messageOfficeAreas = "地域が設定されていません";
            } else {
                messageOfficeAreas = officeAreas.size() + " 地域";
            }
        }

        private void updatePicturesString() {
            // Example: two picture entries give "2 ファイル". No pictures give an empty string.
            if (pictures.isEmpty()) {
                messagePictures = "";
            } else {
                messagePictures = pictures.size() + " ファイル";
            }
        }

        /**
         * Checks the required fields: title, summary, body, address with coordinate, business day,
         * business time, office and at least one area. Subtitle, telephone, URL, mail and pictures
         * are optional. Each failing field turns false the result and colors its bound views. All
         * checks run, so every missing field is marked in one pass.
         */
        @Override
        public boolean validation() {
            boolean result = true;
            // Clears previous error colors first, so a field fixed since the last attempt loses
            // its highlight.
            resetError();

            if (messageTitle.isEmpty()) {
                result &= false;
                if (textViewTitle != null)
                    setErrorColor(context, textViewTitle);
            }

            if (messageSummary.isEmpty()) {
                result &= false;
                if (textViewSummary != null)
                    setErrorColor(context, textViewSummary);
            }

            if (messageBody.isEmpty()) {
                result &= false;
                if (textViewBody != null)
                    setErrorColor(context, textViewBody);
            }

            // The address counts as missing when either the text or the map point is absent. Both
            // cases color the same view.
            if (messageAddress.isEmpty() || coordinate == null) {
                result &= false;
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

            if (messageBusinessDay.isEmpty()) {
                result &= false;
                if (textViewBusinessDayInput != null)
                    setErrorColor(context, textViewBusinessDayInput);
                if (textViewBusinessDayValue != null)
                    setErrorColor(context, textViewBusinessDayValue);
            }

            if (messageBusinessTime.isEmpty()) {
                result &= false;
                if (textViewBusinessTimeInput != null)
                    setErrorColor(context, textViewBusinessTimeInput);
                if (textViewBusinessTimeValue != null)
                    setErrorColor(context, textViewBusinessTimeValue);
            }

            if (office == null) {
                result &= false;
                if (textViewOfficeDetail != null)
                    setErrorColor(context, textViewOfficeDetail);
            }

            if (officeAreas.isEmpty()) {
                result &= false;
                if (textViewOfficeAreasDetail != null)
                    setErrorColor(context, textViewOfficeAreasDetail);
            }

            return result;
        }

        private void resetError() {
            if (textViewTitle != null)
                resetErrorColor(context, textViewTitle);
            if (textViewSummary != null)
                resetErrorColor(context, textViewSummary);
            if (textViewBody != null)
                resetErrorColor(context, textViewBody);
            if (textViewAddressInput != null)
                resetErrorColor(context, textViewAddressInput);
            if (textViewBusinessTimeInput != null)
                resetErrorColor(context, textViewBusinessTimeInput);
            if (textViewBusinessTimeValue != null)
                resetErrorColor(context, textViewBusinessTimeValue);
            if (textViewBusinessDayInput != null)
                resetErrorColor(context, textViewBusinessDayInput);
            if (textViewBusinessDayValue != null)
                resetErrorColor(context, textViewBusinessDayValue);
            if (textViewOfficeDetail != null)
                resetErrorColor(context, textViewOfficeDetail);
            if (textViewOfficeAreasDetail != null)
                resetErrorColor(context, textViewOfficeAreasDetail);
        }

        /**
         * Saves the form as an Exhibition. Failed validation only redraws the list. Otherwise it
         * fills either the loaded record (edit) or a new one (post), builds the picture list, sets
         * the areas relation and passes the object on to saveTarget.
         */
        public void postButtonClicked() {
            if (!validation()) {
                notifyDataSetChanged();
                return;
            }
            // The current user gets read and write access, the Administrator role gets read and
            // write access, and everyone can read.
            final ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
            acl.setRoleReadAccess("Administrator", true);
            acl.setRoleWriteAccess("Administrator", true);
            acl.setPublicReadAccess(true);

            // Reusing the loaded object makes the save an update of the same record rather than a
            // new row.
            ParseObject postExhibition = (exhibition == null) ? new ParseObject("Exhibition") : exhibition;
            postExhibition.put("title", messageTitle);
            postExhibition.put("subtitle", messageSubtitle);
            postExhibition.put("summary", messageSummary);
            postExhibition.put("body", messageBody);
            // An edited record keeps its stored categories. A new one uses the categories passed
            // to the base adapter.
            postExhibition.put("categories", (exhibition != null) ? exhibition.getList("categories") : categories);
            postExhibition.put("address", messageAddress);
            // coordinate is non-null here because validation fails when it is null.
            postExhibition.put("location", new ParseGeoPoint(coordinate[0], coordinate[1]));
            postExhibition.put("office", office);
            postExhibition.put("isHoliday", true);
            postExhibition.put("businessDay", messageBusinessDay);
            postExhibition.put("businessTime", messageBusinessTime);
            postExhibition.put("tel", messageTelephone);
            postExhibition.put("url", messageURL);
            postExhibition.put("mailAddress", messageMail);

            // Saving clears any soft-delete flag and marks the record valid, which keeps it
            // visible to editClicked's filter.
            postExhibition.put("deleted", false);
            postExhibition.put("validation", true);

            List<ParseObject> pictureObjects = new ArrayList<>();
            final List<String> newFileNames = new ArrayList<>();

            // Each current picture either reuses a Picture object from the record as loaded or
            // gets a new Picture object. The new objects carry the file, its name and the same
            // ACL.
            for (ImageCache cache : pictures) {
                ParseObject picture = null;
                for (ParseObject pic : picturesBeforeEdit) {
                    // A loaded Picture is reused only when its name matches and the file is not
                    // dirty, meaning the file has already been uploaded. For example, an unchanged
                    // "a.jpg" keeps its old Picture object, while a newly chosen file always gets
                    // a new one.
                    if (pic.getString("name").equals(cache.file.getName()) && cache.file.isDirty() == false) {
                        picture = pic;
                        break;
                    }
                }
                // Names are collected for every current picture, reused or new, and passed to
                // saveTarget together with the object.
                newFileNames.add(cache.file.getName());

                if (picture != null) {
                    pictureObjects.add(picture);
                } else {
                    ParseObject newPicture = new ParseObject("Picture");
                    newPicture.put("file", cache.file);
                    newPicture.put("name", cache.file.getName());
                    newPicture.setACL(acl);
                    pictureObjects.add(newPicture);
                }
            }

            postExhibition.put("pictures", pictureObjects);
            postExhibition.setACL(acl);

            if (exhibition != null) {
                // An existing record's areas relation is handed to Utility.updateRelation with the
                // current areas. A new record has each area added to an empty relation instead.
                Utility.updateRelation(postExhibition, officeAreas);
                saveTarget(postExhibition, newFileNames);
            } else {
                ParseRelation relation = postExhibition.getRelation("areas");
                for (ParseObject area : officeAreas) {
                    relation.add(area);
                }
                saveTarget(postExhibition, newFileNames);
            }
        }

        /**
         * Soft delete: the record is only flagged, and editClicked's deleted == false filter then
         * hides it. This requires a loaded exhibition; the delete button is only bound when one is
         * set. After a successful save, the form is cleared with isSetSameAddress set to false.
         */
        public void deleteButtonClicked() {
            exhibition.put("deleted", true);
            exhibition.saveInBackground().onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    clear(false);
                    update();
                    notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        /**
         * Resets every form field held in this class, including the loaded record and the picture
         * list, then lets the base class reset its own state with the given flag.
         */
        @Override
        public void clear(boolean isSetSameAddress) {
            exhibition = null;
            messageTitle = "";
            messageSubtitle = "";
            messageSummary = "";
            messageBody = "";
            messageAddress = "";
            messageBusinessTime = "";
            messageBusinessDay = "";
            messageTelephone = "";
            messageURL = "";
            messageMail = "";
            coordinate = null;
            // Empties the current list object in place rather than replacing it.
            pictures.clear();
            messagePictures = "";

            super.clear(isSetSameAddress);
        }

        /**
         * Fills the form from exhibition. It expects exhibition to be set, to have a "location",
         * and to have been fetched with its pictures included, as the REQUESTCODE_PAST query does.
         * Pictures are appended, so the form must be cleared before this runs.
         */
        private void applyExhibitionToFields() {
            messageTitle = exhibition.getString("title");
            messageSubtitle = exhibition.getString("subtitle");
            messageSummary = exhibition.getString("summary");
            messageBody = exhibition.getString("body");
            messageBusinessDay = exhibition.getString("businessDay");
            messageBusinessTime = exhibition.getString("businessTime");
            messageAddress = exhibition.getString("address");

            ParseGeoPoint location = exhibition.getParseGeoPoint("location");
            // Stored in the same latitude-then-longitude order the map screen returns.
            coordinate = new double[]{location.getLatitude(), location.getLongitude()};
            messageTelephone = exhibition.getString("tel");
            messageURL = exhibition.getString("url");
            messageMail = exhibition.getString("mailAddress");

            office = exhibition.getParseObject("office");

            // Marks offices and areas as already loaded before restoring the areas from the
            // record.
            isLoadedOffices = true;
            isLoadedOfficeAreas = true;

            restoreAreas(exhibition);
            // Called after restoreAreas so the office name, areas count and hint reflect the
            // restored state.
            update();

            List<ParseObject> exhibitionPictures = exhibition.getList("pictures");

            if (!exhibitionPictures.isEmpty()) {
                for (ParseObject pic : exhibitionPictures) {
                    ParseFile file = pic.getParseFile("file");
                    ImageCache cache = new ImageCache();
                    cache.file = file;
                    pictures.add(cache);

                    String name = pic.getString("name");
                    // Each loaded picture's name is also recorded in the inherited
                    // fileNamesBeforeEdit list.
                    fileNamesBeforeEdit.add(name);
                }
            }
            // Kept so postButtonClicked can match unchanged pictures back to their existing
            // Picture objects.
            picturesBeforeEdit = exhibitionPictures;
            updatePicturesString();
        }

        /**
         * Inflates one layout per view type and tags its root view. The fragment's click handler
         * depends on these tags. An unknown type returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == EMPTY) {
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                emptyView.setTag("empty");
                return new EmptyViewHolder(emptyView);
            }

            if (viewType == OFFLINE) {
                View offlineView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                offlineView.setTag("offline");
                return new OfflineViewHolder(offlineView);
            }

            if (viewType == HEADER) {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_header_item, parent, false);
                headerView.setTag("header");
                return new HeaderViewHolder(headerView);
            }
            if (viewType == INPUTITEM) {
                View inputView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_input_item, parent, false);
                inputView.setTag("input");
                return new InputViewHolder(inputView);
            }
            if (viewType == VALUEINPUTITEM) {
                View valueInputView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_value_input_item, parent, false);
                valueInputView.setTag("valueinput");
                return new ValueInputViewHolder(valueInputView);
            }
            if (viewType == VALUEDETAILITEM) {
                View valueDetailView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_value_detail_item, parent, false);
                valueDetailView.setTag("valuedetail");
                return new ValueDetailViewHolder(valueDetailView);
            }
            if (viewType == SWITCHITEM) {
                View switchView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_value_switch_item, parent, false);
                switchView.setTag("switch");
                return new SwitchViewHolder(switchView);
            }
            if (viewType == BUTTONITEM) {
                View buttonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_button_post_item, parent, false);
                buttonView.setTag("button");
                return new ButtonViewHolder(buttonView);
            }
            if (viewType == ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_value_item, parent, false);
                view.setTag("valueitem");
                return new ItemViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // In offline mode the single offline row needs no data.
            if (!isConnected) {
                return;
            }
            // Header rows show their label from menus.
            if (position == 0 || position == 2 || position == 4 || position == 6 || position == 8) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                TextView textView = headerViewHolder.itemView.findViewById(R.id.item_text);
                textView.setText(menus.get(position));
            }

            // Text rows show their current value and keep the TextView so validation can color it.
            if (position == 1 || position == 3 || position == 5 || position == 7) {
                InputViewHolder inputViewHolder = (InputViewHolder) holder;
                TextView textView = inputViewHolder.itemView.findViewById(R.id.text);
                if (position == 1) {
                    textView.setText(messageTitle);
                    textViewTitle = textView;
                }
                if (position == 3) {
                    textView.setText(messageSubtitle);
                    textViewSubtitle = textView;
                }
                if (position == 5) {
                    textView.setText(messageSummary);
                    textViewSummary = textView;
                }
                if (position == 7) {
                    textView.setText(messageBody);
                    textViewBody = textView;
                }
            }

            // Label-and-value rows: the label comes from menus and the value is shown in the
            // detail view with a hint when it is empty. Rows 9 to 16 store both views for error
            // coloring.
            if (position >= 9 && position <= 17) {
                ValueDetailViewHolder valueDetailViewHolder = (ValueDetailViewHolder) holder;
                TextView value = valueDetailViewHolder.itemView.findViewById(R.id.value);
                value.setText(menus.get(position));

                TextView detail = valueDetailViewHolder.itemView.findViewById(R.id.detail);
                if (position == 9) {
                    detail.setText(messageAddress);
                    detail.setHint("入力してください");
                    textViewAddressInput = detail;
                    textViewAddressValue = value;
                }
                if (position == 10) {
                    detail.setText(messageBusinessTime);
                    detail.setHint("入力してください");
                    textViewBusinessTimeInput = detail;
                    textViewBusinessTimeValue = value;
                }
                if (position == 11) {
                    detail.setText(messageBusinessDay);
                    detail.setHint("入力してください");
                    textViewBusinessDayInput = detail;
                    textViewBusinessDayValue = value;
                }
                if (position == 12) {
                    detail.setText(messageTelephone);
                    detail.setHint("入力してください");
                    textViewTelephoneInput = detail;
                    textViewTelephoneValue = value;
                }
                if (position == 13) {
                    detail.setText(messageURL);
                    detail.setHint("入力してください");
                    textViewURLInput = detail;
                    textViewURLValue = value;
                }
                if (position == 14) {
                    detail.setText(messageMail);
                    detail.setHint("入力してください");
                    textViewMailInput = detail;
                    textViewMailValue = value;
                }
                if (position == 15) {
                    detail.setText(messageOfficeName);
                    detail.setHint("選択してください");
                    textViewOfficeDetail = detail;
                    textViewOfficeValue = value;
                }
                if (position == 16) {
                    detail.setText(messageOfficeAreas);
                    // The hint follows the office state: it asks for an office when none is
                    // chosen, and otherwise says no areas are set.
                    detail.setHint(messageOfficeAreasHint);
                    textViewOfficeAreasDetail = detail;
                    textViewOfficeAreasValue = value;
                }
                if (position == 17) {
                    // Row 17 shows only the picture count. Its views are not stored, since
                    // pictures are not validated.
                    detail.setText(messagePictures);
                    detail.setHint("選択してください");
                }
            }

            if (position == 18) {
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
                Button postButton = buttonViewHolder.itemView.findViewById(R.id.postButton);

                LinearLayout edit = buttonViewHolder.itemView.findViewById(R.id.edit);
                // A new post shows only the post button. A loaded record shows the edit group
                // instead. INVISIBLE keeps the hidden control's space in the layout.
                if (exhibition == null) {
                    postButton.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.INVISIBLE);

                    postButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postExhibitionAdapter.postButtonClicked();
                        }
                    });
                } else {
                    postButton.setVisibility(View.INVISIBLE);
                    edit.setVisibility(View.VISIBLE);

                    Button editPostButton = buttonViewHolder.itemView.findViewById(R.id.editButton);
                    // Edit uses the same save path as posting. postButtonClicked writes into the
                    // loaded exhibition, so this updates the record.
                    editPostButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postExhibitionAdapter.postButtonClicked();
                        }
                    });
                    Button deletePostButton = buttonViewHolder.itemView.findViewById(R.id.deleteButton);
                    deletePostButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postExhibitionAdapter.deleteButtonClicked();
                        }
                    });
                }
            }

        }

        /**
         * Online, the count equals menus.size(), which is 19, so positions run from 0 to 18.
         */
        @Override
        public int getItemCount() {
            if (!isConnected)
                return 1;
            return menus.size();
        }

        /**
         * Must classify positions exactly as onBindViewHolder casts them. For example, position 9
         * must be VALUEDETAILITEM, or the cast to ValueDetailViewHolder would fail.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isConnected)
                return OFFLINE;
            if (position == 0 || position == 2 || position == 4 || position == 6 || position == 8) {
                return HEADER;
            } else if (position == 1 || position == 3 || position == 5 || position == 7) {
                return INPUTITEM;
            } else if (position >= 9 && position <= 17) {
                return VALUEDETAILITEM;
            } else if (position == 18) {
                return BUTTONITEM;
            } else {
                return ITEM;
            }
        }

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


        private static class InputViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public InputViewHolder(View v) {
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

        private static class ItemViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public ItemViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }

        /**
         * Header rows find their label TextView through this holder's itemView in
         * onBindViewHolder.
         */
        private static class HeaderViewHolder extends RecyclerView.ViewHolder {
            public View itemView;

            public HeaderViewHolder(View v) {
                super(v);
                itemView = v;
            }
        }
    }
}
