/*
 * Covers the lock list screen, the AccessService that enforces locks, and AppLockContentProvider.
 * The list shows launchable apps sorted by label with their type and lock icon. A tap toggles the
 * stored lock when AccessService is running, or offers the accessibility settings when it is not.
 * The service, once connected, starts the launcher intent for a package whose provider row is
 * locked, skips it while its preference status is exactly "unlocked", and relocks it when another
 * package's window comes up. The provider keeps one row per package.
 */
package com.evdelia.applockmanager;

import static com.evdelia.applockmanager.TestSupport.app;
import static com.evdelia.applockmanager.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app list, AccessService's enforcement and the provider. */
@RunWith(RobolectricTestRunner.class)
public class LockEnforcementTest {

    private static final String MAPS = "com.example.maps";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
        prefs().setPin("1234");
        // Runs each AsyncTask's background step inline on the calling thread; results posted to
        // the main looper still need an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Inserts one row through the content resolver, using the package name as the app name too.
     */
    private static void store(String packageName, String lockStatus) {
        ContentValues values = new ContentValues();
        values.put(AppLockContentProvider.PACKAGE, packageName);
        values.put(AppLockContentProvider.APP_NAME, packageName);
        values.put(AppLockContentProvider.LOCK_STATUS, lockStatus);
        app().getContentResolver().insert(AppLockContentProvider.getContentUri(), values);
    }

