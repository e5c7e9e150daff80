/*
 * Keeps one paused-rent record in the activity's default SharedPreferences: a rent ID and the
 * timestamp when the pause began, plus a separate record of seconds passed, also tied to a rent
 * ID. Callers save a pause with store_prenotation_pause_info and read it back with
 * get_in_pause_info, which returns it only for the matching ID and otherwise wipes it. Both
 * records use -1 as their empty value, and reading either one for a different ID resets it, so
 * only one rent at a time keeps its data.
 */
package it.rendadex.android.start_rent.In_Pause;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

public class In_PauseHelper
{



    /**
     * Value holder for one pause; the getters return Integer, so a null field throws
     * NullPointerException when store_prenotation_pause_info unboxes it for putInt.
     */
    public static class InPauseInfo
    {
        private Integer in_pause_start_time_stamp,
        rent_ID;

        /**
         * The second argument becomes the rent ID.
         */
        public InPauseInfo(Integer in_pause_start_time_stamp, Integer prenotation_ID)
        {
            this.in_pause_start_time_stamp = in_pause_start_time_stamp;
            rent_ID = prenotation_ID;
        }

        public Integer getIn_pause_start_time_stamp()
        {
            return in_pause_start_time_stamp;
        }

        public void setIn_pause_start_time_stamp(Integer in_pause_start_time_stamp)
        {
            this.in_pause_start_time_stamp = in_pause_start_time_stamp;
        }

        public Integer getRent_ID()
        {
            return rent_ID;
        }

        public void setRent_ID(Integer rent_ID)
        {
            this.rent_ID = rent_ID;
        }
    }


    static final String IN_PAUSE_ID = "in_pause_id";
    static final String IN_PAUSE_TIMESTAMP = "in_pause_timestamp";

    public static InPauseInfo get_in_pause_info(Activity context, int rent_ID_to_check)
    {
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

        // A default of -1 marks a key that was never written.
        int rent_ID         = sharedPreferences.getInt(IN_PAUSE_ID, -1);
        int time_stamp      = sharedPreferences.getInt(IN_PAUSE_TIMESTAMP, -1);

        // Example: with ID 5 and timestamp 1000 stored, checking 5 returns that info, while
        // checking 6 erases the record and returns null; before returning, get_passed_seconds runs
        // only to reset the seconds record if it belongs to another rent.
        if(rent_ID != -1 && time_stamp != -1 && rent_ID_to_check == rent_ID)
        {
        	/* aggiorno contestualmente anche i secondi */
        	get_passed_seconds(context, rent_ID_to_check);

            InPauseInfo pi = new InPauseInfo(time_stamp, rent_ID);

            Log.d("InPauseInfo-get", "getted with: " + "id =  " + rent_ID + " and timestamp = " + time_stamp);

            return pi;
        }
        else{
            Log.d("InPauseInfo-get", "getted null");

            // Any mismatch or half-written record clears both keys, so a later call even for the
            // earlier rent returns null.
            erase_InPauseInfo(context);
            return null;

        }
    }

    public static void erase_InPauseInfo(Activity context)
    {
        // Erasing writes the -1 sentinels rather than removing the keys, which get_in_pause_info
        // reads as absent.
        store_prenotation_pause_info(context, new InPauseInfo(-1, -1));

        Log.d("InPauseInfo-erase", "Written null");
    }

    public static void store_prenotation_pause_info(Activity context, InPauseInfo pi)
    {
        Log.d("InPauseInfo-Write", "getted with: " + "id =  " + String.valueOf(pi.getRent_ID()) + " and timestamp = " + String.valueOf(pi.getIn_pause_start_time_stamp()));

        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(IN_PAUSE_ID, pi.getRent_ID());
        editor.putInt(IN_PAUSE_TIMESTAMP, pi.getIn_pause_start_time_stamp());

        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }


	/**
	 * Keys for the seconds record, kept apart from the pause record.
	 */
	private static final String SECONDS_IN_PAUSE_ID = "h_p_id";
	private static final String SECONDS_SECONDS_PASSED = "h_s_p";
	/* permette di salvare i secondi passati per uno specifico id 
	 * ad ogni nuovo id i valori vengono resettati 
	 */
	static void save_passed_seconds(
			Activity context,
			int rent_ID_to_check,
			int seconds_passed
			)
	{
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(SECONDS_IN_PAUSE_ID, rent_ID_to_check);
        editor.putInt(SECONDS_SECONDS_PASSED, seconds_passed);

        editor.commit();
	}
	public static int get_passed_seconds(Activity context, int rent_ID_to_check) 
	{
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

        int rent_ID_stored =  sharedPreferences.getInt(SECONDS_IN_PAUSE_ID, -1);
        // Seconds default to 0 when never saved.
        int passed_seconds =  sharedPreferences.getInt(SECONDS_SECONDS_PASSED, 0);
        
        if(rent_ID_stored == rent_ID_to_check)
        {
            return passed_seconds;
        }
        else
        {
        	// For any other ID the record is reset to -1 and 0 is returned; for example, stored ID
        	// 4 with 30 seconds and a check for 9 gives 0 and drops the 30.
        	save_passed_seconds(context, -1, -1);
        	
        	return 0;
        }
	}
	
	
	
}
