/*
 * Shows the launchable installed apps, leaving out this app itself, together with a switch for the
 * global lock setting, and asks for the accessibility service whenever the stored flag says it
 * isn't running. Each onResume puts up a blocking progress dialog and starts GetAppInfoTask. The
 * task builds AppItem entries through getAllInstalledApkFiles off the main thread and sorts them.
 * Its onPostExecute then dismisses the dialog and hands the list to an AppListAdapter. The task
 * and the activity share the appItemList and progressDialog fields, and lock settings are read and
 * written through SharedPrefUtils.
 */
package com.evdelia.applockmanager;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppLockManagerActivity extends AppCompatActivity {
    /**
     * Written by GetAppInfoTask on its background thread and read by onPostExecute to build the
     * adapter; null until the first load finishes.
     */
    private List<AppItem> appItemList;
    private RecyclerView mRecyclerView;
    private AppListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private static final String PREFERENCES_NAME = "applock";
    private SharedPreferences sharedPrefs;
    /**
     * The loading dialog currently on screen, or null; showProgressDialog and
     * dismissProgressDialog are the only places that set it, so at most one is shown at a time.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_locker);

        //Initialize the preferences.
        sharedPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        //Check if accessibility turned on and running for this app, if not ask user to on this accessibility
        if (!SharedPrefUtils.getInstance(getApplicationContext()).getAccessServiceRunning()) {
            // Runs on every onCreate while the stored flag says the service isn't running; the
            // dialog only offers the settings screen and does not change the flag itself.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.please_turn_on_access_service));
            builder.setCancelable(true);

            builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the system accessibility settings list so the user can switch the
                    // service on, then closes the dialog.
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            // The service is started right after the dialog appears, whichever button the user
            // picks.
            startService(new Intent(AppLockManagerActivity.this, AccessService.class));
        }


        // Captured for the anonymous listeners, where this would refer to the listener rather than
        // the activity.
        final AppLockManagerActivity activity = this;
        final ImageView back_settings = (ImageView) findViewById(R.id.back_settings);
        back_settings.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });

        mRecyclerView = (RecyclerView) findViewById(R.id.installed_app_list);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        //Enable or disable app lock switch
        final Switch switchButton = (Switch) findViewById(R.id.switchButton2);
        // The switch starts from the stored enable flag, and the listener below writes every
        // toggle straight back, so the switch and the stored value stay in step.
        switchButton.setChecked(SharedPrefUtils.getInstance(getApplicationContext()).getAppLockManageEnableDisable());
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPrefUtils.getInstance(activity.getApplicationContext()).setAppLockManageEnableDisable(true);
                } else {
                    SharedPrefUtils.getInstance(activity.getApplicationContext()).setAppLockManageEnableDisable(false);
                }
            }
        });
    }



    private void clearPreferences() {
    }

    /**
     * Rejects a null or empty package list; getAllInstalledApkFiles then returns an empty list.
     */
    private boolean isValid(List<PackageInfo> packageInfos) {
        return packageInfos != null && !packageInfos.isEmpty();
    }

    /**
     * A package counts as launchable when the package manager returns a launch intent for it; a
     * null pkgInfo, a null intent or any exception from the lookup yields false.
     */
    boolean isAppLauncheble(PackageInfo pkgInfo) {
        final PackageManager pm = getPackageManager();
        Intent launchIntent = null;
        boolean isLauncheble = false;
        if (pkgInfo != null) {
            try {
                launchIntent = pm.getLaunchIntentForPackage(pkgInfo.packageName);
                if (launchIntent != null) {
                    isLauncheble = true;
                }
            } catch (Exception e) {
            }
        }
        return isLauncheble;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads the whole list, so apps installed or removed while the activity was
        // away show up; the dialog stays until onPostExecute dismisses it.
        showProgressDialog("Loading apps..");
        new GetAppInfoTask().setActivity(this).setContext(this).execute("");

        // The notice comes back on every resume until its positive button stores the flag; closing
        // it any other way leaves the flag unset.
        if (!SharedPrefUtils.getInstance(getApplicationContext()).getNewFeatureUpdateShown()) {
            new AlertDialog.Builder(this)
                    .setTitle("New Feature Update !")
                    .setMessage("You can choose Fav color for Lockscreen.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPrefUtils.getInstance(getApplicationContext()).setNewFeatureUpdateShown(true);
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

    //Check if the service is running
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Requests every running service and matches on the fully qualified class name; the first
        // match returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * A set FLAG_SYSTEM bit in the application flags marks the package as a system app.
     */
    boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false;
    }


    /**
     * Builds one AppItem per launchable package other than this app; a package that throws while
     * its label, icon or paths are read is logged and left out, and the remaining packages still
     * load.
     */
    private List<AppItem> getAllInstalledApkFiles(Context ctx) {
        HashMap<String, String> installedApkFilePaths = new HashMap<String, String>();
        List<AppItem> appItemList = new ArrayList<>();
        List<PackageInfo> packageInfoList = ctx.getPackageManager().getInstalledPackages(131072);
        if (isValid(packageInfoList)) {
            for (PackageInfo packageInfo : packageInfoList) {
                try {

                    if (packageInfo.packageName.equals("com.evdelia.applockmanager")) {
                        continue;
                    }

                    if (!isAppLauncheble(packageInfo)) {
                        continue;
                    }

                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    AppItem appItem = new AppItem();
                    appItem.applicationInfo = applicationInfo;
                    appItem.packageInfo = packageInfo;
                    // The type column shows the system label for FLAG_SYSTEM packages and the
                    // downloaded label for all others.
                    appItem.appType = isSystemPackage(packageInfo) ? getString(R.string.system_app_label) : getString(R.string.downloaded_app_label);
                    appItem.packageName = applicationInfo.packageName;
                    appItem.versionName = packageInfo.versionName;
                    appItem.versionCode = packageInfo.versionCode;

                    File apkFile = new File(applicationInfo.publicSourceDir);
                    appItem.filePath = apkFile.getAbsolutePath();
                    appItem.appName = applicationInfo.loadLabel(getPackageManager()).toString();
                    // getApplicationIcon throws NameNotFoundException if the package is gone by
                    // now; the catch below then drops only this item.
                    appItem.icon = getPackageManager().getApplicationIcon(applicationInfo.packageName);

                    if (apkFile.exists()) {
                        // since package name is unique value in android, key value is packageName
                        installedApkFilePaths.put(appItem.packageName, apkFile.getAbsolutePath());
                        Log.d("test", appItem.packageName + " = " + apkFile.getName());
                    }

                    appItemList.add(appItem);
                } catch (Exception error) {
                    error.printStackTrace();
                }

            }
        }
        return appItemList;
    }

    /**
     * Shows an indeterminate dialog with an empty title that the user cannot cancel.
     */
    public void showProgressDialog(String message) {
        // A resume before the last load finished replaces its dialog, so that one goes first.
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(this, "", message, true, false);
    }

    public void dismissProgressDialog() {
        // Null-safe, and clearing the field makes a second call do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the app list off the main thread. setContext and setActivity must be called before
     * execute, since doInBackground reads context and onPostExecute passes activity to the
     * adapter. As an inner class it writes the outer activity's appItemList, mAdapter and
     * mRecyclerView.
     */
    public class GetAppInfoTask extends AsyncTask<String, Void, Boolean> {
        AppLockManagerActivity activity;
        Context context;

        @NonNull
        public AppLockManagerActivity.GetAppInfoTask setContext(@NonNull Context context) {
            this.context = context;
            return this;
        }

        public AppLockManagerActivity.GetAppInfoTask setActivity(AppLockManagerActivity activity) {
            this.activity = activity;
            return this;
        }


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                //Load the installed apps
                appItemList = getAllInstalledApkFiles(context);
                // The order comes from AppItem's own comparison.
                Collections.sort(appItemList);
            } catch (RuntimeException e) {
                Log.i("", "Error while storing token" + e.getLocalizedMessage());
                // A runtime failure ends the task with false; appItemList then holds either the
                // previous list or the new unsorted one, depending on whether loading or sorting
                // failed.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean responseSuccess) {
            // Runs on the main thread after doInBackground, so it can close the dialog and bind a
            // fresh adapter to the RecyclerView.
            dismissProgressDialog();
            mAdapter = new AppListAdapter(appItemList, activity);
            mRecyclerView.setAdapter(mAdapter);

        }
    }
}
