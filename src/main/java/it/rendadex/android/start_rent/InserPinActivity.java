/*
 * This screen asks for a PIN split across four fields. Typing in each of the first three fields
 * moves focus to the next one, and text in the fourth field starts checkPin, which compares the
 * number against the logged user's PIN. A match enables the confirm button and shows the
 * conditions image and text. Confirming opens PreDamagesActivity and finishes this screen. A wrong
 * or incomplete PIN, or a delete key in fields two to four, clears every field and returns focus
 * to the first one. cancel_action closes the rent through RentManager and goes to the home map.
 */
package it.rendadex.android.start_rent;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import helper.AlertManager;
import helper.LoaderManager;
import helper.currentSession.CurrentUsage;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.PreDamages.PreDamagesActivity;
import it.rendadex.android.start_rent.RentManager.RentManager;

import rendadex.entities.User;

public class InserPinActivity extends AppCompatActivity {

    /**
     * The PIN digits in order; checkPin joins the fields as pin1+pin2+pin3+pin4.
     */
    EditText pin1;
    EditText pin2;
    EditText pin3;
    EditText pin4;

    /**
     * Enabled only by a successful checkPin; until then the screen cannot move on to
     * PreDamagesActivity.
     */
    Button confirmButton ;

    ImageView condImage ;
    TextView condTextView ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inser_pin);

        setup_UI();

    }

    /**
     * Only delegates to the superclass, so view creation behaves as in AppCompatActivity.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    private void setup_UI() {

        pin1 = findViewById(R.id.pin1);
        pin2 = findViewById(R.id.pin2);
        pin3 = findViewById(R.id.pin3);
        pin4 = findViewById(R.id.pin4);

        confirmButton = findViewById(R.id.pin_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                to_damage_activity();
            }
        });

        confirmButton.setEnabled(false);

        // Runs before any TextWatcher is attached, so clearing the fields here cannot trigger
        // focus moves or checkPin.
        reset_pin();

        pin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The length check ignores the empty text that reset_pin sets, so a reset does not
                // push focus forward.
                if (s.length() != 0)
                {
                    pin1.clearFocus();
                    pin2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() != 0)
                {
                    pin2.clearFocus();
                    pin3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // pin1 has no delete listener; a delete key in this field, pin3 or pin4 wipes all four
        // fields. Returning false lets the field still handle the key itself.
        pin2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (v == pin2)
                    if (keyCode == KeyEvent.KEYCODE_DEL)
                    {
                        reset_pin();
                    }
                return false;
            }
        });

        pin3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0)
                {
                    pin3.clearFocus();
                    pin4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pin3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (v == pin3)
                if (keyCode == KeyEvent.KEYCODE_DEL)
                {
                    reset_pin();
                }
                return false;
            }
        });

        pin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The last field checks the PIN instead of moving focus.
                if (s.length() != 0)
                {
                    checkPin();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pin4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (v == pin4)
                    if (keyCode == KeyEvent.KEYCODE_DEL)
                    {
                        reset_pin();
                    }
                return false;
            }
        });

        condImage = findViewById(R.id.pin_conditions_image);
        condTextView = findViewById(R.id.pin_conditions_textview);

        condTextView.setVisibility(View.INVISIBLE);
        condImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Also re-enables the fields that checkPin disabled, and puts focus back on pin1 so typing
     * starts over.
     */
    private void reset_pin()
    {
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");

        pin1.setEnabled(true);
        pin2.setEnabled(true);
        pin3.setEnabled(true);
        pin4.setEnabled(true);

        pin1.requestFocus();

    }

    /**
     * If nothing has focus, a fresh View supplies the window token for the hide call, so the
     * focused-view lookup never leaves it without a view.
     */
    private void hideKeyboard (Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Service.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = new View(activity);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called after a wrong PIN so the keyboard comes back for the retry, since checkPin hid it.
     */
    private void showKeyboard(){

        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void checkPin()
    {

        // The fields are locked while the PIN is checked; after a match they stay disabled, so the
        // accepted PIN can't be edited.
        pin1.setEnabled(false);
        pin2.setEnabled(false);
        pin3.setEnabled(false);
        pin4.setEnabled(false);
        try {

            // Throws User_not_logged_Exception when no user is logged in; that case is handled at
            // the end by returning to login.
            User logged_user = CurrentUsage.getShared().get_logged_user_();

            hideKeyboard(InserPinActivity.this);

            // The fields can still be empty here, for example if pin4 was filled while an earlier
            // field was left blank.
            if (pin1.getText() != null && !pin1.getText().toString().equals("") &&
                    pin2.getText() != null && !pin2.getText().toString().equals("") &&
                    pin3.getText() != null && !pin3.getText().toString().equals("") &&
                    pin4.getText() != null && !pin4.getText().toString().equals("")
                    ) {

                int pin;

                try {
                    // Example: "1","2","3","4" gives 1234. Leading zeros are dropped, so
                    // "0","0","4","2" gives 42. Text that is not a number becomes 0.
                    pin = Integer.parseInt(pin1.getText().toString() +
                            pin2.getText().toString() +
                            pin3.getText().toString() +
                            pin4.getText().toString());
                } catch (NumberFormatException nfe) {
                    pin = 0;
                }

                if (logged_user.getPin() == pin) {
                    confirmButton.setEnabled(true);
                    condTextView.setVisibility(View.VISIBLE);
                    condImage.setVisibility(View.VISIBLE);
                } else {
                    AlertManager.show_short_alert(this, getResources().getString(R.string.not_correct_pin));
                    reset_pin();
                    showKeyboard();
                }

            } else{
                AlertManager.show_short_alert(this, getResources().getString(R.string.insert_pin_to_continue));
                reset_pin();
            }
        } catch (User_not_logged_Exception ue) {

            // A missing login closes any loading dialog, shows an alert and sends the user back to
            // the login screen.
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
            ue.printStackTrace();
            MenuManager.back_login(this);

        }
    }

    private void to_damage_activity()
    {
        // Finishing removes the PIN screen, so going back from PreDamagesActivity does not return
        // here.
        Intent intent = new Intent(this, PreDamagesActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Takes a View so it can act as a click handler; the rent is closed before leaving for the
     * home map.
     */
    public void cancel_action(View v)
    {
        RentManager.getShared().close_rent();

        MenuManager.home_map(this);

    }
}
