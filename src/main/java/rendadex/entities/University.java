package rendadex.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * University record read from a JSONObject with keys "id" and "name".
 */
public class University extends RendadexEntity {
    private final String JSON_ID = "id", JSON_NAME = "name";

    private String id, name;

    /**
     * Converts each element in array order. A non-object element ends in a JSONException.
     */
    public static ArrayList<University> create_arrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<University> ret = new ArrayList<University>();
        for (int i = 0; i < jsonArray.length(); i++)
            ret.add(new University(jsonArray.getJSONObject(i)));
        return ret;
    }

    public University(JSONObject json) throws JSONException {
        // A missing or JSON-null key becomes "" instead of null.
        id = (json.isNull(JSON_ID)) ? "" : json.getString(JSON_ID);
        name = (json.isNull(JSON_NAME)) ? "" : json.getString(JSON_NAME);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put(JSON_ID, id);
        j.put(JSON_NAME, name);
        return j;
    }
}
