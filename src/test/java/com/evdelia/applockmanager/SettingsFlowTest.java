/*
 * Drives the settings screens on Robolectric by clicking their views, then checks what each click
 * leaves behind: stored preferences, the lock status row in the content provider, toasts, started
 * activities and view contents. Every test begins from fresh preferences, the PIN 1234 and an
 * installed system app under the package the settings screen locks. Intents a screen starts are
 * not launched by Robolectric, so the tests take them from the shadow and start the next screen
 * themselves.
 */
package com.evdelia.applockmanager;

import static com.evdelia.applockmanager.TestSupport.app;
import static com.evdelia.applockmanager.TestSupport.done;
import static com.evdelia.applockmanager.TestSupport.prefs;
import static com.evdelia.applockmanager.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdelia.applockmanager.color.DashBoardSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

/** Settings, Reset PIN, the lock-screen colour and the version history. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFlowTest {

    @Before
    public void setUp() throws Exception {
        // Must run before prefs(): it drops the singleton bound to an earlier test's Application,
        // so no stored state carries over.
        TestSupport.resetPrefs();
        // This PIN is the baseline that the mismatched reset test expects to survive.
        prefs().setPin("1234");
        TestSupport.installApp(SettingsActivity.COM_ANDROID_SETTINGS, "Settings", true);
    }

    @Test
    public void settingsBoxesStoreTheirStatesAndTheRowsOpenTheirScreens() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox manager = settings.findViewById(R.id.enable_disable_app_lock_manager_check_box);
        CheckBox settingsApp = settings.findViewById(R.id.lock_unlock_settings_app_check_box);
        assertTrue(manager.isChecked());
        assertFalse(settingsApp.isChecked());

        // Checking the box is expected to write a "locked" row for the Settings package through
        // the provider.
        settingsApp.setChecked(true);
        assertEquals("locked", TestSupport.lockStatus(SettingsActivity.COM_ANDROID_SETTINGS));
        // Turning the manager off is expected to also uncheck the Settings box and rewrite its row
        // as "unlocked".
        manager.setChecked(false);
        assertFalse(prefs().getAppLockManageEnableDisable());
        assertFalse(settingsApp.isChecked());
        assertEquals("unlocked", TestSupport.lockStatus(SettingsActivity.COM_ANDROID_SETTINGS));

        ShadowActivity shadow = shadowOf(settings);
        settings.findViewById(R.id.layout_reset_pin).performClick();
        // getNextStartedActivity consumes the intent, so each start can be checked only once.
        assertEquals(RestPinActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.back_settings).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void resetPinStoresANewPinTypedTwice() {
        Activity reset = Robolectric.buildActivity(RestPinActivity.class).setup().get();
        // Three digits fall below the minimum, so done shows the minimum-length toast instead of
        // moving on.
        type(reset, "123");
        done(reset);
        assertEquals(reset.getString(R.string.setup_pin_minimum_label), ShadowToast.getTextOfLatestToast());

        // The test expects the rejected 123 to stay on the pad: with 456789 it makes nine digits,
        // eight are masked, and the confirmation below is 12345678.
        type(reset, "456789");
        assertEquals("********", ((TextView) reset.findViewById(R.id.setup_label)).getText().toString());
        done(reset);
        type(reset, "12345678");
        done(reset);

        assertEquals("12345678", prefs().getPin());
        assertEquals("PIN Reset successful.", ShadowToast.getTextOfLatestToast());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void aResetWhoseEntriesDifferStartsOverAndKeepsTheOldPin() {
        Activity reset = Robolectric.buildActivity(RestPinActivity.class).setup().get();
        // The first entry 5678 is accepted, then the confirmation 8765 differs from it.
        type(reset, "5678");
        done(reset);
        type(reset, "8765");
        done(reset);

        // A mismatch shows the failed label, keeps the screen open and leaves the stored PIN
        // unchanged.
        assertEquals(reset.getString(R.string.reset_pin_confirm_failed_label),
                ((TextView) reset.findViewById(R.id.setup_label)).getText().toString());
        assertEquals("1234", prefs().getPin());
        assertFalse(reset.isFinishing());
    }

    @Test
    public void aPickedColourIsStoredAndPaintsBothLockScreens() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.select_color_layout).performClick();
        // The picker is started for a result, so its intent is reused below to route the result
        // back.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity picker = TestSupport.start(pick);
        assertTrue(picker instanceof DashBoardSettingsActivity);
        // Idling the main looper lets the list bind and lay out its rows before they are counted
        // and clicked.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = picker.findViewById(R.id.color_codes_list);
        // The picker is expected to offer 14 × 3 = 42 colour entries.
        assertEquals(14 * 3, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        // Handing the picker's result back to the settings screen is what makes it store the
        // colour.
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("#F44336", prefs().getLockScreenBgColor());

        // Both lock screens are expected to paint their scrolling layout with the stored colour.
        for (Class<? extends Activity> screen : new Class[]{LaunchMyLockActivity.class, LaunchLockActivity.class}) {
            Activity lock = Robolectric.buildActivity(screen).setup().get();
            ColorDrawable background = (ColorDrawable) lock.findViewById(R.id.scrolling_layout).getBackground();
            assertEquals(Color.parseColor("#F44336"), background.getColor());
        }
    }

    @Test
    public void versionHistoryShowsThePageShippedInTheAssets() throws Exception {
        Activity history = Robolectric.buildActivity(AppVersionHistoryActivity.class).setup().get();
        WebView webView = history.findViewById(R.id.webview);
        assertEquals("file:///android_asset/versionhistory.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = app().getAssets().open("versionhistory.html")) {
            // The "\\A" delimiter makes the scanner return the whole page as one token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("1.0"));
        }
    }
}
