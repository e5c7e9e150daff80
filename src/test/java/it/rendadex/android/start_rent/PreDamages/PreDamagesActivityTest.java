/*
 * Tests the damages screen shown before the ride. It checks the path in through a reservation, a
 * scooter that another user opens first, and a damage note whose upload fails. Damage notes, the
 * trip, the reservation and the scooter's busy flag are checked on the backend. `RentFlow` steps
 * between screens, and `leaveTheApp` pauses the last one after each test.
 */
package it.rendadex.android.start_rent.PreDamages;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.maps_home.MapsActivity;
import it.rendadex.android.start_rent.RentFlow;
import it.rendadex.android.start_rent.TrunkOpenerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The damages screen before the ride, reached from a reservation on the map. */
@RunWith(RobolectricTestRunner.class)
public class PreDamagesActivityTest extends WithBackend {

    @After
    public void leaveTheApp() {
        RentFlow.leave();
    }

    @Test
    public void theReservedScooterOpensWithTheDamageNoteAndContinueGoesToTheTrunk() throws Exception {
        Activity map = RentFlow.map(backend, "X11MIA");
        RentFlow.sheet(map, "X11MIA").findViewById(R.id.prenotationButton).performClick();
        RentFlow.click(map, R.string.yes);
        // The start-rent button appears in the reservation sheet only after the reservation is
        // confirmed, and by then the scooter is busy on the backend.
        assertTrue(AppHost.waitUntil(() -> map.findViewById(R.id.prenot_sheet_start_rent).isShown(), 8000));
        assertTrue(backend.scooter("X11MIA").getBoolean("busy"));
        map.findViewById(R.id.prenot_sheet_start_rent).performClick();
        Activity pre = RentFlow.throughCodeAndPin(RentFlow.next(map), "101");

        // The note is given while the scooter is still starting: it goes with the trip once open.
        RentFlow.click(pre, R.string.rent_predamages_present_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.damagesTX)).setText("Graffio sul parafango");
        RentFlow.click(pre, R.string.rent_damages_add_button);
        // Waits for the note to show up in the scooter's damages on the backend.
        assertTrue(AppHost.waitUntil(() -> backend.scooter("X11MIA").optJSONArray("damages").toString().contains("Graffio sul parafango"), 8000));
        JSONObject trip = backend.currentTrip(RentFlow.MARIO);
        assertEquals("X11MIA", trip.getString("car_plate"));
        assertFalse(trip.getBoolean("parking"));
        // Asked from another device, the server has no active reservation left, so the reservation
        // has turned into the current trip.
        assertEquals(0, RentFlow.otherDevice("GET", "/reservations?active=true", null).getJSONArray("data").length());

        RentFlow.click(pre, R.string.rent_predamages_continue_button);
        assertTrue(RentFlow.next(pre) instanceof TrunkOpenerActivity);
    }

    @Test
    public void aScooterTakenMeanwhileByAnotherUserGoesBackToTheMap() throws Exception {
        Activity code = RentFlow.startRent(backend, "X11MIA");
        RentFlow.tapCode(code, "101", true);
        Activity pin = RentFlow.next(code);
        // Another user opens the scooter between the code and pin steps, so the server accepts
        // that open with status 200 before this user confirms.
        assertEquals(200, AppHost.call("PUT", "/scooters/X11MIA", "giulia.bianchi@example.com", "Password2", "{\"action\":\"open\"}").getInt("status"));
        RentFlow.typePin(pin, "1234");
        pin.findViewById(R.id.pin_confirm_button).performClick();
        Activity pre = RentFlow.next(pin);

        // The damages screen shows the "already in use" toast, then returns to the map, and no
        // trip is created.
        assertTrue(RentFlow.toast(R.string.bike_already_in_use));
        assertTrue(RentFlow.next(pre) instanceof MapsActivity);
        assertNull(backend.currentTrip(RentFlow.MARIO));
    }

    @Test
    public void aDamageNoteThatFailsToUploadDuringTheRentOffersARetry() throws Exception {
        Activity pre = RentFlow.toPreDamages(backend, "X11MIA");
        // The trip must exist before the backend stops, so only the note's upload fails.
        assertTrue(AppHost.waitUntil(() -> backend.currentTrip(RentFlow.MARIO) != null, 8000));
        // The condition is never true, so this simply waits 300 ms.
        AppHost.waitUntil(() -> false, 300);
        backend.stop();
        RentFlow.click(pre, R.string.rent_predamages_present_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.damagesTX)).setText("Graffio sul parafango");
        RentFlow.click(pre, R.string.rent_damages_add_button);
        // The failed upload ends in the retry dialog with the network error message.
        assertTrue(RentFlow.redo(R.string.redo_msg_network_error));
    }
}
