package com.rennedor.livingd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *   管理者入力のベースクラス
 */

public class TraderPostBaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until getCurrentTrader succeeds. The loaders that filter by trader are started from
     * that callback.
     */
    protected ParseObject trader = null;
    protected ParseObject office = null;
    protected ParseObject category = null;      //  具体的なカテゴリ
    protected ParseObject rennedorCategory = null;

    protected List<ParseObject> areas = new ArrayList<>();
    protected List<ParseObject> offices = new ArrayList<>();
    protected List<ParseObject> officeAreas = new ArrayList<>();

    /**
     * Let subclasses tell an empty list from one that has not arrived yet.
     */
    protected boolean isLoadedAreas = false;
    protected boolean isLoadedOffices = false;
    protected boolean isLoadedOfficeAreas = false;

    //  契約している画像カテゴリーのみ表示する
    protected List<String> codes = new ArrayList<>();
    /**
     * Only contract categories whose code is in codes, ordered by "order".
     */
    protected List<ParseObject> categories = new ArrayList<>();
    protected boolean isLoadedCategories = false;

    //  保存した画像リソースを消すために現在のリソースを保存する
    protected List<ParseObject> picturesBeforeEdit = new ArrayList<>();
    /**
     * Names in this list that are not kept after a save are deleted by deletePictures.
     */
    protected List<String> fileNamesBeforeEdit = new ArrayList<>();

    //  エラーのある項目を集める
    protected List<Integer> errorRecyclerViewIndex = new ArrayList<>();

    /**
     * With an empty codes list, the containedIn filter yields no categories.
     */
    public TraderPostBaseRecyclerAdapter() {
        this(new ArrayList<String>());
    }

    public TraderPostBaseRecyclerAdapter(List<String> codes) {
        this.codes = codes;
        // No executor is given here, unlike the loaders below, which post their results to the UI
        // thread.
        Utility.getCurrentTrader().onSuccess(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                trader = task.getResult();
                // Categories and offices are requested here and again when areas arrive, so both
                // loaders run twice.
                getContractCategoriesFromParse();
                getOfficesFromParse();
                getAreasFromParse();
                return null;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The base has no rows. With getItemCount at 0, RecyclerView never calls this, so
        // subclasses that add rows override both.
        // The editors built on the form pieces (addFormRow) use the rows below instead.
        if (!formRows.isEmpty()) {
            return createFormViewHolder(parent, viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!formRows.isEmpty()) {
            bindFormRow(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        if (!formRows.isEmpty()) {
            return formRows.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (!formRows.isEmpty()) {
            return formItemViewType(position);
        }
        return super.getItemViewType(position);
    }

    protected ParseObject getTrader() {
        return this.trader;
    }
    protected void setTrader(ParseObject trader) {
        this.trader = trader;
    }

    protected ParseObject getCategory() {
        return this.category;
    }
    protected void setCategory(ParseObject category) {
        this.category = category;
    }

    protected ParseObject getRennedorCategory() {
        return this.rennedorCategory;
    }
    protected void setRennedorCategory(ParseObject category) {
        this.rennedorCategory = category;
    }

    protected ParseObject getOffice() {
        return this.office;
    }
    protected void setOffice(ParseObject office) {
        this.office = office;
    }

    protected List<ParseObject> getAreas() {
        return this.areas;
    }
    protected void setAreas(List<ParseObject> areas) {
        this.areas = areas;
    }

    protected List<ParseObject> getOffices() {
        return this.offices;
    }
    protected void setOffices(List<ParseObject> offices) {
        this.offices = offices;
    }

    protected List<ParseObject> getOfficeAreas() {
        return this.officeAreas;
    }
    protected void setOfficeAreas(List<ParseObject> areas) {
        this.officeAreas = areas;
    }

    protected List<ParseObject> getCategories() {
        return this.categories;
    }
    protected void setCategories(List<ParseObject> categories) {
        this.categories = categories;
    }

    protected boolean getIsLoadedAreas() {
        return this.isLoadedAreas;
    }

    protected boolean getIsLoadedOffices() {
        return this.isLoadedOffices;
    }

    protected boolean getIsLoadedOfficeAreas() {
        return this.isLoadedOfficeAreas;
    }

    protected void getAreasFromParse() {
        // <全エリア>
        ParseQuery<ParseObject> areaQuery = new ParseQuery<ParseObject>("Area");
        areaQuery.orderByAscending("code");
        areaQuery.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                areas = task.getResult();
                isLoadedAreas = true;
                getContractCategoriesFromParse();
                getOfficesFromParse();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void getOfficesFromParse() {
        ParseQuery<ParseObject> officeQuery = new ParseQuery<ParseObject>("Office");
        officeQuery.whereEqualTo("trader", trader);
        officeQuery.findInBackground().onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
            @Override
            public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                offices = task.getResult();
                // Exactly one office is selected automatically. With zero or several, update()
                // lets the subclass offer a choice.
                if(offices.size() == 1) {
                    office = offices.get(0);
                    // getOfficesFromParse runs twice. This guard keeps office areas from being
                    // fetched twice.
                    if(!isLoadedOffices) {
                        getOfficeAreasFromParse();
                    }
                } else {
                    update();
                }
                // Set after the branch so only the first run starts the office-area fetch.
                isLoadedOffices = true;
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    //  事業所のエリアを取得する
    protected void getOfficeAreasFromParse() {
        // Requires office to be non-null; it is set just before every call.
        ParseQuery<ParseObject> areaQuery = office.getRelation("areas").getQuery();
        areaQuery.addAscendingOrder("code");
        areaQuery.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                officeAreas = task.getResult();
                isLoadedOfficeAreas = true;

                // The subclass rebuilds its state before the rows are redrawn.
                update();

                notifyDataSetChanged();

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void getContractCategoriesFromParse() {
        ParseQuery<ParseObject> contractQuery = new ParseQuery<ParseObject>("Contract");
        contractQuery.whereEqualTo("trader", trader).include("trader");

        //  契約写真カテゴリーを取得する
        contractQuery.getFirstInBackground().onSuccessTask(new Continuation<ParseObject, Task<List<ParseObject>>>() {
            @Override
            public Task<List<ParseObject>> then(Task<ParseObject> task) throws Exception {
                // If the trader has no Contract, getFirstInBackground fails. onSuccess then skips
                // the rest, and isLoadedCategories stays false.
                ParseObject contract = task.getResult();

                ParseQuery<ParseObject> parseQuery = contract.getRelation("categories").getQuery()
                        .whereContainedIn("code", codes);
                parseQuery.addAscendingOrder("order");
                return parseQuery.findInBackground();
            }
        }).onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                categories = task.getResult();
                isLoadedCategories = true;
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    //  保存して 不要になった画像を削除する
    protected Task<Boolean> saveTarget(final ParseObject posted, final List<String> fileNames) {
        // Old pictures are deleted only after the save succeeds. A failed save leaves them in
        // place. The task faults when the save fails and gives false when a delete fails.
        final boolean isEdit = posted.getObjectId() != null;
        return posted.saveInBackground().onSuccessTask(new Continuation<Void, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Void> task) throws Exception {
                Task<Boolean> deleted = deletePictures(fileNames);
                // A post still being edited compares its next save against the pictures saved now.
                if (isEdit) {
                    fileNamesBeforeEdit = fileNames;
                    picturesBeforeEdit = posted.getList("pictures");
                }
                return deleted;
            }
        });
    }

    /**
     * Deletes Picture rows whose names were present before the edit but are not in
     * fileNamesToKeep. Before [a, b, c] with keep [b] deletes a and c. Resolves true when nothing
     * needs deleting or every delete succeeds.
     */
    protected Task<Boolean> deletePictures(List<String> fileNamesToKeep) {
        List<String> keyList = new ArrayList<String>();
        for (String keyBeforeEdit : fileNamesBeforeEdit) {
            boolean isExist = false;
            for (String keyAfterEdit : fileNamesToKeep) {
                if (keyAfterEdit.equals(keyBeforeEdit)) {
                    isExist = true;
                    break;
                }
            }
            if (isExist == false) {
                keyList.add(keyBeforeEdit);
            }
        }
        if (keyList.size() > 0) {
            ParseQuery<ParseObject> parseQuery = new ParseQuery<ParseObject>("Picture");
            parseQuery.whereContainedIn("name", keyList);
            return parseQuery.findInBackground().continueWithTask(new Continuation<List<ParseObject>, Task<Void>>() {
                @Override
                public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                    // continueWithTask runs on failure too, so the throw carries the fault into
                    // the next step, which turns it into false.
                    if (task.isFaulted()) {
                        throw new Exception("Delete files failed.");
                    }

                    List<ParseObject> pictures = task.getResult();
                    List<Task<Void>> deleteTasks = new ArrayList<Task<Void>>();
                    for (ParseObject picture : pictures) {
                        deleteTasks.add(picture.deleteInBackground());
                    }
                    // whenAll attempts every delete and faults if any one fails.
                    return Task.whenAll(deleteTasks);
                }
            }).continueWithTask(new Continuation<Void, Task<Boolean>>() {
                @Override
                public Task<Boolean> then(Task<Void> task) throws Exception {
                    return Task.forResult(!task.isFaulted());
                }
            });
        }

        return Task.forResult(true);
    }

    //  クリア
    protected void clear(boolean isSetSameAddress) {
        // Resets for a fresh entry. Areas and offices stay loaded, but office areas must be
        // fetched again.
        office = null;
        officeAreas.clear();
        isLoadedAreas = true;
        isLoadedOffices = true;
        isLoadedOfficeAreas = false;
        fileNamesBeforeEdit.clear();
        picturesBeforeEdit.clear();

        if (offices.size() == 1) {
            office = offices.get(0);
            // When isSetSameAddress is true, office areas are not refetched and
            // isLoadedOfficeAreas stays false.
            if(!isSetSameAddress) {
                getOfficeAreasFromParse();
            }
        } else {
            update();
        }
    }

    //  既存エリアを再びセットする
    protected void restoreAreas(final ParseObject item) {
        // Replaces officeAreas with the item's areas, without the code ordering used in
        // getOfficeAreasFromParse, and leaves isLoadedOfficeAreas unchanged.
        ParseQuery<ParseObject> areaQuery = item.getRelation("areas").getQuery();
        areaQuery.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                officeAreas = task.getResult();

                update();

                notifyDataSetChanged();

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    //  Override専用
    public void update() {
    }

    //  設定値チェック・メソッド
    //  Override専用
    protected boolean validation(){
        // The base accepts everything. Subclasses override this to check their fields.
        return true;
    }

    public void setErrorColor(Context context, TextView textView) {
        // getColor with a Theme argument exists only from API 23. Older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_error, null));
        } else {
            textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_error));
        }
    }

    public void resetErrorColor(Context context, TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_normal, null));
        } else {
            textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_normal));
        }
    }

    // ------------------------------------------------------------------------------------------
    //  投稿フォームの共通部品
    //  The editors built on these pieces (Gallery, Article, HouseNavi, LandNavi) describe their
    //  form as a list of rows (addFormRow) and keep the post being edited in formTarget. The
    //  pieces below create and bind the rows, open the office / area / category / picture
    //  pickers and the "過去記事" list, load a past post, save it with its pictures, areas and
    //  ACL, and soft-delete it. The editors written before keep their own copies of these steps.
    // ------------------------------------------------------------------------------------------

    //  Ids of the shared rows. The request code of a picker is the id of the row that opened it,
    //  so a subclass numbers its own rows, and its own pickers, below 1000.
    protected static final int ROW_HEADER = 1000;
    protected static final int ROW_TITLE = 1001;
    protected static final int ROW_CATEGORY = 1002;
    protected static final int ROW_OFFICE = 1003;
    protected static final int ROW_AREAS = 1004;
    protected static final int ROW_PICTURES = 1005;
    protected static final int ROW_BUTTONS = 1006;
    //  「過去記事」一覧の request code
    private static final int REQUESTCODE_FORM_PAST = 1007;

    /**
     * Parse class of the posts, e.g. "Gallery". Null for the editors that do not use the form
     * pieces.
     */
    private String formClassName = null;
    //  「過去記事」一覧のタイトル
    private String formPastTitle = "";
    //  投稿が "areas" (Relation<Area>) を持つかどうか
    private boolean formWithAreas = true;
    /**
     * The loaded post while editing, null for a new post. The button row shows 投稿 for null and
     * 変更 / 削除 otherwise.
     */
    private ParseObject formTarget = null;
    //  タイトル ("title")
    private String formTitle = "";
    private List<ImageCache> formPictures = new ArrayList<>();

    //  Row ids in display order, with the label of each row at the same index.
    private List<Integer> formRows = new ArrayList<>();
    private List<String> formLabels = new ArrayList<>();

    /**
     * For the editors built on the form pieces: codes select the contract categories, className
     * is the Parse class written, pastTitle titles the "過去記事" list, and withAreas tells whether
     * the posts keep an "areas" relation.
     */
    public TraderPostBaseRecyclerAdapter(List<String> codes, String className, String pastTitle, boolean withAreas) {
        this(codes);
        this.formClassName = className;
        this.formPastTitle = pastTitle;
        this.formWithAreas = withAreas;
    }

    private static class FormViewHolder extends RecyclerView.ViewHolder {
        public FormViewHolder(View itemView) {
            super(itemView);
        }
    }

    //  フォームの行を追加する (ROW_HEADER rows show the label as the header text)
    protected void addFormRow(int rowId, String label) {
        formRows.add(rowId);
        formLabels.add(label);
    }

    //  事業所・営業エリア・画像・ボタンの行 (the end of every form)
    protected void addFormCommonRows() {
        addFormRow(ROW_OFFICE, "事業所");
        if (formWithAreas) {
            addFormRow(ROW_AREAS, "営業エリア");
        }
        addFormRow(ROW_PICTURES, "画像");
        addFormRow(ROW_BUTTONS, "");
    }

    //  The view type of a row is the layout it is shown with.
    private int formItemViewType(int position) {
        int rowId = formRows.get(position);
        if (rowId == ROW_HEADER) {
            return R.layout.recycler_header_item;
        }
        if (rowId == ROW_CATEGORY) {
            return R.layout.recycler_value_item;
        }
        if (rowId == ROW_BUTTONS) {
            return R.layout.recycler_button_post_item;
        }
        if (rowId == ROW_TITLE) {
            return R.layout.recycler_input_item;
        }
        return R.layout.recycler_value_detail_item;
    }

    private RecyclerView.ViewHolder createFormViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new FormViewHolder(view);
    }

    private void bindFormRow(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        int rowId = formRows.get(position);
        String label = formLabels.get(position);
        int viewType = formItemViewType(position);

        if (viewType == R.layout.recycler_header_item) {
            TextView textView = itemView.findViewById(R.id.item_text);
            textView.setText(label);
        } else if (viewType == R.layout.recycler_button_post_item) {
            bindFormButtons(itemView);
        } else if (viewType == R.layout.recycler_value_item) {
            TextView valueView = itemView.findViewById(R.id.value);
            valueView.setText(formRowText(rowId));
            valueView.setHint("選択してください");
            markFormError(valueView, position);
        } else if (viewType == R.layout.recycler_input_item) {
            TextView textView = itemView.findViewById(R.id.text);
            textView.setText(formRowText(rowId));
            markFormError(textView, position);
        } else {
            TextView valueView = itemView.findViewById(R.id.value);
            valueView.setText(label);
            TextView detailView = itemView.findViewById(R.id.detail);
            detailView.setText(formRowText(rowId));
            detailView.setHint(formRowHint(rowId));
            markFormError(detailView, position);
        }
    }

    private String formRowText(int rowId) {
        if (rowId == ROW_TITLE) {
            return formTitle;
        }
        if (rowId == ROW_CATEGORY) {
            return category != null ? category.getString("name") : "";
        }
        if (rowId == ROW_OFFICE) {
            return office != null ? office.getString("name") : "";
        }
        if (rowId == ROW_AREAS) {
            // For example, three areas show as "3 地域"; none leaves the text empty for the hint.
            return officeAreas.isEmpty() ? "" : officeAreas.size() + " 地域";
        }
        if (rowId == ROW_PICTURES) {
            return formPictures.isEmpty() ? "" : formPictures.size() + " ファイル";
        }
        return formFieldText(rowId);
    }

    private String formRowHint(int rowId) {
        if (rowId == ROW_AREAS) {
            return office != null ? "地域が設定されていません" : "事業所を選択してください";
        }
        if (rowId == ROW_OFFICE || rowId == ROW_PICTURES) {
            return "選択してください";
        }
        return "入力してください";
    }

    //  A row whose position validateForm put into errorRecyclerViewIndex shows the error colour.
    private void markFormError(TextView textView, int position) {
        if (errorRecyclerViewIndex.contains(position)) {
            setErrorColor(textView.getContext(), textView);
        } else {
            resetErrorColor(textView.getContext(), textView);
        }
    }

    private void bindFormButtons(View itemView) {
        Button postButton = itemView.findViewById(R.id.postButton);
        LinearLayout editLinearLayout = itemView.findViewById(R.id.edit);
        // A new post shows only 投稿. A loaded post shows 変更 and 削除 instead; 変更 saves through
        // the same postForm. INVISIBLE keeps the row's height in both cases.
        boolean isEditing = formTarget != null;
        postButton.setVisibility(isEditing ? View.INVISIBLE : View.VISIBLE);
        editLinearLayout.setVisibility(isEditing ? View.VISIBLE : View.INVISIBLE);

        View.OnClickListener postListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postForm();
            }
        };
        postButton.setOnClickListener(postListener);
        itemView.findViewById(R.id.editButton).setOnClickListener(postListener);
        itemView.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                softDeleteForm();
            }
        });
    }

    //  Override専用: the rows of the subclass (row ids below 1000), shown as label and value
    protected String formFieldText(int rowId) {
        return "";
    }

    protected void setFormFieldText(int rowId, String text) {
    }

    //  0 keeps the EditText's own input type
    protected int formFieldInputType(int rowId) {
        return 0;
    }

    protected boolean isFormFieldValid(int rowId) {
        return !formFieldText(rowId).isEmpty();
    }

    //  Writes the subclass's own fields into the post before it is saved.
    protected void putFormFields(ParseObject target) {
    }

    //  Reads the subclass's own fields from a loaded post.
    protected void applyFormFields(ParseObject item) {
    }

    /**
     * Inflates the posting form (the coupon editor's layout: one RecyclerView) for fragment, with
     * this adapter. A tap on a row goes to onFormRowClicked, unless the network is down.
     */
    private View createFormView(final Fragment fragment, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_trader_post_coupon, container, false);
        final Context context = fragment.getActivity();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(context));
        recyclerView.setAdapter(this);
        // With no view cache, rows scrolled back into view are bound again and pick up the
        // current texts and error colours.
        recyclerView.setItemViewCacheSize(0);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (checkConnected(context)) {
                    onFormRowClicked(fragment, position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        return view;
    }

    //  通信状況をチェック (shows the same toast as the siblings when offline)
    private static boolean checkConnected(Context context) {
        boolean isConnected = Utility.isConnected(context);
        if (!isConnected) {
            Toast.makeText(context, "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    //  「過去記事」メニュー
    private static void addPastMenu(Menu menu) {
        MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, 100, "過去記事");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void onFormRowClicked(Fragment fragment, int position) {
        if (position < 0 || position >= formRows.size()) {
            return;
        }
        int rowId = formRows.get(position);
        if (rowId == ROW_CATEGORY) {
            // With no contract categories loaded there is nothing to pick.
            if (!categories.isEmpty()) {
                startFormSelection(fragment, "Category", categories, category, "カテゴリーを選択", ROW_CATEGORY);
            }
        } else if (rowId == ROW_OFFICE) {
            if (!offices.isEmpty()) {
                startFormSelection(fragment, "Office", offices, office, "事業所を選択", ROW_OFFICE);
            }
        } else if (rowId == ROW_AREAS) {
            startFormAreaSelection(fragment);
        } else if (rowId == ROW_PICTURES) {
            startFormPictureSelection(fragment);
        } else if (rowId != ROW_HEADER && rowId != ROW_BUTTONS) {
            onFormFieldClicked(fragment, rowId);
        }
    }

    /**
     * Edits a text row of the subclass in a dialog that starts with the current text. Only OK
     * writes back.
     */
    protected void onFormFieldClicked(Fragment fragment, final int rowId) {
        final EditText edit = new EditText(fragment.getContext());
        edit.setMinLines(1);
        edit.setMaxLines(5);
        if (formFieldInputType(rowId) != 0) {
            edit.setInputType(formFieldInputType(rowId));
        }
        edit.setText(formRowText(rowId));

        new AlertDialog.Builder(fragment.getContext())
                .setMessage("入力してください")
                .setView(edit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (rowId == ROW_TITLE) {
                            formTitle = edit.getText().toString();
                        } else {
                            setFormFieldText(rowId, edit.getText().toString());
                        }
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    //  SelectOneActivity over objects, with selected marked
    private void startFormSelection(Fragment fragment, String className, List<ParseObject> objects, ParseObject selected, String title, int requestCode) {
        // The list may arrive after the user has left the screen.
        if (!fragment.isAdded()) {
            return;
        }
        ArrayList<String> objectIdList = new ArrayList<>();
        for (ParseObject object : objects) {
            objectIdList.add(object.getObjectId());
        }
        Intent intent = new Intent(fragment.getActivity(), SelectOneActivity.class);
        intent.putExtra("className", className);
        intent.putStringArrayListExtra("objectIdList", objectIdList);
        if (selected != null) {
            intent.putExtra("selectedObjectId", selected.getObjectId());
        }
        intent.putExtra("title", title);
        fragment.startActivityForResult(intent, requestCode);
    }

    private void startFormAreaSelection(Fragment fragment) {
        // Areas are picked per office, so nothing happens until an office is set.
        if (office == null) {
            return;
        }
        ArrayList<Integer> areaCodes = new ArrayList<>();
        for (ParseObject area : officeAreas) {
            areaCodes.add(area.getInt("code"));
        }
        Intent intent = new Intent(fragment.getActivity(), SelectAreaActivity.class);
        intent.putExtra("areas", (Serializable) areaCodes);
        fragment.startActivityForResult(intent, ROW_AREAS);
    }

    private void startFormPictureSelection(Fragment fragment) {
        // The current pictures reach PhotoStageActivity through the application object, which
        // also brings the result back. An empty selection is not handed over.
        if (!formPictures.isEmpty()) {
            ParseApplication application = (ParseApplication) fragment.getActivity().getApplication();
            application.setImageCacheList(new ArrayList<ImageCache>(formPictures));
        }
        Intent intent = new Intent(fragment.getActivity(), PhotoStageActivity.class);
        fragment.startActivityForResult(intent, ROW_PICTURES);
    }

    /**
     * Lists this trader's posts of formClassName in the contract codes that are neither deleted
     * nor invalid, and opens them in SelectOneActivity.
     */
    private void startPastSelection(final Fragment fragment) {
        // The trader arrives asynchronously; before that there is nothing to list.
        if (trader == null) {
            return;
        }
        ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
        officeQuery.whereEqualTo("trader", trader);

        ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
        categoryQuery.whereContainedIn("code", codes);

        ParseQuery<ParseObject> pastQuery = new ParseQuery<>(formClassName);
        pastQuery.whereMatchesQuery("office", officeQuery);
        pastQuery.whereMatchesQuery("categories", categoryQuery);
        pastQuery.whereEqualTo("deleted", false);
        pastQuery.whereEqualTo("validation", true);
        pastQuery.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                startFormSelection(fragment, formClassName, task.getResult(), formTarget, formPastTitle, REQUESTCODE_FORM_PAST);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Takes the results of the pickers that the form pieces start. Other request codes and
     * cancelled pickers change nothing.
     */
    protected void onFormResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == ROW_PICTURES) {
            // The hand-off list is copied and then cleared, so the next round starts afresh. A
            // missing list means no pictures.
            ParseApplication application = (ParseApplication) fragment.getActivity().getApplication();
            List<ImageCache> returnImageCacheList = application.getImageCacheList();
            formPictures = new ArrayList<>();
            if (returnImageCacheList != null) {
                formPictures.addAll(returnImageCacheList);
            }
            application.clearImageCacheList();
            notifyDataSetChanged();
            return;
        }
        if (data == null) {
            return;
        }
        if (requestCode == ROW_AREAS) {
            selectFormAreas(data.getIntegerArrayListExtra("areas"));
            return;
        }
        String selectedObjectId = data.getStringExtra("selectedObjectId");
        if (selectedObjectId == null || selectedObjectId.isEmpty()) {
            return;
        }
        if (requestCode == ROW_CATEGORY) {
            ParseQuery<ParseObject> query = new ParseQuery<>("Category");
            query.getInBackground(selectedObjectId).onSuccess(new Continuation<ParseObject, Void>() {
                @Override
                public Void then(Task<ParseObject> task) throws Exception {
                    setCategory(task.getResult());
                    notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else if (requestCode == ROW_OFFICE) {
            selectFormOffice(selectedObjectId);
        } else if (requestCode == REQUESTCODE_FORM_PAST) {
            loadFormTarget(selectedObjectId);
        }
    }

    //  Choosing an office also replaces the areas with the office's own areas.
    private void selectFormOffice(String objectId) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Office");
        query.getInBackground(objectId).onSuccessTask(new Continuation<ParseObject, Task<List<ParseObject>>>() {
            @Override
            public Task<List<ParseObject>> then(Task<ParseObject> task) throws Exception {
                setOffice(task.getResult());
                notifyDataSetChanged();
                if (!formWithAreas) {
                    return Task.forResult(null);
                }
                ParseQuery<ParseObject> areaQuery = office.getRelation("areas").getQuery();
                areaQuery.addAscendingOrder("code");
                return areaQuery.findInBackground();
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                if (task.getResult() != null) {
                    setOfficeAreas(task.getResult());
                    notifyDataSetChanged();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    //  SelectAreaActivity returns area codes; they are looked up again and sorted by code.
    private void selectFormAreas(List<Integer> areaCodes) {
        if (areaCodes == null) {
            return;
        }
        ParseQuery<ParseObject> query = new ParseQuery<>("Area");
        query.whereContainedIn("code", areaCodes);
        query.addAscendingOrder("code");
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                setOfficeAreas(task.getResult());
                notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    //  過去記事を読み込んでフォームに反映する (a failed load leaves the form as it was)
    private void loadFormTarget(String objectId) {
        ParseQuery<ParseObject> query = new ParseQuery<>(formClassName);
        query.include("pictures");
        query.include("office.trader");
        query.include("categories");
        query.getInBackground(objectId).continueWith(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                if (task.isFaulted()) {
                    return null;
                }
                clearForm(true);
                applyForm(task.getResult());
                notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Puts a loaded post into the form. The caller clears the form first, because the pictures
     * are appended.
     */
    private void applyForm(ParseObject item) {
        formTarget = item;
        String title = item.getString("title");
        formTitle = (title != null) ? title : "";
        office = item.getParseObject("office");
        isLoadedOffices = true;

        // The category picked for the post is the one whose code belongs to this editor.
        List<ParseObject> itemCategories = item.getList("categories");
        if (itemCategories != null) {
            for (ParseObject itemCategory : itemCategories) {
                if (itemCategory != null && codes.contains(itemCategory.getString("code"))) {
                    category = itemCategory;
                    break;
                }
            }
        }

        // Kept so postForm can reuse the Picture objects whose file did not change, and
        // deletePictures can remove the ones dropped.
        List<ParseObject> pictures = item.getList("pictures");
        if (pictures == null) {
            pictures = new ArrayList<>();
        }
        for (ParseObject picture : pictures) {
            if (picture.getParseFile("file") == null) {
                continue;
            }
            ImageCache imageCache = new ImageCache();
            imageCache.file = picture.getParseFile("file");
            formPictures.add(imageCache);
            fileNamesBeforeEdit.add(picture.getString("name"));
        }
        picturesBeforeEdit = pictures;

        applyFormFields(item);

        if (formWithAreas) {
            isLoadedOfficeAreas = true;
            restoreAreas(item);
        }
        update();
    }

    //  Empties the form, then resets the base state through clear.
    private void clearForm(boolean isSetSameAddress) {
        formTarget = null;
        formTitle = "";
        formPictures = new ArrayList<>();
        category = null;
        errorRecyclerViewIndex.clear();
        clear(isSetSameAddress);
    }

    //  Collects the positions of the rows that are missing or wrong into errorRecyclerViewIndex.
    private boolean validateForm() {
        errorRecyclerViewIndex.clear();
        for (int position = 0; position < formRows.size(); position++) {
            int rowId = formRows.get(position);
            boolean isValid;
            if (rowId == ROW_HEADER || rowId == ROW_BUTTONS || rowId == ROW_PICTURES) {
                isValid = true;
            } else if (rowId == ROW_TITLE) {
                isValid = !formTitle.isEmpty();
            } else if (rowId == ROW_CATEGORY) {
                isValid = category != null;
            } else if (rowId == ROW_OFFICE) {
                isValid = office != null;
            } else if (rowId == ROW_AREAS) {
                isValid = !officeAreas.isEmpty();
            } else {
                isValid = isFormFieldValid(rowId);
            }
            if (!isValid) {
                errorRecyclerViewIndex.add(position);
            }
        }
        return errorRecyclerViewIndex.isEmpty();
    }

    //  The owner reads and writes, the Administrator role reads and writes, everyone reads.
    private static ParseACL newPostACL() {
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setRoleReadAccess("Administrator", true);
        acl.setRoleWriteAccess("Administrator", true);
        acl.setPublicReadAccess(true);
        return acl;
    }

    /**
     * Picture objects for pictures in order: a picture loaded with the post is reused when its
     * name matches and its file is unchanged, any other becomes a new Picture with acl. The file
     * names of all of them are added to fileNames.
     */
    private List<ParseObject> toPictureObjects(List<ImageCache> pictures, ParseACL acl, List<String> fileNames) {
        List<ParseObject> pictureObjects = new ArrayList<>();
        for (ImageCache imageCache : pictures) {
            String fileName = imageCache.file.getName();
            ParseObject picture = null;
            //  編集前と比較して 変更されていない場合は新規作成しない
            for (ParseObject pictureBeforeEdit : picturesBeforeEdit) {
                if (fileName.equals(pictureBeforeEdit.getString("name")) && !imageCache.file.isDirty()) {
                    picture = pictureBeforeEdit;
                    break;
                }
            }
            if (picture == null) {
                picture = new ParseObject("Picture");
                picture.put("file", imageCache.file);
                picture.put("name", fileName);
                picture.setACL(acl);
            }
            pictureObjects.add(picture);
            fileNames.add(fileName);
        }
        return pictureObjects;
    }

    /**
     * Saves the form into a new post or into the loaded one. On a validation failure the rows
     * are redrawn with the error colours and nothing is saved.
     */
    private void postForm() {
        boolean isValid = validateForm();
        notifyDataSetChanged();
        if (!isValid) {
            return;
        }
        ParseACL acl = newPostACL();
        final ParseObject target = (formTarget == null) ? new ParseObject(formClassName) : formTarget;

        if (formRows.contains(ROW_TITLE)) {
            target.put("title", formTitle);
        }
        putFormFields(target);
        if (formRows.contains(ROW_CATEGORY)) {
            // The category picked in the form
            List<ParseObject> targetCategories = new ArrayList<>();
            targetCategories.add(category);
            target.put("categories", targetCategories);
        } else {
            // An edited post keeps its categories; a new one takes the contract categories.
            List<ParseObject> keptCategories = (formTarget != null) ? formTarget.<ParseObject>getList("categories") : null;
            target.put("categories", keptCategories != null ? keptCategories : categories);
        }
        target.put("office", office);
        target.put("deleted", false);
        target.put("validation", true);

        final List<String> fileNames = new ArrayList<>();
        target.put("pictures", toPictureObjects(formPictures, acl, fileNames));
        target.setACL(acl);

        if (!formWithAreas) {
            saveTarget(target, fileNames);
        } else if (formTarget == null) {
            ParseRelation<ParseObject> relation = target.getRelation("areas");
            for (ParseObject area : officeAreas) {
                relation.add(area);
            }
            saveTarget(target, fileNames);
        } else {
            // Adds and removes the areas that differ from the stored relation, then saves.
            Utility.updateRelationTask(target, officeAreas).onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    saveTarget(target, fileNames);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Soft delete: the post stays with deleted = true, so the "過去記事" list and the readers
     * leave it out. The form is cleared once the save succeeds.
     */
    private void softDeleteForm() {
        if (formTarget == null) {
            return;
        }
        formTarget.put("deleted", true);
        formTarget.saveInBackground().onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                clearForm(false);
                update();
                notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The fragment of an editor built on the form pieces: the form of createPostAdapter in one
     * RecyclerView, the "過去記事" menu, and the picker results handed to the adapter. The
     * editors extend it with a public no-arg constructor, as the tab activities create them.
     */
    public abstract static class FormFragment extends Fragment {

        private TraderPostBaseRecyclerAdapter postAdapter;

        protected abstract TraderPostBaseRecyclerAdapter createPostAdapter();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            postAdapter = createPostAdapter();
            return postAdapter.createFormView(this, inflater, container);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            addPastMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // 過去記事 is the only item added here, as in the sibling editors.
            if (postAdapter != null) {
                postAdapter.startPastSelection(this);
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (postAdapter != null) {
                postAdapter.onFormResult(this, requestCode, resultCode, data);
            }
        }
    }
}
