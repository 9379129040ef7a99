/*
 * Collects a visit reservation form and submits it both as a mail and as an Appointment object.
 * onCreate starts a background query for the target Trader and loads the current user's Profile to
 * prefill the form. The date and time pickers build selectedDate step by step, and the time picker
 * opens only once a day is shown. onAppointmentClick validates every field, requires the trader to
 * be loaded, sends the mail text and saves the object with an ACL shared by the user and the
 * trader's user, closing the screen after a successful save.
 */
package com.rennedor.livingd;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AppointmentActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * When set, onAppointmentClick fills and saves this object instead of creating a new
     * Appointment.
     */
    private ParseObject appointed = null;
    /**
     * Trader the appointment is for; it stays null until the query in onCreate returns exactly one
     * row, and onAppointmentClick refuses to submit while it is null.
     */
    private ParseObject trader = null;
    /**
     * Set to the picked day, then given hour and minute by the time picker; changing the day keeps
     * the hour and minute. A profile's dateTime can also fill it.
     */
    private Date selectedDate = null;
    /**
     * objectId that the trader query filters on, taken from a constant in Utility.
     */
    private String traderObjectId = Utility.TRADER_OBJECT_ID;


    /**
     * Recipient and subject used when onAppointmentClick builds the reservation mail.
     */
    String mailTo = "reservations@mail.example";
    String mailTitle = "訪問予約";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);

        // 予約の対象とするトレーダ情報をセット

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Trader");
        query.whereEqualTo("objectId", traderObjectId);
        // The headquarter pointer is fetched together with the trader in the same query.
        query.include("headquarter");
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                List<ParseObject> traderList = task.getResult();
                // Zero or several matches leave trader null, so a submission only shows the
                // loading message.
                if(traderList.size() == 1){
                    trader = traderList.get(0);
                }
                return null;
            }
        });

        // Runs alongside the trader query; neither result depends on the other.
        loadProfile();

        toolbar = findViewById(R.id.toolbarReserve);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("訪問予約");

    }

    /**
     * Opens a date picker that starts on today and accepts only today through one month ahead; the
     * chosen day is written to the day field and merged into selectedDate.
     */
    public void onDateClick(View v){

        Calendar cal = Calendar.getInstance();

        final int YEAR = cal.get(Calendar.YEAR);
        final int MONTH = cal.get(Calendar.MONTH);
        final int DAY = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        EditText textSelectedDate = findViewById(R.id.editTextReserveDay);
                        // The picker's month is zero-based, so month 0 is shown as 1月.
                        textSelectedDate.setText(year + "年" + (month + 1) + "月" + dayOfMonth + "日");
                        // The time part keeps the hour and minute already chosen (by onTimeClick
                        // or a profile), and is midnight until one is chosen.
                        Calendar selectedCal = new GregorianCalendar(year, month, dayOfMonth);
                        if(selectedDate != null){
                            Calendar timeCal = Calendar.getInstance();
                            timeCal.setTime(selectedDate);
                            selectedCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                            selectedCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
                        }
                        // Seconds stay zero, because the GregorianCalendar starts at midnight and
                        // only the hour and minute are copied in.
                        selectedDate = selectedCal.getTime();

                    }
                };

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(this, dateSetListener, YEAR, MONTH, DAY);

        // 現時点から一カ月後までを選択範囲とする
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // The minimum is the instant this dialog opens and the maximum is that instant one month
        // later; Calendar.add clamps the day, so from the 31st the limit falls on the last day of
        // a shorter next month.
        datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(nextMonth.getTimeInMillis());
        datePickerDialog.show();

    }

    /**
     * Opens a 24-hour time picker preset to the current time. It returns without a dialog while
     * the day field is empty, because the listener reads selectedDate, and the shown code sets
     * that field only where it also sets selectedDate.
     */
    public void onTimeClick(View v){

        EditText textReserveDay = findViewById(R.id.editTextReserveDay);
        if(textReserveDay.getText().toString().equals("")){
            return;
        }


        Calendar cal = Calendar.getInstance();
        final int HOUR = cal.get(Calendar.HOUR_OF_DAY);
        final int MINUTE = cal.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeSetListener =
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        EditText textSelectedTime = findViewById(R.id.editTextReserveTime);
                        // %02d pads the minute, so hour 9 and minute 5 appear as 9時05分.
                        textSelectedTime.setText(String.format("%d時%02d分", hourOfDay, minute));
                        Calendar selectedCal = Calendar.getInstance();
                        // Starting from the chosen day means only the hour and minute change; the
                        // seconds and milliseconds of selectedDate are kept.
                        selectedCal.setTime(selectedDate);
                        selectedCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        selectedCal.set(Calendar.MINUTE, minute);
                        selectedDate = selectedCal.getTime();
                    }
                };

        TimePickerDialog timePickerDialog =
                new TimePickerDialog(this, timeSetListener, HOUR, MINUTE, true);

        timePickerDialog.show();

    }

    /**
     * Looks up an address for the two zip parts joined together and writes it to the first address
     * field; at most one result is requested, and an empty result marks both zip fields.
     */
    public void onSearchClick(View v){

        EditText zip1Text = findViewById(R.id.editTextZip1);
        EditText zip2Text = findViewById(R.id.editTextZip2);

        zip1Text.setError(null);
        zip2Text.setError(null);

        List<Address> addresses =
                Utility.addressListFromZipcode(this, zip1Text.getText().toString() +
                        zip2Text.getText().toString(), 1);

        if(!addresses.isEmpty()){

            Address address = addresses.get(0);
            String textAddress = address.getAdminArea(); // 都道府県
            // Parts after the first are appended only when non-null, with no separator between
            // them.
            if(address.getSubAdminArea() != null){
                textAddress += address.getSubAdminArea();  // 市区
            }
            if(address.getLocality() != null){
                textAddress += address.getLocality();  // 町村
            }
            if(address.getThoroughfare() != null){
                textAddress += address.getThoroughfare(); // 番地
            }
            EditText address1Text = findViewById(R.id.editTextAddress1);
            address1Text.setText(textAddress);
        } else {
            // 不正な郵便番号
            zip1Text.setError("不正な郵便番号です");
            zip2Text.setError("不正な郵便番号です");
        }

    }

    /**
     * Checks the joined zip parts through Utility and, on failure, marks both zip fields with the
     * same error; validation() combines the result with the other checks.
     */
    private boolean isCorrectZipcode(){

        EditText zip1Text = findViewById(R.id.editTextZip1);
        EditText zip2Text = findViewById(R.id.editTextZip2);
        if(Utility.isCorrectZipcode(this, zip1Text.getText().toString() +
                zip2Text.getText().toString()) == true){
            return true;
        } else {
            // 不正な郵便番号
            zip1Text.setError("不正な郵便番号です");
            zip2Text.setError("不正な郵便番号です");
            return false;
        }
    }

    /**
     * The order matters: validation must pass and the trader must be loaded before anything is
     * sent, since the mail body formats selectedDate and the ACL reads the trader's user.
     */
    public void onAppointmentClick(View v){

        if(validation() == false){
            return;
        }


        if(trader == null) {
            makeToast("データ読み込み中です、しばらくお待ちください。");
            return;
        }

        RadioGroup radioGroupSex = findViewById(R.id.radioGroupSex);
        // Read once and reused for both the mail text and the saved sex value.
        final int radioButtonIdSex = radioGroupSex.getCheckedRadioButtonId();

        /**
         * メール送信
         */
        // メール送信先
        String to = mailTo;
        // 件名
        String title = mailTitle;
        // 本文
        String body = "";

        // 予約時間

        body += "訪問日 : " + new SimpleDateFormat("yyyy年M月d日").format(selectedDate) + "\n";
        // H prints the hour unpadded and mm prints two digits, the same shape the time picker
        // writes into the time field.
        body += "訪問時間 : " + new SimpleDateFormat("H時mm分").format(selectedDate) + "\n";
        body += "お名前 : " + ((EditText)findViewById(R.id.editTextName)).getText().toString() + "\n";
        // The birth date is rebuilt from the three fields exactly as typed, with no numeric
        // parsing.
        body += "生年月日 : " + ((EditText)findViewById(R.id.editTextBirthYear)).getText().toString() + "年" +
                ((EditText)findViewById(R.id.editTextBirthMonth)).getText().toString() + "月" +
                ((EditText)findViewById(R.id.editTextBirthDay)).getText().toString() + "日\n";

        // Only the male button maps to 男性; any other id, including -1 when nothing is checked,
        // gives 女性.
        body += "性別 : " + ((radioButtonIdSex == R.id.radioButtonSexMale) ? "男性\n" : "女性\n");
        body += "メールアドレス : " + ((EditText)findViewById(R.id.editTextMailAddress)).getText().toString() + "\n";
        body += "お電話 : " + ((EditText)findViewById(R.id.editTextTel)).getText().toString() + "\n";
        // The zip parts are joined with a hyphen, and the two address fields are then concatenated
        // directly.
        body += "おところ : 〒" + ((EditText)findViewById(R.id.editTextZip1)).getText().toString() + "-" +
                ((EditText)findViewById(R.id.editTextZip2)).getText().toString() + " " +
                ((EditText)findViewById(R.id.editTextAddress1)).getText().toString() +
                ((EditText)findViewById(R.id.editTextAddress2)).getText().toString() + "\n";
        body += "その他 :\n";
        body += ((EditText)findViewById(R.id.editTextRemarks)).getText().toString();

        // The save below starts right after this call, without waiting for the mail task or its
        // outcome.
        Utility.sendMail(to, title, body).onSuccess(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) throws Exception {

                return null;
            }
        });

        /**
         * Parse.com　に送信
         */

        // ユーザとトレーダが見れるACLを設定します。
        final ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        // The ACL constructor gives the current user read and write access; these lines add the
        // same rights for the user linked to the trader.
        ParseUser traderUser = trader.getParseUser("user");
        acl.setReadAccess(traderUser, true);
        acl.setWriteAccess(traderUser, true);

        // 訪問予約情報を新規作成
        ParseObject appointed = this.appointed;
        // A new Appointment is created unless the field already holds one to update.
        if(appointed == null){
            appointed = new ParseObject("Appointment");
        }

        appointed.put("user", ParseUser.getCurrentUser());
        appointed.put("trader", trader);
        appointed.put("dateTime", selectedDate);
        // Status is set to 0 on every submission, including an update.
        appointed.put("status", 0);
        appointed.put("username", ((EditText)findViewById(R.id.editTextName)).getText().toString());
        appointed.put("birthYear", ((EditText)findViewById(R.id.editTextBirthYear)).getText().toString());
        appointed.put("birthMonth", ((EditText)findViewById(R.id.editTextBirthMonth)).getText().toString());
        appointed.put("birthDay", ((EditText)findViewById(R.id.editTextBirthDay)).getText().toString());
        // Stored as 0 for the male button and 1 otherwise, the same coding that applyForm reads
        // back from a profile.
        appointed.put("sex", (radioButtonIdSex == R.id.radioButtonSexMale) ? 0 : 1);
        appointed.put("mailAddress", ((EditText)findViewById(R.id.editTextMailAddress)).getText().toString());
        appointed.put("tel", ((EditText)findViewById(R.id.editTextTel)).getText().toString());
        appointed.put("zip1", ((EditText)findViewById(R.id.editTextZip1)).getText().toString());
        appointed.put("zip2", ((EditText)findViewById(R.id.editTextZip2)).getText().toString());
        appointed.put("address1", ((EditText)findViewById(R.id.editTextAddress1)).getText().toString());
        appointed.put("address2", ((EditText)findViewById(R.id.editTextAddress2)).getText().toString());
        appointed.put("remarks", ((EditText)findViewById(R.id.editTextRemarks)).getText().toString());

        // Parseに登録
        appointed.setACL(acl);
        // The toast and finish() run on the UI thread only after the save succeeds; on failure the
        // screen stays open and says so.
        appointed.saveInBackground().continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isFaulted()) {
                    makeToast("訪問予約を登録できませんでした。通信状況を確認してください。");
                    return null;
                }
                makeToast("訪問予約を受け付けました。");

                finish();

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    // ユーザのプロフィールを読み込みフォームにセット
    private void loadProfile(){

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profile");
        // Matches profiles whose user pointer is the current user; only the first one is used.
        query.whereEqualTo("user", ParseUser.getCurrentUser());

        query.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {

                ParseObject profile = task.getResult();

                // applyForm touches views, which is why this continuation runs on
                // Task.UI_THREAD_EXECUTOR.
                if (profile != null) {
                    applyForm(profile);
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    // フォームの検証、不正があった場合は対応するテキストボックスにエラーを追記
    private boolean validation(){

        // Earlier errors are cleared first, so only problems from this run stay shown.
        resetError();

        boolean isCorrect = true;
        // Using &= instead of && runs every check even after one fails, so each bad field gets its
        // own error in a single pass.
        isCorrect &= isCorrectZipcode();
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextReserveDay), "日付が選択されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextReserveTime), "時間が選択されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextName), "名前が入力されていません");
        isCorrect &= Utility.isCorrectBirthDay(
                        idToEditText(R.id.editTextBirthYear),
                        idToEditText(R.id.editTextBirthMonth),
                        idToEditText(R.id.editTextBirthDay),
                        true
                );
        isCorrect &= Utility.isCorrectMailAddressFormat(idToEditText(R.id.editTextMailAddress), true);
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextTel), "電話番号が入力されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextZip1), "郵便番号が入力されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextZip2), "郵便番号が入力されていません");
        isCorrect &= !Utility.isEmpty(idToEditText(R.id.editTextAddress1), "住所1が入力されていません");

        return isCorrect;
    }

    // フォーム内のEditTextオブジェクトを取得
    private EditText idToEditText(int id){

        // The generic findViewById infers EditText from the return type.
        return findViewById(id);
    }

    // エラーメッセージを消去
    private void resetError(){

        // These are the fields that validation() can mark; address2 and remarks are never
        // validated, so they are not listed.
        final int[] formIdList = {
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
                R.id.editTextAddress1
        };

        for(int id : formIdList) {
            EditText validationTarget = findViewById(id);
            validationTarget.setError(null);
        }
    }

    // EditTextに値をセット
    private void applyForm(ParseObject profile){

        // 名前など
        EditText textName = findViewById(R.id.editTextName);
        // The name, birth, sex, mail, zip and address fields are set unconditionally; tel,
        // dateTime and remarks are set only when the profile has the key.
        textName.setText(profile.getString("username"));
        EditText textBirthYear = findViewById(R.id.editTextBirthYear);
        textBirthYear.setText(profile.getString("birthYear"));
        EditText textBirthMonth = findViewById(R.id.editTextBirthMonth);
        textBirthMonth.setText(profile.getString("birthMonth"));
        EditText textBirthDay = findViewById(R.id.editTextBirthDay);
        textBirthDay.setText(profile.getString("birthDay"));

        RadioGroup radioGroupSex = findViewById(R.id.radioGroupSex);
        // Sex 0 selects the male button, and any other value selects the female one.
        radioGroupSex.check((profile.getInt("sex") == 0) ?
                R.id.radioButtonSexMale : R.id.radioButtonSexFemale);

        EditText textMailAddress = findViewById(R.id.editTextMailAddress);
        textMailAddress.setText(profile.getString("mailAddress"));
        EditText textZip1 = findViewById(R.id.editTextZip1);
        textZip1.setText(profile.getString("zip1"));
        EditText textZip2 = findViewById(R.id.editTextZip2);
        textZip2.setText(profile.getString("zip2"));
        EditText textAddress1 = findViewById(R.id.editTextAddress1);
        textAddress1.setText(profile.getString("address1"));
        EditText textAddress2 = findViewById(R.id.editTextAddress2);
        textAddress2.setText(profile.getString("address2"));

        if(profile.containsKey("tel")) {
            EditText textTel = findViewById(R.id.editTextTel);
            textTel.setText(profile.getString("tel"));
        }

        if(profile.containsKey("dateTime")) {

            // 予約日時
            Date reserveDateTime = profile.getDate("dateTime");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
            EditText textReserveDay = findViewById(R.id.editTextReserveDay);
            textReserveDay.setText(sdf.format(reserveDateTime));
            // The same formatter is reused with the time pattern, so both fields show one stored
            // instant.
            sdf.applyPattern("H時mm分");
            EditText textReserveTime = findViewById(R.id.editTextReserveTime);
            textReserveTime.setText(sdf.format(reserveDateTime));
            // Setting selectedDate here lets the time picker and a submission work without picking
            // a date again.
            selectedDate = reserveDateTime;
        }

        // その他
        if(profile.containsKey("remarks")) {

            EditText textRemarks = findViewById(R.id.editTextRemarks);
            textRemarks.setText(profile.getString("remarks"));
        }
    }

    // 簡単Toast
    private void makeToast(String text){

        // Shows a short toast on this activity; the callers reach it from click handlers or from
        // the save continuation that runs on the UI thread.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
