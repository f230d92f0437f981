/*
 * Runs a two-step PIN setup. The user types a PIN on a digit keypad and confirms it by typing it
 * again; a matching pair is saved through SharedPrefUtils, HomePageActivity opens and this screen
 * closes. The digits are kept in pinEnteredBuilder, while the label shows either one asterisk per
 * digit or the prompt of the current step. counter holds the step: 0 while the first entry is
 * typed and 1 while the confirmation is typed. The done button moves between steps, the clear
 * button removes the last digit, and both read counter to pick the prompt.
 */
package com.evdelia.applockmanager;

import android.content.Context;
import android.content.Intent;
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

public class SetupPinActivity extends AppCompatActivity {

    /**
     * Opens the same "applock" preferences file that SharedPrefUtils uses.
     */
    private SharedPreferences sharedPrefs;
    private StringBuilder pinEnteredBuilder = new StringBuilder();
    /**
     * Holds the first entry once the done button accepts it, so it can be compared with the
     * confirmation.
     */
    private StringBuilder prevPinEnteredBuilder;
    private String lock;
    private String packageName;
    /**
     * initButton compares this against the label's length, not the digit count. A press is ignored
     * once the label is exactly 8 characters long, which eight asterisks make.
     */
    private final int MAX_PIN_DIGITS = 8;
    /**
     * The done button rejects shorter entries with a toast; for example, 123 is refused and 1234
     * is accepted.
     */
    private final int MIN_PIN_DIGITS = 4;
    private static final String PREFERENCES_NAME = "applock";
    /**
     * Step counter: 0 while entering and 1 while confirming. It is briefly 2 during the
     * comparison, before it is reset or the screen finishes.
     */
    int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        sharedPrefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final TextView pinText = (TextView) findViewById(R.id.setup_label);
        pinText.setText(getResources().getString(R.string.setup_pin_label));
        Button button1 = (Button) findViewById(R.id.button1);
        initButton(button1);

        Button button2 = (Button) findViewById(R.id.button2);
        initButton(button2);

        Button button3 = (Button) findViewById(R.id.button3);
        initButton(button3);

        Button button4 = (Button) findViewById(R.id.button4);
        initButton(button4);

        Button button5 = (Button) findViewById(R.id.button5);
        initButton(button5);

        Button button6 = (Button) findViewById(R.id.button6);
        initButton(button6);

        Button button7 = (Button) findViewById(R.id.button7);
        initButton(button7);

        Button button8 = (Button) findViewById(R.id.button8);
        initButton(button8);

        Button button9 = (Button) findViewById(R.id.button9);
        initButton(button9);

        Button button0 = (Button) findViewById(R.id.button0);
        initButton(button0);

        ImageView buttonClear = (ImageView) findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear does nothing on an empty entry. Removing the last digit brings back the
                // prompt of the current step.
                if (pinEnteredBuilder.toString().length() != 0) {
                    String pin = pinEnteredBuilder.toString();
                    pinEnteredBuilder.deleteCharAt(pin.length() - 1);
                    if (pinEnteredBuilder.toString().length() == 0) {
                        pinText.setText(getResources().getString(counter == 1 ? R.string.setup_pin_label_confirm : R.string.setup_pin_label));
                    } else {
                        pinText.setText(getMaskedString(pinEnteredBuilder.toString().length()));
                    }
                }
            }
        });

        ImageView buttonDone = (ImageView) findViewById(R.id.button_done);
        final AppCompatActivity activity = this;
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counter is raised first and lowered again when the entry is rejected, so an
                // empty or short entry leaves the step unchanged.
                counter++;
                if (pinEnteredBuilder.toString().length() == 0) {
                    // a rejected entry does not advance to the next step
                    counter--;
                    pinText.setText(getResources().getString(counter == 1 ? R.string.setup_pin_label_confirm : R.string.setup_pin_label));
                } else if (pinEnteredBuilder.toString().length() < MIN_PIN_DIGITS) {
                    counter--;
                    Toast.makeText(activity, getResources().getString(R.string.setup_pin_minimum_label), Toast.LENGTH_SHORT).show();
                } else if(counter == 1){
                    pinText.setText(getResources().getString(R.string.setup_pin_label_confirm));
                    prevPinEnteredBuilder = pinEnteredBuilder;
                    pinEnteredBuilder = new StringBuilder();
                } else if (counter > 1){
                    // Example: 1234 then 1234 saves 1234 and opens the home page. 1234 then 1243
                    // discards both and restarts at the setup prompt with the counter back at 0.
                    if(prevPinEnteredBuilder.toString().equals(pinEnteredBuilder.toString())){
                        SharedPrefUtils.getInstance(getApplicationContext()).setPin(pinEnteredBuilder.toString());
                        Intent i = new Intent(activity, HomePageActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        counter = 0;
                        prevPinEnteredBuilder = new StringBuilder();
                        pinEnteredBuilder = new StringBuilder();
                        pinText.setText(getResources().getString(R.string.setup_pin_label));
                    }

                }
            }
        });
    }

    /**
     * Builds one asterisk per digit; for example, length 3 gives "***". This keeps the label after
     * a clear the same as what typing produced.
     */
    private String getMaskedString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("*");
        }
        return sb.toString();
    }

    /**
     * Each digit button appends its own text to the PIN and one asterisk to the label.
     */
    private void initButton(final Button button) {
        final TextView pinText = (TextView) findViewById(R.id.setup_label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinText.getText().toString().length() != MAX_PIN_DIGITS) {
                    // A label containing "Setup" or "Confirm" is taken as the prompt and is
                    // cleared before the first asterisk is added.
                    if(pinText.getText().toString().contains("Setup") || pinText.getText().toString().contains("Confirm")){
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
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
