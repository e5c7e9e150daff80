/*
 * Tests the four-box pin screen, reached from the map by tapping the right scooter code "101". A
 * wrong pin, or a digit typed into the last box first, must show a toast and reset all boxes. The
 * right pin "1234" enables the confirm button, which leads to the damages screen. `assertReset`
 * checks the reset state.
 */
package it.rendadex.android.start_rent;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import it.rendadex.android.R;
import it.rendadex.android.WithBackend;
import it.rendadex.android.start_rent.PreDamages.PreDamagesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The pin screen, reached from the map through the scooter code. */
@RunWith(RobolectricTestRunner.class)
public class InserPinActivityTest extends WithBackend {

    @After
    public void leaveTheApp() {
        RentFlow.leave();
    }

    private Activity pinScreen() throws Exception {
        Activity code = RentFlow.startRent(backend, "X11MIA");
        RentFlow.tapCode(code, "101", true);
        return RentFlow.next(code);
    }

    /** All four boxes are empty and can be typed into again, the first one focused. */
    private static void assertReset(Activity pin) {
        // After a reset, each box is empty and enabled again.
        for (int id : new int[]{R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}) {
            EditText box = pin.findViewById(id);
            assertEquals("", box.getText().toString());
            assertTrue(box.isEnabled());
        }
        assertTrue(pin.findViewById(R.id.pin1).hasFocus());
        // The confirm button stays disabled until all four digits are accepted.
        assertFalse(pin.findViewById(R.id.pin_confirm_button).isEnabled());
    }

    @Test
    public void theUsersPinLetsTheRentGoOnAWrongOneResetsTheBoxes() throws Exception {
        Activity pin = pinScreen();
        assertFalse(pin.findViewById(R.id.pin_confirm_button).isEnabled());

        RentFlow.typePin(pin, "5678"); // another user's pin
        // The fourth digit triggers the check right away, with no confirm click.
        assertEquals(pin.getString(R.string.not_correct_pin), ShadowToast.getTextOfLatestToast());
        assertReset(pin);

        RentFlow.typePin(pin, "1234");
        assertTrue(pin.findViewById(R.id.pin_confirm_button).isEnabled());
        // The conditions text shows once the pin is right.
        assertEquals(View.VISIBLE, pin.findViewById(R.id.pin_conditions_textview).getVisibility());
        pin.findViewById(R.id.pin_confirm_button).performClick();
        assertTrue(RentFlow.next(pin) instanceof PreDamagesActivity);
    }

    @Test
    public void typingIntoTheLastBoxFirstResetsTheBoxes() throws Exception {
        Activity pin = pinScreen();
        ((EditText) pin.findViewById(R.id.pin4)).setText("4");
        assertEquals(pin.getString(R.string.insert_pin_to_continue), ShadowToast.getTextOfLatestToast());
        assertReset(pin);

        RentFlow.typePin(pin, "1234");
        assertTrue(pin.findViewById(R.id.pin_confirm_button).isEnabled());
    }
}
