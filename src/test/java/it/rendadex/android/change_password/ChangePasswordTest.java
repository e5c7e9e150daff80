/*
 * Drives the change-password screen against the backend that WithBackend provides. The change
 * helper fills the three password fields, presses the button and waits for a toast. Each test then
 * checks that toast, the screen left in front, the saved credentials and, by logging in again,
 * which password the server accepts. Every test first logs in through AppHost.launch, so a logged
 * user exists. The last test calls CurrentUsage's changePassword directly, skipping the screen, to
 * see which handler callback an empty new password produces.
 */
package it.rendadex.android.change_password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.login_signup.LoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Changing the password of the logged user. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends WithBackend {

    /**
     * Fills old, new and repeated new password, then clicks the button found by its label text. It
     * waits up to 10 s for any toast and returns the activity AppHost.settle reports after 1 s.
     * That is the same screen when a check stopped the change, and the next screen when the change
     * went through.
     */
    private static Activity change(Activity screen, String old, String new1, String new2) {
        ((EditText) screen.findViewById(R.id.old_ps_tx)).setText(old);
        ((EditText) screen.findViewById(R.id.new_ps_tx)).setText(new1);
        ((EditText) screen.findViewById(R.id.new_ps_repeated_tx)).setText(new2);
        // Clearing the toast record makes the wait below end only on a toast from this click;
        // otherwise a toast from an earlier call would end it at once.
        ShadowToast.reset();
        AppHost.click(screen, screen.getString(R.string.account_change_password_button));
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        return AppHost.settle(screen, 1000);
    }

    @Test
    public void aValidChangeReachesTheServerAndTheSavedCredentials() {
        AppHost.launch("mario.rossi@example.com", "Password1");
        Activity screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // On success the activity in front after settling is the map, not the change screen.
        Activity map = change(screen, "Password1", "NewPass7", "NewPass7");
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.password_changed)));
        assertEquals("MapsActivity", map.getClass().getSimpleName());
        // The credential is read through the map as context after the change, so it must already
        // hold the new password.
        assertEquals("NewPass7", CurrentUsage.getShared().get_credential_saved(map).password);
        // the server takes the new password, and refuses the old one
        assertEquals("MapsActivity", AppHost.launch("mario.rossi@example.com", "NewPass7").getClass().getSimpleName());
        // A refused login leaves the login screen in front, which shows the old password no longer
        // works.
        assertEquals("LoginActivity", AppHost.launch("mario.rossi@example.com", "Password1").getClass().getSimpleName());
    }

    @Test
    public void theLocalChecksGiveTheirAlerts() {
        AppHost.launch("mario.rossi@example.com", "Password1");
        Activity screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // New passwords made only of spaces count as not filled, and the same screen stays in
        // front.
        assertEquals(screen, change(screen, "Password1", "  ", "  "));
        assertEquals(screen.getString(R.string.field_not_filled), ShadowToast.getTextOfLatestToast());
        // One fault per call: here only the old password is wrong while the new pair matches.
        change(screen, "Password2", "NewPass7", "NewPass7");
        assertEquals(screen.getString(R.string.old_password_wrong), ShadowToast.getTextOfLatestToast());
        change(screen, "Password1", "NewPass7", "NewPass8");
        assertEquals(screen.getString(R.string.new_password_not_equals), ShadowToast.getTextOfLatestToast());
        // The new pair matches and is not blank but contains a space, so only the whitespace check
        // can refuse it.
        assertEquals(screen, change(screen, "Password1", "New Pass7", "New Pass7"));
        assertEquals(screen.getString(R.string.new_password_whitespace), ShadowToast.getTextOfLatestToast());
        // After the four refused attempts the saved password is still the one used to log in.
        assertEquals("Password1", CurrentUsage.getShared().get_credential_saved(screen).password);
    }

    @Test
    public void aNewPasswordTheServerRefusesIsNotTakenAsChanged() throws Exception {
        Activity map = AppHost.launch("mario.rossi@example.com", "Password1");
        // A one-element array lets the anonymous handler store the outcome from its callback; null
        // means no callback yet, which the wait below polls.
        String[] outcome = {null};
        // An empty new password is passed straight to changePassword, without the screen's own
        // checks, so the outcome shows what that method and the backend do with it.
        CurrentUsage.getShared().changePassword("Password1", "", map, new Nominal_Backend_Manager.Change_Password_Handler() {
            @Override public void on_success(String new_password) { outcome[0] = "success"; }
            @Override public void on_network_error() { outcome[0] = "network error"; }
            @Override public void on_error() { outcome[0] = "error"; }
            @Override public void on_invalid_parameters() { outcome[0] = "invalid parameters"; }
            @Override public void on_old_password_wrong() { outcome[0] = "old password wrong"; }
        });
        AppHost.waitUntil(() -> outcome[0] != null, 10000);
        // The empty password ends in on_invalid_parameters rather than on_success.
        assertEquals("invalid parameters", outcome[0]);
    }
}
