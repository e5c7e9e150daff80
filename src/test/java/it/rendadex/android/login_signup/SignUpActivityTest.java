/*
 * Checks that the login screen's register button opens SignUpActivity. Its WebView must have
 * loaded the sign-up page with JavaScript enabled, while the login screen is not finishing behind
 * it.
 */
package it.rendadex.android.login_signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import it.rendadex.android.AppHost;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registering opens the web sign-up page over the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @Test
    public void registerLoadsTheSignUpPage() {
        Activity login = AppHost.launch(null, null);
        AppHost.click(login, login.getString(R.string.account_register_button));
        Activity signUp = AppHost.openNextScreen();
        assertEquals("SignUpActivity", signUp.getClass().getSimpleName());
        WebView page = signUp.findViewById(R.id.signup_webview);
        assertEquals("https://company.example/city/", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // The login screen is not finishing, so it stays in the back stack beneath the sign-up
        // page.
        assertTrue(!login.isFinishing());
    }
}
