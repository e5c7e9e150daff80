package it.rendadex.android.PreLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import helper.currentSession.CurrentUsage;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launch screen logs in with the saved credentials and opens the screen of the server's state. */
@RunWith(RobolectricTestRunner.class)
public class PreLoginTest extends WithBackend {

    @Test
    public void savedCredentialsLogInAndOpenTheMap() {
        Activity screen = AppHost.launch("giulia.bianchi@example.com", "Password2");
        assertEquals("MapsActivity", screen.getClass().getSimpleName());
        // With no reservation the session holds none, and the credentials used are kept as the
        // saved ones.
        assertNull(CurrentUsage.getShared().get_prenotation_in_use());
        assertEquals("giulia.bianchi@example.com", CurrentUsage.getShared().get_credential_saved(screen).username);
    }

    @Test
    public void theServerStateChoosesTheScreen() throws Exception {
        String giulia = "giulia.bianchi@example.com";
        // A reservation made before the launch makes the map screen load it and show its plate.
        AppHost.call("POST", "/reservations", giulia, "Password2", "{\"plate\":\"X21TOA\"}");
        Activity screen = AppHost.launch(giulia, "Password2");
        assertEquals("MapsActivity", screen.getClass().getSimpleName());
        assertEquals("X21TOA", CurrentUsage.getShared().get_prenotation_in_use().getCar_plate());
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains("X21TOA"), 5000));

        AppHost.call("PUT", "/scooters/X21TOA", giulia, "Password2", "{\"action\":\"open\"}");
        // Once the scooter is opened, the session no longer holds a reservation, as the next
        // assert checks.
        assertEquals("Rent_In_Progress_Activity", AppHost.launch(giulia, "Password2").getClass().getSimpleName());
        assertNull(CurrentUsage.getShared().get_prenotation_in_use());

        AppHost.call("PUT", "/scooters/X21TOA", giulia, "Password2", "{\"action\":\"park\"}");
        assertEquals("In_Pause_Activity", AppHost.launch(giulia, "Password2").getClass().getSimpleName());
    }

    @Test
    public void noOrRefusedCredentialsGoToLoginWithTheirMessage() {
        assertEquals("LoginActivity", AppHost.launch(null, null).getClass().getSimpleName());
        Activity screen = AppHost.launch("luca.verdi@example.com", "Password3");
        assertEquals("LoginActivity", screen.getClass().getSimpleName());
        assertEquals(screen.getString(R.string.user_disabled), ShadowToast.getTextOfLatestToast());
        // A disabled user and a wrong password each show their own toast and leave no saved
        // credentials.
        assertNull(CurrentUsage.getShared().get_credential_saved(screen));

        screen = AppHost.launch("mario.rossi@example.com", "Wrong1");
        assertEquals("LoginActivity", screen.getClass().getSimpleName());
        assertEquals(screen.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(CurrentUsage.getShared().get_credential_saved(screen));
    }
}
