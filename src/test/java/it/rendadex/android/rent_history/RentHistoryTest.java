/*
 * Checks the rent history screen against trips held by the test backend, opened once from the map
 * menu and twice directly. `rows` polls the list's item count, and `row` reads one bound row's six
 * texts into a list. `at` formats Unix seconds the way the screen is expected to. Each test logs
 * the user in with `AppHost.launch` before the screen fetches its trips.
 */
package it.rendadex.android.rent_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import backend.BackendStandIn;
import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rent history screen: past trips with times, pause, cost and payment, and a retry after a backend failure. */
@RunWith(RobolectricTestRunner.class)
public class RentHistoryTest extends WithBackend {

    /**
     * Counts 0 while the adapter is still unset, so `waitUntil` can poll this until the fetched
     * trips arrive.
     */
    private static int rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.renthistory_listview);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Start, end, duration, pause (or "hidden"), cost and payment of the row at position. */
    private static List<String> row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.renthistory_listview);
        // A holder exists only for a laid-out position, so the list scrolls there first and the
        // wait below allows up to 2 seconds for it to bind.
        list.scrollToPosition(position);
        AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        RentHistoryAdapter.RentHistoryHolder h = (RentHistoryAdapter.RentHistoryHolder) list.findViewHolderForAdapterPosition(position);
        // The pause counts as shown only when both its value and its title are visible; otherwise
        // the row reports "hidden".
        boolean pause = h.breakDurationTxtV.getVisibility() == View.VISIBLE && h.renthistorycell_breaktitle.getVisibility() == View.VISIBLE;
        return Arrays.asList(h.startDateTxtV.getText().toString(), h.endDateTxtV.getText().toString(), h.durationTxtV.getText().toString(),
                pause ? h.breakDurationTxtV.getText().toString() : "hidden", h.billTxtV.getText().toString(), h.toPayTxtV.getText().toString());
    }

    private static String at(long unixSeconds) {
        // `Date` takes milliseconds, hence the ×1000. The format uses the JVM's default time zone.
        return new SimpleDateFormat("dd/MM/yyyy - H:mm").format(new Date(unixSeconds * 1000));
    }

    @Test
    public void rentHistoryFromTheMenuShowsThePastTrips() {
        Activity map = AppHost.launch("mario.rossi@example.com", "Password1");
        map.findViewById(R.id.map_menu_button).performClick();
        Activity screen = AppHost.clickMenuEntry(map.getString(R.string.Rent_History));
        assertTrue(screen instanceof RentHistory);
        assertTrue(AppHost.waitUntil(() -> rows(screen) == 2, 5000));
        // newest first
        assertEquals(Arrays.asList(at(1718438400), at(1718440560), "36 min", "10 min", "9,00\u20ac", "Da pagare"), row(screen, 0));
        // The older trip lasts 1717229880 − 1717228800 = 1080 s, which shows as "18 min". The
        // newer one lasts 2160 s, which shows as "36 min".
        assertEquals(Arrays.asList(at(1717228800), at(1717229880), "18 min", "hidden", "4,50\u20ac", "Pagato"), row(screen, 1));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void freeTripsLongTripsAndCentsBelowTen() throws Exception {
        // The backend's private `users` map is reached by reflection, so the trips can be edited
        // before the app first fetches them at `launch`.
        java.lang.reflect.Field users = BackendStandIn.class.getDeclaredField("users");
        users.setAccessible(true);
        JSONArray trips = ((Map<String, JSONObject>) users.get(backend)).get("mario.rossi@example.com").getJSONArray("trips");
        // A total cost of 0 must show as "GRATIS" in both the cost and payment columns.
        trips.getJSONObject(0).put("total_cost", 0);
        // The JSON round trip copies trip 0, so the new trip 503 keeps its other fields and trip 0
        // is left as it was. 3900 s shows as "1h : 5m", 125 park seconds as "2 min", and a total
        // cost of 1205 as "12,05€".
        trips.put(new JSONObject(trips.getJSONObject(0).toString()).put("id", 503).put("timestamp_start", 1719000000)
                .put("timestamp_end", 1719003900).put("park_seconds", 125).put("total_cost", 1205).put("payment_status", "to_be_payed"));
        AppHost.launch("mario.rossi@example.com", "Password1");
        Activity screen = Robolectric.buildActivity(RentHistory.class).setup().get();
        assertTrue(AppHost.waitUntil(() -> rows(screen) == 3, 5000));
        assertEquals(Arrays.asList(at(1719000000), at(1719003900), "1h : 5m", "2 min", "12,05\u20ac", "Da pagare"), row(screen, 0));
        // Positions 3 to 5 are the pause, cost and payment of the last row: the free trip.
        assertEquals(Arrays.asList("hidden", "GRATIS", "GRATIS"), row(screen, 2).subList(3, 6));
    }

    @Test
    public void backendFailureOffersARetryThatWorksOnceItIsBack() {
        AppHost.launch("mario.rossi@example.com", "Password1");
        // Stopping the backend after login lets the launch succeed, so the history fetch is the
        // call that fails.
        backend.stop();
        Activity screen = Robolectric.buildActivity(RentHistory.class).setup().get();
        String error = screen.getString(R.string.redo_msg_network_error);
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains(error), 5000));
        // Reassigns the inherited `backend` field, so later calls in the test reach the restarted
        // backend.
        backend = BackendStandIn.start();
        ShadowDialog.getLatestDialog().findViewById(R.id.redo_button).performClick();
        assertTrue(AppHost.waitUntil(() -> rows(screen) == 2, 5000));
        // Position 4 is the cost, the same "9,00€" as the newest trip in the first test.
        assertEquals("9,00\u20ac", row(screen, 0).get(4));
    }
}
