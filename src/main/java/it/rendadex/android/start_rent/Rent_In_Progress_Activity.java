/*
 * Shows a scooter rent that is in progress: the plate, the autonomy and an elapsed time that ticks
 * every second. From this screen the user can pause (park), open the trunk, end the rent, or open
 * a map of bikes and zones. On resume, download_rent_info loads the rent and its bike into the
 * RentManager singleton, and display_info then starts a Timer and a polling loop. Each poll reply
 * reaches Rent_Info_Continuation_Handler, which stores the new rent, re-checks the parking state
 * and schedules the next poll. onPause stops both the timer and the poll thread, and three flags
 * stop the pause screen from opening twice, from a hidden screen, or while a park request is
 * pending.
 */
package it.rendadex.android.start_rent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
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
import it.rendadex.android.start_rent.In_Pause.In_Pause_Activity;
import it.rendadex.android.start_rent.RentManager.RentManager;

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

public class Rent_In_Progress_Activity extends AppCompatActivity {

    /**
     * True only between onResume and onPause; continue_download_info and go_to_pause_activity both
     * check it, so nothing polls or navigates from a hidden screen.
     */
    private boolean activity_is_visible = false;
    /**
     * False while park_helper's request is in flight, and every park callback sets it back to
     * true; while it is false, go_to_pause_activity returns without navigating.
     */
    private boolean intent_to_pause_enabled = true;
    // il booleano è necessario per evitare di chiamare più volte lo stesso intent per passare all'activity di pausa
    // a causa della gestione asincrona non posso forzare il metodo on pause a lanciare per una chiamata solo
    // questo boolean è usato per evitare che in caso di più chiamate asincrone l'activity di pausa venga aperta più volte dallo stesso evento
    private boolean intent_to_pause_performed = false;

    TextView  plate_tx,autonomyTX,time_tx;
    Timer timer;
    ProgressBar trunkProgrewss;
    Button trunkButton;
    /**
     * Maps each plate to its bike for the markers drawn in the map dialog; it is written and read
     * only on the UI thread, and the marker click listener uses it to refresh a snippet.
     */
    private Map<String, Motorbike>allMotorbikes = new HashMap<>();
    /**
     * Non-null only while the map dialog is open and its map is ready; it is cleared on dismiss or
     * cancel, so late backend replies skip drawing.
     */
    GoogleMap gMap;
    ConfirmDialog confirm_dialog;
    /**
     * Holds the latest polling thread; each poll replaces it, and onPause interrupts it.
     */
    Thread continue_download_thread;

