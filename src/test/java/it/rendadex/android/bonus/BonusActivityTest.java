/*
 * Checks the bonus screen: its list and total of minutes, adding codes through its entry dialog,
 * and the retry dialog after a backend outage. click finds a view by its visible text and clicks
 * the first match. addCode opens the dialog with the add button, types into it and presses add.
 * toastIs waits, with a 5000 limit, for a given toast. The second test changes two static
 * Configurator flags and reloads, so restoreTheFlags sets both back to true after every test.
 */
package it.rendadex.android.bonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import backend.BackendStandIn;
import helper.Configurator;
import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bonus screen: the list with its total, adding a code, and a retry after a backend failure. */
@RunWith(RobolectricTestRunner.class)
public class BonusActivityTest extends WithBackend {

    @After
    public void restoreTheFlags() {
        // Static fields keep their value after a test ends, so true is put back for whatever runs
        // next.
        Configurator.SHOW_ONLY_ACTIVE_BONUS = true;
        Configurator.SUM_ONLY_ACTIVE_BONUS_IN_TOTAL_COUNT = true;
    }

    private static void click(Activity screen, int textRes) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view shows that text, which fails the test at the click.
        found.get(0).performClick();
    }

    /** Opens the entry dialog with the add button, types the code and presses add. */
    private static void addCode(BonusActivity screen, String code) {
        click(screen, R.string.account_bonus_add_button);
        ((EditText) screen.dialog.findViewById(R.id.damagesTX)).setText(code);
        screen.dialog.findViewById(R.id.add_damages_button).performClick();
    }

    private static boolean toastIs(Activity screen, int textRes) {
        return AppHost.waitUntil(() -> screen.getString(textRes).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static String total(Activity screen) {
        return ((TextView) screen.findViewById(R.id.total_bonus_minutes)).getText().toString();
    }

    private static int rows(Activity screen) {
        return ((ListView) screen.findViewById(R.id.bonus_list)).getAdapter().getCount();
    }

    private static void clickRedo() {
        Dialog redo = ShadowDialog.getLatestDialog();
        assertTrue(redo.isShowing());
        redo.findViewById(R.id.redo_button).performClick();
    }

    @Test
    public void bonusFromTheMenuListsAndAddsCodes() {
        Activity map = AppHost.launch("mario.rossi@example.com", "Password1");
        map.findViewById(R.id.map_menu_button).performClick();
        BonusActivity screen = (BonusActivity) AppHost.clickMenuEntry(map.getString(R.string.Bonus));
        // Each row shows residual over total minutes, and the screen total of 20 is the sum of the
        // residuals.
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains("20/30 minuti rimanenti"), 5000));
        assertTrue(AppHost.texts(screen).contains("Benvenuto"));
        assertEquals("20", total(screen));

        addCode(screen, "  ");
        assertTrue(toastIs(screen, R.string.no_code_inserted));
        // A blank code is refused with a toast and leaves the dialog open, so the test cancels it
        // by hand before the next add.
        assertTrue(screen.dialog.isShowing());
        screen.dialog.cancel();

        addCode(screen, "NOPE99");
        assertTrue(toastIs(screen, R.string.wrong_code));

        addCode(screen, "WELCOME10");
        assertTrue(toastIs(screen, R.string.bonus_added_msg));
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains("10/10 minuti rimanenti"), 5000));
        assertTrue(AppHost.texts(screen).contains("10 minuti di benvenuto"));
        assertEquals(2, rows(screen));
        assertEquals("30", total(screen));

        // Adding the same code twice is refused, and the list keeps its two rows.
        addCode(screen, "WELCOME10");
        assertTrue(toastIs(screen, R.string.code_already_inserted));
        assertEquals(2, rows(screen));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void expiredBonusesFollowTheConfiguratorFlags() throws Exception {
        java.lang.reflect.Field users = BackendStandIn.class.getDeclaredField("users");
        users.setAccessible(true);
        ((Map<String, JSONObject>) users.get(backend)).get("mario.rossi@example.com").getJSONArray("bonuses")
                .put(new JSONObject("{\"id\":702,\"description\":\"Scaduto\",\"total\":15,\"residual\":5,\"type\":\"promo\","
                        + "\"from\":\"2020-01-01T00:00:00.000Z\",\"to\":\"2020-12-31T23:59:59.000Z\"}"));
        AppHost.launch("mario.rossi@example.com", "Password1");
        BonusActivity screen = Robolectric.buildActivity(BonusActivity.class).setup().get();
        // {show only active, sum only active} -> rows, total
        Object[][] cases = {{true, true, 1, "20"}, {false, true, 2, "20"}, {false, false, 2, "25"}};
        for (Object[] c : cases) {
            Configurator.SHOW_ONLY_ACTIVE_BONUS = (Boolean) c[0];
            Configurator.SUM_ONLY_ACTIVE_BONUS_IN_TOTAL_COUNT = (Boolean) c[1];
            // The reload button makes the screen fetch again, so the flags set just before take
            // effect.
            click(screen, R.string.account_bonus_reload_button);
            assertTrue(AppHost.waitUntil(() -> rows(screen) == (Integer) c[2] && total(screen).equals(c[3]), 5000));
        }
    }

    @Test
    public void backendFailureOffersARetryThatWorksOnceItIsBack() {
        AppHost.launch("mario.rossi@example.com", "Password1");
        backend.stop();
        BonusActivity screen = Robolectric.buildActivity(BonusActivity.class).setup().get();
        String networkError = screen.getString(R.string.redo_msg_network_error);
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains(networkError), 5000));
        backend = BackendStandIn.start();
        clickRedo();
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains("Benvenuto"), 5000));

        // adding a code: the retry sends the same code again
        backend.stop();
        // SUMMER30 adds 30 minutes, so the total goes from 20 to 50 once the retried add succeeds.
        addCode(screen, "SUMMER30");
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains(networkError), 5000));
        backend = BackendStandIn.start();
        clickRedo();
        assertTrue(toastIs(screen, R.string.bonus_added_msg));
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains("30 minuti estate") && total(screen).equals("50"), 5000));
    }
}
