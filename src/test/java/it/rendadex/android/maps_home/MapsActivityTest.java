package it.rendadex.android.maps_home;

import static it.rendadex.android.maps_home.MapScreen.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.maps_home.searchpredictions.SearchDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen: scooters, zones, cities, camera, the scooter's sheet and the search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ItalianGeocoder.class)
public class MapsActivityTest extends WithBackend {

    @Test
    public void mapShowsScootersZonesAndCitiesAndGoesToThePosition() throws Exception {
        MapsActivity screen = open(MARIO, "Password1");
        GoogleMap map = map(screen);
        // only the available scooters (X13MIC not operative, X14MID not active are left out), two zones
        List<String> plates = new ArrayList<>();
        Marker milan = null;
        for (Marker m : map.getMarkers())
            if (m.getTitle() != null)
                plates.add(m.getTitle());
            else if (Math.abs(m.getPosition().longitude - 9.19) < 0.01)
                milan = m;
        plates.sort(null);
        assertEquals(Arrays.asList(AVAILABLE), plates);
        assertEquals(2, map.getPolygons().size());
        // at low zoom only the cities show
        assertTrue(milan.isVisible());
        assertFalse(marker(screen, "X11MIA").isVisible());
        assertFalse(map.getPolygons().get(0).isVisible());
        // tapping Milan zooms in on it: the scooters and zones show, the cities hide
        map.clickMarker(milan);
        AppHost.waitUntil(() -> false, 100);
        assertEquals(14f, map.getCameraPosition().zoom, 0);
        assertTrue(marker(screen, "X11MIA").isVisible() && map.getPolygons().get(0).isVisible());
        assertFalse(milan.isVisible());

        // the first position moves the camera to it
        position(45.4700, 9.1800);
        assertEquals(new LatLng(45.4700, 9.1800), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        screen.findViewById(R.id.map_zoomin).performClick();
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        screen.findViewById(R.id.map_zoomout).performClick();
        screen.findViewById(R.id.map_zoomout).performClick();
        assertEquals(14f, map.getCameraPosition().zoom, 0);
        // a later position does not move it; the reposition button does
        position(45.4710, 9.1810);
        assertEquals(new LatLng(45.4700, 9.1800), map.getCameraPosition().target);
        screen.findViewById(R.id.map_userreposition_button).performClick();
        AppHost.waitUntil(() -> false, 100);
        assertEquals(new LatLng(45.4710, 9.1810), map.getCameraPosition().target);
    }

    /** Without a position yet the reposition button says a position is being searched for. */
    @Test
    public void repositionWithoutPositionSaysSearching() throws Exception {
        MapsActivity screen = open(MARIO, "Password1");
        screen.findViewById(R.id.map_userreposition_button).performClick();
        assertEquals(screen.getString(R.string.position_searching_title), toast());
    }

    @Test
    public void sheetShowsPlateAutonomyDistanceAndAddress() throws Exception {
        MapsActivity screen = open(MARIO, "Password1");
        position(45.4642 + 0.00945, 9.19); // about 1050 m north of X11MIA
        tap(screen, "X11MIA");
        List<String> texts = sheet();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("X11MIA", "45km autonomia", "1.0 km da te", ItalianGeocoder.DANTE)));
    }

    @Test
    public void distanceTextRoundsDownToTenthsOfAKilometre() {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals("< 0.2 km da te", MapsUtility.getRoundedDistanceString(ctx, 150));
        assertEquals("0.4 km da te", MapsUtility.getRoundedDistanceString(ctx, 480));
        assertEquals("1.0 km da te", MapsUtility.getRoundedDistanceString(ctx, 1050));
        assertEquals("1.0 km da te", MapsUtility.getRoundedDistanceString(ctx, 1000));
        assertEquals("4.0 km da te", MapsUtility.getRoundedDistanceString(null, 4099));
        assertEquals("3.9 km da te", MapsUtility.getRoundedDistanceString(ctx, 3999));
        assertEquals("7 km da te", MapsUtility.getRoundedDistanceString(ctx, 7900));
    }

    /** Typing part of a plate lists the scooters; choosing one moves the camera there and opens its sheet. */
    @Test
    public void searchByPlateOpensTheScooter() throws Exception {
        MapsActivity screen = open(MARIO, "Password1");
        List<String> rows = search(screen, "x1");
        assertEquals(Arrays.asList("X11MIA", "X12MIB", "X15MIE", "X16MIF"), rows);
        choose(rows.indexOf("X12MIB"));
        AppHost.waitUntil(() -> sheet().contains(ItalianGeocoder.DANTE), 3000);
        assertEquals(new LatLng(45.4781, 9.227), map(screen).getCameraPosition().target);
        assertTrue(sheet().contains("X12MIB"));
    }

    /** A place name lists the places found in Italy; choosing one moves the camera there. */
    @Test
    public void searchByPlaceMovesTheCamera() throws Exception {
        MapsActivity screen = open(MARIO, "Password1");
        List<String> rows = search(screen, "piazza");
        assertEquals(Arrays.asList(ItalianGeocoder.DUOMO, ItalianGeocoder.CASTELLO), rows);
        choose(1);
        AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000);
        assertEquals(new LatLng(45.0712, 7.6858), map(screen).getCameraPosition().target);
        assertEquals(18f, map(screen).getCameraPosition().zoom, 0);
        // near the user, places are looked for within about 10 km only
        position(45.4700, 9.1800);
        assertEquals(Arrays.asList(ItalianGeocoder.DUOMO), search(screen, "piazza"));
    }

    /** Typed on quickly, only the places of the last text are listed. */
    @Test
    public void quickTypingListsOnlyTheLastTextsPlaces() throws Exception {
        MapsActivity screen = open(MARIO, "Password1");
        search(screen, "piazza");
        searchField().setText("piazz");
        searchField().setText("piazza d");
        AppHost.waitUntil(() -> false, 1000);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.preddialog_listview);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** A place that can no longer be looked up closes the loader and leaves the search open. */
    @Test
    public void failedPlaceLookupClosesTheLoader() throws Exception {
        MapsActivity screen = open(MARIO, "Password1");
        search(screen, "piazza");
        SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
        Object client = field(field(dialog, "predictor"), "geoDataClient");
        ((java.util.Map<?, ?>) field(client, "positionsById")).clear();
        choose(0);
        AppHost.waitUntil(() -> false, 300);
        assertTrue(dialog.isShowing());
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof helper.RendaDexLoader && d.isShowing());
    }

    private static Object field(Object of, String name) throws Exception {
        java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** The keyboard's search key with no text, or with a text that is no scooter, gives its message. */
    @Test
    public void emptySearchAndSearchWithoutResultGiveTheirMessages() throws Exception {
        MapsActivity screen = open(MARIO, "Password1");
        search(screen, "");
        searchField().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals(screen.getString(R.string.searching_bar_welcome_msg), toast());
        ShadowToast.reset();
        search(screen, "zz9");
        searchField().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals(screen.getString(R.string.searching_done_no_results), toast());
        assertNull(MapsUtility.bottomDialog);
    }

    /** Touches the search bar, types the text into the search dialog and returns the rows listed. */
    private static List<String> search(MapsActivity screen, String text) {
        View bar = screen.findViewById(R.id.searchTxtView);
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SearchDialog, 2000);
        searchField().setText(text);
        List<String> rows = new ArrayList<>();
        AppHost.waitUntil(() -> {
            rows.clear();
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.preddialog_listview);
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                rows.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.pred_cell_text)).getText().toString());
            return !rows.isEmpty();
        }, 2000);
        return rows;
    }

    private static EditText searchField() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.searchTxtView);
    }

    private static void choose(int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.preddialog_listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }
}
