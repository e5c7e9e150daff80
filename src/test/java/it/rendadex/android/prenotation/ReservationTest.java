package it.rendadex.android.prenotation;

import static it.rendadex.android.maps_home.MapScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;
import helper.ConfirmDialog;
import helper.RendaDexLoader;
import helper.currentSession.CurrentUsage;
import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.maps_home.ItalianGeocoder;
import it.rendadex.android.maps_home.MapsActivity;
import it.rendadex.android.maps_home.MapsUtility;
import it.rendadex.android.start_rent.RentManager.RentManager;
import it.rendadex.android.start_rent.scooterCode.ScooterCodeActivity;
import rendadex.entities.Prenotation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reserving a scooter from the map, the reservation panel, cancelling, expiry, support call and start of the rent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ItalianGeocoder.class)
public class ReservationTest extends WithBackend {

    private static final String PW = "Password1";
    @Test
    public void reserveShowsPlateCountdownAndWalkingRoute() throws Exception {
        MapsActivity screen = open(MARIO, PW);
        position(45.4642 + 0.0045, 9.19); // about 500 m from X11MIA
        // "No" closes the confirmation and reserves nothing
        clickIn(askToReserve(screen, "X11MIA"), R.id.confirm_dialog_no_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, activeReservations());

        ConfirmDialog confirm = askToReserve(screen, "X11MIA");
        assertTrue(AppHost.texts(confirm.getWindow().getDecorView()).get(0).matches("Attenzione! .* 2 volte ogni 90 minuti\\. Confermi la prenotazione\\?"));
        clickIn(confirm, R.id.confirm_dialog_yes_button);
        assertTrue(AppHost.waitUntil(() -> !map(screen).getPolylines().isEmpty() && panel(screen).contains("0.5 km da te"), 5000));
        assertEquals(1, activeReservations());
        assertTrue(backend.scooter("X11MIA").getBoolean("busy"));
        assertTrue(panel(screen).toString(), panel(screen).containsAll(java.util.Arrays.asList("X11MIA", "45km autonomia", ItalianGeocoder.DANTE)));
        assertTrue(AppHost.texts(screen.findViewById(R.id.map_timer_linearlayout)).toString().matches(".*(20 : 00|19 : [0-5][0-9]).*"));
        // the route goes from the user to the scooter
        Polyline route = map(screen).getPolylines().get(0);
        assertEquals(45.4687, route.getPoints().get(0).latitude, 1e-5);
        assertEquals(45.4642, route.getPoints().get(route.getPoints().size() - 1).latitude, 1e-5);
    }

    /** With no position at the time of the reservation, the distance and route come with the first position. */
    @Test
    public void distanceAndRouteComeWithTheFirstPosition() throws Exception {
        MapsActivity screen = open(MARIO, PW);
        clickIn(askToReserve(screen, "X11MIA"), R.id.confirm_dialog_yes_button);
        assertTrue(AppHost.waitUntil(() -> panel(screen).contains("X11MIA"), 5000));
        assertTrue(map(screen).getPolylines().isEmpty());
        position(45.4642 + 0.0045, 9.19);
        assertTrue(AppHost.waitUntil(() -> !map(screen).getPolylines().isEmpty() && panel(screen).contains("0.5 km da te"), 5000));
    }

    /** Each refusal of the server's state gives its message and reserves nothing; so does a guest. */
    @Test
    public void refusedReservationsGiveTheirMessages() throws Exception {
        MapsActivity screen = open(MARIO, PW);
        // the same scooter reserved twice in the last 90 minutes
        for (int i = 0; i < 2; i++) {
            int id = AppHost.call("POST", "/reservations", MARIO, PW, "{\"plate\":\"X11MIA\"}").getJSONObject("data").getInt("reservation_id");
            AppHost.call("DELETE", "/reservations/" + id, MARIO, PW, null);
        }
        assertEquals("Hai già prenotato questo scooter 2 volte negli ultimi 90 minuti, scegline un altro",
                refusal(screen, "X11MIA", null));
        // what changed on the server while the user looked at the confirmation
        assertEquals(screen.getString(R.string.scooter_is_running), refusal(screen, "X12MIB",
                () -> AppHost.call("PUT", "/scooters/X12MIB", GIULIA, "Password2", "{\"action\":\"open\"}")));
        AppHost.call("PUT", "/scooters/X12MIB", GIULIA, "Password2", "{\"action\":\"close\"}");
        assertEquals(screen.getString(R.string.scooter_in_parking_2), refusal(screen, "X16MIF", () -> {
            AppHost.call("PUT", "/scooters/X16MIF", GIULIA, "Password2", "{\"action\":\"open\"}");
            AppHost.call("PUT", "/scooters/X16MIF", GIULIA, "Password2", "{\"action\":\"park\"}");
        }));
        assertEquals(screen.getString(R.string.scooter_not_operative), refusal(screen, "X21TOA",
                () -> serverScooter(backend, "X21TOA").put("status", "maintenance")));
        assertEquals(screen.getString(R.string.scooter_not_active), refusal(screen, "X22TOB",
                () -> serverScooter(backend, "X22TOB").put("active", false)));
        assertEquals(0, activeReservations());
        // the map has dropped the scooters that can no longer be reserved
        assertNull(marker(screen, "X21TOA"));

        MapsActivity guest = open(null, null);
        assertEquals(guest.getString(R.string.user_not_logged), refusal(guest, "X11MIA", null));
    }