    /**
     * Local copy of the server's response timestamp; the timer adds 1 on each tick so elapsed time
     * advances between polls, and null means it is re-read from the current rent on the next tick.
     */
    Integer resp_timestamp_progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent__in__progress_);

        // The views must be found here, before onResume, because trunk_button_and_spinner uses
        // them there.
        setup_UI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so a screen coming back to the foreground can open the pause screen again.
        intent_to_pause_performed = false;

        activity_is_visible = true;
        intent_to_pause_enabled = true;
        // Whatever state the trunk spinner was left in, the screen resumes showing the button.
        trunk_button_and_spinner(TrunkSpinMod.BTN);

        // When RENT_ENABLED is false nothing is downloaded, so the labels, timer and polling are
        // never started.
        if(Configurator.RENT_ENABLED)
            download_rent_info();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activity_is_visible = false;

        // Stops the UI updates while hidden; display_info creates a new timer after the next
        // download.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        // Makes the first tick after resuming take the timestamp from the rent again instead of
        // continuing the old count.
        resp_timestamp_progress = null;
        // Interrupting breaks the one-second sleep so no new request is sent; if a request is
        // already out, its handler's next continue_download_info returns because
        // activity_is_visible is false.
        if(continue_download_thread != null){
            continue_download_thread.interrupt();
            continue_download_thread = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only CallDialog's request code is handled: a grant opens the call dialog, and a denial does
        // nothing.
        if (requestCode == CallDialog.CALL_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                CallDialog.show_call(this);
            return;
        }
    }

    private void setup_UI(){
        this.plate_tx = findViewById(R.id.plate_tx);
        this.time_tx = findViewById(R.id.time_passed);
        this.autonomyTX = findViewById(R.id.autonomyTX);
        this.trunkProgrewss = findViewById(R.id.progressTrunk);
        this.trunkButton = findViewById(R.id.trunk_button);
    }

    /**
     * Takes the map's position from MMLocationManager and turns off the built-in location, toolbar
     * and compass controls; the dialog has its own reposition button.
     */
    private void setupMapUI(GoogleMap map){
        MapsUtility.customizeMapUI(this, map);
        map.setLocationSource(MMLocationManager.getInstance());
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
    }

    /**
     * Shows a loader, then asks CurrentUsage for the rent and its bike. On success it stores both
     * in RentManager before display_info reads them. Generic and network errors offer a retry that
     * calls this method again. No active rent closes the rent and goes home, and a logged-out user
     * is sent to login. Every path dismisses the loader.
     */
    private void download_rent_info(){
        LoaderManager.showLoadingDialog(this,
                getResources().getString(R.string.waiting_title),
                getResources().getString(R.string.dowloading_info_about_rent));
        try{
            final Context currentCTX = this;
            CurrentUsage.getShared().initialize_rent(this, new CurrentUsage.Initialize_rent_Handler() {
                @Override
                public void on_success(Rent current_rent, Motorbike motorbike) {
                    RentManager.getShared().setMotorbike(motorbike);
                    RentManager.getShared().setCurrent_rent(current_rent);
                    LoaderManager.dismissLoadingDialog();
                    display_info();
                }

                @Override
                public void on_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,
                            currentCTX.getResources().getString(R.string.redo_msg_generic_error),
                            new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    download_rent_info();
                                }
                            }, false);

                }

                @Override
                public void on_network_eror() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,
                            currentCTX.getResources().getString(R.string.error_network),
                            new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    download_rent_info();
                                }
                            }, false);
                }

                @Override
                public void on_no_rent_active() {
                    RentManager.getShared().close_rent();
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(currentCTX,currentCTX.getResources().getString(R.string.no_active_rent));
                    MenuManager.home_map(currentCTX);
                }

                @Override
                public void on_no_communication_with_cup() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,
                            currentCTX.getResources().getString(R.string.not_communicating_with_cup),
                            new RedoDialog.Redo_Handler() {
                                // Unlike the other error cases, this retry handler does nothing,
                                // so no new download starts from the dialog.
                                @Override
                                public void repeat_button_clicked() { }
                            }, false);
                }
            });

        }catch (User_not_logged_Exception e){
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }
    }

    /**
     * Fills the labels, restarts the one-second elapsed-time timer and starts the server sync. It
     * returns without doing anything when RentManager has no active rent.
     */
    private void display_info(){

        if(RentManager.getShared().is_rent_active() == false){
            AlertManager.show_short_alert(this,getResources().getString(R.string.no_active_rent));
            return;
        }

        // If the rent is parked this may open the pause screen and finish, but the labels, timer
        // and polling below are still set up.
        determinates_parking_dialog();

        plate_tx.setText(RentManager.getShared().getCurrent_rent().getCar_plate());

        // For an autonomy of 42 the label reads "42 km".
        String autonomy_string = Integer.toString(RentManager.getShared().getMotorbike().get_km_autonomy())+" km";
        autonomyTX.setText(autonomy_string);

        // Cancelling the earlier timer keeps repeated display_info calls from running two tickers
        // that would each add 1 per second.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        final Context currectAct = this;
        // TimerTask runs on a background thread, so each tick posts its work to the UI thread,
        // where resp_timestamp_progress is read and written.
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        ((Activity)currectAct).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView tx = ((Activity) currectAct).findViewById(R.id.time_passed);
                                // The first tick starts from the server's response timestamp and
                                // each later tick adds 1. After n ticks the value is the response
                                // timestamp + (n − 1), and it is compared against the rent's start
                                // timestamp.
                                if(resp_timestamp_progress == null)
                                    resp_timestamp_progress = RentManager.getShared().getCurrent_rent().getTimestamp_response();
                                else
                                    resp_timestamp_progress = resp_timestamp_progress + 1;
                                int seconds =0;

                                // If the helper throws, seconds stays 0 and the label shows no
                                // elapsed time for that tick.
                                try{
                                    seconds = TImeHelper.get_seconds_between_two_timestamps(resp_timestamp_progress, RentManager.getShared().getCurrent_rent().getTimestamp_start());
                                }catch (Exception e){
                                }
                                tx.setText(TImeHelper.get_time_passed_string_from_seconds(seconds));
                            }
                        });
                    }
                }, 0, 1000);

        // Keeps the rent in step with the server while this screen shows.
        continue_download_info();
    }


    /**
     * Runs after each download and poll and after a successful park. When the rent is parking, a
     * JUST_RENT status is consumed without navigating; any other status is reset to NONE and the
     * pause screen is opened. Any exception while reading the rent closes it and returns to the
     * home map.
     */
    final void determinates_parking_dialog(){
        try{
            if (RentManager.getShared().getCurrent_rent().isParking()) {

                // JUST_RENT suppresses navigation once; both branches reset the status to NONE, so
                // the next parked reply will navigate.
                if (RentManager.getShared().current_status == RentManager.PAUSE_RENT_STATUS.JUST_RENT) {
                    RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.NONE;
                } else {
                    RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.NONE;
                    go_to_pause_activity();
                }

            }
        }catch (Exception e){
            RentManager.getShared().close_rent();
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this,getResources().getString(R.string.no_active_rent));
            MenuManager.home_map(this);
            RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.NONE;
        }
    }

    /**
     * Blocks pause navigation, shows a loader and asks CurrentUsage to park the bike. Every
     * callback dismisses the loader and re-enables navigation. On success the bike and rent are
     * marked parked, so determinates_parking_dialog opens the pause screen. Errors, trunk open and
     * no communication each offer a retry that calls this method again.
     */
    private void park_helper(){
        // Stops a poll reply that already sees the parked state from opening the pause screen
        // while this request is still pending.
        intent_to_pause_enabled = false;
        Log.d("ONRENT","PARK BTN CLICKED");
        String msg = getResources().getString(R.string.enter_in_parking_msg);
        LoaderManager.showLoadingDialog(this,getResources().getString(R.string.waiting_title),msg);
        try{
            final Context current = this;
            CurrentUsage.getShared().park_bike(this, new CurrentUsage.ParkBikeHandler() {
                @Override
                public void on_success() {
                    LoaderManager.dismissLoadingDialog();
                    // Must be re-enabled before determinates_parking_dialog, otherwise
                    // go_to_pause_activity would return without navigating.
                    intent_to_pause_enabled = true;
                    RentManager.getShared().getMotorbike().setParking(true);
                    RentManager.getShared().getCurrent_rent().setParking(true);
                    // JUST_PAUSE is not JUST_RENT, so determinates_parking_dialog takes the branch
                    // that navigates.
                    RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.JUST_PAUSE;
                    determinates_parking_dialog();
                }

                @Override
                public void on_error() {
                    LoaderManager.dismissLoadingDialog();
                    intent_to_pause_enabled = true;
                    RedoDialog.show_redo_dialog(current,
                            current.getResources().getString(R.string.redo_msg_generic_error),
                            new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    park_helper();
                                }}, true);
                }

                @Override
                public void on_network_error() {
                    LoaderManager.dismissLoadingDialog();
                    intent_to_pause_enabled = true;
                    RedoDialog.show_redo_dialog(current,
                            current.getResources().getString(R.string.redo_msg_network_error),
                            new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    park_helper();
                                }}, true);

                }

                @Override
                public void on_trunk_open() {
                    LoaderManager.dismissLoadingDialog();
                    intent_to_pause_enabled = true;
                    RedoDialog.show_redo_dialog(current,
                            current.getResources().getString(R.string.on_pause_trunk_open_msg),
                            new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    park_helper();
                                }}, true);
                }

                @Override
                public void on_no_communicating() {
                    LoaderManager.dismissLoadingDialog();
                    intent_to_pause_enabled = true;
                    RedoDialog.show_redo_dialog(current,
                            current.getResources().getString(R.string.redo_msg_not_communicating_with_cup),
                            new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    park_helper();
                                }}, true);
                }

                @Override
                public void on_no_rent_active() {
                    RentManager.getShared().close_rent();
                    intent_to_pause_enabled = true;
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(current,current.getResources().getString(R.string.no_active_rent));
                    MenuManager.home_map(current);
                }

                @Override
                public void on_user_disabled() {
                    LoaderManager.dismissLoadingDialog();
                    intent_to_pause_enabled = true;
                    AlertManager.show_short_alert(current,current.getResources().getString(R.string.user_disabled));
                }
            });
        }catch (User_not_logged_Exception e){
            LoaderManager.dismissLoadingDialog();
            intent_to_pause_enabled = true;
            AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }
    }

    /**
     * Cancels any earlier confirmation so dialogs do not stack. When RENT_ENABLED is false,
     * confirming goes straight to the pause screen with no backend call.
     */
    public void park_btn_click(View v){
        if(confirm_dialog != null){
            confirm_dialog.cancel();
            confirm_dialog = null;
        }
        confirm_dialog = new ConfirmDialog(this, getResources().getString(R.string.pause_on_confirm), new ConfirmDialog.ConfirmDialogHandler() {
            @Override
            public void on_affermative_response() {
                confirm_dialog.cancel();
                if(Configurator.RENT_ENABLED)
                    park_helper();
                else
                    go_to_pause_activity();
            }

            @Override
            public void on_negative_response() {
                confirm_dialog.cancel();
            }
        });
        confirm_dialog.show();
    }

    /**
     * Swaps the button for the spinner before the request. When RENT_ENABLED is false nothing
     * restores the button until the next onResume.
     */
    public void trunk_btn_click(View v){
        trunk_button_and_spinner(TrunkSpinMod.SPINNER);
        if(Configurator.RENT_ENABLED){
            try{
                final Context currentCTX = this;
                CurrentUsage.getShared().open_trunk(this, new CurrentUsage.Trunk_Handler() {
                    @Override
                    public void on_success() {
                        // On success the spinner stays for 8000 ms before the button returns;
                        // exceptions from that delayed view update are swallowed.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try{
                                    trunk_button_and_spinner(TrunkSpinMod.BTN);
                                }catch (Exception ex){

                                }
                            }
                        }, 8000);
                    }

                    @Override
                    public void on_error() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        // A generic error shows a short alert and also a retry dialog.
                        AlertManager.show_short_alert(currentCTX,getResources().getString(R.string.error_generic));
                        RedoDialog.show_redo_dialog(currentCTX,
                                currentCTX.getResources().getString(R.string.redo_msg_generic_error),
                                new RedoDialog.Redo_Handler() {
                                    @Override
                                    public void repeat_button_clicked() {
                                        // Retries pass a null view, which trunk_btn_click never
                                        // reads.
                                        trunk_btn_click(null);
                                    }
                                }, true);
                    }

                    @Override
                    public void on_network_error() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        RedoDialog.show_redo_dialog(currentCTX,
                                currentCTX.getResources().getString(R.string.redo_msg_network_error),
                                new RedoDialog.Redo_Handler() {
                                    @Override
                                    public void repeat_button_clicked() {
                                        trunk_btn_click(null);
                                    }
                                }, true);
                    }

                    @Override
                    public void on_no_communicating() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        RedoDialog.show_redo_dialog(currentCTX,
                                currentCTX.getResources().getString(R.string.redo_msg_not_communicating_with_cup),
                                new RedoDialog.Redo_Handler() {
                                    @Override
                                    public void repeat_button_clicked() {
                                        trunk_btn_click(null);
                                    }
                                }, true);
                    }

                    @Override
                    public void on_no_rent_active() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        RentManager.getShared().close_rent();
                        AlertManager.show_short_alert(currentCTX,currentCTX.getResources().getString(R.string.no_active_rent));
                        MenuManager.home_map(currentCTX);
                    }

                    @Override
                    public void on_user_disabled() {
                        trunk_button_and_spinner(TrunkSpinMod.BTN);
                        AlertManager.show_short_alert(currentCTX,currentCTX.getResources().getString(R.string.user_disabled));
                    }
                });
            }catch (User_not_logged_Exception e){
                AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
                MenuManager.back_login(this);
            }
        }
    }

    /**
     * BTN shows the button and hides the spinner, and SPINNER does the reverse; the two are never
     * visible together.
     */
    private enum TrunkSpinMod { SPINNER,BTN }
    private void trunk_button_and_spinner(TrunkSpinMod mod){
        if(mod == TrunkSpinMod.BTN){
            trunkProgrewss.setVisibility(View.INVISIBLE);
            trunkButton.setVisibility(View.VISIBLE);
        }else{
            trunkProgrewss.setVisibility(View.VISIBLE);
            trunkButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only moves to the helmet-return screen; no backend call is made here.
     */
    public void stop_rent_btn_click(View v){
        go_to_repose_helmet_activity();
    }

    /**
     * Opens a full-screen dialog with a MapView, stretched to match the parent and anchored at the
     * bottom. Once the map is ready, gMap is set and the markers are loaded. Dismiss or cancel
     * clears gMap so later callbacks skip drawing.
     */
    public void map_btn_click(View v){
        BottomDialogMap dialog = new BottomDialogMap(this);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (gMap != null) {
                    gMap = null;
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (gMap != null) {
                    gMap = null;
                }
            }
        });
        ImageButton repositionButton = dialog.findViewById(R.id.bottomsheet_userreposition_button);
        repositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gMap != null) {
                    // With no current location, the last known location is requested and the
                    // camera is not moved on this click; otherwise the camera centres on the user
                    // at zoom 17.
                    Location location = MMLocationManager.getInstance().getCurrentUserLocation();
                    if (location == null) {
                        MMLocationManager.getInstance().getLastKnownLocation();
                    }
                    else {
                        location = MMLocationManager.getInstance().getCurrentUserLocation();
                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(), location.getLongitude()),17f));
                    }
                }
            }
        });

        ImageButton reloadButton = dialog.findViewById(R.id.bottomsheet_reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllAvailableScooters();
            }
        });

        MapView mapView = dialog.findViewById(R.id.bottomsheet_map);
        // Initialised before the map view is used so the marker and camera factories are ready.
        MapsInitializer.initialize(this);

        // A MapView outside a fragment needs its lifecycle calls forwarded, so onCreate and
        // onResume are called by hand here.
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();

        final Context ctx = this;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                gMap = googleMap;
                setupMapUI(googleMap);
                MMLocationManager.getInstance().prepareForUserLocation(ctx,googleMap);
                getAllAvailableScooters();
            }
        });

        dialog.show();
    }

    /**
     * Clears the map and adds a gray marker, with an address snippet, for the rented bike. It then
     * asks the backend for zones and available bikes, adds a marker for each bike and draws the
     * zones. A marker click refreshes the snippet from allMotorbikes.
     */
    public void getAllAvailableScooters() {
        if (gMap == null)
            return;

        // Removes the markers and polygons of the previous load, so a reload does not duplicate
        // them.
        gMap.clear();
        if (RentManager.getShared().getMotorbike() != null){
            Motorbike scooter = RentManager.getShared().getMotorbike();
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.rendadex_pin_gray);

            // For plate AB123 and 30 km the title is "AB123 (<autonomy_km text> 30 km)". The click
            // listener takes the text before the first space as the plate, so a plate must contain
            // no space.
            String plate = scooter.getPlate() + " (" +
                    this.getResources().getString(R.string.autonomy_km) + " " +
                    Integer.toString(scooter.get_km_autonomy())+ " km)";

            String position = MapsUtility.getLocationStringFromCoordinates(this, scooter.getPosition());
            final MarkerOptions mk = new MarkerOptions().icon(icon).title(plate).snippet(position);
            // zIndex 1 draws the rented bike above the other markers, which keep the default of 0.
            mk.zIndex(1.f);
            mk.position(new LatLng(scooter.getPosition().getLatitude(), scooter.getPosition().getLongitude()));
            if (gMap != null && mk != null)
                gMap.addMarker(mk);
        }

        // Emptied before the request and refilled on the UI thread as each bike marker is added.
        this.allMotorbikes.clear();
        final Context ctx = this;
        Nominal_Backend_Manager.getShared().get_zones_and_bikes(this, true, true, true, true, new Nominal_Backend_Manager.Zones_And_Motorbikes_Handler() {
            @Override
            public void success(ArrayList<Motorbike> motorbikes, ArrayList<WorkingZone> workingZones) {

                for (final Motorbike b : motorbikes) {
                    // Each marker is built on its own thread and added, with its bike kept for
                    // clicks, on the UI thread, where allMotorbikes is also cleared and read. gMap
                    // is checked again because the dialog may close in between.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.rendadex_pin);

                            String plate = b.getPlate() + " (" +
                                    getResources().getString(R.string.autonomy_km) + " " +
                                    Integer.toString(b.get_km_autonomy())+ " km)";

                            final MarkerOptions mk = new MarkerOptions().icon(icon).title(plate);
                            mk.position(new LatLng(b.getPosition().getLatitude(), b.getPosition().getLongitude()));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    allMotorbikes.put(b.getPlate(), b);
                                    if (gMap != null && mk != null)
                                        gMap.addMarker(mk);
                                }
                            });
                        }
                    });
                    t.start();
                }

                LoaderManager.dismissLoadingDialog();

                // Zones are drawn straight away, possibly before the marker threads have posted
                // their markers.
                drawZones(workingZones);
            }

            @Override
            public void error() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(ctx,
                        ctx.getResources().getString(R.string.redo_msg_generic_error),
                        new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                getAllAvailableScooters();
                            }
                        }, true);
            }

            @Override
            public void network_error() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(ctx,
                        ctx.getResources().getString(R.string.redo_msg_network_error),
                        new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                getAllAvailableScooters();
                            }
                        }, true);

            }
        });

        // Set on every load, replacing the previous listener.
        gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The title "AB123 (… 30 km)" gives "AB123". The rented bike's snippet is replaced
                // only if the server also returned that plate; returning false keeps the map's
                // default click handling.
                String motorbikeplate = marker.getTitle().split(" ")[0];
                Motorbike mote = allMotorbikes.get(motorbikeplate);
                if (mote != null) {
                    marker.setSnippet(MapsUtility.getLocationStringFromCoordinates(ctx, mote.getPosition()));
                }
                return false;
            }
        });
    }

    /**
     * Asks the server for the rent a second from now, on continue_download_thread; the reply goes
     * to Rent_Info_Continuation_Handler, which calls this again. onPause interrupts the thread.
     */
    private void continue_download_info(){
        if(activity_is_visible == false)
            return;
        final Rent_In_Progress_Activity activity = this;
        continue_download_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep spaces polls one second apart; an interrupt from onPause ends this
                    // thread here before any request is sent.
                    Thread.sleep(1000);
                    CurrentUsage.getShared().get_current_rent_info(activity, new Rent_Info_Continuation_Handler(activity));
                } catch (InterruptedException | User_not_logged_Exception e) {
                    // the screen has gone, or the user has logged out: the sync stops
                }
            }
        });
        continue_download_thread.start();
    }

    /**
     * Called by the handler after every reply, whatever its outcome; it starts the next poll
     * through continue_download_info, which returns if the screen is hidden.
     */
    final void continue_download_helper(){
        if(continue_download_thread != null){
            try {
                continue_download_thread.wait(1000);
            }catch (Exception ex){}
        }
        continue_download_info();
    }

    /**
     * Turns each SingleZone into one polygon with a yellow stroke and a fill of the same colour,
     * and adds it only while the map dialog's map exists.
     */
    private void drawZones(ArrayList<WorkingZone> workingZones){
        for(WorkingZone z : workingZones) {
            for (SingleZone sz : z.getSingleZones()) {
                PolygonOptions po = new PolygonOptions();
                for (MapPoint pt : sz.getCoordinates()) {

                    // A point is dropped only when both its longitude and its latitude match the
                    // fixed point.
                    if (pt.getLongitude() == 9.2356395721436 && pt.getLatitude() == 45.486184603601)
                        continue;

                    po.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
                }
                po.strokeColor(Color.parseColor("#FBBC1E"));
                // The colour string is ARGB, with alpha 0x26 over the same RGB as the stroke, so
                // the fill is mostly transparent.
                po.fillColor(Color.parseColor("#26FBBC1E"));
                // gMap may be null if the dialog closed before the backend replied.
                if (gMap != null)
                    gMap.addPolygon(po);
            }
        }
    }

    public void menu_button_clicked(View v){
        MenuManager.show_menu(this);
    }

    public void telephone_click(View v){
        CallDialog.show_call_dialog(this);
    }

    /**
     * finish removes this screen, so back cannot return to a rent that is being ended.
     */
    private void go_to_repose_helmet_activity(){
        Intent intent = new Intent(this, Repose_Helmet_Activity.class);
        startActivity(intent);
        finish();
    }

    private void go_to_pause_activity(){
        // Navigation happens only once per resume, only while visible, and not while a park
        // request is pending.
        if(intent_to_pause_performed || !activity_is_visible || !intent_to_pause_enabled){
            return;
        }
        // Set before starting the activity so any further calls in the same cycle return at the
        // guard.
        intent_to_pause_performed = true;
        Intent intent = new Intent(this, In_Pause_Activity.class);
        startActivity(intent);
        finish();
    }
}
