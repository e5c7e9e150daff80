/*
 * Drives the damage-report screen shown either before or after a scooter rent. onResume picks the
 * mode from whether the launching intent carries extras. In before mode, with rent calls enabled,
 * it opens the rent in the background at once; a tap on continue during that start is remembered
 * and acted on when the start succeeds. Damages typed in DamagesDialog are held until the rent is
 * open, uploaded to the running trip, or sent with the close-rent request after the rent. Backend
 * failures that can be retried show a redo dialog that reruns the same call with the same data.
 */
package it.rendadex.android.start_rent.PreDamages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;

import helper.AlertManager;
import helper.CallDialog;
import helper.Configurator;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.RentManager.RentManager;
import it.rendadex.android.start_rent.Rent_In_Progress_Activity;
import it.rendadex.android.start_rent.TrunkOpenerActivity;
import it.rendadex.android.start_rent.damages.DamageActivity;

import java.util.ArrayList;

import rendadex.entities.Damage;

public class PreDamagesActivity extends AppCompatActivity {

    /**
     * Makes the intro animation run only on the first onResume, not each time the activity returns
     * to the foreground.
     */
    private boolean scooterImageAnimated = false;
    ImageView scooterImage;
    Button buttonAddDamages;
    Button buttonContinue;
    ImageView cancelButton;

    /**
     * While true, continue taps and confirmed damages are deferred instead of acted on. Only
     * on_Success clears it, so it stays true through failed starts and their retries.
     */
    private boolean scooterIsStarting = true; //becomes false if successfully started
    /**
     * Set by a continue tap during the start; on_Success reads it to move on to the trunk opener
     * once the rent is open.
     */
    private boolean userTappedOnContinue = false;

    /**
     * Set in onResume and read by the continue, damages and cancel handlers to choose between the
     * before-rent and after-rent flows.
     */
    private boolean afterRentMode = false;

    /**
     * Kept so a second tap on the damages button can close the old dialog before a new one is
     * built.
     */
    private DamagesDialog dialog ;

