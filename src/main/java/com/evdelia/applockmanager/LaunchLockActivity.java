/*
 * Acts as the lock screen for one app, whose package name arrives in the "packagename" extra. It
 * paints the stored lock colour, shows that app's icon, then asks for a fingerprint or the PIN
 * depending on the stored lock type. A success through either path marks the package "unlocked",
 * records it as the current package in SharedPrefUtils and closes the task's activities with
 * finishAffinity. The fingerprint path must run generateKey before cipherInit, and the resulting
 * CryptoObject goes to FingerprintHandler. Several failures fall back to initPinScreen, either
 * directly or through a dialog's "Use Pin" button, and that keypad works on the shared
 * pinEnteredBuilder buffer.
 */
package com.evdelia.applockmanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class LaunchLockActivity extends AppCompatActivity {

    /**
     * Alias of the keystore entry that generateKey creates and cipherInit reads back; both must
     * use the same name.
     */
    private static final String KEY_NAME = "androidapplockfingerprint";
    private Cipher cipher;
    private KeyStore keyStore;
    private String packageName;
    private SharedPreferences sharedPrefs;
    private static final String PREFERENCES_NAME = "applock";
    /**
     * Digits typed so far: the digit buttons append to it, the clear button removes the last one,
     * and onResume and a wrong PIN replace it with an empty buffer.
     */
    private StringBuilder pinEnteredBuilder = new StringBuilder();
    /**
     * Counts wrong PIN submissions since this activity was created; nothing resets it, so it only
     * grows.
     */
    private int wrongPinCounter = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        //get package name, if not exists set default as ".."
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("packagename")) {
            // Without the extra the name falls back to "..", which names no installed package, so
            // the icon lookup below fails and is skipped.
            packageName = getIntent().getExtras().getString("packagename");
        } else {
            packageName = "..";
        }

        //set background with user selected color.
        try{
            // Both the toolbar and the scrolling area take the stored lock-screen colour;
            // Color.parseColor throws on a string it cannot parse, and the empty catch then leaves
            // the layout's own colours.
            final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
            if (collapsingToolbarLayout != null) {
                String bgColor = SharedPrefUtils.getInstance(getApplicationContext()).getLockScreenBgColor();
                collapsingToolbarLayout.setBackgroundColor(Color.parseColor(bgColor));
            }

            RelativeLayout scrolling_layout = (RelativeLayout) findViewById(R.id.scrolling_layout);
            if (scrolling_layout != null) {
                String bgColor = SharedPrefUtils.getInstance(getApplicationContext()).getLockScreenBgColor();
                scrolling_layout.setBackgroundColor(Color.parseColor(bgColor));
            }
        }catch(Exception ex){
        }


        //Load the image/icon of the app which is locked, from package manager
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            // A NameNotFoundException, as with the ".." default, leaves the image view as the
            // layout defines it.
            Drawable icon = pm.getApplicationIcon(packageName);
            ImageView packageIconImage = (ImageView) findViewById(R.id.imageViewTargetAppIcon);
            packageIconImage.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
        }

        //Ask user for Fingerprint, if lock type set as Fingerprint lock
        if (SharedPrefUtils.getInstance(getApplicationContext()).getLockType().equalsIgnoreCase("fingerprint")) {
            // The stored lock type is compared ignoring case; only "fingerprint" hides the keypad
            // and tries fingerprint auth, and any other value goes straight to the PIN screen.
            final GridLayout pinLayout = (GridLayout) findViewById(R.id.gridlayout_pin);
            pinLayout.setVisibility(View.GONE);
            fingerprintUnlock();
        } else {
            initPinScreen();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void generateKey() {
        // The keystore key parameters need API 23, so older versions do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (Exception e) {
                failedFingerprint();
            }

            KeyGenerator keyGenerator;
            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                failedFingerprint();
                return;
            }


            try {
                // The Android keystore must be loaded, with no input stream, before a key can be
                // generated into it.
                keyStore.load(null);
                // Creates an AES key for CBC with PKCS7 padding, usable to encrypt and decrypt,
                // which the keystore releases for use only after the user authenticates;
                // generating again under the same alias replaces the earlier key.
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();

            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                    | CertificateException | IOException exc) {
                failedFingerprint();
            }

        }
    }

    //Shows some error dialog when any issue happen to initial fingerprint unlock.
    private void failedFingerprint() {
        // The dialog's only button, "Use Pin", swaps the fingerprint view for the keypad.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Fingerprint Error");
        builder.setMessage(" Sorry, Failed to init fingerprint unlock. Please use PIN feature.");
        builder.setIcon(R.drawable.error_dialog_icon);

        builder.setNegativeButton("Use Pin", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                initPinScreen();

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean cipherInit() {
        // Builds an AES/CBC/PKCS7 cipher and puts it in encrypt mode with the key stored under
        // KEY_NAME, so generateKey must have run first. It returns true only when init succeeds,
        // and each caught failure shows the fingerprint error dialog and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException |
                    NoSuchPaddingException e) {
                failedFingerprint();
            }

            try {
                keyStore.load(null);
                // Android keystore entries carry no password, so null is passed.
                SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                        null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException exc) {
                failedFingerprint();
            } catch (NoSuchAlgorithmException e) {
                failedFingerprint();
            } catch (InvalidKeyException e) {
                failedFingerprint();
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Set default pin text builder
        pinEnteredBuilder = new StringBuilder();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void fingerprintUnlock() {

        // Below API 23 FingerprintManager is unavailable, so the PIN screen is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final FingerprintManager fingerprintManager = (FingerprintManager) this
                    .getSystemService(Context.FINGERPRINT_SERVICE);
            KeyguardManager keyguardManager = (KeyguardManager) this
                    .getSystemService(KEYGUARD_SERVICE);
            final TextView textView = (TextView) findViewById(R.id.fingerprint_label);

            //Check if system has fingerprint hardware
            if (!fingerprintManager.isHardwareDetected()) {
                // With no sensor the label says so and the keypad takes over.
                textView.setText("Your Device does not have a Fingerprint Sensor");
                initPinScreen();
            } else {
                //Check if system has fingerprints
                if (fingerprintManager.hasEnrolledFingerprints()) {

                    // A missing USE_FINGERPRINT permission only updates the label; this path
                    // starts no fallback to the keypad.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                        textView
                                .setText("Fingerprint authentication permission not enabled");

                    } else {
                        if (!fingerprintManager.hasEnrolledFingerprints()) {
                            // This happens when no fingerprints are registered.
                            textView
                                    .setText("Register at least one fingerprint in Settings");

                        } else {
                            // Fingerprint auth also needs a secure device lock screen; without one
                            // only the label changes.
                            if (!keyguardManager.isKeyguardSecure()) {
                                // Show a message that the user hasn't set up a lock screen.
                                textView
                                        .setText("Lock screen security not enabled in Settings");

                            } else {
                                // Shows the fingerprint area and hides the keypad before the key
                                // and cipher are set up.
                                RelativeLayout fingerprintLayout = (RelativeLayout) findViewById(R.id.layout_fingerprint);
                                fingerprintLayout.setVisibility(View.VISIBLE);
                                final GridLayout pinLayout = (GridLayout) findViewById(R.id.gridlayout_pin);
                                pinLayout.setVisibility(View.GONE);
                                // Must come before cipherInit, which reads back the key this
                                // creates.
                                generateKey();

                                if (cipherInit()) {
                                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(
                                            cipher);
                                    // Captured for the callback below, where this would refer to
                                    // the anonymous callback.
                                    LaunchLockActivity activity = this;

                                    // On success the package is marked "unlocked" and stored as
                                    // the current one, then finishAffinity finishes this activity
                                    // and those below it in the task that share its affinity.
                                    // onError takes no action, so the lock screen stays up.
                                    FingerprintHandler helper = new FingerprintHandler(this, new FingerprintHandler.FingerprintAuthCallback() {
                                        @Override
                                        public void onSuccess() {
                                            getSharedPrefUtils().setPackageLockStatus(packageName, "unlocked");
                                            getSharedPrefUtils().setCurrentPackageName(packageName);
                                            activity.finishAffinity();
                                        }

                                        @Override
                                        public void onError(String messsage) {
                                        }
                                    });

                                    // Starts listening on the sensor with the cipher wrapped in
                                    // the CryptoObject, so a matching finger also authorises use
                                    // of the keystore key.
                                    helper.startAuth(fingerprintManager, cryptoObject);
                                }
                            }
                        }
                    }


                } else {
                    // Reached when a sensor exists but no fingerprint is enrolled; the user can
                    // open Settings or switch to the PIN.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Fingerprint Error");
                    builder.setMessage(" Sorry, no fingerprint is enrolled. Go to 'Settings -> Security -> Fingerprint' and please register at least one fingerprint .");
                    builder.setIcon(R.drawable.error_dialog_icon);
                    builder.setPositiveButton("Launch settings",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(
                                            new Intent(
                                                    Settings.ACTION_SETTINGS),
                                            0);
                                }
                            });
                    builder.setNegativeButton("Use Pin", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            initPinScreen();

                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            }

        } else {
            initPinScreen();
        }

    }


    private void takePictureAndEmail() {
    }

    private SharedPrefUtils getSharedPrefUtils() {
        return SharedPrefUtils.getInstance(getApplicationContext());
    }

    /**
     * Returns one asterisk per digit, e.g. 3 gives "***", so the label shows how many digits were
     * typed but not which ones.
     */
    private String getMaskedString(int len) {
        StringBuilder s = new StringBuilder();
        for (int x = 0; x < len; x++)
            s.append("*");
        return s.toString();
    }

    /**
     * Swaps the fingerprint view for the keypad, resets the label to the unlock prompt and wires
     * the ten digit buttons plus clear and done. It runs from onCreate and from every fingerprint
     * fallback, and each call replaces the earlier click listeners.
     */
    private void initPinScreen() {
        RelativeLayout fingerprintLayout = (RelativeLayout) findViewById(R.id.layout_fingerprint);
        fingerprintLayout.setVisibility(View.GONE);
        final GridLayout pinLayout = (GridLayout) findViewById(R.id.gridlayout_pin);
        pinLayout.setVisibility(View.VISIBLE);
        final TextView pinText = (TextView) findViewById(R.id.setup_label);
        pinText.setText(getResources().getString(R.string.unlock_pin_label));
        final Button button1 = (Button) findViewById(R.id.button1);
        initButton(button1);
        final Button button2 = (Button) findViewById(R.id.button2);
        initButton(button2);
        final Button button3 = (Button) findViewById(R.id.button3);
        initButton(button3);
        final Button button4 = (Button) findViewById(R.id.button4);
        initButton(button4);
        final Button button5 = (Button) findViewById(R.id.button5);
        initButton(button5);
        final Button button6 = (Button) findViewById(R.id.button6);
        initButton(button6);
        final Button button7 = (Button) findViewById(R.id.button7);
        initButton(button7);
        final Button button8 = (Button) findViewById(R.id.button8);
        initButton(button8);
        final Button button9 = (Button) findViewById(R.id.button9);
        initButton(button9);
        final Button button0 = (Button) findViewById(R.id.button0);
        initButton(button0);
        final ImageView buttonClear = (ImageView) findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing an empty buffer does nothing. Otherwise the last digit is removed: "12"
                // becomes "1" with the label "*", and "1" becomes empty and brings the prompt
                // back.
                if (!(pinEnteredBuilder.toString().length() == 0)) {
                    String allPinText = pinEnteredBuilder.toString();
                    pinEnteredBuilder.deleteCharAt(allPinText.length() - 1);
                    if (!(pinEnteredBuilder.toString().length() == 0)) {
                        pinText.setText(getMaskedString(pinEnteredBuilder.toString().length()));
                    } else {
                        pinText.setText(getResources().getString(R.string.unlock_pin_label));
                    }

                }
            }

        });
        final ImageView buttonDone = (ImageView) findViewById(R.id.button_done);

        final LaunchLockActivity activity = this;

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting with nothing typed just restores the prompt and counts no attempt.
                if (pinEnteredBuilder.toString().length() == 0) {
                    pinText.setText(getResources().getString(R.string.unlock_pin_label));
                } else {
                    String pinStr = SharedPrefUtils.getInstance(getApplicationContext()).getPin();
                    // The stored PIN must be non-empty, so an unset PIN never unlocks; otherwise
                    // the typed digits must equal it exactly.
                    if (pinStr.length() > 0 && pinEnteredBuilder.toString().equals(pinStr)) {
                        getSharedPrefUtils().setPackageLockStatus(packageName, "unlocked");
                        getSharedPrefUtils().setCurrentPackageName(packageName);
                        // The typed digits are wiped before the activities close.
                        pinEnteredBuilder.delete(0, pinEnteredBuilder.toString().length());
                        activity.finishAffinity();
                    } else {
                        // A wrong PIN resets both the label and the buffer, so the next try starts
                        // fresh.
                        pinText.setText(getResources().getString(R.string.unlock_pin_label));
                        pinEnteredBuilder = new StringBuilder();
                        ++wrongPinCounter;

                        // after more than three wrong attempts
                        if (wrongPinCounter > 3) {
                            // From the fourth wrong submission on, each further wrong one calls
                            // this hook.
                            takePictureAndEmail();
                        }

                    }
                }

            }

        });

    }

    /**
     * Each digit button appends its own label text to the shared buffer and adds one asterisk to
     * the label.
     */
    private void initButton(final Button button) {
        final TextView pinText = (TextView) findViewById(R.id.setup_label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A label containing "unlock", as the prompt is taken to, is emptied first so the
                // asterisks replace the prompt instead of following it.
                if (pinText.getText().toString().contains("unlock")) {
                    pinText.setText("");
                }
                pinEnteredBuilder.append(button.getText());
                pinText.setText(pinText.getText().toString() + "*");
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the action bar gets no items.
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
}
