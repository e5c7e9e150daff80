/*
 * Builds code/name value objects from JSON objects or arrays and writes them back to JSON under
 * the same two keys. The array factory makes one instance per element, and toJson writes any
 * missing value as an empty string, so its output always has both keys.
 */
package rendadex.entities;

import android.util.Log;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Autority extends RendadexEntity {

    private String code;
    private String name;

    private final String CODE_JSON_FIELD = "code";
    private final String NAME_JSON_FIELD = "name";

    /**
     * Null or empty input gives an empty list. A failure on any element, such as a non-object
     * entry, drops the partial list and throws InitFromJSONException.
     */
    public static ArrayList<Autority> init_from_jsonArray(JSONArray a) throws InitFromJSONException {
        try {
            ArrayList<Autority> toRet = new ArrayList<Autority>();
            if(a == null || a.length() == 0)
                return toRet;
            for (int i =0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                toRet.add(new Autority(j));
            }
            return toRet;
        }catch(Exception e) {
            throw new InitFromJSONException();
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put(this.CODE_JSON_FIELD,this.code == null ? "" : this.code);
        j.put(this.NAME_JSON_FIELD,this.name == null ? "" : this.name);
        return j;
    }

    public Autority(JSONObject j) {
        super();
        try {
            this.code = j.isNull(CODE_JSON_FIELD) ? "" : j.getString(CODE_JSON_FIELD);
            this.name = j.isNull(NAME_JSON_FIELD) ? "" : j.getString(NAME_JSON_FIELD);
        }catch(Exception e) {
            // Parse errors are only logged, so a field not yet assigned when the failure happens
            // stays null.
            Log.d("Autority","Json exception generated");
        }
    }

}
