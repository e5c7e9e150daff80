/*
 * Shows the bottom-sheet dialog for an active prenotation over the map screen. It displays a
 * per-second countdown of the time left, the reserved motorbike's plate, autonomy and distance,
 * and a route from the user to the bike, with buttons to start the rent or cancel. onStart starts
 * the timer, shows or fetches the bike, rearranges the activity's map controls and subscribes to
 * the MAP_OK and POSITION_OK notifications; onStop undoes each of these. The route is drawn as
 * soon as the map, a user position and the bike all exist, whichever arrives last. Expiry, a
 * successful cancel and an accepted rent start each dismiss the dialog and clear
 * MapsUtility.bottomDialog.
 */
package it.rendadex.android.prenotation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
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

/**
 * The expiry, cancellation and navigation paths cast act to MapsActivity. The timer box, menu
 * button and call button belong to the activity's layout, not the dialog's; this class only drives
 * their visibility and position.
 */
public class PrenotationDialog extends Dialog {

    //maximum prenotation duration in seconds, used to calculate time left
    static int MAX_PRENOT_TIME = 20 * 60;

    /**
     * Offset in pixels. onStart adds it to the vertical button column and the call button, and
     * onStop subtracts it, so the two calls must stay paired for the buttons to return to where
     * they were.
     */
    private static final float VERTICAL_BUTTONS_Y_DELTA = 95;

    /**
     * Null until set through setPrenotation or fetched by get_motorbike_info, and set back to null
     * after a successful cancel. Every method that reads it either checks for null or is reached
     * only after it has been set.
     */
    Motorbike motorbike;
    /**
     * Only its car plate is read here, to fetch the bike when none was supplied; the timer reads
     * CurrentUsage's prenotation in use instead.
     */
    Prenotation prenotation;
    Activity act;
    LinearLayout timerBox;
    ImageButton menuButton;
    TextView motorbikePlate, motorbikeAutonomy, timeLeftTextView, motorbikeDistance;
    /**
     * Non-null only while a countdown runs; onStop, parentResume and expiry each cancel it and set
     * it to null.
     */
    Timer timerTimeLeft;
    /**
     * The countdown's clock, in seconds: set from the response timestamp when the dialog starts and
     * kept when parentResume rebuilds the timer.
     */
    int[] currentTS;

    // used to understand if navigation has already been created
    private boolean map_ok = false;
    /**
     * These flags only ever become true, inside the notification runnables, and nothing here
     * resets them. Whichever runnable finds the other flag already set is the one that starts
     * navigation.
     */
    private boolean position_ok = false;
    /**
     * Becomes true as soon as a route request starts, not when it succeeds, so later notifications
     * don't draw the route again; a failed request is retried only through the redo dialog.
     */
    private boolean navigationEnabled = false;

    /**
     * Kept as fields so that onStop unregisters the same instances that onStart registered.
     */
    Runnable mapRunnable, positionRunnable;


    public PrenotationDialog(Activity act) {
        super(act);
        this.act = act;
    }

