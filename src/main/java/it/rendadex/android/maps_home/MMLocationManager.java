package it.rendadex.android.maps_home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import helper.AlertManager;

import it.rendadex.android.R;

/**
 * Applies a Singleton pattern.
 * Manage Letting MapActivity Getting user's location informations, as: - updating device position on map during waktrough of the city - updating renting moto position or other what is needed.
 * It consists in a FusedLocationClient instance that add to itself a LocationCallback for listening position changes, taking different requests : -getLocationUpdates(): for updating continuosly user position on the map -getLastKnownLocation(): when we want to center map camera on the user -resumeLocalization(): for restarting localisation after something that stops position updates.
 * When a permissions are granted , it calls getLocationUpdates() for getting location updates on the map and choose to center map only on first user location. If you want map's camera to follow user location set variable cameraMovingEnabled.
 */
public class MMLocationManager implements LocationSource
{
    private static MMLocationManager instance;
    private FusedLocationProviderClient mFusedLocationClient;
    private Location currentUserLocation;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private boolean cameraMovingEnabled = false;
    private OnLocationChangedListener mapLocationListener;
    private GoogleMap mMap;
    private Context ctx;
    private static final long MIN_TIME_BW_UPDATES = 5000; //5 sec
    private static final long FASTEST_INTERVAL_UPDATE = 2000; // 2 sec
    public boolean userDeclinedLocationSwitchOnAlert = false;
    private static final float ZOOM_VALUE = 15f;
    public static int ALERT_LOCATION_SETTINGS_RESULT = 10;

    public Location getCurrentUserLocation()
    {
        return this.currentUserLocation;
    }

