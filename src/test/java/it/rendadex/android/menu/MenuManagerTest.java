/*
 * Tests the side menu with Robolectric against the backend set up by WithBackend. showMenu opens
 * the menu dialog on a screen and returns its list. The names overloads turn either the adapter's
 * items or string resource ids into ordered name lists, so they can be compared directly.
 * openFromMenu clicks one entry from a fresh host screen and reports the started activity's short
 * class name, or "confirm" when a confirmation dialog shows instead. The logged and guest tests
 * walk every position in turn, and the logout test confirms and checks the session.
 */
package it.rendadex.android.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import helper.ConfirmDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.login_signup.UserDisabledActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The side menu: its two lists, the screen of every entry, and logout. */
@RunWith(RobolectricTestRunner.class)
public class MenuManagerTest extends WithBackend {

    private static ListView showMenu(Activity screen) {
        MenuManager.show_menu(screen);
        // The condition is never true, so this is a plain pause of up to 50 ms that lets the menu
        // dialog finish showing before it is read as the latest dialog.
        AppHost.waitUntil(() -> false, 50);
        return ShadowDialog.getLatestDialog().findViewById(R.id.listVoice);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads each item as a Menu_Adapter.MenuItem and keeps the list's order, so the comparison
        // also checks the order of the entries.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Menu_Adapter.MenuItem) list.getAdapter().getItem(i)).name);
        return names;
    }

    private static List<String> names(Activity screen, int... texts) {
        List<String> names = new ArrayList<>();
        // Resolves the ids in the order given, so the expected list is written in menu order.
        for (int text : texts)
            names.add(screen.getString(text));
        return names;
    }

    /** What the menu entry at the position does from a screen none of them opens. */
    private static String openFromMenu(int position) {
        // A new host for each call keeps one entry's started intent or dialog from being read as
        // the next entry's result.
        Activity host = Robolectric.buildActivity(UserDisabledActivity.class).setup().get();
        ListView list = showMenu(host);
        // The view is null because only the position decides which entry runs.
        list.performItemClick(null, position, 0);
        // Takes the next queued started intent; null means the entry opened a dialog or did
        // nothing.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The regex strips everything up to the last dot, e.g. ".profileInfo.ProfileInfo" becomes
        // "ProfileInfo".
        if (started != null)
            return started.getComponent().getShortClassName().replaceAll(".*\\.", "");
        return ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing() ? "confirm" : null;
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndOpensLogin() {
        Activity map = AppHost.launch("mario.rossi@example.com", "Password1");
        // Position 10 is Logout, the last of the eleven entries in the logged list.
        showMenu(map).performItemClick(null, 10, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.logout_confirmation),
                ((android.widget.TextView) confirm.findViewById(R.id.confirm_dialog_msg)).getText().toString());
        confirm.findViewById(R.id.confirm_dialog_yes_button).performClick();
        // Waits up to 500 ms for the screen that follows the map after the confirmation.
        Activity login = AppHost.settle(map, 500);
        assertEquals("LoginActivity", login.getClass().getSimpleName());
        assertThrows(User_not_logged_Exception.class, () -> CurrentUsage.getShared().get_logged_user_());
        assertNull(CurrentUsage.getShared().get_credential_saved(login));
    }

    @Test
    public void theLoggedListOpensItsScreensAndNoKeepsTheSession() {
        Activity host = AppHost.launch("mario.rossi@example.com", "Password1");
        assertEquals(names(host, R.string.Home, R.string.Rent_History, R.string.settings_title, R.string.Help, R.string.Bonus,
                R.string.Profile, R.string.Driver_License, R.string.Change_password, R.string.FAQ, R.string.Invoices,
                R.string.Logout), names(showMenu(host)));
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 11; i++)
            opened.add(openFromMenu(i));
        assertEquals(Arrays.asList("MapsActivity", "RentHistory", "SettingsActivity", "HelpActivity", "BonusActivity",
                "ProfileInfo", "DriverLicense", "ChangePassword", "FAQActivity", "InvoiceACtivity", "confirm"), opened);
        // After "No" nothing is started and the saved credential is still there, so the session is
        // kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_no_button).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(CurrentUsage.getShared().get_credential_saved(host));
    }

    @Test
    public void theGuestListOpensItsScreens() {
        // Null credentials open the app as a guest, whose menu has only five entries.
        Activity host = AppHost.launch(null, null);
        assertEquals(names(host, R.string.Home, R.string.settings_title, R.string.Help, R.string.FAQ, R.string.Logout),
                names(showMenu(host)));
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            opened.add(openFromMenu(i));
        assertEquals(Arrays.asList("MapsActivity", "SettingsActivity", "HelpActivity", "FAQActivity", "confirm"), opened);
    }

    @Test
    public void aMenuThatCannotBeShownFailsOnceWithoutLooping() {
        // An application context instead of an activity; the test passes only if this call returns
        // without throwing.
        MenuManager.show_menu(RuntimeEnvironment.getApplication());
    }
}
