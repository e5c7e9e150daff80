/*
 * Checks the screen where the user picks, among three buttons, the code printed on the scooter,
 * reached from the map's start rent. A right tap moves on to the PIN screen. Wrong taps are
 * written to ScooterDB under the plate and the user's e-mail, and after two of them even the right
 * code is refused. A scooter whose box does not answer shows a redo dialog both at booking and on
 * this screen. Cancel goes back to the map and clears the rent target.
 */
package it.rendadex.android.start_rent.scooterCode;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;
import it.rendadex.android.maps_home.MapsActivity;
import it.rendadex.android.start_rent.InserPinActivity;
import it.rendadex.android.start_rent.RentFlow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scooter code screen, reached from the map's start rent. */
@RunWith(RobolectricTestRunner.class)
public class ScooterCodeActivityTest extends WithBackend {

    @After
    public void leaveTheApp() {
        RentFlow.leave();
    }

    /**
     * The labels of the three code buttons, in button order.
     */
    private static List<String> codes(Activity code) {
        List<String> codes = new ArrayList<>();
        for (int id : new int[]{R.id.cod1Btn, R.id.cod2Btn, R.id.cod3Btn})
            codes.add(((TextView) code.findViewById(id)).getText().toString());
        return codes;
    }

    @Test
    public void theScootersLabelGoesOnToThePin() throws Exception {
        Activity code = RentFlow.startRent(backend, "X11MIA");
        assertTrue(AppHost.texts(code).contains("X11MIA"));
        List<String> codes = codes(code);
        // The three labels differ and exactly one is 101, the right code for X11MIA in this
        // backend.
        assertEquals(codes.toString(), 3, codes.stream().distinct().count());
        assertEquals(codes.toString(), 1, codes.stream().filter("101"::equals).count());

        // The last argument says whether this tap is the right code, as the toasts of the next
        // test show.
        RentFlow.tapCode(code, "101", true);
        assertTrue(RentFlow.next(code) instanceof InserPinActivity);
        // A right tap writes no wrong attempt, and the backend has no trip yet, since the PIN
        // screen comes first.
        assertEquals(0, new ScooterDB(code).read_all_row().size());
        assertNull(backend.currentTrip(RentFlow.MARIO));
    }

    @Test
    public void twoWrongCodesBlockTheScooterForThatUser() throws Exception {
        Activity code = RentFlow.startRent(backend, "X11MIA");
        RentFlow.tapCode(code, "101", false);
        assertEquals(code.getString(R.string.wrong_scooter_code), ShadowToast.getTextOfLatestToast());
        // The wrong attempt is stored under this plate and this user's e-mail, and the screen
        // stays.
        List<WrongAttempt> recorded = new ScooterDB(code).read_all_row_plate_email("X11MIA", RentFlow.MARIO);
        assertEquals(1, recorded.size());
        assertNull(AppHost.openNextScreen());

        RentFlow.tapCode(code, "101", false);
        // After the second wrong attempt the store holds two rows, the count that ScooterDBTest
        // shows to block a rent.
        assertEquals(2, new ScooterDB(code).read_all_row().size());
        // Now even the right code is refused, and nothing more is recorded.
        RentFlow.tapCode(code, "101", true);
        assertEquals(code.getString(R.string.max_scooter_code_tap_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.openNextScreen());
        assertEquals(2, new ScooterDB(code).read_all_row().size());
    }

    @Test
    public void aScooterWhoseBoxDoesNotAnswerSaysSoAtEachStep() throws Exception {
        Activity map = RentFlow.map(backend, "X15MIE");
        // Booking X15MIE and confirming with yes ends in the redo dialog, and the scooter is not
        // left busy.
        RentFlow.sheet(map, "X15MIE").findViewById(R.id.prenotationButton).performClick();
        RentFlow.click(map, R.string.yes);
        assertTrue(RentFlow.redo(R.string.redo_msg_not_communicating_with_cup));
        assertFalse(backend.scooter("X15MIE").getBoolean("busy"));

        RentFlow.sheet(map, "X15MIE").findViewById(R.id.start_rent_sheet_button).performClick();
        Activity code = RentFlow.next(map);
        assertTrue(RentFlow.redo(R.string.not_communicating_with_cup));
        // With the box silent, the code buttons are not shown.
        assertFalse(code.findViewById(R.id.cod1Btn).isShown());
        // Retry asks the scooter again, with the same answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.redo_button).performClick();
        assertTrue(RentFlow.redo(R.string.not_communicating_with_cup));
        assertFalse(code.findViewById(R.id.cod1Btn).isShown());
    }

    @Test
    public void cancelGoesBackToTheMap() throws Exception {
        Activity code = RentFlow.startRent(backend, "X11MIA");
        RentFlow.click(code, R.string.rent_cancel_button);
        assertTrue(RentFlow.next(code) instanceof MapsActivity);
        // Cancel also clears the plate the shared RentManager held for the rent.
        assertNull(it.rendadex.android.start_rent.RentManager.RentManager.getShared().getPlate_of_rent_target());
    }
}
