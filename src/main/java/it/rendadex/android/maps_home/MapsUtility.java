/*
 * Groups map-screen helpers: map styling from a raw JSON resource, the bottom sheet shown for a
 * selected motorbike, distance and address text, geocoding, bounds around a point, and the
 * location permission check. The sheet's state is the static bottomDialog field: it points at the
 * open sheet and every close path sets it back to null. The sheet's address is filled in later by
 * a background reverse-geocode, and its start-rent button reads the live position from the
 * MMLocationManager singleton. checkPermissions answers through its handler synchronously, before
 * it returns.
 */
package it.rendadex.android.maps_home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.maps.android.SphericalUtil;

import helper.AlertManager;
import helper.Configurator;
import helper.LoaderManager;

import it.rendadex.android.R;
import it.rendadex.android.prenotation.PrenotationFragment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import rendadex.entities.MapPoint;
import rendadex.entities.Motorbike;
import rendadex.entities.Prenotation;

/**
 * We manage map styling with json, the location permission check, the bottom dialogs shown on the MapView and methods for operating on location and text, like getRoundedDistanceString and getLocationStringFromCoordinates.
 */
public class MapsUtility
{


    /**
     * setMapStyle returns false when the JSON is read but rejected, and a missing resource throws
     * NotFoundException; both cases are only logged, so the map keeps its default style.
     */
    static public void customizeMapUI(Context ctx, GoogleMap map)
    {
        try
        {
            // Customize the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(ctx, R.raw.map_style));

            if (!success)
            {
                Log.e("MAP STYLING", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MAP STYLING", "Can't find style. Error: ", e);
        }
    }

    /**
     * Holds the sheet currently on screen, or null; the close button, dismiss, cancel and both
     * action buttons all reset it, so callers can test it to know whether a sheet is open.
     */
    public static Dialog bottomDialog;
    //DIALOG SHOWING
    static void showBottomSheetDialog(Context ctx, Location userLocation, Motorbike selectedMoto, Prenotation_Button_Hanlder prenotationClick, Start_Race_Button_Handler startRentClick)
    {
        View view = LayoutInflater.from(ctx).inflate(R.layout.bottom_sheet_dialog, null, false);

        final Dialog mBottomSheetDialog = new Dialog(ctx, R.style.MaterialDialogSheet);
        MapsUtility.bottomDialog = mBottomSheetDialog;
        
        final TextView distanceTextView = view.findViewById(R.id.prenot_sheet_distanceTextV);
        final TextView addressTextView = view.findViewById(R.id.prenot_sheet_address);
        TextView autonomyTextView = view.findViewById(R.id.prenot_sheet_autonomy);
        TextView plateTextView = view.findViewById(R.id.prenot_sheet_plate);
        ImageButton closeButton = view.findViewById(R.id.prenot_sheet_closebutton);
        
        closeButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                mBottomSheetDialog.dismiss();
                MapsUtility.bottomDialog = null;
            }
        });

        addressTextView.setText(ctx.getResources().getString(R.string.address_loading));

