/*
 * Checks the invoices screen for a logged user and its recovery from a backend outage. rows counts
 * the RecyclerView adapter's items and gives 0 while no adapter is set. row reads the four text
 * views of the holder bound at a position. Loading is asynchronous, so each test waits, with a
 * 5000 limit, for the expected row count and a known invoice number before reading any row.
 */
package it.rendadex.android.Invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import backend.BackendStandIn;
import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The invoices screen: the logged user's invoices, and a retry after a backend failure. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceACtivityTest extends WithBackend {

    /** Day, month and year, number and amount of the row at position. */
    private static List<String> row(Activity screen, int position) {
        // findViewHolderForAdapterPosition gives only holders that are laid out, so this is null
        // for a position not yet bound; the tests read rows 0 and 1 only after the list is filled.
        InvoiceAdapter.MyViewHolderd holder = (InvoiceAdapter.MyViewHolderd)
                ((RecyclerView) screen.findViewById(R.id.invoce_recycler)).findViewHolderForAdapterPosition(position);
        return Arrays.asList(holder.day.getText().toString(), holder.year_and_month.getText().toString(),
                holder.name.getText().toString(), holder.invoice_value.getText().toString());
    }

    private static int rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.invoce_recycler);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void invoicesFromTheMenuShowDateNumberAndAmount() {
        Activity map = AppHost.launch("mario.rossi@example.com", "Password1");
        map.findViewById(R.id.map_menu_button).performClick();
        Activity screen = AppHost.clickMenuEntry(map.getString(R.string.Invoices));
        assertTrue(screen instanceof InvoiceACtivity);
        assertTrue(AppHost.waitUntil(() -> rows(screen) == 2 && AppHost.texts(screen).contains("2024/000102"), 5000));
        assertEquals("Mario Rossi", ((TextView) screen.findViewById(R.id.user_name_i)).getText().toString());
        assertEquals("mario.rossi@example.com", ((TextView) screen.findViewById(R.id.user_mail_I)).getText().toString());
        // Each row splits the date into the day and an upper-case month with a two-digit year, and
        // the amount has two decimals and the euro sign.
        assertEquals(Arrays.asList("01", "JUN 24", "2024/000101", "4.50\u20ac"), row(screen, 0));
        assertEquals(Arrays.asList("15", "JUN 24", "2024/000102", "9.00\u20ac"), row(screen, 1));
    }

    @Test
    public void backendFailureOffersARetryThatWorksOnceItIsBack() {
        AppHost.launch("mario.rossi@example.com", "Password1");
        // Stopping the backend after login means the session is already set while the screen's own
        // request fails.
        backend.stop();
        Activity screen = Robolectric.buildActivity(InvoiceACtivity.class).setup().get();
        String error = screen.getString(R.string.redo_msg_network_error);
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(screen).contains(error), 5000));
        assertEquals(0, rows(screen));
        backend = BackendStandIn.start();
        ShadowDialog.getLatestDialog().findViewById(R.id.redo_button).performClick();
        assertTrue(AppHost.waitUntil(() -> rows(screen) == 2 && AppHost.texts(screen).contains("9.00\u20ac"), 5000));
    }
}
