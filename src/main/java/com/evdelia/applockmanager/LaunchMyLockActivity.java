/*
 * Shows a numeric PIN pad over a lock-screen colour read from SharedPrefUtils, and unlocks the
 * package named by the "packagename" intent extra when the entered digits equal the stored PIN.
 * Each digit button appends to pinEnteredBuilder while the label shows one star per digit. The
 * clear key drops the last digit, and the done key compares the buffer with
 * SharedPrefUtils.getPin(). A match marks the package "unlocked", records it as the current
 * package, opens HomePageActivity and calls finishAffinity; a mismatch empties the buffer and
 * restores the prompt. All the listeners share the buffer, and it is reset on every resume.
 */
package com.evdelia.applockmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LaunchMyLockActivity extends AppCompatActivity {

    private static final String PREFERENCES_NAME = "applock";

    private SharedPreferences sharedPrefs;
    /**
     * Holds the digits entered so far: the digit buttons append to it, clear trims it and done
     * compares it. It is replaced with a new builder on resume and after a wrong PIN, so listeners
     * must read the field each time rather than keep a reference.
     */
    private StringBuilder pinEnteredBuilder = new StringBuilder();

    /**
     * The package to unlock, or ".." when the extra is absent; on a correct PIN that ".." value is
     * still written through SharedPrefUtils.
     */
    private String packageName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_mylock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey("packagename")) {
            packageName = getIntent().getExtras().getString("packagename");
        } else {
            packageName = "..";
        }


        CollapsingToolbarLayout toolbar_layout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
            if (toolbar_layout != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so the stored lock-screen colour must be in a form it accepts, such as
                // "#RRGGBB".
                toolbar_layout.setBackgroundColor(Color.parseColor(SharedPrefUtils.getInstance(getApplicationContext()).getLockScreenBgColor()));
            }

        final RelativeLayout scrolling_layout = (RelativeLayout) findViewById(R.id.scrolling_layout);
            if (scrolling_layout != null) {
                scrolling_layout.setBackgroundColor(Color.parseColor(SharedPrefUtils.getInstance(getApplicationContext()).getLockScreenBgColor()));
            }

        final TextView pinText = (TextView)findViewById(R.id.setup_label);
        pinText.setText(getResources().getString(R.string.unlock_pin_label));

        // Set up the button as a callback for the onclick listener.
        Button button1 = (Button)findViewById(R.id.button1);
        // initButton uses each button's own text as the digit, so the layout's button labels
        // decide what gets appended.
        initButton(button1);

        Button button2 = (Button)findViewById(R.id.button2);
        initButton(button2);

        Button button3 = (Button)findViewById(R.id.button3);
        initButton(button3);

        Button button4 = (Button)findViewById(R.id.button4);
        initButton(button4);

        Button button5 = (Button)findViewById(R.id.button5);
        initButton(button5);

        Button button6 = (Button)findViewById(R.id.button6);
        initButton(button6);

        Button button7 = (Button)findViewById(R.id.button7);
        initButton(button7);

        Button button8 = (Button)findViewById(R.id.button8);
        initButton(button8);

        Button button9 = (Button)findViewById(R.id.button9);
        initButton(button9);

        Button button0 = (Button)findViewById(R.id.button0);
        initButton(button0);

        ImageView buttonClear = (ImageView)findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clear does nothing on an empty buffer. Otherwise it removes the last digit and
                // redraws the label from the new length: "123" becomes "12", shown as "**", and an
                // emptied buffer brings back the prompt.
                if (pinEnteredBuilder.toString().length() !=0) {
                    String currPinEnteredStr = pinEnteredBuilder.toString();
                    pinEnteredBuilder.deleteCharAt(currPinEnteredStr.length()-1);
                    if (pinEnteredBuilder.toString().length() == 0) {
                        pinText.setText(getResources().getString(R.string.unlock_pin_label));
                    }else {
                        pinText.setText(getMaskedString(pinEnteredBuilder.toString().length()));
                    }
                }
            }
        });

        ImageView buttonDone = (ImageView)findViewById(R.id.button_done);
        final Activity activity = this;
        buttonDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pressing done with nothing entered only re-shows the prompt.
                if (pinEnteredBuilder.toString().length() == 0) {
                    pinText.setText(getResources().getString(R.string.unlock_pin_label));
                }else {
                    String pin = SharedPrefUtils.getInstance(getApplicationContext()).getPin();
                    // A stored PIN of length zero never matches, so nothing unlocks until a PIN
                    // has been set.
                    if (pin.length() > 0 && pinEnteredBuilder.toString().equals(pin)) {
                        getSharedPrefUtils().setPackageLockStatus(packageName, "unlocked");
                        getSharedPrefUtils().setCurrentPackageName(packageName);
                        // The buffer is emptied before leaving, so no digits stay in the field.
                        pinEnteredBuilder.delete(0, pinEnteredBuilder.toString().length());

                        Intent i = new Intent(activity, HomePageActivity.class);
                        startActivity(i);
                        // finishAffinity closes this activity and those beneath it in the current
                        // task that share its affinity.
                        activity.finishAffinity();
                    }else {
                        pinText.setText(getResources().getString(R.string.unlock_pin_label));
                        // A wrong PIN discards the whole entry instead of letting the user edit
                        // it.
                        pinEnteredBuilder = new StringBuilder();
                    }
                }
            }
        });
    }

    /**
     * Looks up the SharedPrefUtils instance for the application context on each call; the done
     * handler uses it for its two writes.
     */
    private SharedPrefUtils getSharedPrefUtils() {
        return SharedPrefUtils.getInstance(getApplicationContext());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen starts with an empty entry and the prompt.
        pinEnteredBuilder = new StringBuilder();
        ((TextView) findViewById(R.id.setup_label)).setText(getResources().getString(R.string.unlock_pin_label));
    }

    /**
     * Builds one '*' per digit, so 3 gives "***" and 0 gives an empty string; clear uses it to
     * redraw the label.
     */
    private String getMaskedString (int pinLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pinLength; i++) {
            sb.append("*");
        }
        return sb.toString();
    }


    /**
     * Each press appends the button's label text to the buffer and one star to the label. The
     * label counts as showing the prompt when its text contains "unlock", and only then is it
     * emptied before the first star. No length cap is applied here, unlike the reset screen.
     */
    private void initButton(final Button button) {
        final TextView pinText = (TextView)findViewById(R.id.setup_label);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; all other items go to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
