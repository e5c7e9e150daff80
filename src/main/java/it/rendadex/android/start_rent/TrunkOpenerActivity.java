/*
 * Screen for starting a rent. It opens the trunk through CurrentUsage, asks whether the helmets
 * are damaged, and then moves on to Red_button_activity. A spinner replaces the open-trunk button
 * while a trunk request runs. Two thumb buttons set the shared helmet flags, and the start button
 * reads those flags. If damage is reported, the start button first uploads a helmet damage through
 * CurrentUsage and only then navigates; otherwise it navigates at once. Each generic, network or
 * no-communication failure opens a redo dialog that repeats the same call. When
 * Configurator.RENT_ENABLED is false, no trunk request is sent and the helmet upload is skipped.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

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
import it.rendadex.android.start_rent.damages.DamageActivity;

import java.util.ArrayList;

import rendadex.entities.Damage;

public class TrunkOpenerActivity extends AppCompatActivity {


    /**
     * helmets_checked gates the start button, and helmet_damage_present chooses between uploading
     * a damage and going straight on. Every path that writes helmets_checked sets it to true, and
     * setupUI already does so through the default.
     */
    Boolean helmets_checked = false;
    Boolean helmet_damage_present= false;
    Button startRentButton,openTrunkButton;
    ProgressBar progressTrunk;


    /**
     * SPINNER shows the progress bar in place of the open-trunk button; BTN does the reverse.
     */
    private enum TrunkSpinMod {SPINNER, BTN}


    ImageButton helmet_positive_btn,helmet_negative_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // setupUI looks views up by id, so it must run after setContentView has inflated the
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trunk_opener);

        setupUI();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button is shown again before any new request. When rents are enabled, a trunk
        // request is sent on every resume, including a return from another screen or app.
        trunk_button_and_spinner(TrunkSpinMod.BTN);

        if(Configurator.RENT_ENABLED) {
            openTrunk();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only CallDialog's request code is handled; the call dialog opens only when the first permission was
        // granted.
        switch (requestCode){
            case CallDialog.CALL_PERMISSION_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    CallDialog.show_call(TrunkOpenerActivity.this);
                }
                break;
        }
    }


    /**
     * Each helmet listener changes the images of both buttons, so both fields must be assigned
     * before the first click.
     */
    private void setupUI () {

        openTrunkButton = findViewById(R.id.open_trunk_button);
        openTrunkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTrunk();

            }
        });


        progressTrunk = findViewById(R.id.progressTrunkOpener);


        startRentButton = findViewById(R.id.start_rent_button);
        // The Activity is captured here because, inside the anonymous listener, this refers to the
        // listener.
        final Context ctx = this;
        startRentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!helmets_checked) {
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.have_to_select_helmets_damage_alert));
                } else {
                    // With damage present the upload has to succeed before navigation; without it
                    // the user moves on at once.
                    if (helmet_damage_present) {

                        upload_helmet_damage_and_go_to_red();

                    } else {
                        go_to_red_button_activity();
                    }
                }


            }
        });



        //prendo la imagview della gif e riempio con la gif
        ImageView gifTrunk = findViewById(R.id.trunk_gif_imageview);
        Glide.with(this)
                .load(R.raw.casco_animation)
                .into(gifTrunk);

        helmet_positive_btn = findViewById(R.id.trunk_op_positiveBtn);
        helmet_positive_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // A positive thumb means damage is present. Exactly one of the two buttons is shown
              // full at any time.
              TrunkOpenerActivity.this.helmets_checked = true;
              TrunkOpenerActivity.this.helmet_damage_present= true;
              helmet_positive_btn.setImageResource(R.drawable.thumbs_up_full);
              helmet_negative_btn.setImageResource(R.drawable.thumn_down_empty);


            }
        });
        helmet_negative_btn = findViewById(R.id.trunk_op_negativeBtn);
        helmet_negative_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrunkOpenerActivity.this.helmets_checked = true;
                TrunkOpenerActivity.this.helmet_damage_present= false;
                helmet_positive_btn.setImageResource(R.drawable.thumbs_up_empty);
                helmet_negative_btn.setImageResource(R.drawable.thumb_down_full);

            }
        });

        // This call must follow both findViewById assignments, because it sets the images of both
        // buttons.
        set_helmets_checked_by_default();


    }


    private void trunk_button_and_spinner(TrunkSpinMod spinMod) {

        if (spinMod == TrunkSpinMod.BTN) {
            // INVISIBLE rather than GONE keeps each view's layout space, so swapping them does not
            // shift the rest of the screen.
            progressTrunk.setVisibility(View.INVISIBLE);
            openTrunkButton.setVisibility(View.VISIBLE);
        } else {
            progressTrunk.setVisibility(View.VISIBLE);
            openTrunkButton.setVisibility(View.INVISIBLE);
        }


    }


    /**
     * The default is checked with no damage, with the negative thumb shown full. A user who taps
     * start without touching either thumb therefore goes straight to Red_button_activity.
     */
    private void set_helmets_checked_by_default() {

        this.helmets_checked = true;
        this.helmet_damage_present =false;
        helmet_positive_btn.setImageResource(R.drawable.thumbs_up_empty);
        helmet_negative_btn.setImageResource(R.drawable.thumb_down_full);

    }


    private void upload_helmet_damage_and_go_to_red() {
        // When rents are disabled, nothing is uploaded and the method navigates directly.
        if(Configurator.RENT_ENABLED) {


            // A fresh list is built on each call, so a retry from the redo dialog sends one damage
            // again rather than adding to an earlier list.
            ArrayList<Damage> damages = new ArrayList<>();
            if (this.helmet_damage_present) {
                //"damage_type": "other"
                //"classification": "MISSING_HELMETS"
                Damage damage = new Damage("other", DamageActivity.HELMET_DESCRIPTION, 0, "other", 0);
                damages.add(damage);
            }

            // Every callback branch below first dismisses this loading dialog, and so does the
            // catch block.
            LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_title), getResources().getString(R.string.trunk_activity_insert_helmet_msg));

            try {
                final Context ctx = this;

                CurrentUsage.getShared().add_damages_to_current_trip(this, damages, new CurrentUsage.AddDamagesCurrentTripHandler() {
                    @Override
                    public void on_success() {
                        LoaderManager.dismissLoadingDialog();

                        TrunkOpenerActivity.this.go_to_red_button_activity();
                    }

                    @Override
                    public void on_error() {
                        LoaderManager.dismissLoadingDialog();
                        // Choosing repeat calls this method again, which shows the loader and
                        // sends the request anew.
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                TrunkOpenerActivity.this.upload_helmet_damage_and_go_to_red();
                            }
                        }, true);
                    }

                    @Override
                    public void on_network_error() {
                        LoaderManager.dismissLoadingDialog();
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                TrunkOpenerActivity.this.upload_helmet_damage_and_go_to_red();
                            }
                        }, true);
                    }

                    @Override
                    public void on_no_communication_with_cup() {
                        LoaderManager.dismissLoadingDialog();
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                TrunkOpenerActivity.this.upload_helmet_damage_and_go_to_red();
                            }
                        }, true);
                    }

                    @Override
                    public void on_no_rent_active() {

                        // With no active rent there is nothing to attach the damage to, so the
                        // user is sent back to the home map.
                        LoaderManager.dismissLoadingDialog();
                        AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.no_active_rent));
                        MenuManager.home_map(ctx);
                    }
                });

            } catch (Exception e) {

                // Any exception from starting the request is handled as a missing login: an alert
                // is shown and the user is sent back to login.
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
                MenuManager.back_login(this);

            }
        }else{
            this.go_to_red_button_activity();
        }

    }

    private void openTrunk() {

        // When rents are disabled this method does nothing, and the button stays visible.
        if(Configurator.RENT_ENABLED) {

            // The spinner also hides the button, which prevents a second tap while the request is
            // in flight.
            trunk_button_and_spinner(TrunkSpinMod.SPINNER);

            RentManager.getShared().getPlate_of_rent_target();

            final Context ctx = this;
            try {
                CurrentUsage.getShared().open_trunk(this, new CurrentUsage.Trunk_Handler() {
                    @Override
                    public void on_success() {

                        //fai partire spinner in attesa di chiusura porta

                        Handler start_watchdog_handler = new Handler();
                        // On success the spinner stays up for 8000 ms and then the button returns.
                        // Any exception while swapping the views is ignored.
                        start_watchdog_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //spegni spinner
                                try {
                                    trunk_button_and_spinner(TrunkSpinMod.BTN);
                                } catch (Exception e) {

                                }
                            }
                        }, 8000);

                    }

                    @Override
                    public void on_error() {
                        // Each failure restores the button at once. Its retry calls openTrunk
                        // again, which shows the spinner again.
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                TrunkOpenerActivity.this.openTrunk();
                            }
                        }, true);
                    }

                    @Override
                    public void on_network_error() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                TrunkOpenerActivity.this.openTrunk();
                            }
                        }, true);
                    }

                    @Override
                    public void on_no_communicating() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                TrunkOpenerActivity.this.openTrunk();
                            }
                        }, true);
                    }

                    @Override
                    public void on_no_rent_active() {

                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.no_active_rent));
                        // With no active rent the user leaves this screen for the home map.
                        MenuManager.home_map(ctx);
                    }

                    @Override
                    public void on_user_disabled() {

                        // A disabled user gets an alert and the button back, but no navigation and
                        // no retry.
                        AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.user_disabled));
                        trunk_button_and_spinner(TrunkSpinMod.BTN);

                    }
                });

            } catch (User_not_logged_Exception e) {
                // A user who is not logged in gets an alert and is sent back to login.
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
                MenuManager.back_login(this);
            }

        }
    }


    private void go_to_red_button_activity(){

        // finish removes this screen, so pressing back from Red_button_activity does not return
        // here.
        startActivity(new Intent(this, Red_button_activity.class));
        finish();
    }

    /**
     * The public signature with a single View parameter fits an XML onClick handler.
     */
    public void telephone_click(View v){

        CallDialog.show_call_dialog(this);

    }
}
