/*
 * Checks the screen where the user, at the open trunk, answers whether the helmet is missing, then
 * the start button and the red button screen that lead into the rent. Each test reaches the trunk
 * screen for X11MIA through RentFlow.toTrunk and reads the damages the backend holds for that
 * scooter. The two thumb buttons show their answer through the drawable they carry, which image
 * reads.
 */
package it.rendadex.android.start_rent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageButton;

import it.rendadex.android.R;
import it.rendadex.android.WithBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trunk and helmet screen, then the start button, reached from the map. */
@RunWith(RobolectricTestRunner.class)
public class TrunkOpenerActivityTest extends WithBackend {

    @After
    public void leaveTheApp() {
        RentFlow.leave();
    }

    /** The image shown on the button, which bears its word. */
    private static int image(Activity screen, int button) {
        // Fails unless the button carries a word, then returns the resource id its drawable was
        // made from, which tells the filled thumb from the empty one.
        ImageButton shown = screen.findViewById(button);
        assertTrue(it.rendadex.android.AppHost.showsAWord(shown));
        return shadowOf(shown.getDrawable()).getCreatedFromResId();
    }

    private String damages() {
        // The scooter's damages as one JSON string, enough for a contains check.
        return backend.scooter("X11MIA").optJSONArray("damages").toString();
    }

    @Test
    public void aMissingHelmetIsReportedAndTheStartButtonOpensTheRent() throws Exception {
        Activity trunk = RentFlow.toTrunk(backend, "X11MIA");
        assertTrue(it.rendadex.android.AppHost.waitUntil(() -> backend.scooter("X11MIA").optBoolean("trunk_open"), 8000));

        // Tapping the positive thumb fills it and empties the negative one; starting then records
        // MISSING_HELMETS on the scooter.
        trunk.findViewById(R.id.trunk_op_positiveBtn).performClick();
        assertEquals(R.drawable.thumbs_up_full, image(trunk, R.id.trunk_op_positiveBtn));
        assertEquals(R.drawable.thumn_down_empty, image(trunk, R.id.trunk_op_negativeBtn));
        trunk.findViewById(R.id.start_rent_button).performClick();
        Activity red = RentFlow.next(trunk);
        assertTrue(red instanceof Red_button_activity);
        assertTrue(damages().contains("MISSING_HELMETS"));

        // The start-now button on the red screen opens the ride screen.
        RentFlow.click(red, R.string.rent_start_now_button);
        assertTrue(RentFlow.next(red) instanceof Rent_In_Progress_Activity);
    }

    @Test
    public void theHelmetAnswerStartsAsNoDamageAndShowsIt() throws Exception {
        Activity trunk = RentFlow.toTrunk(backend, "X11MIA");
        // Before any tap the negative thumb is the filled one, so starting right away records no
        // missing helmet.
        assertEquals(R.drawable.thumbs_up_empty, image(trunk, R.id.trunk_op_positiveBtn));
        assertEquals(R.drawable.thumb_down_full, image(trunk, R.id.trunk_op_negativeBtn));

        trunk.findViewById(R.id.start_rent_button).performClick();
        assertTrue(RentFlow.next(trunk) instanceof Red_button_activity);
        assertFalse(damages().contains("MISSING_HELMETS"));
    }
}
