/*
 * Builds a form for creating, editing and flag-deleting a StaffIntroduction record on the Parse
 * backend, laid out as a 27-row RecyclerView in which even rows are captions and odd rows hold
 * values. The fragment only routes input: a tap on odd rows 3 to 23 opens a text dialog, row 1
 * launches SelectOneActivity to pick an office, row 25 launches PhotoSelectionActivity, and the
 * menu action opens a picker over existing records. Each edit is written into the nested adapter,
 * which owns all form state, and notifyDataSetChanged then redraws the rows. Child activities
 * report back through onActivityResult, keyed by the three request codes. A chosen past record is
 * fetched, the adapter is cleared, and the record is copied into its fields. The adapter's bottom
 * row posts the form, updates the loaded record or marks it deleted.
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
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no form data itself; taps, dialogs and activity results are all turned into calls on
 * postStaffIntroductionAdapter.
 */
public class TraderPostStaffIntroductionFragment extends Fragment {

    /**
     * Request codes that let onActivityResult tell which child activity returned: the office
     * picker, photo selection, and the past-record picker started by editClicked.
     */
    private static final int REQUESTCODE_OFFICE = 1042;
    private static final int REQUESTCODE_PICTURE = 1044;
    private static final int REQUESTCODE_PAST = 1045;

    private MenuItem menuItem;

    /**
     * Result of the latest connectivity check made by isConnected(), refreshed on every row tap;
     * starts true.
     */
    private boolean isConnected = true;

    private RecyclerView recyclerView;
    private TraderPostStaffIntroductionRecyclerAdapter postStaffIntroductionAdapter;
    private RecyclerView.ItemDecoration itemDecoration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu, and the menu action
        // that opens past records would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_trader_post_staff_introduction, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Rows stack vertically in one column, so the adapter position is the visual order from
        // top to bottom.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (itemDecoration != null)
            itemDecoration = null;
        // A fresh divider decoration is created and attached each time the view is built.
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        // The adapter is created with isConnected true, so its single-row offline layout is never
        // used by this fragment. Because the adapter owns all form state, a rebuilt view starts
        // with a blank form.
        postStaffIntroductionAdapter = new TraderPostStaffIntroductionRecyclerAdapter(getActivity(), recyclerView, true);
        recyclerView.setAdapter(postStaffIntroductionAdapter);

        // With no off-screen view cache, every row scrolled back into view goes through
        // onBindViewHolder again, which refreshes the TextView references the adapter keeps for
        // error colouring.
        recyclerView.setItemViewCacheSize(0);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Each tap re-checks the network first; when offline a toast is shown and the tap
                // does nothing.
                if (!isConnected())
                    return;

                if (view.getTag().equals("input") || view.getTag().equals("valueinput")) {

                }

                if (view.getTag().equals("valuedetail")) {

                }

                // Positions follow the adapter's layout: 1 is the office value row, odd rows 3 to
                // 23 are the text fields (3 is the name, 23 the message), and 25 is the photo row.
                // Even caption rows and the button row 26 match no branch and do nothing here.
                if (position == 1)
                    onOfficeSelectionClicked();

                if (position == 3)
                    onInputViewClicked(position);

                if (position == 5)
                    onInputViewClicked(position);

                if (position == 7)
                    onInputViewClicked(position);

                if (position == 9)
                    onInputViewClicked(position);

                if (position == 11)
                    onInputViewClicked(position);

                if (position == 13)
                    onInputViewClicked(position);

                if (position == 15)
                    onInputViewClicked(position);

                if (position == 17)
                    onInputViewClicked(position);

                if (position == 19)
                    onInputViewClicked(position);

                if (position == 21)
                    onInputViewClicked(position);

                if (position == 23)
                    onInputViewClicked(position);

