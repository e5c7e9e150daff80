/*
 * Converts damage entries between JSON and objects, one at a time or as whole arrays. Parsing
 * accepts alternative key names for the type, the group name and the group id, and takes the first
 * one present. Missing values default to empty strings, 0, or true for present. Serialising writes
 * only the type id and a non-empty description, so a round trip does not keep the type, group or
 * present flag.
 */
package rendadex.entities;

import android.util.Log;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  Damage extends RendadexEntity {

    private final String TYPE_JSON = "type";
    private final String TYPE_ID_JSON = "type_id";

    private final String TYPE_GROUP = "group";

    private final String GROUP_ID = "group_id";

    private final String TYPE_PRESENT = "present";

    private final String TYPE_DESCRIPTION = "description";

    private final String TYPE_GROUP_NAME = "type_group_name";

    private final String TYPE_NAME = "type_name";
    private final String TYPE_GROUP_ID = "type_group_id";

    private int typeID;
    private String type;
    private String description;
    private String group;
    private boolean present;
    private int group_id;

    /**
     * Entries built directly are always marked present.
     */
    public Damage(String type, String description, int typeId, String group, int groupId) {
        this.typeID = typeId;
        this.type = type;
        this.description = description;
        this.group = group;
        this.present = true;
        this.group_id = groupId;
    }

    /**
     * A null array gives an empty list. Any element failure is logged with its stack trace and
     * ends the whole call with InitFromJSONException.
     */
    public static ArrayList<Damage> create_damages_from_jsonArray(JSONArray array) throws InitFromJSONException {
        ArrayList<Damage> toRet = new ArrayList<Damage>();
        if(array == null)
            return toRet;
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                Damage d = new Damage(j);
                toRet.add(d);
            }
        }catch (Exception e) {
            Log.d("Damage class","JSON Array static method  exception generated");
            e.printStackTrace();
            throw new InitFromJSONException();
        }
        return toRet;
    }

    /**
     * A null list gives an empty array. Each element is written through its own toJson, so the
     * elements keep the same reduced field set.
     */
    public static JSONArray create_jsArray_of_damages(ArrayList<Damage> damages) throws JSONException {
        JSONArray toRet = new JSONArray();
        if(damages != null) {
            for (Damage d : damages) {
                JSONObject jsonObject = d.toJson();
                toRet.put(jsonObject);
            }
        }
        return toRet;
    }

    public Damage(JSONObject json) throws InitFromJSONException {
        try {
            // The "type" key wins; "type_name" is only read when "type" is absent or null. For
            // example {"type_name":"Scratch"} gives type "Scratch".
            if(json.isNull(TYPE_JSON)) {
                this.type = json.isNull(TYPE_NAME) ? "" : json.getString(TYPE_NAME);
            }else {
                this.type = json.getString(TYPE_JSON);
            }
            this.typeID = json.isNull(TYPE_ID_JSON) ? 0 :  json.getInt(TYPE_ID_JSON);
            // Here the precedence is the other way round from type: "type_group_name" is preferred
            // and "group" is the fallback.
            if(json.isNull(TYPE_GROUP_NAME)) {
                this.group = json.isNull(TYPE_GROUP) ? "" : json.getString(TYPE_GROUP);
            }else {
                this.group = json.getString(TYPE_GROUP_NAME);
            }
            // "type_group_id" is preferred, and "group_id" is only read when it is absent. For
            // example {"group_id":4} gives group_id 4.
            if(json.isNull(TYPE_GROUP_ID)) {
                this.group_id = json.isNull(GROUP_ID) ? 0 : json.getInt(GROUP_ID);
            }else {
                this.group_id = json.getInt(TYPE_GROUP_ID);
            }

            // An absent "present" key counts as present, matching the direct constructor.
            if(json.isNull(TYPE_PRESENT)) {
                this.present = true;
            }else {
                this.present = json.isNull(TYPE_PRESENT) ? true : json.getBoolean(TYPE_PRESENT);
            }
            if(json.isNull(TYPE_DESCRIPTION))
                this.description = "";
            else {
                this.description = json.getString(TYPE_DESCRIPTION);
            }
        }catch(Exception e) {
            Log.d(this.getClass().getSimpleName(),"Init from json exception generated");
            throw new InitFromJSONException();
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTypeID() {
        return typeID;
    }

    public void setTypeID(int id) {
        this.typeID = id;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        // Only the id and the description are written. For example an empty description with
        // typeID 3 gives {"type_id":3}.
        j.put(this.TYPE_ID_JSON,this.typeID);
        if(this.description != null && !this.description.isEmpty())
            j.put(this.TYPE_DESCRIPTION,this.description);
        return j;
    }
}
