/*
 * Shows the app lock manager's settings screen and saves each choice as soon as the user makes it.
 * Most options go through the SharedPrefUtils singleton. The Settings-app lock goes through
 * AppLockContentProvider instead, as a row keyed by package name that isAppLocked reads and
 * lockUnlockApp writes. onCreate restores each of the three check boxes from storage before
 * attaching its listener, so restoring a state writes nothing back. Turning the whole manager off
 * cascades into the other two boxes through their own listeners. The color picker answers through
 * onActivityResult under request code 1.
 */
package com.evdelia.applockmanager;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inmobi.ads.InMobiBanner;
import com.evdelia.applockmanager.color.DashBoardSettingsActivity;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Package name of the system Settings app. It is the key of the provider row that the
     * settings-lock check box reads and writes.
     */
    public static final String COM_ANDROID_SETTINGS = "com.android.settings";
    /**
     * Values stored in the provider's lock status column. isAppLocked compares against LOCKED
     * ignoring case, so any other value, UNLOCKED included, reads as unlocked.
     */
    public static final String UNLOCKED = "unlocked";
    public static final String LOCKED = "locked";
    /**
     * Set only in onCreate, and only on API 23 or later with the fingerprint permission granted,
     * hardware present and at least one fingerprint enrolled. The lock-type dialog reads it to
     * allow or refuse the Fingerprint choice.
     */
    private boolean fingerprintSupported = false;
    private CheckBox checkBox1;
    /**
     * Kept as a field because both initAutoScreenLockOption and the app-lock listener in onCreate
     * change it.
     */
    private CheckBox autoScreenLockCheck;

    /**
     * Reads the lock state of one package from the content provider, and only the first matching
     * row counts. No row, a null cursor or any exception while querying all give false. For
     * example, a row with status "Locked" gives true and one with "unlocked" gives false.
     */
    private boolean isAppLocked(String packageName) {
        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query(AppLockContentProvider.getContentUri(), AppLockContentProvider.ALL_COLUMNS, "packagename=?", new String[]{packageName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getString(AppLockContentProvider.LOCK_STATUS_INDEX).equalsIgnoreCase(LOCKED)) {
                    return true;
                }
            }
        } catch (Exception e) {

        } finally {
            // The cursor is closed on every path, including when the return inside the try is
            // taken.
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Writes a row of package name, visible app label and the given status through the provider.
     * If the package is not installed, the NameNotFoundException is swallowed and nothing is
     * written, so the stored state stays as it was.
     */
    void lockUnlockApp(String packageName, String status) {

        ContentValues newValues = new ContentValues();
        PackageManager packManager = getApplicationContext().getPackageManager();
        try {
            PackageInfo pinfo = packManager.getPackageInfo(packageName, 0);
            newValues.put("packagename", pinfo.packageName);

            // The label comes from the package manager rather than from the caller, so the row
            // carries the name the device shows for the app.
            String appName = pinfo.applicationInfo.loadLabel(getPackageManager()).toString();
            newValues.put("appname", appName);
            newValues.put("lockstatus", status);
            getApplicationContext().getContentResolver().insert(AppLockContentProvider.getContentUri(), newValues);
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        mTitle.setText("Settings");
        InMobiBanner banner = (InMobiBanner) findViewById(R.id.banner);
        banner.load();
        // FingerprintManager exists only from API 23, so on older devices fingerprintSupported
        // stays false and the Fingerprint lock type is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            // All four checks must pass. The null check on the manager comes before the calls on
            // it, so a missing service just leaves support off.
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                    && fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()){
                fingerprintSupported = true;
            }
        }

        final AppCompatActivity activity = this;
        // The action bar's own title is hidden, leaving only the custom toolbar TextView filled in
        // above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageView back_arrow = (ImageView) findViewById(R.id.back_settings);
        back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        RelativeLayout reset_pin_layout = (RelativeLayout) findViewById(R.id.layout_reset_pin);
        reset_pin_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, RestPinActivity.class);
                startActivity(i);
            }
        });
        final CheckBox settingsLockCheckBox = (CheckBox) findViewById(R.id.lock_unlock_settings_app_check_box);
        CheckBox appLockCheckBox = (CheckBox) findViewById(R.id.enable_disable_app_lock_manager_check_box);
        autoScreenLockCheck = (CheckBox) findViewById(R.id.lock_screen_auto_check_box);

        // The saved state is set before the listener is attached, so restoring it does not write
        // it back. With nothing saved, the getter returns true and the box starts checked.
        appLockCheckBox.setChecked(SharedPrefUtils.getInstance(getApplicationContext()).getAppLockManageEnableDisable());
        appLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning on only saves the flag; the other two boxes keep whatever state they
                // have.
                if (b) {
                    SharedPrefUtils.getInstance(activity.getApplicationContext()).setAppLockManageEnableDisable(true);
                } else {
                    SharedPrefUtils.getInstance(activity.getApplicationContext()).setAppLockManageEnableDisable(false);
                    // Unchecking these boxes fires their own listeners, which store the Settings
                    // app as unlocked and auto screen lock as off.
                    settingsLockCheckBox.setChecked(false);
                    autoScreenLockCheck.setChecked(false);
                }
            }
        });

        // The box mirrors the provider row for the Settings app and starts unchecked when no row
        // exists or the query fails.
        boolean isAppLocked = isAppLocked(COM_ANDROID_SETTINGS);
        settingsLockCheckBox.setChecked(isAppLocked);
        settingsLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    lockUnlockApp(COM_ANDROID_SETTINGS, LOCKED);
                } else {
                    lockUnlockApp(COM_ANDROID_SETTINGS, UNLOCKED);
                }
            }
        });

        // Runs after the app-lock listener is attached but before any user input. This puts the
        // auto-lock listener in place before a later uncheck of the app-lock box cascades into it.
        initAutoScreenLockOption();

        RelativeLayout lockTypeLayout = (RelativeLayout) findViewById(R.id.lock_type);
        final TextView lockTypeSelected = (TextView) findViewById(R.id.choose_locktype_title);
        // The label shows the stored lock type, which is "PIN" when nothing has been chosen yet.
        lockTypeSelected.setText("Select Lock type(" + SharedPrefUtils.getInstance(this).getLockType() + ")");
        lockTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] options = {"PIN", "Fingerprint"};
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("Lock type");
                alertDialog.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into options: 0 stores PIN, and 1 asks for
                        // Fingerprint.
                        if(which == 0){
                            SharedPrefUtils.getInstance(activity).setLockType("PIN");
                            lockTypeSelected.setText("Select Lock type(PIN)");
                        }
                        else if (which == 1){
                            // Choosing Fingerprint without support shows a warning and stores PIN
                            // instead. This dialog therefore never stores Fingerprint on a device
                            // that failed the checks in onCreate.
                            if(fingerprintSupported) {
                                SharedPrefUtils.getInstance(activity).setLockType("Fingerprint");
                                lockTypeSelected.setText("Select Lock type(Fingerprint)");
                            } else {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Warning !")
                                        .setMessage("Sorry !!, Looks like Android Fingerprint API 6.0 is not available in your device or No Fingerprint is registered(Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint).")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                // The fallback is written right after show(), without waiting for
                                // the warning to be dismissed.
                                SharedPrefUtils.getInstance(activity).setLockType("PIN");
                                lockTypeSelected.setText("Select Lock type(PIN)");
                            }
                        }
                    }
                });
                alertDialog.show();
            }
        });

        RelativeLayout changeColorLayout = (RelativeLayout) findViewById(R.id.select_color_layout);
        changeColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, DashBoardSettingsActivity.class);
                // Request code 1 is the one onActivityResult matches to read the picked color.
                startActivityForResult(i, 1);
            }
        });
        // Runs on every creation of this screen. Starting a service that is already running
        // delivers another start to it rather than creating a second instance.
        startService(new Intent(this, AccessService.class));
    }

    @Override
    public void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        switch (req) {
            case 1:
                if (code == Activity.RESULT_OK && data != null) {
                    String color_code = data.getStringExtra("color");
                    if (color_code != null && color_code.length() > 0) {
                        SharedPrefUtils.getInstance(this).setLockScreenBgColor(color_code);
                    }
                }
                break;
        }
    }

    /**
     * Restores the auto screen lock box and then attaches its listener, in that order, so
     * restoring the saved state neither writes it nor opens the device admin screen.
     */
    private void initAutoScreenLockOption() {
        autoScreenLockCheck.setChecked(SharedPrefUtils.getInstance(getApplicationContext()).isAutoScreenLockFeatureEnabled());
        autoScreenLockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The flag is saved first, whatever the user later answers on the device admin
                // screen.
                SharedPrefUtils.getInstance(getApplicationContext()).setAutoScreenLockFeatureEnabled(b);
                // Locking the screen needs the device admin, so switching on asks for it.
                ComponentName admin = new ComponentName(SettingsActivity.this, MyDeviceAdminReceiver.class);
                DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                // The system screen opens only when the box is turned on and the receiver is not
                // yet an active admin. Turning the box off leaves an active admin in place.
                if (b && !policyManager.isAdminActive(admin)) {
                    Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * This class makes no permission request, and any results delivered here are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    }
}