    /**
     * Makes ActivityManager report AccessService as a running service; without it a tap offers the
     * accessibility settings instead.
     */
    private static void markServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), AccessService.class);
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(info));
    }

    private static RecyclerView openAppList() {
        Activity list = Robolectric.buildActivity(AppLockManagerActivity.class).setup().get();
        // Idling delivers the load's results posted to the main looper so the rows are laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewById(R.id.installed_app_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getCreatedFromResId gives the resource id the row's lock drawable was loaded from, telling
     * img_lock from img_lock_open.
     */
    private static int lockIcon(View row) {
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.app_lock)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void appListShowsLaunchableAppsByNameWithTheirLabelsAndLockState() {
        TestSupport.installApp(MAPS, "Maps", false);
        TestSupport.installApp("com.android.calendar", "Calendar", true);
        store(MAPS, "locked");

        RecyclerView list = openAppList();

        // Both apps are listed; "Calendar" comes before "Maps" though installed second, its system
        // flag shows "system", and with no provider row it shows the open lock; Maps has a locked
        // row and shows the closed lock.
        assertEquals(2, list.getAdapter().getItemCount());
        View calendar = list.getChildAt(0);
        View maps = list.getChildAt(1);
        assertEquals("Calendar", text(calendar, R.id.app_name));
        assertEquals("system", text(calendar, R.id.app_type));
        assertEquals(R.mipmap.img_lock_open, lockIcon(calendar));
        assertEquals("Maps", text(maps, R.id.app_name));
        assertEquals("downloaded", text(maps, R.id.app_type));
        assertEquals(R.mipmap.img_lock, lockIcon(maps));
    }

    @Test
    public void withTheServiceRunningATapLocksTheAppAndASecondTapUnlocksIt() {
        TestSupport.installApp(MAPS, "Maps", false);
        markServiceRunning();
        View row = openAppList().getChildAt(0);

        row.performClick();
        // Each tap writes the opposite status through the provider and swaps the icon; idling a
        // second lets any work the tap posted run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("locked", TestSupport.lockStatus(MAPS));
        assertEquals(R.mipmap.img_lock, lockIcon(row));

        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("unlocked", TestSupport.lockStatus(MAPS));
        assertEquals(R.mipmap.img_lock_open, lockIcon(row));
    }

    @Test
    public void withoutTheServiceATapOffersTheAccessibilitySettingsAndWritesNothing() {
        TestSupport.installApp(MAPS, "Maps", false);
        RecyclerView list = openAppList();

        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // null means the provider has no row for the package: the tap wrote nothing.
        assertNull(TestSupport.lockStatus(MAPS));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void resumingAgainBeforeTheAppsLoadLeavesNoLoadingDialogShowing() {
        List<Runnable> loads = new ArrayList<>();
        // Queued loads are held until run by hand, so the pause and resume happen before any load
        // has run; once all queued loads finish, no progress dialog may stay on screen.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<AppLockManagerActivity> list = Robolectric.buildActivity(AppLockManagerActivity.class).setup();
        list.pause().resume();

        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void theSwitchStoresLockManagementAndTheNewFeatureDialogShowsUntilConfirmed() {
        // With the service marked running, the new feature dialog appears when the screen starts.
        prefs().setAccessServiceRunning(true);
        Activity list = Robolectric.buildActivity(AppLockManagerActivity.class).setup().get();
        AlertDialog feature = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(feature.isShowing());

        ((Switch) list.findViewById(R.id.switchButton2)).setChecked(false);
        assertFalse(prefs().getAppLockManageEnableDisable());

        // Confirming stores that the dialog was shown, so a fresh screen after ShadowDialog.reset
        // shows no AlertDialog.
        feature.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getNewFeatureUpdateShown());
        ShadowDialog.reset();
        Robolectric.buildActivity(AppLockManagerActivity.class).setup();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /**
     * A window change event for packageName with a class name inside that package, the kind the
     * service receives when an app comes to the front.
     */
    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        return event;
    }

    /**
     * onServiceConnected is called by hand, as the system would after binding; the tests rely on
     * it setting the running flag and turning lock management on.
     */
    private static AccessService connectService() {
        AccessService service = Robolectric.buildService(AccessService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    @Test
    public void aLockedAppBringsUpTheLockScreenAndTheRightPinReturnsToIt() throws Exception {
        store(MAPS, "locked");
        prefs().setAppLockManageEnableDisable(false);
        AccessService service = connectService();
        assertTrue(prefs().getAccessServiceRunning());
        assertTrue(prefs().getAppLockManageEnableDisable());

        // A locked row makes the service start the launcher intent naming the package, which the
        // test then opens like the system would.
        service.onAccessibilityEvent(windowOf(MAPS));
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(MAPS, launch.getStringExtra("packagename"));
        Activity lock = TestSupport.startApp(launch);
        assertTrue(lock instanceof LaunchLockActivity);

        TestSupport.type(lock, "1234");
        TestSupport.done(lock);
        assertEquals("unlocked", prefs().getPackageLockStatus(MAPS));
        assertEquals(MAPS, prefs().getCurrentPackageName());
        assertTrue(lock.isFinishing());

        // After unlocking, the same package raises nothing; a window of another package relocks
        // Maps, so its next window brings the lock screen back.
        service.onAccessibilityEvent(windowOf(MAPS));
        assertNull(shadowOf(app()).getNextStartedActivity());

        service.onAccessibilityEvent(windowOf("com.example.mail"));
        assertEquals("locked", prefs().getPackageLockStatus(MAPS));
        service.onAccessibilityEvent(windowOf(MAPS));
        assertEquals(MAPS, shadowOf(app()).getNextStartedActivity().getStringExtra("packagename"));
    }

    @Test
    public void onlyAnExactUnlockedStatusSkipsTheLockScreen() {
        store(MAPS, "locked");
        AccessService service = connectService();

        // The status check is case-sensitive: "Unlocked" still raises the lock screen, and only
        // "unlocked" skips it.
        prefs().setPackageLockStatus(MAPS, "Unlocked");
        service.onAccessibilityEvent(windowOf(MAPS));
        assertEquals(MAPS, shadowOf(app()).getNextStartedActivity().getStringExtra("packagename"));

        prefs().setPackageLockStatus(MAPS, "unlocked");
        service.onAccessibilityEvent(windowOf(MAPS));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withLockManagementOffNothingIsEnforcedAndAnInterruptClearsTheRunningFlags() {
        store(MAPS, "locked");
        AccessService service = connectService();
        // Turned off after connecting, since connecting turns management on.
        prefs().setAppLockManageEnableDisable(false);

        service.onAccessibilityEvent(windowOf(MAPS));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // onInterrupt clears both the stored running flag and the static isServiceRunning field.
        service.onInterrupt();
        assertFalse(prefs().getAccessServiceRunning());
        assertFalse(AccessService.isServiceRunning);
    }

    @Test
    public void theProviderKeepsOneRowPerPackageAndDeletesBySelection() {
        ContentResolver resolver = app().getContentResolver();
        // Inserting twice for one package leaves one row holding the later status, so two packages
        // give two rows.
        store(MAPS, "locked");
        store(MAPS, "unlocked");
        store("com.example.mail", "locked");

        try (Cursor cursor = resolver.query(AppLockContentProvider.getContentUri(),
                AppLockContentProvider.ALL_COLUMNS, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
        assertEquals("unlocked", TestSupport.lockStatus(MAPS));

        // Deletes by a PACKAGE selection with its argument, removing only that package's row.
        resolver.delete(AppLockContentProvider.getContentUri(), AppLockContentProvider.PACKAGE + "=?",
                new String[]{MAPS});
        assertNull(TestSupport.lockStatus(MAPS));
        assertEquals("locked", TestSupport.lockStatus("com.example.mail"));
    }
}
