/*
 * Runs DirectionAPIUtility against the backend that WithBackend provides, then reads the polylines
 * it left on the map. route() starts one request, idles the main looper until a callback fires or
 * 5 s pass, and returns "success", "error" or null. The success test checks where the drawn line
 * starts and ends. The error test makes two failing calls on one map and expects nothing drawn.
 */
package helper;

import static org.junit.Assert.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The walking route asked of the directions service and drawn on the map. */
@RunWith(RobolectricTestRunner.class)
public class DirectionAPIUtilityTest extends WithBackend {

    /**
     * Same longitude, 0.0045 degrees of latitude apart, which is about 500 m of walking north to
     * south.
     */
    private static final LatLng USER = new LatLng(45.4687, 9.19), SCOOTER = new LatLng(45.4642, 9.19);
    @Test
    public void routeIsDrawnFromTheUserToTheScooter() {
        GoogleMap map = new GoogleMap();
        assertEquals("success", route(USER, SCOOTER, map));
        assertEquals(1, map.getPolylines().size());
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        // The 1e-5 tolerance matches the five decimal places an encoded polyline keeps, so decoded
        // points may be off by rounding.
        assertEquals(USER.latitude, points.get(0).latitude, 1e-5);
        assertEquals(SCOOTER.latitude, points.get(points.size() - 1).latitude, 1e-5);
        assertEquals(SCOOTER.longitude, points.get(points.size() - 1).longitude, 1e-5);
    }

    /** A route the service cannot give (bad origin), or a service answering an error, draws nothing. */
    @Test
    public void errorsDrawNothing() {
        GoogleMap map = new GoogleMap();
        // An origin the service can't route from must end in onError, not in a drawn line.
        assertEquals("error", route(new LatLng(95, 9.19), SCOOTER, map));
        // start() reads directions.url on every call, so the next request goes to this backend
        // path instead.
        System.setProperty("directions.url", System.getProperty("backend.url") + "/directions/nothing");
        assertEquals("error", route(USER, SCOOTER, map));
        // Both failing calls used the same map, so an empty list shows that neither of them drew.
        assertTrue(map.getPolylines().isEmpty());
    }

    private static String route(LatLng from, LatLng to, GoogleMap map) {
        // A one-slot array lets the anonymous handler write the outcome, since it can only capture
        // effectively final locals.
        String[] outcome = new String[1];
        DirectionAPIUtility route = new DirectionAPIUtility(RuntimeEnvironment.getApplication(), from, to, map);
        route.setHandler(new DirectionAPIUtility.DirectionAPIUtilityHandler() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onError() {
                outcome[0] = "error";
            }
        });
        route.start();
        // If neither callback fires within 5000 ms, outcome stays null and the caller's
        // assertEquals fails.
        AppHost.waitUntil(() -> outcome[0] != null, 5000);
        return outcome[0];
    }
}
