/*
 * Watches which window comes to the front and opens this app's lock screen when the package in
 * front is marked "locked" in AppLockContentProvider, unless that package's entry in the "applock"
 * preferences reads "unlocked". onServiceConnected must run first. It limits events to
 * window-state changes, raises the running flags in SharedPrefUtils and the static field, and
 * registers the light and proximity listeners. The last light reading is cached in a field so the
 * proximity listener can lock the device when the sensor is covered in the dark. onInterrupt and
 * onDestroy clear the flags and unregister the listeners.
 */
package com.evdelia.applockmanager;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class AccessService extends AccessibilityService implements SensorEventListener {

    /**
     * Raised in onServiceConnected and lowered in onInterrupt, alongside the running flag kept in
     * SharedPrefUtils.
     */
    public static boolean isServiceRunning = false;
    private static final String PREFERENCES_NAME = "applock";
    /**
     * Handle to the "applock" preferences. They hold the "accessservice" flag,
     * "currentpackagename", and one entry per package name whose value is compared with
     * "unlocked".
     */
    private SharedPreferences sharedPrefs;

    /**
     * Both readings start at 100, so the dark-and-covered check cannot pass until the light sensor
     * reports an actual 0.
     */
    float lightValue = 100;
    float proximityValue = 100;

    private SensorManager mSensorManager;
    private Sensor mProximity,mLight;
    private SensorEventListener proximityListener;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Set the type of events that this service wants to listen to.  Others
        // won't be passed to this service.
        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        // Only window-state changes reach onAccessibilityEvent, and that is the one event type it
        // acts on.
        config.eventTypes =  AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

        // Set the type of feedback your service will provide.
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        isServiceRunning = true;
        SharedPrefUtils.getInstance(getApplicationContext()).setAccessServiceRunning(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }

        this.setServiceInfo(config);

        sharedPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
         // The condition holds whenever the flag is missing or false, so after this step
         // "accessservice" is always true.
         if(!sharedPrefs.contains("accessservice")||sharedPrefs.contains("accessservice")&&!sharedPrefs.getBoolean("accessservice",false)) {
             sharedPrefs.edit().putBoolean("accessservice", true).apply();
        }

        // Turns on the switch that onAccessibilityEvent checks before doing anything, so
        // connecting the service re-enables locking.
        SharedPrefUtils.getInstance(getApplicationContext()).setAppLockManageEnableDisable(true);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The anonymous listener is kept in a field so onDestroy can unregister it separately from
        // this service.
        mSensorManager.registerListener(proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    proximityValue = event.values[0];
                    // The screen locks only when the last light reading is exactly 0 and the
                    // proximity value is within plus or minus 0.01. For example, light 0 with
                    // proximity 0.0 locks, while light 0 with proximity 5.0 does nothing.
                    if (lightValue == 0) {
                        if (event.values[0] >= -0.01 && event.values[0] <= 0.01) {
                            // Dark and covered: lock the screen when the user turned auto screen
                            // lock on and made this app a device admin.
                            DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                            if (getSharedPrefUtils().isAutoScreenLockFeatureEnabled() && policyManager.isAdminActive(
                                    new ComponentName(AccessService.this, MyDeviceAdminReceiver.class))) {
                                policyManager.lockNow();
                            }
                        } else {
                        }
                    }
                    else if(event.values[0]>=-0.01&&event.values[0]<=0.01)
                    {
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        }, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);

        // Light readings come to this service's own onSensorChanged, while proximity goes to the
        // separate listener above; onDestroy unregisters both.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the light sensor is registered with this listener; the type check ignores readings
        // from any other sensor.
        if(event.sensor.getType() == Sensor.TYPE_LIGHT) {
            lightValue = event.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Starts this app's own launch activity with extras naming the package to guard and "lock" set
     * to "true". Returns false if any step throws, for example when no launch intent is found.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {

            Intent i = manager.getLaunchIntentForPackage("com.evdelia.applockmanager");
            i.putExtra("packagename", packageName);
            i.putExtra("lock", "true");
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        }catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Treats the package as locked only if the first matching provider row has a lockstatus equal
     * to "locked", ignoring case. No row, a null cursor or any exception gives false, and the
     * cursor is closed in finally.
     */
    private boolean isAppLockEnabled(String packageName) {

        Cursor cursor=null;
        try
        {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            cursor = resolver.query(AppLockContentProvider.getContentUri(), AppLockContentProvider.ALL_COLUMNS, AppLockContentProvider.PACKAGE + "=?",
                    new String[]{packageName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getString(AppLockContentProvider.LOCK_STATUS_INDEX).equalsIgnoreCase("locked")) {
                    return true;
                }
            }
            return false;
        }catch (Exception e)
        {
            return false;
        }finally
        {
            if (cursor!=null)
                cursor.close();
        }

    }

    private SharedPrefUtils getSharedPrefUtils() {
        return SharedPrefUtils.getInstance(getApplicationContext());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        sharedPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        //Check if this setting is enabled or not
        if(event.getEventType()== AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED&& SharedPrefUtils.getInstance(getApplicationContext()).getAppLockManageEnableDisable())
        {
            if(event.getPackageName()!=null&&event.getClassName()!=null) {

                String packageNameOfAppInvoked = event.getPackageName().toString();

                // When the remembered package differs from the one now in front, the remembered
                // package's entry is set back to "locked" and the remembered name is cleared. As a
                // result, returning to an app the user left is checked again.
                if(sharedPrefs.contains("currentpackagename"))
                {
                    if(!sharedPrefs.getString("currentpackagename", "").equalsIgnoreCase(packageNameOfAppInvoked))
                    {
                        sharedPrefs.edit().putString(sharedPrefs.getString("currentpackagename", ""),"locked").apply();
                        sharedPrefs.edit().putString("currentpackagename", "").apply();
                    }

                }

                if (isAppLockEnabled(packageNameOfAppInvoked)) {

                        // Any value other than exactly "unlocked", including a missing or empty
                        // entry, opens the lock screen. For example, an entry of "locked" prompts,
                        // while "unlocked" lets the app open.
                        if (!sharedPrefs.contains(packageNameOfAppInvoked) || !(sharedPrefs.getString(packageNameOfAppInvoked, "").length() > 0)
                                || !sharedPrefs.getString(packageNameOfAppInvoked, "").equals("unlocked")) {
                            openApp(getApplicationContext(), packageNameOfAppInvoked);
                        }
                }
                else
                {
                    // Applies the same reset of the remembered package when the package in front
                    // is not locked in the provider.
                    if(sharedPrefs.contains("currentpackagename"))
                    {
                        if(!sharedPrefs.getString("currentpackagename", "").equalsIgnoreCase(packageNameOfAppInvoked))
                        {
                            sharedPrefs.edit().putString(sharedPrefs.getString("currentpackagename", ""),"locked").apply();
                            sharedPrefs.edit().putString("currentpackagename", "").apply();
                        }

                    }

                }
            }
        }

    }

    /**
     * Returns the activity's metadata from PackageManager, or null if the activity is not found or
     * the lookup throws anything else.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName ) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }catch(Exception e)
        {
            return null;
        }
    }

    @Override
    public void onInterrupt() {
        // Marks the service as stopped in both the "accessservice" preference and SharedPrefUtils,
        // and stops light updates to this service.
        sharedPrefs.edit().putBoolean("accessservice",false).apply();
        SharedPrefUtils.getInstance(getApplicationContext()).setAccessServiceRunning(false);
        isServiceRunning = false;
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both the light listener (this service) and the proximity listener stored in
        // onServiceConnected.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        sensorManager.unregisterListener(proximityListener);
    }
}
