/*
 * Drives the login screen. logIn types the credentials, presses the login button, waits for a
 * toast or a started activity, and returns the screen then in front. The tests cover a login that
 * saves credentials, local checks, backend refusals and a disabled user. They also cover the
 * screen chosen by a rental in progress or paused, remember-me turned off, a network failure at
 * launch that keeps saved credentials, and guest access with its menu. AppHost.launch(null, null)
 * yields the login screen with no one logged in, and AppHost.call sets server state before a
 * login.
 */
package it.rendadex.android.login_signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import helper.currentSession.CurrentUsage;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.PreLogin.PreLogin;
import it.rendadex.android.PreLogin.PreLoginTest;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen: its checks, the backend's refusals, the screen opened and remember-me. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends WithBackend {

    /**
     * Writes email and password into the two inputs the login button reads.
     */
    private static Activity logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailInput)).setText(email);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        // Clearing the toast record makes the wait below react only to what this click produces.
        ShadowToast.reset();
        AppHost.click(login, login.getString(R.string.account_login_button));
        // Either outcome ends the wait: a toast for a refusal, or a started activity for a
        // success; peeking leaves that intent queued.
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > 0
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        // Settling for 1 s returns whichever activity is in front, the login screen itself when it
        // refused.
        return AppHost.settle(login, 1000);
    }

    @Test
    public void loggingInOpensTheMapAndRemembersTheUser() {
        // No credentials, so the launch stops on the login screen.
        Activity login = AppHost.launch(null, null);
        Activity map = logIn(login, "mario.rossi@example.com", "Password1");
        assertEquals("MapsActivity", map.getClass().getSimpleName());
        // The remember-me box is left as the screen sets it, and both username and password end up
        // saved.
        assertEquals("mario.rossi@example.com", CurrentUsage.getShared().get_credential_saved(map).username);
        assertEquals("Password1", CurrentUsage.getShared().get_credential_saved(map).password);
    }

    @Test
    public void wrongInputAndRefusalsGiveTheirAlerts() {
        Activity login = AppHost.launch(null, null);
        // A single space as email counts as an empty field, and the login screen stays in front.
        assertEquals(login, logIn(login, " ", "Password1"));
        assertEquals(login.getString(R.string.not_all_field_compiled), ShadowToast.getTextOfLatestToast());
        // An email with nothing after the at sign fails the local format check.
        logIn(login, "mario.rossi@", "Password1");
        assertEquals(login.getString(R.string.login_email_not_valid), ShadowToast.getTextOfLatestToast());
        // A well-formed but wrong password is refused, and the login screen stays in front.
        assertEquals(login, logIn(login, "mario.rossi@example.com", "Password9"));
        assertEquals(login.getString(R.string.error_email_or_pass_incorrect), ShadowToast.getTextOfLatestToast());

        // A disabled account opens its own screen and also shows a toast.
        Activity disabled = logIn(login, "luca.verdi@example.com", "Password3");
        assertEquals("UserDisabledActivity", disabled.getClass().getSimpleName());
        assertEquals(login.getString(R.string.user_disabled), ShadowToast.getTextOfLatestToast());
        // Nothing is saved for a disabled user.
        assertNull(CurrentUsage.getShared().get_credential_saved(login));
    }

    @Test
    public void theActiveSessionChoosesTheScreenAndRememberMeIsObeyed() throws Exception {
        String giulia = "giulia.bianchi@example.com";
        // A direct request opens a scooter for this user before the app logs in, giving her a
        // rental in progress.
        AppHost.call("PUT", "/scooters/X22TOB", giulia, "Password2", "{\"action\":\"open\"}");
        Activity login = AppHost.launch(null, null);
        ((CheckBox) login.findViewById(R.id.remember_me_cB)).setChecked(false);
        // An open rental makes login go to the rental-in-progress screen instead of the map.
        assertEquals("Rent_In_Progress_Activity", logIn(login, giulia, "Password2").getClass().getSimpleName());
        // With remember-me off, no credentials are saved.
        assertNull(CurrentUsage.getShared().get_credential_saved(login));

        // Parking the scooter turns the rental into a pause, and a fresh login then opens the
        // pause screen.
        AppHost.call("PUT", "/scooters/X22TOB", giulia, "Password2", "{\"action\":\"park\"}");
        assertEquals("In_Pause_Activity", logIn(AppHost.launch(null, null), giulia, "Password2").getClass().getSimpleName());
    }

    @Test
    public void aNetworkErrorAtLaunchKeepsTheSavedCredentials() {
        Activity login = AppHost.launch(null, null);
        // Saved credentials are written directly, as a previous remembered login would leave them.
        CurrentUsage.getShared().write_username_and_password(login, "mario.rossi@example.com", "Password1");
        // The backend address is pointed at an unreachable local port, so the launch request fails
        // as a network error.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        // PreLogin is built directly to replay the app's start with those saved credentials,
        // settling for 1.5 s.
        Activity back = AppHost.settle(Robolectric.buildActivity(PreLogin.class).setup().get(), 1500);
        assertEquals("LoginActivity", back.getClass().getSimpleName());
        // The login screen comes up with the saved email already filled in.
        assertEquals("mario.rossi@example.com", ((EditText) back.findViewById(R.id.emailInput)).getText().toString());
        // The network failure does not clear the saved password.
        assertEquals("Password1", CurrentUsage.getShared().get_credential_saved(back).password);
    }

    @Test
    public void guestAccessOpensTheMapWithTheGuestMenu() throws Exception {
        Activity login = AppHost.launch(null, null);
        // The guest button opens the map with no logged user.
        AppHost.click(login, login.getString(R.string.account_guest_button));
        Activity map = AppHost.settle(login, 1500);
        assertEquals("MapsActivity", map.getClass().getSimpleName());
        // With no logged user, get_logged_user_ throws User_not_logged_Exception.
        assertThrows(User_not_logged_Exception.class, () -> CurrentUsage.getShared().get_logged_user_());
        map.findViewById(R.id.menuButtonMaps_prenotation).performClick();
        // The condition never holds, so this only runs the looper for 100 ms to let the menu
        // dialog appear.
        AppHost.waitUntil(() -> false, 100);
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu header shows the guest name instead of a user name.
        assertEquals(map.getString(R.string.GuestName), ((TextView) menu.findViewById(R.id.txv_username)).getText().toString());
        // The guest menu lists 5 entries.
        assertEquals(5, ((ListView) menu.findViewById(R.id.listVoice)).getAdapter().getCount());
    }
}
