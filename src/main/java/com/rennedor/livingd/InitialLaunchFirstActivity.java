package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseUser;

/**
 * First-launch screen. Its button records the launch in the default SharedPreferences
 * ("InitialLaunch", read by the top screens) and moves on.
 */
public class InitialLaunchFirstActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_launch_first);
    }

    // はじめる
    public void onStartClick(View view) {
        // 初回起動済みを記録
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("InitialLaunch", 1).apply();

        // ユーザーが居なければログイン画面、居ればトップ画面へ
        Class<?> next = ParseUser.getCurrentUser() == null ? LogInActivity.class : Utility.TOP_VIEW_CLASS;
        Intent intent = new Intent(getApplicationContext(), next);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
