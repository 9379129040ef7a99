/*
 * Edits an existing Office record in the Parse backend, or creates a new one, for the Trader named
 * in the launching intent. The fields cover the form text, at most one picture and a set of Area
 * records. onCreate fetches the trader and the office in parallel; once the office arrives, the
 * form, its areas and its first picture are filled in and nine linked-document counts decide
 * whether the trash item is enabled. Area and picture choices come back from two child screens
 * through onActivityResult, and picture bitmaps travel through the application's image cache
 * rather than intent extras. Saving validates, writes the fields with an ACL, reuses unchanged
 * Picture records, updates the areas relation, and then deletes pictures whose names were dropped.
 */
package com.rennedor.livingd;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state is written by background-query continuations and read by menu and click handlers,
 * so most fields can be read before the fetches that fill them have finished.
 */
public class TraderOfficeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Both request codes only route results inside onActivityResult; each child screen is started
     * with exactly one of them.
     */
    private static final int REQUESTCODE_AREA = 1001;
    private static final int REQUESTCODE_PICTURE = 1002;

    /**
     * Filled by the fetch in onCreate and written into the office's "trader" key on save; it stays
     * null if no traderObjectId extra was given or the fetch has not finished yet.
     */
    private ParseObject trader = null;

    /**
     * Null means a new office is being created: saveOffice builds a fresh object, countDocuments
     * skips counting, and the trash item stays disabled.
     */
    private ParseObject office = null;
    /**
     * Current area selection, replaced wholesale by initOfficeAreasTask or by the area picker's
     * result; its codes seed the picker and it is checked in validation.
     */
    private List<ParseObject> officeAreas = new ArrayList<>();
    /**
     * In practice holds zero or one entry, since every add is preceded by a clear; only the first
     * entry is handed to the photo picker.
     */
    private List<ImageCache> pictures = new ArrayList<>();

    private String traderObjectId = null;
    private String officeObjectId = null;
    private boolean isHeadquarter = false;

    private boolean canDelete = false;
    private MenuItem decideMenuItem = null;
    /**
     * Null until onCreateOptionsMenu runs, so checkCanDelete must test it before use.
     */
    private MenuItem trashMenuItem = null;

    // 紐づくドキュメント数
    private int eventCount = -1;
    /**
     * A value of -1 marks a count that has not arrived; countDocuments resets all nine before each
     * recount.
     */
    private int galleryCount = -1;
    private int articleCount = -1;
    private int exhibitionCount = -1;
    private int houseNaviCount = -1;
    private int landNaviCount = -1;
    private int couponCount = -1;
    private int staffIntroductionCount = -1;
    private int companyProfileCount = -1;

    // 画像
    private List<ParseObject> picturesBeforeEdit = new ArrayList<>();
    private List<String> fileNamesBeforeEdit = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trader_office);

        // Missing extras leave the defaults, so without officeObjectId the screen creates a new
        // office and isHeadquarter stays false.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("traderObjectId")) {
                traderObjectId = intent.getStringExtra("traderObjectId");
            }
            if (intent.hasExtra("officeObjectId")) {
                officeObjectId = intent.getStringExtra("officeObjectId");
            }
            if (intent.hasExtra("isHeadquarter")) {
                isHeadquarter = intent.getBooleanExtra("isHeadquarter", false);
            }
        }

        // The trader fetch and the office fetch below run independently, with no ordering between
        // them.
        if (traderObjectId != null) {
            // 事業者の取得
            new ParseQuery<ParseObject>("Trader").getInBackground(traderObjectId).onSuccessTask(
                new Continuation<ParseObject, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<ParseObject> task) throws Exception {
                        trader = task.getResult();
                        return null;
                    }
                }
            ).continueWith(
                new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // Without the trader a save would store the office without it, so the
                        // error is reported and the screen closes.
                        if (task.isFaulted()) {
                            makeToast("エラーが発生しました 前の画面へ戻ります");
                            returnPrevious(RESULT_CANCELED);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR
            );
        }

        if (officeObjectId != null) {
            // 事業所の取得
            ParseQuery<ParseObject> query = new ParseQuery<>("Office");
            // include makes the Picture objects in the "pictures" list arrive with their fields,
            // so getParseFile("file") and getString("name") below need no extra fetch.
            query.include("pictures");
            query.getInBackground(officeObjectId).onSuccessTask(
                new Continuation<ParseObject, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<ParseObject> task) throws Exception {
                        office = task.getResult();
                        return null;
                    }
                }
            ).continueWithTask(
                new Continuation<Void, Task<Void>>() {

                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        // An office that could not be fetched is neither shown nor saved as a new
                        // one; the error is reported and the screen closes.
                        if (task.isFaulted()) {
                            makeToast("エラーが発生しました 前の画面へ戻ります");
                            returnPrevious(RESULT_CANCELED);
                            return task;
                        }
                        // initOfficeAreasTask first copies the office into the form, then loads
                        // its areas; the onSuccess step below runs only after that area query has
                        // finished.
                        return initOfficeAreasTask();
                    }
                }, Task.UI_THREAD_EXECUTOR
            ).onSuccess(
                new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // Only the first picture is used. It is recorded in both before-edit lists
                        // so that saving can keep it, or delete it if it is removed. The local
                        // list shadows the field, hence the qualified
                        // TraderOfficeActivity.this.pictures.
                        List<ParseObject> pictures = office.getList("pictures");
                        if (pictures != null && !pictures.isEmpty()) {
                            ParseFile pictureFile = pictures.get(0).getParseFile("file");
                            ImageCache imageCache = new ImageCache();
                            imageCache.file = pictureFile;
                            TraderOfficeActivity.this.pictures.add(imageCache);

                            String pictureName = pictures.get(0).getString("name");
                            fileNamesBeforeEdit.add(pictureName);
                            picturesBeforeEdit.add(pictures.get(0));

                            ParseImageView pictureView = findViewById(R.id.picture);
                            pictureView.setParseFile(pictureFile);
                            pictureView.loadInBackground();
                        }
                        // The office usually arrives after onResume, so it is counted here as well.
                        countDocuments();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR
            );
        }

        // The toolbar is set up synchronously, while the fetches above are usually still pending.
        toolbar = findViewById(R.id.toolbarTraderOffice);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle("事業所");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_traderoffice, menu);

        decideMenuItem = menu.findItem(R.id.action_traderoffice_decide);
        trashMenuItem = menu.findItem(R.id.action_traderoffice_trash);
        trashMenuItem.setEnabled(office != null);
        // The item ends up enabled exactly when canDelete is true; if the counts finished before
        // the menu existed, this line is where their result takes effect.
        trashMenuItem.setEnabled(canDelete);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both actions start asynchronous work; the result and finish happen later in their
        // continuations.
        if (id == R.id.action_traderoffice_decide) {
            saveOffice();
        } else if (id == R.id.action_traderoffice_trash) {
            deleteOffice();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts every time the activity resumes, so the trash item follows the current number
        // of linked documents.
        countDocuments();
    }

    /**
     * Runs on every resume and once the office has loaded. The counts need the loaded office as
     * the query key, so a new office is not counted and canDelete stays as it is.
     */
    private void countDocuments() {
        if (office != null) {
            // All counts go back to -1 before querying, so stale values from an earlier pass are
            // not mixed with new ones.
            eventCount = -1;
            galleryCount = -1;
            articleCount = -1;
            companyProfileCount = -1;
            couponCount = -1;
            exhibitionCount = -1;
            houseNaviCount = -1;
            landNaviCount = -1;
            staffIntroductionCount = -1;

            // checkCanDelete runs only if all nine counts succeed; if any query fails, canDelete
            // keeps its previous value.
            numberOfDocumentsTask().onSuccess(
                new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        checkCanDelete();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR
            );
        }
    }

    /**
     * 紐づくドキュメント数の取得
     * @return
     */
    private Task<Void> numberOfDocumentsTask() {
        // Nine count queries, each filtered by a pointer to the loaded office, are started at
        // once. Each success continuation writes one count field, and the combined task finishes
        // when all of them have.
        List<Task<?>> tasks = new ArrayList<>();

        // Every class below follows the same pattern: count rows whose "office" key equals this
        // office, then store the number in its matching field.
        ParseQuery<ParseObject> eventQuery = new ParseQuery<>("Event");
        eventQuery.whereEqualTo("office", office);
        tasks.add(
            eventQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        eventCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        ParseQuery<ParseObject> galleryQuery = new ParseQuery<>("Gallery");
        galleryQuery.whereEqualTo("office", office);
        tasks.add(
            galleryQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        galleryCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        ParseQuery<ParseObject> articleQuery = new ParseQuery<>("Article");
        articleQuery.whereEqualTo("office", office);
        tasks.add(
            articleQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        articleCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        ParseQuery<ParseObject> companyProfileQuery = new ParseQuery<>("CompanyProfile");
        companyProfileQuery.whereEqualTo("office", office);
        tasks.add(
            companyProfileQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        companyProfileCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        ParseQuery<ParseObject> exhibitionQuery = new ParseQuery<>("Exhibition");
        exhibitionQuery.whereEqualTo("office", office);
        tasks.add(
            exhibitionQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        exhibitionCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        ParseQuery<ParseObject> houseNaviQuery = new ParseQuery<>("HouseNavi");
        houseNaviQuery.whereEqualTo("office", office);
        tasks.add(
            houseNaviQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        houseNaviCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        ParseQuery<ParseObject> landNaviQuery = new ParseQuery<>("LandNavi");
        landNaviQuery.whereEqualTo("office", office);
        tasks.add(
            landNaviQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        landNaviCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        ParseQuery<ParseObject> couponQuery = new ParseQuery<>("Coupon");
        couponQuery.whereEqualTo("office", office);
        tasks.add(
            couponQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        couponCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        ParseQuery<ParseObject> staffIntroductionQuery = new ParseQuery<>("StaffIntroduction");
        staffIntroductionQuery.whereEqualTo("office", office);
        tasks.add(
            staffIntroductionQuery.countInBackground().onSuccess(
                new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        staffIntroductionCount = task.getResult();
                        return null;
                    }
                }
            )
        );

        // whenAll completes after every count task finishes and is faulted if any of them failed,
        // which suppresses the checkCanDelete step in countDocuments.
        return Task.whenAll(tasks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The area picker returns integer area codes, not objects, so the matching Area records
        // are fetched again here.
        if (requestCode == REQUESTCODE_AREA) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("areas")) {
                    // 選択した地域のリストを取得
                    ArrayList<Integer> areas = data.getIntegerArrayListExtra("areas");
                    ParseQuery<ParseObject> query = new ParseQuery<>("Area");
                    query.whereContainedIn("code", areas);
                    // Ascending code order keeps the text field in the same order as the initial
                    // load in initOfficeAreasTask.
                    query.addAscendingOrder("code");
                    query.findInBackground().onSuccess(
                        new Continuation<List<ParseObject>, Void>() {
                            @Override
                            public Void then(Task<List<ParseObject>> task) throws Exception {

                                List<ParseObject> returnedAreas = task.getResult();
                                EditText areaTextView = findViewById(R.id.editTextAreas);
                                areaTextView.setText(buildAreasString(returnedAreas));
                                // The selection becomes exactly the records found; a code with no
                                // Area row silently drops out. If the picker returns no data, the
                                // previous selection stays.
                                officeAreas = returnedAreas;

                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR
                    );
                }
            }
        } else if (requestCode == REQUESTCODE_PICTURE) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("selection")) {
                    ParseImageView pictureView = findViewById(R.id.picture);
                    // Both extras default to true, so an absent "selection" or "edited" flag
                    // counts as keeping or replacing the picture.
                    if (data.getBooleanExtra("selection", true)) {

                        // When edited is false the current picture list and view are left
                        // untouched.
                        if (data.getBooleanExtra("edited", true)) {
                            pictures.clear();

                            // 画像を取得
                            ParseApplication application = (ParseApplication) getApplication();
                            ImageCache imageCache = application.getImageCache();
                            application.clearImageCache();

                            // 画像表示＆画像データ保持
                            pictureView.setImageBitmap(imageCache.bitmap);
                            pictures.clear();   // 1つしかデータないから一応クリア
                            pictures.add(imageCache);
                        }
                    } else {
                        // An emptied list makes saveOffice write an empty "pictures" list and lets
                        // deletePicturesTask remove the old picture by name.
                        pictures.clear();
                        pictureView.setImageBitmap(null);
                    }
                }
            }
        }
    }

    /**
     * 事業所に紐づく地域の初期化
     * @return
     */
    private Task<Void> initOfficeAreasTask() {

        // Runs on the UI thread, because it is called from a continuation on UI_THREAD_EXECUTOR,
        // and assumes office is non-null.
        applyForm();

        // The areas live in a relation rather than an array, so they need their own query, sorted
        // by code.
        ParseRelation areaRelation = office.getRelation("areas");
        ParseQuery<ParseObject> query = areaRelation.getQuery();
        query.addAscendingOrder("code");

        return query.findInBackground().continueWithTask(
            new Continuation<List<ParseObject>, Task<Void>>() {
                @Override
                public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                    // A failed or empty area query is absorbed here: the returned task succeeds,
                    // so the picture and count steps in onCreate still run, with an empty
                    // selection and the text field left as it was.
                    if (task.isFaulted() || task.getResult().isEmpty()) {
                        officeAreas.clear();
                        return null;
                    } else {
                        List<ParseObject> retAreas = task.getResult();
                        EditText areasEdit = findViewById(R.id.editTextAreas);
                        areasEdit.setText(buildAreasString(retAreas));

                        officeAreas = retAreas;
                        return null;
                    }
                }
            }, Task.UI_THREAD_EXECUTOR
        );
    }

    public void onPictureEditClick(View view) {
        Intent intent = new Intent(this, PhotoSelectionActivity.class);
        // The current picture is passed through the application's image cache, and the
        // "hasImageCache" flag tells the picker that one is waiting there.
        if (pictures != null && !pictures.isEmpty()) {
            ParseApplication application = (ParseApplication) getApplication();
            application.setImageCache(pictures.get(0));
            intent.putExtra("hasImageCache", true);
        }
        startActivityForResult(intent, REQUESTCODE_PICTURE);
    }

    // 詳細地番の住所検索
    public void onSearchClick(View view) {
        EditText zip1 = findViewById(R.id.editTextZip1);
        EditText zip2 = findViewById(R.id.editTextZip2);
        zip1.setError(null);
        zip2.setError(null);

        // The two zip fields are joined before lookup, for example "123" and "4567" give
        // "1234567", and at most one address is requested.
        List<Address> addresses = Utility.addressListFromZipcode(this, zip1.getText().toString() + zip2.getText().toString(), 1);
        if (!addresses.isEmpty()) {
            Address address = addresses.get(0);
            // Parts are appended without separators, starting with the admin area; each later part
            // is added only when non-null, so an admin area "A" plus locality "B" yields "AB".
            String addressLine = address.getAdminArea();
            if (address.getSubAdminArea() != null) {
                addressLine += address.getSubAdminArea();
            }
            if (address.getLocality() != null) {
                addressLine += address.getLocality();
            }
            if (address.getThoroughfare() != null) {
                addressLine += address.getThoroughfare();
            }

            EditText address1 = findViewById(R.id.editTextAddress1);
            address1.setText(addressLine);
        }
        else {
            // Both halves are marked, because the lookup cannot tell which half is wrong.
            zip1.setError("不正な郵便番号です");
            zip2.setError("不正な郵便番号です");
        }
    }

    /**
     * 郵便番号のエラーチェック
     * @return
     */
    private boolean isCorrectZipcode() {
        EditText zip1 = findViewById(R.id.editTextZip1);
        EditText zip2 = findViewById(R.id.editTextZip2);

        // Like onSearchClick, the check runs on the concatenated zip; on failure both fields carry
        // the error, which validation relies on.
        if (Utility.isCorrectZipcode(this, zip1.getText().toString() + zip2.getText().toString())) {
            return true;
        }
        else {
            zip1.setError("不正な郵便番号です");
            zip2.setError("不正な郵便番号です");
            return false;
        }
    }

    /**
     * 地域選択
     * 選択ボタン押下時
     * @param view
     */
    public void onAreaClick(View view) {
        List<Integer> areas = new ArrayList<>();
        // Only the integer codes go to the picker; they come back the same way and are resolved in
        // onActivityResult.
        for (ParseObject area : officeAreas) {
            areas.add(area.getInt("code"));
        }

        Intent intent = new Intent(this, SelectAreaActivity.class);
        intent.putExtra("areas", (Serializable)areas);
        startActivityForResult(intent, REQUESTCODE_AREA);
    }

    private void deleteOffice() {
        new AlertDialog.Builder(this)
            .setTitle("事業所を削除")
            .setMessage("この事業所を削除しますか？")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The office's areas are loaded before deletion, so they can be removed from
                    // its relation first.
                    final ParseRelation relation = office.getRelation("areas");
                    relation.getQuery().findInBackground().onSuccess(
                        new Continuation<List<ParseObject>, Void>() {
                            @Override
                            public Void then(Task<List<ParseObject>> task) throws Exception {
                                List<ParseObject> areas = task.getResult();
                                // This continuation has no executor argument;
                                // deleteOfficeActually's UI work happens in its own continuation
                                // on the UI thread.
                                deleteOfficeActually(areas, relation);
                                return null;
                            }
                        }
                    );
                }
            })
            .setNegativeButton("キャンセル", null)
            .show();
    }

    private void deleteOfficeActually(List<ParseObject> areas, ParseRelation relation) {
        // Each area is removed from the relation on the local office object before the office
        // itself is deleted.
        for (ParseObject area:areas) {
            relation.remove(area);
        }

        List<ParseObject> pictures = office.getList("pictures");
        if (pictures != null && !pictures.isEmpty()) {
            // Picture deletions are started without waiting, and the office deletion below does
            // not depend on their results.
            for (ParseObject picture : pictures) {
                picture.deleteInBackground();
            }
        }

        // Only success closes the screen with RESULT_OK; on failure no continuation runs and the
        // screen stays open.
        office.deleteInBackground().onSuccess(
            new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {

                    Toast.makeText(getBaseContext(), "事業所を削除しました", Toast.LENGTH_SHORT).show();

                    setResult(RESULT_OK, new Intent());
                    finish();

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR
        );
    }

    private void checkCanDelete() {
        // A headquarters office is never deletable, whatever its counts.
        if (isHeadquarter) {
            canDelete = false;
        }
        else {
            // Deletable only when the nine counts sum to zero. For example, all zeros gives 0 and
            // true, while one Coupon linked to the office gives 1 and false.
            canDelete = (eventCount + galleryCount + articleCount + companyProfileCount + couponCount + exhibitionCount + houseNaviCount + landNaviCount + staffIntroductionCount) == 0;
        }

        // If the menu is not built yet, onCreateOptionsMenu applies canDelete when it is.
        if (trashMenuItem != null) {
            trashMenuItem.setEnabled(canDelete);
        }
    }

    private void saveOffice() {
        // UI検証
        if (!validation()) {
            return;
        }

        // The same ACL goes on the office and on any new Picture: read and write for the current
        // user and the Administrator role, plus public read.
        final ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setRoleReadAccess("Administrator", true);
        acl.setRoleWriteAccess("Administrator", true);
        acl.setPublicReadAccess(true);

        // The local variable shadows the field, so that a new office is only stored in the field
        // after a successful save.
        ParseObject office = this.office;
        if (office == null) {
            office = new ParseObject("Office");
        }

        // 項目設定
        // 事業所名
        EditText nameEdit = findViewById(R.id.editTextName);
        office.put("name", nameEdit.getText().toString());
        // 郵便番号
        EditText zipEdit1 = findViewById(R.id.editTextZip1);
        office.put("zip1", zipEdit1.getText().toString());
        EditText zipEdit2 = findViewById(R.id.editTextZip2);
        office.put("zip2", zipEdit2.getText().toString());
        // 住所
        EditText addressEdit1 = findViewById(R.id.editTextAddress1);
        office.put("address1", addressEdit1.getText().toString());
        EditText addressEdit2 = findViewById(R.id.editTextAddress2);
        office.put("address2", addressEdit2.getText().toString());
        // 電話番号
        EditText telEdit = findViewById(R.id.editTextTel);
        office.put("tel", telEdit.getText().toString());
        // FAX
        EditText faxEdit = findViewById(R.id.editTextFax);
        office.put("fax", faxEdit.getText().toString());
        // URL
        EditText urlEdit = findViewById(R.id.editTextUrl);
        office.put("url", urlEdit.getText().toString());
        // メールアドレス
        EditText mailAddressEdit = findViewById(R.id.editTextMailAddress);
        office.put("mailAddress", mailAddressEdit.getText().toString());
        // 事業者設定
        office.put("trader", trader);
        // 検証済みのデータか
        office.put("validation", true);

        List<ParseObject> picturesEntity = new ArrayList<>();
        final List<String> fileNameList = new ArrayList<>();
        // Each current image is matched against the loaded snapshot. A snapshot Picture is reused
        // when its name equals the file name and the file is not dirty; otherwise a new Picture is
        // built. For example, an untouched loaded "a.jpg" is reused, while a newly picked image
        // gets a new Picture.
        for (ImageCache pic : pictures) {
            ParseObject picture = null;
            for (ParseObject oldPicture : picturesBeforeEdit) {
                if (oldPicture.getString("name").equals(pic.file.getName()) && !pic.file.isDirty()) {
                    picture = oldPicture;
                    break;
                }
            }
            // Every current name is collected, reused or not, so that deletePicturesTask deletes
            // only names that are truly gone.
            fileNameList.add(pic.file.getName());

            if (picture != null) {
                picturesEntity.add(picture);
            }
            else {
                picture = new ParseObject("Picture");
                picture.put("file", pic.file);
                picture.put("name", pic.file.getName());
                picture.setACL(acl);
                picturesEntity.add(picture);
            }
        }
        // Parse saves unsaved child objects along with their parent, so the new Picture objects
        // are stored by the office save below.
        office.put("pictures", picturesEntity);

        // アクセス権設定
        office.setACL(acl);

        // 地域を保存するリレーションを取得
        if (this.office != null) {
            office.getRelation("areas");
            // An existing office has stored areas, so the relation is reconciled with officeAreas
            // through Utility.updateRelation instead of only adding.
            Utility.updateRelation(office, officeAreas);

            // 保存
            office.saveInBackground().continueWithTask(
                new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        // 事業所の保存をチェック
                        if (task.isFaulted()) {
                            // 失敗
                            makeToast("エラーが発生しました 前の画面へ戻ります");
                            returnPrevious(RESULT_CANCELED);
                            // Throwing makes the chained task faulted, so the next step takes its
                            // error branch as well.
                            throw new Exception();
                        }
                        else {
                            // 成功
                            return deletePicturesTask(fileNameList);
                        }
                    }
                }, Task.UI_THREAD_EXECUTOR
            ).continueWith(
                new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // Either way the screen closes, with RESULT_OK only when both the save and
                        // the picture cleanup succeeded.
                        if (task.isFaulted()) {
                            makeToast("エラーが発生しました 前の画面へ戻ります");
                            returnPrevious(RESULT_CANCELED);
                        }
                        else {
                            makeToast("データの保存が完了しました");
                            returnPrevious(RESULT_OK);
                        }

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR
            );
        }
        else {
            // 保持している地域情報を保存するリレーションを取得
            if (officeAreas.size() > 0) {
                ParseRelation relation = office.getRelation("areas");
                for (ParseObject area : officeAreas) {
                    relation.add(area);
                }
            }

            // 各データを保存
            final ParseObject savedOffice = office;
            office.saveInBackground().continueWith(
                new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // 事業所の保存をチェック
                        if (task.isFaulted()) {
                            // 失敗
                            makeToast("エラーが発生しました 前の画面へ戻ります");
                            returnPrevious(RESULT_CANCELED);
                        }
                        else {
                            // 成功
                            TraderOfficeActivity.this.office = savedOffice;
                            makeToast("データの保存が完了しました");
                            returnPrevious(RESULT_OK);
                        }

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR
            );
        }
    }

    /**
     * Always returns an empty result intent; callers only learn whether the result was OK or
     * canceled.
     */
    private void returnPrevious(int result) {
        // 呼び出し元に戻る
        setResult(result, new Intent());
        finish();
    }

    /**
     * 不要になった画像データを削除
     * @return
     */
    private Task<Void> deletePicturesTask(List<String> fileNames) {
        // Collects the before-edit names missing from the current list. Before ["a.jpg"] and now
        // ["b.jpg"] yields ["a.jpg"]; an identical list yields nothing.
        List<String> deletePicture = new ArrayList<>();
        for (String name:fileNamesBeforeEdit) {
            boolean hit = false;
            for (String fileName:fileNames) {
                if (fileName.equals(name)) {
                    hit = true;
                    break;
                }
            }

            if (!hit) {
                deletePicture.add(name);
            }
        }

        if (deletePicture.size() > 0) {
            ParseQuery<ParseObject> query = new ParseQuery<>("Picture");
            // Pictures are matched by name alone, so every Picture whose name is in the list is
            // deleted.
            query.whereContainedIn("name", deletePicture);
            return query.findInBackground().onSuccessTask(
                new Continuation<List<ParseObject>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                        List<Task<?>> tasks = new ArrayList<Task<?>>();

                        for (ParseObject picture : task.getResult()) {
                            tasks.add(picture.deleteInBackground());
                        }
                        // Completes once all deletions finish, and is faulted if any of them
                        // failed.
                        return Task.whenAll(tasks);
                    }
                }
            );
        }
        else {
            return null;
        }
    }

    /**
     * UIに事業所データを適用
     */
    private void applyForm() {
        // Reads straight from the loaded office; a key that is absent gives null, which shows as
        // an empty field.
        EditText nameEdit = findViewById(R.id.editTextName);
        nameEdit.setText(office.getString("name"));
        // 郵便番号
        EditText zipEdit1 = findViewById(R.id.editTextZip1);
        zipEdit1.setText(office.getString("zip1"));
        EditText zipEdit2 = findViewById(R.id.editTextZip2);
        zipEdit2.setText(office.getString("zip2"));
        // 住所
        EditText addressEdit1 = findViewById(R.id.editTextAddress1);
        addressEdit1.setText(office.getString("address1"));
        EditText addressEdit2 = findViewById(R.id.editTextAddress2);
        addressEdit2.setText(office.getString("address2"));
        // 電話番号
        EditText telEdit = findViewById(R.id.editTextTel);
        telEdit.setText(office.getString("tel"));
        // FAX
        EditText faxEdit = findViewById(R.id.editTextFax);
        faxEdit.setText(office.getString("fax"));
        // URL
        EditText urlEdit = findViewById(R.id.editTextUrl);
        urlEdit.setText(office.getString("url"));
        // メールアドレス
        EditText mailAddressEdit = findViewById(R.id.editTextMailAddress);
        mailAddressEdit.setText(office.getString("mailAddress"));
    }

    /**
     * 配信地域の文字列を構築
     * @param areas
     * @return
     */
    private String buildAreasString(List<ParseObject> areas) {
        // Names are joined with a space after each one, for example ["A", "B"] gives "A B " and an
        // empty list gives "".
        String areaString = "";
        for (ParseObject area : areas) {
            areaString += area.getString("name") + " ";
        }

        return areaString;
    }

    /**
     * ユーザーの入力をチェック
     * @return
     */
    private boolean validation() {
        // エラーをリセット
        resetError();

        // 入力検証
        boolean validation = true;
        // The non-short-circuit & makes every check run even after one has failed, so all invalid
        // fields show their error together.
        validation = isCorrectZipcode() & validation;
        validation = !Utility.isEmpty(idToEditText(R.id.editTextName), "名称が入力されていません") & validation;
        validation = !Utility.isEmpty(idToEditText(R.id.editTextAddress1), "都道府県・市区町村・番地が入力されていません") & validation;
        validation = !Utility.isEmpty(idToEditText(R.id.editTextTel), "電話番号が入力されていません") & validation;
        // The area check also receives the areas text field, which it can use as the place to show
        // its error.
        validation = Utility.checkAreaSelect(officeAreas, idToEditText(R.id.editTextAreas)) & validation;

        return validation;
    }

    private EditText idToEditText(int id) {
        return findViewById(id);
    }

    /**
     * 表示されているエラーをリセット
     */
    private void resetError() {
        // These are the six fields that validation can mark, so a new attempt starts without stale
        // errors.
        int[] editTexts = {
            R.id.editTextZip1,
            R.id.editTextZip2,
            R.id.editTextName,
            R.id.editTextAddress1,
            R.id.editTextTel,
            R.id.editTextAreas
        };
        for (int id : editTexts) {
            EditText editText = findViewById(id);
            editText.setError(null);
        }
    }

    /**
     * Uses the activity as context; the callers run on the UI thread through UI_THREAD_EXECUTOR
     * continuations.
     */
    private void makeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
