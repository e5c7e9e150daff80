package it.rendadex.android.maps_home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendStandIn;
import it.rendadex.android.AppHost;
import it.rendadex.android.R;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The map screen as a user reaches it, for the map and reservation tests. */
public final class MapScreen {

    public static final String MARIO = "mario.rossi@example.com", GIULIA = "giulia.bianchi@example.com";
    public static final String[] AVAILABLE = {"X11MIA", "X12MIB", "X15MIE", "X16MIF", "X21TOA", "X22TOB"};

    private MapScreen() {}

    /**
     * Launches the app with the GPS on and the location permission granted, as mario (or as a guest
     * when email is null, through the login screen's guest button), and waits for the scooters.
     */
    public static MapsActivity open(String email, String password) throws Exception {
        // The map's singletons outlive a test.
        for (Class<?> c : new Class<?>[]{MMLocationManager.class, ObservingService.class})
            for (Field f : c.getDeclaredFields())
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        MapsUtility.bottomDialog = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity screen = AppHost.launch(email, password);
        if (email == null) {
            AppHost.click(screen, screen.getString(R.string.account_guest_button));
            screen = AppHost.settle(screen, 500);
        }
        MapsActivity map = (MapsActivity) screen;
        AppHost.waitUntil(() -> map.getmMap() != null && (map(map).getMarkers().size() >= AVAILABLE.length
                || helper.currentSession.CurrentUsage.getShared().get_prenotation_in_use() != null), 5000);
        return map;
    }

    public static GoogleMap map(MapsActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.waitUntil(() -> map[0] != null, 2000);
        return map[0];
    }

    /** The GPS gives this position (a few seconds after the last: updates come at most every 2 s). */
    public static void position(double latitude, double longitude) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        AppHost.waitUntil(() -> false, 100);
    }

    public static Marker marker(MapsActivity screen, String title) {
        for (Marker marker : map(screen).getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        return null;
    }

    /** Taps the scooter's marker and waits for its sheet with the address. */
    public static void tap(MapsActivity screen, String plate) {
        AppHost.waitUntil(() -> marker(screen, plate) != null, 3000); // after a reload markers come one by one
        map(screen).clickMarker(marker(screen, plate));
        AppHost.waitUntil(() -> sheet().contains(ItalianGeocoder.DANTE), 3000);
    }

    /** The texts of the scooter's sheet showing, or none. */
    public static List<String> sheet() {
        if (MapsUtility.bottomDialog != null && MapsUtility.bottomDialog.isShowing())
            return AppHost.texts(MapsUtility.bottomDialog.getWindow().getDecorView());
        return new ArrayList<>();
    }

    /** Waits for a toast and returns its text. */
    public static String toast() {
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The stand-in's own record of a scooter, for what no request can change (status, active). */
    @SuppressWarnings("unchecked")
    public static JSONObject serverScooter(BackendStandIn backend, String plate) throws Exception {
        Field f = BackendStandIn.class.getDeclaredField("scooters");
        f.setAccessible(true);
        return ((Map<String, JSONObject>) f.get(backend)).get(plate);
    }
}
