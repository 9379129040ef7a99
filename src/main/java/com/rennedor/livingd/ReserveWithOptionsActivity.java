/*
 * Runs an event reservation form for one target record: on start it fetches that record with
 * Parse, fills the form from the user's Profile, then looks for an existing Reserve by this user
 * for the same target and offers to edit or cancel it. Date, time, visit purpose and address are
 * filled through pickers, a separate selection screen and a zip-code lookup, and the chosen date
 * and purpose are held in fields rather than read back from the views. Submitting validates every
 * field against the target's business days, mails a summary, and saves a new or reused Reserve
 * object that the target's owning user can read. The shared fields document, reserve, reserveDate
 * and selectedVisitPurpose link these steps, so document must be loaded before submitting and
 * reserveDate must hold a date before a time is picked.
 */
package com.rennedor.livingd;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class ReserveWithOptionsActivity extends AppCompatActivity {

    /**
     * Existing reservation of the current user for this target, set only when the lookup finds
     * exactly one; while non-null, submitting overwrites it instead of creating a new Reserve.
     */
    private ParseObject reserve = null;
    /**
     * Target record loaded from the class name and objectId in the detailParams extra, with
     * office.trader.user fetched along with it; null until that load finishes, and stays null when
     * the extra is missing.
     */
    private ParseObject document = null;
    /**
     * Chosen visit date and time as one value: the date picker sets the day and keeps any earlier
     * hour and minute, the time picker sets hour and minute on it, and applyForm copies a stored
     * dateTime.
     */
    private Date reserveDate = null;
    /**
     * Inclusive bounds on the Category order field that pick which categories are offered as visit
     * purposes.
     */
    private static final int VISITPURPOSE_CATEGORY_CODE_START = 99251;
    private static final int VISITPURPOSE_CATEGORY_CODE_END = 99255;
    /**
     * Request code that ties the SelectOneActivity result back to onActivityResult.
     */
    private static final int REQUESTCODE_VISITPURPOSE = 1011;
    /**
     * Category chosen as the visit purpose; validation requires it, and its name goes into the
     * mail.
     */
    private ParseObject selectedVisitPurpose = null;
    /**
     * Recipient and subject of the summary mail sent on submit.
     */
    private String mailTo = "form@homebuilder.example";
    private String mailTitle = "イベント予約";

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve_with_options);

        Intent intent = getIntent();
        // detailParams holds the target's class name at index 0 and its objectId at index 1.
        if(intent != null && intent.hasExtra("detailParams")){
            String[] detailParams = intent.getStringArrayExtra("detailParams");
            ParseQuery<ParseObject> query = new ParseQuery<>(detailParams[0]);
            // Fetching the nested office, trader and user now lets onReserveClick read them with
            // getParseObject without further queries.
            query.include("office.trader.user");
            // Steps run in order: load the target, fill the form from the profile, then check for
            // an existing reservation; a failed target load or a failed reservation lookup skips
            // the later steps and reaches the last handler.
            query.getInBackground(detailParams[1])
                    .continueWithTask(new Continuation<ParseObject, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<ParseObject> task) throws Exception {
                            // Throwing faults this task, so the reservation check never runs and
                            // the last step closes the screen.
                            if(task.isFaulted()){
                                throw new Exception();
                            }

                            document = task.getResult();
                            // The profile load is chained here so the form is filled before
                            // checkReserveStateTask may offer to overwrite it with the
                            // reservation.
                            return loadProfileTask();
                        }
                    })
                    .continueWithTask(new Continuation<Void, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<Void> task) throws Exception {
                            if(task.isFaulted()){
                                throw new Exception();
                            }

                            // Runs on the UI thread because a found reservation opens a dialog
                            // straight away.
                            return checkReserveStateTask();
                        }
                    }, Task.UI_THREAD_EXECUTOR)
                    .continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // Without the document (or the reservation check) the form can't be
                            // submitted, so the screen closes.
                            if(task.isFaulted()){
                                makeToast("エラーが発生しました 前の画面へ戻ります");
                                finish();
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }

        // The toolbar is set up while the loads are still pending; their callbacks touch the views
        // later on the UI thread.
        toolbar = findViewById(R.id.toolbarReserveWithOptions);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("イベント予約");
    }

    /**
     * Looks up Reserve rows by the current user and document; exactly one match is stored in
     * reserve and shows the edit/cancel dialog, while zero or several matches leave the form as a
     * new reservation. onSuccessTask passes a failed query on, which makes onCreate close the
     * screen.
     */
    private Task<Void> checkReserveStateTask() {
        ParseQuery<ParseObject> query = new ParseQuery<>("Reserve");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("target", document);

        return query.findInBackground().onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
            @Override
            public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                List<ParseObject> result = task.getResult();

                if(result.size() == 1){
                    reserve = result.get(0);
                    alert();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Shows the already-reserved dialog with three choices: index 0 fills the form from the
     * reservation, 1 deletes it and closes, 2 closes without change.
     */
    private void alert() {

        final String[] menu = {"予約を編集", "予約をキャンセル", "戻る"};
        // Title padding is given in dp and converted to pixels for this screen's density, e.g.
        // 24dp becomes 72px at density 3.
        final int alertTitlePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        final int alertTitlePaddingV = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        title.setTextColor(Color.WHITE);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setPadding(alertTitlePadding, alertTitlePaddingV, alertTitlePadding, alertTitlePaddingV);
        title.setText("予約済み");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dialog.setCustomTitle(title);

        dialog.setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        applyReserve();
                        break;
                    case 1:
                        // The toast and finish happen only after the delete succeeds.
                        reserve.deleteInBackground()
                                .onSuccess(new Continuation<Void, Void>() {
                                    @Override
                                    public Void then(Task<Void> task) throws Exception {
                                        makeToast("予約を取り消しました");
                                        finish();
                                        return null;
                                    }
                                }, Task.UI_THREAD_EXECUTOR);
                        break;
                    case 2:
                        finish();
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the visit purpose selection reports back here; a result other than RESULT_OK, such
        // as backing out, keeps the earlier choice.
        if(requestCode == REQUESTCODE_VISITPURPOSE){
            EditText editTextVisitPurpose = findViewById(R.id.editTextVisitPurpose);
            if(resultCode == RESULT_OK){
                // A missing or empty id means the choice was cleared, so both the stored Category
                // and the field text are reset.
                if(data.hasExtra("selectedObjectId")){
                    String selectedObjectId = data.getStringExtra("selectedObjectId");
                    if(selectedObjectId != null && !selectedObjectId.isEmpty()){
                        setVisitPurpose(selectedObjectId);
                    }else{
                        selectedVisitPurpose = null;
                        editTextVisitPurpose.setText(null);
                    }
                }else{
                    selectedVisitPurpose = null;
                    editTextVisitPurpose.setText(null);
                }
            }
        }
    }

    /**
     * 選択されたCategoryのobjectIdを元にVisitPurposeをセット
     * @param objectId 選択されたCategoryのobjectId
     */
    private void setVisitPurpose(String objectId) {
        final EditText editTextVisitPurpose = findViewById(R.id.editTextVisitPurpose);
        // Fetches the chosen Category again because the selection screen returns only its
        // objectId; a failed or empty fetch clears the choice rather than keeping an old one.
        ParseQuery<ParseObject> query = new ParseQuery<>("Category");
        query.getInBackground(objectId)
                .continueWith(new Continuation<ParseObject, Void>() {
                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {
                        if(task.isFaulted() == true || task.getResult() == null){
                            selectedVisitPurpose = null;
                            editTextVisitPurpose.setText(null);
                        }else{
                            selectedVisitPurpose = task.getResult();
                            editTextVisitPurpose.setText(selectedVisitPurpose.getString("name"));
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 日付入力コントロールをクリックしたときの処理
     * @param view
     */
    public void onDateClick(View view) {
        // Now is both the initial selection and the lower bound of the picker.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                EditText editText = findViewById(R.id.editTextReserveDay);
                // DatePicker months are zero-based, so month 3 is written as 4月; this text is what
                // isCorrectReserveDateTime parses back into a day.
                editText.setText(String.valueOf(year) + "年" + String.valueOf(month+1) + "月" + String.valueOf(dayOfMonth) + "日");

                // The date keeps the hour and minute set before, and is held at midnight until
                // onTimeSet sets them on this same value.
                Calendar c = new GregorianCalendar(year, month, dayOfMonth);
                if(reserveDate != null){
                    Calendar time = Calendar.getInstance();
                    time.setTime(reserveDate);
                    c.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                }
                reserveDate = c.getTime();
            }
        }, year, month, day);

        //予約可能な時期は1ヶ月以内に制限する
        Calendar oneMonthAfter = Calendar.getInstance();
        // Calendar.add clamps the day to the length of the next month, so from the 31st the latest
        // pickable day is the last day of a shorter following month.
        oneMonthAfter.add(Calendar.MONTH, 1);
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(oneMonthAfter.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * 時間入力コントロールをクリックしたときの処理
     * @param view
     */
    public void onTimeClick(View view) {

        //日付が選択されていない時は何もしない
        EditText editTextReserveDay = findViewById(R.id.editTextReserveDay);
        String reserveDay = editTextReserveDay.getText().toString();
        // reserveDate is set by the date step, so a time picked before any date would have no day
        // to apply to.
        if(reserveDay.equals("")) return;

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                EditText editText = findViewById(R.id.editTextReserveTime);
                // Minutes are zero-padded, e.g. 9:05 shows as 9時05分, the shape the H時mm分 pattern
                // in the validation reads.
                editText.setText(String.format("%d時%02d分", hourOfDay, minute));

                // Only hour and minute change; the day picked earlier stays.
                Calendar c = Calendar.getInstance();
                c.setTime(reserveDate);
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                reserveDate = c.getTime();
            }
        }, hour, minute, true);

        timePickerDialog.show();
    }

    /**
     * 住所検索ボタンをクリックしたときの処理
     * @param view
     */
    public void onSearchClick(View view) {
        final EditText editTextZip1 = findViewById(R.id.editTextZip1);
        final EditText editTextZip2 = findViewById(R.id.editTextZip2);

        editTextZip1.setError(null);
        editTextZip2.setError(null);

        // The two zip parts are joined without a separator before the lookup, and only the first
        // address returned is used.
        List<Address> addresses = Utility.addressListFromZipcode(this, editTextZip1.getText().toString() + editTextZip2.getText().toString(), 1);
        if(!addresses.isEmpty()){
            Address address = addresses.get(0);
            // Address parts are appended from administrative area down to thoroughfare, skipping
            // those that are null, with no spaces between them.
            String allAdd = address.getAdminArea();
            if (address.getSubAdminArea() != null)
                allAdd += address.getSubAdminArea();
            if (address.getLocality()!= null)
                allAdd += address.getLocality();
            if(address.getThoroughfare()!= null)
                allAdd += address.getThoroughfare();
            EditText editTextAddress1 = findViewById(R.id.editTextAddress1);
            editTextAddress1.setText(allAdd);
        }else{
            // Both zip fields are marked because the lookup only saw the joined code and can't
            // tell which part is wrong.
            editTextZip1.setError("不正な郵便番号です");
            editTextZip2.setError("不正な郵便番号です");
        }
    }

    /**
     * Same joined zip check as the lookup, used by validation; errors are set on both fields only
     * when the code is rejected.
     */
    private boolean isCorrectZipcode() {
        final EditText editTextZip1 = findViewById(R.id.editTextZip1);
        final EditText editTextZip2 = findViewById(R.id.editTextZip2);
        if(Utility.isCorrectZipcode(this, editTextZip1.getText().toString() + editTextZip2.getText().toString()) == false){
            editTextZip1.setError("不正な郵便番号です");
            editTextZip2.setError("不正な郵便番号です");
            return false;
        }else{
            return true;
        }
    }

    /**
     * 訪問目的を選択ボタンをクリックしたときの処理
     * @param view
     */
    public void onVisitPurposeClick(View view) {
        // Lists Category rows whose order lies in the visit purpose range, sorted by order, and
        // hands their ids to the selection screen.
        ParseQuery<ParseObject> query = new ParseQuery<>("Category");
        query.whereGreaterThanOrEqualTo("order", VISITPURPOSE_CATEGORY_CODE_START);
        query.whereLessThanOrEqualTo("order", VISITPURPOSE_CATEGORY_CODE_END);
        query.addAscendingOrder("order");
        // onSuccess skips selectVisitPurpose when the query fails, so the button then opens
        // nothing.
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                List<ParseObject> result = task.getResult();
                selectVisitPurpose(result);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void selectVisitPurpose(List<ParseObject> result) {
        // Only objectIds are passed; the chosen one comes back through onActivityResult and is
        // fetched again in setVisitPurpose.
        ArrayList<String> objectIdList = new ArrayList<>();
        for(ParseObject object : result){
            objectIdList.add(object.getObjectId());
        }

        Intent intent = new Intent(this, SelectOneActivity.class);
        intent.putExtra("className", "Category"); //レコードが属するクラスの名前
        intent.putStringArrayListExtra("objectIdList", objectIdList); //objectIdのリスト
        if(selectedVisitPurpose != null){
            intent.putExtra("selectedObjectId", selectedVisitPurpose.getObjectId()); //初期選択状態にするレコードのobjectId
        }
        intent.putExtra("title", "ご訪問の目的を選択"); //SelectOneActivityのTitleバーにセットされる文字列
        startActivityForResult(intent, REQUESTCODE_VISITPURPOSE);
    }

    /**
     * 予約を受け付けるボタンをクリックしたときの処理
     * @param view
     */
    public void onReserveClick(View view) {

        // Nothing is mailed or saved unless every check passes; selectedVisitPurpose is non-null
        // past this point because validation requires it.
        if(validation() == false) return;

        //メール送信
        final RadioGroup radioGroupSex = findViewById(R.id.radioGroupSex);
        final int sexId = radioGroupSex.getCheckedRadioButtonId();
        String mailBody = "";
        // The date and time lines use the same patterns as the form text, e.g. 9時05分 for a visit
        // at 9:05.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
        mailBody += "訪問日 : " + sdf.format(reserveDate) + "\n";
        sdf.applyPattern("H時mm分");
        mailBody += "訪問時間 : " + sdf.format(reserveDate) + "\n";
        mailBody += "お名前 : " + ((EditText)findViewById(R.id.editTextName)).getText().toString() + "\n";
        mailBody += "生年月日 : " + ((EditText)findViewById(R.id.editTextBirthYear)).getText().toString() + "年"
                + ((EditText)findViewById(R.id.editTextBirthMonth)).getText().toString() + "月"
                + ((EditText)findViewById(R.id.editTextBirthDay)).getText().toString() + "日\n";
        // The mail line and the saved sex value both test only for the male button; every other
        // checked id maps to the female text here and to 1 below.
        mailBody += "性別 : " + (sexId == R.id.radioButtonSexMale ? "男性\n" : "女性\n");
        mailBody += "メールアドレス : " + ((EditText)findViewById(R.id.editTextMailAddress)).getText().toString() + "\n";
        mailBody += "お電話 : " + ((EditText)findViewById(R.id.editTextTel)).getText().toString() + "\n";
        mailBody += "おところ : 〒" + ((EditText)findViewById(R.id.editTextZip1)).getText().toString() + "-" + ((EditText)findViewById(R.id.editTextZip2)).getText().toString() + " "
                + ((EditText)findViewById(R.id.editTextAddress1)).getText().toString() + ((EditText)findViewById(R.id.editTextAddress2)).getText().toString() + "\n";
        mailBody += "ご訪問の目的 : " + selectedVisitPurpose.getString("name") + "\n";
        mailBody += "その他 :\n";
        mailBody += ((EditText)findViewById(R.id.editTextRemarks)).getText().toString();
        // The mail is not waited on: its continuation does nothing, and the save below starts
        // however sending ends.
        Utility.sendMail(mailTo, mailTitle, mailBody)
                .onSuccess(new Continuation<Object, Void>() {
                    @Override
                    public Void then(Task<Object> task) throws Exception {
                        return null;
                    }
                });


        //予約登録
        //必要データの入手
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        ParseObject office = document.getParseObject("office");
        ParseObject trader = office.getParseObject("trader");
        final ParseUser user = trader.getParseUser("user");
        acl.setReadAccess(user, true);
        // Reusing the found reservation makes an edit update that row instead of adding a second
        // one for the same target, which keeps checkReserveStateTask matching exactly one.
        ParseObject reserve = this.reserve == null ? new ParseObject("Reserve") : this.reserve;
        reserve.put("user", ParseUser.getCurrentUser());
        reserve.put("target", document);
        reserve.put("dateTime", reserveDate);
        // Each save sets status to 0, also when an existing reservation is edited.
        reserve.put("status", 0);
        reserve.put("username", ((EditText)findViewById(R.id.editTextName)).getText().toString());
        reserve.put("birthYear", ((EditText)findViewById(R.id.editTextBirthYear)).getText().toString());
        reserve.put("birthMonth", ((EditText)findViewById(R.id.editTextBirthMonth)).getText().toString());
        reserve.put("birthDay", ((EditText)findViewById(R.id.editTextBirthDay)).getText().toString());
        // Stored as 0 for male and 1 otherwise, the same encoding applyForm reads back.
        reserve.put("sex", sexId == R.id.radioButtonSexMale ? 0 : 1);
        reserve.put("mailAddress", ((EditText)findViewById(R.id.editTextMailAddress)).getText().toString());
        reserve.put("tel", ((EditText)findViewById(R.id.editTextTel)).getText().toString());
        reserve.put("zip1", ((EditText)findViewById(R.id.editTextZip1)).getText().toString());
        reserve.put("zip2", ((EditText)findViewById(R.id.editTextZip2)).getText().toString());
        reserve.put("address1", ((EditText)findViewById(R.id.editTextAddress1)).getText().toString());
        reserve.put("address2", ((EditText)findViewById(R.id.editTextAddress2)).getText().toString());
        reserve.put("visitPurpose", selectedVisitPurpose);
        reserve.put("remarks", ((EditText)findViewById(R.id.editTextRemarks)).getText().toString());
        reserve.setACL(acl);
        // On failure the screen stays open and says so.
        reserve.saveInBackground()
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        if(task.isFaulted()){
                            makeToast("予約を登録できませんでした 通信状況を確認してください");
                            return null;
                        }

                        makeToast("予約を受け付けました");
                        finish();

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Fills the form from the first Profile of the current user, on the UI thread because
     * applyForm writes to views; when no profile comes back the fields stay blank.
     */
    private Task<Void> loadProfileTask() {
        ParseQuery<ParseObject> query = new ParseQuery<>("Profile");
        query.whereEqualTo("user", ParseUser.getCurrentUser());

        return query.getFirstInBackground().continueWithTask(new Continuation<ParseObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseObject> task) throws Exception {
                ParseObject profile = task.getResult();
                if(profile != null) {
                    applyForm(profile);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Called from the dialog's edit choice; fills the form from the reservation, replacing values
     * that came from the profile.
     */
    private void applyReserve(){
        if(reserve != null){
            applyForm(reserve);
        }
    }

    /**
     * Uses &= instead of returning early so every field is checked and shows its own error in one
     * pass; each isEmpty result is inverted because it reports true for a blank field.
     */
    private boolean validation(){
        boolean result = true;
        // Errors from the previous attempt are cleared first, so only fields that are still wrong
        // stay marked.
        resetError();
        result &= isCorrectZipcode();
        result &= Utility.isEmpty(idToEditText(R.id.editTextReserveDay), "日付が選択されていません") == true ? false : true;
        result &= Utility.isEmpty(idToEditText(R.id.editTextReserveTime), "時間が選択されていません") == true ? false : true;
        result &= Utility.isEmpty(idToEditText(R.id.editTextName), "名前が入力されていません") == true ? false : true;
        result &= Utility.isCorrectBirthDay(idToEditText(R.id.editTextBirthYear), idToEditText(R.id.editTextBirthMonth), idToEditText(R.id.editTextBirthDay), true);
        result &= Utility.isCorrectMailAddressFormat(idToEditText(R.id.editTextMailAddress), true);
        result &= Utility.isEmpty(idToEditText(R.id.editTextTel), "電話番号が入力されていません") == true ? false : true;
        result &= Utility.isEmpty(idToEditText(R.id.editTextZip1), "郵便番号が入力されていません") == true ? false : true;
        result &= Utility.isEmpty(idToEditText(R.id.editTextZip2), "郵便番号が入力されていません") == true ? false : true;
        result &= Utility.isEmpty(idToEditText(R.id.editTextAddress1), "住所1が入力されていません") == true ? false : true;
        // Needs document to be loaded, since the business days come from it.
        result &= isCorrectReserveDateTime(R.id.editTextReserveDay, R.id.editTextReserveTime);
        result &= isSelectVisitPurpose(R.id.editTextVisitPurpose);
        return result;
    }

    /**
     * Marks the purpose field when no Category has been chosen; the text in the field itself is
     * not looked at.
     */
    private boolean isSelectVisitPurpose(int editTextId) {
        if(selectedVisitPurpose == null){
            EditText editTextVisitPurpose = findViewById(editTextId);
            editTextVisitPurpose.setError("ご訪問の目的が選択されていません");
            return false;
        }else{
            return true;
        }
    }

    private EditText idToEditText(int id){
        return findViewById(id);
    }

    /**
     * Clears errors on the fields that the checks in validation work on, including the purpose
     * field marked by isSelectVisitPurpose.
     */
    private void resetError() {
        int[] editTextIds = {
            R.id.editTextReserveDay,
            R.id.editTextReserveTime,
            R.id.editTextName,
            R.id.editTextBirthYear,
            R.id.editTextBirthMonth,
            R.id.editTextBirthDay,
            R.id.editTextMailAddress,
            R.id.editTextTel,
            R.id.editTextZip1,
            R.id.editTextZip2,
            R.id.editTextAddress1,
            R.id.editTextVisitPurpose};

        for(int id : editTextIds){
            EditText editText = findViewById(id);
            editText.setError(null);
        }
    }

    /**
     * Checks the day and time text against the document's businessDay list, where each entry maps
     * start and end to text whose first ten characters are a yyyy-MM-dd day and whose text from
     * index 11 begins with an HH:mm:ss time.
     */
    private boolean isCorrectReserveDateTime(int reserveDayId, int reserveTimeId) {
        String dateFormatText = "yyyyy年M月d日";
        String timeFormatText = "H時mm分";
        String androidDateFormatText = "yyyy-MM-dd";
        String androidTimeFormatText = "HH:mm:ss";

        EditText editTextReserveDay = findViewById(reserveDayId);
        EditText editTextReserveTime = findViewById(reserveTimeId);
        String reserveDayText = editTextReserveDay.getText().toString();
        String reserveTimeText = editTextReserveTime.getText().toString();

        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatText);
        SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatText);

        List<HashMap<String, String>> businessDays = (List<HashMap<String, String>>)document.get("businessDay");

        try {
            // Parsing gives the chosen day at midnight, the same instant as a yyyy-MM-dd parse of
            // that day, so compareTo returns 0 on a match.
            Date reserveDay = dateFormat.parse(reserveDayText);
            SimpleDateFormat androidDateFormat = new SimpleDateFormat(androidDateFormatText);

            //開催日かチェック
            boolean isExistInBusinessDay = false;
            for(HashMap<String, String> businessDay : businessDays){
                String businessDayString = businessDay.get("start").substring(0, 10);
                Date businessDayDate = androidDateFormat.parse(businessDayString);
                if(reserveDay.compareTo(businessDayDate) == 0) {
                    isExistInBusinessDay = true;
                    break;
                }
            }
            if(isExistInBusinessDay == false){
                editTextReserveDay.setError("開催日ではありません");
                editTextReserveTime.setError("正しい開催日を設定してください");
                return false;
            }

            //開催時間外かチェック
            Date reserveTime = timeFormat.parse(reserveTimeText);
            SimpleDateFormat androidTimeFormat = new SimpleDateFormat(androidTimeFormatText);
            boolean isOutOfBusinessTime = true;
            for(HashMap<String, String> businessDay : businessDays){
                String businessDayStart = businessDay.get("start");
                String dayText = businessDayStart.substring(0, 10);
                Date day = new SimpleDateFormat(androidDateFormatText).parse(dayText);
                // substring(11) skips the day and its separator; parse reads the time from the
                // front and ignores any text after it.
                Date start = androidTimeFormat.parse(businessDayStart.substring(11));

                String businessDayEnd = businessDay.get("end");
                String endTimeText = businessDayEnd.substring(11);
                Date end = androidTimeFormat.parse(endTimeText);

                // Only entries on the chosen day count, and several entries for one day act as
                // separate allowed windows.
                if(day.compareTo(reserveDay) == 0){
                    // Both bounds are inclusive: with hours 10:00:00 to 17:00:00, 17時00分 passes
                    // and 17時01分 fails.
                    if(reserveTime.compareTo(start) >=0 && reserveTime.compareTo(end) <= 0){
                        isOutOfBusinessTime = false;
                        break;
                    }
                }
            }
            if(isOutOfBusinessTime == true){
                editTextReserveTime.setError("開催時間外です");
                return false;
            }

        } catch (ParseException e) {
            // Text that can't be parsed fails the check without setting an error on any field.
            return false;
        }
        return true;
    }

    /**
     * Shared by the profile and the reservation, which use the same field keys; visitPurpose is
     * not read from data, so the purpose text shows only a Category already chosen.
     */
    private void applyForm(ParseObject data){
        ((EditText)findViewById(R.id.editTextName)).setText(data.getString("username"));
        ((EditText)findViewById(R.id.editTextBirthYear)).setText(data.getString("birthYear"));
        ((EditText)findViewById(R.id.editTextBirthMonth)).setText(data.getString("birthMonth"));
        ((EditText)findViewById(R.id.editTextBirthDay)).setText(data.getString("birthDay"));
        RadioGroup radioGroupSex = findViewById(R.id.radioGroupSex);
        // A sex value of 0 checks male and any other value checks female.
        radioGroupSex.check(data.getInt("sex") == 0 ? R.id.radioButtonSexMale : R.id.radioButtonSexFemale);
        ((EditText)findViewById(R.id.editTextMailAddress)).setText(data.getString("mailAddress"));
        ((EditText)findViewById(R.id.editTextZip1)).setText(data.getString("zip1"));
        ((EditText)findViewById(R.id.editTextZip2)).setText(data.getString("zip2"));
        ((EditText)findViewById(R.id.editTextAddress1)).setText(data.getString("address1"));
        ((EditText)findViewById(R.id.editTextAddress2)).setText(data.getString("address2"));
        if(selectedVisitPurpose != null) {
            ((EditText) findViewById(R.id.editTextVisitPurpose)).setText(selectedVisitPurpose.getString("name"));
        }
        // tel, dateTime and remarks are filled only when present, so a record without them leaves
        // the current text.
        if(data.containsKey("tel"))((EditText)findViewById(R.id.editTextTel)).setText(data.getString("tel"));
        if(data.containsKey("dateTime")){
            Date d = data.getDate("dateTime");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
            ((EditText)findViewById(R.id.editTextReserveDay)).setText(sdf.format(d));
            sdf.applyPattern("H時mm分");
            ((EditText)findViewById(R.id.editTextReserveTime)).setText(sdf.format(d));
            // Setting reserveDate here lets the time picker work and lets a submit without new
            // picks reuse the stored date and time.
            reserveDate = d;
        }
        if(data.containsKey("remarks")) ((EditText)findViewById(R.id.editTextRemarks)).setText(data.getString("remarks"));
    }

    /**
     * Short toast on this activity; callers reach it from continuations run on the UI thread.
     */
    private void makeToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
