package com.evdelia.applockmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher. AccessService.openApp starts it with lock="true" and the package to unlock; a plain
 * start goes to PIN setup when no PIN is stored yet, else to the app's own lock screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i;
        if ("true".equals(getIntent().getStringExtra("lock"))) {
            i = new Intent(this, LaunchLockActivity.class);
            i.putExtra("packagename", getIntent().getStringExtra("packagename"));
        } else if (SharedPrefUtils.getInstance(getApplicationContext()).getPin().length() == 0) {
            i = new Intent(this, SetupPinActivity.class);
        } else {
            i = new Intent(this, LaunchMyLockActivity.class);
        }
        startActivity(i);
        finish();
    }
}
