package com.evdelia.applockmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/**
 * Steps the tests share: a fresh SharedPrefUtils for each test's Application, the start from the
 * launcher intent, the screens that one screen starts, and typing on the PIN pad.
 */
final class TestSupport {
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** SharedPrefUtils keeps the first Application it saw; each test gets a new one. */
    static void resetPrefs() throws Exception {
        Field field = SharedPrefUtils.class.getDeclaredField("sharedPrefUtils");
        field.setAccessible(true);
        field.set(null, null);
    }

    static SharedPrefUtils prefs() {
        return SharedPrefUtils.getInstance(app());
    }

    /** Installs an app with a launcher activity, a label and, for a system app, the system flag. */
    static void installApp(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.publicSourceDir = "/data/app/" + packageName + ".apk";
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(info);
        packageManager.setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /** The package's lock status as the provider holds it, or null without a row. */
    static String lockStatus(String packageName) {
        try (Cursor cursor = app().getContentResolver().query(AppLockContentProvider.getContentUri(),
                AppLockContentProvider.ALL_COLUMNS, AppLockContentProvider.PACKAGE + "=?",
                new String[]{packageName}, null)) {
            return cursor.moveToFirst() ? cursor.getString(AppLockContentProvider.LOCK_STATUS_INDEX) : null;
        }
    }

    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the activity that the intent names, as the system would. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that the launcher intent hands on to. */
    static Activity startApp(Intent launch) throws Exception {
        return next(start(launch));
    }

    /** Starts the activity that the given one started last, or returns null when it started none. */
    static Activity next(Activity from) throws Exception {
        Intent started = shadowOf(from).getNextStartedActivity();
        return started == null ? null : start(started);
    }

    static void type(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    static void done(Activity screen) {
        screen.findViewById(R.id.button_done).performClick();
    }
}
