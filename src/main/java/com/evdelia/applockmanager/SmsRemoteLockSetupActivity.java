/*
 * Collects a passcode, and a phone number when one is wanted, for SMS remote lock, then reports
 * the outcome to the caller through setResult. A dialog chooses the phone number type, "Any" or
 * "Selected", and saves it at once. "Selected" shows the number field, and the done button then
 * checks it along with an 8-character minimum for the passcode. On success the number and passcode
 * are stored, a "locked" row for the messaging package is inserted through AppLockContentProvider,
 * and the setup flag is set. The screen then finishes with RESULT_OK and "success". At creation it
 * also asks for the SMS permissions, and a refusal finishes the screen with RESULT_CANCELED and
 * "fail".
 */
package com.evdelia.applockmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SmsRemoteLockSetupActivity extends AppCompatActivity {
    /**
     * The caller reads this extra key. Its value is "success" or "fail".
     */
    public static final String RESULT = "result";
    public static final String ANDROID_PERMISSION_READ_SMS = "android.permission.READ_SMS";
    private static final String ANDROID_PERMISSION_SEND_SMS = "android.permission.SEND_SMS";
    private static final String ANDROID_PERMISSION_RECEIVE_SMS = "android.permission.RECEIVE_SMS";
    private static final String ANDROID_PERMISSION_RECEIVE_MMS = "android.permission.RECEIVE_MMS";
    private static final String ANDROID_PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";
    /**
     * These are requested together in checkReadSmsPermission, but only READ_SMS is tested before
     * asking.
     */
    public String[] permissions = {ANDROID_PERMISSION_READ_SMS, ANDROID_PERMISSION_SEND_SMS,
            ANDROID_PERMISSION_RECEIVE_SMS, ANDROID_PERMISSION_RECEIVE_MMS};
    private EditText passCodeEditText;
    private Button doneButton;
    private RelativeLayout phoneNumberTypeLayout;
    private String lastChar;
    private EditText phoneNumberEditText;
    private TextView errorText;

    /**
     * Returns true only for three digits, a separator, three digits, a separator and four digits.
     * For example, "123.456 7890" passes, while "1234567890" and null do not.
     */
    public static boolean validatePhoneNumber(String phoneNo) {
        // accepts numbers like 123-456-7890, separated by -, . or spaces
        if (phoneNo!=null&&phoneNo.matches("\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{4}")) return true;
        else return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_remote_lock_setup);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        mTitle.setText("Remote Lock Setup");
        final Activity activity = this;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageView imageView = (ImageView) findViewById(R.id.back_settings);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        phoneNumberTypeLayout = (RelativeLayout) findViewById(R.id.lock_type);
        final TextView phoneNumberTypeSelected = (TextView) findViewById(R.id.choose_locktype_title);
        // The stored type is shown in brackets, for example "Mobile Number(Any)".
        phoneNumberTypeSelected.setText("Mobile Number(" + SharedPrefUtils.getInstance(activity).getRemoteLockPhoneNumberType() + ")");
        final RelativeLayout mobileNumberSetup = (RelativeLayout) findViewById(R.id.mobile_number_setup);
        phoneNumberTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The handler below maps position 0 to "Any" and position 1 to "Selected".
                final CharSequence[] options = {"Any Phone Number", "Selected Phone Number"};
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Phone Number Type");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The number setup section becomes visible for either choice. Only the
                        // number field itself depends on the type.
                        mobileNumberSetup.setVisibility(View.VISIBLE);

                        if (which == 0) {
                            SharedPrefUtils.getInstance(activity).setRemoteLockPhoneNumberType("Any");
                            phoneNumberTypeSelected.setText("Mobile Number(Any)");
                            // INVISIBLE keeps the field's space in the layout. The done button
                            // reads this visibility to decide whether the number is checked.
                            phoneNumberEditText.setVisibility(View.INVISIBLE);
                        } else if (which == 1) {
                            phoneNumberTypeSelected.setText("Mobile Number(Selected)");
                            SharedPrefUtils.getInstance(activity).setRemoteLockPhoneNumberType("Selected");
                            phoneNumberEditText.setVisibility(View.VISIBLE);
                        }
                    }
                });
                builder.show();
            }
        });


        // Assigns phoneNumberEditText, which both the dialog handler and the done button use, and
        // prefills it with the saved number.
        initPhoneNumberText();
        doneButton = (Button) findViewById(R.id.done__button);
        errorText = (TextView) findViewById(R.id.error_text);
        passCodeEditText = (EditText) findViewById(R.id.password_edit_text);
        // The field is prefilled with the stored passcode, so an existing one passes the length
        // check without being typed again.
        passCodeEditText.setText(SharedPrefUtils.getInstance(getApplicationContext()).getPassCode());

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPhoneNumberValid = true;
                boolean isPassCodeValid = true;
                // Only the length is checked, so any 10 characters pass, for example "123-456-78".
                // The check runs only while the number field is shown, so "Any" needs no number.
                // The text is reset before both checks, so that the passcode message below can be
                // appended after the phone message.
                errorText.setText("");
                if (phoneNumberEditText.getVisibility() == View.VISIBLE && (phoneNumberEditText.getText().toString().length() < 10 || phoneNumberEditText.getText().toString().isEmpty())) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(errorText.getText() + "Please enter valid phone number, try again.");
                    isPhoneNumberValid = false;

                }
                // This message is appended after any phone message. For example, a 9-digit number
                // and a 5-character passcode show both messages in one line.
                if (passCodeEditText.getText().length() < 8) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(errorText.getText() + "Passcode minimum 8 characters..try again.");
                    isPassCodeValid = false;
                }

                if (isPassCodeValid && isPhoneNumberValid) {
                    // Whatever text the number field holds is saved, even under "Any" when the
                    // field is hidden.
                    SharedPrefUtils.getInstance(getApplicationContext()).setPhoneNumber(phoneNumberEditText.getText().toString());
                    SharedPrefUtils.getInstance(getApplicationContext()).setPassCode(passCodeEditText.getText().toString());
                    ContentValues newValues = new ContentValues();
                    newValues.put("packagename", "com.android.mms");
                    newValues.put("appname", "Messages");
                    newValues.put("lockstatus", "locked");
                    // Marks the messaging package locked. The remote lock screen inserts the
                    // "unlocked" counterpart when the option is turned off.
                    getApplicationContext().getContentResolver().insert(AppLockContentProvider.getContentUri(), newValues);
                    Intent result = new Intent();
                    result.putExtra(RESULT, "success");
                    setResult(Activity.RESULT_OK, result);
                    // Recording the setup lets the caller enable remote lock later without showing
                    // this screen again.
                    SharedPrefUtils.getInstance(getApplicationContext()).setRemoteLockSetup(true);
                    finish();
                }
            }
        });

        checkReadSmsPermission();
    }

    private void initPhoneNumberText() {
        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_edit_text);
        phoneNumberEditText.setText(SharedPrefUtils.getInstance(getApplicationContext()).getPhoneNumber());
    }


    private void checkReadSmsPermission() {
        // Only READ_SMS is checked. If it is already granted, no request is made for the other
        // three permissions.
        if (ContextCompat.checkSelfPermission(this, ANDROID_PERMISSION_READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    ANDROID_PERMISSION_READ_SMS)) {

                // Both branches make the same request with code 1, which
                // onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, permissions, 1);


            } else {

                ActivityCompat.requestPermissions(this, permissions, 1);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // granted: nothing else to do
                } else {

                    // Only the first entry, READ_SMS, is inspected. A denial or a cancelled
                    // request ends setup with RESULT_CANCELED, which makes the caller uncheck its
                    // box and clear its flags.
                    Intent result = new Intent();
                    result.putExtra(RESULT, "fail");
                    setResult(Activity.RESULT_CANCELED, result);
                    finish();
                }

                return;
            }
        }
    }
}
