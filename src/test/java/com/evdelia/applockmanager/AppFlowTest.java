/*
 * Drives the app from its launcher intent through Robolectric. A first start with no stored PIN
 * reaches PIN setup, which needs at least four digits and the same PIN twice before storing it and
 * opening the home page. A start with a PIN stored reaches the app's own lock screen, and each
 * home row is checked against the screen it opens. Preferences are reset before every test so no
 * PIN carries over.
 */
package com.evdelia.applockmanager;

import static com.evdelia.applockmanager.TestSupport.done;
import static com.evdelia.applockmanager.TestSupport.prefs;
import static com.evdelia.applockmanager.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** First start, later starts and the home page, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
    }

    /**
     * setup_label serves as both the prompt and the masked entry, so it shows either a prompt
     * string or one star per typed digit.
     */
    private static String label(Activity screen) {
        return ((TextView) screen.findViewById(R.id.setup_label)).getText().toString();
    }

    @Test
    public void firstStartSetsThePinTypedTwiceThenOpensTheHomePage() throws Exception {
        Activity setup = TestSupport.startApp(TestSupport.launcherIntent());
        assertTrue(setup instanceof SetupPinActivity);

        // Three digits are below the minimum, so done shows the toast and keeps them; typing "4"
        // next makes "1234", which is accepted.
        type(setup, "123");
        done(setup);
        assertEquals(setup.getString(R.string.setup_pin_minimum_label), ShadowToast.getTextOfLatestToast());

        type(setup, "4");
        done(setup);
        assertEquals(setup.getString(R.string.setup_pin_label_confirm), label(setup));
        type(setup, "1234");
        done(setup);

        assertEquals("1234", prefs().getPin());
        assertTrue(TestSupport.next(setup) instanceof HomePageActivity);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aMismatchedConfirmationStartsTheSetupOver() throws Exception {
        Activity setup = TestSupport.startApp(TestSupport.launcherIntent());
        type(setup, "1234");
        done(setup);
        type(setup, "4321");
        done(setup);

        // A confirmation of "4321" against "1234" returns to the first prompt without storing the
        // PIN or starting any screen.
        assertEquals(setup.getString(R.string.setup_pin_label), label(setup));
        assertEquals("", prefs().getPin());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void laterStartsShowTheOwnLockScreenWhereOnlyTheRightPinOpensTheHomePage() throws Exception {
        prefs().setPin("1234");
        Activity lock = TestSupport.startApp(TestSupport.launcherIntent());
        assertTrue(lock instanceof LaunchMyLockActivity);

        type(lock, "9999");
        done(lock);
        // A wrong PIN clears the entry, bringing back the unlock prompt, and starts nothing.
        assertEquals(lock.getString(R.string.unlock_pin_label), label(lock));
        assertNull(shadowOf(lock).getNextStartedActivity());

        // Clear removes one digit: "12345" becomes "1234", shown as four stars, which then matches
        // the stored PIN.
        type(lock, "12345");
        lock.findViewById(R.id.button_clear).performClick();
        assertEquals("****", label(lock));
        done(lock);
        assertTrue(TestSupport.next(lock) instanceof HomePageActivity);
    }

    @Test
    public void eachHomePageRowOpensItsScreen() throws Exception {
        Activity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        int[] rows = {R.id.home_app_lock, R.id.home_settings, R.id.home_call_settings,
                R.id.home_remote_lock, R.id.home_version_history};
        Class<?>[] screens = {AppLockManagerActivity.class, SettingsActivity.class,
                PhoneCallSettingsActivity.class, SmsRemoteLockActivity.class, AppVersionHistoryActivity.class};
        // rows and screens pair up by index, so both arrays must keep the same order as each
        // other.
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            assertEquals(screens[i], TestSupport.next(home).getClass());
        }
    }
}
