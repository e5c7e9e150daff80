/*
 * Tests the profile screen with Robolectric against the backend set up by WithBackend. open logs
 * Mario in and builds a ProfileInfo activity. edit clicks a list row, types into the dialog it
 * opens and presses OK, and row reads the value held by the adapter item. Rows open the edit
 * dialog only after editing mode is switched on. The tests cover the values shown, a change saved
 * through a confirmation and read back from the server, values the checker refuses, and a gallery
 * picture that ends up scaled in the menu header.
 */
package it.rendadex.android.profileInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import helper.currentSession.CurrentUsage;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen: the logged user's data, editing it, and the profile picture. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoTest extends WithBackend {

    private static Activity open() {
        // Logging in before the activity is built lets ProfileInfo find a logged user when it
        // loads.
        AppHost.launch("mario.rossi@example.com", "Password1");
        Activity screen = Robolectric.buildActivity(ProfileInfo.class).setup().get();
        AppHost.waitUntil(() -> false, 50);
        return screen;
    }

    /** Types the value into the edit dialog of the row at the position (editing mode on). */
    private static void edit(Activity screen, int position, String value) {
        ((ListView) screen.findViewById(R.id.profileinfo_list)).performItemClick(null, position, 0);
        // The edit dialog opened by the click is expected to be the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.profileinfo_editalert_toedit)).setText(value);
        dialog.findViewById(R.id.profileinfo_editalert_okbutton).performClick();
    }

    private static String row(Activity screen, int position) {
        // Reads the adapter item rather than a view, so rows scrolled off screen, such as the
        // mobile at 6, can still be checked.
        return ((ProfileInfoAdapter.ProfileItem) ((ListView) screen.findViewById(R.id.profileinfo_list))
                .getAdapter().getItem(position)).attribute_value;
    }

    @Test
    public void aValidChangeIsSentRefreshedAndShown() throws Exception {
        Activity screen = open();
        assertEquals("Mario Rossi", ((TextView) screen.findViewById(R.id.profile_user_name)).getText().toString());
        assertEquals("mario.rossi@example.com", ((TextView) screen.findViewById(R.id.profile_email)).getText().toString());
        // Position 1 holds the first name and position 6 the mobile number.
        assertEquals("Mario", row(screen, 1));
        assertEquals("+393331234567", row(screen, 6));

        // the edit button bears its word, as edit and as done
        assertTrue(AppHost.showsAWord(screen.findViewById(R.id.profileinfo_editingmodebutton)));
        // Editing mode must be on before a row click opens the edit dialog.
        screen.findViewById(R.id.profileinfo_editingmodebutton).performClick();
        assertTrue(AppHost.showsAWord(screen.findViewById(R.id.profileinfo_editingmodebutton)));
        // scrolled to the mobile row, it shows the new number at once, before Save
        ((ListView) screen.findViewById(R.id.profileinfo_list)).setSelection(6);
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen.findViewById(R.id.profileinfo_list)).contains("+393331234567"), 1000));
        // Ten digits without a plus pass the checker, unlike "33398abc" below.
        edit(screen, 6, "3339876543");
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen.findViewById(R.id.profileinfo_list)).contains("3339876543"), 1000));
        // Save asks for confirmation; the positive button of that AlertDialog sends the change.
        screen.findViewById(R.id.profileinfo_confirmbuttonchange).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Save button stops being visible once the change has been sent and the user
        // refreshed, within 5000 ms.
        assertTrue(AppHost.waitUntil(() -> screen.findViewById(R.id.profileinfo_confirmbuttonchange).getVisibility() != View.VISIBLE, 5000));
        assertEquals("3339876543", row(screen, 6));
        // the refreshed user, read again from the server
        assertEquals("3339876543", CurrentUsage.getShared().get_logged_user_().getMobile());
    }

    @Test
    public void theCheckerRefusesBadValuesWithTheirMessage() {
        Activity screen = open();
        screen.findViewById(R.id.profileinfo_editingmodebutton).performClick();
        // A single letter is too short: its toast shows and the row keeps "Mario".
        edit(screen, 1, "M");
        assertEquals(screen.getString(R.string.profileinfo_error_tooshort), ShadowToast.getTextOfLatestToast());
        assertEquals("Mario", row(screen, 1));
        // Letters in the number give the value error and the old number stays.
        edit(screen, 6, "33398abc");
        assertEquals(screen.getString(R.string.profileinfo_error_value), ShadowToast.getTextOfLatestToast());
        assertEquals("+393331234567", row(screen, 6));
        // Both edits were refused, so Save finds nothing changed.
        screen.findViewById(R.id.profileinfo_confirmbuttonchange).performClick();
        assertEquals(screen.getString(R.string.edit_info_nochangesdet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingValueIsRefused() {
        // A null value is refused with ParameterValueException rather than being accepted.
        assertThrows(ParameterValueException.class, () -> ProfileInfoChecker.getShared()
                .check_Attribute(ProfileInfoAdapter.ProfileItem.JsonEditedName.TOWN, null));
    }

    @Test
    public void aNegativePinIsRefused() {
        // A negative PIN is refused in the same way.
        assertThrows(ParameterValueException.class, () -> ProfileInfoChecker.getShared()
                .check_Attribute(ProfileInfoAdapter.ProfileItem.JsonEditedName.PIN, -123));
    }

    @Test
    public void aPickedPictureIsScaledStoredAndShownInTheMenu() throws Exception {
        Activity screen = open();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // An 800 by 600 PNG serves as the gallery's content.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        // a gallery app hands out the picture
        Uri picked = Uri.parse("content://gallery.example/images/1");
        // Registering the stream makes the content resolver hand out these bytes for the picked
        // uri.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture.toByteArray()));
        screen.findViewById(R.id.user_image_profile).performClick();
        // Tapping the picture starts an activity for result with request code 27.
        ShadowActivity.IntentForResult toPicker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(27, toPicker.requestCode);
        // The picker activity named by the intent starts a chooser; its result is fed to the
        // picker, then the picker's result code and intent are fed back to the profile screen.
        Activity picker = Robolectric.buildActivity(
                Class.forName(toPicker.intent.getComponent().getClassName()).asSubclass(Activity.class), toPicker.intent).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(screen).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        MenuManager.show_menu(screen);
        ImageView header = ShadowDialog.getLatestDialog().findViewById(R.id.userImage);
        // The header gets its drawable asynchronously, so this waits up to 5000 ms for the rounded
        // picture.
        assertTrue(AppHost.waitUntil(() -> header.getDrawable() instanceof RoundedBitmapDrawable, 5000));
        // the stored picture, scaled to 200 px wide
        assertEquals(200, ((RoundedBitmapDrawable) header.getDrawable()).getBitmap().getWidth());
    }
}
