/*
 * Keeps one checkbox in step with the device's location mode, and sends the user to the system
 * location settings when they tick it while high accuracy is off. onResume re-reads the mode each
 * time: the box is checked and locked when the mode is high accuracy, and unchecked and clickable
 * otherwise. Ticking the box in any other mode opens a dialog that cannot be cancelled. Its
 * positive button leaves for system settings, and returning through onResume refreshes the box.
 * Its negative button refreshes the box at once.
 */
package it.rendadex.android.Settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Settings.Secure.LOCATION_MODE_HIGH_ACCURACY (3) is the mode that uses both GPS and
     * network. Any other mode, or -1, counts as not high accuracy.
     */
    private static final int HIGH_PRECISION_WITH_NETWORK = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    /**
     * Bound in configureUI, which onCreate calls, so it is set before onResume first reads it.
     */
    CheckBox positionAccuracyCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        configureUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload_check_box_status();
    }

    private void configureUI() {
        positionAccuracyCheckBox = findViewById(R.id.positionAccuracyTextbox);

        final Context ctx = this;
        positionAccuracyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The isChecked test stops the programmatic unchecking in reload_check_box_status
                // from opening the dialog. The setChecked(true) call there only runs in
                // high-accuracy mode, which the first test excludes.
                if (getLocationMode(ctx) != HIGH_PRECISION_WITH_NETWORK && isChecked) {
                    askUserToEnableHighAccuracy();
                }
            }
        });
    }

    private void reload_check_box_status(){
        if(getLocationMode(this) == HIGH_PRECISION_WITH_NETWORK){
            positionAccuracyCheckBox.setChecked(true);
            // Making it unclickable means the box cannot be unchecked while the mode is high
            // accuracy.
            positionAccuracyCheckBox.setClickable(false);
        }
        else{
            positionAccuracyCheckBox.setChecked(false);
            positionAccuracyCheckBox.setClickable(true);
        }
    }





    private int getLocationMode(Context context) {
        int locationMode;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting yields -1, which never equals the high-accuracy mode, so the box
            // is shown unchecked and clickable.
            return -1;
        }
        return locationMode;
    }




    @SuppressLint("MissingPermission")
    private void askUserToEnableHighAccuracy(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The back button cannot dismiss it, so the box stays ticked until one of the two buttons
        // runs.
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.gps_high_accuracy_request));

        final Context ctx = this;
        builder.setPositiveButton(getResources().getString(R.string.enable),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ctx.startActivity(myIntent);
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.gps_not_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reverts the user's tick. With the mode unchanged, this unchecks the box,
                        // and the listener ignores that because isChecked is false.
                        reload_check_box_status();
                    }
                });
        builder.show();
    }

    public void menu_button_clicked(View view) {
        MenuManager.show_menu(this);
    }
}
