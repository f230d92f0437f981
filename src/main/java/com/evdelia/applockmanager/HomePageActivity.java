/*
 * Builds the home screen: a toolbar whose own TextView carries the title, and five rows, each
 * bound through one shared helper to start one activity on tap.
 */
package com.evdelia.applockmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * Home page shown after the PIN is set up or entered; each row opens one of the app's screens.
 */
public class HomePageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        mTitle.setText("App Lock Manager");
        // Turns off the action bar's built-in title so the name is not drawn twice beside the
        // toolbar's own TextView.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        initRow(R.id.home_app_lock, AppLockManagerActivity.class);
        initRow(R.id.home_settings, SettingsActivity.class);
        initRow(R.id.home_call_settings, PhoneCallSettingsActivity.class);
        initRow(R.id.home_remote_lock, SmsRemoteLockActivity.class);
        initRow(R.id.home_version_history, AppVersionHistoryActivity.class);
    }

    /**
     * screen is final so the anonymous listener can capture it; the home page is not finished, so
     * Back returns to it from each opened screen.
     */
    private void initRow(int rowId, final Class<?> screen) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomePageActivity.this, screen));
            }
        });
    }
}
