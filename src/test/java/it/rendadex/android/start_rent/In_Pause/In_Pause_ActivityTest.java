/*
 * Tests the pause screen of a running rent, each test reaching the rent through `RentFlow.toRent`.
 * They check the server's parking flag and trunk state, the pause clock across a pause and resume,
 * and the thread that fills the map's bike lookup. `park` confirms the park button and returns the
 * screen that opens. `leaveTheApp` pauses the last screen after each test.
 */
package it.rendadex.android.start_rent.In_Pause;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.start_rent.RentFlow;
import it.rendadex.android.start_rent.RentManager.RentManager;
import it.rendadex.android.start_rent.Rent_In_Progress_Activity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pause: parked on the server, the pause screen, and back to the ride. */
@RunWith(RobolectricTestRunner.class)
public class In_Pause_ActivityTest extends WithBackend {

    @After
    public void leaveTheApp() {
        // Without this, the last screen's timers and server sync would keep running into the next
        // test.
        RentFlow.leave();
    }

    /** Parks the rent from its screen and returns the pause screen that opens. */
    private static Activity park(Activity rent) {
        // The park button asks for confirmation, so "yes" must follow before a new screen opens.
        RentFlow.click(rent, R.string.rent_park_button);
        RentFlow.click(rent, R.string.yes);
        return RentFlow.next(rent);
    }

    @Test
    public void thePauseParksAndLeavingItUnparksOpensTheTrunkAndGoesBackToTheRide() throws Exception {
        Activity rent = RentFlow.toRent(backend, "X11MIA");
        Activity pause = park(rent);
        assertTrue(pause instanceof In_Pause_Activity);
        // Parking happens on the server: the current trip is flagged as parking and the trunk
        // stays closed.
        assertTrue(backend.currentTrip(RentFlow.MARIO).getBoolean("parking"));
        assertFalse(backend.scooter("X11MIA").getBoolean("trunk_open"));
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(pause).containsAll(java.util.List.of("X11MIA", "45 km")), 8000));
        // A fresh pause with no earlier pauses starts its clock at "0 min".
        assertEquals("0 min", ((android.widget.TextView) pause.findViewById(R.id.time_passed)).getText().toString());

        RentFlow.click(pause, R.string.rent_out_of_pause_button);
        RentFlow.click(pause, R.string.yes);
        // Leaving the pause also needs a "yes". It clears the parking flag and opens the trunk.
        assertTrue(RentFlow.next(pause) instanceof Rent_In_Progress_Activity);
        assertFalse(backend.currentTrip(RentFlow.MARIO).getBoolean("parking"));
        assertTrue(backend.scooter("X11MIA").getBoolean("trunk_open"));
    }

    @Test
    public void aPauseWithTheTrunkLeftOpenIsRefused() throws Exception {
        Activity rent = RentFlow.toRent(backend, "X11MIA");
        // With the trunk left open on the backend, the park request ends in the retry dialog. No
        // screen opens and the trip stays unparked.
        backend.leaveTrunkOpen("X11MIA");
        RentFlow.click(rent, R.string.rent_park_button);
        RentFlow.click(rent, R.string.yes);
        assertTrue(RentFlow.redo(R.string.on_pause_trunk_open_msg));
        assertNull(AppHost.openNextScreen());
        assertFalse(backend.currentTrip(RentFlow.MARIO).getBoolean("parking"));
    }

    @Test
    public void reopenedDuringALaterPauseTheClockKeepsTheEarlierPauses() throws Exception {
        Activity rent = RentFlow.toRent(backend, "X11MIA");
        // an earlier pause of this rent lasted two minutes
        In_PauseHelper.save_passed_seconds(rent, RentManager.getShared().getCurrent_rent().getId(), 120);
        // Parking comes after 120 s were saved for this rent's id, so the new clock must include
        // them: 120 s shows as "2 min".
        Activity pause = park(rent);
        TextView clock = pause.findViewById(R.id.time_passed);
        assertTrue(AppHost.waitUntil(() -> "2 min".contentEquals(clock.getText()), 8000));

        // the user leaves the app and comes back to it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pause);
        // Clearing the text means the wait below succeeds only once `onResume` writes the clock
        // again, not on the old value.
        clock.setText("");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(pause);
        assertTrue(AppHost.waitUntil(() -> clock.getText().length() > 0, 8000));
        // After resuming, the clock still counts the saved 120 s instead of restarting at zero.
        assertEquals("2 min", clock.getText().toString());
    }

    @Test
    public void theMapKeepsItsBikesForMarkerClicksOnTheMainThreadOnly() throws Exception {
        Activity rent = RentFlow.toRent(backend, "X11MIA");
        Activity pause = park(rent);
        // Swaps in a map that records the calling thread on each put. It must happen before the
        // map button, so the map's puts are the ones counted.
        List<Thread> writers = RentFlow.bikeWriters(pause);
        RentFlow.click(pause, R.string.rent_map_button);
        assertTrue(AppHost.waitUntil(() -> writers.size() == 5, 8000));
        // All five recorded puts ran on the main looper's thread.
        assertEquals(Set.of(Looper.getMainLooper().getThread()), new HashSet<>(writers));
    }
}
