/*
 * Covers two settings screens. PhoneCallSettingsActivity's box stores the block-all-calls flag,
 * asking for READ_PHONE_STATE first when it is missing. SmsRemoteLockActivity's box starts
 * SmsRemoteLockSetupActivity for a result. That screen validates a phone number and passcode,
 * stores them, locks the messaging package and reports "success" or "fail", and the result decides
 * whether the remote lock box stays checked. Helpers open the setup screen, fill and submit it,
 * and hand its result back to the opener.
 */
package com.evdelia.applockmanager;

import static com.evdelia.applockmanager.TestSupport.app;
import static com.evdelia.applockmanager.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The call settings and the SMS remote-lock setup. */
@RunWith(RobolectricTestRunner.class)
public class CallAndRemoteLockTest {

    private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    /**
     * G and D are the granted and denied codes used to build the grant arrays passed to
     * onRequestPermissionsResult.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
    }

    @Test
    public void withThePhoneStatePermissionTheBoxStoresBlockAllCalls() {
        // Granted before the screen starts, so checking the box stores the flag at once and
        // unchecking clears it.
        shadowOf(app()).grantPermissions(READ_PHONE_STATE);
        Activity calls = Robolectric.buildActivity(PhoneCallSettingsActivity.class).setup().get();
        CheckBox box = calls.findViewById(R.id.blockCallsCheckBox);

        box.setChecked(true);
        assertTrue(prefs().getBlockAllCalls());
        box.setChecked(false);
        assertFalse(prefs().getBlockAllCalls());
    }

    @Test
    public void withoutThePermissionTheRequestsResultDecidesTheBox() {
        PhoneCallSettingsActivity calls = Robolectric.buildActivity(PhoneCallSettingsActivity.class).setup().get();
        CheckBox box = calls.findViewById(R.id.blockCallsCheckBox);
        // Without the permission, checking the box requests it and stores nothing until the result
        // arrives.
        box.setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(calls).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(READ_PHONE_STATE));
        assertFalse(prefs().getBlockAllCalls());

        // With the permission still not held, this result unchecks the box and leaves the flag
        // off.
        calls.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{G, G, D});
        assertFalse(box.isChecked());
        assertFalse(prefs().getBlockAllCalls());

        calls = Robolectric.buildActivity(PhoneCallSettingsActivity.class).setup().get();
        box = calls.findViewById(R.id.blockCallsCheckBox);
        box.setChecked(true);
        // A fresh screen repeats the check; this time READ_PHONE_STATE is granted on the
        // application before the result arrives, and the box stays checked with the flag stored.
        // The first screen's request is reused only for its permission names.
        shadowOf(app()).grantPermissions(READ_PHONE_STATE);
        calls.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{D, D, G});
        assertTrue(box.isChecked());
        assertTrue(prefs().getBlockAllCalls());
    }

    /** Checks the remote-lock box, which opens the setup screen for a result. */
    private static Activity[] checkRemoteLock() throws Exception {
        Activity remote = Robolectric.buildActivity(SmsRemoteLockActivity.class).setup().get();
        ((CheckBox) remote.findViewById(R.id.blockCallsCheckBox)).setChecked(true);
        Intent setupIntent = shadowOf(remote).getNextStartedActivityForResult().intent;
        // The remote lock screen's box shares the id blockCallsCheckBox with the call settings
        // screen; the pair returned puts the opener first and the setup screen second.
        return new Activity[]{remote, TestSupport.start(setupIntent)};
    }

    private static void finishSetup(Activity setup, String number, String passCode) {
        ((EditText) setup.findViewById(R.id.phone_number_edit_text)).setText(number);
        ((EditText) setup.findViewById(R.id.password_edit_text)).setText(passCode);
        setup.findViewById(R.id.done__button).performClick();
    }

