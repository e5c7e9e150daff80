/*
 * Shows a map of available motorbikes and their working zones, lets the user search for a plate or
 * an address, and reserve or start renting a bike. It also sends the user to the rent screens when
 * a session is already active. onCreate wires the views and asks for the map asynchronously.
 * onMapReady stores the map, installs the listeners and calls checkForActiveSessions. That method
 * either opens the reservation sheet, leaves for a rent activity, or falls back to retriveData,
 * which fetches the bike list, rebuilds the markers and draws the zones. The shared state is mMap,
 * the plate-keyed allMotorbikes map, the marker and polygon lists, and the static
 * MapsUtility.bottomDialog, which blocks a second sheet from opening.
 */
package it.rendadex.android.maps_home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import helper.AlertManager;
import helper.CallDialog;
import helper.Configurator;
import helper.ConfirmDialog;
import helper.LoaderManager;
import helper.MainThreadExecutor;
import helper.RedoDialog;
import helper.TImeHelper;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.maps_home.searchpredictions.PlacesSearchUtility;
import it.rendadex.android.maps_home.searchpredictions.SearchDialog;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.prenotation.PrenotationDialog;
import it.rendadex.android.prenotation.PrenotationFragment;
import it.rendadex.android.start_rent.In_Pause.In_Pause_Activity;
import it.rendadex.android.start_rent.RentManager.RentManager;
import it.rendadex.android.start_rent.Rent_In_Progress_Activity;
import it.rendadex.android.start_rent.scooterCode.ScooterCodeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import rendadex.entities.MapPoint;
import rendadex.entities.Motorbike;
import rendadex.entities.Prenotation;
import rendadex.entities.Rent;
import rendadex.entities.SingleZone;
import rendadex.entities.WorkingZone;

