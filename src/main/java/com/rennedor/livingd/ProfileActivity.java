/*
 * Lets the signed-in user view and edit a Profile record on Parse. onCreate calls loadProfile,
 * which fetches the user's first Profile and fills the form, then loads the Profile's areas
 * relation into userAreas and the areas field. Area choice goes to SelectAreaActivity as a list of
 * codes, and the returned codes are looked up again as Area objects. onUpdateClick validates the
 * form, copies every field into the profile, applies the areas through Utility, saves, stores the
 * profile on the current installation and posts a ReloadEvent. onSearchClick fills the first
 * address line from the entered postal code.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Matches the SelectAreaActivity result in onActivityResult.
     */
    private final static int REQUESTCODE_SELECTAREA = 1001;

    private Toolbar toolbar;

    /**
     * The Area objects currently chosen. They are replaced after loading and after area selection,
     * and are read by validation and by the relation update on save.
     */
    private List<ParseObject> userAreas = new ArrayList<ParseObject>();
    /**
     * Stays null until loadProfile finds an existing Profile or onUpdateClick has saved a new one.
     * While it is null, onUpdateClick creates a new one.
     */
    private ParseObject profile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ParseUser.getCurrentUser();
        loadProfile();

        toolbar = findViewById(R.id.toolbarProfile);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("プロフィール");
    }

    public void onAreaClick(View view) {
        // SelectAreaActivity receives only the codes of the current areas, not the objects.
        List<Integer> areas = new ArrayList<Integer>();
        for(ParseObject a : userAreas){
            areas.add(a.getInt("code"));
        }
        Intent intent = new Intent(ProfileActivity.this, SelectAreaActivity.class);
        intent.putExtra("areas", (Serializable)areas);
        startActivityForResult(intent, REQUESTCODE_SELECTAREA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Cancel or a missing result leaves the current selection unchanged.
        if(requestCode == REQUESTCODE_SELECTAREA && resultCode == RESULT_OK && intent != null) {
            if (intent.hasExtra("areas")) {
                ArrayList<Integer> areas = intent.getIntegerArrayListExtra("areas");
                // Turns the returned codes back into Area objects, ordered by code, so the text
                // field lists them in code order.
                ParseQuery<ParseObject> query = new ParseQuery("Area");
                query.whereContainedIn("code", areas);
                query.addAscendingOrder("code");
                // onSuccess skips this step if the query fails, so userAreas keeps its old value;
                // the UI executor lets the step write to the view.
                query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
                    @Override
                    public Void then(Task<List<ParseObject>> task) throws Exception {
                        List<ParseObject> areas = task.getResult();
                        ((EditText)ProfileActivity.this.findViewById(R.id.editTextAreas)).setText(ProfileActivity.this.buildAreasString(areas));
                        userAreas = areas;
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        }
    }

    public void onSearchClick(View view) {
        final EditText editTextZip1 = findViewById(R.id.editTextZip1);
        final EditText editTextZip2 = findViewById(R.id.editTextZip2);

        // Clears errors from an earlier lookup before starting a new one.
        editTextZip1.setError(null);
        editTextZip2.setError(null);

        // The two halves are joined without a separator, e.g. "123" and "4567" become "1234567".
        String input = editTextZip1.getText().toString() + editTextZip2.getText().toString();

        Utility.addressListFromZipcodeTask(this, input, 1).continueWith(new Continuation<List<android.location.Address>, Void>() {
            @Override
            public Void then(Task<List<android.location.Address>> task) throws Exception {

                // A failed lookup or an empty result marks both halves invalid and leaves the
                // address line as it was.
                if (task.isFaulted() || task.getResult().isEmpty()) {
                    editTextZip1.setError("不正な郵便番号です");
                    editTextZip2.setError("不正な郵便番号です");
                    return null;
                }

                // Joins admin area, sub-admin area, locality and thoroughfare with no separator,
                // skipping any part the result lacks.
                String address = "";
                android.location.Address areaInfo = task.getResult().get(0);
                if(areaInfo.getAdminArea() != null)
                    address += areaInfo.getAdminArea();
                if(areaInfo.getSubAdminArea() != null)
                    address += areaInfo.getSubAdminArea();
                if(areaInfo.getLocality() != null)
                    address += areaInfo.getLocality();
                if(areaInfo.getThoroughfare() != null)
                    address += areaInfo.getThoroughfare();

                EditText editTextAddress = ProfileActivity.this.findViewById(R.id.editTextAddress1);
                editTextAddress.setText(address);

                return null;
            }
        });
    }

    private boolean isCorrectZipcode () {
        final EditText editTextZip1 = findViewById(R.id.editTextZip1);
        final EditText editTextZip2 = findViewById(R.id.editTextZip2);

        // The postal code is optional: two empty halves pass; otherwise the joined digits are
        // checked.
        if(editTextZip1.getText().toString().isEmpty() && editTextZip2.getText().toString().isEmpty()) return true;

        String input = editTextZip1.getText().toString() + editTextZip2.getText().toString();

        if(Utility.isCorrectZipcode(this, input))
            return true;

        editTextZip1.setError("不正な郵便番号です");
        editTextZip2.setError("不正な郵便番号です");

        return false;
    }

    public void onUpdateClick(View view) {
        // Nothing is written unless every check passes.
        if (!(validation())) return;

        // Reuses the loaded or last saved Profile; otherwise it creates a new object, which gets
        // its ACL and user only before its first save.
        final ParseObject profile = this.profile != null ? this.profile : new ParseObject("Profile");
        profile.put("username", ((EditText) ProfileActivity.this.findViewById(R.id.editTextName)).getText().toString());

        // Birth date parts are stored as the raw strings typed.
        profile.put("birthYear", ((EditText) ProfileActivity.this.findViewById(R.id.editTextBirthYear)).getText().toString());
        profile.put("birthMonth", ((EditText) ProfileActivity.this.findViewById(R.id.editTextBirthMonth)).getText().toString());
        profile.put("birthDay", ((EditText) ProfileActivity.this.findViewById(R.id.editTextBirthDay)).getText().toString());

        // Male maps to 0; any other choice, including no selection (id -1), maps to 1.
        int sex = ((RadioGroup) ProfileActivity.this.findViewById(R.id.radioGroupSex)).getCheckedRadioButtonId() == R.id.radioButtonSexMale ? 0 : 1;
        profile.put("sex", sex);

        profile.put("mailAddress", ((EditText) ProfileActivity.this.findViewById(R.id.editTextMailAddress)).getText().toString());

        profile.put("zip1", ((EditText) ProfileActivity.this.findViewById(R.id.editTextZip1)).getText().toString());
        profile.put("zip2", ((EditText) ProfileActivity.this.findViewById(R.id.editTextZip2)).getText().toString());
        profile.put("address1", ((EditText) ProfileActivity.this.findViewById(R.id.editTextAddress1)).getText().toString());
        profile.put("address2", ((EditText) ProfileActivity.this.findViewById(R.id.editTextAddress2)).getText().toString());

        // Areas are applied through Utility before the save; if that task fails, the save and the
        // final step are skipped.
        Utility.updateRelationTask(profile, userAreas).onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                // Reads the field, not the local, so the ACL and user are set only while no
                // profile has been loaded or saved.
                if(ProfileActivity.this.profile == null) {
                    // The owner gets read and write, the Trader role gets read only, and the
                    // Administrator role gets read and write.
                    ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                    acl.setRoleReadAccess("Trader", true);
                    acl.setRoleReadAccess("Administrator", true);
                    acl.setRoleWriteAccess("Administrator", true);
                    profile.setACL(acl);
                    profile.put("user", ParseUser.getCurrentUser());
                }

                // Returning the save task makes the next step wait for it to finish.
                return profile.saveInBackground();
            }
        }).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // A new profile is now the saved one, so the next update saves it again.
                ProfileActivity.this.profile = profile;
                // profile 格納
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                // Links this device's installation to the profile; the installation save is not
                // awaited.
                installation.put("profile", profile);
                installation.saveInBackground();

                // The lists filter by the profile's areas
                EventBus.getDefault().post(new ReloadEvent());
                // Reached only after a successful save; a failure shows no message.
                makeToast("プロフィールを保存しました");
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void loadProfile() {
        final ParseQuery<ParseObject> query = new ParseQuery("Profile");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        // Runs on the UI thread because applyForm writes to the views.
        query.getFirstInBackground().continueWithTask(new Continuation<ParseObject, Task<List<ParseObject>>>() {
            @Override
            public Task<List<ParseObject>> then(Task<ParseObject> task) throws Exception {
                // With no Profile, the exception faults the chain, so the onSuccess step is
                // skipped, the form stays empty and profile stays null.
                if (task.isFaulted() || task.getResult() == null) {
                    throw new Exception();
                }
                // Stored before applyForm because applyForm reads the field.
                profile = task.getResult();
                applyForm();
                ParseRelation<ParseObject> relation = profile.getRelation("areas");
                // The relation query's result becomes the input of the next step.
                return relation.getQuery().findInBackground();
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                List<ParseObject> areas = task.getResult();
                ((EditText)ProfileActivity.this.findViewById(R.id.editTextAreas)).setText(ProfileActivity.this.buildAreasString(areas));
                userAreas = areas;
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Sex 0 checks male and any other value checks female; a missing value reads as 0.
     */
    private void applyForm(){
        ((EditText)findViewById(R.id.editTextName)).setText(profile.getString("username"));
        ((EditText)findViewById(R.id.editTextBirthYear)).setText(profile.getString("birthYear"));
        ((EditText)findViewById(R.id.editTextBirthMonth)).setText(profile.getString("birthMonth"));
        ((EditText)findViewById(R.id.editTextBirthDay)).setText(profile.getString("birthDay"));
        ((RadioGroup)findViewById(R.id.radioGroupSex)).check(profile.getInt("sex") == 0? R.id.radioButtonSexMale: R.id.radioButtonSexFemale);
        ((EditText)findViewById(R.id.editTextMailAddress)).setText(profile.getString("mailAddress"));
        ((EditText)findViewById(R.id.editTextZip1)).setText(profile.getString("zip1"));
        ((EditText)findViewById(R.id.editTextZip2)).setText(profile.getString("zip2"));
        ((EditText)findViewById(R.id.editTextAddress1)).setText(profile.getString("address1"));
        ((EditText)findViewById(R.id.editTextAddress2)).setText(profile.getString("address2"));
    }

    /**
     * Each name is followed by a space, e.g. names X and Y give "X Y ".
     */
    private String buildAreasString(List<ParseObject> areas) {
        String areasString = "";
        for(ParseObject a : areas)
            areasString += a.getString("name") + " ";
        return areasString;
    }

    /**
     * &= is used instead of && so every check still runs, and each invalid field shows its error
     * at the same time.
     */
    private boolean validation(){
        resetError();
        boolean result = true;
        result &= isCorrectZipcode();

        result &= Utility.isCorrectBirthDay(idToEditText(R.id.editTextBirthYear),
                idToEditText(R.id.editTextBirthMonth),
                idToEditText(R.id.editTextBirthDay), false);


        result &= Utility.isCorrectMailAddressFormat(idToEditText(R.id.editTextMailAddress), false);
        result &= Utility.checkAreaSelect(this.userAreas, idToEditText(R.id.editTextAreas));

        return result;
    }

    private EditText idToEditText(int id) {
        return findViewById(id);
    }

    /**
     * Clears errors on the birth date, mail and areas fields before validation sets them again.
     */
    private void resetError(){
        int[] viewIds = new int[]{
                R.id.editTextBirthYear, R.id.editTextBirthMonth, R.id.editTextBirthDay,
                R.id.editTextMailAddress, R.id.editTextAreas};
        for(int id: viewIds)
            ((EditText)findViewById(id)).setError(null);
    }

    private int isCorrectBirthDay(int yearId, int monthId, int dayId){

        // 入力取得
        String year = ((EditText) findViewById(yearId)).getText().toString(),
                month = ((EditText) findViewById(monthId)).getText().toString(),
                day = ((EditText) findViewById(dayId)).getText().toString();

        // すべて未入力でなければチェック
        if(!(year.isEmpty() && month.isEmpty() && day.isEmpty())) {

            DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );

            // パース
            Date date;
            try {
                formatter.setLenient( false );
                date = formatter.parse( year + "-" + month + "-" + day );
            } catch ( ParseException e ) {
                ((EditText) findViewById(yearId)).setError("不正な日付です");
                ((EditText) findViewById(monthId)).setError("不正な日付です");
                ((EditText) findViewById(dayId)).setError("不正な日付です");
                return 1;
            }

            // 現在より未来
            final Date nowDate= new Date();
            if(date.compareTo(nowDate) > 0){
                ((EditText) findViewById(yearId)).setError("未来の日付です");
                ((EditText) findViewById(monthId)).setError("未来の日付です");
                ((EditText) findViewById(dayId)).setError("未来の日付です");
                return 1;
            }
        }

        return 0;
    }

    private void makeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
