/*
 * Measures how long the start-rent flow takes. start_rent_start stores a start time in seconds and
 * clears any old end time. start_rend_end stores the end time, works out the seconds between the
 * two, reports them to FabricManager as a readable string and a number, and then clears both
 * fields. Because the two static fields are shared, start must run before end, or end reports
 * nothing.
 */
package it.rendadex.android.start_rent.Analytics;

import fabric.FabricManager;

import helper.TImeHelper;

public class Analytics {

    private static Integer start_rent_timestamp_start;
    private static Integer start_rent_timestamp_end;

    public static void start_rent_start(){

        try {

            start_rent_timestamp_start = TImeHelper.get_prenotation_unix_timestamp_seconds();
            start_rent_timestamp_end =  null;

        }catch(Exception e){}
    }
    public static void start_rend_end(){

        try {

            start_rent_timestamp_end = TImeHelper.get_prenotation_unix_timestamp_seconds();

            if(start_rent_timestamp_end!= null && start_rent_timestamp_start!=null){

                int time_passed_in_seconds=TImeHelper.get_seconds_between_two_timestamps(start_rent_timestamp_start,start_rent_timestamp_end);
                FabricManager.register_start_rent_time(TImeHelper.get_time_passed_string_from_seconds(time_passed_in_seconds),time_passed_in_seconds);
                // Both fields are cleared, so a second end call with no new start reports nothing.
                // Any exception in either method is ignored, which leaves the fields as they were
                // at the point of failure.
                start_rent_timestamp_start= null;
                start_rent_timestamp_end=null;
            }

        }catch(Exception e){}
    }
}
