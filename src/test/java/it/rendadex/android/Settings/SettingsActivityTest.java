/*
 * Checks that the settings screen's high-accuracy box mirrors the device's location mode and leads
 * to the system location settings. location flips the location switch through Robolectric's
 * LocationManager shadow, box finds the check box, and tickAndAnswer clicks it, expects the
 * high-accuracy request dialog and presses one of its buttons. The mode is read again when the
 * screen resumes, so the second test changes it between pause and resume.
 */
package it.rendadex.android.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: the high-accuracy box follows the device's location mode and offers the system settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends WithBackend {

    /** The device's location switch (from Android 9 the mode is on, 3 = high accuracy, or off). */
    private static void location(boolean on) {
        // Changes only the shadow's state; the screen sees the change the next time it reads the
        // mode, at start or on resume.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(on);
    }

    private static CheckBox box(Activity screen) {
        return screen.findViewById(R.id.positionAccuracyTextbox);
    }

    /** Ticks the box and answers the dialog it opens with the given button. */
    private static void tickAndAnswer(Activity screen, int button) {
        box(screen).performClick();
        // Cast to the support AlertDialog so that getButton can reach the answer buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.gps_high_accuracy_request)));
        dialog.getButton(button).performClick();
        AppHost.waitUntil(() -> true, 0);
    }

    @Test
    public void settingsFromTheMenuOfferTheSystemLocationSettings() {
        Activity map = AppHost.launch("mario.rossi@example.com", "Password1");
        // Location is switched off after the launch but before the screen opens, so the box starts
        // unticked.
        location(false);
        map.findViewById(R.id.map_menu_button).performClick();
        Activity screen = AppHost.clickMenuEntry(map.getString(R.string.settings_title));
        assertTrue(screen instanceof SettingsActivity);
        assertFalse(box(screen).isChecked());

        // "not now" leaves the box as the mode says
        tickAndAnswer(screen, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(box(screen).isChecked());

        tickAndAnswer(screen, DialogInterface.BUTTON_POSITIVE);
        // The positive answer starts the system location settings, and Robolectric records that
        // intent instead of opening it.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void boxFollowsTheModeOnEveryReturn() {
        location(true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        CheckBox box = box(controller.get());
        assertTrue(box.isChecked());
        // While the mode is on the box cannot be clicked; turning the mode off makes it clickable
        // again, with no dialog shown.
        assertFalse(box.isClickable());

        location(false);
        controller.pause().resume();
        assertFalse(box.isChecked());
        assertTrue(box.isClickable());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