    /**
     * A damage confirmed while the scooter is still starting, uploaded by on_Success. Each such
     * confirm overwrites it, so only the latest one is kept.
     */
    private Damage damageToAdd = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_damages);

        cancelButton = findViewById(R.id.pre_damages_closebutton);

        scooterImage = findViewById(R.id.predamages_scooter_image);
        buttonAddDamages = findViewById(R.id.predamages_presentbutton);
        // Both buttons start fully transparent; animateImageV fades them in after the scooter
        // image has scaled up.
        buttonAddDamages.setAlpha(0.0f);
        buttonContinue = findViewById(R.id.predamages_continuebutton);
        buttonContinue.setAlpha(0.0f);


    }





    @Override
    protected void onResume() {
        super.onResume();

        //determines if it is a beforerent or afterrent usage
        afterRentMode = getIntent().getExtras() != null;


        // The cancel button is hidden before the rent because cancel_action does nothing in that
        // mode.
        if(afterRentMode){
            //after
            buttonContinue.setText(getResources().getString(R.string.pre_damages_continuebutton_after_rent));
        }else{
            //before
            cancelButton.setVisibility(View.GONE);
        }



        if(!scooterImageAnimated){
            animateImageV();
            scooterImageAnimated = true;
        }

        // The rent is opened here only in before mode, with repeated false so no loader blocks the
        // screen while the scooter starts.
        if(Configurator.RENT_ENABLED && !afterRentMode) startRent(false);


    }



    /**
     * Opens a rent on the plate held by RentManager and cancels active prenotations through
     * CurrentUsage. repeated is true only when a redo dialog calls this, and only then is the
     * loader shown.
     */
    private void startRent(final boolean repeated){


        //show the loader only if this is a repetition
        if(repeated) LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_scooter_beep),getResources().getString(R.string.scooter_turning_on_msg));

        //try to open the rent
        final String rent_target = RentManager.getShared().getPlate_of_rent_target();
        try {

            final Context ctx = this;
            // Every callback dismisses the loader first. Retryable errors show a redo dialog that
            // calls startRent(true). Errors about the scooter's state show a short alert and
            // return to the map, and a disabled user is sent back to login.
            CurrentUsage.getShared().start_new_race_and_delete_prenotations_active(this, rent_target, new CurrentUsage.Open_Rent_And_Cancel_activer_prenotationsHandler() {
                @Override
                public void on_Success() {

                    // Cleared before the checks below, so later taps on continue or confirm act at
                    // once instead of being deferred.
                    scooterIsStarting = false;
                    LoaderManager.dismissLoadingDialog();

                    // The loader shown by the earlier continue tap was dismissed above; here the
                    // screen moves on to the trunk opener.
                    if(userTappedOnContinue) trunkOpenerIntent();

                    // Runs even when trunkOpenerIntent has just been called, because finish() does
                    // not stop the current callback; the waiting damage is uploaded to the now
                    // open rent.
                    if(damageToAdd!=null) uploadDamage(damageToAdd);
                }

                @Override
                public void on_Error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            //recall the open rent
                            startRent(true);
                        }
                    }, false);
                }

                @Override
                public void on_network_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            //recall the open rent
                            startRent(true);
                        }
                    }, false);
                }

                @Override
                public void on_already_in_use() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.bike_already_in_use));
                    // The scooter cannot be rented now, so no retry is offered and the user goes
                    // back to the map.
                    MenuManager.home_map(ctx);
                }

                @Override
                public void no_communication_with_cup() {
                    LoaderManager.dismissLoadingDialog();

                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            //recall the open rent
                            startRent(true);
                        }
                    }, false);
                }

                @Override
                public void on_user_disabled() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.user_disabled));
                    // A disabled account ends at the login screen instead of the map.
                    MenuManager.back_login(ctx);
                }

                @Override
                public void on_scooter_in_parking_by_someone() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.scooter_in_parking));
                    MenuManager.home_map(ctx);
                }

                @Override
                public void on_scooter_not_operative() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.scooter_not_operative));
                    MenuManager.home_map(ctx);
                }

                @Override
                public void on_scooter_is_running() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.scooter_is_running));
                    MenuManager.home_map(ctx);
                }

                @Override
                public void on_scooter_not_active() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.scooter_not_active));
                    MenuManager.home_map(ctx);
                }
            });
        } catch (User_not_logged_Exception e) {
            // No user is logged in, so the start never begins. The dismiss only matters for
            // repeated calls, since the first call shows no loader, and the user is sent to login.
            LoaderManager.dismissLoadingDialog();
            e.printStackTrace();
            MenuManager.back_login(this);
        }
    }


    /**
     * Closes the current rent and sends the given damage with it. Every retryable error calls
     * endRent again with the same damage, so a damage typed after the rent is not lost on retry.
     */
    private void endRent(final Damage damage){

        //afterRent
        //close the rent

        LoaderManager.showLoadingDialog(this, getResources().getString(R.string.damages_loader_title), getResources().getString(R.string.damages_loader_afterrent_message));

        ArrayList<Damage> damagesList = new ArrayList<>();
        // A null damage means closing with no damages: the list is sent empty rather than holding
        // a null element.
        if(damage!=null)damagesList.add(damage);

        try {
            final Context ctx = this;
            CurrentUsage.getShared().add_damages_and_close_rent(this, damagesList, new CurrentUsage.Close_Rent_With_damages_End_Rent_Handler() {
                @Override
                public void on_success() {
                    // On a successful close, map_intent clears the local rent and prenotation
                    // state before showing the map.
                    LoaderManager.dismissLoadingDialog();
                    //finish on the map
                    map_intent();
                }

                @Override
                public void on_generic_error() {
                    LoaderManager.dismissLoadingDialog();


                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.error_generic), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            endRent(damage);
                        }
                    },true);
                }

                @Override
                public void on_network_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            endRent(damage);
                        }
                    },true);
                }

                @Override
                public void on_no_rent_active() {
                    LoaderManager.dismissLoadingDialog();
                    // The backend has no rent to close, so the local state is still cleared
                    // through map_intent and the user lands on the map.
                    AlertManager.show_short_alert(ctx,ctx.getResources().getString(R.string.no_active_rent));
                    //still go in map
                    map_intent();
                }

                @Override
                public void on_trunk_open() {
                    LoaderManager.dismissLoadingDialog();
                    // After the rent the user must fix the reported condition and retry the close.
                    // Otherwise the screen goes to the trunk opener instead of closing the rent.
                    if(afterRentMode) //on post
                    {RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.trunk_is_open), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            endRent(damage);
                        }
                    },true);}
                    else{ //in on-ride
                        LoaderManager.dismissLoadingDialog();
                        trunkOpenerIntent();
                    }
                }

                @Override
                public void on_out_of_zone() {
                    LoaderManager.dismissLoadingDialog();
                    // Same split as on_trunk_open: retry the close after the rent, or go to the
                    // trunk opener otherwise.
                    if(afterRentMode) //on post
                    {RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.out_of_zone_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            endRent(damage);
                        }
                    },true);}
                    else{ //in on-ride
                        LoaderManager.dismissLoadingDialog();
                        trunkOpenerIntent();
                    }

                }

                @Override
                public void not_communicating_with_cup() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            endRent(damage);
                        }
                    },true);
                }

                @Override
                public void is_in_parking() {
                    LoaderManager.dismissLoadingDialog();
                    // Same split again for the parking case, with its own message shown after the
                    // rent.
                    if(afterRentMode) //on post
                    {RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.scooter_in_parking), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            endRent(damage);
                        }
                    },true);}
                    else{ //in on-ride
                        LoaderManager.dismissLoadingDialog();
                        trunkOpenerIntent();
                    }

                }

                @Override
                public void on_user_disabled() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx,ctx.getResources().getString(R.string.user_disabled));
                    // A disabled user still ends on the map, which also resets the local rent
                    // state.
                    map_intent();
                }
            });
        } catch (User_not_logged_Exception e) {
            e.printStackTrace();
            MenuManager.back_login(this);
        }

    }


    /**
     * Scales the scooter image to 125% on both axes together over 500 ms. When that ends, it fades
     * in the two buttons.
     */
    private void animateImageV(){


        ObjectAnimator scaleXtranformation = ObjectAnimator.ofFloat(scooterImage,
                "scaleX",1.25f);

        ObjectAnimator scaleYtranformation = ObjectAnimator.ofFloat(scooterImage,
                "scaleY",1.25f);

        scaleXtranformation.setDuration(500);
        scaleYtranformation.setDuration(500);

        AnimatorSet scaleAnimation = new AnimatorSet();

        scaleAnimation.play(scaleXtranformation).with(scaleYtranformation);

        scaleAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                final AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f,1.0f);
                fadeAnimation.setDuration(1000);
                fadeAnimation.setStartOffset(200);
                fadeAnimation.setFillAfter(true);
                // Alpha is set to 1 so the view stays opaque after the AlphaAnimation ends, since
                // that animation only changes drawing. Example: add-damages fades in from 200 to
                // 1200 ms after the scale ends, and continue from 400 to 1400 ms.
                buttonAddDamages.setAlpha(1.0f);

                final AlphaAnimation fadeAnimationb = new AlphaAnimation(0.0f,1.0f);
                fadeAnimationb.setDuration(1000);
                //start slightly after the first button
                fadeAnimationb.setStartOffset(400);
                fadeAnimationb.setFillAfter(true);

                buttonContinue.setAlpha(1.0f);

                buttonAddDamages.startAnimation(fadeAnimation);
                buttonContinue.startAnimation(fadeAnimationb);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        scaleAnimation.start();

    }


    /*
    * Upload a damage to the backend
    * */
    private void uploadDamage(final Damage damage){

        // A null damage sends nothing. Success leaves the screen as it is; a failure is told to
        // the user, with a retry that sends the same damage again.
        ArrayList<Damage> damages = new ArrayList<>();
        if(damage!=null) {
            damages.add(damage);
            try {
                final Context ctx = this;
                // Adds the damages to the trip that is still running, while endRent sends damages
                // together with closing the rent.
                CurrentUsage.getShared().add_damages_to_current_trip(this, damages, new CurrentUsage.AddDamagesCurrentTripHandler() {
                    @Override
                    public void on_success() {

                    }

                    @Override
                    public void on_no_rent_active() {
                        // No rent is active, so there is nothing to retry; only a short alert is
                        // shown.
                        AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.no_active_rent));
                    }

                    @Override
                    public void on_no_communication_with_cup() {
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                uploadDamage(damage);
                            }
                        }, true);
                    }

                    @Override
                    public void on_network_error() {
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                uploadDamage(damage);
                            }
                        }, true);
                    }

                    @Override
                    public void on_error() {
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                uploadDamage(damage);
                            }
                        }, true);
                    }

                });
            } catch (User_not_logged_Exception e) {
                // Without a logged-in user nothing is uploaded and no message is shown, so the
                // damage goes no further.
                e.printStackTrace();
            }
        }
    }

    /**
     * When rent calls are enabled: after the rent, continue closes it with no damages. Before the
     * rent, with the start still pending, it shows the loader and sets a flag so on_Success opens
     * the trunk. With the start done, it opens the trunk at once. When rent calls are disabled, no
     * backend call is made.
     */
    public void continueButtonAction(View v){

        if(Configurator.RENT_ENABLED){
            if(afterRentMode) endRent(null);
            else if(scooterIsStarting){//before mode
                //show loader because still the scooter is turning on
                LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_scooter_beep),getResources().getString(R.string.scooter_turning_on_msg));
                //open the trunk as soon as the scooter has started
                userTappedOnContinue = true;
            }else{
                trunkOpenerIntent();
            }
        }else{
            //just finish what's needed and go on
            if(afterRentMode) map_intent();
            else trunkOpenerIntent();
        }


    }

    public void damagesButtonAction(View v){

        // Closes a dialog still on screen so only one damages dialog exists at a time.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new DamagesDialog(this, R.style.LoaderDialogSheet, new DamagesDialog.DamagesDialogHandler() {
            @Override
            public void onConfirm(String inputText) {

                //if enabled
                if(Configurator.RENT_ENABLED){
                    // Null or empty text counts as no damage. Example: after the rent, "scratch"
                    // closes the rent with Damage("other", "scratch", 0, "other", 0), while empty
                    // text calls endRent(null), so confirming an empty dialog still closes the
                    // rent.
                    if (afterRentMode) {
                        if(inputText!=null && !inputText.equals("")) endRent(new Damage("other",inputText,0, "other", 0));
                        else endRent(null);
                    } else if(scooterIsStarting) {
                        // The scooter is still starting, so the damage waits in damageToAdd for
                        // on_Success; empty text leaves any earlier waiting damage untouched.
                        if(inputText!=null && !inputText.equals("")) damageToAdd = new Damage("other", inputText, 0, "other", 0);
                    }else{
                        // The rent is already open, so a non-empty damage is uploaded right away
                        // and the screen stays.
                        if(inputText!=null && !inputText.equals("")) uploadDamage(new Damage("other", inputText, 0, "other", 0));
                    }
                }
                //if not enabled
                else{ 
                    // With rent calls disabled, confirm acts like continue and the typed text is
                    // ignored.
                    if(afterRentMode) map_intent();
                    else trunkOpenerIntent();
                }
            }
        });

        dialog.show();
    }


    public void cancel_action(View v){
        // Before the rent cancel does nothing; onResume hides the button in that mode.
        if(afterRentMode) back_on_rent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // call phone permission request, asked by CallDialog: once granted, the call goes on
        if (requestCode == CallDialog.CALL_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CallDialog.show_call(this);
        }
    }

    public void callButtonAction(View v){
        CallDialog.show_call_dialog(this);
    }


    /**
     * finish() removes this screen, so Back from the trunk opener does not return here.
     */
    private void trunkOpenerIntent(){
        Intent i = new Intent(this, TrunkOpenerActivity.class);
        startActivity(i);
        finish();
    }

    private void map_intent(){

        // Clears the prenotation in use and the rent before going home, so the map starts with no
        // rent.
        CurrentUsage.getShared().set_prenotation_in_use(null);

        RentManager.getShared().close_rent();
        MenuManager.home_map(this);
    }


    private void damages_intent(){

        // Opens DamageActivity and finishes this screen.
        Intent i = new Intent(this, DamageActivity.class);

        //tell the damages screen it was opened after the rent
        if(afterRentMode) i.putExtra("rent_progress", true);

        startActivity(i);
        finish();
    }

    /**
     * Returns to the running-rent screen. It is reached only through cancel in after-rent mode.
     */
    private void back_on_rent(){
        startActivity(new Intent(this, Rent_In_Progress_Activity.class));
        finish();
    }


}
