/*
 * Collects a housing question from the user and sends it as an email. The category is chosen
 * through SelectOneActivity: the candidate Category object ids are read from Parse and passed to
 * that picker. The returned id is then fetched back so that its name can be shown. The chosen
 * ParseObject is held in the category field, which the picker uses to preselect the current choice
 * and which the send step uses for the category name. Sending runs validation first and, when
 * every field passes, builds a labelled text message and mails it, showing a toast when it
 * succeeds.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class QAFormActivity extends AppCompatActivity {
    /**
     * Ties the picker launched in onCategoryClicked to its result in onActivityResult.
     */
    private static final int REQUESTCODE_SELECTCATEGORY = 1071;

    /**
     * Currently selected Category object, or null when nothing has been chosen or the choice was
     * cleared.
     */
    private ParseObject category = null;

    private static final int QUESTIONANSWER_CATEGORY_CODE_START = 99201; //QUESTIONANSWERのカテゴリー開始
    private static final int QUESTIONANSWER_CATEGORY_CODE_END   = QUESTIONANSWER_CATEGORY_CODE_START + 5; //QUESTIONANSWERのカテゴリー終了

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qaform);
        toolbar = findViewById(R.id.toolbarQAForm);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("住まいづくりQ&A");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes and any result other than RESULT_OK leave the current selection
        // unchanged.
        if(requestCode == REQUESTCODE_SELECTCATEGORY) {
            EditText editText = findViewById(R.id.editQACategory);
            if(resultCode == RESULT_OK) {
                if(intent.hasExtra("selectedObjectId")) {
                    String selectedObjectId = intent.getStringExtra("selectedObjectId");
                    // A missing or empty id clears both the field and the text box, so the user
                    // can deselect a category.
                    if(selectedObjectId == null || selectedObjectId.isEmpty()) {
                        category = null;
                        editText.setText(null);
                    } else {
                        setCategory(selectedObjectId);
                    }
                } else {
                    category = null;
                    editText.setText(null);
                }
            }
        }
    }

    /**
     * Fetches the Category by id in the background and shows its name on the UI thread; because
     * onSuccess skips failed tasks, a failed fetch leaves the previous selection in place.
     */
    private void setCategory(String objectId) {
        final EditText editCategory = findViewById(R.id.editQACategory);
        ParseQuery<ParseObject> query = new ParseQuery<>("Category");
        query.getInBackground(objectId).onSuccess(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                category = task.getResult();
                editCategory.setText((category != null) ? category.getString("name") : null);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    public void onCategoryClicked(View view) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Category");
        // Candidates are the categories whose code is in Utility.traderPostQandACodes, in
        // ascending order of their order field, which is the order the picker receives.
        query.whereContainedIn("code", Utility.traderPostQandACodes);
        query.addAscendingOrder("order");
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                List<ParseObject> candidates = task.getResult();

                // idを文字列としてExtrasにセットするためにリスト化
                ArrayList<String> objectIdList = new ArrayList<String>();
                for (ParseObject candidate : candidates) {
                    objectIdList.add(candidate.getObjectId());
                }

                Intent intent = new Intent(getBaseContext(), SelectOneActivity.class);
                intent.putExtra("className", "Category");
                intent.putStringArrayListExtra("objectIdList", objectIdList);
                // The current choice is passed so the picker can mark it as selected.
                if (category != null) {
                    intent.putExtra("selectedObjectId", category.getObjectId());
                }
                intent.putExtra("title", "カテゴリーを選択");
                startActivityForResult(intent, REQUESTCODE_SELECTCATEGORY);
                return null;
            }
        });
    }

    public void onSendClicked(View view){
        //Validationチェック
        if(!validation()) return;

        String message = "";
        // The message is built as labelled lines (category, nickname, town, age, sex), followed by
        // the question text on its own lines.
        message += "カテゴリー ： " + category.getString("name") + "\n";
        message += "ニックネーム ： " + idToEditText(R.id.editQANckname).getText().toString() + "\n";
        message += "お住まいの街 ： " + idToEditText(R.id.editQATown).getText().toString() + "\n";
        message += "年齢 ： " + idToEditText(R.id.editQAAge).getText().toString() + "\n";
        int sexId = ((RadioGroup) findViewById(R.id.radioGroupSex)).getCheckedRadioButtonId();
        // Any checked button other than the male one is written as female; validation has already
        // made sure one of them is checked.
        message += "性別 ： " + ((sexId == R.id.radioButtonSexMale) ? "男性" : "女性") + "\n";
        message += "ご質問内容 ：\n";
        message += idToEditText(R.id.editQARemarks).getText().toString();

        // The success toast is attached with onSuccess, so it appears only when the send task
        // completes without error.
        Utility.sendMail("inquiry@company.example","住まいづくりQ&A",message)
                .onSuccess(new Continuation<Object, Void>() {
                    @Override
                    public Void then(Task<Object> task) throws Exception {
                        Toast.makeText(getBaseContext(),
                                "Q&Aを送信しました。\nご質問の内容によってはご回答できかねる場合もありますのでご了承ください。",
                                Toast.LENGTH_LONG).show();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    //入力チェック
    private boolean validation() {
        // Checks are combined with &= so that every one of them runs and all errors are shown
        // together, not just the first.
        boolean validated = true;

        // Clears errors left by an earlier attempt before marking the fields again.
        resetError();

        validated &= !Utility.isEmpty(idToEditText(R.id.editQACategory), "カテゴリーが選択されていません");
        validated &= !Utility.isEmpty(idToEditText(R.id.editQANckname), "ニックネームが入力されていません");
        validated &= !Utility.isEmpty(idToEditText(R.id.editQATown), "市区町村が入力されていません");
        validated &= !Utility.isEmpty(idToEditText(R.id.editQAAge), "年齢が入力されていません");
        validated &= !Utility.isEmpty(idToEditText(R.id.editQATown), "市区町村が入力されていません");

        int sexId = ((RadioGroup) findViewById(R.id.radioGroupSex)).getCheckedRadioButtonId();
        // NO_ID means no radio button is checked. The error is shown on the female button so the user
        // sees a marker.
        if (sexId == View.NO_ID) {
            ((RadioButton) findViewById(R.id.radioButtonSexFemale)).setError("性別が選択されていません");
        }
        validated &= sexId != View.NO_ID;

        validated &= !Utility.isEmpty(idToEditText(R.id.editQARemarks), "ご質問内容が入力されていません");

        return validated;
    }

    /**
     * Clears error markers on every text field and on the female radio button, where validation
     * puts the sex error.
     */
    private void resetError() {
        int[] idList = {
                R.id.editQACategory,
                R.id.editQANckname,
                R.id.editQATown,
                R.id.editQAAge,
                R.id.editQARemarks
        };

        for(int id : idList){
            ((EditText) findViewById(id)).setError(null);
        }
        ((RadioButton) findViewById(R.id.radioButtonSexFemale)).setError(null);
    }

    private EditText idToEditText(int id) {
        return findViewById(id);
    }
}
