/*
 * Shows the privacy policy page bundled in the app's assets in a WebView, under a toolbar used as
 * the action bar with a fixed title.
 */
package com.rennedor.livingd;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/privacypolicy.html");

        // ActionBar の設定
        toolbar = findViewById(R.id.toolbarPrivacyPolicy);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("プライバシーポリシー");
    }
}
