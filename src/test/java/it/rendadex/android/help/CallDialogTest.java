/*
 * Exercises the call offer behind the map's call button. Confirming it without CALL_PHONE makes
 * the map request that permission with code 3 and start nothing. Delivering the grant through
 * onRequestPermissionsResult then starts an ACTION_CALL intent, and a second confirmation with the
 * permission held dials straight away. nextStarted reads started intents from the application's
 * shadow and skips the permission-request entries that requesting a permission leaves there.
 */
package it.rendadex.android.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.maps_home.MapsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** helper.CallDialog as the map's call button uses it: the offer, the permission request and the call. */
@RunWith(RobolectricTestRunner.class)
public class CallDialogTest extends WithBackend {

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

    /** The map's call button, then yes in the offer. */
    private static void callAndConfirm(MapsActivity map) {
        // The button's handler is called directly with the button view it would receive from a
        // click.
        map.callButtonAction(map.findViewById(R.id.call_button_onprenotation));
        Dialog offer = ShadowDialog.getLatestDialog();
        // The offer's message must be among the texts AppHost collects from the map before yes is
        // pressed.
        assertTrue(AppHost.texts(map).contains(map.getString(R.string.call_dialog_msg)));
        offer.findViewById(R.id.confirm_dialog_yes_button).performClick();
    }

    @Test
    public void callAsksForThePermissionWithCode3ThenDials() {
        // Launching queues its own started intents; the loop below drains them, so later
        // nextStarted calls see only what the call flow starts.
        MapsActivity map = (MapsActivity) AppHost.launch("mario.rossi@example.com", "Password1");
        while (nextStarted() != null) ;
        callAndConfirm(map);
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        // The result is fed back below with this same code 3, so it must match what the map
        // requested.
        assertEquals(3, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        // While the permission is missing, no call intent has been started.
        assertNull(nextStarted());

        // The grant is recorded on the application before the result is delivered, so a permission
        // check made on delivery finds it too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        map.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries the support number as a tel URI.
        assertEquals("tel:+390200000000", call.getDataString());

        // with the permission the call is placed at once
        callAndConfirm(map);
        // This time no request is made first: the call intent is the next one started.
        assertEquals("tel:+390200000000", nextStarted().getDataString());
    }
}
