/*
 * Shows a reserved motorbike in a bottom sheet over the map of a MapsActivity. It shows the time
 * left on the reservation, the bike's plate, address, autonomy and distance, and a route from the
 * user to the bike. setPrenotation is the entry point: it starts the countdown, fills the labels
 * (loading the bike from the backend when none is passed), moves the map buttons, and registers
 * map-ready and position observers that draw the route once both are known. The two buttons start
 * the rent after login and proximity checks, or cancel the reservation on the backend.
 * hideFragment undoes the layout changes, stops the countdown and removes the observers; timer
 * expiry and a successful cancel both go through it.
 */
package it.rendadex.android.prenotation;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class PrenotationFragment extends Fragment
{
    /**
     * Set when the map exists at setPrenotation time or when MAP_OK arrives; together with
     * position_ok it decides when the route can be drawn.
     */
    private boolean map_ok          = false;
    /**
     * Set by the first POSITION_OK notification and never reset here.
     */
    private boolean position_ok     = false;
    /**
     * True once setupNavigation has requested a route, so later notifications do not clear and
     * redraw the map again.
     */
    private boolean navigationEnabled = false;
    /**
     * Guards the layout shift in setPrenotation so the vertical buttons move down only once until
     * hideFragment moves them back.
     */
    private boolean bottomButtonAnimated = false;
    /**
     * Offset in dp, turned into pixels with the screen density before use.
     */
    private static final float VERTICAL_BUTTONS_Y_DELTA = 60;
    /**
     * The motorbike may be null until get_motorbike_info returns, and a successful cancel sets it
     * back to null.
     */
    Prenotation prenotation;
    Motorbike motorbike;
    /**
     * menuButton and timerBox belong to the activity layout, not to this fragment's view.
     */
    ImageButton menuButton;
    LinearLayout timerBox;
    TextView motorbikeAddress;
    TextView motorbikePlate;
    TextView motorbikeDistance;
    TextView motorbikeAutonomy;
    TextView timeLeftTextView;
    /**
     * Both runnables are kept so the same instances can be removed from ObservingService later.
     */
    Runnable positionRunnable;
    Runnable mapRunnable;
    /**
     * Ticks once a second on its own thread; replaced by each setupTimer call and cancelled on
     * hide, expiry or destroy.
     */
    Timer timerTimeLeft;
    /**
     * Host activity from onAttach; most methods cast it to MapsActivity, so the fragment needs
     * that host.
     */
    private Activity act;

    /**
     * Reservation length in seconds: 20 * 60 = 1200.
     */
    static int MAX_PRENOT_TIME = 20*60; // 20 min


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bottom_sheet_dialog_prenotation, null);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context passed to onAttach must be an Activity, or this cast throws.
        this.act = (Activity) context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs here because setupFullUI needs both this fragment's view and the activity's views
        // to exist.
        setupFullUI();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The countdown holds the activity: it ends with this fragment, and the next
        // setPrenotation starts a new one.
        if(timerTimeLeft != null) {
            timerTimeLeft.cancel();
            timerTimeLeft = null;
        }
    }

    private void setupFullUI()
    {
        // Looked up on the activity, since the countdown box and menu button sit in the map
        // layout.
        menuButton      = this.act.findViewById(R.id.menuButtonMaps_prenotation);
        timerBox        = this.act.findViewById(R.id.map_timer_linearlayout);
        timeLeftTextView= timerBox.findViewById(R.id.map_timer_time);
        motorbikePlate  = getView().findViewById(R.id.prenot_sheet_plate);
        motorbikeAutonomy = getView().findViewById(R.id.prenot_sheet_autonomy);
        motorbikeDistance = getView().findViewById(R.id.prenot_sheet_distanceTextV);
        motorbikeAddress = getView().findViewById(R.id.prenot_sheet_address);
        // Placeholders until setupMotorbikeInfo and updateDistanceLabel fill in real values.
        motorbikePlate.setText("-");
        motorbikeAutonomy.setText("-");
        motorbikeDistance.setText("-");
        motorbikeAddress.setText("-");
        // setup button
        Button startRentBtn   = getView().findViewById(R.id.prenot_sheet_start_rent);
        startRentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Called only for its exception: with no logged user it throws, and the user
                    // is sent back to login instead of starting the rent.
                    CurrentUsage.getShared().get_logged_user_();
                    start_race_intent();
                } catch (User_not_logged_Exception e) {
                    AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_not_logged));
                    MenuManager.back_login(act);
                }
            }
        });
        Button cancelPrenotationBtn   = getView().findViewById(R.id.prenot_sheet_prenotbutton);
        cancelPrenotationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_prenotation_action();
            }
        });
    }

    /**
     * Order matters: the countdown starts first, then the bike labels, the one-time layout shift,
     * the immediate route attempt, and finally the observers that retry the route. Calling it
     * again replaces the timer and the observers rather than adding to them.
     */
    public void setPrenotation(Prenotation p, Motorbike m)
    {
        prenotation = p;
        motorbike   = m;
        // Setup fragment
        setupTimer();
        // With no bike passed, get_motorbike_info loads it asynchronously and on success fills the
        // labels and draws the route.
        if(motorbike != null) {
            setupMotorbikeInfo();
        } else {
            get_motorbike_info();
        }
        // setup map
        if(act instanceof  MapsActivity && !bottomButtonAnimated)
        {
            // hide buttons
            MapsActivity mapsActivity = (MapsActivity) act;
            // Without the bottomButtonAnimated check, a second call before hideFragment would push
            // the vertical buttons down another step each time.
            LinearLayout searchView = mapsActivity.findViewById(R.id.searchBar_dialog_linearlay);
            searchView.setVisibility(View.INVISIBLE);
            ImageButton reloadButton = mapsActivity.findViewById(R.id.map_reload_button);
            ImageButton zoomInButton = mapsActivity.findViewById(R.id.map_zoomin);
            ImageButton zoomOutButton = mapsActivity.findViewById(R.id.map_zoomout);
            reloadButton.setVisibility(View.INVISIBLE);
            zoomInButton.setVisibility(View.INVISIBLE);
            zoomOutButton.setVisibility(View.INVISIBLE);

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // dp to px with rounding: at density 2.0, 60 * 2.0 + 0.5 = 120.5, which truncates to
            // 120 px.
            int px = (int) (VERTICAL_BUTTONS_Y_DELTA * metrics.density + 0.5f);

            // and set the vertical buttons to new y
            LinearLayout vertButtons = mapsActivity.findViewById(R.id.maps_verticalbuttons);
            // hideFragment moves the buttons back up by the same amount when the fragment is
            // hidden for anything other than a rent.
            vertButtons.setY(vertButtons.getY() + px);

            // and set visible these buttons:
            timerBox.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            ImageButton phone_button = mapsActivity.findViewById(R.id.call_button_onprenotation);
            phone_button.setVisibility(View.VISIBLE);

            // and block this try.
            bottomButtonAnimated = true;
        }
        // The map posts MAP_OK once, when it is ready, before any reservation is shown: a map
        // already there counts as that notification, so the first position can draw the route.
        map_ok = ((MapsActivity) act).getmMap() != null;
        // A new reservation has no route yet, so the notifications below may draw it.
        navigationEnabled = false;
        // Draws at once when the map and bike are known; with no user location it leaves
        // navigationEnabled false, so a later notification tries again.
        setupNavigation();
        // setup notification for map and for position, in place of those of an earlier call
        if(mapRunnable != null) {
            // Dropping the old observers stops them from stacking up, each redrawing the route on
            // every notification.
            ObservingService.defaultCenter().removeFunctionForNotification(ObservingService.MAP_OK, mapRunnable);
        }
        if(positionRunnable != null) {
            ObservingService.defaultCenter().removeFunctionForNotification(ObservingService.POSITION_OK, positionRunnable);
        }
        mapRunnable = new Runnable() {
            @Override
            public void run() {
                // The map is ready; the route is drawn only if a position already arrived and no
                // route exists yet.
                map_ok = true;
                if(position_ok && !navigationEnabled)
                {
                    setupNavigation();
                }
            }
        };
        positionRunnable = new Runnable() {
            @Override
            public void run() {
                // Every position update refreshes the distance label, even after the route is
                // drawn.
                position_ok = true;
                if(map_ok && !navigationEnabled)
                {
                    setupNavigation();
                }
                updateDistanceLabel();
            }
        };
        // These observers are removed in hideFragment, or by the next setPrenotation.
        ObservingService.defaultCenter().addFunctionForNotification(ObservingService.MAP_OK, mapRunnable);
        ObservingService.defaultCenter().addFunctionForNotification(ObservingService.POSITION_OK, positionRunnable);
    }
    /**
     * Counts down from the server's response timestamp, adding one per tick, so the device clock
     * is not used. Time left is 1200 − (current − reservation timestamp). Example: reservation
     * 1000, response 1300; the first tick makes current 1301, delta 301, time left 899, shown as
     * "14 : 59".
     */
    private void setupTimer()
    {

        // Both timestamps come from the session's reservation in use, not from the argument of
        // setPrenotation, so that must be set before this call.
        final int prenot_timestamp = CurrentUsage.getShared().get_prenotation_in_use().getRes_timestamp();
        // A one-element array lets the anonymous TimerTask change the counter, since captured
        // locals must be effectively final.
        final int[] currentTS = {CurrentUsage.getShared().get_prenotation_in_use().getResponse_timestamp()};
        // Only one countdown may write the label, so any earlier timer is stopped before a new one
        // starts.
        if(timerTimeLeft != null) {
            timerTimeLeft.purge();
            timerTimeLeft.cancel();
            timerTimeLeft = null;
        }
        timerTimeLeft = new Timer();
        // Zero delay and a 1000 ms period: the first tick runs at once and increments before
        // computing, so it already shows one second gone.
        timerTimeLeft.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                currentTS[0] += 1;
                int delta = currentTS[0] - prenot_timestamp;
                final int time_left = MAX_PRENOT_TIME - delta;
                // Shown whenever time left is negative.
                String str_to_add = "00 : 00";
                if(time_left >= 0) {
                    int seconds = time_left % 60;
                    // Minutes from the seconds left: 899 % 3600 = 899, / 60 = 14; the hour part is
                    // dropped, which a 1200 s limit never reaches.
                    int minute = (time_left % 3600) / 60;
                    // Zero-pads single digits, so 5 minutes 7 seconds reads "05 : 07".
                    str_to_add = minute > 9 ?
                            Integer.toString(minute) :
                            "0" + Integer.toString(minute);
                    str_to_add += " : ";
                    str_to_add += seconds > 9 ?
                            Integer.toString(seconds) :
                            "0" + Integer.toString(seconds);
                }
                final String finalStringToAdd = str_to_add;
                // The tick runs on the Timer thread, and views may only be changed on the UI
                // thread.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(timeLeftTextView != null) {
                            timeLeftTextView.setText(finalStringToAdd);
                        }
                        // Expiry runs only on the tick where time left is exactly 0; a countdown
                        // that starts already below 0 keeps showing "00 : 00" without entering
                        // this branch.
                        if(time_left == 0) {
                            if(timerTimeLeft != null) {
                                timerTimeLeft.cancel();
                                timerTimeLeft = null;
                            }
                            // No fragment transaction is attempted while the activity is
                            // finishing; the session and map are still reset below.
                            if(!act.isFinishing()) {
                                hideFragment(false);
                            }
                            MapsUtility.bottomDialog = null;
                            // Expiry clears the reservation in the session, wipes the map and
                            // reloads the available scooters.
                            CurrentUsage.getShared().set_prenotation_in_use(null);
                            MapsActivity mapsActivity = (MapsActivity) act;
                            mapsActivity.getmMap().clear();
                            mapsActivity.getAllAvailableScooters(true, true);
                        }
                    }
                });
            }
        } , 0, 1000);
    }

     /**
      * Asynchronous: on success it stores the bike, fills the labels and draws the route. Each
      * error shows a retry dialog whose button calls this method again, and the null check turns a
      * retry into a no-op once a bike has been loaded.
      */
     private void get_motorbike_info() {
         if(motorbike == null) {
             try {
                 CurrentUsage.getShared().get_motorbike_info(act, prenotation.getCar_plate(),
                         new Nominal_Backend_Manager.Information_Bike_Info_Handler() {
                             @Override
                             public void succes(Motorbike new_m) {
                                 motorbike = new_m;
                                 setupMotorbikeInfo();
                                 // Draws only when the map and user location exist; otherwise a
                                 // later notification retries.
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
             } catch (User_not_logged_Exception e) {
                 // Unlike the start-rent button, this path only shows an alert and does not return
                 // to login.
                 Log.d("Get motorbike info", "pren act -  not logged exp generated");
                 AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_not_logged));
             }
         }
     }

    /**
     * Needs a non-null motorbike and the views found by setupFullUI.
     */
    private void setupMotorbikeInfo()
    {
        motorbikePlate.setText(motorbike.getPlate().toUpperCase());
        updateDistanceLabel();
        // The address is computed from the bike's coordinates on the calling thread.
        String address = MapsUtility.getLocationStringFromCoordinates(act, motorbike.getPosition());
        motorbikeAddress.setText(address);
        // Example: an autonomy of 45 gives "45km " followed by the localized autonomy label.
        motorbikeAutonomy.setText(Integer.toString(motorbike.get_km_autonomy()) + "km " +
                getContext().getResources().getString(R.string.autonomy_km));
    }

    /**
     * The distance is computed on a new thread, since it runs on every position notification, and
     * the result is posted back to the UI thread.
     */
    private void updateDistanceLabel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once: a cancel on the main thread may set the field to null meanwhile.
                Motorbike m = motorbike;
                if ((MMLocationManager.getInstance().getCurrentUserLocation() != null) && (m != null) && (m.getPosition() != null)) {
                    float[] res = new float[1];
                    // Location.distanceBetween writes the distance in meters into res[0], which is
                    // rounded to whole meters.
                    Location.distanceBetween(MMLocationManager.getInstance().getCurrentUserLocation().getLatitude(), MMLocationManager.getInstance().getCurrentUserLocation().getLongitude(), m.getPosition().getLatitude(), m.getPosition().getLongitude(), res);
                    final int distance = Math.round(res[0]);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            motorbikeDistance.setText(MapsUtility.getRoundedDistanceString(act, distance));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Rent starts only with a known user position; without one the "too far" alert is shown.
     */
    private void start_race_intent() {
        Location userPos = MMLocationManager.getInstance().getCurrentUserLocation();
        if (userPos == null) {
            AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_too_far));
            return;
        }

        float[] res = new float[1];
        // With no motorbike loaded, distance stays 0, so the proximity check below passes.
        int distance = 0;
        if (motorbike != null)
        {
            Location.distanceBetween(
                    userPos.getLatitude(), userPos.getLongitude(),
                    motorbike.getPosition().getLatitude(),
                    motorbike.getPosition().getLongitude(), res);
            distance = Math.round(res[0]);
        }

        // When the proximity check is on, 1000 m or more blocks the rent; 999.6 m rounds to 1000
        // and is blocked.
        if ((Configurator.PROXIMITY_CHECK_ENABLED) && (distance >= 1000))
        {
            AlertManager.show_short_alert(act, act.getResources().getString(R.string.user_too_far));
            return;
        }

        // Passing true leaves the map buttons hidden and shifted, since the rent flow takes over
        // the screen.
        hideFragment(true);
        MapsUtility.bottomDialog = null;
        if(motorbike != null) {
            // The plate must be set on RentManager before perform_rent_intent runs.
            RentManager.getShared().setPlate_of_rent_target(motorbike.getPlate());
        }
        if(act instanceof  MapsActivity) {
            ((MapsActivity) act).perform_rent_intent();
        }
    }

    /**
     * Clears everything on the map, puts a pin on the bike, fits the camera to the user and the
     * bike, and requests a route. With no map it does nothing; with no user location it only
     * places the pin and leaves navigationEnabled false.
     */
    public void setupNavigation()
    {
        MapsActivity mapsActivity = (MapsActivity) act;

        if (mapsActivity.getmMap() != null)
        {
            mapsActivity.getmMap().clear();

            if (motorbike != null)
            {
                BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.rendadex_pin);
                MarkerOptions options = new MarkerOptions().icon(bd);
                options.position(new LatLng(motorbike.getPosition().getLatitude(), motorbike.getPosition().getLongitude()));
                mapsActivity.getmMap().addMarker(options);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (MMLocationManager.getInstance().getCurrentUserLocation() != null)
                {
                    LatLng latLong = new LatLng(MMLocationManager.getInstance().getCurrentUserLocation().getLatitude(), MMLocationManager.getInstance().getCurrentUserLocation().getLongitude());
                    builder.include(latLong);
                    builder.include(options.getPosition());
                    LatLngBounds newBounds = builder.build();

                    // for set the bottom padding that belongs to nice zoom:
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    mapsActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    int width = displaymetrics.widthPixels;

                    // set the update camera:
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(newBounds, width, height - 160, (int) (width * 0.35));
                    mapsActivity.getmMap().animateCamera(cu);

                    // If the camera zoom is above 17, it zooms back to 17 around the current
                    // target, so a user standing next to the bike does not get an extreme
                    // close-up.
                    float cappedZoom = Math.min(mapsActivity.getmMap().getCameraPosition().zoom, 17.0f);
                    if (cappedZoom != mapsActivity.getmMap().getCameraPosition().zoom) {
                        mapsActivity.getmMap().animateCamera(CameraUpdateFactory.newLatLngZoom(mapsActivity.getmMap().getCameraPosition().target, cappedZoom));
                    }

                    // Both outcomes dismiss the loading dialog, so a failed route request does not
                    // leave the loader on screen.
                    DirectionAPIUtility dau = new DirectionAPIUtility(act, latLong, options.getPosition(), mapsActivity.getmMap());
                    dau.setHandler(new DirectionAPIUtility.DirectionAPIUtilityHandler() {
                        @Override
                        public void onSuccess() {
                            LoaderManager.dismissLoadingDialog();
                        }

                        @Override
                        public void onError() {
                            LoaderManager.dismissLoadingDialog();
                        }
                    });
                    dau.start();

                    // Set once the route request starts, not when it succeeds, so a failed request
                    // is not retried by later notifications.
                    navigationEnabled = true;
                }
            }
        }
    }

    /**
     * Shows a loader and asks the backend to cancel. On success it clears the session and bike,
     * hides the sheet with the map buttons restored, clears the map and reloads scooters. Each
     * error dismisses the loader and offers a retry that reruns this whole method, loader
     * included.
     */
    public void cancel_prenotation_action()
    {
        // loading
        String title = act.getResources().getString(R.string.cancel_prenotation_title);
        String msg = act.getResources().getString(R.string.cancel_prenotation_msg);
        LoaderManager.showLoadingDialog(act, title, msg);

        // Final copy of the activity for use inside the handler.
        final Context currentActivity = act;
        CurrentUsage.CancelPrenHandler cancelHandler = new CurrentUsage.CancelPrenHandler() {
            @Override
            public void success() {
                CurrentUsage.getShared().set_prenotation_in_use(null);
                // Clearing the bike first lets a distance update still running see null and skip
                // the label.
                motorbike = null;
                LoaderManager.dismissLoadingDialog();
                hideFragment(false);
                MapsUtility.bottomDialog = null;
                MapsActivity mapsActivity = (MapsActivity) currentActivity;
                mapsActivity.getmMap().clear();
                mapsActivity.getAllAvailableScooters(false, true);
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
        } catch (User_not_logged_Exception e) {
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(currentActivity, act.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(act);
        }
    }

    /**
     * commitAllowingStateLoss lets the hide go through even after the activity has saved its
     * state, as can happen when the timer expires in the background. With isRentingNow true, the
     * map layout is left as it is for the rent flow.
     */
    public void hideFragment(boolean isRentingNow)
    {
        ((MapsActivity)(act)).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.popup_show,R.anim.popup_hide).hide(this).commitAllowingStateLoss();
        // stop timer
        if(timerTimeLeft != null) {
            timerTimeLeft.cancel();
            timerTimeLeft = null;
        }
        // Reverses every layout change of setPrenotation, including moving the buttons back up by
        // the same pixel offset, and resets bottomButtonAnimated so the next reservation can shift
        // them again.
        if(act instanceof MapsActivity && !isRentingNow) {
            MapsActivity mapsActivity = (MapsActivity) act;
            LinearLayout searchView = mapsActivity.findViewById(R.id.searchBar_dialog_linearlay);
            searchView.setVisibility(View.VISIBLE);
            ImageButton reloadButton = mapsActivity.findViewById(R.id.map_reload_button);
            ImageButton zoomInButton = mapsActivity.findViewById(R.id.map_zoomin);
            ImageButton zoomOutButton = mapsActivity.findViewById(R.id.map_zoomout);
            reloadButton.setVisibility(View.VISIBLE);
            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);

            DisplayMetrics metrics = act.getResources().getDisplayMetrics();
            int px = (int) (VERTICAL_BUTTONS_Y_DELTA * metrics.density + 0.5f);

            // and set the vertical buttons to new y
            LinearLayout vertButtons = mapsActivity.findViewById(R.id.maps_verticalbuttons);
            vertButtons.setY(vertButtons.getY() - px);

            // and hide these buttons:
            timerBox.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
            ImageButton phone_button = mapsActivity.findViewById(R.id.call_button_onprenotation);
            phone_button.setVisibility(View.INVISIBLE);

            // and allow the buttons to be moved again.
            bottomButtonAnimated = false;
        }
        // Removes the observers so later map or position notifications stop redrawing the route
        // and updating the labels.
        if(mapRunnable != null) {
            ObservingService.defaultCenter().removeFunctionForNotification(ObservingService.MAP_OK, mapRunnable);
        }
        if(positionRunnable != null) {
            ObservingService.defaultCenter().removeFunctionForNotification(ObservingService.POSITION_OK, positionRunnable);
        }
        MapsUtility.bottomDialog = null;
        this.onStop();
    }

    /**
     * Only runs the show transaction; the timer, observers and labels are set by setPrenotation,
     * not here.
     */
    public void showFragment()
    {
        ((MapsActivity)(act)).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.popup_show,R.anim.popup_hide).show(this).commit();
        this.onStop();
    }
}