    @Test
    public void cancelDropsTheReservationAndReloadsTheScooters() throws Exception {
        MapsActivity screen = reserved();
        clickIn(screen, R.id.prenot_sheet_prenotbutton);
        assertTrue(AppHost.waitUntil(() -> marker(screen, "X22TOB") != null, 5000));
        assertEquals(0, activeReservations());
        assertFalse(backend.scooter("X11MIA").getBoolean("busy"));
        assertTrue(fragment(screen).isHidden());
        assertNull(CurrentUsage.getShared().get_prenotation_in_use());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchBar_dialog_linearlay).getVisibility());
        citiesShowZoomedOut(screen);
    }

    /** A reservation found at start ends with its countdown: the panel goes and the map is usable again. */
    @Test
    public void expiredReservationIsDroppedAndTheMapReloads() throws Exception {
        int id = AppHost.call("POST", "/reservations", MARIO, PW, "{\"plate\":\"X11MIA\"}").getJSONObject("data").getInt("reservation_id");
        // made almost 20 minutes ago
        java.lang.reflect.Field f = BackendStandIn.class.getDeclaredField("reservations");
        f.setAccessible(true);
        for (JSONObject r : (List<JSONObject>) f.get(backend))
            if (r.getInt("id") == id)
                r.put("reservation_timestamp", r.getInt("reservation_timestamp") - 1190);
        MapsActivity screen = open(MARIO, PW);
        position(45.4642 + 0.0045, 9.19);
        assertTrue(AppHost.waitUntil(() -> panel(screen).contains("X11MIA"), 5000));
        assertTrue(AppHost.waitUntil(() -> fragment(screen).isHidden() && marker(screen, "X22TOB") != null, 8000));
        AppHost.waitUntil(() -> false, 300);
        assertNull(CurrentUsage.getShared().get_prenotation_in_use());
        assertTrue(AppHost.waitUntil(() -> activeReservations() == 0, 3000));
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse("a loader still blocks the map", d instanceof RendaDexLoader && d.isShowing());
        citiesShowZoomedOut(screen);
    }

    /** The support button of the map: without the call permission it is asked for, with it the number is dialled. */
    @Test
    public void callSupportFromTheMap() throws Exception {
        MapsActivity screen = reserved();
        screen.findViewById(R.id.call_button_onprenotation).performClick();
        clickIn(ShadowDialog.getLatestDialog(), R.id.confirm_dialog_yes_button);
        assertEquals(screen.getString(R.string.no_call_permission), toast());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.call_button_onprenotation).performClick();
        clickIn(ShadowDialog.getLatestDialog(), R.id.confirm_dialog_yes_button);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+390200000000", call.getDataString());
    }

    /** Start rent, from the sheet (refused when too far) or from the panel, opens the code screen for that scooter. */
    @Test
    public void startRentOpensTheScooterCodeScreen() throws Exception {
        MapsActivity screen = open(MARIO, PW);
        position(45.4642 + 0.0100, 9.19); // about 1.1 km away
        tap(screen, "X12MIB");
        clickIn(MapsUtility.bottomDialog, R.id.start_rent_sheet_button);
        assertEquals(screen.getString(R.string.user_too_far), toast());
        position(45.4781, 9.2275);
        clickIn(MapsUtility.bottomDialog, R.id.start_rent_sheet_button);
        assertEquals("X12MIB", RentManager.getShared().getPlate_of_rent_target());
        assertTrue(AppHost.openNextScreen() instanceof ScooterCodeActivity);
        assertTrue(screen.isFinishing());

        MapsActivity again = reserved();
        clickIn(again, R.id.prenot_sheet_start_rent);
        assertEquals("X11MIA", RentManager.getShared().getPlate_of_rent_target());
        assertTrue(AppHost.openNextScreen() instanceof ScooterCodeActivity);
    }

    /** Made again, as when turned, the map stops the countdown of its old panel, which holds the old screen. */
    @Test
    public void remadeMapStopsTheOldCountdown() throws Exception {
        MapsActivity screen = reserved();
        PrenotationFragment old = fragment(screen);
        screen.recreate();
        AppHost.waitUntil(() -> false, 300);
        assertTrue(screen.isDestroyed());
        assertNull(old.timerTimeLeft);
    }

    /** The reservation dialog before any position: start rent says too far, and no loader stays once the scooter is known. */
    @Test
    public void dialogWithoutPositionRefusesTheRentAndLeavesNoLoader() throws Exception {
        MapsActivity screen = open(MARIO, PW);
        PrenotationDialog dialog = new PrenotationDialog(screen);
        dialog.setPrenotation(held(), null);
        dialog.show();
        dialog.findViewById(R.id.prenot_sheet_start_rent).performClick();
        assertEquals(screen.getString(R.string.user_too_far), toast());
        assertTrue(AppHost.waitUntil(() -> dialog.motorbike != null, 3000));
        AppHost.waitUntil(() -> false, 300);
        assertFalse(loaderShows());
    }

    /** The same with the reservation sheet. */
    @Test
    public void sheetWithoutPositionRefusesTheRentAndLeavesNoLoader() throws Exception {
        MapsActivity screen = open(MARIO, PW);
        PrenotationBottomSheetDialogFragment sheet = new PrenotationBottomSheetDialogFragment();
        sheet.setPrenotation(held(), null);
        sheet.show(screen.getSupportFragmentManager(), null);
        AppHost.waitUntil(() -> sheet.getDialog() != null && sheet.getDialog().isShowing(), 2000);
        sheet.getDialog().findViewById(R.id.prenot_sheet_start_rent).performClick();
        assertEquals(screen.getString(R.string.user_too_far), toast());
        assertTrue(AppHost.waitUntil(() -> sheet.motorbike != null, 3000));
        AppHost.waitUntil(() -> false, 300);
        assertFalse(loaderShows());
    }

    /** When the map resumes, the dialog's countdown goes on and does not go back to the start. */
    @Test
    public void dialogCountdownGoesOnAfterResume() throws Exception {
        MapsActivity screen = open(MARIO, PW);
        PrenotationDialog dialog = new PrenotationDialog(screen);
        dialog.setPrenotation(held(), null);
        dialog.show();
        AppHost.waitUntil(() -> false, 2500);
        dialog.parentResume();
        AppHost.waitUntil(() -> false, 300);
        String[] left = ((android.widget.TextView) screen.findViewById(R.id.map_timer_time)).getText().toString().split(" : ");
        assertTrue(Integer.parseInt(left[0]) * 60 + Integer.parseInt(left[1]) <= 1197);
    }

    /** X11MIA reserved just now, held as the app's reservation (the server is not asked). */
    private static Prenotation held() {
        int now = (int) (System.currentTimeMillis() / 1000);
        Prenotation p = new Prenotation(1, now, 0, true, "X11MIA", 0);
        p.setResponse_timestamp(now);
        CurrentUsage.getShared().set_prenotation_in_use(p);
        return p;
    }

    private static boolean loaderShows() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof RendaDexLoader && d.isShowing());
    }

    /** Zoomed out below 12 with the zoom button, the map shows the Milan and Turin markers again. */
    private static void citiesShowZoomedOut(MapsActivity screen) {
        while (map(screen).getCameraPosition().zoom >= 12)
            screen.findViewById(R.id.map_zoomout).performClick();
        assertTrue(AppHost.waitUntil(() -> map(screen).getMarkers().stream().filter(m -> m.getTitle() == null && m.isVisible()).count() == 2, 2000));
    }

    /** Mario near X11MIA with it reserved and its panel showing. */
    private MapsActivity reserved() throws Exception {
        MapsActivity screen = open(MARIO, PW);
        position(45.4642 + 0.0045, 9.19);
        clickIn(askToReserve(screen, "X11MIA"), R.id.confirm_dialog_yes_button);
        assertTrue(AppHost.waitUntil(() -> panel(screen).contains("X11MIA") && activeReservations() == 1, 5000));
        return screen;
    }

    /** Taps the scooter, then Reserve on its sheet; returns the confirmation shown. */
    private static ConfirmDialog askToReserve(MapsActivity screen, String plate) {
        tap(screen, plate);
        clickIn(MapsUtility.bottomDialog, R.id.prenotationButton);
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog, 2000);
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    private interface Change {
        void apply() throws Exception;
    }

    /** Asks to reserve, lets the change happen on the server, confirms and returns the message shown. */
    private static String refusal(MapsActivity screen, String plate, Change change) throws Exception {
        ShadowToast.reset();
        ConfirmDialog confirm = askToReserve(screen, plate);
        if (change != null)
            change.apply();
        clickIn(confirm, R.id.confirm_dialog_yes_button);
        return toast();
    }

    private int activeReservations() {
        try {
            return AppHost.call("GET", "/reservations?active=true", MARIO, PW, null).getJSONArray("data").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PrenotationFragment fragment(MapsActivity screen) {
        return (PrenotationFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static List<String> panel(MapsActivity screen) {
        return fragment(screen).isHidden() ? new ArrayList<>() : AppHost.texts(fragment(screen).getView());
    }

    private static void clickIn(Object where, int id) {
        View view = where instanceof Dialog ? ((Dialog) where).findViewById(id) : ((android.app.Activity) where).findViewById(id);
        view.performClick();
        AppHost.waitUntil(() -> false, 100);
    }
}
