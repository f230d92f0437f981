/*
 * Runs a two-step PIN reset on a numeric pad. A first entry of four to eight digits is held, and a
 * second entry must match it before SharedPrefUtils.setPin stores it and the screen closes. Digit
 * buttons append to pinEnteredBuilder and add a star to the label, and clear removes the last
 * digit. Done checks the length, then uses counter to tell the first entry from the confirmation.
 * A mismatch resets counter and both buffers and shows a failure message, so the user starts over.
 */
package com.evdelia.applockmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class RestPinActivity extends AppCompatActivity {

    private static final String PREFERENCES_NAME = "applock";

    private SharedPreferences sharedPrefs;
    private StringBuilder pinEnteredBuilder = new StringBuilder();
    /**
     * Holds the first accepted entry while the confirmation is typed; it stays null until the
     * first done press with enough digits.
     */
    private StringBuilder prevPinEnteredBuilder;

    /**
     * The digit cap is compared with the label's text length, which equals the number of stars
     * while digits are shown.
     */
    private final int MAX_PIN_DIGITS = 8;
    private final int MIN_PIN_DIGITS = 4;

    private String packageName;
    private String lock;

    /**
     * Counts accepted done presses in the current attempt: 1 after the first entry and 2 at
     * confirmation, reset to 0 on a mismatch.
     */
    int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        final TextView pinText = (TextView)findViewById(R.id.setup_label);
        pinText.setText(getResources().getString(R.string.reset_pin_label));

        // Set up the button as a callback for the onclick listener.
        Button button1 = (Button)findViewById(R.id.button1);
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
                // Emptying the buffer shows the reset prompt even during the confirm step. counter
                // is not changed, so the next done press still compares against the first entry.
                if (pinEnteredBuilder.toString().length() !=0) {
                    String currPinEnteredStr = pinEnteredBuilder.toString();
                    pinEnteredBuilder.deleteCharAt(currPinEnteredStr.length()-1);
                    if (pinEnteredBuilder.toString().length() == 0) {
                        pinText.setText(getResources().getString(R.string.reset_pin_label));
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
                if (pinEnteredBuilder.toString().length() == 0) {
                    pinText.setText(getResources().getString(R.string.reset_pin_label));
                } else if (pinEnteredBuilder.toString().length() < MIN_PIN_DIGITS){
                    // A too-short entry stays in the buffer so more digits can be added, and it
                    // does not advance counter.
                    Toast.makeText(activity, getResources().getString(R.string.setup_pin_minimum_label), Toast.LENGTH_SHORT).show();
                }else {
                    // Only count entries that are long enough to be a PIN.
                    counter++;
                    if (counter == 1) {
                        pinText.setText(getResources().getString(R.string.setup_pin_label_confirm));
                        // The builder object itself is handed over, so a fresh one must be created
                        // next; otherwise the confirmation digits would be appended to the saved
                        // first entry.
                        prevPinEnteredBuilder = pinEnteredBuilder;
                        pinEnteredBuilder = new StringBuilder();
                    }else if (counter > 1) {
                        // For example, 1234 then 1234 saves "1234" and finishes, while 1234 then
                        // 1243 resets counter to 0 and clears both entries.
                        if (prevPinEnteredBuilder.toString().equals(pinEnteredBuilder.toString())) {
                            SharedPrefUtils.getInstance(getApplicationContext()).setPin(pinEnteredBuilder.toString());
                            Toast.makeText(activity, "PIN Reset successful.", Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }else {
                            counter = 0;
                            prevPinEnteredBuilder = new StringBuilder();
                            pinEnteredBuilder = new StringBuilder();
                            pinText.setText(getResources().getString(R.string.reset_pin_confirm_failed_label));
                        }
                    }
                }
            }
        });
    }

    private String getMaskedString (int pinLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pinLength; i++) {
            sb.append("*");
        }
        return sb.toString();
    }


    /**
     * Wires a digit button so that a press appends the button's own label text to the buffer and
     * one star to the label.
     */
    private void initButton(final Button button) {
        final TextView pinText = (TextView)findViewById(R.id.setup_label);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Once the label shows eight stars, further presses are ignored. A label
                // containing "Reset" or "Confirm" counts as a prompt and is emptied before the
                // first star, so from then on it shows only stars.
                if (pinText.getText().toString().length() != MAX_PIN_DIGITS) {
                    if (pinText.getText().toString().contains("Reset")
                            || pinText.getText().toString().contains("Confirm")) {
                        pinText.setText("");
                    }
                    pinEnteredBuilder.append(button.getText());
                    pinText.setText(pinText.getText().toString() + "*");
                }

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
