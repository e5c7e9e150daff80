/*
 * Drives a rent that is already running, through the RentFlow helpers and the backend from
 * WithBackend, and checks the ride screen against that backend. One test reads the screen texts,
 * opens the trunk and then the map sheet. Another checks the threads recorded by
 * RentFlow.bikeWriters when the map opens. The last parks and unparks the scooter from a second
 * device and follows the screen changes. Each test starts at the rent screen for X11MIA.
 */
package it.rendadex.android.start_rent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.start_rent.In_Pause.In_Pause_Activity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ride: the rent screen, its trunk, its map, and its sync with the server. */
@RunWith(RobolectricTestRunner.class)
public class Rent_In_Progress_ActivityTest extends WithBackend {

    @After
    public void leaveTheApp() {
        RentFlow.leave();
    }

    @Test
    public void theRideShowsItsScooterOpensTheTrunkAndMapsTheScootersAndZones() throws Exception {
        Activity rent = RentFlow.toRent(backend, "X11MIA");
        List<String> texts = AppHost.texts(rent);
        // The plate, its 45 km and a ride clock at 0 min must all be on screen; the whole list is
        // printed if one is missing.
        assertTrue(texts.toString(), texts.contains("X11MIA") && texts.contains("45 km") && texts.contains("0 min"));

        // The trunk: a spinner while the box opens it, the button again 8 s later.
        RentFlow.click(rent, R.string.rent_open_trunk_button);
        // While the box is asked to open the trunk, the button is hidden and the spinner shown.
        assertFalse(rent.findViewById(R.id.trunk_button).isShown());
        assertTrue(rent.findViewById(R.id.progressTrunk).isShown());
        assertTrue(AppHost.waitUntil(() -> backend.scooter("X11MIA").optBoolean("trunk_open"), 8000));
        // The condition never holds, so this only lets 300 ms of real time pass before the main
        // looper is moved on.
        AppHost.waitUntil(() -> false, 300);
        // Advances the main looper's clock by 8 s, which runs the delayed step that brings the
        // trunk button back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(rent.findViewById(R.id.trunk_button).isShown());

        // The map: the user's scooter in grey above the others that can be rented, and the zones.
        RentFlow.click(rent, R.string.rent_map_button);
        // A one-slot array lets the map callback, a lambda, hand the GoogleMap out.
        GoogleMap[] google = new GoogleMap[1];
        ((MapView) ShadowDialog.getLatestDialog().findViewById(R.id.bottomsheet_map)).getMapAsync(m -> google[0] = m);
        List<String> plates = new ArrayList<>();
        assertTrue(AppHost.waitUntil(() -> {
            plates.clear();
            // A marker's plate is the first word of its title; the star marks a marker drawn at
            // z-index 1, expected only for the user's own scooter.
            if (google[0] != null)
                for (Marker marker : google[0].getMarkers())
                    plates.add(marker.getTitle().split(" ")[0] + (marker.getZIndex() == 1f ? "*" : ""));
            // The list is rebuilt on each poll, so it reflects only the latest markers until six
            // are there.
            return plates.size() == 6;
        }, 8000));
        assertTrue(plates.toString(), plates.containsAll(List.of("X11MIA*", "X12MIB", "X15MIE", "X16MIF", "X21TOA", "X22TOB")));
        JSONArray zones = RentFlow.otherDevice("GET", "/zones", null).getJSONArray("data");
        int rings = 0;
        // Each zone adds one polygon per entry of its geometry's coordinates array, so a zone with
        // two entries adds two.
        for (int i = 0; i < zones.length(); i++)
            rings += zones.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates").length();
        assertEquals(rings, google[0].getPolygons().size());
    }

    @Test
    public void theMapKeepsItsBikesForMarkerClicksOnTheMainThreadOnly() throws Exception {
        Activity rent = RentFlow.toRent(backend, "X11MIA");
        List<Thread> writers = RentFlow.bikeWriters(rent);
        RentFlow.click(rent, R.string.rent_map_button);
        // Opening the map leads to five recorded bike writes, each with the thread it ran on.
        assertTrue(AppHost.waitUntil(() -> writers.size() == 5, 8000));
        // Compared as sets: every one of the writes ran on the main looper's thread.
        assertEquals(Set.of(Looper.getMainLooper().getThread()), new HashSet<>(writers));
    }

    @Test
    public void theRideFollowsAParkAndAnUnparkMadeElsewhere() throws Exception {
        Activity rent = RentFlow.toRent(backend, "X11MIA");
        assertEquals(200, RentFlow.otherDevice("PUT", "/scooters/X11MIA", "{\"action\":\"park\"}").getInt("status"));
        Activity pause = RentFlow.next(rent);
        assertTrue(pause instanceof In_Pause_Activity);

        // The unpark is sent only once the pause screen shows the plate, that is once it has
        // loaded the paused ride.
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(pause).contains("X11MIA"), 8000));
        assertEquals(200, RentFlow.otherDevice("PUT", "/scooters/X11MIA", "{\"action\":\"unpark\"}").getInt("status"));
        assertTrue(RentFlow.next(pause) instanceof Rent_In_Progress_Activity);
    }
}