                if (position == 25)
                    onPictureSelectionClicked();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Added with no id and with order 100, and always shown in the action bar; its title
        // labels the entry for opening existing records.
        menuItem = menu.add(Menu.NONE, Menu.NONE, 100, "過去記事");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every selected menu item reaches editClicked, whichever item it is, before the default
        // handling runs.
        editClicked();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a dialog whose text box is pre-filled with the adapter's current value for the tapped
     * row. On OK, the edited text is written back through the matching setter. Positions map to
     * fields in the same order as the adapter's input rows, for example 7 to motto and 15 to alma
     * mater. Cancel closes the dialog without touching the adapter.
     */
    private void inputAlert(final int position) {

        final EditText edittext = new EditText(getContext());
        edittext.setMinLines(1);
        // The box grows from one to five lines, so longer answers such as the introduction stay
        // readable while being edited.
        edittext.setMaxLines(5);

        // A position outside the odd rows 3 to 23 matches no branch, leaving the box empty, and
        // the OK handler then stores nothing.
        if (position == 3)
            edittext.setText(postStaffIntroductionAdapter.getName());
        if (position == 5)
            edittext.setText(postStaffIntroductionAdapter.getIntro());
        if (position == 7)
            edittext.setText(postStaffIntroductionAdapter.getMotto());
        if (position == 9)
            edittext.setText(postStaffIntroductionAdapter.getDivision());
        if (position == 11)
            edittext.setText(postStaffIntroductionAdapter.getPosition());
        if (position == 13)
            edittext.setText(postStaffIntroductionAdapter.getBirthPlace());
        if (position == 15)
            edittext.setText(postStaffIntroductionAdapter.getAlmaMater());
        if (position == 17)
            edittext.setText(postStaffIntroductionAdapter.getHobby());
        if (position == 19)
            edittext.setText(postStaffIntroductionAdapter.getSpecialSkill());
        if (position == 21)
            edittext.setText(postStaffIntroductionAdapter.getQualification());
        if (position == 23)
            edittext.setText(postStaffIntroductionAdapter.getMessage());

        new AlertDialog.Builder(getContext())
                .setMessage("入力してください")
                .setView(edittext)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is stored exactly as typed, including an empty string, which
                        // validation later treats as missing. notifyDataSetChanged rebinds the
                        // rows so the new value appears in its row.
                        if (position == 3) {
                            postStaffIntroductionAdapter.setName(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 5) {
                            postStaffIntroductionAdapter.setIntro(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 7) {
                            postStaffIntroductionAdapter.setMotto(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 9) {
                            postStaffIntroductionAdapter.setDivision(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 11) {
                            postStaffIntroductionAdapter.setPosition(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 13) {
                            postStaffIntroductionAdapter.setBirthPlace(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 15) {
                            postStaffIntroductionAdapter.setAlmaMater(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 17) {
                            postStaffIntroductionAdapter.setHobby(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 19) {
                            postStaffIntroductionAdapter.setSpecialSkill(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 21) {
                            postStaffIntroductionAdapter.setQualification(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
                        }
                        if (position == 23) {
                            postStaffIntroductionAdapter.setMessage(edittext.getText().toString());
                            postStaffIntroductionAdapter.notifyDataSetChanged();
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
     * Launches the office picker only when the adapter already holds a non-empty office list; with
     * an empty list the tap is ignored. The picker receives the candidate object ids, the
     * currently chosen office id if any, and a title, and replies under REQUESTCODE_OFFICE.
     */
    private void onOfficeSelectionClicked() {

        List<ParseObject> offices = postStaffIntroductionAdapter.getOffices();
        if (offices.isEmpty())
            return;
        List<String> list = new ArrayList<>();
        for (ParseObject office : offices) {
            list.add(office.getObjectId());
        }
        ParseObject selectedObject = postStaffIntroductionAdapter.getOffice();
        Intent intent = new Intent(getActivity(), SelectOneActivity.class);
        intent.putExtra("className", "Office");
        // The raw cast satisfies putStringArrayListExtra, which needs an ArrayList; list was
        // created as an ArrayList on the line above its loop.
        intent.putStringArrayListExtra("objectIdList", (ArrayList)list);
        if (selectedObject != null)
            intent.putExtra("selectedObjectId", selectedObject.getObjectId());
        intent.putExtra("title", "事業所を選択");
        startActivityForResult(intent, REQUESTCODE_OFFICE);
    }

    /**
     * Hands the current photo to PhotoSelectionActivity through the application object rather than
     * through the Intent, and signals its presence with hasImageCache. The result handler later
     * reads the edited image from the same application slot and then empties it.
     */
    private void onPictureSelectionClicked() {

        Intent intent = new Intent(getActivity(), PhotoSelectionActivity.class);

        ImageCache imageCache = postStaffIntroductionAdapter.getPicture();
        if (imageCache != null) {
            ParseApplication application = (ParseApplication)getActivity().getApplication();
            application.setImageCache(imageCache);
            intent.putExtra("hasImageCache", true);
        }

        startActivityForResult(intent, REQUESTCODE_PICTURE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        // Only the object id comes back, so the full Office is fetched by id. onSuccess runs only
        // when the fetch succeeds, and on the UI thread so the adapter can be changed and redrawn.
        // setOffice also refreshes the office name shown in row 1.
        if (requestCode == REQUESTCODE_OFFICE && resultCode == Activity.RESULT_OK) {
            String selectedObjectId = data.getStringExtra("selectedObjectId");
            ParseQuery parseQuery = new ParseQuery("Office");
            parseQuery.getInBackground(selectedObjectId).onSuccess(new Continuation<ParseObject, Void>() {
                @Override
                public Void then(Task<ParseObject> task) throws Exception {
                    ParseObject selectedObject = task.getResult();
                    postStaffIntroductionAdapter.setOffice(selectedObject);
                    postStaffIntroductionAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        if (requestCode == REQUESTCODE_PICTURE && resultCode == Activity.RESULT_OK) {
            // Missing extras default to true, so a result without them counts as a selected,
            // edited photo. selection false removes the photo; selection true with edited false
            // keeps the current photo unchanged.
            boolean isSelection = data.getBooleanExtra("selection", true);
            if (isSelection) {
                boolean isEdited = data.getBooleanExtra("edited", true);
                if (isEdited) {
                    ParseApplication application = (ParseApplication)getActivity().getApplication();
                    ImageCache imageCache= application.getImageCache();
                    // Clearing right after the read means that a later launch with no current
                    // photo finds the shared slot empty.
                    application.clearImageCache();
                    postStaffIntroductionAdapter.setPicture(imageCache);
                    postStaffIntroductionAdapter.notifyDataSetChanged();
                }
            } else {
                postStaffIntroductionAdapter.setPicture(null);
                postStaffIntroductionAdapter.notifyDataSetChanged();
            }
        }

        // The record is fetched with its pictures, its office together with that office's trader,
        // and its categories, so the form can be filled without further queries. continueWith also
        // runs on failure, which is why isFaulted is checked; a failed fetch leaves the form as it
        // was.
        if (requestCode == REQUESTCODE_PAST && resultCode == Activity.RESULT_OK) {
            String selectedObjectId = data.getStringExtra("selectedObjectId");
            ParseQuery parseQuery = new ParseQuery("StaffIntroduction");
            parseQuery.include("pictures");
            parseQuery.include("office.trader");
            parseQuery.include("categories");
            parseQuery.getInBackground(selectedObjectId).continueWith(new Continuation<ParseObject, Void>() {
                @Override
                public Void then(Task<ParseObject> task) throws Exception {
                    if (task.isFaulted())
                        return null;
                    ParseObject selectedObject = task.getResult();
                    // Order matters here: clear(true) sets staffIntroduction to null, so the
                    // fetched record must be set after it and before
                    // applyStaffIntroductionToFields, which reads it.
                    postStaffIntroductionAdapter.clear(true);
                    postStaffIntroductionAdapter.setStaffIntroduction(selectedObject);
                    postStaffIntroductionAdapter.applyStaffIntroductionToFields();
                    postStaffIntroductionAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Queries StaffIntroduction records whose office belongs to the adapter's trader, whose
     * categories have a code in traderPostStaffIntroductionCodes, whose deleted flag is false and
     * whose validation flag is true. Records marked by deleteButtonClicked are therefore left out.
     * The matching ids go to SelectOneActivity with the loaded record preselected, and the choice
     * returns under REQUESTCODE_PAST.
     */
    public void editClicked() {

        ParseQuery<ParseObject> staffQuery = new ParseQuery<>("StaffIntroduction");
        ParseQuery<ParseObject> officeQuery = new ParseQuery("Office");
        officeQuery.whereEqualTo("trader", postStaffIntroductionAdapter.getTrader());
        staffQuery.whereMatchesQuery("office", officeQuery);
        ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
        categoryQuery.whereContainedIn("code", Utility.traderPostStaffIntroductionCodes);
        staffQuery.whereMatchesQuery("categories", categoryQuery);
        staffQuery.whereEqualTo("deleted", false);
        staffQuery.whereEqualTo("validation", true);

        staffQuery.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                // The list may arrive after the user has left the screen.
                if (!isAdded())
                    return null;
                // onSuccess means a failed query opens nothing; an empty result still opens the
                // picker, with an empty id list.
                List<ParseObject> objectList = task.getResult();
                List<String> list = new ArrayList<>();
                for (ParseObject staffIntroduction : objectList) {
                    list.add(staffIntroduction.getObjectId());
                }
                Intent intent = new Intent(getActivity(), SelectOneActivity.class);
                intent.putExtra("className", "StaffIntroduction");
                intent.putStringArrayListExtra("objectIdList", (ArrayList)list);
                ParseObject selectedObject = postStaffIntroductionAdapter.getStaffIntroduction();
                if (selectedObject != null)
                    intent.putExtra("selectedObjectId", selectedObject.getObjectId());
                intent.putExtra("title", "スタッフ紹介編集");
                startActivityForResult(intent, REQUESTCODE_PAST);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Stores the fresh result from Utility.isConnected in the field and, when offline, shows a
     * long toast asking the user to check the connection. Returns the same result.
     */
    private boolean isConnected() {

        isConnected = Utility.isConnected(getActivity());

        if (!isConnected)
            Toast.makeText(getActivity(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();

        return isConnected;
    }


    /**
     * Recyclerアダプタ
     */
    private static class TraderPostStaffIntroductionRecyclerAdapter extends TraderPostBaseRecyclerAdapter {



        // POJO
        private ParseObject staffIntroduction;
        /**
         * Picture caches for row 25. setPicture leaves at most one entry, while
         * applyStaffIntroductionToFields adds one per stored picture; only the first entry is ever
         * displayed.
         */
        private List<ImageCache> pictures;
        /**
         * Captions indexed by adapter position; while online, its size of 27 is the item count.
         */
        private List<String> menus;
        /**
         * Display name of the chosen office, or empty when none is chosen; validation requires it
         * to be non-empty.
         */
        private String stringOffice;
        /**
         * Text values for the odd input rows, each starting as an empty string. They are edited
         * through the fragment's dialog and saved by postButtonClicked under keys such as
         * introduction and birthPlace.
         */
        private String stringName;
        private String stringIntro;
        private String stringMotto;
        private String stringDivision;
        private String stringPosition;
        private String stringBirthPlace;
        private String stringAlmaMater;
        private String stringHobby;
        private String stringSpecialSkill;
        private String stringQualification;
        private String stringMessage;

        public ParseObject getStaffIntroduction() {
            return staffIntroduction;
        }

        public void setStaffIntroduction(ParseObject staffIntroduction) {
            this.staffIntroduction = staffIntroduction;
        }

        /**
         * super.setOffice runs first so that updateOfficeString reads the newly assigned office.
         */
        public void setOffice(ParseObject office) {
            super.setOffice(office);
            updateOfficeString();
        }

        public String getName() {
            return stringName;
        }

        public void setName(String name) {
            this.stringName = name;
        }

        public String getIntro() {
            return stringIntro;
        }

        public void setIntro(String intro) {
            this.stringIntro = intro;
        }

        public String getMotto() {
            return stringMotto;
        }

        public void setMotto(String motto) {
            this.stringMotto = motto;
        }

        public String getDivision() {
            return stringDivision;
        }

        public void setDivision(String division) {
            this.stringDivision = division;
        }

        public String getPosition() {
            return stringPosition;
        }

        public void setPosition(String position) {
            this.stringPosition = position;
        }

        public String getBirthPlace() {
            return stringBirthPlace;
        }

        public void setBirthPlace(String birthPlace) {
            this.stringBirthPlace = birthPlace;
        }

        public String getAlmaMater() {
            return stringAlmaMater;
        }

        public void setAlmaMater(String almaMater) {
            this.stringAlmaMater = almaMater;
        }

        public String getHobby() {
            return stringHobby;
        }

        public void setHobby(String hobby) {
            this.stringHobby = hobby;
        }

        public String getSpecialSkill() {
            return stringSpecialSkill;
        }

        public void setSpecialSkill(String specialSkill) {
            this.stringSpecialSkill = specialSkill;
        }

        public String getQualification() {
            return stringQualification;
        }

        public void setQualification(String qualification) {
            this.stringQualification = qualification;
        }

        public String getMessage() {
            return stringMessage;
        }

        public void setMessage(String message) {
            this.stringMessage = message;
        }

        /**
         * Replaces all pictures with the given one. A null argument leaves the list empty, which
         * row 25 shows as its hint text and postButtonClicked saves as an empty pictures list.
         */
        public void setPicture(ImageCache imageCache) {
            pictures.clear();
            if (imageCache != null)
                pictures.add(imageCache);
        }

        /**
         * Returns the first picture, or null when there is none, matching row 25, which shows only
         * the first.
         */
        public ImageCache getPicture() {
            return pictures.isEmpty() ? null : pictures.get(0);
        }

        // テキストビュー
        private TextView textViewOffice;
        /**
         * References captured in onBindViewHolder so that validation and resetError can recolour
         * the value rows. Each stays null until its row has been bound at least once.
         */
        private TextView textViewName;
        private TextView textViewIntro;
        private TextView textViewMotto;
        private TextView textViewDivision;
        private TextView textViewPosition;
        private TextView textViewBirthPlace;
        private TextView textViewAlmaMater;
        private TextView textViewHobby;
        private TextView textViewSpecialSkill;
        private TextView textViewQualification;
        private TextView textViewMessage;

        // Context
        private Context context;
        // ViewHolderのアイテムのルート
        private ViewGroup parseParent;

        /**
         * Lets the anonymous click listeners in onBindViewHolder call back into the adapter, since
         * inside those listeners this names the listener.
         */
        private TraderPostStaffIntroductionRecyclerAdapter postStaffIntroductionRecyclerAdapter = this;

        /**
         * ビューホルダ
         */
        private static class HeaderViewHolder extends RecyclerView.ViewHolder {
            /**
             * Each holder only keeps the row's root view; the separate classes let
             * onBindViewHolder cast a row to the holder its view type produced.
             */
            public View itemView;
            public HeaderViewHolder(View itemView) {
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
        private static class InputViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public InputViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
        private static class ImageViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ImageViewHolder(View itemView) {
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

        // ビュータイプ
        private static final int HEADER = 0;
        /**
         * View-type codes returned by getItemViewType and tested in onCreateViewHolder; each code
         * selects one layout and one view tag.
         */
        private static final int ITEM = 1;
        private static final int INPUTITEM = 2;
        private static final int IMAGEITEM = 3;
        private static final int BUTTONITEM = 4;
        private static final int EMPTY = 5;
        private static final int OFFLINE = 6;

        // ネットワークに接続されているか
        private boolean isConnected = true;

        /**
         * Passes the staff-introduction category codes to the base class and starts with no
         * record, no pictures and every text blank. menus gets 27 entries: 13 captions at the even
         * positions 0 to 24, blanks at the odd positions, and a final blank for the button row at
         * 26.
         */
        public TraderPostStaffIntroductionRecyclerAdapter(Context context, ViewGroup parseParent, boolean isConnected) {
            super(Utility.traderPostStaffIntroductionCodes);

            menus = new ArrayList<>();
            staffIntroduction = null;
            pictures = new ArrayList<>();
            stringOffice = "";
            stringName = "";
            stringIntro = "";
            stringMotto = "";
            stringDivision = "";
            stringPosition = "";
            stringBirthPlace = "";
            stringAlmaMater = "";
            stringHobby = "";
            stringSpecialSkill = "";
            stringQualification = "";
            stringMessage = "";

            this.context = context;
            this.parseParent = parseParent;
            this.isConnected = isConnected;

            String[] array = new String[]{
                    "支店","", "名前","", "紹介文","", "モットー","", "事業部","", "役職","", "出身地","", "出身校","", "趣味","",
                    "特技","", "資格","", "メッセージ","", "顔写真","", ""
            };
            menus.addAll(Arrays.asList(array));
            // Derives stringOffice from whatever office the base class holds at construction, or
            // leaves it empty.
            update();
        }


        /**
         * Recomputes stringOffice from the base class's office, falling back to an empty string
         * when office is null, so row 1 and validation stay in step with it.
         */
        public void update() {

            if (office != null)
                stringOffice = office.getString("name");
            else
                stringOffice = "";
        }

        /**
         * Reads the name of the office just assigned by setOffice.
         */
        private void updateOfficeString() {
            stringOffice = office.getString("name");
        }

        /**
         * Clears earlier error colours, then checks that the office and all eleven texts are
         * non-empty; the picture is not checked. Every empty field is coloured as an error if its
         * TextView has been bound, so all problems show at once. Example: with only the hobby
         * blank, the result is false and only textViewHobby is recoloured.
         */
        public boolean validation() {
            resetError();
            boolean result = true;

            if (stringOffice.isEmpty()) {
                result = false;
                if (textViewOffice != null)
                    setErrorColor(context, textViewOffice);
            }

            if (stringName.isEmpty()) {
                // result &= false always yields false, with the same effect as the plain
                // assignment above.
                result &= false;
                if (textViewName != null)
                    setErrorColor(context, textViewName);
            }

            if (stringIntro.isEmpty()) {
                result &= false;
                if (textViewIntro != null)
                    setErrorColor(context, textViewIntro);
            }

            if (stringMotto.isEmpty()) {
                result &= false;
                if (textViewMotto != null)
                    setErrorColor(context, textViewMotto);
            }

            if (stringDivision.isEmpty()) {
                result &= false;
                if (textViewDivision != null)
                    setErrorColor(context, textViewDivision);
            }

            if (stringPosition.isEmpty()) {
                result &= false;
                if (textViewPosition != null)
                    setErrorColor(context, textViewPosition);
            }

            if (stringBirthPlace.isEmpty()) {
                result &= false;
                if (textViewBirthPlace != null)
                    setErrorColor(context, textViewBirthPlace);
            }

            if (stringAlmaMater.isEmpty()) {
                result &= false;
                if (textViewAlmaMater != null)
                    setErrorColor(context, textViewAlmaMater);
            }

            if (stringHobby.isEmpty()) {
                result &= false;
                if (textViewHobby != null)
                    setErrorColor(context, textViewHobby);
            }

            if (stringSpecialSkill.isEmpty()) {
                result &= false;
                if (textViewSpecialSkill != null)
                    setErrorColor(context, textViewSpecialSkill);
            }

            if (stringQualification.isEmpty()) {
                result &= false;
                if (textViewQualification != null)
                    setErrorColor(context, textViewQualification);
            }

            if (stringMessage.isEmpty()) {
                result &= false;
                if (textViewMessage != null)
                    setErrorColor(context, textViewMessage);
            }

            return result;
        }

        /**
         * Restores normal colouring on every value row that has been bound; rows that were never
         * bound are skipped.
         */
        private void resetError() {
            if (textViewOffice != null)
                resetErrorColor(context, textViewOffice);
            if (textViewName != null)
                resetErrorColor(context, textViewName);
            if (textViewIntro != null)
                resetErrorColor(context, textViewIntro);
            if (textViewMotto != null)
                resetErrorColor(context, textViewMotto);
            if (textViewDivision != null)
                resetErrorColor(context, textViewDivision);
            if (textViewPosition != null)
                resetErrorColor(context, textViewPosition);
            if (textViewBirthPlace != null)
                resetErrorColor(context, textViewBirthPlace);
            if (textViewAlmaMater != null)
                resetErrorColor(context, textViewAlmaMater);
            if (textViewHobby != null)
                resetErrorColor(context, textViewHobby);
            if (textViewSpecialSkill != null)
                resetErrorColor(context, textViewSpecialSkill);
            if (textViewQualification != null)
                resetErrorColor(context, textViewQualification);
            if (textViewMessage != null)
                resetErrorColor(context, textViewMessage);
        }

        /**
         * When validation fails, the list is only redrawn so that the error colours show, and
         * nothing is saved. Otherwise the form is written into the loaded record, or into a new
         * StaffIntroduction when none is loaded. The record is marked not deleted and valid, then
         * passed to saveTarget together with its current picture file names.
         */
        public void postButtonClicked() {
            if (!validation()) {
                notifyDataSetChanged();
                return;
            }

            // The owner is the current user, the Administrator role may read and write, and anyone
            // may read. The same ACL is set on the record and on each newly created Picture.
            ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
            acl.setRoleReadAccess("Administrator", true);
            acl.setRoleWriteAccess("Administrator", true);
            acl.setPublicReadAccess(true);

            ParseObject postStaffIntroduction = staffIntroduction;
            if (postStaffIntroduction == null)
                postStaffIntroduction = new ParseObject("StaffIntroduction");

            postStaffIntroduction.put("office", office);
            // An existing record keeps the category list it was loaded with; a new record takes
            // the base class's categories.
            postStaffIntroduction.put("categories", staffIntroduction != null ? staffIntroduction.getList("categories") : categories);
            postStaffIntroduction.put("name", stringName);
            postStaffIntroduction.put("introduction", stringIntro);
            postStaffIntroduction.put("motto", stringMotto);
            postStaffIntroduction.put("division", stringDivision);
            postStaffIntroduction.put("position", stringPosition);
            postStaffIntroduction.put("birthPlace", stringBirthPlace);
            postStaffIntroduction.put("almaMater", stringAlmaMater);
            postStaffIntroduction.put("hobby", stringHobby);
            postStaffIntroduction.put("specialSkill", stringSpecialSkill);
            postStaffIntroduction.put("qualification", stringQualification);
            postStaffIntroduction.put("message", stringMessage);
            postStaffIntroduction.put("deleted", false);
            postStaffIntroduction.put("validation", true);

            // ピクチャーの保存
            List<ParseObject> pictureObjects = new ArrayList<>();
            List<String> editedFileList = new ArrayList<>();

            // ピクチャーの保存
            for (ImageCache picture : pictures) {
                ParseObject pictureObject = null;
                for (ParseObject pictureBeforeEdit : picturesBeforeEdit) {
                    if (pictureBeforeEdit.getString("name").equals(picture.file.getName()) && !picture.file.isDirty()) {
                        pictureObject = pictureBeforeEdit;
                        break;
                    }
                }

                editedFileList.add(picture.file.getName());

                if (pictureObject != null) {
                    pictureObjects.add(pictureObject);
                } else {
                    pictureObject = new ParseObject("Picture");
                    pictureObject.put("file", picture.file);
                    pictureObject.put("name", picture.file.getName());
                    pictureObject.setACL(acl);
                    pictureObjects.add(pictureObject);
                }
            }

            postStaffIntroduction.put("pictures", pictureObjects);
            postStaffIntroduction.setACL(acl);

            saveTarget(postStaffIntroduction, editedFileList);
        }

        /**
         * Sets the loaded record's deleted flag instead of removing it, which keeps it out of
         * editClicked's query. After a successful save, it clears the form on the UI thread,
         * recomputes the office name and redraws. With staffIntroduction now null, row 26 shows
         * the post button again.
         */
        public void deleteButtonClicked() {
            staffIntroduction.put("deleted", true);
            staffIntroduction.saveInBackground().onSuccess(new Continuation<Void, Void>() {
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
         * Drops the loaded record, its pictures and its texts before the base class clears its own
         * state.
         */
        public void clear(boolean isSetSameAddress) {

            // stringOffice is not reset here; both shown callers follow with update(), either
            // directly or through applyStaffIntroductionToFields, to derive it again.
            staffIntroduction = null;
            pictures.clear();
            stringName = "";
            stringIntro = "";
            stringMotto = "";
            stringDivision = "";
            stringPosition = "";
            stringBirthPlace = "";
            stringAlmaMater = "";
            stringHobby = "";
            stringSpecialSkill = "";
            stringQualification = "";
            stringMessage = "";
            super.clear(isSetSameAddress);
        }

        /**
         * Copies the fetched record into the form: its office, the base class's isLoadedOffices
         * flag, the office name through update, and the eleven texts. Each stored picture becomes
         * an ImageCache holding only its ParseFile, so row 25 loads it in the background. Requires
         * staffIntroduction to be set before the call.
         */
        private void applyStaffIntroductionToFields() {
            office = staffIntroduction.getParseObject("office");
            isLoadedOffices = true;

            update();

            stringName = staffIntroduction.getString("name");
            stringIntro = staffIntroduction.getString("introduction");
            stringMotto = staffIntroduction.getString("motto");
            stringDivision = staffIntroduction.getString("division");
            stringPosition = staffIntroduction.getString("position");
            stringBirthPlace = staffIntroduction.getString("birthPlace");
            stringAlmaMater = staffIntroduction.getString("almaMater");
            stringHobby = staffIntroduction.getString("hobby");
            stringSpecialSkill = staffIntroduction.getString("specialSkill");
            stringQualification = staffIntroduction.getString("qualification");
            stringMessage = staffIntroduction.getString("message");

            List<ParseObject> staffPictures = staffIntroduction.getList("pictures");

            if (!staffPictures.isEmpty()) {
                for (ParseObject picture : staffPictures) {
                    ParseFile parseFile = picture.getParseFile("file");
                    ImageCache imageCache = new ImageCache();
                    imageCache.file = parseFile;
                    pictures.add(imageCache);
                    String name = picture.getString("name");
                    // Each picture name is also recorded in the base class's fileNamesBeforeEdit,
                    // alongside the list assigned to picturesBeforeEdit below.
                    fileNamesBeforeEdit.add(name);
                }
            }

            // postButtonClicked compares the current pictures against this list to decide which
            // Picture objects to reuse.
            picturesBeforeEdit = staffPictures;
        }

        // 新しいビューを作成する（layout managerによって呼ばれる）
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each view type inflates its own layout and tags the root view; the fragment's click
            // listener reads these tags. A type outside the seven codes returns null.
            if (viewType == EMPTY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
                view.setTag("empty");
                return new EmptyViewHolder(view);
            }
            if (viewType == OFFLINE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
                view.setTag("offline");
                return new OfflineViewHolder(view);
            }

            if (viewType == HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_header_item, parent, false);
                view.setTag("header");
                return new HeaderViewHolder(view);
            }

            if (viewType == INPUTITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_input_item, parent, false);
                view.setTag("input");
                return new InputViewHolder(view);
            }

            if (viewType == IMAGEITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_image_item, parent, false);
                view.setTag("image");
                return new ImageViewHolder(view);
            }

            if (viewType == BUTTONITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_button_post_item, parent, false);
                view.setTag("button");
                return new ButtonViewHolder(view);
            }

            if (viewType == ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_value_item, parent, false);
                view.setTag("valueitem");
                return new ItemViewHolder(view);
            }
            return null;
        }

        // ビュータイプを返す
        @Override
        public int getItemViewType(int position) {
            // While offline every position is OFFLINE. Otherwise 0 and the even rows 2 to 24 are
            // captions, 1 is the office value, odd rows 3 to 23 are text inputs, 25 is the photo
            // and 26 the buttons. Example: position 7 gives INPUTITEM and sits under the caption
            // from menus[6].
            if (!isConnected) return OFFLINE;
            switch (position) {
                case 0:
                    return HEADER;

                case 1:
                    return ITEM;

                case 3:
                case 5:
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 17:
                case 19:
                case 21:
                case 23:
                    return INPUTITEM;

                case 25:
                    return IMAGEITEM;
                case 26:
                    return BUTTONITEM;
                case 2:
                case 4:
                case 6:
                case 8:
                case 10:
                case 12:
                case 14:
                case 16:
                case 18:
                case 20:
                case 22:
                case 24:
                    return HEADER;
            }

            // Only positions outside 0 to 26 reach this fallback, and getItemCount returns at most
            // 27.
            return ITEM;
        }

        // ビューのデータを置き換える（layout managerによって呼ばれる）
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The single offline row has nothing to fill.
            if (!isConnected)
                return;

            // Caption rows show the menus entry at their own position, for example position 2
            // shows menus[2].
            if (position == 0 || position == 2 || position == 4 || position == 6 || position == 8 ||
                    position == 10 || position == 12 || position == 14 || position == 16 || position == 18 ||
                    position == 20 || position == 22 || position == 24) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
                TextView textViewItem = headerViewHolder.itemView.findViewById(R.id.item_text);
                textViewItem.setText(menus.get(position));
            }

            if (position == 3 || position == 5 || position == 7 || position == 9 || position == 11 ||
                    position == 13 || position == 15 || position == 17 || position == 19 || position == 21 ||
                    position == 23) {
                InputViewHolder inputViewHolder = (InputViewHolder)holder;
                TextView textView = inputViewHolder.itemView.findViewById(R.id.text);

                // Besides filling the text, each branch records the bound TextView so validation
                // can colour it later; binding the row again replaces the earlier reference.
                if (position == 3) {
                    textView.setText(stringName);
                    textViewName = textView;
                } else if (position == 5) {
                    textView.setText(stringIntro);
                    textViewIntro = textView;
                } else if (position == 7) {
                    textView.setText(stringMotto);
                    textViewMotto = textView;
                } else if (position == 9) {
                    textView.setText(stringDivision);
                    textViewDivision = textView;
                } else if (position == 11) {
                    textView.setText(stringPosition);
                    textViewPosition = textView;
                } else if (position == 13) {
                    textView.setText(stringBirthPlace);
                    textViewBirthPlace = textView;
                } else if (position == 15) {
                    textView.setText(stringAlmaMater);
                    textViewAlmaMater = textView;
                } else if (position == 17) {
                    textView.setText(stringHobby);
                    textViewHobby = textView;
                } else if (position == 19) {
                    textView.setText(stringSpecialSkill);
                    textViewSpecialSkill = textView;
                } else if (position == 21) {
                    textView.setText(stringQualification);
                    textViewQualification = textView;
                } else if (position == 23) {
                    textView.setText(stringMessage);
                    textViewMessage = textView;
                }
            }

            if (position == 1) {
                ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
                TextView textView = itemViewHolder.itemView.findViewById(R.id.value);
                textView.setText(stringOffice);
                // The hint shows while no office is chosen, because stringOffice is then empty.
                textView.setHint("選択してください");
                textViewOffice = textView;
            }

            if (position == 25) {
                ImageViewHolder imageViewHolder = (ImageViewHolder)holder;
                ParseImageView parseImageView = imageViewHolder.itemView.findViewById(R.id.picture);
                TextView hintTextView = imageViewHolder.itemView.findViewById(R.id.hint);
                // With no picture the image is hidden and the hint shown; otherwise the reverse,
                // and only the first picture is used.
                parseImageView.setVisibility(pictures.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                hintTextView.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                if (!pictures.isEmpty()) {
                    ImageCache imageCache = pictures.get(0);
                    // A cache without a bitmap, such as one built from a saved record, is fetched
                    // from its ParseFile in the background; a cache that already holds a bitmap is
                    // shown directly.
                    if (imageCache.bitmap == null) {
                        parseImageView.setParseFile(imageCache.file);
                        parseImageView.loadInBackground();
                    } else {
                        parseImageView.setImageBitmap(imageCache.bitmap);
                    }
                }
            }

            if (position == 26) {
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
                Button postButton = buttonViewHolder.itemView.findViewById(R.id.postButton);
                LinearLayout editLayout = buttonViewHolder.itemView.findViewById(R.id.edit);
                // With no loaded record only the post button shows; with a loaded record the edit
                // and delete buttons show instead. Post and edit both call postButtonClicked,
                // which writes into the loaded record when there is one.
                if (staffIntroduction == null) {
                    postButton.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.INVISIBLE);
                    postButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postStaffIntroductionRecyclerAdapter.postButtonClicked();
                        }
                    });
                } else {
                    postButton.setVisibility(View.INVISIBLE);
                    editLayout.setVisibility(View.VISIBLE);

                    Button editButton = buttonViewHolder.itemView.findViewById(R.id.editButton);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postStaffIntroductionRecyclerAdapter.postButtonClicked();
                        }
                    });

                    Button deleteButton = buttonViewHolder.itemView.findViewById(R.id.deleteButton);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postStaffIntroductionRecyclerAdapter.deleteButtonClicked();
                        }
                    });
                }
            }
        }

        // データの数を返す（layout managerによって呼ばれる）
        @Override
        public int getItemCount() {
            // Offline, the list holds just the offline row; online, one row per menus entry, 27 in
            // all.
            if (!isConnected) return 1;
            return menus.size();
        }

    }


}
