/*
 * Shows a paused rent, with the bike parked. A one-second timer redraws the plate, the autonomy,
 * the total rent time and the pause time. Meanwhile a background loop asks the server for the rent
 * one second after each reply and goes back to the rent-in-progress screen once the rent is no
 * longer parking. onResume reloads the rent through CurrentUsage; on success it stores the rent
 * and bike in the shared RentManager and starts both the timer and the sync loop, and onPause
 * stops both. Leaving the pause goes through a confirm dialog and an unpark request, which stores
 * the seconds spent paused so later pauses of the same rent start from them. A bottom-sheet map
 * can show the rented bike, the other available bikes and the working zones.
 */
package it.rendadex.android.start_rent.In_Pause;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import helper.AlertManager;
import helper.CallDialog;
import helper.Configurator;
import helper.ConfirmDialog;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.TImeHelper;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.maps_home.MMLocationManager;
import it.rendadex.android.maps_home.MapsUtility;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.BottomDialogMap;
import it.rendadex.android.start_rent.RentManager.RentManager;
import it.rendadex.android.start_rent.Rent_In_Progress_Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rendadex.entities.MapPoint;
import rendadex.entities.Motorbike;
import rendadex.entities.Rent;
import rendadex.entities.SingleZone;
import rendadex.entities.WorkingZone;

public class In_Pause_Activity extends AppCompatActivity {

    /** Times and timers */

    Integer currentTimeCounted = null;
    /**
     * Runs displayInfo once a second. It is null while no timer runs, and both setup_timer and
     * onPause cancel the old timer first, so at most one timer ticks at a time.
     */
    Timer timer;

    /** All Positions */

    private Map<String, Motorbike> allMotorbikes = new HashMap<>();

    /** Time to display */
    Integer resp_timestamp_progress = null;
    /**
     * Server time taken as the start of this pause, already moved back by the seconds saved from
     * earlier pauses. Together with resp_timestamp_progress it is null until displayInfo's first
     * tick, and both are reset on resume and pause so they are recomputed from the latest reply
     * and from storage.
     */
    Integer in_pause_timestamp_saved = null;
    /**
     * Pause length drawn by the last tick. out_of_pause saves exactly this value, so it can be up
     * to one second behind the real pause.
     */
    Integer in_pause_time_seconds = 0;

    /** Check and threads */
    private boolean activity_is_visible = false;
    /**
     * Set once back_to_on_rent has started the rent screen, so the reload, the sync replies and
     * the unpark reply cannot start it twice. onResume clears it.
     */
    private boolean on_rent_intent_just_performed = false;
    /**
     * False while an unpark request is in flight, which stops a sync reply from leaving the screen
     * before the unpark answer arrives. Every unpark outcome sets it back to true.
     */
    private boolean intent_to_rent_enabled = true;

