/*
 * Shows a settings screen with one checkbox that turns SMS remote lock on or off and keeps that
 * choice in SharedPrefUtils. When the box is checked and setup is already recorded, the allow flag
 * is set at once. Otherwise SmsRemoteLockSetupActivity is started with request code 100, and
 * onActivityResult decides the final state. Unchecking clears both the allow and setup flags and
 * inserts an "unlocked" row for the messaging package through AppLockContentProvider. The checkbox
 * and the stored flags are kept in step through these paths.
 */
package com.evdelia.applockmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inmobi.ads.InMobiBanner;

public class SmsRemoteLockActivity extends AppCompatActivity {
    public static final String ANDROID_PERMISSION_READ_SMS = "android.permission.READ_SMS";
    private static final String ANDROID_PERMISSION_SEND_SMS = "android.permission.SEND_SMS";
    private static final String ANDROID_PERMISSION_RECEIVE_SMS = "android.permission.RECEIVE_SMS";
    private static final String ANDROID_PERMISSION_RECEIVE_MMS = "android.permission.RECEIVE_MMS";
    private static final String ANDROID_PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";
    public String[] permissions = {ANDROID_PERMISSION_READ_SMS, ANDROID_PERMISSION_SEND_SMS,
            ANDROID_PERMISSION_RECEIVE_SMS, ANDROID_PERMISSION_RECEIVE_MMS};
    private CheckBox remoteLockCheckBox;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_remote_lock);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        mTitle.setText("Remote Lock");
        InMobiBanner banner = (InMobiBanner) findViewById(R.id.banner);
        banner.load();
        final Activity activity = this;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageView imageView = (ImageView) findViewById(R.id.back_settings);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.block_calls_layout);
        remoteLockCheckBox = (CheckBox) findViewById(R.id.blockCallsCheckBox);
        // The saved allow flag sets the first state before the listener is attached, so this
        // setChecked does not start the setup flow.
        remoteLockCheckBox.setChecked(SharedPrefUtils.getInstance(getApplicationContext()).getAllowRemoteLock());
        remoteLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Setup has not been done yet, so the allow flag is not written here.
                    // onActivityResult writes it only when the setup screen reports success.
                    if (!SharedPrefUtils.getInstance(getApplicationContext()).getRemoteLockSetup()) {
                        Intent i = new Intent(activity, SmsRemoteLockSetupActivity.class);
                        // Request code 100 has to match the check in onActivityResult.
                        startActivityForResult(i, 100);
                    } else {
                        SharedPrefUtils.getInstance(getApplicationContext()).setAllowRemoteLock(true);
                    }
                } else {
                    SharedPrefUtils.getInstance(getApplicationContext()).setAllowRemoteLock(false);
                    // Turning the option off also clears the setup flag, so checking the box again
                    // always goes back through the setup screen.
                    SharedPrefUtils.getInstance(getApplicationContext()).setRemoteLockSetup(false);
                    ContentValues newValues = new ContentValues();
                    newValues.put("packagename", "com.android.mms");
                    newValues.put("appname", "Messages");
                    newValues.put("lockstatus", "unlocked");
                    // Marks the messaging package unlocked in the provider. This matches the
                    // "locked" row that the setup screen inserts on success.
                    getApplicationContext().getContentResolver().insert(AppLockContentProvider.getContentUri(), newValues);

                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            // Success needs both RESULT_OK and a "result" extra of "success". The setup screen
            // sets these together before it finishes.
            if (resultCode == Activity.RESULT_OK && data.getStringExtra("result").equals("success")) {
                // The user's tap has already checked the box, so the allow flag that the listener
                // put off is what changes here.
                remoteLockCheckBox.setChecked(true);
                SharedPrefUtils.getInstance(getApplicationContext()).setAllowRemoteLock(true);
            } else {
                // On back press, cancel or a refused permission, unchecking the box fires the
                // listener's unchecked branch, which also inserts the unlocked row.
                remoteLockCheckBox.setChecked(false);
                SharedPrefUtils.getInstance(getApplicationContext()).setAllowRemoteLock(false);
                SharedPrefUtils.getInstance(getApplicationContext()).setRemoteLockSetup(false);
            }
        }

    }
}
