/*
 * Parses trip bonus entries, each holding a minute count, from a JSON array.
 */
package rendadex.entities;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripBonus {

    private int minutes;

    /**
     * If any element is not a JSON object, or the array is null, the whole call throws
     * InitFromJSONException.
     */
    public static ArrayList<TripBonus> retriveTripBonuses(JSONArray bonuses) throws InitFromJSONException{
        try{
            ArrayList<TripBonus> trip_bonuses = new ArrayList<>();
            for(int i = 0; i < bonuses.length(); i++)
                trip_bonuses.add(new TripBonus(bonuses.getJSONObject(i)));
            return trip_bonuses;
        }
        catch (Exception e){
            throw new InitFromJSONException();
        }
    }

    /**
     * Absent or null minutes leaves 0. A non-integer value prints a stack trace and also leaves 0,
     * so this constructor does not throw JSONException.
     */
    public TripBonus(JSONObject bonus_JSONObj){
        try {
            if (!bonus_JSONObj.isNull("minutes"))
                this.minutes = bonus_JSONObj.getInt("minutes");
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