    /**
     * Every request asks for high accuracy, an update about every 5 s, and never more often than
     * every 2 s. Only the single instance from getInstance() is used; the map is given that same
     * instance as its LocationSource.
     */
    MMLocationManager()
    {
        this.mLocationRequest = new LocationRequest();
        this.mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
        this.mLocationRequest.setFastestInterval(FASTEST_INTERVAL_UPDATE);
        this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        this.mLocationCallback = new LocationCallback()
        {
            @SuppressLint("MissingPermission")
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);
                // checking points ecc nullability and , if is center camera to current user
                if (locationResult == null)
                {return;}
                Location loc = locationResult.getLastLocation();
                if(loc != null)
                {
                    // This test must come before currentUserLocation is assigned. Otherwise the
                    // first fix would not center the camera when cameraMovingEnabled is false.
                    if((cameraMovingEnabled || currentUserLocation == null) && (mMap != null))
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), ZOOM_VALUE));
                    currentUserLocation = loc;
                    // to get CurrentPosition in the map is necessary to calling MMLocationManager.activated method by this method we pass the location to map point to show the blue dot
                    if(mapLocationListener != null)
                        mapLocationListener.onLocationChanged(loc);
                    // The reservation panel waits for this to show the distance and draw the route.
                    ObservingService.defaultCenter().postNotification(ObservingService.POSITION_OK);
                }
            }
        };
    }

    public static MMLocationManager getInstance()
    {
        if (instance == null)
        {
            instance = new MMLocationManager();
        }
        return instance;
    }

    /**
     * Must run before resumeLocalization() or getLastKnownLocation(). Those use ctx, and
     * getLocationUpdates() calls mFusedLocationClient without a null check.
     */
    public void prepareForUserLocation(Context ctx, GoogleMap map)
    {
        this.ctx = ctx;
        this.mMap = map;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);

        MapsUtility.checkPermissions(ctx, new MapsUtility.Permission_Handler()
        {
            @SuppressLint("MissingPermission")
            @Override
            public void permissionGranted()
            {
                if(map != null)
                {
                    // This google's codes allow user to get center it's position on map when taps on the pointer... (Check google docs if you want know better)
                    map.setLocationSource(MMLocationManager.getInstance());
                    map.setMyLocationEnabled(true);
                    getLocationUpdates();
                }
                else
                    getLocationUpdates();
            }
            @Override
            public void permissionRejected()
            {
                if(ctx != null)
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.gps_permissions_not_granted));
            }
        });
    }

    public void stopLocalization()
    {
        if(mFusedLocationClient != null)
            this.mFusedLocationClient.removeLocationUpdates(this.mLocationCallback);
        // Stopping also clears the declined flag, so the next start checks the settings again.
        userDeclinedLocationSwitchOnAlert = false; //we reset the flag so the location settings dialog can be shown again
    }

    public void resumeLocalization()
    {
        MapsUtility.checkPermissions(ctx, new MapsUtility.Permission_Handler()
        {
            @Override
            public void permissionGranted()
            {
                 getLocationUpdates();
            }
            @Override
            public void permissionRejected()
            {
                if(ctx != null)
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.gps_permissions_not_granted));
            }
        });
    }
    /**
     * Must be forwarded from the activity. A resultCode of 0 (RESULT_CANCELED) means the user
     * dismissed the settings dialog, so the next getLocationUpdates() skips the settings check.
     */
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        if(requestCode == MMLocationManager.ALERT_LOCATION_SETTINGS_RESULT)
        {
            if (resultCode == Activity.RESULT_CANCELED)
                this.userDeclinedLocationSwitchOnAlert = true;
        }
    }

    @SuppressLint("MissingPermission")
    private void getLocationUpdates()
    {
        // The declined flag is consumed once. Updates are then requested with the current settings
        // and an alert is shown, instead of prompting again.
        if(this.userDeclinedLocationSwitchOnAlert)
        {
            this.userDeclinedLocationSwitchOnAlert = false;
            if(ctx != null)
                AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.gps_settings_not_optimal));
            this.mFusedLocationClient.requestLocationUpdates(this.mLocationRequest, this.mLocationCallback, null);
        }
        else
        {
            checkLocationSettings(new LocationSettingsHandler()
            {
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess()
                {
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                    // Re-centers on the cached fix, if one exists. A fresh start has none yet, and
                    // then the first callback centers the map.
                    getLastKnownLocation();
                }
                @Override
                public void onWrongSettings(ResolvableApiException e)
                {
                    try
                    {
                        // The resolution dialog opens only from a non-finishing Activity.
                        // Otherwise, or if sending fails, no updates are requested until a later
                        // call.
                        if(ctx instanceof Activity && !((Activity) ctx).isFinishing())
                            e.startResolutionForResult((Activity) ctx, MMLocationManager.ALERT_LOCATION_SETTINGS_RESULT);
                    } catch (IntentSender.SendIntentException sendEx)
                    {}
                }
            });
        }
    }

    /**
     * Does not query the provider. It reuses the last fix received by the callback and does
     * nothing when there is none. With wrong settings it still centers first and then prompts.
     */
    @SuppressLint("MissingPermission")
    public void getLastKnownLocation()
    {
        checkLocationSettings(new LocationSettingsHandler()
        {
            @Override
            public void onSuccess()
            {
                if (mMap != null && currentUserLocation != null)
                {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentUserLocation.getLatitude(), currentUserLocation.getLongitude()), ZOOM_VALUE));
                    if (mapLocationListener != null)
                        mapLocationListener.onLocationChanged(currentUserLocation);
                }
            }
            @Override
            public void onWrongSettings(ResolvableApiException e)
            {
                if (mMap != null && currentUserLocation != null)
                {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentUserLocation.getLatitude(), currentUserLocation.getLongitude()), ZOOM_VALUE));
                    if (mapLocationListener != null)
                        mapLocationListener.onLocationChanged(currentUserLocation);
                }
                try
                {
                    if(ctx instanceof Activity && !((Activity) ctx).isFinishing())
                        e.startResolutionForResult((Activity) ctx, MMLocationManager.ALERT_LOCATION_SETTINGS_RESULT);
                } catch (IntentSender.SendIntentException sendEx)
                {}
            }
        });
    }


    private static abstract class LocationSettingsHandler
    {
        public abstract void onSuccess();
        public abstract void onWrongSettings(ResolvableApiException e);
    }
    /**
     * Failures that are not a ResolvableApiException reach neither handler method, so the caller
     * gets no callback.
     */
    private void checkLocationSettings(LocationSettingsHandler handler)
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                handler.onSuccess();
            }
        });

        task.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                if (e instanceof ResolvableApiException)
                    handler.onWrongSettings((ResolvableApiException)e);
            }
        });
    }


    //MAP LOCATION SOURCES METHODS TO OVVERRIDE
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener)
    {
        // The stored listener receives every later fix until deactivate() clears it.
        this.mapLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate()
    {
        this.mapLocationListener = null;
    }
}
