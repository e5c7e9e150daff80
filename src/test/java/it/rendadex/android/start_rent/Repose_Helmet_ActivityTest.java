/*
 * Takes a rent from its stop to its close and checks the app and the backend at each end.
 * toDamagesAfterRide is the shared path: stop the ride, open the trunk for the helmet, then
 * proceed to the damages screen shown after a ride. One test reports a damage and follows the
 * closed trip into the history and the invoices. The other two make the close fail, once for a
 * scooter outside every zone and once with the trunk left open, and check that the trip stays
 * open.
 */
package it.rendadex.android.start_rent;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.maps_home.MapsActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The end of the rent: the helmet back in the trunk, the damages after the ride, the close on the server. */
@RunWith(RobolectricTestRunner.class)
public class Repose_Helmet_ActivityTest extends WithBackend {

    @After
    public void leaveTheApp() {
        RentFlow.leave();
    }

    /** From the rent screen: stop, open the trunk for the helmet, go on: the damages screen after the ride. */
    private Activity toDamagesAfterRide(String plate) throws Exception {
        Activity rent = RentFlow.toRent(backend, plate);
        RentFlow.click(rent, R.string.rent_stop_button);
        Activity helmet = RentFlow.next(rent);
        RentFlow.click(helmet, R.string.rent_open_trunk_button);
        // After the open tap the trunk button is hidden, and the test waits for the backend to
        // record the trunk as open before proceeding.
        assertFalse(helmet.findViewById(R.id.trunkBTN).isShown());
        assertTrue(AppHost.waitUntil(() -> backend.scooter(plate).optBoolean("trunk_open"), 8000));
        RentFlow.click(helmet, R.string.rent_proceed_button);
        Activity after = RentFlow.next(helmet);
        // The after-ride damages screen is told apart by the text of its continue button.
        assertTrue(AppHost.texts(after).contains(after.getString(R.string.pre_damages_continuebutton_after_rent)));
        return after;
    }

    @Test
    public void theRentEndsWithADamageNoteAndShowsInTheHistoryAndTheInvoices() throws Exception {
        Activity after = toDamagesAfterRide("X11MIA");
        // The damage note goes into the text field of the dialog that the present button opens.
        RentFlow.click(after, R.string.rent_predamages_present_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.damagesTX)).setText("Specchio rotto");
        RentFlow.click(after, R.string.rent_damages_add_button);
        Activity map = RentFlow.next(after);
        assertTrue(map instanceof MapsActivity);
        // Closing the rent leaves no current trip for the user and frees the scooter, with the
        // note saved among its damages.
        assertNull(backend.currentTrip(RentFlow.MARIO));
        assertTrue(backend.scooter("X11MIA").optJSONArray("damages").toString().contains("Specchio rotto"));
        assertFalse(backend.scooter("X11MIA").getBoolean("busy"));

        // One started minute at 25 cents: the trip and its invoice.
        map.findViewById(R.id.map_menu_button).performClick();
        // Each list is polled until its three rows are in; the first history row is the trip just
        // closed.
        Activity history = AppHost.clickMenuEntry(map.getString(R.string.Rent_History));
        assertTrue(AppHost.waitUntil(() -> RentFlow.rows(history.findViewById(R.id.renthistory_listview)).size() == 3, 8000));
        // The history writes the cost with a decimal comma, while the invoice rows below use a
        // dot.
        assertTrue(RentFlow.rows(history.findViewById(R.id.renthistory_listview)).get(0).contains("0,25€"));
        history.findViewById(R.id.rent_history_hamburger).performClick();
        Activity invoices = AppHost.clickMenuEntry(map.getString(R.string.Invoices));
        assertTrue(AppHost.waitUntil(() -> RentFlow.rows(invoices.findViewById(R.id.invoce_recycler)).size() == 3, 8000));
        List<String> rows = RentFlow.rows(invoices.findViewById(R.id.invoce_recycler));
        // The invoice is looked for in any row, not at a fixed position.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("0.25€")));
    }

    @Test
    public void closingOutsideEveryZoneAsksToComeBackAndRetry() throws Exception {
        // Per this test's name, X16MIF stands outside every zone, so the continue tap asks the
        // backend to close the rent there.
        Activity after = toDamagesAfterRide("X16MIF");
        RentFlow.click(after, R.string.pre_damages_continuebutton_after_rent);
        // The redo dialog shows the out-of-zone message, no screen follows, and the backend still
        // holds the trip, so the user can move and retry.
        assertTrue(RentFlow.redo(R.string.out_of_zone_error));
        assertNull(AppHost.openNextScreen());
        assertNotNull(backend.currentTrip(RentFlow.MARIO));
    }

    @Test
    public void closingWithTheTrunkLeftOpenAsksToShutItAndRetry() throws Exception {
        Activity after = toDamagesAfterRide("X11MIA");
        // The backend is made to report the trunk as open only after the damages screen was
        // reached, so only the close sees it.
        backend.leaveTrunkOpen("X11MIA");
        RentFlow.click(after, R.string.pre_damages_continuebutton_after_rent);
        assertTrue(RentFlow.redo(R.string.trunk_is_open));
        assertNull(AppHost.openNextScreen());
        assertNotNull(backend.currentTrip(RentFlow.MARIO));
    }
}
