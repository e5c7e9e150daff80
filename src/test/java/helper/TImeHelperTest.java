/*
 * Pins TImeHelper's results with worked values. Timestamps of any digit count are scaled to
 * 13-digit milliseconds, and differences are absolute in both directions. Durations are rendered
 * as strings in two styles, and ISO 8601 text with milliseconds is read and written in UTC. Dates
 * in day/month/year form are also parsed to UTC midnight.
 */
package helper;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Timestamp normalisation, differences and the duration / ISO 8601 strings of TImeHelper. */
@RunWith(RobolectricTestRunner.class)
public class TImeHelperTest {

    @Test
    public void timestampsAreScaledToThirteenDigits() throws Exception {
        // 1700000000 (10 digits) gains three zeros, 12345 (5 digits) gains eight to reach 13, and
        // a 13-digit value is kept.
        assertEquals(1700000000000L, TImeHelper.getDate_from_timestamp(1700000000L).getTime());
        assertEquals(1234500000000L, TImeHelper.getDate_from_timestamp(12345L).getTime());
        assertEquals(1700000000123L, TImeHelper.getDate_from_timestamp(1700000000123L).getTime());
    }

    @Test
    public void differencesAreAbsoluteAndTruncated() throws Exception {
        // The argument order does not matter: both orders give 125 seconds.
        assertEquals(125, TImeHelper.get_seconds_between_two_timestamps(1700000125, 1700000000));
        assertEquals(125, TImeHelper.get_seconds_between_two_timestamps(1700000000, 1700000125));
        // 125 s is 2.08 minutes, truncated to "2 minuti"; 45 s, under a minute, is given in
        // seconds.
        assertEquals("2 minuti", TImeHelper.differenceStringTimeFromTwoTimestamps(1700000000, 1700000125));
        assertEquals("45 secondi", TImeHelper.differenceStringTimeFromTwoTimestamps(1700000045, 1700000000));
    }

    @Test
    public void timePassedStringDropsSeconds() {
        // 90061 = 86400 + 3600 + 60 + 1 and 86459 = 86400 + 59, so the leftover seconds vanish.
        // 8100 s is 2 h 15 m with no day part, and under an hour only whole minutes are shown.
        assertEquals("1d :1h : 1m", TImeHelper.get_time_passed_string_from_seconds(90061));
        assertEquals("1d :0h : 0m", TImeHelper.get_time_passed_string_from_seconds(86459));
        assertEquals("2h : 15m", TImeHelper.get_time_passed_string_from_seconds(8100));
        assertEquals("2 min", TImeHelper.get_time_passed_string_from_seconds(125));
        assertEquals("0 min", TImeHelper.get_time_passed_string_from_seconds(59));
    }

    @Test
    public void datesAreParsedAsUtc() throws Exception {
        Date d = TImeHelper.fromISO8601UTC("2018-07-27T17:51:25.000Z");
        // 17:51:25 UTC on 27 July 2018 is 1532713885 seconds after the epoch.
        assertEquals(1532713885000L, d.getTime());
        assertEquals("2018-07-27T17:51:25.000Z", TImeHelper.toISO8601ITC(d));
        // Text without milliseconds yields null rather than an exception.
        assertNull(TImeHelper.fromISO8601UTC("2018-07-27T17:51:25Z"));
        // 1532649600000 is 1532713885000 minus 64285 s (17:51:25), the UTC midnight of that day.
        assertEquals(1532649600000L,
                TImeHelper.date_from_String("27/07/2018", TImeHelper.Format_Date.only_date_1).getTime());
    }
}