    /**
     * Replays the setup screen's recorded result code and intent into the opener's
     * onActivityResult; the intent names the same component the opener started, which the shadow
     * matches against its pending request.
     */
    private static void returnResult(Activity remote, Activity setup) {
        Intent setupIntent = new Intent(remote, SmsRemoteLockSetupActivity.class);
        shadowOf(remote).receiveResult(setupIntent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
    }

    @Test
    public void aFinishedSetupLocksMessagesAndAllowsRemoteLockUntilTheBoxIsUnchecked() throws Exception {
        Activity[] screens = checkRemoteLock();
        Activity remote = screens[0];
        Activity setup = screens[1];
        assertTrue(setup instanceof SmsRemoteLockSetupActivity);

        // Item 1 in the lock type dialog picks a specific number: the type is stored as "Selected"
        // and the title reads "Mobile Number(Selected)"; idling the main looper runs the work the
        // click posts.
        setup.findViewById(R.id.lock_type).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Selected", prefs().getRemoteLockPhoneNumberType());
        assertEquals("Mobile Number(Selected)", ((TextView) setup.findViewById(R.id.choose_locktype_title)).getText().toString());

        finishSetup(setup, "555-123-4567", "passcode1");
        assertEquals("555-123-4567", prefs().getPhoneNumber());
        assertEquals("passcode1", prefs().getPassCode());
        // A valid number and an eight-character passcode are stored, the messaging package
        // "com.android.mms" is locked through the provider, and the result carries "success".
        assertEquals("locked", TestSupport.lockStatus("com.android.mms"));
        assertTrue(prefs().getRemoteLockSetup());
        assertEquals("success", shadowOf(setup).getResultIntent().getStringExtra("result"));

        // Once the success result reaches the opener, its box is checked and remote lock is
        // allowed.
        returnResult(remote, setup);
        CheckBox box = remote.findViewById(R.id.blockCallsCheckBox);
        assertTrue(box.isChecked());
        assertTrue(prefs().getAllowRemoteLock());

        // Unchecking reverses all of it: both flags go off and the messaging package is unlocked
        // again.
        box.setChecked(false);
        assertFalse(prefs().getAllowRemoteLock());
        assertFalse(prefs().getRemoteLockSetup());
        assertEquals("unlocked", TestSupport.lockStatus("com.android.mms"));
    }

    @Test
    public void aShortNumberOrPasscodeShowsItsErrorAndStoresNothing() throws Exception {
        Activity setup = checkRemoteLock()[1];
        TextView error = setup.findViewById(R.id.error_text);

        // "555-123" has too few digits, so the phone number error shows in error_text.
        finishSetup(setup, "555-123", "passcode1");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Please enter valid phone number, try again.", error.getText().toString());

        finishSetup(setup, "555-123-4567", "short");
        // endsWith is used since the passcode error may follow other text; "short" has five
        // characters, under the eight required.
        assertTrue(error.getText().toString().endsWith("Passcode minimum 8 characters..try again."));

        // Neither failed attempt stores anything or closes the screen.
        assertEquals("", prefs().getPhoneNumber());
        assertFalse(prefs().getRemoteLockSetup());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void withAnyNumberTheHiddenNumberFieldIsNotRequired() throws Exception {
        Activity setup = checkRemoteLock()[1];
        // Item 0 is any number: the number field turns INVISIBLE and an empty number then passes
        // validation.
        setup.findViewById(R.id.lock_type).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.phone_number_edit_text).getVisibility());

        finishSetup(setup, "", "passcode1");
        assertTrue(prefs().getRemoteLockSetup());
        assertEquals("locked", TestSupport.lockStatus("com.android.mms"));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aDeniedSmsPermissionOrACancelledSetupLeavesRemoteLockOff() throws Exception {
        Activity[] screens = checkRemoteLock();
        // The setup screen requests READ_SMS first among four permissions when it starts; denying
        // all four closes it with RESULT_CANCELED and "fail".
        SmsRemoteLockSetupActivity setup = (SmsRemoteLockSetupActivity) screens[1];
        ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
        assertEquals(SmsRemoteLockSetupActivity.ANDROID_PERMISSION_READ_SMS, request.requestedPermissions[0]);

        setup.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{D, D, D, D});
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertEquals("fail", shadowOf(setup).getResultIntent().getStringExtra("result"));

        // The failure result leaves the opener's box unchecked and both remote lock flags off.
        returnResult(screens[0], setup);
        assertFalse(((CheckBox) screens[0].findViewById(R.id.blockCallsCheckBox)).isChecked());
        assertFalse(prefs().getAllowRemoteLock());
        assertFalse(prefs().getRemoteLockSetup());
    }
}
