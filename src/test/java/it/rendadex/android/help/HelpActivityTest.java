/*
 * Checks the help screen reached from the map's menu. Its call button asks for CALL_PHONE with a
 * no-permission toast and dials once the grant is delivered. The email button starts a chooser
 * wrapping an ACTION_SEND with the support address, subject and text, and the FAQ button opens
 * FAQActivity. The second test builds HelpActivity on its own to check that a denied request
 * starts nothing and that a held permission dials at once. Buttons are found by their label text,
 * and started intents are read past permission-request entries.
 */
package it.rendadex.android.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.ArrayList;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.FAQ.FAQActivity;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The help screen: call support (asking for the permission first), write to support, open the FAQ. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest extends WithBackend {

    /**
     * Collects the views in the window whose text matches the string resource and clicks the
     * first; if none matches, get(0) throws and the test fails.
     */
    private static void click(Activity screen, int textRes) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The next screen started, past the system's permission request. */
    private static Intent nextStarted() {
        // Pulls intents until one is not a permission request, or until the queue is empty and
        // null comes back.
        Intent next;
        do
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    @Test
    public void helpFromTheMenuCallsWritesAndOpensTheFaq() {
        Activity map = AppHost.launch("mario.rossi@example.com", "Password1");
        // Opening the menu comes first; clickMenuEntry then picks the Help entry by its label and
        // returns the screen it opened.
        map.findViewById(R.id.map_menu_button).performClick();
        Activity screen = AppHost.clickMenuEntry(map.getString(R.string.Help));
        assertTrue(screen instanceof HelpActivity);
        // The version line must be among the screen's texts.
        assertTrue(AppHost.texts(screen).contains("Versione 1.0"));

        // no permission yet: it is asked for, and granting it places the call
        click(screen, R.string.account_help_call_button);
        // The request is read from the help screen itself, so the map's own earlier requests don't
        // count.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        // The screen shows the no-permission toast alongside the request.
        assertEquals(screen.getString(R.string.no_call_permission), ShadowToast.getTextOfLatestToast());
        // Nothing was started while the permission was missing.
        assertNull(nextStarted());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The request code is taken from the recorded request, so this test does not depend on its
        // value.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+390200000000", call.getDataString());

        click(screen, R.string.account_help_email_button);
        // The email button starts a chooser rather than a mail app directly.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's EXTRA_INTENT holds the wrapped send intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the presence of subject and text is checked, not their content.
        assertTrue(mail.hasExtra(Intent.EXTRA_SUBJECT) && mail.hasExtra(Intent.EXTRA_TEXT));

        click(screen, R.string.account_help_faq_button);
        // The FAQ button's effect is checked through the activity AppHost.openNextScreen returns.
        assertTrue(AppHost.openNextScreen() instanceof FAQActivity);
    }

    @Test
    public void callDialsAtOnceWithThePermissionAndNotWhenItIsRefused() {
        // Built without AppHost.launch, so no user is logged in and no map precedes it.
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class).setup().get();
        click(screen, R.string.account_help_call_button);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // A denied result is delivered for the recorded request.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial no call is started.
        assertNull(nextStarted());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(screen, R.string.account_help_call_button);
        // With the permission granted, the click dials without a new request.
        assertEquals("tel:+390200000000", nextStarted().getDataString());
    }
}
