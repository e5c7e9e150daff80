/*
 * Converts between timestamps, Date objects and display strings, and turns elapsed seconds into
 * short labels. Unix timestamps are accepted in seconds or milliseconds, because
 * conforming_timestamp_length scales any value with fewer than 13 digits up to milliseconds before
 * a Date is built. Patterns come from the Format_Date enum, whose toString returns the
 * SimpleDateFormat pattern. Parsing with date_from_String and the ISO methods uses UTC, while the
 * display formatters use the device's default time zone.
 */
package helper;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TImeHelper {


        /**
         * Each constant carries a SimpleDateFormat pattern, and mont_and_year prints the
         * abbreviated month name in the default locale.
         */
        public enum Format_Date {
            date_time("dd/MM/yyyy - H:mm"),
            only_date_1("dd/MM/yyyy"),only_time("H:mm"), only_day("dd"), mont_and_year("MMM yy");
            private final String name;
            Format_Date(String s) {
                name = s;
            }
            public String toString() {
                return this.name;
            }
        }

        //Current time as a unix timestamp in seconds
        public static int get_prenotation_unix_timestamp_seconds()
        {
            return (int) (System.currentTimeMillis() / 1000);
        }

        //Parser: da stringa a Date
        public static Date date_from_String(String datetime, Format_Date format) throws ParseException {
            // The text is read as UTC, and a ParseException is thrown when it does not match the
            // pattern.
            SimpleDateFormat sdf;
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            sdf = new SimpleDateFormat(format.toString());
            sdf.setTimeZone(timeZone);
            return sdf.parse(datetime);
        }

        public static Date getDate_from_timestamp(long timestamp) throws ParseException {
            timestamp = conforming_timestamp_length(timestamp);
            Date date = new Date(timestamp);
            Log.d("TIME_HELPER", "Timestamp: " +timestamp + " converted in: " + date.toString());
            return date;
        }

        public static String getDateStringFromUnix(long timestamp,Format_Date format){
            timestamp = conforming_timestamp_length(timestamp);
            Date date = new Date(timestamp);
            return new SimpleDateFormat(format.toString()).format(date);
        }

        public static String differenceStringTimeFromTwoTimestamps(int first, int second) throws ParseException {

            // Whole minutes are shown once a minute has passed, otherwise seconds: 125 seconds
            // gives 2 minuti, dropping the 5, and 45 seconds gives 45 secondi.
            int differenceSeconds = get_seconds_between_two_timestamps(first, second);
            long remainingSeconds = differenceSeconds % 60;
            long minutes = differenceSeconds / 60;
            if(minutes > 0)
            {
                return Long.toString(minutes) + " minuti";
            }
            return Long.toString(remainingSeconds) + " secondi";

        }

        public static int get_seconds_between_two_timestamps(int first, int second) throws ParseException {

            Log.d("DIFFERENCE_MSEC", "Called with: " + first + " and " + second);

            // Both values are scaled to milliseconds first, so seconds and milliseconds can be
            // mixed, and order does not matter because the difference is made absolute. For
            // example, 1000 and 1060 give 60.
            Date young = getDate_from_timestamp(second);
            Date old = getDate_from_timestamp(first);

            long diff = old.getTime() - young.getTime();

            long diffSeconds = Math.abs(diff / 1000);

            Log.d("DIFFERENCE_MSEC","Older: " + old.toString() + "Younger: " + young.toString() + " Result: " +diff + " Seconds: " +diffSeconds);
            return (int)diffSeconds;

        }

    /**
     * Returns null instead of throwing when the text is not in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * form.
     */
    public static Date fromISO8601UTC(String dateStr) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);
        try {
            return df.parse(dateStr);
        }catch(java.text.ParseException e){
            Log.d("ISO86","Failed to parse date");
            e.printStackTrace();
        }

        return null;
    }

    public static String toISO8601ITC(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        isoFormat.setTimeZone(tz);
        return isoFormat.format(date);
    }


        //parser: da date a string con formato preciso specificato nell'enum
        public static String get_String_date(Date date, Format_Date format)
        {
            SimpleDateFormat formatter = new SimpleDateFormat(format.toString());
            // Uses the device's current default zone, so the same Date can print differently on
            // other devices.
            formatter.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
            return formatter.format(date);
        }

    //Pads the timestamp with trailing zeros up to 13 digits (milliseconds)
    private static long conforming_timestamp_length(long timestamp){
        // Counts the missing digits and multiplies by ten once per digit, so 1600000000, with 10
        // digits, becomes 1600000000000. Values with 13 or more digits are returned unchanged.
        int diff = 13 - String.valueOf(timestamp).length();
        long scaled = timestamp;
        for(int i=1; i<=diff; i++) {
            scaled = scaled * 10;
            Log.d("DIFFERENCE_MSEC", "confoming inf\u00ecvocated for:" + timestamp);
        }
        return scaled;

    }

    public static String get_time_in_progress_from_timestamp(long timestamp, Context context)
    {
        int now = get_prenotation_unix_timestamp_seconds();
        // Elapsed time is measured against the current clock in seconds, and a ParseException
        // yields a dash.
        int ts = (int) timestamp;

        try
        {
            return get_time_passed_string_from_seconds(get_seconds_between_two_timestamps(ts, now));
        }
        catch(ParseException ex)
        {
            return "-";
        }
    }

    public static String get_time_passed_string_from_seconds(int timeSec)
    {
        String result = "";

        // Splits the seconds into days, hours and minutes, and leftover seconds do not appear in
        // the result.
        int days = timeSec / 86400;
        int remainingDays = timeSec % 86400;
        int hours = remainingDays / 3600;
        int remainingHours = remainingDays % 3600;
        int minutes = remainingHours / 60;
        int remainingMinutes = remainingHours % 60;

        String minutesStr = minutes > 9 ? Integer.toString(minutes) : "" + Integer.toString(minutes);
        String secondsStr = remainingMinutes > 9 ? Integer.toString(remainingMinutes) : "" + Integer.toString(remainingMinutes);
        String hoursStr = hours > 9 ? Integer.toString(hours) : "" + Integer.toString(hours);
        String dayStr = days > 0 ? Integer.toString(days) : "";

        // Traced: 90061 seconds is 1 day, 1 hour and 1 minute and gives 1d :1h : 1m, while 125
        // seconds gives 2 min, with no day or hour part.
        if(days != 0)
        {
            result = result + dayStr + "d :";
        }
        if(hours != 0 || days !=0)
        {
            result = result + hoursStr + "h ";
        }

        result += (days==0 && hours==0) ? "" : ": ";

        result = result + minutesStr + ((hours==0 && days==0) ? " min" : "m" );

        return result;
    }
    }
