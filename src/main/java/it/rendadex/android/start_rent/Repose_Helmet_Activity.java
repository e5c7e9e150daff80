/*
 * This screen lets the user open the trunk and then continue to the damage screen.
 * open_trunk_action swaps the trunk button for a spinner and asks CurrentUsage to open the trunk.
 * On success the button comes back after eight seconds; on each failure it comes back at once with
 * a retry dialog or an alert. proceed_action opens PreDamagesActivity with rent_progress set to
 * true, cancel_action returns to Rent_In_Progress_Activity, and call permission results are
 * handled as on the other rent screens.
 */
package it.rendadex.android.start_rent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import helper.AlertManager;
import helper.CallDialog;
import helper.Configurator;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.PreDamages.PreDamagesActivity;

public class Repose_Helmet_Activity extends AppCompatActivity {

    ProgressBar progressTrunk;
    Button trunkBtn;

    /**
     * Two display states for the trunk control; trunk_button_and_spinner shows exactly one of the
     * spinner and the button.
     */
    private enum TrunkSpinMod
    {
        SPINNER,
        BTN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repose__helmet_);

        progressTrunk = findViewById(R.id.progressTrunkOpener);
        trunkBtn = findViewById(R.id.trunkBTN);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen resumes, the button is shown, so a spinner left from before the
        // screen was hidden does not stay on.
        trunk_button_and_spinner(TrunkSpinMod.BTN);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Same handling as the other rent screens: CallDialog's code is the call permission, and the call
        // starts only when it was granted.
        switch (requestCode) {
            // call permission
            case CallDialog.CALL_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CallDialog.show_call(this);


                }

                break;
            }
        }


    }

    /**
     * BTN shows the button and hides the spinner; SPINNER does the opposite.
     */
    private void trunk_button_and_spinner(TrunkSpinMod mod)
    {
        if (mod == TrunkSpinMod.BTN)
        {
            progressTrunk.setVisibility(View.INVISIBLE);
            trunkBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            progressTrunk.setVisibility(View.VISIBLE);
            trunkBtn.setVisibility(View.INVISIBLE);
        }
    }

    public void open_trunk_action(View v)
    {
        // When RENT_ENABLED is false, the tap does nothing and the button stays as it is.
        if (Configurator.RENT_ENABLED) {
            try {

                // The spinner replaces the button before the request starts, so the hidden button
                // cannot be tapped again while the trunk is opening.
                trunk_button_and_spinner(TrunkSpinMod.SPINNER);

                // Kept because inside the anonymous handler `this` refers to the handler, not the
                // activity.
                final Context ctx = this;

                CurrentUsage.getShared().open_trunk(this, new CurrentUsage.Trunk_Handler() {
                    @Override
                    public void on_success() {
                        // Show the button again after 8s

                        Handler handler = new Handler();
                        // After 8000 ms the button is restored; any exception thrown while
                        // restoring it is ignored.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    trunk_button_and_spinner(TrunkSpinMod.BTN);
                                } catch (Exception e) {

                                }
                            }
                        }, 8000);

                    }

                    @Override
                    public void on_error() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        // Retry runs the whole action again, spinner included; passing null is
                        // fine because the view argument is never read.
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                open_trunk_action(null);
                            }
                        }, true);
                    }

                    @Override
                    public void on_network_error() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        // The network and not-communicating cases work the same way and differ
                        // only in the message.
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                open_trunk_action(null);
                            }
                        }, true);
                    }

                    @Override
                    public void on_no_communicating() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                open_trunk_action(null);
                            }
                        }, true);
                    }

                    @Override
                    public void on_no_rent_active() {
                        // With no active rent there is nothing to open, so after the alert the
                        // user goes to the home map.
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.no_active_rent));
                        MenuManager.home_map(ctx);
                    }

                    @Override
                    public void on_user_disabled() {
                        // A disabled user only sees an alert and stays on this screen.
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.user_disabled));
                    }
                });
            } catch (User_not_logged_Exception e) {
                // A missing login closes any loading dialog, shows an alert and returns to login.
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
                MenuManager.back_login(this);
            }
        }
    }

    public void proceed_action(View v)
    {
        to_damage_activity();
    }

    private void to_damage_activity()
    {
        Intent intent = new Intent(this, PreDamagesActivity.class);
        // Unlike the PIN screen, which starts PreDamagesActivity with no extras, this start marks
        // rent_progress as true.
        intent.putExtra("rent_progress",true);
        startActivity(intent);
        finish();
    }

    public void cancel_action(View v)
    {
        // Cancelling returns to the rent-in-progress screen and finishes this one, so it is not
        // left on the back stack.
        Intent intent = new Intent(this, Rent_In_Progress_Activity.class);
        startActivity(intent);
        finish();
    }

    public void callButtonAction(View v)
    {
        CallDialog.show_call_dialog(this);
    }
}
