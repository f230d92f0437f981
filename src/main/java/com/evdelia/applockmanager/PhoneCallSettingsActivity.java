/*
 * Lets the user turn call blocking on or off with a checkbox whose state is read from and written
 * to SharedPrefUtils, gated on READ_PHONE_STATE. Toggling the box stores the flag only when that
 * permission is already granted. Otherwise it asks for the SMS and phone-state permissions under
 * request code 1, and onRequestPermissionsResult later stores the box's state on a grant or
 * unticks the box on a refusal. The screen also sets a custom toolbar title, loads an InMobi
 * banner and finishes when the back icon is tapped.
 */
package com.evdelia.applockmanager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inmobi.ads.InMobiBanner;

public class PhoneCallSettingsActivity extends AppCompatActivity {

    private CheckBox blockMessagesCheckBox;
    private CheckBox blockCallsCheckBox;

    private static final String ANDROID_PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";
    public static final String ANDROID_PERMISSION_READ_SMS = "android.permission.READ_SMS";
    private static final String ANDROID_PERMISSION_RECEIVE_SMS = "android.permission.RECEIVE_SMS";
    private static final String ANDROID_PERMISSION_RECEIVE_MMS = "android.permission.RECEIVE_MMS";
    private static final String ANDROID_PERMISSION_SEND_SMS = "android.permission.SEND_SMS";

    /**
     * Order matters here: the checkbox listener and the result handler both read index 2, so
     * reordering this array changes which permission gates the block-calls flag.
     */
    public String[] permissions = {ANDROID_PERMISSION_READ_SMS,
            ANDROID_PERMISSION_RECEIVE_SMS, "android.permission.READ_PHONE_STATE"};

    /**
     * Only the READ_SMS and RECEIVE_SMS pair, which checkReadMessagesPermission requests under
     * code 2.
     */
    public String[] sms_permissions = {ANDROID_PERMISSION_READ_SMS,
            ANDROID_PERMISSION_RECEIVE_SMS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonecall_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        mTitle.setText("Call Settings");

        InMobiBanner banner = (InMobiBanner) findViewById(R.id.banner);
        banner.load();

        // Hides the default title so that only the custom toolbar_title view shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView toolbar_back = (ImageView) findViewById(R.id.back_settings);
        final Activity activity = this;
        toolbar_back.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.finish();
                    }
                }
        );

        RelativeLayout block_calls_layout = (RelativeLayout) findViewById(R.id.block_calls_layout);
        blockCallsCheckBox = (CheckBox)findViewById(R.id.blockCallsCheckBox);

        // The box starts from the saved flag. setChecked runs before the listener is attached, so
        // this line triggers neither a save nor a permission request.
        blockCallsCheckBox.setChecked(SharedPrefUtils.getInstance(getApplicationContext()).getBlockAllCalls());

        blockCallsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without READ_PHONE_STATE the toggle is not saved here. The box keeps its new
                // state until the permission result either saves it or unticks it.
                if (ContextCompat.checkSelfPermission(activity,permissions[2])
                        == PackageManager.PERMISSION_GRANTED) {
                    if (isChecked) {
                        SharedPrefUtils.getInstance(getApplicationContext()).setBlockAllCalls(true);
                    }else {
                        SharedPrefUtils.getInstance(getApplicationContext()).setBlockAllCalls(false);
                    }
                }else {
                    checkReadCallsPermission();
                }
            }
        });
    }

    /**
     * When READ_PHONE_STATE is missing, requests all three permissions under code 1; when it is
     * already granted, does nothing.
     */
    private void checkReadCallsPermission() {
        if (ContextCompat.checkSelfPermission(this,
                permissions[2])
                != PackageManager.PERMISSION_GRANTED) {

            // The permissions are requested whether or not a rationale is due.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[2])) {

                ActivityCompat.requestPermissions(this,
                        permissions,
                        1);

            } else {

                ActivityCompat.requestPermissions(this,
                        permissions,
                        1);
            }
        }
    }

    /**
     * When READ_SMS is missing, asks only for the SMS pair under code 2;
     * onRequestPermissionsResult takes no action for that code.
     */
    private void checkReadMessagesPermission() {
        if (ContextCompat.checkSelfPermission(this,
                permissions[0])
                != PackageManager.PERMISSION_GRANTED) {

            // The permissions are requested whether or not a rationale is due.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[0])) {

                ActivityCompat.requestPermissions(this,
                        sms_permissions,
                        2);

            } else {

                ActivityCompat.requestPermissions(this,
                        sms_permissions,
                        2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 1 has a case, so any other request code returns with no effect.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 2
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                    // Index 2 is the result for READ_PHONE_STATE, the permission the box needs;
                    // the flag follows the box as the user left it.
                    SharedPrefUtils.getInstance(getApplicationContext()).setBlockAllCalls(blockCallsCheckBox.isChecked());

                } else {

                    // Any outcome other than a grant at index 2 unticks the box, so it does not
                    // show blocking as active without the permission.
                    blockCallsCheckBox.setChecked(false);

                }
                return;
            }
        }
    }

}
