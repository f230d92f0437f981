/*
 * Exercises the automatic screen lock. The settings box stores the feature flag and asks for
 * device admin rights for MyDeviceAdminReceiver. A connected AccessService, fed a light reading
 * and then a proximity reading, locks the keyguard for dark and covered readings with the flag on
 * and the admin active. It stays unlocked with the flag off or with a light reading of 40. Each
 * test registers fresh light and proximity sensors with the shadowed SensorManager.
 */
package com.evdelia.applockmanager;

import static com.evdelia.applockmanager.TestSupport.app;
import static com.evdelia.applockmanager.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The auto screen lock box, the light and proximity readings and the device admin. */
@RunWith(RobolectricTestRunner.class)
public class AutoScreenLockTest {

    /**
     * Sensors are built through the shadow, since Sensor has no public constructor.
     */
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private ShadowSensorManager sensors;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
        // Adding the sensors lets lookups by type return them; sendSensorEventToListeners then
        // reaches whatever listeners were registered for the event's sensor.
        sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(light);
        sensors.addSensor(proximity);
    }

    /**
     * The component that the settings request names and that the lock tests mark as an active
     * admin; both uses must match for the comparison on the request's extra.
     */
    private static ComponentName admin() {
        return new ComponentName(app(), MyDeviceAdminReceiver.class);
    }

    @Test
    public void theSettingsBoxStoresTheFlagAndAsksForTheDeviceAdmin() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox box = settings.findViewById(R.id.lock_screen_auto_check_box);

        box.setChecked(true);
        assertTrue(prefs().isAutoScreenLockFeatureEnabled());
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin(), ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        ((CheckBox) settings.findViewById(R.id.enable_disable_app_lock_manager_check_box)).setChecked(false);
        // After the app lock manager box is unchecked, the auto lock box is unchecked too and its
        // flag cleared.
        assertFalse(box.isChecked());
        assertFalse(prefs().isAutoScreenLockFeatureEnabled());
    }

    /** Connects AccessService, then sends it a light and then a proximity reading. */
    private boolean locksAfter(float lightReading, float proximityReading) {
        // A new service instance is created and connected on each call, and the keyguard state
        // afterwards is the result.
        Robolectric.buildService(AccessService.class).create().get().onServiceConnected();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{lightReading}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[]{proximityReading}).build());
        return ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void aDarkAndCoveredPhoneLocksWithTheFlagOnAndTheAdminActive() {
        prefs().setAutoScreenLockFeatureEnabled(true);
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin());
        assertTrue(locksAfter(0, 0));
    }

    @Test
    public void withTheFlagOffOrWithLightTheScreenStaysUnlocked() {
        // The admin is active throughout, so only the flag and then the light reading change
        // between the two checks: a light reading of 40 keeps the screen unlocked even with
        // proximity 0.
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin());
        assertFalse(locksAfter(0, 0));
        prefs().setAutoScreenLockFeatureEnabled(true);
        assertFalse(locksAfter(40, 0));
    }
}
