/*
 * Shows three stamp slots and lets the user add a stamp by entering an authentication code in a
 * dialog. The code is checked against the Parse server, first as an Event and then as a
 * CompanyProfile, and a match fills the first empty slot with the current time. Stamp times are
 * kept in SharedPreferences "stamp" as JSON. On each onStart, the image set is chosen, legacy date
 * strings are imported, expired stamps are dropped, and the slots are redrawn. Stamp changes go
 * through updateStampMark, which redraws the slots and then saves them. Entering the reset code
 * clears every slot and makes no server query.
 */
package com.rennedor.livingd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StampExActivity extends AppCompatActivity {

    // スタンプオブジェクト
    Long[] stampTime = {null, null, null};
    /**
     * Only the ratio of the dialog picture height to its width is used, in the dialog's layout
     * listener. Exactly one branch of onStart sets both values, so the width is nonzero once
     * onStart has run.
     */
    int stampDialogPictureHeight;
    int stampDialogPictureWidth;
    int stampBenefitPictureHeight;
    int stampBenefitPictureWidth;

    // スタンプの有効範囲（日）
    int validDays = 90;
    // 画像サイズ（high / low）
    String imageSize = "";
    // スタンプリセットコード
    private String resetCode = "reset";

    // ツールバー
    private Toolbar toolbar;

    /**
     * 起動時に実行する処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_ex);

        // ツールバーを設定
        toolbar = findViewById(R.id.toolbarStampEx);
        setSupportActionBar(toolbar);

        //ActionBarにタイトルを設定する
        getSupportActionBar().setTitle("スタンプ");

    }

    /**
     * アクティビティ開始時に実行する処理
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The two conditions below are complementary, so exactly one branch runs. imageSize
        // becomes "high" or "low", the suffix used to look up drawable stamp_mark_high or
        // stamp_mark_low.
        Display display = getWindowManager().getDefaultDisplay();
        imageSize = "";
        stampBenefitPictureWidth = 0;
        stampBenefitPictureHeight = 0;
        stampDialogPictureWidth = 0;
        stampDialogPictureHeight = 0;

        // 幅が画像切替の基準値以上の場合
        if(display.getWidth() >= getResources().getInteger(R.integer.image_switching)){
            imageSize = "high";
            stampBenefitPictureWidth = 600;
            stampBenefitPictureHeight = 280;
            stampDialogPictureWidth = 744;
            stampDialogPictureHeight = 814;
        }

        // 幅が画像切替の基準値未満の場合
        if(display.getWidth() < getResources().getInteger(R.integer.image_switching)){
            imageSize = "low";
            stampBenefitPictureWidth = 300;
            stampBenefitPictureHeight = 140;
            stampDialogPictureWidth = 372;
            stampDialogPictureHeight = 407;
        }

        // スタンプデータを読み込み
        loadStampMark();
    }

    /** スタンプ受取ボタンクリック **/
    public void onClick_button_receive(View view) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View linear_layout = inflater.inflate(R.layout.activity_affix_stamp, findViewById(R.id.linear_layout));

        LinearLayout layout = linear_layout.findViewById(R.id.linear_layout_inside);
        ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
        // The listener runs after layout, when the image width is known, and sets the height to
        // keep the picture ratio. For a 300 px wide image, 300*814/744 gives 328 with integer
        // division, and the low set gives the same result. The listener is never removed, so it
        // repeats on every layout pass.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout insideLayout = linear_layout.findViewById(R.id.linear_layout_inside);
                ImageView imageView = insideLayout.findViewById(R.id.stamp_dialog_picture);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageView.getWidth(), imageView.getWidth()*stampDialogPictureHeight/stampDialogPictureWidth);
                imageView.setLayoutParams(params);
            }
        });

        ((EditText)linear_layout.findViewById(R.id.authentication_code)).addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                EditText editText = linear_layout.findViewById(R.id.authentication_code);
                // EditTextが空の時はEditTextの背景を透明に
                if(editText.getText().toString().length() == 0){
                    editText.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                }
                // EditTextへの入力が完了した場合にEditTextの背景を白にする。
                if(editText.getText().toString().length() > 0){
                    editText.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                }
            }
        });

        // The dialog cannot be cancelled, so only the affix and cancel buttons close it.
        AlertDialog.Builder affixDialog = new AlertDialog.Builder(this).setCancelable(false);
        affixDialog.setView(linear_layout);
        final Dialog dialog  = affixDialog.create();
        dialog.show();
        // The dialog width is 81.606% of the activity's linearLayout width, for example
        // 1000*81606/100000 = 816 px. This is set after show(), once the dialog window exists.
        dialog.getWindow().setLayout(findViewById(R.id.linearLayout).getWidth() * 81606 / 100000, ViewGroup.LayoutParams.WRAP_CONTENT);

        final ImageView affixButton = linear_layout.findViewById(R.id.stamp_button_affix);
        ImageView cancelButton = linear_layout.findViewById(R.id.stamp_button_cancel);
        affixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = linear_layout.findViewById(R.id.authentication_code);
                String authentication_code_value = editText.getText().toString();
                // The check runs in the background. The dialog closes at once whatever the
                // outcome, which is reported later by toast or by the redrawn slots.
                addStampMark(authentication_code_value);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Clears all stamps only when code equals resetCode exactly. code must not be null.
     */
    public boolean resetStampStatus(String code){

        // A true result tells addStampMark that the code was consumed here, so no server lookup
        // follows.
        if(code.equals(resetCode)){
            resetStamp();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Matches Events whose lastDay is after now, that are not deleted and are validated, whose
     * office is validated and has a non-deleted validated trader, and whose category code is in
     * Utility.eventCodes. The caller adds the stampCode condition.
     */
    private ParseQuery eventQuery(){
        ParseQuery eventQuery = new ParseQuery("Event");
        // 期限
        eventQuery.whereGreaterThan("lastDay", new Date());
        // 有効／無効
        eventQuery.whereEqualTo("deleted", false);
        // 検閲通過
        eventQuery.whereEqualTo("validation", true);
        // TRADER（削除、検閲）
        ParseQuery traderQuery = new ParseQuery("Trader");
        traderQuery.whereEqualTo("deleted",false);
        traderQuery.whereEqualTo("validation", true);
        // OFFICE（検閲）
        ParseQuery officeQuery = new ParseQuery("Office");
        officeQuery.whereEqualTo("validation",true);
        officeQuery.whereMatchesQuery("trader", traderQuery);
        eventQuery.whereMatchesQuery("office", officeQuery);
        // カテゴリ
        ParseQuery categoryQuery = new ParseQuery("Category");
        categoryQuery.whereContainedIn("code", Utility.eventCodes);
        eventQuery.whereMatchesQuery("categories", categoryQuery);
        return eventQuery;
    }

    /**
     * Matches CompanyProfiles that are not deleted, are validated, and have a category code in
     * Utility.companyProfileCodes. The caller adds the stampCode condition.
     */
    private ParseQuery companyProfileQuery(){
        ParseQuery companyProfileQuery = new ParseQuery("CompanyProfile");
        companyProfileQuery.whereEqualTo("deleted",false);
        companyProfileQuery.whereEqualTo("validation", true);
        ParseQuery categoryQuery = new ParseQuery("Category");
        categoryQuery.whereContainedIn("code", Utility.companyProfileCodes);
        companyProfileQuery.whereMatchesQuery("categories", categoryQuery);
        return companyProfileQuery;
    }

    /** スタンプ付与処理 **/
    private void addStampMark(final String authentication_code_value) {
        // An empty code gets a toast and no lookup. A null code would throw here.
        if(authentication_code_value.equals("")){
            Toast.makeText(getBaseContext(), "認証コードが入力されていません", Toast.LENGTH_SHORT).show();
            return;
        }

        // The reset code is checked before any query, so it never reaches the server.
        if(resetStampStatus(authentication_code_value) == true){
            return;
        }

        ParseQuery eventQuery = eventQuery();
        eventQuery.whereEqualTo("stampCode", authentication_code_value);
        // A faulted or empty Event search falls back to the CompanyProfile search. Its getFirst
        // task faults when no object matches, so a fault at the next step means neither search
        // succeeded.
        eventQuery.findInBackground().continueWithTask(new Continuation<List<ParseObject>, Task<ParseObject>>() {
            @Override
            public Task<ParseObject> then(Task<List<ParseObject>> task) throws Exception {
                if(task.isFaulted() || task.getResult().isEmpty()){
                    ParseQuery companyProfileQuery = companyProfileQuery();
                    companyProfileQuery.whereEqualTo("stampCode", authentication_code_value);
                    return companyProfileQuery.getFirstInBackground();
                }
                // Only the existence of a match matters. The returned object is passed on, but the
                // next step does not read it.
                return Task.forResult(task.getResult().get(0));
            }
        }).continueWith(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {

                // The continuation runs on Task.UI_THREAD_EXECUTOR, so the toast and view updates
                // below are made on the UI thread.
                if(task.isFaulted()){
                    Toast.makeText(getBaseContext(), "認証コードが間違っています", Toast.LENGTH_SHORT).show();
                    return null;
                }

                addStamp();
                return null;
            }
        },Task.UI_THREAD_EXECUTOR);

    }

    private void addStamp() {
        // Fills the first empty slot only. When all slots are full, nothing changes, but the slots
        // are still redrawn and saved.
        for (int i = 0; i < stampTime.length; i++) {
            if (stampTime[i] == null) {
                stampTime[i] = Calendar.getInstance().getTimeInMillis();
                break;
            }
        }
        // スタンプを表示
        updateStampMark();
    }

    private void updateStampMark() {
        for (int i = 0; i < stampTime.length; i++) {
            // Views are found by name. For example, index 0 looks up "stamp_image_01" and
            // "stamp_date_01".
            ImageView imageView = findViewById(getResources().getIdentifier(
                    "stamp_image_" + String.format("%02d", (i+1)), "id", getPackageName()));
            TextView textView = findViewById(getResources()
                    .getIdentifier("stamp_date_" + String.format("%02d", (i+1)), "id", getPackageName()));

            if (stampTime[i] != null) {
                imageView.setImageResource(getResources().getIdentifier(
                        "stamp_mark_" + imageSize, "drawable", getPackageName()));
                // The date is year.month.day, with month and day not zero-padded. This matches the
                // legacy format that importStamp parses.
                String date = new SimpleDateFormat("yyyy.M.d").format(new Date(stampTime[i]));
                textView.setText(date);
            } else {
                // An empty slot has its image and date text cleared, so a reset or expiry removes
                // what was drawn before.
                imageView.setImageBitmap(null);
                textView.setText("");
            }
        }
        // スタンプデータを保存
        saveStampMark();
    }

    // スタンプデータを保存
    private void saveStampMark() {

        SharedPreferences pref = getSharedPreferences("stamp", MODE_PRIVATE);
        Gson gson = new Gson();
        // Gson writes the Long array as a JSON array, keeping nulls, such as [t, null, null].
        // commit writes synchronously.
        pref.edit().putString("stamp", gson.toJson(stampTime)).commit();
    }

    /** スタンプデータを読み込み **/
    private void loadStampMark() {
        // Legacy data is imported first, so its stamps are already in the new key when that key is
        // read below.
        importStamp();
        // スタンプデータの読み込み
        SharedPreferences pref = getSharedPreferences("stamp", MODE_PRIVATE);
        String stamp = pref.getString("stamp", "");
        // When nothing is stored, stampTime is left as it is, possibly filled by importStamp or
        // kept from an earlier start.
        if (!stamp.isEmpty()) {
            Gson gson = new Gson();
            // Stored entries that are null or expired are skipped, and the rest are packed from
            // slot 0 in stored order. For example, [a, null, c] with a expired becomes [c, null,
            // null].
            ArrayList<Long> stampData = gson.fromJson(stamp, new TypeToken<List<Long>>(){}.getType());
            int no = 0;
            for (Long timeStamp : stampData) {
                if (timeStamp != null && !isExpired(timeStamp)) {
                    stampTime[no] = timeStamp;
                    no++;
                }
            }
            // Slots past the packed stamps are emptied, so a stamp that was in memory before
            // this load does not stay behind.
            for (; no < stampTime.length; no++) {
                stampTime[no] = null;
            }
        }
        // スタンプを表示
        updateStampMark();
    }

    /**
     * 以前の形式のスタンプデータをインポート
     **/
    private void importStamp() {
        // 以前のスタンプデータ
        SharedPreferences pref = getSharedPreferences("pref_for_date", MODE_PRIVATE);
        // Legacy values are date strings stored under stamp_mark_01 and following keys. Each
        // parses to local midnight of that day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.M.d");

        int no = 0;

        for (int i = 0; i < stampTime.length; i++) {
            String key = getSharedPreferencesKey(i);
            String value = pref.getString(key, "");
            if (!value.equals("")) {
                try {
                    long stampDate = df.parse(value).getTime();
                    if (!isExpired(stampDate)) {
                        // Valid legacy dates are packed from slot 0. Unparseable or expired values
                        // are skipped.
                        stampTime[no++] = stampDate;
                    }
                } catch (ParseException e) {
                }
            }
        }

        // Only when at least one legacy stamp is valid is the new format saved and the old
        // preferences cleared. Legacy data that yields no valid stamp stays in place.
        if (no != 0) {
            // スタンプデータを保存
            saveStampMark();
            // 削除
            pref.edit().clear().commit();
        }
    }

    private String getSharedPreferencesKey(int no) {
        // For example, index 0 gives "stamp_mark_01".
        return "stamp_mark_" + String.format("%02d", (no+1));
    }

    // スタンプが有効期限切れか判定（true: 有効期限切れ  false: 有効なスタンプ）
    private boolean isExpired(long time) {

        // 現在から validDays 日前の0時0分
        Calendar calValid = Calendar.getInstance();
        calValid.add(Calendar.DATE, -validDays);
        calValid.set(Calendar.HOUR_OF_DAY, 0);
        calValid.set(Calendar.MINUTE, 0);

        // 有効期限の最短期限
        Date expired = calValid.getTime();
        // 検査対象の日付
        Date date = new Date(time);

        return (expired.compareTo(date) > 0);
    }

    // スタンプのリセット
    private void resetStamp() {
        // updateStampMark then saves the all-null array, so the reset persists.
        for (int i = 0; i < stampTime.length; i++) {
            stampTime[i] = null;
        }
        updateStampMark();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e){
        // Back finishes the activity directly and returns false rather than passing the key to the
        // superclass.
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:

                finish();
                return false;
        }
        return super.onKeyDown(keyCode,e);
    }
}
