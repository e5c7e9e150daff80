package it.rendadex.android;

import android.app.Activity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: `mvn -B -q test -Dtest=AppStart [-Demail=... -Dpassword=...]`. Starts the
 * backend stand-in, launches PreLogin as the launcher does, lets the app settle and prints the
 * screen it reached with its texts (and, on the map, its markers).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        BackendStandIn backend = BackendStandIn.start();
        try {
            String email = System.getProperty("email");
            String password = System.getProperty("password");
            Activity screen = AppHost.launch(password == null ? null : email, password);
            screen = AppHost.settle(screen, 1500);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : AppHost.texts(screen))
                System.out.println("  " + text);
            android.support.v4.app.Fragment map = screen instanceof android.support.v4.app.FragmentActivity
                    ? ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map)
                    : null;
            if (map instanceof SupportMapFragment) {
                ((SupportMapFragment) map).getMapAsync(googleMap -> {
                    for (Marker marker : googleMap.getMarkers())
                        System.out.println("  marker: " + marker.getTitle() + " at " + marker.getPosition().latitude
                                + ", " + marker.getPosition().longitude);
                });
                AppHost.waitUntil(() -> false, 200);
            }
        } finally {
            backend.stop();
        }
    }
}