    //UI
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in__pause_);
        // Must run after setContentView, because the text views are looked up in the layout just
        // set.
        setup_UI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activity_is_visible = true;
        on_rent_intent_just_performed = false;
        intent_to_rent_enabled = true;
        // Cleared so that the first tick after the reload reads the fresh server time and the
        // stored pause start, instead of continuing an old count.
        resp_timestamp_progress = null;
        in_pause_timestamp_saved = null;
        // When renting is disabled no reload runs, so neither the timer nor the sync loop is
        // started on this screen.
        if(Configurator.RENT_ENABLED){
            reload_and_display_current_info(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activity_is_visible = false;
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        resp_timestamp_progress = null;
        in_pause_timestamp_saved = null;
        // Interrupting the thread ends the sync loop if it is sleeping. A request already sent may
        // still answer later, which is why continue_download_info_during_pause checks visibility
        // before going on.
        if(continue_download_thread != null){
            continue_download_thread.interrupt();
            continue_download_thread = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the call-permission request code is handled here. When that permission is granted,
        // the call is shown at once.
        switch (requestCode) {
            case CallDialog.CALL_PERMISSION_REQUEST_CODE: {
                // An interrupted permission request gives empty result arrays, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    CallDialog.show_call(this);
                }
            }
        }
    }

    private void setup_UI(){
        inPauseTimeTX = findViewById(R.id.time_passed);
        totalRentTimeTX = findViewById(R.id.rentduration_label);
        scooterPlateTX = findViewById(R.id.plate_tx);
        autonomyTX = findViewById(R.id.autonomy_label);
    }

    //TIMER UI

    TextView inPauseTimeTX;
    TextView totalRentTimeTX;
    TextView scooterPlateTX;
    TextView autonomyTX;

    //DOWNLOAD CURRENT PARAMETERS

    Thread continue_download_thread;
    private void setup_timer(){
        //In case where we are already running the timer, like in case of reopening the app
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        // The reload may answer after onPause: no timer then, onResume reloads and starts one.
        if(!activity_is_visible){
            return;
        }
        timer = new Timer();
        final Activity currectAct = this;
        // No initial delay and a 1000 ms period: the first tick draws at once, and each later tick
        // adds one second to resp_timestamp_progress, so the clocks count with wall time rather
        // than with server replies.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, while views may only be changed on the
                // UI thread.
                currectAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayInfo();
                    }
                });
            }
        }, 0, 1000);

    }

    /**
     * Asks the server for the rent a second from now, on continue_download_thread; the reply goes
     * to Rent_Info_Handler_During_Pause, which calls this again. onPause interrupts the thread.
     */
    private void continue_download_info_during_pause() {
        if (!activity_is_visible) {
            return;
        }
        final In_Pause_Activity activity = this;
        // The field keeps the newest thread so that onPause can interrupt it.
        continue_download_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sleeping first spaces the requests one second apart after each reply and
                    // gives onPause a point at which to interrupt the loop.
                    Thread.sleep(1000);
                    CurrentUsage.getShared().get_current_rent_info(activity, new Rent_Info_Handler_During_Pause(activity));
                } catch (InterruptedException | User_not_logged_Exception e) {
                    // the screen has gone, or the user has logged out: the sync stops
                }
            }
        });
        continue_download_thread.start();
    }


    /**
     * Rent_Info_Handler_During_Pause calls this after every reply, success or failure, to schedule
     * the next request.
     */
    final void continue_download_helper() {
        if (continue_download_thread != null) {
            try {
                continue_download_thread.wait(1000);
            } catch (Exception e) {
            }

        }
        continue_download_info_during_pause();
    }

    //Reloads the current rent, optionally showing the loading dialog
    private void reload_and_display_current_info(boolean show_loading){
        if(show_loading){
            LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_title), getResources().getString(R.string.updating_data_msg));
        }
        final Context ctx = this;
        try {
            // The rent and the bike come back through this handler. on_success is the only path
            // that starts the timer and the sync loop; every other outcome dismisses the loading
            // dialog and either offers a retry or leaves the screen.
            CurrentUsage.getShared().initialize_rent(this, new CurrentUsage.Initialize_rent_Handler() {
                @Override
                public void on_success(Rent rent, Motorbike m) {
                    LoaderManager.dismissLoadingDialog();

                    // Stored in the shared RentManager, which displayInfo, the sync handler and
                    // the map all read.
                    RentManager.getShared().setCurrent_rent(rent);
                    RentManager.getShared().setMotorbike(m);

                    // A parked rent, or a status of JUST_PAUSE, keeps this screen and starts the
                    // timer; anything else leaves for the rent screen. The status is reset to NONE
                    // in every branch, so a JUST_PAUSE is used only once.
                    if (RentManager.getShared().getCurrent_rent().isParking()) {
                        //The rent is parked, so stay in pause
                        RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.NONE;
                        setup_timer();

                    } else if (RentManager.getShared().current_status == RentManager.PAUSE_RENT_STATUS.JUST_PAUSE) {
                        RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.NONE;
                        //I already come from the pause button
                        setup_timer();
                    } else {
                        //Not in pause mode: go back to the rent screen
                        RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.NONE;
                        // May do nothing if the screen is hidden or already leaving, in which case
                        // the sync loop below still starts and stops itself through its own
                        // visibility check.
                        back_to_on_rent();
                    }

                    // Keeps the rent in step with the server while this screen shows.
                    continue_download_info_during_pause();
                }

                @Override
                public void on_error() {
                    LoaderManager.dismissLoadingDialog();
                    // Retrying repeats the whole reload, loading dialog included.
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            reload_and_display_current_info(true);
                        }
                    }, false);
                }

                @Override
                public void on_network_eror() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            reload_and_display_current_info(true);
                        }
                    }, false);
                }

                @Override
                public void on_no_rent_active() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.no_active_rent));
                    // The server reports no active rent, so the local rent is closed before going
                    // to the home map.
                    RentManager.getShared().close_rent();
                    MenuManager.home_map(ctx);
                }

                @Override
                public void on_no_communication_with_cup() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            reload_and_display_current_info(true);
                        }
                    }, false);
                }
            });
        } catch (User_not_logged_Exception e) {
            // initialize_rent can throw before any callback runs, so the loading dialog opened
            // above must be dismissed here.
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }
    }


    //DISPLAY

    private void displayInfo(){
        // If either the rent or the bike is missing, the tick draws nothing.
        Rent r = RentManager.getShared().getCurrent_rent();
        Motorbike m = RentManager.getShared().getMotorbike();

        if(r == null || m == null){
            return;
        }

        scooterPlateTX.setText(m.getPlate());
        autonomyTX.setText(Integer.toString(m.get_km_autonomy()) + " km");

        //Update the current timestamp of total rent time
        if(resp_timestamp_progress == null){
            // First tick after a resume: the server time of the last reply is taken as the current
            // time. Later ticks add one second each.
            resp_timestamp_progress = RentManager.getShared().getCurrent_rent().getTimestamp_response();
            if(in_pause_timestamp_saved == null){

                //Check if already exist the info, which means I'm reopening the app in pause mode
                //Retrieve the infos about the pause talking with the storage
                In_PauseHelper.InPauseInfo pause_info = In_PauseHelper.get_in_pause_info(this, r.getId());
                // With no stored record, the pause starts now. It is stored with the unshifted
                // time, and the shift is applied only in memory, so a reopen finds the same start
                // and shifts it again. For example, a reply time of 1000 with 120 saved seconds
                // gives a start of 880, which is 120 seconds before now.
                if(pause_info == null){
                    in_pause_timestamp_saved = r.getTimestamp_response();
                    In_PauseHelper.store_prenotation_pause_info(this,new In_PauseHelper.InPauseInfo(in_pause_timestamp_saved, r.getId()));
                    //Since I'm entering in pause mode in this moment I have to subtract the seconds that I spent in rent mode in that same rent
                    in_pause_timestamp_saved = in_pause_timestamp_saved - In_PauseHelper.get_passed_seconds(this, r.getId());
                } else {
                    // A stored record means the app was reopened during this pause, so the pause
                    // keeps its original start, shifted back again by the saved seconds.
                    in_pause_timestamp_saved = pause_info.getIn_pause_start_time_stamp() - In_PauseHelper.get_passed_seconds(this, r.getId());
                }
            }
        } else {
            // Each tick advances the local copy by one second instead of asking the server,
            // matching the timer period.
            resp_timestamp_progress = resp_timestamp_progress + 1;
        }

        //Display the total rent time
        int total_rent_seconds = 0;
        try{
            // Any failure, for example a missing start time, shows zero instead of letting the
            // exception escape the UI-thread tick.
            total_rent_seconds = TImeHelper.get_seconds_between_two_timestamps(resp_timestamp_progress, r.getTimestamp_start());
        } catch (Exception e){
            total_rent_seconds = 0;
        }
        String total_rent_time_string = TImeHelper.get_time_passed_string_from_seconds(total_rent_seconds);

        totalRentTimeTX.setText(total_rent_time_string);


        //Display the pause time

        in_pause_time_seconds = 0;

        try {
            // The pause time is measured from the shifted start, so it includes the seconds saved
            // from earlier pauses of the same rent.
            in_pause_time_seconds = TImeHelper.get_seconds_between_two_timestamps(resp_timestamp_progress, in_pause_timestamp_saved);
        } catch (Exception e){
            in_pause_time_seconds = 0;
        }
        String waiting_string = TImeHelper.get_time_passed_string_from_seconds(in_pause_time_seconds);
        inPauseTimeTX.setText(waiting_string);
    }



    /**
     * Asks the server to take the bike out of parking. Only success records the pause length and
     * clears the stored pause; the other outcomes leave the stored state as it is.
     */
    private void out_of_pause () {

        // Blocks back_to_on_rent while the request runs, so a sync reply cannot leave the screen
        // first. Every outcome, including the not-logged exception, turns it back on.
        intent_to_rent_enabled = false;

        LoaderManager.showLoadingDialog(this, getString(R.string.waiting_title), getResources().getString(R.string.exit_in_parking_msg));
        final Context ctx = this;

        try {
            CurrentUsage.getShared().unPark_bike(this, new CurrentUsage.ParkBikeHandler() {
                @Override
                public void on_success() {
                    LoaderManager.dismissLoadingDialog();
                    // Must be re-enabled before back_to_on_rent below, which would otherwise
                    // return without leaving.
                    intent_to_rent_enabled = true;
                    //In this case I'm exiting the scooter from parking
                    RentManager.getShared().getMotorbike().setParking(false);
                    RentManager.getShared().getCurrent_rent().setParking(false);

                    //I have to save this seconds that I stayed in pause
                    if(RentManager.getShared().getCurrent_rent() != null){
                        // The pause length from the last tick is kept under the rent id; the next
                        // pause of this rent subtracts it from its start.
                        In_PauseHelper.save_passed_seconds((Activity) ctx, RentManager.getShared().getCurrent_rent().getId(), in_pause_time_seconds);
                    }

                    //Delete info about pause state
                    In_PauseHelper.erase_InPauseInfo((Activity) ctx);
                    in_pause_timestamp_saved = null;

                    // This screen's reload tests only for JUST_PAUSE, so JUST_RENT leads to no
                    // pause handling here.
                    RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.JUST_RENT;
                    back_to_on_rent();
                }

                @Override
                public void on_error() {
                    LoaderManager.dismissLoadingDialog();
                    intent_to_rent_enabled = true;
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            // Retrying sends the whole unpark request again, with the loading
                            // dialog.
                            out_of_pause();
                        }
                    }, false);
                }

                @Override
                public void on_network_error() {
                    LoaderManager.dismissLoadingDialog();
                    intent_to_rent_enabled = true;
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            out_of_pause();
                        }
                    }, false);
                }

                @Override
                public void on_trunk_open() {
                    // Leaves the screen with the bike marked unparked. Unlike on_success, the
                    // rent's flag, the saved seconds and the stored pause start are left
                    // untouched.
                    LoaderManager.dismissLoadingDialog();
                    intent_to_rent_enabled = true;
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.success_msg));
                    RentManager.getShared().getMotorbike().setParking(false);
                    back_to_on_rent();
                }

                @Override
                public void on_no_communicating() {
                    LoaderManager.dismissLoadingDialog();
                    intent_to_rent_enabled = true;
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            out_of_pause();
                        }
                    }, false);
                }

                @Override
                public void on_no_rent_active() {
                    // The server has no active rent, so the local rent is closed and the user is
                    // sent to the home map.
                    RentManager.getShared().close_rent();
                    intent_to_rent_enabled = true;
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.no_active_rent));
                    MenuManager.home_map(ctx);
                }

                @Override
                public void on_user_disabled() {
                    // The screen stays in pause; only a message is shown.
                    LoaderManager.dismissLoadingDialog();
                    intent_to_rent_enabled = true;
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.user_disabled));
                }
            });
        } catch (User_not_logged_Exception e) {
            // Thrown before any callback, so the flag and the dialog are reset here because no
            // handler will run.
            intent_to_rent_enabled = true;
            RentManager.getShared().close_rent();
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }
    }


    public void telephone_click(View v) {
        CallDialog.show_call_dialog(this);
    }

    /**
     * Single exit to the rent screen, used by the reload, the sync handler, the unpark reply and
     * the confirm dialog. The guard turns extra calls into no-ops when the screen is hidden,
     * already left, or waiting on an unpark.
     */
    final void back_to_on_rent() {
        //Check if I had entered already in this mode
        if(on_rent_intent_just_performed || !activity_is_visible || !intent_to_rent_enabled){
            return;
        }
        on_rent_intent_just_performed = true;
        Intent i = new Intent(this, Rent_In_Progress_Activity.class);
        startActivity(i);
        // Finishing removes this screen, so going back from the rent screen does not return to the
        // pause.
        finish();
    }


    /**
     * At most one confirmation is kept: a new click cancels the old dialog before making another.
     */
    ConfirmDialog confirm_dialog;

    public void menu_button_clicked(View v){
        MenuManager.show_menu(this);
    }

    public void out_of_pause_clicked (View v) {
        if(confirm_dialog != null){
            confirm_dialog.cancel();
            confirm_dialog = null;
        }
        confirm_dialog = new ConfirmDialog(this, getResources().getString(R.string.pause_off_confirm), new ConfirmDialog.ConfirmDialogHandler() {
            @Override
            public void on_affermative_response() {
                confirm_dialog.cancel();
                //Only make the request when renting is enabled
                if(Configurator.RENT_ENABLED){
                    out_of_pause();
                } else {
                    back_to_on_rent();
                }
            }

            @Override
            public void on_negative_response() {
                confirm_dialog.cancel();
                return;
            }
        });
        confirm_dialog.show();

    }

    //BOTTOM MAP

    public void open_map_button (View v) {

        // The map sits in a dialog filling the screen and anchored at the bottom; touching outside
        // or pressing back closes it.
        BottomDialogMap bsd = new BottomDialogMap(this);
        bsd.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bsd.getWindow().setGravity(Gravity.BOTTOM);
        bsd.setCancelable(true);
        bsd.setCanceledOnTouchOutside(true);


        //Drop the map reference when the dialog is dismissed
        bsd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (gMap != null){
                    gMap = null;
                }
            }
        });
        //also if I press back
        bsd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (gMap != null){
                    gMap = null;
                }
            }
        });

        //User location button click handler
        ImageButton user_location_button = bsd.findViewById(R.id.bottomsheet_userreposition_button);
        user_location_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gMap != null) {
                    // With no fix yet, only the last known location is requested, and the camera
                    // does not move on this tap.
                    if (MMLocationManager.getInstance().getCurrentUserLocation() == null) {
                        MMLocationManager.getInstance().getLastKnownLocation();
                    } else {
                        Location l = MMLocationManager.getInstance().getCurrentUserLocation();
                        // Zoom level 17 centres closely on the user.
                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), 17));
                    }
                }
            }
        });

        //Reload scooters list button click handler

        ImageButton reload_scooters = bsd.findViewById(R.id.bottomsheet_reload_button);
        reload_scooters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllAvailableScooters();
            }
        });


        //Map UI

        //MapView initialization and async use
        MapView google_map_view = bsd.findViewById(R.id.bottomsheet_map);
        // The MapView lives in a dialog, not a fragment, so its onCreate and onResume lifecycle
        // calls are made here by hand before getMapAsync.
        MapsInitializer.initialize(this);
        google_map_view.onCreate(bsd.onSaveInstanceState());
        google_map_view.onResume();

        final Context ctx = this;
        google_map_view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // gMap is set only once the map is ready; until then getAllAvailableScooters and
                // the location button return without drawing.
                gMap = googleMap;
                //Map look customization
                setupMapUI(gMap);
                MMLocationManager.getInstance().prepareForUserLocation(ctx, gMap);
                //Draw markers of available scooters
                getAllAvailableScooters();
            }
        });

        bsd.show();
    }

    private GoogleMap gMap;

    private void setupMapUI(GoogleMap map) {
        //Graphic improvements to the map view
        MapsUtility.customizeMapUI(this, map);


        //This line provide to the gmap that rendadex code will manage the location UI
        map.setLocationSource(MMLocationManager.getInstance());

        //UI settings for the map to show
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Clears the map and redraws it: the rented bike as a gray marker first, then every available
     * bike and all zones from the backend reply.
     */
    public void getAllAvailableScooters() {

        //Map not yet ready
        if (gMap == null)
            return;

        gMap.clear();
        // allMotorbikes maps each plate to its bike for the marker click listener. It is cleared
        // together with the markers so that bikes from an old refresh are not found.
        allMotorbikes.clear();

        if (RentManager.getShared().getMotorbike() != null){
            Motorbike m = RentManager.getShared().getMotorbike();
            MarkerOptions mk = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.rendadex_pin_gray)).title(m.getPlate() + " (" +getResources().getString(R.string.autonomy_km) + " " +Integer.toString(m.get_km_autonomy()) + " km)");
            // The default marker z-index is 0, so 1 keeps the rented bike drawn above the others.
            mk.zIndex(1.0f);
            mk.position(new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()));

            if(gMap != null && mk != null)
                gMap.addMarker(mk);
        }

        final Context ctx = this;


        // The markers and zones are drawn in the reply handler. On an error, a retry runs this
        // whole refresh again.
        Nominal_Backend_Manager.getShared().get_zones_and_bikes(this, true, true, true, true,  new Nominal_Backend_Manager.Zones_And_Motorbikes_Handler() {
            @Override
            public void success(ArrayList<Motorbike> bikes, ArrayList<WorkingZone> zones) {


                //Draw all scooters
                for (final Motorbike b : bikes) {
                    // Each bike's marker is built on its own thread. The marker itself is added,
                    // and the bike kept, on the main thread because the map may only be changed
                    // there and allMotorbikes is cleared and read there.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MarkerOptions mk = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.rendadex_pin)).
                                    title(b.getPlate() + " (" + getResources().getString(R.string.autonomy_km) + " " + Integer.toString(b.get_km_autonomy()) + " km)");
                            mk.position(new LatLng(b.getPosition().getLatitude(), b.getPosition().getLongitude()));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    allMotorbikes.put(b.getPlate(), b);
                                    if (gMap != null && mk != null) {
                                        gMap.addMarker(mk);
                                    }
                                }
                            });
                        }
                    }).start();
                }

                // Dismissed when the bike threads have been started, not when their markers have
                // been added.
                LoaderManager.dismissLoadingDialog();

                //Draw all zones
                drawZones(zones);
            }

            @Override
            public void error() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        getAllAvailableScooters();
                    }
                }, true);
            }

            @Override
            public void network_error() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        getAllAvailableScooters();
                    }
                }, true);
            }
        });


        // The listener is set at once, before the reply arrives, and replaces the one from any
        // earlier refresh.
        gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Titles begin with the plate followed by a space, so the first word of a title is
                // the key into allMotorbikes. A marker whose key is not found gets no snippet.
                // Returning false keeps the map's default click behaviour of centring the marker
                // and opening its info window.
                Motorbike m = allMotorbikes.get(marker.getTitle().split(" ")[0]);
                if (m == null) {
                    return false;
                }
                marker.setSnippet(MapsUtility.getLocationStringFromCoordinates(ctx, m.getPosition()));
                return false;
            }
        });
    }


    /**
     * Each working zone is made of single zones, and each single zone is drawn as its own polygon
     * with the same stroke and a translucent fill.
     */
    private void drawZones(ArrayList<WorkingZone> zones){

        //I have a list of zones, each of them has a list of little polygons (singlezones)
        for (WorkingZone z : zones){
            for(SingleZone sz : z.getSingleZones()){
                PolygonOptions polygon = new PolygonOptions();
                for (MapPoint mp : sz.getCoordinates()){
                    //Skip this fixed point
                    if(mp.getLongitude() != 9.2356395721436 || mp.getLatitude() != 45.486184603601)
                        polygon.add(new LatLng(mp.getLatitude(), mp.getLongitude()));
                }
                polygon.strokeColor(Color.parseColor("#FBBC1E"));
                // #26FBBC1E is the stroke colour with alpha 0x26, that is 38/255 or about 15%
                // opacity.
                polygon.fillColor(Color.parseColor("#26FBBC1E"));
                if(gMap != null)
                        gMap.addPolygon(polygon);
            }
        }
    }
}