/**
 * Acts as its own map-ready callback and marker-click listener, so the map delivers both events
 * straight to this activity.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Selects which of two views fills the shared slot: SPINNER shows the progress bar while a
     * backend request runs, and BTN shows the reload button again.
     */
    private enum TrunkSpinMod{SPINNER,BTN}

    /**
     * Returns null until onMapReady has run.
     */
    public GoogleMap getmMap() {
        return mMap;
    }

    /**
     * Null until onMapReady, so every click handler and lifecycle method checks it before touching
     * the map.
     */
    private GoogleMap mMap;

    private static final LatLng MILAN_COORD = new LatLng(45.464204, 9.189982);
    private static final LatLng TURIN_COORD = new LatLng(45.070312, 7.686856);
    /**
     * Zoom threshold for what is shown. At zoom 12 or above, bike markers and zones are visible
     * and the two city markers are hidden; at 11.5 it is the reverse.
     */
    private static final Double MIN_ZOOM_TO_SHOW = 12.0;

    /**
     * Created lazily by setupGeneralMarkers; a null value means the markers must be (re)added to
     * the map.
     */
    Marker turinMarker;
    Marker milanMarker;

    //map info
    private ArrayList<Polygon> allZonesPolygons;
    /**
     * Keyed by plate. Bike markers use the plate as their title, so onMarkerClick and searchAction
     * find the bike through this map.
     */
    private Map<String, Motorbike> allMotorbikes = new HashMap<>();
    /**
     * Rebuilt from scratch on every successful bike fetch; old markers are removed from the map
     * first.
     */
    private ArrayList<Marker> motorbikesMarkers;
    /**
     * Cancelled and nulled in onPause and perform_prenotation_intent; retriveData restarts the
     * reload only when this field is non-null.
     */
    private Timer reloadTimer;

    /**
     * Kept as a field so its own response handlers can cancel it.
     */
    ConfirmDialog reservation_confermation_dialog;
    /**
     * Shares its place on screen with reloadButton; trunk_button_and_spinner shows exactly one of
     * the two.
     */
    private ProgressBar trunkProgress;
    private ImageButton reloadButton;
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // The layout must be set first so the fragment exists. getMapAsync returns at once and
        // calls onMapReady later, so mMap stays null for the rest of onCreate.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        allMotorbikes = new HashMap<>();
        motorbikesMarkers = new ArrayList<>();
        allZonesPolygons = new ArrayList<>();

        //  code for search bar section
        final TextView searchTxtV = findViewById(R.id.searchTxtView);
        // Makes the soft keyboard show a search action key.
        searchTxtV.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final MapsActivity act = this;
        // A touch opens SearchDialog instead of letting the user type inline. Returning false
        // leaves the event unconsumed, so the EditText still handles it as well.
        searchTxtV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof EditText) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The bike list is passed as a new ArrayList of the current values, so
                        // later changes to allMotorbikes do not alter the list the dialog already
                        // holds.
                        SearchDialog dialog = new SearchDialog(act, R.style.LoaderDialogSheet, new ArrayList<Motorbike>(allMotorbikes.values()), new SearchDialog.SearchDialogHandler() {
                            @Override
                            public void onItemChoosen(PlacesSearchUtility.Prediction prediction, String plate) {
                                // A chosen plate takes precedence over an address prediction. An
                                // address moves the camera to zoom 18, which is above
                                // MIN_ZOOM_TO_SHOW, so bikes become visible there.
                                if (plate != null) {
                                    searchAction(plate);
                                } else if (prediction != null) {
                                    //this is a real address
                                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(prediction.position, 18);
                                    if (mMap != null)
                                        mMap.moveCamera(update);
                                }
                                // Both the choice path and the back path drop focus and hide the
                                // keyboard, so the field does not stay in edit state after the
                                // dialog closes.
                                searchTxtV.clearFocus();
                                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchTxtV.getWindowToken(), 0);
                            }

                            @Override
                            public void onBackPressed() {
                                searchTxtV.clearFocus();
                                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchTxtV.getWindowToken(), 0);
                            }
                        });
                        // Opens the dialog with the keyboard already showing.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.show();
                    }
                }
                return false;
            }
        });
        // Returns false for every key, so all keys keep their default handling.
        searchTxtV.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                return false;
            }
        });

        //reposition map button
        ImageButton reposition_button = findViewById(R.id.map_userreposition_button);
        reposition_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a known location the user is told that the position is still being
                // searched. The last-known-location request is made in either case.
                Location loc = MMLocationManager.getInstance().getCurrentUserLocation();
                if (loc == null) {
                    AlertManager.show_short_alert(act, getResources().getString(R.string.position_searching_title));
                }
                MMLocationManager.getInstance().getLastKnownLocation();
            }
        });
        // reaload button set up on map
        reloadButton = findViewById(R.id.map_reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the map exists. Otherwise the session check runs again, and it
                // ends in a fresh bike fetch when no session is found.
                if(mMap==null)return;
                MapsActivity.this.checkForActiveSessions();
            }
        });
        trunkProgress = findViewById(R.id.progressTrunkOpenerMAP);
        //zoom buttons
        ImageButton zoomin_btn = findViewById(R.id.map_zoomin);
        zoomin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap != null)
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        ImageButton zoomout_btn = findViewById(R.id.map_zoomout);
        zoomout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap != null)
                    mMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });

        //hidden components (not necessary at start up )
        final LinearLayout timerLayout = findViewById(R.id.map_timer_linearlayout);
        // The timer row, menu button and call button start hidden.
        timerLayout.setVisibility(View.INVISIBLE);
        ImageButton menuButton = findViewById(R.id.menuButtonMaps_prenotation);
        menuButton.setVisibility(View.INVISIBLE);

        final ImageButton call_onPrenotation = findViewById(R.id.call_button_onprenotation);
        call_onPrenotation.setVisibility(View.INVISIBLE);
        call_onPrenotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call button only opens CallDialog; the permission answer comes back through
                // onRequestPermissionsResult.
                callButtonAction(call_onPrenotation);
            }
        });
        PrenotationFragment prenotationFragment = (PrenotationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The reservation fragment starts hidden.
        prenotationFragment.hideFragment(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the shared slot to the reload button in case the activity was left while the
        // spinner showed.
        trunk_button_and_spinner(TrunkSpinMod.BTN);

        // On the first start the map is not ready yet, and onMapReady does the location setup
        // instead.
        if (mMap != null)
            MMLocationManager.getInstance().resumeLocalization();

        // When no reservation is in use but a sheet is still referenced, the sheet is closed and
        // the search bar, reload and zoom buttons are made visible again.
        if (CurrentUsage.getShared().get_prenotation_in_use() == null && MapsUtility.bottomDialog != null) {
            MapsUtility.bottomDialog.dismiss();
            LinearLayout searchBar = findViewById(R.id.searchBar_dialog_linearlay);
            searchBar.setVisibility(View.VISIBLE);
            ImageButton reload = findViewById(R.id.map_reload_button);
            ImageButton zoomin = findViewById(R.id.map_zoomin);
            ImageButton zoomout = findViewById(R.id.map_zoomout);
            reload.setVisibility(View.VISIBLE);
            zoomin.setVisibility(View.VISIBLE);
            zoomout.setVisibility(View.VISIBLE);
        }

        try {
            if(mMap!=null) {
                // Used only as a login check. When it throws User_not_logged_Exception, the
                // session check is skipped and the exception is swallowed.
                CurrentUsage.getShared().get_logged_user_();
                checkForActiveSessions();
            }
        } catch (User_not_logged_Exception e) {
            //nothging to do
            //user has not logged!!
        }

        //aggiorno le informazioni della prenotazione
        if (MapsUtility.bottomDialog != null) {
            // Refreshes the reservation sheet only when it is a PrenotationDialog and is on
            // screen.
            if (MapsUtility.bottomDialog instanceof PrenotationDialog) {
                 if(MapsUtility.bottomDialog.isShowing())
                      ((PrenotationDialog) MapsUtility.bottomDialog).parentResume();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static sheet reference so that show_bottom_dialog, which returns early while
        // it is set, can open a sheet on a later instance.
        if (MapsUtility.bottomDialog != null)
            MapsUtility.bottomDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the reload and the location updates while in the background; onResume starts the
        // updates again.
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        MMLocationManager.getInstance().stopLocalization();
    }


    /**
     *  take the two elements that are covered from the same place and make them change mode
     * @param type - type of button to be seen
     */
     private void trunk_button_and_spinner(final TrunkSpinMod type){
         // Posts the switch to the main thread so it can be called from backend callbacks as well
         // as from UI code.
         MainThreadExecutor.execute_on_main_thread(this, new MainThreadExecutor.ThreadHandler() {
             @Override
             public void toExecute() {
                 if(type==TrunkSpinMod.BTN) {
                     trunkProgress.setVisibility(View.INVISIBLE);
                     reloadButton.setVisibility(View.VISIBLE);
                 }else{
                     trunkProgress.setVisibility(View.VISIBLE);
                     reloadButton.setVisibility(View.INVISIBLE);
                 }
             }
         });
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because every method called below reads mMap.
        mMap = googleMap;

        //setto la camera sulla getCurrentLocation
        Location loc = MMLocationManager.getInstance().getCurrentUserLocation();
        // With a known location the camera flies there at zoom 15; otherwise the map keeps its
        // default camera.
        if (loc != null) {
            LatLng targ = new LatLng(loc.getLatitude(), loc.getLongitude());
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(targ, 15);
            mMap.animateCamera(update);
        }
        //contextualizzo il manager della location
        MMLocationManager.getInstance().prepareForUserLocation(this, googleMap);
        setupMapUI();
        mMap.setOnMarkerClickListener(this);
        // Each time the camera stops moving, marker and zone visibility is recomputed from the new
        // zoom.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                setupGeneralMarkers();
            }
        });

        // Notifies observers that the map is ready, then starts the session check that ends in
        // loading the bikes.
        ObservingService.defaultCenter().postNotification(ObservingService.MAP_OK);
        checkForActiveSessions();
    }

    private void setupMapUI() {
        MapsUtility.customizeMapUI(this, mMap);
        // The built-in location and compass controls are off; the activity's own reposition button
        // replaces the first.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
    }

    private void setupGeneralMarkers() {
        // Bike markers and zones follow okToShow, and the city markers take its opposite.
        boolean okToShow = mMap.getCameraPosition().zoom >= MIN_ZOOM_TO_SHOW;
        // Both city markers are rebuilt if either is missing. zIndex 1 draws them above markers
        // with the default index.
        if (milanMarker == null || turinMarker == null) {
            BitmapDescriptor milanIcon = BitmapDescriptorFactory.fromResource(R.drawable.milan_icon);
            MarkerOptions milanMk = new MarkerOptions().icon(milanIcon).position(MILAN_COORD).zIndex(1);
            BitmapDescriptor turinIcon = BitmapDescriptorFactory.fromResource(R.drawable.turin_icon);
            MarkerOptions turinMk = new MarkerOptions().icon(turinIcon).position(TURIN_COORD).zIndex(1);
            milanMarker = mMap.addMarker(milanMk);
            turinMarker = mMap.addMarker(turinMk);
            milanMarker.setVisible(!okToShow);
            turinMarker.setVisible(!okToShow);
        } else {
            milanMarker.setVisible(!okToShow);
            turinMarker.setVisible(!okToShow);
        }
        // The bike markers and the zone polygons are toggled only when at least one bike marker
        // exists; otherwise they keep their current visibility.
        if (motorbikesMarkers.size() > 0) {
            for (Marker mk : motorbikesMarkers) {
                mk.setVisible(okToShow);
            }
            for (Polygon p : allZonesPolygons) {
                p.setVisible(okToShow);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the location manager after the default handling.
        MMLocationManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // call permission request, asked by CallDialog
        if (requestCode == CallDialog.CALL_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CallDialog.show_call(this);
            }
            return;
        }
        // Any other request code is treated as the location permission. Only the first grant
        // result is read, and the fine-location check is repeated before my-location is enabled.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (mMap != null) {
                    mMap.setLocationSource(MMLocationManager.getInstance());
                    mMap.setMyLocationEnabled(true);
                    MMLocationManager.getInstance().resumeLocalization();
                }
            }
        } else {
            // A denial, or an empty result array, shows an alert and opens this app's settings
            // page through a package: URI so the user can grant it there.
            AlertManager.show_short_alert(this, this.getResources().getString(R.string.must_ebabled_permission));
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", this.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A city marker zooms to 14, which is above the threshold, so the bikes around it appear.
        // Returning true consumes the click, so the map's default marker behaviour does not run.
        if (milanMarker != null && marker.equals(milanMarker)) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MILAN_COORD, 14));
            return true;
        } else if (turinMarker != null && marker.equals(turinMarker)) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(TURIN_COORD, 14));
            return true;
        } else {
            // Any other marker is taken as a bike and looked up by its title, which is the plate.
            // An unknown title gives null, and show_bottom_dialog then ignores it.
            Motorbike selectedMotorbike = allMotorbikes.get(marker.getTitle());
            show_bottom_dialog(selectedMotorbike);
            return true;
        }
    }

    private void show_bottom_dialog(final Motorbike selectedMotorbike) {
        // Does nothing when there is no bike or a sheet is already open, so a second tap cannot
        // stack sheets.
        if (selectedMotorbike == null || MapsUtility.bottomDialog != null) return;

        final Context ctx = this;
        // The loader opens before the sheet is built; the start-rent path below dismisses it
        // before leaving.
        LoaderManager.showLoadingDialog(ctx, getResources().getString(R.string.waiting_title), getResources().getString(R.string.getting_info_msg));

        MapsUtility.showBottomSheetDialog(this, MMLocationManager.getInstance().getCurrentUserLocation(), selectedMotorbike, new MapsUtility.Prenotation_Button_Hanlder() {
            @Override
            public void click() {
                // The confirmation text is put together from resource strings with the literals 2
                // and 90 placed between them, in the same order as the message for the same-bike
                // limit.
                String message = ctx.getResources().getString(R.string.before_reservation_title) + " " + ctx.getResources().getString(R.string.before_reservation_msg_1);
                message += " 2 " + ctx.getResources().getString(R.string.before_reservation_msg_2);
                message += " " + String.valueOf(90);
                message += " " + ctx.getResources().getString(R.string.before_reservation_msg_3);
                // A configuration flag decides whether the user must confirm before the
                // reservation request is sent.
                if (Configurator.SHOW_PRENOTATION_CONFIRMATION_DIALOG) {
                    reservation_confermation_dialog = new ConfirmDialog((Activity) ctx, message, new ConfirmDialog.ConfirmDialogHandler() {
                        @Override
                        public void on_affermative_response() {
                            // Closes the dialog before the request starts, so its loader is not
                            // covered by the dialog.
                            if (reservation_confermation_dialog != null) {
                                reservation_confermation_dialog.cancel();
                            }
                            prenotationRequest(selectedMotorbike);
                        }

                        @Override
                        public void on_negative_response() {
                            reservation_confermation_dialog.cancel();
                        }
                    });
                    reservation_confermation_dialog.show();
                } else {
                    prenotationRequest(selectedMotorbike);
                }
            }
        }, new MapsUtility.Start_Race_Button_Handler() {
            @Override
            public void click() {

                try {
                    // Login check: only a logged user gets the target plate stored in RentManager
                    // and is sent on to the code-entry screen.
                    CurrentUsage.getShared().get_logged_user_();
                    RentManager.getShared().setPlate_of_rent_target(selectedMotorbike.getPlate());
                    LoaderManager.dismissLoadingDialog();
                    perform_rent_intent();
                } catch (User_not_logged_Exception e) {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, getResources().getString(R.string.user_not_logged));
                }
            }
        });


    }

    /**
     * Shows a loader and sends the reservation request. Every handler branch except
     * on_prenotation_already_done dismisses the loader first. Error branches offer a retry that
     * calls this method again with the same bike.
     */
    private void prenotationRequest(final Motorbike selectedMotorbike) {
        LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_title), getResources().getString(R.string.prenotation_performing_msg));
        final MapsActivity currentView = this;

        CurrentUsage.PrenotationHandler handler = new CurrentUsage.PrenotationHandler() {
            @Override
            public void same_bike_prenotated_most_time_last_period() {
                LoaderManager.dismissLoadingDialog();
                String message = currentView.getResources().getString(R.string.max_pren_number_same_bike_1) + " ";
                message += "2";
                message += " " + currentView.getResources().getString(R.string.max_pren_number_same_bike_2);
                message += " " + String.valueOf(90);
                message += " " + currentView.getResources().getString(R.string.max_pren_number_same_bike_3);
                AlertManager.show_short_alert(currentView, message);
            }

            @Override
            public void on_success(int prenotation_id) {
                LoaderManager.dismissLoadingDialog();
                // Builds the local reservation from the returned id with both times set to now and
                // the flag true, stores it as the one in use, and opens its sheet.
                int now = TImeHelper.get_prenotation_unix_timestamp_seconds();
                Prenotation created = new Prenotation(prenotation_id, now, now, true, selectedMotorbike.getPlate(), 0);
                created.setResponse_timestamp(TImeHelper.get_prenotation_unix_timestamp_seconds());
                CurrentUsage.getShared().set_prenotation_in_use(created);
                perform_prenotation_intent(created, selectedMotorbike);
            }

            @Override
            public void on_error() {
                LoaderManager.dismissLoadingDialog();
                final String msg = currentView.getResources().getString(R.string.redo_msg_generic_error);
                // Retrying repeats the whole request; the boolean passed to the redo dialog is
                // true here and false in the nested lookup below.
                RedoDialog.show_redo_dialog(currentView, msg, new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        prenotationRequest(selectedMotorbike);
                    }
                }, true);
            }

            @Override
            public void on_network_error() {
                LoaderManager.dismissLoadingDialog();
                final String msg = currentView.getResources().getString(R.string.redo_msg_network_error);
                RedoDialog.show_redo_dialog(currentView, msg, new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        prenotationRequest(selectedMotorbike);
                    }
                }, true);

            }

            @Override
            public void on_no_communicating() {
                LoaderManager.dismissLoadingDialog();
                final String msg = currentView.getResources().getString(R.string.redo_msg_not_communicating_with_cup);
                RedoDialog.show_redo_dialog(currentView, msg, new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        prenotationRequest(selectedMotorbike);
                    }
                }, true);
            }

            @Override
            public void on_prenotation_already_done() {
                // The backend says a reservation already exists, so the active ones are fetched,
                // and the first becomes the one in use. Its sheet opens without a bike object. An
                // empty list only closes the loader.
                LoaderManager.showLoadingDialog(currentView, currentView.getResources().getString(R.string.waiting_title), currentView.getResources().getString(R.string.prenotation_already_done));
                try {
                    CurrentUsage.getShared().prenotation_active(currentView, new Nominal_Backend_Manager.Prenotation_List_Handler() {
                        @Override
                        public void succes(ArrayList<Prenotation> list) {
                            LoaderManager.dismissLoadingDialog();
                            if (list.size() > 0) {
                                Prenotation prenotation = list.get(0);
                                CurrentUsage.getShared().set_prenotation_in_use(prenotation);
                                perform_prenotation_intent(prenotation, null);
                            }
                        }

                        @Override
                        public void network_error() {
                            LoaderManager.dismissLoadingDialog();
                            final String msg = currentView.getResources().getString(R.string.redo_msg_network_error);
                            RedoDialog.show_redo_dialog(currentView, msg, new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    prenotationRequest(selectedMotorbike);
                                }
                            }, false);
                        }

                        @Override
                        public void generic_error() {
                            LoaderManager.dismissLoadingDialog();
                            final String msg = currentView.getResources().getString(R.string.redo_msg_generic_error);
                            RedoDialog.show_redo_dialog(currentView, msg, new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    prenotationRequest(selectedMotorbike);
                                }
                            }, false);
                        }
                    });
                } catch (User_not_logged_Exception e) {
                    LoaderManager.dismissLoadingDialog();
                    // Without a logged user the lookup cannot run, so the user is sent back to the
                    // login screen.
                    e.printStackTrace();
                    MenuManager.back_login(currentView);
                }
            }

            @Override
            public void on_scooter_not_operative() {
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(currentView, currentView.getResources().getString(R.string.scooter_not_operative));
                // The bike could not be reserved in its current state, so the bike list is
                // reloaded so the map shows current data.
                MapsActivity.this.retriveData();
            }

            @Override
            public void on_scooter_is_running() {
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(currentView, currentView.getResources().getString(R.string.scooter_is_running));
                MapsActivity.this.retriveData();
            }

            @Override
            public void on_scooter_not_active() {
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(currentView, currentView.getResources().getString(R.string.scooter_not_active));
                MapsActivity.this.retriveData();
            }

            @Override
            public void on_user_disabled() {
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(currentView, currentView.getResources().getString(R.string.user_disabled));
                // A disabled user is sent back to login instead of reloading the map.
                MenuManager.back_login(currentView);
            }

            @Override
            public void on_scooter_in_parking_by_someone() {
                LoaderManager.dismissLoadingDialog();
                AlertManager.show_short_alert(currentView, currentView.getResources().getString(R.string.scooter_in_parking_2));
                MapsActivity.this.retriveData();
            }
        };


        try {
            // If no user is logged, the loader is closed and an alert is shown, and no request is
            // sent.
            CurrentUsage.getShared().new_prenotation(this, selectedMotorbike, handler);
        } catch (User_not_logged_Exception e) {
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, this.getResources().getString(R.string.user_not_logged));
        }

    }

    /**
     * Shows the spinner and asks the backend for an active session. A reservation or rent restores
     * the button and routes the user on. Errors, no session, or no communication all fall back to
     * retriveData, which restores the button itself once the fetch ends.
     */
    private void checkForActiveSessions() {

        try {
            trunk_button_and_spinner(TrunkSpinMod.SPINNER);
            CurrentUsage.getShared().check_active_session(this, new CurrentUsage.Check_Session_Handler() {
                @Override
                public void on_error() {
                    retriveData();
                }

                @Override
                public void on_networ_error() {
                    retriveData();
                }

                @Override
                public void on_prenotation_active(Prenotation prenotation) {
                    trunk_button_and_spinner(TrunkSpinMod.BTN);
                    CurrentUsage.getShared().set_prenotation_in_use(prenotation);
                    perform_prenotation_intent(prenotation, null);
                }

                @Override
                public void on_rent_active(Rent rent) {
                    trunk_button_and_spinner(TrunkSpinMod.BTN);
                    // A rent in parking state goes to the pause screen, and any other active rent
                    // goes to the in-progress screen.
                    if (rent.isParking()) {
                        enter_on_pause_activity();
                    } else {
                        enter_rent_activity();
                    }

                }

                @Override
                public void on_no_sessions_active() {
                    retriveData();
                }

                @Override
                public void on_no_communication_with_cup() {
                    retriveData();
                }

            });
        } catch (User_not_logged_Exception e) {
            // Without a logged user no session can exist, so only the bike list is loaded.
            trunk_button_and_spinner(TrunkSpinMod.BTN);
            retriveData();
        }
    }

    private void perform_prenotation_intent(Prenotation prenotation, Motorbike motorbike) {
        // Once a reservation sheet is shown, periodic reloading stops.
        MapsUtility.showBottomSheetPrenotation(this, prenotation, motorbike);

        if (reloadTimer != null) {
            //disattivo il timer perche' non ho piu' bisogno di tale operazione
            reloadTimer.cancel();
            reloadTimer = null;
        }
    }

    public void perform_rent_intent() {
        Intent ride_intent = new Intent(this, ScooterCodeActivity.class);
        startActivity(ride_intent);
        // Finishes the map so that back from the code screen does not return here.
        this.finish();
    }

    /**
     * Loads bikes with no loader and without redrawing zones. The reload is restarted only when it
     * was running before.
     */
    public void retriveData() {
        getAllAvailableScooters(false, false);
        if (reloadTimer != null) {
            reloadTimer.purge();
            reloadTimer.cancel();
            reloadTimer = null;
            this.startTimerReload();
        }
    }

    private void startTimerReload() {
    }

    public void getAllAvailableScooters(final boolean showLoader, final boolean zonesNeededToBeAdded) {

        // The spinner stays until the list request succeeds or fails; both end by showing the
        // button again.
        trunk_button_and_spinner(TrunkSpinMod.SPINNER);


            if (showLoader) {
                LoaderManager.showLoadingDialog(this, getResources().getString(R.string.bike_searching_title), getResources().getString(R.string.bike_searching_msg));
            }

        final MapsActivity ctx = this;
        Nominal_Backend_Manager.getShared().get_motorbike_list(this, true, true, true, true, new Nominal_Backend_Manager.Motorbike_list_handler() {
            @Override
            public void success(ArrayList<Motorbike> list) {
                if (showLoader)
                    LoaderManager.dismissLoadingDialog();
                // Old markers are removed from the map and both collections are cleared, so each
                // fetch replaces the bike set instead of adding to it.
                for (Marker mk : motorbikesMarkers) {
                    mk.remove();
                }
                motorbikesMarkers.clear();
                allMotorbikes.clear();
                //disegno le motorette
                for (final Motorbike b : list) {

                    // The bike is stored at once, but its marker is built on a background thread
                    // and added on the UI thread later. allMotorbikes is therefore complete before
                    // all markers exist, and setupGeneralMarkers below may run before some markers
                    // are added.
                    allMotorbikes.put(b.getPlate(), b);
                    //operazione eseguita su un thread secondario
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapDescriptor icon_bmp = BitmapDescriptorFactory.fromResource(R.drawable.rendadex_pin);
                            final MarkerOptions mk = new MarkerOptions().icon(icon_bmp).title(b.getPlate());
                            mk.position(new LatLng(b.getPosition().getLatitude(), b.getPosition().getLongitude()));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each marker takes its visibility from the zoom at the moment
                                    // it is added, because the visibility pass below may already
                                    // have run.
                                    mk.visible(mMap.getCameraPosition().zoom >= MIN_ZOOM_TO_SHOW);
                                    motorbikesMarkers.add(mMap.addMarker(mk));
                                }
                            });

                        }
                    }).start();
                }
                trunk_button_and_spinner(TrunkSpinMod.BTN);
                // After the map was cleared the city markers are gone too, so they are made again.
                if (zonesNeededToBeAdded) milanMarker = turinMarker = null;
                setupGeneralMarkers();
                // With false, the zones already drawn are kept and are only fetched when none
                // exist yet.
                drawZones(zonesNeededToBeAdded);
            }

            @Override
            public void error() {
                // Failures restore the button and offer a retry with the same two flags.
                trunk_button_and_spinner(TrunkSpinMod.BTN);
                if (showLoader)
                    LoaderManager.dismissLoadingDialog();
                String msg = ctx.getResources().getString(R.string.redo_msg_generic_error);
                RedoDialog.show_redo_dialog(ctx, msg, new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        getAllAvailableScooters(showLoader, zonesNeededToBeAdded);
                    }
                }, true);
            }

            @Override
            public void network_error() {
                trunk_button_and_spinner(TrunkSpinMod.BTN);
                if (showLoader)
                    LoaderManager.dismissLoadingDialog();
                String msg = ctx.getResources().getString(R.string.redo_msg_network_error);
                RedoDialog.show_redo_dialog(ctx, msg, new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        getAllAvailableScooters(showLoader, zonesNeededToBeAdded);
                    }
                }, true);
            }
        });
    }

    /**
     * Handles three cases. With polygons present and no redraw asked, it does nothing. With a
     * redraw asked, it rebuilds the polygons from the stored points without a backend call. With
     * no polygons yet, it fetches the zones.
     */
    private void drawZones(boolean zonesNeededToBeAdded) {

        //ottengo e disegno le zone
        if (allZonesPolygons != null && allZonesPolygons.size() > 0) {
            //ho gia disegnato le zone
            if (!zonesNeededToBeAdded) return;
            // New polygons copy the points of the old ones and get the same stroke and fill
            // colours. The list is then replaced so it holds only the polygons just added.
            ArrayList<Polygon> new_polygons = new ArrayList<>();
            for (Polygon oldPolygon : allZonesPolygons) {
                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.addAll(oldPolygon.getPoints());
                polygonOptions.strokeColor(Color.parseColor("#FBBC1E"));
                polygonOptions.fillColor(Color.parseColor("#26FBBC1E"));
                polygonOptions.visible(mMap.getCameraPosition().zoom >= MIN_ZOOM_TO_SHOW);
                new_polygons.add(mMap.addPolygon(polygonOptions));
            }
            allZonesPolygons.clear();
            allZonesPolygons = null;
            allZonesPolygons = new_polygons;
        } else {
            Nominal_Backend_Manager.getShared().get_working_zones(this, new Nominal_Backend_Manager.ZonesHandler() {
                @Override
                public void success(ArrayList<WorkingZone> list) {
                    // Skips drawing if polygons were filled while this request was in flight, for
                    // example by an earlier response, so zones are not drawn twice.
                    if (allZonesPolygons != null && allZonesPolygons.size() > 0)
                        return;
                    for (WorkingZone workingZone : list) {
                        // Each single zone becomes its own polygon; a working zone with three
                        // single zones adds three polygons.
                        for (SingleZone singleZone : workingZone.getSingleZones()) {
                            PolygonOptions polygonOptions = new PolygonOptions();
                            for (MapPoint p : singleZone.getCoordinates()) {
                                // The point at exactly both literals is left out of the outline.
                                // A zone can therefore end up with fewer vertices than the
                                // backend sent.
                                if (p.getLongitude() == 9.2356395721436 && p.getLatitude() == 45.486184603601) continue;
                                polygonOptions.add(new LatLng(p.getLatitude(), p.getLongitude()));
                            }
                            polygonOptions.strokeColor(Color.parseColor("#FBBC1E"));
                            polygonOptions.fillColor(Color.parseColor("#26FBBC1E"));
                            // The visibility of each polygon is taken from the zoom at the time it
                            // is drawn.
                            polygonOptions.visible(mMap.getCameraPosition().zoom >= MIN_ZOOM_TO_SHOW);
                            allZonesPolygons.add(mMap.addPolygon(polygonOptions));
                        }
                    }
                }

                // Failures are ignored. The polygon list stays empty, so the next drawZones call
                // goes to the fetch branch again.
                @Override
                public void error() {

                }

                @Override
                public void network_error() {

                }
            });
        }
    }

    private void searchAction(String query) {

        // A null or empty query shows the welcome hint and does not search.
        if (query == null || query.equals("")) {
            AlertManager.show_short_alert(this, getResources().getString(R.string.searching_bar_welcome_msg));
            return;
        }

        LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_title), getResources().getString(R.string.searching_msg));

        boolean motorbikeFound = false;
        LatLng target = null;

        // Matches only an exact plate key after upper-casing, so "ab123" finds a bike stored as
        // "AB123" but no partial plate matches.
        if (allMotorbikes.get(query.toUpperCase()) != null) {
            MapPoint point = allMotorbikes.get(query.toUpperCase()).getPosition();
            target = new LatLng(point.getLatitude(), point.getLongitude());
            motorbikeFound = true;
        }

        if (target != null) {
            // Pans to the bike without changing zoom, closes the loader, then opens the bike's
            // sheet, which in turn is skipped if a sheet is already open.
            CameraUpdate update = CameraUpdateFactory.newLatLng(target);
            mMap.animateCamera(update);
            LoaderManager.dismissLoadingDialog();
            if (motorbikeFound) {
                show_bottom_dialog(allMotorbikes.get(query.toUpperCase()));
            }
        } else {
            // No exact match gives a no-results alert.
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, getResources().getString(R.string.searching_done_no_results));
        }
    }

    /**
     * Takes a View so it fits the click-handler signature.
     */
    public void menu_button_clicked(View v) {
        MenuManager.show_menu(this);
    }

    public void callButtonAction(View v) {
        CallDialog.show_call_dialog(this);
    }

    private void enter_rent_activity() {
        // Finishes the map so back from the rent screen does not return to it.
        Intent foundRent = new Intent(this, Rent_In_Progress_Activity.class);
        Log.d("Enter rent", "intent to enter into rent activity");
        startActivity(foundRent);
        this.finish();
    }

    private void enter_on_pause_activity() {
        // Same as enter_rent_activity, but for a rent paused in parking; the log text is identical
        // to the rent-screen case.
        Intent foundRent = new Intent(this, In_Pause_Activity.class);
        Log.d("Enter rent", "intent to enter into rent activity");
        startActivity(foundRent);
        this.finish();
    }
}
