/*
 * Shows a booking form for a visit to one target object, whose class name and object id come from
 * the detailParams intent extra. onCreate runs a chain of tasks: it loads that object with its
 * office.trader.user pointers, fills the form from the user's Profile, then looks for the user's
 * existing Reserve for it and, if one is found, offers to edit it, cancel it or go back. The date
 * and time pickers build reserveDate, which applyForm can also set from stored data. On submit,
 * validation checks every field and the chosen slot against the target's businessDay list; the
 * summary is then mailed and the Reserve is saved, updating the existing one when present.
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class ReserveActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * The user's existing Reserve for the document, set by checkReserveStateTask only when exactly
     * one is found; while set, onReserveClick updates it instead of creating one, and the cancel
     * option deletes it.
     */
    private ParseObject reserve = null;
    /**
     * Target object loaded in onCreate; onReserveClick reads its office.trader.user chain for the
     * ACL, and isCorrectReserveDateTime reads its businessDay list.
     */
    private ParseObject document = null;
    /**
     * Chosen visit date and time as one Date. The date picker sets the picked day, keeping any
     * hour and minute set before, and the time picker then sets hour and minute on it. applyForm
     * also sets it from a stored reservation.
     */
    private Date reserveDate = null;

    /**
     * Recipient and subject of the summary mail sent by onReserveClick.
     */
    private String mailTo = "info_form@company.example";
    private String mailTitle = "イベント予約";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);

        Intent i = getIntent();
        if (i != null && i.hasExtra("detailParams")) {
            // Index 0 is the class name to query and index 1 is the object id; without the extra
            // nothing loads and document stays null.
            String params[] = i.getStringArrayExtra("detailParams");
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(params[0]);
            // Fetches the nested office, trader and user pointers with the object, so the
            // getParseObject chain in onReserveClick finds them already loaded.
            query.include("office.trader.user");
            query.getInBackground(params[1])
                    .continueWithTask(new Continuation<ParseObject, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<ParseObject> task) throws Exception {
                            // Rethrowing keeps the chain faulted, so each later step throws again
                            // and the fault reaches the final toast and finish.
                            if (task.isFaulted()) throw new Exception();
                            document = task.getResult();
                            // The profile is applied before the reservation check, so if the user
                            // then picks edit, the reservation's values overwrite the profile's.
                            return loadProfileTask();
                        }
                    }).continueWithTask(new Continuation<Void, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<Void> task) throws Exception {
                            if (task.isFaulted()) throw new Exception();
                            // Runs on the UI thread because a found reservation opens a dialog;
                            // document is set by this point and is used as the query filter.
                            return checkReserveStateTask();
                        }
                    }, Task.UI_THREAD_EXECUTOR)
                    .continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // Without the document (or the reservation check) the form can't be
                            // submitted, so the screen closes.
                            if (task.isFaulted()) {
                                makeToast("エラーが発生しました 前の画面へ戻ります");
                                finish();
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }

        // The toolbar is stored in the field while it becomes the action bar, whose title is then
        // set.
        this.setSupportActionBar(toolbar = findViewById(R.id.toolbarReserve));
        this.getSupportActionBar().setTitle("イベント予約");
    }

    // 予約済みか否かをチェックする
    private Task<Void> checkReserveStateTask() {
        // Matches Reserve rows whose user is the current user and whose target is the loaded
        // document.
        ParseQuery q = new ParseQuery("Reserve");
        q.whereEqualTo("user", ParseUser.getCurrentUser());
        q.whereEqualTo("target", document);

        return q.findInBackground().onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
            @Override
            public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
                List<ParseObject> result = task.getResult();
                // Only a single match counts; zero or several matches leave reserve null, so
                // submitting creates a new Reserve.
                if (result.size() == 1) {
                    reserve = result.get(0);
                    alert();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    // 予約済みだったときに表示されるダイアログ
    private void alert() {
        // Item positions are the which values in the switch below: 0 edits, 1 cancels, 2 leaves.
        String list[] = {"予約を編集", "予約をキャンセル", "戻る"};

        // Converts 24dp and 16dp to pixels for the screen density; at density 3.0 they become 72
        // and 48 pixels.
        int horizontalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int verticalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        // A custom TextView title is used so the header can have its own background color, padding
        // and text size.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        title.setTextColor(Color.WHITE);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        title.setText("予約済み");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        b.setCustomTitle(title);
        b.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Fills the form from the stored reservation and keeps the screen open;
                        // the dialog closes on item selection.
                        applyReserve();
                        break;

                    case 1:
                        // The toast and finish run only when the delete succeeds; the screen
                        // otherwise stays open.
                        reserve.deleteInBackground().onSuccess(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                makeToast("予約を取り消しました");
                                finish();
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
                        break;

                    case 2:
                        // Leaves the screen without changing the reservation.
                        finish();
                        break;
                }
            }
        });

        b.show();
    }

    // 日付ピッカー呼び出し
    public void onDateClick(View v) {
        DatePickerDialog d;
        // The current instant serves as both the initial picker date and the earliest selectable
        // day.
        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                EditText et = findViewById(R.id.editTextReserveDay);
                // Month is zero-based from the picker, so 1 is added for display; the text has the
                // same shape as the day pattern used by applyForm and onReserveClick.
                et.setText(year + "年" + (month + 1) + "月" + dayOfMonth + "日");

                // Replaces reserveDate with the picked day, keeping the hour and minute set before
                // (local midnight if none was set).
                GregorianCalendar gc = new GregorianCalendar(year, month, dayOfMonth);
                if (reserveDate != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(reserveDate);
                    gc.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                    gc.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
                }
                reserveDate = gc.getTime();
            }
        }, year, month, day);

        // One month ahead via Calendar.add, which clamps the day to the target month's length, so
        // picking on a 31st before a 30-day month caps the range at the 30th.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.MONTH, 1);

        // The minimum is now rather than midnight, which leaves today selectable while earlier
        // days are disabled.
        d.getDatePicker().setMinDate(cal.getTimeInMillis());
        d.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        d.show();
    }

    // 時間ピッカー
    public void onTimeClick(View v) {
        String date = ((EditText)findViewById(R.id.editTextReserveDay)).getText().toString();
        // The time picker opens only after a day is shown, because onTimeSet edits the day already
        // held in reserveDate.
        if (date.equals("")) return;

        TimePickerDialog d;
        Calendar cal = Calendar.getInstance();

        // Starts at the current clock time in 24-hour mode (the true argument).
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);

        d = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                EditText et = findViewById(R.id.editTextReserveTime);
                // Hour 9 and minute 5 give 9時05分, the same H時mm分 shape that
                // isCorrectReserveDateTime parses and applyForm writes.
                et.setText(String.format("%d時%02d分", hourOfDay, minute));

                // Works on a copy of reserveDate so the picked day is kept and only hour and
                // minute change.
                Calendar c = Calendar.getInstance();
                c.setTime(reserveDate);
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);

                reserveDate = c.getTime();
            }
        }, hour, min, true);

        d.show();
    }

    // 郵便番号から住所を取得して設定
    public void onSearchClick(View v) {
        EditText et1 = findViewById(R.id.editTextZip1);
        EditText et2 = findViewById(R.id.editTextZip2);
        // Clears earlier zip errors so a successful lookup leaves none behind.
        et1.setError(null);
        et2.setError(null);

        // The two zip halves are joined with no hyphen before the lookup.
        List<Address> list = Utility.addressListFromZipcode(this,
                et1.getText().toString() + et2.getText().toString(), 1);

        if (!list.isEmpty()) {
            Address address = list.get(0);
            // Admin area is always the start, then sub-admin area, locality and thoroughfare are
            // appended when present, with no separators between them.
            String text = address.getAdminArea();
            if (address.getSubAdminArea() != null) text += address.getSubAdminArea();
            if (address.getLocality() != null) text += address.getLocality();
            if (address.getThoroughfare() != null) text += address.getThoroughfare();

            ((EditText) findViewById(R.id.editTextAddress1)).setText(text);
        } else {
            // An empty lookup result marks both zip halves as invalid.
            et1.setError("不正な郵便番号です");
            et2.setError("不正な郵便番号です");
        }
    }

    /**
     * Asks Utility about the joined zip halves and, when it rejects them, puts the same error on
     * both fields before returning false.
     */
    private boolean isCorrectZipcode() {
        EditText et1 = findViewById(R.id.editTextZip1);
        EditText et2 = findViewById(R.id.editTextZip2);

        if (Utility.isCorrectZipcode(this, et1.getText().toString() + et2.getText().toString()))
            return true;

        et1.setError("不正な郵便番号です");
        et2.setError("不正な郵便番号です");
        return false;
    }

    // 予約登録ボタン
    public void onReserveClick(View v) {
        // Nothing is mailed or saved unless every check passes; validation has already put errors
        // on the failing fields.
        if (!validation()) return;

        // Only the male button maps to male; any other id, including -1 when nothing is checked,
        // is treated as female here and in the saved sex value.
        int sexId = ((RadioGroup) findViewById(R.id.radioGroupSex)).getCheckedRadioButtonId();
        String to = mailTo;
        String title = mailTitle;
        String body = "";

        // One formatter serves both lines by switching its pattern after the day; 9:05 on the
        // chosen day prints as 9時05分 on the time line.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
        body += "訪問日 : " + sdf.format(reserveDate) + "\n"; sdf.applyPattern("H時mm分");
        body += "訪問時間 : " + sdf.format(reserveDate) + "\n";
        body += "お名前 : " + ((EditText)findViewById(R.id.editTextName)).getText().toString() + "\n";
        body += "生年月日 : " + ((EditText)findViewById(R.id.editTextBirthYear)).getText().toString() + "年" + ((EditText)findViewById(R.id.editTextBirthMonth)).getText().toString() + "月" + ((EditText)findViewById(R.id.editTextBirthDay)).getText().toString() + "日" + "\n";
        body += "性別 : " + (sexId == R.id.radioButtonSexMale ? "男性\n" : "女性\n");
        body += "メールアドレス : " + ((EditText)findViewById(R.id.editTextMailAddress)).getText().toString() + "\n";
        body += "お電話 : " + ((EditText)findViewById(R.id.editTextTel)).getText().toString() + "\n";
        body += "おところ : 〒" + ((EditText)findViewById(R.id.editTextZip1)).getText().toString() + "-" + ((EditText)findViewById(R.id.editTextZip2)).getText().toString() + " " + ((EditText)findViewById(R.id.editTextAddress1)).getText().toString() + ((EditText)findViewById(R.id.editTextAddress2)).getText().toString() + "\n";
        body += "その他 :\n";
        body += ((EditText)findViewById(R.id.editTextRemarks)).getText().toString();

        // The save below runs without waiting for this mail task.
        Utility.sendMail(to, title, body).onSuccess(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) throws Exception {

                return null;
            }
        });

        // The ACL gives the current user read and write access, and the trader's user read access
        // only.
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        // This chain depends on the include in onCreate having loaded office, trader and user.
        acl.setReadAccess(document.getParseObject("office").getParseObject("trader").getParseUser("user"), true);

        // Reusing the found reservation turns a submit after edit into an update of the same row;
        // this local shadows the field.
        ParseObject reserve = this.reserve != null ? this.reserve : new ParseObject("Reserve");
        reserve.put("user", ParseUser.getCurrentUser());
        reserve.put("target", document);
        reserve.put("dateTime", reserveDate);
        // Status goes back to 0 on every submit, edits included.
        reserve.put("status", 0);
        reserve.put("username", ((EditText)findViewById(R.id.editTextName)).getText().toString());
        reserve.put("birthYear", ((EditText)findViewById(R.id.editTextBirthYear)).getText().toString());
        reserve.put("birthMonth", ((EditText)findViewById(R.id.editTextBirthMonth)).getText().toString());
        reserve.put("birthDay", ((EditText)findViewById(R.id.editTextBirthDay)).getText().toString());
        // Sex is stored as 0 for male and 1 otherwise, matching applyForm, which checks male only
        // for 0.
        reserve.put("sex", (sexId == R.id.radioButtonSexMale ? 0 : 1));
        reserve.put("mailAddress", ((EditText)findViewById(R.id.editTextMailAddress)).getText().toString());
        reserve.put("tel", ((EditText)findViewById(R.id.editTextTel)).getText().toString());
        reserve.put("zip1", ((EditText)findViewById(R.id.editTextZip1)).getText().toString());
        reserve.put("zip2", ((EditText)findViewById(R.id.editTextZip2)).getText().toString());
        reserve.put("address1", ((EditText)findViewById(R.id.editTextAddress1)).getText().toString());
        reserve.put("address2", ((EditText)findViewById(R.id.editTextAddress2)).getText().toString());
        reserve.put("remarks", ((EditText)findViewById(R.id.editTextRemarks)).getText().toString());
        reserve.setACL(acl);

        // On failure the screen stays open and says so.
        reserve.saveInBackground().continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isFaulted()) {
                    makeToast("予約を登録できませんでした 通信状況を確認してください");
                    return null;
                }
                // On success the user is told and the screen closes.
                makeToast("予約を受け付けました");
                finish();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    // プロファイルからフォームを設定
    private Task<Void> loadProfileTask() {
        ParseQuery query = new ParseQuery("Profile");
        // Looks up the Profile row owned by the current user.
        query.whereEqualTo("user", ParseUser.getCurrentUser());

        return query.getFirstInBackground().continueWithTask(new Continuation<ParseObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseObject> task) throws Exception {
                // The form is filled only when a profile object is returned; without one getFirst
                // faults, the form stays empty and the chain goes on. The reservation is applied
                // later, and only if the user picks edit.
                ParseObject object = task.getResult();
                if (object != null) applyForm(object);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    // 予約内容を設定
    private void applyReserve() {
        // Does nothing while no reservation was found.
        ParseObject reserve = this.reserve;
        if (reserve != null) applyForm(reserve);
    }

    // バリデーション
    private boolean validation() {
        // Clears old errors first so only the current failures are shown.
        resetError();

        // Non-short-circuit & makes every check run, so each failing field gets its own error in
        // one pass; an empty name and a bad zip are both marked.
        return true
                & isCorrectZipcode()
                & !Utility.isEmpty(idToEditText(R.id.editTextReserveDay), "日付が選択されていません")
                & !Utility.isEmpty(idToEditText(R.id.editTextReserveTime), "時間が選択されていません")
                & !Utility.isEmpty(idToEditText(R.id.editTextName), "名前が入力されていません")
                & Utility.isCorrectBirthDay(idToEditText(R.id.editTextBirthYear), idToEditText(R.id.editTextBirthMonth), idToEditText(R.id.editTextBirthDay), true)
                & Utility.isCorrectMailAddressFormat(idToEditText(R.id.editTextMailAddress), true)
                & !Utility.isEmpty(idToEditText(R.id.editTextTel), "電話番号が入力されていません")
                & !Utility.isEmpty(idToEditText(R.id.editTextZip1), "郵便番号が入力されていません")
                & !Utility.isEmpty(idToEditText(R.id.editTextZip2), "郵便番号が入力されていません")
                & !Utility.isEmpty(idToEditText(R.id.editTextAddress1), "住所1が入力されていません")
                & isCorrectReserveDateTime(R.id.editTextReserveDay, R.id.editTextReserveTime);
    }

    private EditText idToEditText(int id) {
        return findViewById(id);
    }

    private void resetError() {
        // Fields that validation can mark; address 2 and remarks are not validated and so not
        // listed.
        int list[] = {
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

        for (int i : list) {
            ((EditText)findViewById(i)).setError(null);
        }
    }

    /**
     * Passes when the day text matches the date part of some businessDay entry's start and the
     * time text lies between that entry's start and end clock times, both ends included; with
     * 10:00:00 to 17:00:00, 17時00分 passes and 17時01分 fails. Marks the fields and returns false
     * otherwise.
     */
    private boolean isCorrectReserveDateTime(int dayId, int timeId) {
        String strDay = ((EditText)findViewById(dayId)).getText().toString();
        String strTime = ((EditText)findViewById(timeId)).getText().toString();

        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyy年M月d日");
        SimpleDateFormat timeFormat = new SimpleDateFormat("H時mm分");

        // Each entry holds start and end strings whose first 10 characters are a yyyy-MM-dd date
        // and whose clock time begins at index 11.
        List<HashMap<String, String>> days = (List<HashMap<String, String>>)document.get("businessDay");
        try {
            // 指定した日が開催日かを判定
            Date reserveDay = dayFormat.parse(strDay);
            SimpleDateFormat businessDayFormat = new SimpleDateFormat("yyyy-MM-dd");

            boolean isBusiness = false;
            // reserveDay and businessDay are both local midnight, so the same day compares as 0.
            for (HashMap<String, String> item : days) {
                Date businessDay = businessDayFormat.parse(item.get("start").substring(0, 10));
                if (reserveDay.compareTo(businessDay) == 0) {
                    isBusiness = true;
                    break;
                }
            }

            if (!isBusiness) {
                ((EditText)findViewById(dayId)).setError("開催日ではありません");
                ((EditText)findViewById(timeId)).setError("正しい開催日を設定してください");
                return false;
            }

            // 指定した時間が開催日時内に含まれるか判定
            Date reserveTime = timeFormat.parse(strTime);
            SimpleDateFormat businessTimeFormat = new SimpleDateFormat("HH:mm:ss");

            isBusiness = false;
            for (HashMap<String, String> item : days) {
                Date businessDay = businessDayFormat.parse(item.get("start").substring(0, 10));
                // DateFormat.parse(String) stops once the pattern is matched, so characters after
                // the seconds are ignored. reserveTime and these times all fall on the epoch's
                // first day, so only clock time is compared.
                Date startTime = businessTimeFormat.parse(item.get("start").substring(11));
                Date endTime = businessTimeFormat.parse(item.get("end").substring(11));

                if (businessDay.compareTo(reserveDay) == 0)
                    if (reserveTime.compareTo(startTime) >= 0 && reserveTime.compareTo(endTime) <= 0) {
                        isBusiness = true;
                        break;
                    }
            }

            if (!isBusiness) {
                ((EditText)findViewById(timeId)).setError("開催時間外です");
                return false;
            }

        } catch (ParseException e) {
            // Unparsable text in a field or an entry fails the check without setting an error
            // message.
            return false;
        }

        return true;
    }

    // お問い合わせフォームの設定
    private void applyForm(ParseObject object) {
        ((EditText)findViewById(R.id.editTextName)).setText(object.getString("username"));
        ((EditText)findViewById(R.id.editTextBirthYear)).setText(object.getString("birthYear"));
        ((EditText)findViewById(R.id.editTextBirthMonth)).setText(object.getString("birthMonth"));
        ((EditText)findViewById(R.id.editTextBirthDay)).setText(object.getString("birthDay"));
        ((RadioGroup)findViewById(R.id.radioGroupSex)).check(object.getInt("sex") == 0 ? R.id.radioButtonSexMale : R.id.radioButtonSexFemale);
        ((EditText)findViewById(R.id.editTextMailAddress)).setText(object.getString("mailAddress"));
        ((EditText)findViewById(R.id.editTextZip1)).setText(object.getString("zip1"));
        ((EditText)findViewById(R.id.editTextZip2)).setText(object.getString("zip2"));
        ((EditText)findViewById(R.id.editTextAddress1)).setText(object.getString("address1"));
        ((EditText)findViewById(R.id.editTextAddress2)).setText(object.getString("address2"));

        if (object.containsKey("tel"))
            ((EditText)findViewById(R.id.editTextTel)).setText(object.getString("tel"));

        // Sets both text fields and reserveDate from one Date, so the shown text and the value
        // saved on submit agree.
        if (object.containsKey("dateTime")) {
            Date d = object.getDate("dateTime");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
            ((EditText)findViewById(R.id.editTextReserveDay)).setText(sdf.format(d));
            sdf.applyPattern("H時mm分");
            ((EditText)findViewById(R.id.editTextReserveTime)).setText(sdf.format(d));
            reserveDate = d;
        }

        if (object.containsKey("remarks"))
            ((EditText)findViewById(R.id.editTextRemarks)).setText(object.getString("remarks"));
    }

    // 簡単なトーストを呼び出す
    private void makeToast(String text) {
        // Short toast in this activity's context, used for every status message here.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
