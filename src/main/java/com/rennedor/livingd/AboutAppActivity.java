/*
 * Shows the bundled app.html asset in a WebView under a toolbar; the toolbar is installed as the
 * support action bar before its title is set.
 */
package com.rennedor.livingd;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutAppActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/app.html");

        toolbar = findViewById(R.id.toolbarAboutApp);
        // getSupportActionBar() returns the toolbar only after this call, so the title line below
        // depends on this order.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("アプリについて");
    }
}
