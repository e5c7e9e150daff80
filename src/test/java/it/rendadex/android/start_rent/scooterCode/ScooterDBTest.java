/*
 * Checks ScooterDB, the local store of wrong code attempts, against a fixed now taken from
 * TImeHelper. The inserts cover a null attempt, attempts older than the window, and attempts for
 * another plate or another e-mail, none of which may count toward the block. The second test runs
 * onUpgrade from the current version to the next and checks that the store still takes an attempt.
 */
package it.rendadex.android.start_rent.scooterCode;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import helper.TImeHelper;

/** Two wrong codes for the same scooter and e-mail within 20 minutes block the rent. */
@RunWith(RobolectricTestRunner.class)
public class ScooterDBTest {

    @Test
    public void twoWrongAttemptsWithinTwentyMinutesBlock() {
        ScooterDB db = new ScooterDB(RuntimeEnvironment.getApplication());
        int now = TImeHelper.get_prenotation_unix_timestamp_seconds();
        String mail = "a@b.it", plate = "X88DNP";

        // A null attempt is ignored: the row count below stays at four.
        db.insert_new_attempt(null);
        db.insert_new_attempt(new WrongAttempt(0, mail, plate, now - 60));
        assertTrue(db.can_start_rent(mail, plate, now));
        // The window's edge: 1201 seconds old does not count, while 1200 seconds old, inserted
        // below, does.
        db.insert_new_attempt(new WrongAttempt(0, mail, plate, now - 20 * 60 - 1));
        // Another plate or another e-mail does not count for this pair.
        db.insert_new_attempt(new WrongAttempt(0, mail, "OTHER", now - 30));
        db.insert_new_attempt(new WrongAttempt(0, "c@d.it", plate, now - 30));
        assertTrue(db.can_start_rent(mail, plate, now));
        assertEquals(4, db.read_all_row().size());

        db.insert_new_attempt(new WrongAttempt(0, mail, plate, now - 20 * 60));
        // Two attempts for the pair within 20 minutes, at now-60 and now-1200, block the rent.
        assertFalse(db.can_start_rent(mail, plate, now));

        // Attempts 20 minutes old or more are removed; the others stay.
        db.deleteAllOlderElements();
        // Of the five rows, the two aged 1200 and 1201 seconds go, leaving three; only now-60 is
        // left for the pair, so the rent is allowed again.
        assertEquals(3, db.read_all_row().size());
        assertEquals(1, db.read_all_row_plate_email(plate, mail).size());
        assertTrue(db.can_start_rent(mail, plate, now));
    }

    @Test
    public void anOlderDatabaseIsUpgradedAndStaysUsable() {
        ScooterDB db = new ScooterDB(RuntimeEnvironment.getApplication());
        db.onUpgrade(db.getWritableDatabase(), ScooterDB.DATABASE_VERSION, ScooterDB.DATABASE_VERSION + 1);
        db.insert_new_attempt(new WrongAttempt(0, "a@b.it", "X88DNP", TImeHelper.get_prenotation_unix_timestamp_seconds()));
        assertEquals(1, db.read_all_row().size());
    }
}