        // The distance is only set when a fix exists; otherwise the view keeps its layout text.
        // Example: distanceBetween gives 734.6 m, which rounds to 735 and shows as "0.7" plus the
        // km suffix.
        if(userLocation != null)
        {
            float[] distance = new float[1];
            Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), selectedMoto.getPosition().getLatitude(), selectedMoto.getPosition().getLongitude(), distance);
            distanceTextView.setText(getRoundedDistanceString(ctx, Math.round(distance[0])));
        }

        plateTextView.setText(selectedMoto.getPlate().toUpperCase());
        autonomyTextView.setText(Integer.toString(selectedMoto.get_km_autonomy()) + "km " + ctx.getResources().getString(R.string.autonomy_km));

        // Geocoder lookups can block on the network, so the lookup runs on a new thread and the
        // text is posted back with runOnUiThread, because views may only be changed on the UI
        // thread; ctx must be a MapsActivity or the cast throws.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final String positionString = getLocationStringFromCoordinates(ctx, selectedMoto.getPosition());
                ((MapsActivity)ctx).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        addressTextView.setText(positionString);
                    }
                });
            }
        }).start();

        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                MapsUtility.bottomDialog = null;
            }
        });

        mBottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                MapsUtility.bottomDialog = null;
            }
        });

        // The LoaderManager loading dialog is hidden only once the sheet is actually visible.
        mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                LoaderManager.dismissLoadingDialog();
            }
        });

        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        // These listeners are attached after show(), which works because they sit on the inflated
        // view rather than on the dialog.
        view.findViewById(R.id.prenotationButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mBottomSheetDialog.dismiss();
                prenotationClick.click();
                MapsUtility.bottomDialog = null;
            }
        });

        view.findViewById(R.id.start_rent_sheet_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Re-reads the manager's position at click time instead of the userLocation
                // argument, so the check uses the newest fix.
                Location userLocation = MMLocationManager.getInstance().getCurrentUserLocation();
                if(userLocation != null)
                {
                    float[] distance = new float[1];
                    Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), selectedMoto.getPosition().getLatitude(), selectedMoto.getPosition().getLongitude(), distance);
                    int distanceRounded = Math.round(distance[0]);
                    // With the proximity check on, 1000 m or more is refused; 999.6 m rounds to
                    // 1000 and is refused too. Having no fix at all shows the same too-far alert.
                    if(Configurator.PROXIMITY_CHECK_ENABLED && distanceRounded >= 1000)
                        AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.user_too_far));
                    else
                    {
                        mBottomSheetDialog.dismiss();
                        startRentClick.click();
                        MapsUtility.bottomDialog = null;
                    }
                }
                else
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.user_too_far));
            }
        });
    }

    public abstract static class Start_Race_Button_Handler
    {
        public abstract void click();
    }

    public abstract static class Prenotation_Button_Hanlder
    {
        public abstract void click();
    }

    /**
     * ctx must be a MapsActivity whose R.id.fragment holds a PrenotationFragment; that existing
     * fragment is reused and refilled, not created.
     */
    static void showBottomSheetPrenotation(Context ctx, Prenotation prenotation, Motorbike motorbike)
    {

        PrenotationFragment fragment = (PrenotationFragment) ((MapsActivity)ctx).getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setPrenotation(prenotation, motorbike);
        fragment.showFragment();
    }

    // transfer metters in the string string for user that have to read the distance 
    public static String getRoundedDistanceString(Context ctx, int meters)
    {
        // Three bands: under 1 km, 1 to 5 km with one decimal, 5 km and up in whole km. Examples:
        // 150 gives "< 0.2", 735 gives "0.7", 3456 gives "3.4" (truncated, not rounded), 12800
        // gives "12". A null ctx uses a fixed suffix instead of the string resource, and under 1
        // km it prints plain meters.
        String distance = null;
        int kms = meters/1000;
        if(kms == 0)
        {
            if(ctx != null)
            {
                if(meters < 200)
                    distance = "< 0.2 " + ctx.getResources().getString(R.string.km_from_you);
                else
                {
                    // Here meters is between 200 and 999, so meters%1000 is meters itself with
                    // three digits and its first digit is the truncated tenths of a km.
                    String metersString = Integer.toString(meters%1000);
                    distance = "0." + metersString.charAt(0) + " " + ctx.getResources().getString(R.string.km_from_you);
                }
            }
            else
            {
                distance = Integer.toString(meters) + " m da te";
            }
        }
        else if(kms >= 1 && kms < 5)
        {
            // Padded to three digits, so 1050 m gives "1.0" and not "1.5".
            if(ctx != null)
            {
                String metersString = String.format(Locale.ROOT, "%03d", meters%1000);
                distance = Integer.toString(kms) + "." + metersString.charAt(0) + " " + ctx.getResources().getString(R.string.km_from_you);
            }
            else
            {
                String metersString = String.format(Locale.ROOT, "%03d", meters%1000);
                distance = Integer.toString(kms) + "." + metersString.charAt(0) + " km da te";
            }
        }
        else
        {
            // Integer division truncates, so 5999 m shows as 5.
            if(ctx != null)
                distance = Integer.toString(kms) + " " + ctx.getResources().getString(R.string.km_from_you);
            else
                distance = Integer.toString(kms) + " km da te";
        }
        return distance;
    }

    /**
     * Asks for a single match and returns its first address line; an IOException or an empty or
     * null result both give the unknown_location string.
     */
    public static String getLocationStringFromCoordinates(Context ctx, MapPoint point)
    {
        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
        List<Address> addresses;
        try
        {
            addresses = geocoder.getFromLocation(point.getLatitude(),point.getLongitude(),1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return ctx.getResources().getString(R.string.unknown_location);
        }
        if(addresses != null && addresses.size() > 0)
            return addresses.get(0).getAddressLine(0);
        else
            return ctx.getResources().getString(R.string.unknown_location);
    }
    /**
     * Asks for up to 5 matches but keeps only the first; returns null when nothing matches or when
     * the lookup throws.
     */
    static LatLng getLocationFromAddress(Context ctx, String strAddress)
    {
        Geocoder coder = new Geocoder(ctx);
        List<Address> address;
        LatLng p1 = null;

        try
        {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null || address.size() == 0)
                return null;

            Address location = address.get(0);

            p1 = new LatLng(location.getLatitude(), location.getLongitude() );

        } catch (IOException ex) {

            ex.printStackTrace();
        }

        return p1;
    }
    /**
     * Offsets the center by radius·√2 meters at bearings 225° (southwest) and 45° (northeast), so
     * the corners sit on the diagonals and the box's half-side is about radius. Example: radius
     * 1000 places each corner about 1414 m from the center.
     */
    public static LatLngBounds getlatLngBoundsRadius(LatLng center, double radius)
    {
        LatLng southwest = SphericalUtil.computeOffset(center, radius*Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius*Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }
    /**
     * Requests the fine location permission if it is missing and tells the handler whether it is granted.
     */
    public static void checkPermissions(Context ctx, Permission_Handler hanlder)
    {
        // Before API 23 permissions are granted at install time, so the handler is told granted
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // The request dialog is asynchronous: the handler hears rejected at once, and the
                // user's answer reaches the activity's permission-result callback with request
                // code 1, not this handler. ctx must be an Activity for the cast.
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                hanlder.permissionRejected();
            }
            else
                hanlder.permissionGranted();
        }
        else
            hanlder.permissionGranted();
    }

    /**
     * Each checkPermissions call invokes exactly one of these two methods, on the calling thread.
     */
    public abstract static class Permission_Handler
    {
        public abstract void permissionGranted();
        public abstract void permissionRejected();
    }
}
