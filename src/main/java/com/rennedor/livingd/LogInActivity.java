package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Establishes the current Parse user: logs in with a mail address and password, or starts as an
 * anonymous user (who can register later from the settings).
 */
public class LogInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
    }

    // メールアドレスとパスワードでログイン
    public void onLogInClick(View view) {
        EditText etUsername = findViewById(R.id.editTextUsername);
        EditText etPassword = findViewById(R.id.editTextPassword);

        // バリデーションチェック
        if (!Utility.accountValidator(etUsername, etPassword, true)) {
            return;
        }

        logIn(ParseUser.logInInBackground(etUsername.getText().toString(), etPassword.getText().toString()));
    }

    // アカウントなしで始める（匿名ユーザー）
    public void onAnonymousClick(View view) {
        logIn(ParseAnonymousUtils.logInInBackground());
    }

    /**
     * On success the profile goes to the installation and the top screen restarts with a cleared
     * back stack; on error the message is shown and this screen stays.
     */
    private void logIn(Task<ParseUser> logInTask) {
        logInTask.continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) throws Exception {
                if (task.isFaulted()) {
                    Exception e = task.getError();
                    // 101: メールアドレスまたはパスワードの誤り
                    if (e instanceof ParseException && ((ParseException) e).getCode() == ParseException.OBJECT_NOT_FOUND) {
                        alert("メールアドレスまたはパスワードが正しくありません。");
                    } else {
                        alert("ログイン処理中にエラーが発生しました。");
                    }
                    return null;
                }
                Utility.setProfileToInstallation(task.getResult());
                // カレントユーザーを指定してトップ画面へ
                Intent intent = new Intent(getApplicationContext(), Utility.TOP_VIEW_CLASS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The argument is used as the message; the title is fixed. The mail address is kept so the
     * user only has to type the password again.
     */
    private void alert(String message) {
        ((EditText) findViewById(R.id.editTextPassword)).setText("");
        new AlertDialog.Builder(LogInActivity.this)
                .setTitle("ログインエラー")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
