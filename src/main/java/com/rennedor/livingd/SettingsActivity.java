/*
 * Shows the settings screen: a toolbar titled 設定 above SettingsFragment in settingsContainer.
 */
package com.rennedor.livingd;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Hosts SettingsFragment under a toolbar.
 */
public class SettingsActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = findViewById(R.id.toolbarSettings);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run, so these
        // two calls must stay in this order.
        getSupportActionBar().setTitle("設定");

        // The fragment manager restores the fragment itself after a configuration change.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsContainer, new SettingsFragment())
                    .commit();
        }
    }
}
