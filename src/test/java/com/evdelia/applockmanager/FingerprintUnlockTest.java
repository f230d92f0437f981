/*
 * Checks fingerprint unlocking end to end. The launcher intent with lock="true" reaches
 * LaunchLockActivity for a package, which with the lock type "Fingerprint" shows the fingerprint
 * layout and lets a recognised finger unlock that package. Missing hardware or no enrolled finger
 * fall back to the PIN pad, and settings accept the fingerprint lock type only with an enrolled
 * finger. setUp shapes a capable device through Robolectric shadows and registers an in-memory
 * provider named "AndroidKeyStore", whose Generator and Store share one static key map so a key
 * generated under an alias can be loaded back from the key store.
 */
package com.evdelia.applockmanager;

import static com.evdelia.applockmanager.TestSupport.app;
import static com.evdelia.applockmanager.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Fingerprint unlock through LaunchLockActivity and FingerprintHandler, and its fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintUnlockTest {

    private static final String MAPS = "com.example.maps";
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
        // A stored PIN and the "Fingerprint" lock type put the lock screen in fingerprint mode;
        // the lines after make the device pass each capability check: permission, sensor, one
        // enrolled finger and a secure keyguard.
        prefs().setPin("1234");
        prefs().setLockType("Fingerprint");
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprints = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // Security.addProvider appends the provider after the built-in ones and ignores a second
        // one with the same name, so tearDown removes it by name before the next test adds a new
        // one.
        Security.addProvider(new DeviceKeyStore());
    }

    @After
    public void tearDown() {
        Security.removeProvider("AndroidKeyStore");
    }

    /** The lock screen for MAPS, reached as AccessService reaches it: the launcher with lock="true". */
    private static Activity lockScreen() throws Exception {
        // MainActivity's lock branch forwards packagename to LaunchLockActivity, as its onCreate
        // shows.
        Intent launch = TestSupport.launcherIntent();
        launch.putExtra("packagename", MAPS);
        launch.putExtra("lock", "true");
        return TestSupport.startApp(launch);
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aRecognisedFingerUnlocksTheAppAndAFailedOneLeavesItLocked() throws Exception {
        Activity lock = lockScreen();
        assertTrue(shown(lock, R.id.layout_fingerprint));
        assertFalse(shown(lock, R.id.gridlayout_pin));

        // authenticationFails reaches onAuthenticationFailed, so the handler reports an error; the
        // package's stored status is unchanged and the screen stays open.
        fingerprints.authenticationFails();
        assertEquals("", prefs().getPackageLockStatus(MAPS));
        assertFalse(lock.isFinishing());

        // Success marks the package "unlocked", records it as the current package and finishes the
        // lock screen.
        fingerprints.authenticationSucceeds();
        assertEquals("unlocked", prefs().getPackageLockStatus(MAPS));
        assertEquals(MAPS, prefs().getCurrentPackageName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void withoutHardwareTheLabelSaysSoAndThePinPadShows() throws Exception {
        // With no sensor the label explains why and the PIN pad is shown instead.
        fingerprints.setIsHardwareDetected(false);
        Activity lock = lockScreen();

        assertEquals("Your Device does not have a Fingerprint Sensor",
                ((TextView) lock.findViewById(R.id.fingerprint_label)).getText().toString());
        assertTrue(shown(lock, R.id.gridlayout_pin));
    }

    @Test
    public void withNoEnrolledFingerTheDialogOffersTheSettingsOrThePin() throws Exception {
        // With no enrolled finger a dialog offers the system settings; its negative button falls
        // back to the PIN pad.
        fingerprints.setDefaultFingerprints(0);
        Activity lock = lockScreen();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Launch settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(lock, R.id.gridlayout_pin));
    }

    @Test
    public void settingsStoresFingerprintOnlyWhereTheDeviceSupportsIt() {
        // Option 1 stores "Fingerprint" and option 0 "PIN" while a finger is enrolled; with none,
        // option 1 keeps "PIN" and shows a dialog whose message begins "Sorry !!".
        choose(1);
        assertEquals("Fingerprint", prefs().getLockType());
        choose(0);
        assertEquals("PIN", prefs().getLockType());

        fingerprints.setDefaultFingerprints(0);
        choose(1);
        assertEquals("PIN", prefs().getLockType());
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(warning.getText().toString().startsWith("Sorry !!"));
    }

    /**
     * Each call builds a new SettingsActivity, opens its lock type list and clicks the given item;
     * idling runs the posted click handling before the caller reads the stored type.
     */
    private static void choose(int option) {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.lock_type).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Test stand-in for the device's "AndroidKeyStore", which the host lacks: keeps its AES keys in memory. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Static because the JCA creates Generator and Store instances separately by reflection;
         * this map is the only state they share, keyed by alias.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        /**
         * Each put maps a service type and algorithm to the implementing class name, so
         * KeyStore.getInstance("AndroidKeyStore") and KeyGenerator.getInstance("AES",
         * "AndroidKeyStore") resolve here; those classes must be public with no-argument
         * constructors.
         */
        DeviceKeyStore() {
            super("AndroidKeyStore", 1.0, "test stand-in for the device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            /**
             * Only the alias is kept from a KeyGenParameterSpec; any other spec type fails the
             * cast with ClassCastException. The other two engineInit overloads leave alias
             * unchanged.
             */
            @Override
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(int keySize, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                // 16 random bytes form a 128-bit AES key, saved under the alias before being
                // returned so the Store can hand back the same key later.
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        /**
         * Serves the key store view of KEYS: engineLoad ignores its stream, so load(null)
         * succeeds, and entries are secret keys with no certificates, so the certificate lookups
         * return null or false.
         */
        public static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                return KEYS.get(alias);
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(KEYS.keySet());
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public void engineDeleteEntry(String alias) {
                KEYS.remove(alias);
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                KEYS.put(alias, key);
            }

            /**
             * Raw byte keys, certificate entries and saving to a stream are not supported and
             * throw UnsupportedOperationException.
             */
            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
