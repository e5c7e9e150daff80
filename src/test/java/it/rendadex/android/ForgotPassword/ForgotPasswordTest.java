/*
 * Checks the forgot-password screen reached from the login screen's link. open launches with no
 * saved credentials, which lands on login, clicks the link by its text and takes the screen
 * started next. send fills the address field, clicks send and settles with a 1000 limit, returning
 * whatever screen is then in front. A toast, or an error text on the screen, tells each outcome
 * apart.
 */
package it.rendadex.android.ForgotPassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Asking for a new password from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends WithBackend {

    private static Activity send(Activity screen, String email) {
        ((EditText) screen.findViewById(R.id.emailForgot)).setText(email);
        screen.findViewById(R.id.forgotBtn).performClick();
        return AppHost.settle(screen, 1000);
    }

    private static Activity open() {
        Activity login = AppHost.launch(null, null);
        AppHost.click(login, login.getString(R.string.account_forgot_password_button));
        return AppHost.openNextScreen();
    }

    @Test
    public void aKnownAddressIsSentAndLeadsBackToLogin() {
        Activity screen = open();
        assertEquals("ForgotPassword", screen.getClass().getSimpleName());
        Activity login = send(screen, "mario.rossi@example.com");
        assertEquals(screen.getString(R.string.forgot_email_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("LoginActivity", login.getClass().getSimpleName());
    }

    @Test
    public void emptyMalformedAndUnknownAddressesAreRefused() {
        Activity screen = open();
        // Getting the same activity back means the screen stayed where it was instead of returning
        // to login.
        assertEquals(screen, send(screen, ""));
        assertEquals(screen.getString(R.string.forgot_email_notInserted), ShadowToast.getTextOfLatestToast());
        // An address followed by a space and more text fails the format check, which has its own
        // message, distinct from the empty case.
        send(screen, "mario.rossi@example.com x");
        assertEquals(screen.getString(R.string.forgot_email_not_conformed), ShadowToast.getTextOfLatestToast());
        assertEquals(screen, send(screen, "nobody@example.com"));
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.redo_msg_generic_error)));
    }
}
