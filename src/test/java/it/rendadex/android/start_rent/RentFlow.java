package it.rendadex.android.start_rent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.BackendStandIn;


import it.rendadex.android.AppHost;
import it.rendadex.android.R;
import it.rendadex.android.maps_home.MapsUtility;
import it.rendadex.android.start_rent.RentManager.RentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the rent screens as the user does, from the map on, screen after screen. */
public final class RentFlow {

    public static final String MARIO = "mario.rossi@example.com";

    private static Activity shown;

    private RentFlow() {}

    /** The plain user launches the app standing at the scooter: the map. */
    public static Activity map(BackendStandIn backend, String plate) throws Exception {
        RentManager.getShared().close_rent();
        RentManager.getShared().current_status = RentManager.PAUSE_RENT_STATUS.NONE;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity map = AppHost.launch(MARIO, "Password1");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(backend.scooter(plate).getDouble("latitude"));
        here.setLongitude(backend.scooter(plate).getDouble("longitude"));
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        return map;
    }

    /** Taps the scooter's marker on the map: its sheet shows. */
    public static Dialog sheet(Activity map, String plate) {
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        assertTrue(AppHost.waitUntil(() -> google[0] != null && marker(google[0], plate) != null, 5000));
        google[0].clickMarker(marker(google[0], plate));
        assertTrue(AppHost.waitUntil(() -> MapsUtility.bottomDialog != null && MapsUtility.bottomDialog.isShowing(), 5000));
        return MapsUtility.bottomDialog;
    }

    private static Marker marker(GoogleMap map, String plate) {
        for (Marker m : map.getMarkers())
            if (plate.equals(m.getTitle()))
                return m;
        return null;
    }

    /** From the map, start rent in the scooter's sheet: the scooter code screen. */
    public static Activity startRent(BackendStandIn backend, String plate) throws Exception {
        Activity map = map(backend, plate);
        sheet(map, plate).findViewById(R.id.start_rent_sheet_button).performClick();
        Activity code = next(map);
        assertTrue(AppHost.waitUntil(() -> code.findViewById(R.id.cod1Btn).isShown(), 8000));
        return code;
    }

    /** On the scooter code screen, taps the number that is the scooter's label (or, when wrong, another one). */
    public static void tapCode(Activity code, String label, boolean right) {
        for (int id : new int[]{R.id.cod1Btn, R.id.cod2Btn, R.id.cod3Btn})
            if (((TextView) code.findViewById(id)).getText().toString().equals(label) == right) {
                code.findViewById(id).performClick();
                AppHost.waitUntil(() -> false, 50);
                return;
            }
    }

    /** Types the digits into the pin boxes, one box after the other. */
    public static void typePin(Activity pin, String digits) {
        int[] boxes = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        for (int i = 0; i < digits.length(); i++)
            ((EditText) pin.findViewById(boxes[i])).setText(digits.substring(i, i + 1));
        AppHost.waitUntil(() -> false, 50);
    }

    /** From the map to the pre-ride damages screen, the rent just asked for. */
    public static Activity toPreDamages(BackendStandIn backend, String plate) throws Exception {
        return throughCodeAndPin(startRent(backend, plate), backend.scooter(plate).getString("label"));
    }

    /** From the scooter code screen, the right code and the user's pin: the pre-ride damages screen. */
    public static Activity throughCodeAndPin(Activity code, String label) {
        assertTrue(AppHost.waitUntil(() -> code.findViewById(R.id.cod1Btn).isShown(), 8000));
        tapCode(code, label, true);
        Activity pin = next(code);
        typePin(pin, "1234");
        pin.findViewById(R.id.pin_confirm_button).performClick();
        return next(pin);
    }

    /** From the map to the trunk and helmet screen, the trunk just asked to open. */
    public static Activity toTrunk(BackendStandIn backend, String plate) throws Exception {
        Activity pre = toPreDamages(backend, plate);
        click(pre, R.string.rent_predamages_continue_button);
        return next(pre);
    }

    /** From the map to the rent screen, its rent loaded. */
    public static Activity toRent(BackendStandIn backend, String plate) throws Exception {
        Activity trunk = toTrunk(backend, plate);
        trunk.findViewById(R.id.start_rent_button).performClick();
        Activity red = next(trunk);
        click(red, R.string.rent_start_now_button);
        Activity rent = next(red);
        assertTrue(AppHost.waitUntil(() -> plate.contentEquals(((TextView) rent.findViewById(R.id.plate_tx)).getText()), 8000));
        return rent;
    }

    /** The screen the app opens next, once the answers it waits for have come; the one left is paused as the system does. */
    public static Activity next(Activity from) {
        Activity[] next = new Activity[1];
        AppHost.waitUntil(() -> (next[0] = AppHost.openNextScreen()) != null, 8000);
        assertNotNull("no screen opened after " + from.getClass().getSimpleName() + " " + AppHost.texts(from), next[0]);
        if (from.isFinishing())
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        shown = next[0];
        return next[0];
    }

    /** The user leaves the app: the last screen opened is paused, so its timers and server sync stop. */
    public static void leave() {
        if (shown != null)
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
        shown = null;
    }

    /** Clicks the visible view of the showing dialog, or else of the screen, whose text is the string. */
    public static void click(Activity screen, int text) {
        AppHost.click(screen, screen.getString(text));
    }

    /** The texts of each row of a list (ListView or RecyclerView), joined by a space. */
    public static List<String> rows(View list) {
        List<String> rows = new ArrayList<>();
        if (list instanceof ListView) {
            ListAdapter adapter = ((ListView) list).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                rows.add(text(adapter.getView(i, null, (ListView) list)));
        } else {
            RecyclerView.Adapter adapter = ((RecyclerView) list).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                rows.add(text(holder.itemView));
            }
        }
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
        return text.toString().trim();
    }

    /** Waits until the latest toast is the string. */
    public static boolean toast(int text) {
        return AppHost.waitUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()), 8000);
    }

    private static boolean redoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.redo_dialog_msg) != null;
    }

    /** Waits until the retry dialog shows the string. */
    public static boolean redo(int text) {
        return AppHost.waitUntil(() -> redoShowing() && RuntimeEnvironment.getApplication().getString(text)
                .contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.redo_dialog_msg)).getText()), 8000);
    }

    /** The threads that put bikes in the screen's marker lookup (allMotorbikes), one per put, from now on. */
    public static List<Thread> bikeWriters(Activity screen) throws Exception {
        List<Thread> writers = Collections.synchronizedList(new ArrayList<>());
        java.lang.reflect.Field bikes = screen.getClass().getDeclaredField("allMotorbikes");
        bikes.setAccessible(true);
        bikes.set(screen, new HashMap<String, Object>() {
            @Override
            public Object put(String plate, Object bike) {
                writers.add(Thread.currentThread());
                return super.put(plate, bike);
            }
        });
        return writers;
    }

    /** The user's other device asks the server (the stand-in) directly; returns the inner answer. */
    public static JSONObject otherDevice(String method, String path, String body) throws Exception {
        return AppHost.call(method, path, MARIO, "Password1", body);
    }
}
