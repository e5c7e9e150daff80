/*
 * Turns JSON objects with code, name and mctc keys into Nation holders, and a JSON array of them
 * into a list. Any key that is missing or null becomes an empty string.
 */
package rendadex.entities;

import android.util.Log;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nation extends RendadexEntity {
    private final String JSON_CODE = "code", JSON_NAME = "name", JSON_MCTC = "mctc";

    private String code, name, mctc;

    /**
     * Builds one Nation per element, in array order; an empty array gives an empty list. A null
     * array or a non-object element is logged and rethrown as InitFromJSONException, and no
     * partial list is returned.
     */
    public static ArrayList<Nation> get_arraylist_from_jsonArray(JSONArray jsonArray) throws InitFromJSONException {
        try {
            ArrayList<Nation> ret = new ArrayList<Nation>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject current_nation_JSONObject = jsonArray.getJSONObject(i);
                Nation current_nation = new Nation(current_nation_JSONObject);

                ret.add(current_nation);
            }
            return ret;
        }catch (Exception e){
            Log.d("Nation","transform JSONARRAY into ARRAYLIST ex");
            throw new InitFromJSONException();
        }
    }

    /**
     * Although it declares InitFromJSONException, a failure inside is only logged and the object
     * is still returned. Fields assigned before the failing read keep their values, and the rest
     * stay null.
     */
    public Nation(JSONObject json) throws InitFromJSONException {
        try {
            code = (json.isNull(JSON_CODE))?"":json.getString(JSON_CODE);
            name = (json.isNull(JSON_NAME))?"":json.getString(JSON_NAME);
            mctc = (json.isNull(JSON_MCTC))?"":json.getString(JSON_MCTC);
        }catch(Exception e) {
            Log.d("Nation", "Init from json ex");
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMctc() {
        return mctc;
    }

    public void setMctc(String mctc) {
        this.mctc = mctc;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }
}
