/*
 * Contact form screen that prefills from the current user's stored Profile record and, on send,
 * both mails the inquiry and saves it as a Contact record. onCreate appends an optional subject
 * suffix from the launching intent and starts the asynchronous profile load. The search button
 * geocodes the two zip halves and writes the first match into the first address field. Sending
 * runs the synchronous validation first, builds a plain-text body to mail to the common address,
 * and separately fetches the Trader record to save a Contact linked to it. Field errors are shown
 * with setError and cleared by resetError before each validation.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * お問い合わせ
 */
public class ContactActivity extends AppCompatActivity {

    /**
     * Recipient of every inquiry mail sent by onSendClick.
     */
    private String mailTo = Utility.COMMON_MAIL;
    /**
     * Base subject; onCreate may append a suffix to it before any mail is sent.
     */
    private String mailTitle = "お問い合わせ";
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // The extra is appended with no separator, e.g. an extra "A" gives "お問い合わせA"; without the
        // extra the base subject is kept.
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("mailTitle")) {
            mailTitle = mailTitle + intent.getStringExtra("mailTitle");
        }

        // The query completes later, so the form may show briefly empty; when the profile arrives,
        // applyForm replaces the current text of the fields it covers.
        loadProfile();

        // ツールバーを生成
        toolbar = findViewById(R.id.toolbarContact);
        // setSupportActionBar must come first so that getSupportActionBar returns this toolbar;
        // the title is the fixed text, not mailTitle.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("お問い合わせ");
    }

    /**
     * 郵便番号から住所検索
     * @param view 押されたビュー
     */
    public void onSearchClick(View view) {
        final EditText zip1 = findViewById(R.id.editTextZip1);
        final EditText zip2 = findViewById(R.id.editTextZip2);

        // Old errors are cleared first so a successful lookup leaves no stale marks on the zip
        // fields.
        zip1.setError(null);
        zip2.setError(null);

        // The halves are joined without a hyphen, e.g. "123" and "4567" give "1234567".
        String zipcode = zip1.getText().toString() + zip2.getText().toString();
        // The continuation touches views, so it is run on the UI thread executor.
        Utility.addressListFromZipcodeTask(this, zipcode, 1).continueWith(new Continuation<List<Address>, Void>() {
            @Override
            public Void then(Task<List<Address>> task) throws Exception {
                // 郵便番号から住所が捕捉できた場合
                if(!task.isFaulted()) {
                    List<Address> addressList = task.getResult();
                    if(!addressList.isEmpty()) {
                        Address address = addressList.get(0);
                        // The parts are concatenated without separators, and null parts are
                        // skipped; e.g. admin area "A", locality "B" and thoroughfare "C" with no
                        // sub-admin area give "ABC".
                        String addressText = address.getAdminArea();
                        if(address.getSubAdminArea() != null) addressText += address.getSubAdminArea();
                        if(address.getLocality() != null) addressText += address.getLocality();
                        if(address.getThoroughfare() != null) addressText += address.getThoroughfare();
                        // Only the first address field is filled; the second, for the rest of the
                        // address, is left as typed.
                        EditText editText = findViewById(R.id.editTextAddress1);
                        editText.setText(addressText);
                    }
                    // 住所を検索できなかった場合
                    else {
                        // Both halves are flagged, since the code cannot tell which one is wrong.
                        zip1.setError("不正な郵便番号です");
                        zip2.setError("不正な郵便番号です");
                    }
                }
                // 郵便番号が不正な場合
                else {
                    // A failed lookup is reported to the user the same way as an address that was
                    // not found.
                    zip1.setError("不正な郵便番号です");
                    zip2.setError("不正な郵便番号です");
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 郵便番号が正しいものであるかチェックする
     * @return チェック結果
     */
    private boolean isCorrectZipcode() {
        // Synchronous check used by validation; it only sets errors and relies on the caller
        // having cleared old ones through resetError.
        EditText zip1 = findViewById(R.id.editTextZip1);
        EditText zip2 = findViewById(R.id.editTextZip2);
        String zipcode = zip1.getText().toString() + zip2.getText().toString();
        boolean isCorrect = Utility.isCorrectZipcode(this, zipcode);
        if(!isCorrect) {
            zip1.setError("不正な郵便番号です");
            zip2.setError("不正な郵便番号です");
        }

        return isCorrect;
    }

    /**
     * 郵便番号チェックを非同期で行う
     * @return チェック結果のタスク
     */
    private Task<Boolean> isCorrectZipcodeTask() {
        // Asynchronous variant: a false result or a failure becomes a faulted task, so the
        // returned task either holds true or carries an error.
        EditText zip1 = findViewById(R.id.editTextZip1);
        EditText zip2 = findViewById(R.id.editTextZip2);
        String zipcode = zip1.getText().toString() + zip2.getText().toString();
        return Utility.isCorrectZipcodeTask(this, zipcode).continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Boolean> task) throws Exception {
                TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
                if(task.isFaulted() || !task.getResult()) {
                    zip1.setError("不正な郵便番号です");
                    zip2.setError("不正な郵便番号です");
                    tcs.setError(new Exception());
                }
                else {
                    tcs.setResult(true);
                }
                return tcs.getTask();
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 送信ボタンを押された場合の処理
     *
     * @param view 押されたビュー
     */
    public void onSendClick(View view) {
        // On failure the field errors are already shown, so nothing is sent or saved.
        if(!validation()) return;

        // 性別のラジオボタンの選択状態を取得する
        RadioGroup radioGroupSex = findViewById(R.id.radioGroupSex);
        // Returns -1 when no button is checked; any value other than the male button, including
        // -1, is written as female below.
        int sexId = radioGroupSex.getCheckedRadioButtonId();

        // メール送信の処理
        String mailText = "";
        // The body has one "label : value" line per field, e.g. birth fields 1990, 1 and 2 give
        // "生年月日 : 1990年1月2日".
        mailText += "お名前 : " + ((EditText)findViewById(R.id.editTextName)).getText().toString() + '\n';
        mailText += "生年月日 : " + ((EditText)findViewById(R.id.editTextBirthYear)).getText().toString() + "年" +
                                 ((EditText)findViewById(R.id.editTextBirthMonth)).getText().toString() + "月" +
                                 ((EditText)findViewById(R.id.editTextBirthDay)).getText().toString() + "日\n";
        mailText += "性別 : " + ((sexId == R.id.radioButtonSexMale) ? "男性\n" : "女性\n");
        mailText += "メールアドレス : " + ((EditText)findViewById(R.id.editTextMailAddress)).getText().toString() + '\n';
        mailText += "お電話 : " + ((EditText)findViewById(R.id.editTextTel)).getText().toString() + '\n';
        mailText += "おところ : 〒" + ((EditText)findViewById(R.id.editTextZip1)).getText().toString() + "-" +
                ((EditText)findViewById(R.id.editTextZip2)).getText().toString() + " " +
                ((EditText)findViewById(R.id.editTextAddress1)).getText().toString() +
                ((EditText)findViewById(R.id.editTextAddress2)).getText().toString() + '\n';
        mailText += "お問い合わせ内容 :\n";
        mailText += ((EditText)findViewById(R.id.editTextRemarks)).getText().toString() + '\n';
        // The last line has no trailing newline.
        mailText += "資料請求 : " + (((Switch)findViewById(R.id.switchDocumentRequest)).isChecked() ? "する" : "しない");

        // メール送信
        Utility.sendMail(mailTo, mailTitle, mailText).continueWith(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) throws Exception {
                return null;
            }
        });

        // DB保存
        ParseQuery<ParseObject> query = new ParseQuery<>("Trader");
        // Fetches the Trader with the fixed object ID; throwing on failure makes the chain
        // faulted, so the onSuccess toast below is skipped.
        query.getInBackground(Utility.TRADER_OBJECT_ID).continueWithTask(new Continuation<ParseObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseObject> task) throws Exception {
                if(task.isFaulted()) {
                    throw new Exception();
                }

                ParseObject trader = task.getResult();
                ParseUser user = trader.getParseUser("user");
                // The ACL gives read and write access only to the user linked to the trader.
                ParseACL acl= new ParseACL(user);

                ParseObject contact = new ParseObject("Contact");
                contact.put("trader", trader);
                contact.put("username", ((EditText)findViewById(R.id.editTextName)).getText().toString());
                contact.put("birthYear", ((EditText)findViewById(R.id.editTextBirthYear)).getText().toString());
                contact.put("birthMonth", ((EditText)findViewById(R.id.editTextBirthMonth)).getText().toString());
                contact.put("birthDay", ((EditText)findViewById(R.id.editTextBirthDay)).getText().toString());
                // Stored as 0 for male and 1 otherwise, the same coding applyForm reads back when
                // it checks a radio button.
                contact.put("sex", sexId == R.id.radioButtonSexMale ? 0 : 1);
                contact.put("mailAddress", ((EditText)findViewById(R.id.editTextMailAddress)).getText().toString());
                contact.put("tel", ((EditText)findViewById(R.id.editTextTel)).getText().toString());
                contact.put("zip1", ((EditText)findViewById(R.id.editTextZip1)).getText().toString());
                contact.put("zip2", ((EditText)findViewById(R.id.editTextZip2)).getText().toString());
                contact.put("address1", ((EditText)findViewById(R.id.editTextAddress1)).getText().toString());
                contact.put("address2", ((EditText)findViewById(R.id.editTextAddress2)).getText().toString());
                contact.put("remarks", ((EditText)findViewById(R.id.editTextRemarks)).getText().toString());
                contact.put("documentRequest", ((Switch)findViewById(R.id.switchDocumentRequest)).isChecked());
                contact.setACL(acl);
                // Returning the save task makes the chain wait for it, so the toast appears only
                // after the save succeeds.
                return contact.saveInBackground();
            }
        }).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // Runs on the UI thread executor, as a Toast requires.
                makeToast("お問い合わせを受け付けました");
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 保存済みのプロフィールを読み込んでフォームに反映する
     */
    private void loadProfile() {
        // Looks up the first Profile whose user is the current user; if none is found the task
        // faults, onSuccess skips the continuation, and the form stays blank.
        final ParseQuery<ParseObject> query = new ParseQuery<>("Profile");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                ParseObject profile = task.getResult();
                if(profile != null) {
                    applyForm(profile);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 全体のバリデーションをする
     * @return バリデーション結果
     */
    private boolean validation() {
        // The non-short-circuit &= runs every check, so each invalid field gets its own error
        // instead of stopping at the first, e.g. an empty name and a bad zip are both marked.
        // resetError clears marks left from the previous attempt.
        boolean isValidated = true;
        resetError();
        isValidated &= isCorrectZipcode();
        isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextName), "名前が入力されていません");
        isValidated &= Utility.isCorrectBirthDay(idToEditText(R.id.editTextBirthYear),
                                                 idToEditText(R.id.editTextBirthMonth),
                                                 idToEditText(R.id.editTextBirthDay), true);
        isValidated &= Utility.isCorrectMailAddressFormat(idToEditText(R.id.editTextMailAddress), true);
        isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextTel), "電話番号が入力されていません");
        isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextZip1), "郵便番号が入力されていません");
        isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextZip2), "郵便番号が入力されていません");
        isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextAddress1), "住所1が入力されていません");

        return isValidated;
    }

    /**
     * 非同期で全体のバリデーションをする
     * @return バリデーション結果
     */
    private Task<Boolean> validationTask() {
        // Errors are cleared synchronously before the asynchronous zip check starts.
        resetError();
        return isCorrectZipcodeTask().continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Boolean> task) throws Exception {
                TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
                // A faulted zip check is turned into a plain false, so the onSuccessTask stage
                // below still runs and the other fields are checked too.
                if(task.isFaulted() || !task.getResult()) { tcs.setResult(false); }
                else { tcs.setResult(true); }
                return tcs.getTask();
            }
        }).onSuccessTask(new Continuation<Boolean, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Boolean> task) throws Exception {
                // Starts from the zip result and combines it with the same field checks as
                // validation, so both methods reach the same verdict for the same input.
                boolean isValidated = task.getResult();
                isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextName), "名前が入力されていません");
                isValidated &= Utility.isCorrectBirthDay(idToEditText(R.id.editTextBirthYear),
                        idToEditText(R.id.editTextBirthMonth),
                        idToEditText(R.id.editTextBirthDay), true);
                isValidated &= Utility.isCorrectMailAddressFormat(idToEditText(R.id.editTextMailAddress), true);
                isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextTel), "電話番号が入力されていません");
                isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextZip1), "郵便番号が入力されていません");
                isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextZip2), "郵便番号が入力されていません");
                isValidated &= !Utility.isEmpty(idToEditText(R.id.editTextAddress1), "住所1が入力されていません");
                TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
                tcs.setResult(isValidated);
                return tcs.getTask();
            }
        });
    }

    /**
     * 指定したIDのEditTextを返す
     * @param id EditTextオブジェクトのID
     * @return EditTextオブジェクト
     */
    private EditText idToEditText(int id) {
        // The generic findViewById infers EditText from the return type.
        return findViewById(id);
    }

    /**
     * 全ビューのエラーメッセージを一括削除する
     */
    private void resetError() {
        // Lists the same fields that validation checks; the second address field and the remarks
        // are never given errors, so they are not cleared.
        int[] editTextIds = {
                R.id.editTextName, R.id.editTextBirthYear, R.id.editTextBirthMonth, R.id.editTextBirthDay,
                R.id.editTextMailAddress, R.id.editTextTel, R.id.editTextZip1, R.id.editTextZip2, R.id.editTextAddress1
        };
        for(int id : editTextIds) {
            ((EditText)findViewById(id)).setError(null);
        }
    }

    /**
     * フォームの内容を前回時のものにリセットする
     * @param profile Profileクラスのオブジェクト
     */
    private void applyForm(ParseObject profile) {
        ((EditText)findViewById(R.id.editTextName)).setText(profile.getString("username"));
        ((EditText)findViewById(R.id.editTextBirthYear)).setText(profile.getString("birthYear"));
        ((EditText)findViewById(R.id.editTextBirthMonth)).setText(profile.getString("birthMonth"));
        ((EditText)findViewById(R.id.editTextBirthDay)).setText(profile.getString("birthDay"));
        ((RadioGroup)findViewById(R.id.radioGroupSex)).check(
                profile.getInt("sex") == 0 ? R.id.radioButtonSexMale : R.id.radioButtonSexFemale);
        ((EditText)findViewById(R.id.editTextMailAddress)).setText(profile.getString("mailAddress"));
        ((EditText)findViewById(R.id.editTextZip1)).setText(profile.getString("zip1"));
        ((EditText)findViewById(R.id.editTextZip2)).setText(profile.getString("zip2"));
        ((EditText)findViewById(R.id.editTextAddress1)).setText(profile.getString("address1"));
        ((EditText)findViewById(R.id.editTextAddress2)).setText(profile.getString("address2"));
    }

    /**
     * Shows a short toast; callers must be on the UI thread, which onSendClick ensures with the UI
     * thread executor.
     */
    private void makeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
