/*
 * Shows three stamp slots that a user fills by entering a verification code in a dialog. The code
 * is checked in order: the reset code clears every slot, otherwise Parse queries look for a
 * matching Event and then a matching CompanyProfile. On a match, the current time goes into the
 * first empty slot. All state lives in stampTime; each change goes through updateStampMark, which
 * redraws the slots and saves the array as JSON. On start, image sizes are chosen by screen width,
 * older date-string stamps are imported, and stamps older than validDays are dropped.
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
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

//スタンプ画面
public class StampActivity extends AppCompatActivity {
    /**
     * Three slots holding epoch milliseconds, with null meaning empty; the array length alone
     * fixes how many stamps the screen shows, and loading packs live values to the front.
     */
    Long stampTime [] = {null,null,null};//スタンプデータ
    /**
     * Read only by isExpired, which sets the cutoff this many days before now.
     */
    int validDays = 90;//スタンプ有効期間(日数)
    /**
     * These width/height pairs are only used as ratios; the low-size values are exactly half the
     * high ones, so both modes give the same aspect ratio.
     */
    int stampBenefitPictureWidth;//スタンプの対象者認証画面幅（画面画像サイズ切る替え用）
    int stampBenefitPictureHeight;//スタンプの対象者認証画面高さ（画面画像サイズ切る替え用）
    int stampDialogPictureWidth;//スタンプ押印画面幅（画面画像サイズ切る替え用）
    int stampDialogPictureHeight;//スタンプ押印画面高さ（画面画像サイズ切る替え用）
    /**
     * Becomes "high" or "low" and is appended to drawable names, for example
     * stamp_benefit_picture_high or stamp_mark_low.
     */
    String imageSize="";//画面サイズ切り替え用
    /**
     * An entered code equal to this string clears all stamps locally and is never sent to the
     * server.
     */
    private String resetCode = "reset";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //画面初期化
        setContentView(R.layout.activity_stamp_ex);
    }

    //画面描画開始時
    @Override
    protected void onStart() {
        super.onStart();
        //画面サイズの取得
        Display display = getWindowManager().getDefaultDisplay();
        //画面サイズを切り替え
        imageSize = "";
        // The fields are zeroed first; the two tests below are exact opposites, so exactly one of
        // them always overwrites these values.
        this.stampBenefitPictureWidth = 0;
        this.stampBenefitPictureHeight = 0;
        this.stampDialogPictureWidth = 0;
        this.stampDialogPictureHeight = 0;
        //セット
        if (display.getWidth()>=getResources().getInteger(R.integer.image_switching)) {//高画質・大画質
            imageSize = "high";
            this.stampBenefitPictureWidth = 600;
            this.stampBenefitPictureHeight = 280;
            this.stampDialogPictureWidth = 744;
            this.stampDialogPictureHeight = 814;
        }
        if (display.getWidth()<getResources().getInteger(R.integer.image_switching)) {//低画質・小画質
            imageSize = "low";
            this.stampBenefitPictureWidth = 300;
            this.stampBenefitPictureHeight = 140;
            this.stampDialogPictureWidth = 372;
            this.stampDialogPictureHeight = 407;
        }
        final LinearLayout linear_layout = StampActivity.this.findViewById(R.id.linearLayout);
        final ViewTreeObserver linear_layout_observer = linear_layout.getViewTreeObserver();
        //スタンプ説明対象者画像
        final ImageView benefit_picture = StampActivity.this.findViewById(R.id.description_benefit_picture);
        //対象者認証画像画像セット
        benefit_picture.setImageResource(getResources().getIdentifier("stamp_benefit_picture_" + this.imageSize, "drawable", getPackageName()));
        //画像の縦横の比率を変えるわけにはいかないので、幅を基準に高さを計算
        linear_layout_observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int benefit_width = benefit_picture.getWidth();
                // Multiplying before the integer division keeps precision; a 500-pixel-wide image
                // gets 500 * 280 / 600 = 233 pixels of height.
                int benefit_height = benefit_width * StampActivity.this.stampBenefitPictureHeight / StampActivity.this.stampBenefitPictureWidth;
                benefit_picture.setLayoutParams(new LinearLayout.LayoutParams(benefit_width, benefit_height));//画像高さを設定
            }
        });
        //スタンプマーク画像・日付をセット
        this.loadStampMark();
    }
    //スタンプを押すボタンが押された時
    public void onClick_button_receive(View view) {
        //カスタムダイアログのレイアウト設定
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View linear_layout = inflater.inflate(R.layout.activity_affix_stamp, findViewById(R.id.linear_layout));
        LinearLayout linear_layout_inside = linear_layout.findViewById(R.id.linear_layout_inside);        //ダイアログレイアウトの横幅・高さを画像サイズに合わせて調整
        //子ビューのグローバルレイアウト監視用オブザーバを取得
        final ViewTreeObserver linear_layout_inside_observer = linear_layout_inside.getViewTreeObserver();
        linear_layout_inside_observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //ダイアログ内側のレイアウト
                LinearLayout linear_layout_inside = linear_layout.findViewById(R.id.linear_layout_inside);
                //スタンプ押印画像
                final ImageView dialog_picture = linear_layout_inside.findViewById(R.id.stamp_dialog_picture);
                //画像の縦幅を取得（画像の縦横の比率を変えるわけにはいかないので、幅を基準に高さを計算）
                int dialog_picture_width = dialog_picture.getWidth();
                // The same ratio rule applies here; a 300-pixel width gives 300 * 814 / 744 = 328
                // pixels, with the fraction truncated.
                int dialog_picture_height = dialog_picture_width * StampActivity.this.stampDialogPictureHeight / StampActivity.this.stampDialogPictureWidth;
                dialog_picture.setLayoutParams(new LinearLayout.LayoutParams(dialog_picture_width, dialog_picture_height));//画像高さを設定
            }
        });
        //入力フィールド入力更新監視用リスナー登録
        EditText authentication_code = linear_layout.findViewById(R.id.authentication_code);
        authentication_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                //入力フィールドのインスタンス
                EditText authentication_code = linear_layout.findViewById(R.id.authentication_code);
                //入力されていなければ背景色を　#00FFFFFF　に、入力されていれば背景色を透過させない　#FFFFFFFF　に設定
                if (authentication_code.getText().toString().length() == 0) {
                    // In #AARRGGBB the leading 00 makes an empty field fully transparent, while FF
                    // below makes typed text sit on opaque white.
                    authentication_code.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                }
                if (authentication_code.getText().toString().length() > 0) {
                    authentication_code.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                }
            }
        });
        //ダイアログインスタンスを生成
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(StampActivity.this).setCancelable(false);//外側がタッチされた時にダイアログを閉じない
        //カスタムレイアウトのセット
        alert_dialog.setView(linear_layout);
        //ダイアログの表示
        final Dialog dialog = alert_dialog.create();
        // The size is set after show() so it applies to the displayed window: 81606/100000 is
        // about 81.6% of the main layout width, so 1080 pixels gives 881.
        dialog.show();
        //メイン画面の横幅に対して幅をパーセントで設定
        dialog.getWindow().setLayout(findViewById(R.id.linearLayout).getWidth() * 81606 / 100000, LinearLayout.LayoutParams.WRAP_CONTENT);
        //ダイアログのボタンを設定
        ImageView stamp_button_affix = linear_layout.findViewById(R.id.stamp_button_affix);
        ImageView stamp_button_cancel = linear_layout.findViewById(R.id.stamp_button_cancel);
        //ダイアログの押印するボタンが押された時
        stamp_button_affix.setOnClickListener(new View.OnClickListener() {
            // The dialog closes as soon as the code is handed over; the outcome arrives later,
            // asynchronously, as a toast or a new stamp.
            public void onClick(View v) {
                //入力内容の取得
                EditText authentication_code = linear_layout.findViewById(R.id.authentication_code);
                String authentication_code_value = authentication_code.getText().toString();
                //スタンプ押印
                addStampMark(authentication_code_value);
                dialog.dismiss();
            }
        });
        //ダイアログのキャンセルボタンが押された時
        stamp_button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * スタンプリセットコードの場合はスタンプ状態をリセットし true をかえす。
     * それ以外は結びなにもせずにfalseを返す。
     */
    public boolean resetStampStatus(String code){
        // The match is exact and case-sensitive. Callers pass EditText text, which is never null
        // here.
        if( code.equals(resetCode)){
            resetStamp();
            return true;
        }
        return false;
    }

    //スタンプコード確認用クエリー(イベントデータ)を返却
    private ParseQuery eventQuery(){
        //クエリの設定(イベントオブジェクト)
        ParseQuery query = new ParseQuery("Event");
        // Only events whose lastDay is after the current instant are kept, so a code stops working
        // once its event has ended.
        query.whereGreaterThan("lastDay", new Date());//終了日が本日以降のイベントのみ
        query.whereEqualTo("deleted", false);//未削除
        query.whereEqualTo("validation", true);//承認済み

        //クエリの設定（トレーダーが未削除、承認済み）
        ParseQuery query_trader = new ParseQuery("Trader");
        query_trader.whereEqualTo("deleted", false);//未削除
        query_trader.whereEqualTo("validation", true);//承認済み

        //クエリの設定(Office）
        ParseQuery query_public_place_active = new ParseQuery("Office");
        query_public_place_active.whereEqualTo("validation", true);//承認済み
        query_public_place_active.whereMatchesQuery("trader", query_trader);//承認済みのトレーダーのみ

        //クエリの設定(カテゴリーがeventCodesのイベントのみ抽出)
        ParseQuery query_category = new ParseQuery("Category");
        // An event qualifies only when its categories field matches a Category whose code is in
        // Utility.eventCodes.
        query_category.whereContainedIn("code",Utility.eventCodes);//クエリ条件をカテゴリーコードがeventCodesのデータのみ設定

        query.whereMatchesQuery("categories", query_category);//カテゴリー

        return query;

    }

    //スタンプコード確認用クエリー(コミュニティデータ)を返却
    private ParseQuery companyProfileQuery(){
        //クエリの設定(CompanyProfileオブジェクト)
        ParseQuery query = new ParseQuery("CompanyProfile");
        query.whereEqualTo("deleted", false);//未削除
        query.whereEqualTo("validation", true);//承認済み

        //クエリの設定(カテゴリーがスタンプ対象のコミュニティのみ抽出)
        ParseQuery query_category = new ParseQuery("Category");
        // Community stamps are limited the same way, using Utility.companyProfileCodes instead of
        // the event codes.
        query_category.whereContainedIn("code", Utility.companyProfileCodes);//クエリ条件をカテゴリーコードがcompanyProfileCodesのデータのみ設定

        query.whereMatchesQuery("categories", query_category);//カテゴリー

        return query;
    }

    //スタンプを押す処理
    private void addStampMark(final String authentication_code_value) {
        // An empty code shows a toast and stops here, so no query is sent.
        if (authentication_code_value.equals("")) {
            //認証コードが空の場合
            Toast.makeText(getBaseContext(), "認証コードが入力されていません", Toast.LENGTH_SHORT).show();
            return;
        }

        // The reset check runs before any network call; a reset gives no toast and redraws the
        // empty slots.
        if (resetStampStatus(authentication_code_value)) {
            return;
        }

        //イベント、コミュニティクエリー
        final ParseQuery event_query = eventQuery();
        // The stampCode condition is added on top of the event filters, so the code must belong to
        // a live, approved event in an allowed category.
        event_query.whereEqualTo("stampCode", authentication_code_value);

        event_query
                .findInBackground()
                .continueWithTask(new Continuation<List<ParseObject>, Task<ParseObject>>() {
                    @Override
                    public Task<ParseObject> then(Task<List<ParseObject>> task) throws Exception {
                        // The CompanyProfile lookup is tried both when the event query fails and
                        // when it finds nothing. getFirstInBackground faults when no object
                        // matches, so every miss reaches the faulted branch below.
                        if (task.isFaulted() || task.getResult().isEmpty()) {
                            ParseQuery query = companyProfileQuery();
                            query.whereEqualTo("stampCode", authentication_code_value);
                            return query.getFirstInBackground();
                        }
                        // Only the existence of a match matters; the returned object is not read
                        // later.
                        return Task.forResult(task.getResult().get(0));
                    }
                })
                .continueWith(new Continuation<ParseObject, Void>() {
                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {
                        // This step runs on the UI thread executor because it shows a toast and
                        // updates views. Network errors and unknown codes both produce the same
                        // message.
                        if (task.isFaulted()) {
                            Toast.makeText(getBaseContext(), "認証コードが間違っています", Toast.LENGTH_SHORT).show();
                        } else {
                            addStamp();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    //スタンプを押す処理
    private void addStamp(){

        // The current time goes into the first empty slot. When all three slots are full nothing
        // is stored, but the redraw and save still run.
        for (int i = 0; i < stampTime.length; i++) {
            if (stampTime[i] == null) {
                stampTime[i] = Calendar.getInstance().getTimeInMillis();
                break;
            }
        }

        //スタンプマークを更新
        updateStampMark();
    }

    private void updateStampMark() {
        for (int index = 0; index < stampTime.length; index++) {
            //スタンプマークのID取得
            ImageView stamp_img = findViewById(getResources().getIdentifier("stamp_image_" + String.format("%02d", index + 1), "id", getPackageName()));
            //スタンプ日付表示のID取得
            TextView date_view = findViewById(getResources().getIdentifier("stamp_date_" + String.format("%02d", index + 1), "id", getPackageName()));
            // Filled slots get the mark and a date in yyyy.M.d form, with month and day not
            // zero-padded. Empty slots are blanked, so a reset also clears the screen.
            if (stampTime[index] != null) {
                //スタンプマークをセット
                stamp_img.setImageResource(getResources().getIdentifier("stamp_mark_" + this.imageSize, "drawable", getPackageName()));
                //スタンプマークに日付をセット
                date_view.setText(new SimpleDateFormat("yyyy.M.d").format(new Date(stampTime[index])));
            } else {
                //スタンプクリア
                stamp_img.setImageBitmap(null);
                //日付クリア
                date_view.setText("");

            }
        }
        // Saving after every redraw keeps stored data identical to what the slots show.
        saveStampMark();
    }

    ///データの保存
    private void saveStampMark(){
        SharedPreferences pref_data = getSharedPreferences("stamp", MODE_PRIVATE);
        Gson gson = new Gson();
        // commit() writes synchronously; the whole array, including empty slots, is stored as one
        // JSON string under the key "stamp".
        pref_data.edit().putString("stamp", gson.toJson(stampTime)).commit();
    }

    private void loadStampMark(){

        importStamp();

        SharedPreferences pref_data = getSharedPreferences("stamp", MODE_PRIVATE);
        // With nothing saved the default "" skips parsing, and stampTime keeps whatever
        // importStamp put in it.
        String json = pref_data.getString("stamp", "");
        if (!json.isEmpty()) {
            Gson gson = new Gson();
            ArrayList<Long> list = gson.fromJson(json, new TypeToken<List<Long>>(){}.getType());
            int index = 0;
            for (Long time:list) {
                // Null and expired entries are skipped and the rest are packed into the lowest
                // slots, so a stamp that expires frees its place for later ones.
                if (time != null && !isExpired(time)) {
                    this.stampTime[index++] = time;
                }
            }
            // The slots after the packed stamps are emptied, so no earlier value stays behind.
            for (; index < this.stampTime.length; index++) {
                this.stampTime[index] = null;
            }
        }

        // The redraw also saves, which writes back the list with expired stamps already removed.
        updateStampMark();
    }

    //以前までのスタンプマークインポート
    private void importStamp(){
        // Older stamps are stored as date strings under the keys stamp_mark_01 to stamp_mark_03 in
        // the "pref_for_date" file. Each one parses to midnight of that day in the local time
        // zone.
        SharedPreferences pref_data = getSharedPreferences("pref_for_date", MODE_PRIVATE);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.M.d");

        int newIndex = 0;
        for (int i = 0; i < this.stampTime.length; i++) {
            String value = pref_data.getString(getSharedPreferencesKey(i), "");
            if (!value.equals("")){
                try{
                    long time = simpleDateFormat.parse(value).getTime();
                    // Expired or unparseable dates are skipped, and the rest are packed from slot
                    // 0 onward.
                    if (this.isExpired(time)) {
                        continue;
                    }

                    this.stampTime[newIndex++] = time;
                } catch(ParseException e) {
                }
            }
        }
        // Only after at least one import are the old entries saved in the new format and the old
        // file cleared, so they are not imported twice; loadStampMark then reads them back from
        // "stamp".
        if (newIndex != 0) {
            saveStampMark();
            pref_data.edit().clear().commit();
        }


    }

    private String getSharedPreferencesKey(int index) {
        return "stamp_mark_" + String.format("%02d", index + 1);
    }

    /**
     * The cutoff is now minus validDays with HOUR and MINUTE set to 0. HOUR is the 12-hour field,
     * and seconds are kept. At 09:45:30 the cutoff is 00:00:30 ninety days earlier; a stamp
     * strictly before that counts as expired.
     */
    private boolean isExpired(long time){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -validDays);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime().compareTo(new Date(time)) > 0;
    }

    private void resetStamp() {
        // Every slot is emptied and then redrawn, and the redraw saves the empty array so the
        // reset persists.
        for (int i = 0; i < stampTime.length; i++) {
            stampTime[i] = null;
        }
        updateStampMark();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key closes the screen directly and returns false, so the default key handling
        // is not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
