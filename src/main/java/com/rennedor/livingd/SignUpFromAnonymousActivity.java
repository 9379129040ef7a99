/*
 * Turns the current anonymous Parse user into a registered account from an email and password
 * typed on screen, or logs out and returns to the login screen. On start it prefills the email
 * field from the user's Profile record. Registration first checks that no user already has the
 * email. It then signs the anonymous user up, logs out and logs back in with the new credentials,
 * and opens the top screen, or the login screen if that re-login fails. Errors appear through
 * alert, which clears both fields.
 */
package com.rennedor.livingd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class SignUpFromAnonymousActivity extends AppCompatActivity {
    private ParseObject profile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_from_anonymous);

        // 現在のプロファイルを取得
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Profile");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        // onSuccess skips the block when the query fails, leaving the field empty. The block runs
        // on the UI thread because it writes to the view.
        query.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                if (task.getResult() != null) {
                    profile = task.getResult();
                    String mailaddress = profile.getString("mailAddress");
                    if (mailaddress != null && !mailaddress.isEmpty()) {
                        ((EditText)findViewById(R.id.editTextUsername)).setText(mailaddress);
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    // 最初からやり直し
    public void onResetClick(View view) {
        // 確認メッセージ
        new AlertDialog.Builder(this)
                .setTitle("最初からやり直しますか？")
                .setMessage("現在のデータは破棄され、元に戻すことはできません。本当によろしいですか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Only logs out through Utility and opens the login screen on a cleared back
                    // stack.
                    public void onClick(DialogInterface dialog, int which) {

                        // current user logout
                        Utility.logOut();

                        Intent intent = new Intent(getApplicationContext(), LogInActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    // 匿名ユーザーからユーザー登録
    public void onSignUpFromAnonymousClick(View view) {

        final EditText etUsername = findViewById(R.id.editTextUsername);
        final EditText etPassword = findViewById(R.id.editTextPassword);

        // The texts are read before validation, so the callbacks below use the values as they were
        // when the button was clicked.
        final String username = etUsername.getText().toString();
        final String password = etPassword.getText().toString();

        // バリデーションチェック
        if (!Utility.accountValidator(etUsername, etPassword, true)) {
            return;
        }

        ParseUser user = ParseUser.getCurrentUser();
        // Does nothing, without a message, unless a current user exists and is anonymous, since
        // only that user is upgraded here.
        if (user == null || !ParseAnonymousUtils.isLinked(user)) {
            return;
        }
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("_User");
        query.whereEqualTo("email", username);
        // continueWith runs on both outcomes. A faulted lookup, whether from no match or any other
        // failure, is taken to mean the email is free, while a successful lookup means an existing
        // user already has it.
        query.getFirstInBackground().continueWith(new Continuation<ParseObject, Void>() {
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                if (task.isFaulted()) {
                    // 未登録のメールアドレスなので登録可能
                    signUp(username, password);
                } else {
                    // すでに登録済み
                    alert("すでに登録されているメールアドレスです。");
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }


    private void signUp(final String username, final String password) {
        ParseUser user = ParseUser.getCurrentUser();
        user.setUsername(username);
        user.setPassword(password);
        user.setEmail(username);
        // Signing up the current anonymous user upgrades that same user. On error, returning a
        // cancelled task makes the step below do nothing.
        user.signUpInBackground().continueWithTask(new Continuation<Void, Task<ParseUser>>() {
            @Override
            public Task<ParseUser> then(Task<Void> task) throws Exception {
                if (task.isFaulted()) {
                    alert("登録処理中にエラーが発生しました。");
                    return Task.cancelled();
                } else {
                    // 一度ログアウトし、登録したアカウントでログインし直す
                    ParseUser.logOut();
                    return ParseUser.logInInBackground(username, password);
                }
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) throws Exception {
                if (task.isCancelled()) return null;
                if (task.isFaulted()) {
                    // The account is registered but the login after the logout failed, so the user
                    // is left without one and logs in again on the login screen.
                    makeToast("アカウント登録が完了しました。登録したメールアドレスでログインしてください");
                    Intent intent = new Intent(getApplicationContext(), LogInActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return null;
                }
                makeToast("アカウント登録が完了しました");
                // Hands the freshly logged-in user to Utility before the top screen opens on a
                // cleared back stack.
                Utility.setProfileToInstallation(task.getResult());
                // カレントユーザーを指定してトップ画面へ再度セット
                Intent intent = new Intent(getApplicationContext(), Utility.TOP_VIEW_CLASS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Shows message under a fixed title. Pressing OK clears both input fields.
     */
    private void alert(String message) {
        new AlertDialog.Builder(SignUpFromAnonymousActivity.this)
                .setTitle("登録エラー")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditText etUsername = findViewById(R.id.editTextUsername);
                        EditText etPassword = findViewById(R.id.editTextPassword);
                        etUsername.setText("");
                        etPassword.setText("");
                    }
                })
                .show();
    }

    private void makeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
