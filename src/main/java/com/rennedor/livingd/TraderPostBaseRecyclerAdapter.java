package com.rennedor.livingd;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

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
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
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
    protected void saveTarget(ParseObject posted, final List<String> fileNames) {
        // Old pictures are deleted only after the save succeeds. A failed save leaves them in
        // place.
        posted.saveInBackground().onSuccessTask(new Continuation<Void, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Void> task) throws Exception {
                return deletePictures(fileNames);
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
}
