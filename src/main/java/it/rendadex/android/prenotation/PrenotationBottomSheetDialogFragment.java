/*
 * Shows the bottom sheet for the user's current motorbike reservation: plate, autonomy and
 * distance, a countdown, and buttons to start the rent or cancel the reservation. onStart fills
 * the sheet, starts a one-second countdown and, when the host is MapsActivity, hides or shifts the
 * map controls. It also registers two runnables with ObservingService so that the marker, camera
 * framing and route are drawn once both the map and the user position are ready. onStop undoes
 * each of these UI and observer changes. setPrenotation must be called before the sheet starts,
 * because a null motorbike makes onStart load it by the prenotation's plate.
 */
package it.rendadex.android.prenotation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import helper.AlertManager;
import helper.Configurator;
import helper.DirectionAPIUtility;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.maps_home.MMLocationManager;
import it.rendadex.android.maps_home.MapsActivity;
import it.rendadex.android.maps_home.MapsUtility;
import it.rendadex.android.maps_home.ObservingService;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.RentManager.RentManager;

import java.util.Timer;
import java.util.TimerTask;

import rendadex.entities.Motorbike;
import rendadex.entities.Prenotation;

public class PrenotationBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Reservation length in seconds. The countdown subtracts the seconds elapsed since the
     * reservation timestamp, so 1200 gives a 20-minute window.
     */
    static int MAX_PRENOT_TIME = 1200;
    /**
     * Set by mapRunnable when MAP_OK is posted. Together with position_ok it gates the
     * notification-driven call to setupNavigation.
     */
    private boolean map_ok = false;
    private boolean position_ok = false;
    /**
     * Becomes true only after a route request has started. It stops the observer runnables from
     * requesting a second route, but direct calls to setupNavigation do not check it.
     */
    private boolean navigationEnabled = false;
    Prenotation prenotation;
    Motorbike motorbike;
    ImageButton menuButton;
    TextView timeLeftTextView;
    TextView motorbikePlate;
    TextView motorbikeAutonomy;
    TextView motorbikeDistance;
    /**
     * Ticks on a background thread. onStop cancels it and sets it to null so no further ticks
     * touch views.
     */
    Timer timerTimeLeft;
    /**
     * Pixel offset added to the vertical buttons and call button in onStart and subtracted in
     * onStop. The two calls must stay paired or the buttons drift on each start/stop cycle.
     */
    private static final float VERTICAL_BUTTONS_Y_DELTA = 95;
    LinearLayout timerBox;
    /**
     * Both runnables are kept so onStop can unregister the same instances it registered.
     */
    Runnable mapRunnable;
    Runnable positionRunnable;
    /**
     * Host activity, taken from the context in setupFullUI. Several methods cast it to
     * MapsActivity.
     */
    Activity act;

    /**
     * Taken from the sheet's layout params in setupDialog. onStart casts it to BottomSheetBehavior
     * to expand the sheet.
     */
    private CoordinatorLayout.Behavior behavior;

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        // NOT_TOUCH_MODAL passes touches outside the sheet to the map behind it, and clearing
        // DIM_BEHIND leaves the map undimmed.
        super.setupDialog(dialog, style);
        Window window = getDialog().getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            setStyle(R.style.MaterialDialogSheet, R.style.MaterialDialogSheet);

        View contentView = View.inflate(getContext(), R.layout.bottom_sheet_dialog_prenotation, null);
        dialog.setContentView(contentView);
        // The inflated view's parent is the bottom sheet container inside a CoordinatorLayout, so
        // its layout params hold the behavior that drives sliding.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        behavior = layoutParams.getBehavior();
        // Peek height 160 is the strip left visible when collapsed. setupNavigation subtracts the
        // same 160 from the map height when framing the camera.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(160);
        }
        setupFullUI(contentView);

    }

    private void setupFullUI(View contentView) {
        // The menu button and timer box belong to the activity layout, not the sheet, so they are
        // looked up through act. The sheet's own labels come from contentView.
        act = (Activity) getContext();
        menuButton = act.findViewById(R.id.menuButtonMaps_prenotation);
        timerBox = act.findViewById(R.id.map_timer_linearlayout);
        timeLeftTextView = timerBox.findViewById(R.id.map_timer_time);
        motorbikePlate = contentView.findViewById(R.id.prenot_sheet_plate);
        motorbikeAutonomy = contentView.findViewById(R.id.prenot_sheet_autonomy);
        motorbikeDistance = contentView.findViewById(R.id.prenot_sheet_distanceTextV);
        Button startRent = contentView.findViewById(R.id.prenot_sheet_start_rent);
        startRent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The call only checks login. A missing session throws
                    // User_not_logged_Exception, which shows an alert and sends the user back to
                    // login instead of starting the rent.
                    CurrentUsage.getShared().get_logged_user_();
                    start_race_intent();
                }catch (User_not_logged_Exception e){
                    AlertManager.show_short_alert(act,act.getResources().getString(R.string.user_not_logged));
                    MenuManager.back_login(act);
                }
            }
        });

        Button cancelButton = contentView.findViewById(R.id.prenot_sheet_prenotbutton);
        cancelButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel_prenotation_action();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        ((BottomSheetBehavior)behavior).setState(BottomSheetBehavior.STATE_EXPANDED);
        setupTimer();
        // A motorbike passed through setPrenotation is shown at once. Otherwise it is fetched, and
        // the success callback fills the labels and tries navigation.
        if (motorbike != null) setupMotorbikeInfo();
        else get_motorbike_info();
        // Exact class comparison, so subclasses of MapsActivity do not get the control hiding or
        // button shifting.
        if (act.getClass().equals(MapsActivity.class)){
            LinearLayout searchBar = act.findViewById(R.id.searchBar_dialog_linearlay);
            searchBar.setVisibility(View.INVISIBLE);
            ImageButton reloadButton = act.findViewById(R.id.map_reload_button);
            ImageButton zoomincustom = act.findViewById(R.id.map_zoomin);
            ImageButton zoomoutcustom = act.findViewById(R.id.map_zoomout);
            reloadButton.setVisibility(View.INVISIBLE);
            zoomincustom.setVisibility(View.INVISIBLE);
            zoomoutcustom.setVisibility(View.INVISIBLE);
            LinearLayout verticalButtons= act.findViewById(R.id.maps_verticalbuttons);
            // Moves the vertical buttons down by the delta to make room for the timer box. onStop
            // subtracts it again.
            verticalButtons.setY(verticalButtons.getY()+VERTICAL_BUTTONS_Y_DELTA);
            timerBox.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            ImageButton call_button = act.findViewById(R.id.call_button_onprenotation);
            call_button.setY(call_button.getY()+VERTICAL_BUTTONS_Y_DELTA);
            call_button.setVisibility(View.VISIBLE);
        }
        // First direct attempt. It does nothing visible if the map or motorbike is still null, and
        // it skips the route when no user location is known, leaving the notifications to retry.
        setupNavigation();
        // Runs when MAP_OK is posted. It draws navigation only if a position already arrived and
        // no route request has started yet.
        mapRunnable = new Runnable(){
            // qui avviare il setupnavigation
            @Override
            public void run() {
                map_ok = true;
                if (position_ok && !navigationEnabled)setupNavigation();
            }
        };
        // Runs on each POSITION_OK. Besides the navigation gate, it refreshes the distance label
        // every time, so the distance follows the user.
        positionRunnable = new Runnable(){
            // qui avviare il setupnavigation
            @Override
            public void run() {
                position_ok = true;
                if (map_ok && !navigationEnabled)setupNavigation();
                updateDistanceLabel();
            }
        };
        ObservingService.defaultCenter().addFunctionForNotification(ObservingService.MAP_OK,mapRunnable);
        ObservingService.defaultCenter().addFunctionForNotification(ObservingService.POSITION_OK,positionRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the countdown before the views it updates are hidden.
        if (timerTimeLeft != null){
            timerTimeLeft.cancel();
            timerTimeLeft = null;
        }
        // Mirror of onStart: restores the controls and subtracts the same offset. It is applied
        // under the same exact-class check so the shifts stay balanced.
        if (act.getClass().equals(MapsActivity.class)){
            LinearLayout searchBar = act.findViewById(R.id.searchBar_dialog_linearlay);
            searchBar.setVisibility(View.VISIBLE);
            ImageButton reloadButton = act.findViewById(R.id.map_reload_button);
            ImageButton zoomincustom = act.findViewById(R.id.map_zoomin);
            ImageButton zoomoutcustom = act.findViewById(R.id.map_zoomout);
            reloadButton.setVisibility(View.VISIBLE);
            zoomincustom.setVisibility(View.VISIBLE);
            zoomoutcustom.setVisibility(View.VISIBLE);
            LinearLayout verticalButtons= act.findViewById(R.id.maps_verticalbuttons);
            verticalButtons.setY(verticalButtons.getY()-VERTICAL_BUTTONS_Y_DELTA);
            timerBox.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
            ImageButton call_button = act.findViewById(R.id.call_button_onprenotation);
            call_button.setY(call_button.getY()-VERTICAL_BUTTONS_Y_DELTA);
            call_button.setVisibility(View.INVISIBLE);
        }
        if (mapRunnable != null) ObservingService.defaultCenter().removeFunctionForNotification(ObservingService.MAP_OK,mapRunnable);
        if (positionRunnable != null) ObservingService.defaultCenter().removeFunctionForNotification(ObservingService.POSITION_OK,positionRunnable);
        // Clears the shared reference to this sheet.
        MapsUtility.bottomDialog = null;
    }

    /**
     * Stores the reservation and its bike for onStart. Pass a null motorbike to have it fetched by
     * the reservation's plate.
     */
    public void setPrenotation(Prenotation prenotation, Motorbike motorbike) {
        this.prenotation = prenotation;
        this.motorbike = motorbike;
    }

    private void setupTimer() {
        // The timestamp comes from the shared prenotation in use, not from the prenotation field,
        // so both must describe the same reservation.
        final int prenotTS = CurrentUsage.getShared().get_prenotation_in_use().getRes_timestamp();
        timerTimeLeft = new Timer();
        timerTimeLeft.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Worked example: reserved at T, now T+75 gives timeLeft 1125, sec 1125 % 60 = 45,
                // min (1125 % 3600) / 60 = 18, and the label reads "18 : 45".
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                int timeSinceReservation = currentTime - prenotTS;
                final int timeLeft = MAX_PRENOT_TIME - timeSinceReservation;
                String stringToAdd = "00 : 00";
                // A negative timeLeft keeps the "00 : 00" default instead of showing negative
                // numbers.
                if (timeLeft >= 0) {
                    int sec = timeLeft % 60;
                    int min = (timeLeft % 3600) / 60;
                    stringToAdd =  (min > 9 ? Integer.toString(min): "0" + Integer.toString(min)) + " : " + (sec > 9 ? Integer.toString(sec): "0" + Integer.toString(sec));
                }
                final String finalStringToAdd = stringToAdd;
                // Views can be changed only on the UI thread, so the computed text and expiry
                // check are posted there.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timeLeftTextView != null) timeLeftTextView.setText(finalStringToAdd);
                        // At zero or below the reservation has expired. The sheet closes, the
                        // shared reservation is cleared, and the map is wiped and its data
                        // reloaded. The cast assumes the host is MapsActivity.
                        if (timeLeft <= 0) {
                            dismiss();
                            MapsUtility.bottomDialog = null;
                            CurrentUsage.getShared().set_prenotation_in_use(null);
                            MapsActivity act = (MapsActivity) PrenotationBottomSheetDialogFragment.this.act;
                            act.getmMap().clear();
                            act.retriveData();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Asks the backend for the bike's details by the reservation's plate. Each error path shows a
     * redo dialog whose button re-enters this method, and the null guard makes a retry after a
     * success do nothing.
     */
    private void get_motorbike_info() {
        if (motorbike == null){
            try {
                CurrentUsage.getShared().get_motorbike_info(act, prenotation.getCar_plate(), new Nominal_Backend_Manager.Information_Bike_Info_Handler() {
                    @Override
                    public void succes(Motorbike b) {
                        // Stores the bike before filling the labels and drawing navigation, since
                        // both read the field.
                        motorbike = b;
                        setupMotorbikeInfo();
                        setupNavigation();
                    }
                    @Override
                    public void network_error() {
                        RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                get_motorbike_info();
                            }
                        }, true);

                    }
                    @Override
                    public void generic_error() {
                        RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                get_motorbike_info();
                            }
                        }, true);
                    }

                    @Override
                    public void no_communication_with_cup() {
                        RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                get_motorbike_info();
                            }
                        }, true);
                    }
                });
            }catch(User_not_logged_Exception e){
                // A missing session here only logs and alerts. Unlike the button paths, it does
                // not go back to login.
                Log.d("Get motorbike info","pren act -  not logged exp generated");
                AlertManager.show_short_alert(act,act.getResources().getString(R.string.user_not_logged));
            }
        }
    }

    private void setupMotorbikeInfo() {
        // The plate is shown upper-cased. Distance is filled asynchronously by
        // updateDistanceLabel.
        motorbikePlate.setText(motorbike.getPlate().toUpperCase());
        updateDistanceLabel();
        motorbikeAutonomy.setText(Integer.toString(motorbike.getAutonomy()) + " " + getContext().getResources().getString(R.string.autonomy_km));
    }

    /**
     * Computes the straight-line distance in meters on a new background thread and posts the
     * rounded value to the label. It returns without change when the user location or the bike is
     * missing, and a later POSITION_OK retries it.
     */
    private void updateDistanceLabel(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once: a cancel on the main thread may set the field to null meanwhile.
                Motorbike motorbike = PrenotationBottomSheetDialogFragment.this.motorbike;
                if (MMLocationManager.getInstance().getCurrentUserLocation() == null || motorbike == null) return;
                float[] results = new float[1];
                android.location.Location.distanceBetween(MMLocationManager.getInstance().getCurrentUserLocation().getLatitude(),MMLocationManager.getInstance().getCurrentUserLocation().getLongitude(), motorbike.getPosition().getLatitude(),motorbike.getPosition().getLongitude(), results);
                // Math.round turns, for example, 1234.6 m into 1235 before formatting.
                final int roundedDistance = Math.round(results[0]);
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        motorbikeDistance.setText(MapsUtility.getRoundedDistanceString(getContext(),roundedDistance));
                    }
                });
            }
        }).start();
    }

    /**
     * distance is the rounded distance in meters. With the proximity check on, 999.5 m rounds to 1000
     * and the rent is refused.
     */
    private void start_race_intent(){
        // The location is read once so the null check and the distance use the same fix.
        Location current_position = MMLocationManager.getInstance().getCurrentUserLocation();
        // With no known position, or the bike not loaded yet, the start is refused with the same
        // "too far" message.
        if (current_position == null || motorbike == null) {
            AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_too_far));
            return;
        }

        float[] results = new float[1];
        android.location.Location.distanceBetween(current_position.getLatitude(),current_position.getLongitude(), motorbike.getPosition().getLatitude(),motorbike.getPosition().getLongitude(), results);
        final int distance = Math.round(results[0]);
        // When the proximity flag is off, any distance passes. When it is on, 1000 m or more is
        // refused and the sheet stays open.
        if (Configurator.PROXIMITY_CHECK_ENABLED && distance >= 1000) {
            AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_too_far));
        }
        else {
            // The sheet is closed and its shared reference cleared before the plate is handed to
            // RentManager. The rent screen is launched only from MapsActivity; on any other host,
            // only the plate is set.
            dismiss();
            MapsUtility.bottomDialog = null;
            RentManager.getShared().setPlate_of_rent_target(motorbike.getPlate());
            if (act.getClass() == MapsActivity.class) ((MapsActivity)act).perform_rent_intent();
        }
    }

    /**
     * Wipes the map, adds a gray pin with the plate as title at the bike, and, when the user
     * location is known, frames both points and starts a route request. With no map or no bike it
     * does nothing. With no location only the pin is added and navigationEnabled stays false, so
     * the next observer notification tries again.
     */
    public void setupNavigation() {
        //show directions from current location to destination (motorbike)
        MapsActivity act = (MapsActivity)this.act;
        if (act.getmMap() != null) {
            act.getmMap().clear();
            if (motorbike != null) {
                BitmapDescriptor pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.rendadex_pin_gray);
                MarkerOptions optionsMarkerDestination = new MarkerOptions().icon(pinIcon).title(motorbike.getPlate());
                optionsMarkerDestination.position(new LatLng(motorbike.getPosition().getLatitude(), motorbike.getPosition().getLongitude()));
                act.getmMap().addMarker(optionsMarkerDestination);

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                if (MMLocationManager.getInstance().getCurrentUserLocation() != null) {
                    LatLng currentPosition = new LatLng(MMLocationManager.getInstance().getCurrentUserLocation().getLatitude(), MMLocationManager.getInstance().getCurrentUserLocation().getLongitude());

                    bounds.include(currentPosition);
                    bounds.include(optionsMarkerDestination.getPosition());
                    LatLngBounds lb = bounds.build();
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    int width = displaymetrics.widthPixels;
                    // The map height excludes the 160 px peek strip, and padding is 35% of the
                    // width. On a 1080 px wide screen that is 378 px around the two points.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(lb, width, height - 160, (int) (width * 0.35));

                    act.getmMap().animateCamera(cu);
                    // The loading dialog is shown only now that the route request starts, and
                    // closed by its callbacks.
                    LoaderManager.showLoadingDialog(act, act.getResources().getString(R.string.waiting_title), act.getResources().getString(R.string.calculating_path_msg));
                    DirectionAPIUtility direction = new DirectionAPIUtility(this.act, currentPosition, optionsMarkerDestination.getPosition(),act.getmMap());
                    direction.setHandler(new DirectionAPIUtility.DirectionAPIUtilityHandler() {
                        @Override
                        public void onSuccess() {
                            LoaderManager.dismissLoadingDialog();
                        }

                        @Override
                        public void onError() {
                            LoaderManager.dismissLoadingDialog();
                            RedoDialog.show_redo_dialog(act, act.getApplicationContext().getResources().getString(R.string.error_retriving_path_too_far), new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    // Retrying re-enters setupNavigation, which clears the map and
                                    // redraws the pin before requesting the route again.
                                    setupNavigation();
                                }
                            }, true);
                        }
                    });
                    direction.start();
                    // Set right after start(), not on success, so a failed route still blocks
                    // notification-driven retries. Only the redo button or a direct call starts
                    // another request.
                    navigationEnabled = true;
                }
            }
        }
    }

    /**
     * Shows a loader, asks the backend to cancel the reservation, and reacts per outcome. Each
     * error path closes the loader and offers a retry that re-enters the whole method, including a
     * new loader.
     */
    public void cancel_prenotation_action(){
        final String wait_message_title = act.getResources().getString(R.string.cancel_prenotation_title);
        final String wait_message_body = act.getResources().getString(R.string.cancel_prenotation_msg);
        LoaderManager.showLoadingDialog(act, wait_message_title, wait_message_body);
        // The activity is captured once so the success path uses the same context it started with.
        final Context currentActivity = act;
        CurrentUsage.CancelPrenHandler cancelHandler = new CurrentUsage.CancelPrenHandler() {
            @Override
            public void success() {
                // Clearing the shared reservation and the motorbike field first makes pending
                // distance updates return early, through their snapshot check, instead of using
                // the cancelled bike.
                CurrentUsage.getShared().set_prenotation_in_use(null);
                motorbike = null;
                LoaderManager.dismissLoadingDialog();
                // completed with success
                AlertManager.show_short_alert(currentActivity, currentActivity.getResources().getString(R.string.success_msg));
                PrenotationBottomSheetDialogFragment.this.dismiss();
                MapsUtility.bottomDialog = null;
                MapsActivity act = (MapsActivity) currentActivity;
                // The cast assumes a MapsActivity host. The map is wiped so the route and pin
                // vanish before the data reload.
                act.getmMap().clear();
                act.retriveData();
                MMLocationManager.getInstance().getLastKnownLocation();
            }
            @Override
            public void network_error() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        cancel_prenotation_action();
                    }
                }, true);
            }
            @Override
            public void generic_error() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        cancel_prenotation_action();
                    }
                }, true);
            }

            @Override
            public void no_communication_with_cup() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        cancel_prenotation_action();
                    }
                }, true);
            }
        };

        try {
            CurrentUsage.getShared().cancel_current_prenotation(act, cancelHandler);
        }catch (User_not_logged_Exception e){
            // The loader shown above is closed before redirecting, since no backend callback will
            // close it.
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(currentActivity,act.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(act);
        }
    }

    /**
     * Turns the hidden state back into collapsed, so swiping the sheet down leaves the 160 px peek
     * strip visible instead of removing the sheet.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                ((BottomSheetBehavior)behavior).setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };
}
