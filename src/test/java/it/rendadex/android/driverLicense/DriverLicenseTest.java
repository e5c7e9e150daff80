/*
 * Opens the driver licence screen after logging in and reads its list through the adapter's items,
 * finding rows by their JsonEditedName rather than by position. The tests check the values shown.
 * They check that choosing the name row with the keyboard in editing mode opens no date picker.
 * They also check that a licence number edited through the edit dialog shows in the list at once.
 * After Save and confirmation, editing mode must end and the logged user's record must hold the
 * new number.
 */
package it.rendadex.android.driverLicense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import helper.currentSession.CurrentUsage;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The driver licence screen shows the licence of the logged user and sends its changes. */
@RunWith(RobolectricTestRunner.class)
public class DriverLicenseTest extends WithBackend {

    /**
     * Scans the adapter's items and compares each item's jsonName by identity with the enum
     * constant, so tests keep working if the row order changes.
     */
    private static int row(Activity screen, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName name) {
        ListView list = screen.findViewById(R.id.driver_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((DriverLicenseAdapter.DriverLicenseItem) list.getAdapter().getItem(i)).jsonName == name)
                return i;
        // -1 when no row carries that name.
        return -1;
    }

    /**
     * Returns the item's attribute_value, the model value behind the row, not the text drawn in
     * the row's view.
     */
    private static String value(Activity screen, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName name) {
        return ((DriverLicenseAdapter.DriverLicenseItem) ((ListView) screen.findViewById(R.id.driver_list))
                .getAdapter().getItem(row(screen, name))).attribute_value;
    }

    /**
     * Logs in first so the screen has a logged user to show; setup() then takes DriverLicense
     * through create, start and resume.
     */
    private static Activity open() {
        AppHost.launch("mario.rossi@example.com", "Password1");
        return Robolectric.buildActivity(DriverLicense.class).setup().get();
    }

    @Test
    public void theLicenceDataAreShown() {
        Activity screen = open();
        assertEquals("Mario Rossi", ((TextView) screen.findViewById(R.id.driveLicense_user_name)).getText().toString());
        assertEquals("MI1234567A", value(screen, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_ID));
        assertEquals("MCTC", value(screen, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_AUTHORITY));
        // Dates are shown as day/month/year with two-digit day and month.
        assertEquals("15/09/2004", value(screen, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_REL_DAY));
        // the licence's own expiry, not the identity document's (01/08/2030)
        assertEquals("01/08/2034", value(screen, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_EXP_DATE));
    }

    @Test
    public void theNameRowOpensNoDatePicker() {
        Activity screen = open();
        // Editing mode is entered first, so that choosing a row is what could open an editor.
        screen.findViewById(R.id.license_editingmodebutton).performClick();
        ListView list = screen.findViewById(R.id.driver_list);
        // The list takes focus so the key events dispatched to the activity move its selection.
        list.requestFocus();
        // with a keyboard: down to the name row, then enter
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
            // Each key goes in as a down event followed by an up event, as a real key press does.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // The condition never holds, so this only runs the main looper for 50 ms, letting each
            // key act before the next is sent.
            AppHost.waitUntil(() -> false, 50);
        }
        // One DPAD_DOWN from the list's first focus must land on the name row; this is checked
        // before judging the dialog, so the test really chose that row.
        assertEquals(row(screen, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.NAME), list.getSelectedItemPosition());
        // Any other dialog, or none, passes; only a DatePickerDialog as the latest dialog fails.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void anEditedNumberIsSentAndEditingModeEnds() throws Exception {
        Activity screen = open();
        // the edit button bears its word, as edit and as done
        assertTrue(AppHost.showsAWord(screen.findViewById(R.id.license_editingmodebutton)));
        screen.findViewById(R.id.license_editingmodebutton).performClick();
        assertTrue(AppHost.showsAWord(screen.findViewById(R.id.license_editingmodebutton)));
        ((ListView) screen.findViewById(R.id.driver_list)).performItemClick(null,
                row(screen, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_ID), 0);
        // The row click opens the edit dialog, which is the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.profileinfo_editalert_toedit)).setText("MI7654321B");
        dialog.findViewById(R.id.profileinfo_editalert_okbutton).performClick();
        // the list shows the new number at once, before Save
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen.findViewById(R.id.driver_list)).contains("MI7654321B"), 1000));
        // Save opens a confirmation AlertDialog, and its positive button sends the change.
        screen.findViewById(R.id.license_confirmbuttonchange).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Save button hiding, awaited for up to 5 s, is how the test sees editing mode end
        // after the reply.
        assertTrue(AppHost.waitUntil(() -> screen.findViewById(R.id.license_confirmbuttonchange).getVisibility() != View.VISIBLE, 5000));
        // The logged user held by CurrentUsage carries the new number, so the reply also updated
        // the session.
        assertEquals("MI7654321B", CurrentUsage.getShared().get_logged_user_().getDriver_license());
    }
}