    /**
     * The id is passed to Dialog as its theme resource.
     */
    public PrenotationDialog(Activity act, int id) {
        super(act, id);
        this.act = act;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built once for each dialog instance, while onStart and onStop may run several
        // times on the same views.
        setupFullUI();
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so a new one is built. The count
     * goes on from its last tick.
     */
    public void parentResume() {
        if(timerTimeLeft!=null) {
            timerTimeLeft.cancel();
            timerTimeLeft = null;
        }
        // setupTimer finds currentTS non-null and keeps counting from it, unlike onStart, which
        // sets it to null first.
        setupTimer();
    }

    private void setupFullUI() {
        // don't dim the activity behind and let touches outside the dialog reach it
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Android accepts requestWindowFeature only before setContentView, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(act).inflate(R.layout.bottom_sheet_dialog_prenotation, null, false);
        setContentView(v);

        // Looked up through act, not through v, because these views are part of the map screen.
        menuButton = act.findViewById(R.id.menuButtonMaps_prenotation);

        timerBox = act.findViewById(R.id.map_timer_linearlayout);
        timeLeftTextView = timerBox.findViewById(R.id.map_timer_time);

        motorbikePlate = v.findViewById(R.id.prenot_sheet_plate);
        motorbikeAutonomy = v.findViewById(R.id.prenot_sheet_autonomy);
        motorbikeDistance = v.findViewById(R.id.prenot_sheet_distanceTextV);

        // The dialog's findViewById can find this button only because setContentView has already
        // run.
        Button start_rent_button = findViewById(R.id.prenot_sheet_start_rent);

        start_rent_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get_logged_user_ is called only for its exception: with no logged user the rent
                // is not started, and the user is alerted and sent back to login.
                try {
                    CurrentUsage.getShared().get_logged_user_();
                    start_race_intent();
                } catch (User_not_logged_Exception e) {
                    AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_not_logged));
                    MenuManager.back_login(act);
                }

            }
        });
        Button cancel_prenot_button = findViewById(R.id.prenot_sheet_prenotbutton);
        cancel_prenot_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel_prenotation_action();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Setting the clock to null makes each new show restart the countdown from the stored
        // response timestamp, while parentResume keeps the running count.
        currentTS = null;
        setupTimer();
        // A bike given through setPrenotation is shown at once; otherwise it is fetched, and the
        // success callback shows it and draws the route.
        if(motorbike!=null)setupMotorbikeInfo();
        else get_motorbike_info();

        //Modify map dimensions and position
        if (act.getClass().equals(MapsActivity.class)) {
            LinearLayout searchBox = act.findViewById(R.id.searchBar_dialog_linearlay);
            searchBox.setVisibility(View.INVISIBLE);
            ImageButton _reloadButton = act.findViewById(R.id.map_reload_button);
            ImageButton _zoomInButton = act.findViewById(R.id.map_zoomin);
            ImageButton _zoomOutButton = act.findViewById(R.id.map_zoomout);

            _reloadButton.setVisibility(View.INVISIBLE);
            _zoomInButton.setVisibility(View.INVISIBLE);
            _zoomOutButton.setVisibility(View.INVISIBLE);

            LinearLayout verticalButtons = act.findViewById(R.id.maps_verticalbuttons);
            // Moved down by the same delta that onStop subtracts.
            verticalButtons.setY(verticalButtons.getY() + VERTICAL_BUTTONS_Y_DELTA);

            timerBox.setVisibility(View.VISIBLE); // this must appear to show time left for prenotation
            menuButton.setVisibility(View.VISIBLE);

            ImageButton call_button = act.findViewById(R.id.call_button_onprenotation);
            call_button.setY(call_button.getY() + VERTICAL_BUTTONS_Y_DELTA);
            call_button.setVisibility(View.VISIBLE);
        }

        // First attempt. It does nothing when the map, the bike or the user position is missing,
        // and leaves the notification runnables below to retry.
        setupNavigation();
        mapRunnable = new Runnable() {
            @Override
            public void run() {
                map_ok = true;
                if(position_ok && !navigationEnabled) setupNavigation();
            }
        };
        positionRunnable = new Runnable() {
            @Override
            public void run() {
                position_ok = true;
                if(map_ok && !navigationEnabled) setupNavigation();

                // The distance label is recomputed on each POSITION_OK notification delivered
                // while the dialog is started.
                updateDistanceLabel();
            }
        };
        // Registration comes after the direct setupNavigation call, so notifications fired earlier
        // are not seen here; the direct call covers a map and position that are already available.
        ObservingService.defaultCenter().addFunctionForNotification(ObservingService.MAP_OK, mapRunnable);
        ObservingService.defaultCenter().addFunctionForNotification(ObservingService.POSITION_OK, positionRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // ferma il timer
        if(timerTimeLeft!=null) {
            timerTimeLeft.cancel();
            timerTimeLeft=null;
        }

        //restore activity to previous state
        if (act.getClass().equals(MapsActivity.class)) {
            LinearLayout searchBox = act.findViewById(R.id.searchBar_dialog_linearlay);
            searchBox.setVisibility(View.VISIBLE);
            ImageButton _reloadButton = act.findViewById(R.id.map_reload_button);
            ImageButton _zoomInButton = act.findViewById(R.id.map_zoomin);
            ImageButton _zoomOutButton = act.findViewById(R.id.map_zoomout);

            _reloadButton.setVisibility(View.VISIBLE);
            _zoomInButton.setVisibility(View.VISIBLE);
            _zoomOutButton.setVisibility(View.VISIBLE);

            LinearLayout verticalButtons = act.findViewById(R.id.maps_verticalbuttons);
            // Reverses the shift applied in onStart.
            verticalButtons.setY(verticalButtons.getY() - VERTICAL_BUTTONS_Y_DELTA);

            timerBox.setVisibility(View.INVISIBLE); // this must not appear
            menuButton.setVisibility(View.INVISIBLE);

            ImageButton call_button = act.findViewById(R.id.call_button_onprenotation);
            call_button.setY(call_button.getY() - VERTICAL_BUTTONS_Y_DELTA);
            call_button.setVisibility(View.INVISIBLE);
        }

        if (mapRunnable != null)
            ObservingService.defaultCenter().removeFunctionForNotification(ObservingService.MAP_OK, mapRunnable);
        if (positionRunnable != null)
            ObservingService.defaultCenter().removeFunctionForNotification(ObservingService.POSITION_OK, positionRunnable);
        MapsUtility.bottomDialog = null; //remove reference of this dialog from bottomDialog variable of MapsUtilities class
    }

    /**
     * Call before show so the bike is displayed without a backend fetch; get_motorbike_info also
     * needs the prenotation for the plate.
     */
    public void setPrenotation(Prenotation p,Motorbike m) {
        prenotation = p;
        motorbike=m;
    }


    private void setupTimer() {
        // Elapsed time is currentTS minus res_timestamp. currentTS starts at the response
        // timestamp and advances by one on each tick.
        int prenotTS = CurrentUsage.getShared().get_prenotation_in_use().getRes_timestamp();
        // Single-element array so the anonymous TimerTask can change it; a rebuilt timer goes on
        // with the same one.
        if (currentTS == null) currentTS = new int[]{CurrentUsage.getShared().get_prenotation_in_use().getResponse_timestamp()};
        final int[] currentTS = this.currentTS;
        timerTimeLeft = new Timer();
        // Fixed rate with no initial delay: the first tick runs at once and already adds one
        // second.
        timerTimeLeft.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                currentTS[0]++;
                // Example: res_timestamp 1000 and response timestamp 1100 give currentTS 1101 on
                // the first tick, so 101 seconds have passed and timeLeft is 1200 - 101 = 1099.
                final int timeLeft = MAX_PRENOT_TIME - (currentTS[0] -prenotTS);
                Log.d("TIME PASSED",Integer.toString( currentTS[0]-prenotTS));
                String stringToAdd = "00 : 00";
                // A negative timeLeft leaves the display at 00 : 00.
                if (timeLeft >= 0) {
                    int sec = timeLeft % 60;
                    // Continuing the example, 1099 gives sec 19 and min 18, shown as "18 : 19"; a
                    // timeLeft of 65 shows as "01 : 05".
                    int min = timeLeft % 3600 / 60;
                    String min_string;
                    if(min>9) min_string = Integer.toString(min); else min_string = "0"+ Integer.toString(min);
                    String sec_string;
                    if(sec>9) sec_string = Integer.toString(sec); else sec_string="0"+Integer.toString(sec);

                    stringToAdd = min_string + " : " + sec_string;

                }

                final String finalStringToAdd = stringToAdd;
                // Timer runs the task on its own thread, so the label and dialog changes are
                // posted to the main thread.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(timeLeftTextView!=null) timeLeftTextView.setText(finalStringToAdd);
                        // The tick that reaches exactly zero cancels the timer, so the expiry
                        // steps below run once.
                        if (timeLeft == 0) {
                            timerTimeLeft.cancel();
                            timerTimeLeft=null;
                            // dismiss the dialog
                            if(isShowing()) if(!act.isFinishing())dismiss();
                            MapsUtility.bottomDialog=null;

                            //reset prenotation in use
                            CurrentUsage.getShared().set_prenotation_in_use(null);

                            //do map operations to delete prenot from user and show bikes available again
                            MapsActivity mainact_ = (MapsActivity) act;
                            mainact_.getmMap().clear();
                            mainact_.getAllAvailableScooters(false,true);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void get_motorbike_info() {
        // Each error path offers a redo that calls this method again. Once a bike has arrived,
        // this check turns any pending retry into a no-op.
        if (motorbike == null) {
            try {
                CurrentUsage.getShared().get_motorbike_info(act, prenotation.getCar_plate(),
                        new Nominal_Backend_Manager.Information_Bike_Info_Handler() {
                            @Override
                            public void succes(Motorbike mb) {
                                motorbike = mb;
                                setupMotorbikeInfo();
                                // Navigation runs again here because onStart's attempt had no bike
                                // and drew no marker or route.
                                setupNavigation();
                            }
                            @Override
                            public void network_error() {
                                RedoDialog.show_redo_dialog(act, act.getResources().getString((R.string.redo_msg_network_error)),
                                        new RedoDialog.Redo_Handler() {
                                            @Override
                                            public void repeat_button_clicked() {
                                                get_motorbike_info();
                                            }
                                        }, true);
                            }

                            @Override
                            public void generic_error() {
                                RedoDialog.show_redo_dialog(act, act.getResources().getString((R.string.redo_msg_generic_error)),
                                        new RedoDialog.Redo_Handler() {
                                            @Override
                                            public void repeat_button_clicked() {
                                                get_motorbike_info();
                                            }
                                        }, true);
                            }

                            @Override
                            public void no_communication_with_cup() {
                                RedoDialog.show_redo_dialog(act, act.getResources().getString((R.string.redo_msg_not_communicating_with_cup)),
                                        new RedoDialog.Redo_Handler() {
                                            @Override
                                            public void repeat_button_clicked() {
                                                get_motorbike_info();
                                            }
                                        }, true);
                            }
                        });
            } catch (User_not_logged_Exception e) {

                // Unlike the rent button, this path doesn't send the user back to login; the
                // dialog stays open without bike data.
                Log.d("Get motorbike info", "pren act -  not logged exp generated");
                AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_not_logged));

            }
        }
    }

    /**
     * Needs motorbike to be non-null; both callers check or set it first.
     */
    private void setupMotorbikeInfo() {
        motorbikePlate.setText(motorbike.getPlate().toUpperCase());
        updateDistanceLabel();
        // Shows the autonomy number followed by the autonomy_km string, for example 45 and that
        // unit text.
        motorbikeAutonomy.setText(Integer.toString(motorbike.get_km_autonomy()) + " " + getContext().getResources().getString(R.string.autonomy_km));
    }


    // calculate rough distance (if user position is available)
    private void updateDistanceLabel() {
        // The distance is computed off the main thread, and only the label update is posted back
        // to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once: a cancel on the main thread may set the field to null meanwhile.
                Motorbike motorbike = PrenotationDialog.this.motorbike;
                if(MMLocationManager.getInstance().getCurrentUserLocation()!=null && motorbike!=null) {
                    float[] resultsCalculateDistance = new float[1];
                    android.location.Location.distanceBetween(
                            MMLocationManager.getInstance().getCurrentUserLocation().getLatitude(),
                            MMLocationManager.getInstance().getCurrentUserLocation().getLongitude(),
                            motorbike.getPosition().getLatitude(),
                            motorbike.getPosition().getLongitude(),
                            resultsCalculateDistance);
                    // distanceBetween writes metres into results[0]; for example 1234.6 rounds to
                    // 1235, which is then passed to getRoundedDistanceString.
                    final int roundedDistance = Math.round(resultsCalculateDistance[0]);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            motorbikeDistance.setText(MapsUtility.getRoundedDistanceString(getContext(), roundedDistance));
                        }
                    });
                }
            }
        }).start();
    }

    private void start_race_intent() {
        // check proximity (if configurator's true)

        Location current_location = MMLocationManager.getInstance().getCurrentUserLocation();
        // With no known position, or the bike not loaded yet, the start is refused with the same
        // "too far" message.
        if (current_location == null || motorbike == null) {
            AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_too_far));
            return;
        }

        float[] resultsCalculateDistance = new float[1];
        // The distance in metres is computed the same way as for the label, from the current
        // position fix.
        android.location.Location.distanceBetween(current_location.getLatitude(), current_location.getLongitude(), motorbike.getPosition().getLatitude(), motorbike.getPosition().getLongitude(), resultsCalculateDistance);
        int rough_distance = Math.round(resultsCalculateDistance[0]);

        // The rounded distance is checked: 999.4 m becomes 999 and is accepted, while 999.6 m
        // becomes 1000 and is refused. With PROXIMITY_CHECK_ENABLED false, any distance is
        // accepted.
        if (Configurator.PROXIMITY_CHECK_ENABLED && rough_distance >= 1000) {
            AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_too_far));
        } else {
            // Dismissing runs onStop, which restores the map controls before the rent flow starts.
            dismiss();
            MapsUtility.bottomDialog = null; //remove reference of this dialog from bottomDialog variable of MapsUtilities class
            RentManager.getShared().setPlate_of_rent_target(motorbike.getPlate());
            // The rent flow starts only when the host is exactly MapsActivity; with any other
            // host, only the plate is stored.
            if(act.getClass()==MapsActivity.class) ((MapsActivity)act).perform_rent_intent();

        }
    }

    public void setupNavigation() {

        final MapsActivity mainact_ = (MapsActivity) act;

        if (mainact_.getmMap() != null) {
            // clear removes every marker and line on the map, including other bikes, so only this
            // reservation's marker and route remain.
            mainact_.getmMap().clear();
            // add marker on the map (motorbike)
            if(motorbike!=null) {
                BitmapDescriptor b = BitmapDescriptorFactory.fromResource(R.drawable.rendadex_pin_gray);

                MarkerOptions markerOptions = new MarkerOptions().icon(b).title(motorbike.getPlate());
                markerOptions.position(new LatLng(motorbike.getPosition().getLatitude(), motorbike.getPosition().getLongitude()));
                mainact_.getmMap().addMarker(markerOptions);

                // modify map zoom
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // Without a user position, only the marker is drawn, navigationEnabled stays
                // false, and the notification runnables may call this method again later.
                if (MMLocationManager.getInstance().getCurrentUserLocation() != null) {
                    //current location is available , trace the path to the nearest marker

                    LatLng currentPosition = new LatLng(MMLocationManager.getInstance().getCurrentUserLocation().getLatitude(), MMLocationManager.getInstance().getCurrentUserLocation().getLongitude());

                    builder.include(currentPosition);
                    builder.include(markerOptions.getPosition());

                    LatLngBounds bounds = builder.build();

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    int width = displaymetrics.widthPixels;
                    // For example, a width of 1080 gives 378 px of padding from the edges; the
                    // bounds are fitted into the screen height minus 160 px.
                    int padding = (int) (width * 0.35); // offset from edges of the map 35% of screen
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height - 160, padding);
                    mainact_.getmMap().animateCamera(cu);

                    // The zoom is read right after animateCamera is requested. A value above 17 is
                    // brought down to 17 around the current camera target.
                    float currentZoomLevel = mainact_.getmMap().getCameraPosition().zoom;

                    float finalZoomLevel = Math.min(currentZoomLevel, 17);

                    if(finalZoomLevel!=currentZoomLevel){
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mainact_.getmMap().getCameraPosition().target,finalZoomLevel);
                        mainact_.getmMap().animateCamera(update);
                    }

                    // disegna il path per la moto; the loading dialog is shown only now that the
                    // request starts, and closed by its success or error callback below.
                    LoaderManager.showLoadingDialog(act, act.getResources().getString(R.string.waiting_title), act.getResources().getString(R.string.calculating_path_msg));
                    DirectionAPIUtility webAPI = new DirectionAPIUtility(act, currentPosition,markerOptions.getPosition(),mainact_.getmMap());
                    webAPI.setHandler(new DirectionAPIUtility.DirectionAPIUtilityHandler() {
                        @Override
                        public void onSuccess() {
                            LoaderManager.dismissLoadingDialog();
                        }

                        @Override
                        public void onError() {
                            //show an error (connection) to user and make him repeat retriving data
                            LoaderManager.dismissLoadingDialog();
                            RedoDialog.show_redo_dialog(act, act.getApplicationContext().getResources().getString(R.string.error_retriving_path_too_far),
                                    new RedoDialog.Redo_Handler() {
                                        @Override
                                        public void repeat_button_clicked() {setupNavigation();}
                                    },true);
                        }
                    });
                    webAPI.start();
                    // Only this line sets the flag, and neither the success nor the error callback
                    // changes it back.
                    navigationEnabled = true;
                }
            }
        }


    }
    /**
     * Shows a loader and asks the backend to cancel the prenotation. Every outcome, including the
     * not-logged case, dismisses the loader.
     */
    public void cancel_prenotation_action(){
        String wait = act.getResources().getString(R.string.cancel_prenotation_title);
        String msg = act.getResources().getString(R.string.cancel_prenotation_msg);

        LoaderManager.showLoadingDialog(act, wait, msg);
        final Context currentActivity = act;

        CurrentUsage.CancelPrenHandler handler  =  new CurrentUsage.CancelPrenHandler() {
            @Override
            public void success() {
                CurrentUsage.getShared().set_prenotation_in_use(null);
                // The bike is cleared before the dialog is dismissed; a distance thread still
                // running reads the field only once, so it is not affected.
                motorbike=null;
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(currentActivity,currentActivity.getResources().getString(R.string.success_msg));
                dismiss(); //dismiss this dialog
                MapsUtility.bottomDialog = null;
                MapsActivity mainAct = (MapsActivity) currentActivity;
                // The route and marker are cleared from the map before retriveData runs.
                mainAct.getmMap().clear();
                mainAct.retriveData();
                MMLocationManager.getInstance().getLastKnownLocation();
            }

            @Override
            public void network_error() {
                LoaderManager.dismissLoadingDialog();
                // Redo repeats the whole action, loader included.
                RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.redo_msg_network_error),
                        new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                cancel_prenotation_action();
                            }
                        }, true);
            }

            @Override
            public void generic_error() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.redo_msg_generic_error),
                        new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                cancel_prenotation_action();
                            }
                        }, true);
            }

            @Override
            public void no_communication_with_cup() {
                LoaderManager.dismissLoadingDialog();
                RedoDialog.show_redo_dialog(act, act.getResources().getString(R.string.not_communicating_with_cup),
                        new RedoDialog.Redo_Handler() {
                            @Override
                            public void repeat_button_clicked() {
                                cancel_prenotation_action();
                            }
                        }, true);
            }
        };
        try {
            CurrentUsage.getShared().cancel_current_prenotation(act,handler);
        } catch (User_not_logged_Exception e) {
            // Without a logged user the cancel request is not sent, and the user is sent back to
            // login as on the rent button.
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(currentActivity, act.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(act);
        }

    }
}
