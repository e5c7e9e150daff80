/*
 * Parses a bonus record out of JSON, either on its own or for each element of an array: an id, a
 * description, total and residual counts, a type, and from/to strings. The constructor fills every
 * field, mapping a JSON null or absent key to 0 for numbers and to an empty string for text. Any
 * parse error becomes InitFromJSONException. After construction the object is a plain mutable
 * holder read through getters and setters, and toString gives a one-line dump of all seven fields.
 */
package rendadex.entities;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bonus extends RendadexEntity {

    private final String ID_JSON_FIELD="id";

    /**
     * Returns an empty list for null or empty input. The first element that is not an object, or
     * that fails to parse, aborts the whole call, so callers get either every bonus or an
     * exception.
     */
    public static ArrayList<Bonus> init_from_jsonArray(JSONArray a) throws InitFromJSONException {
        try{
            ArrayList<Bonus> toRet = new ArrayList<Bonus>();
            if(a == null || a.length() == 0)
             return toRet;
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                toRet.add(new Bonus(j));
            }

            return toRet;
        } catch(Exception e) {
            throw new InitFromJSONException();
        }
    }

    private final String DESCRIPTION_JSON_FIELD = "description";

    private final String  TOTAL_JSON_FIELD = "total";
    private final String RESIDUAL_JSON_FIELD = "residual";

    private final String TYPE_JSON_FIELD = "type";

    private final String FROM_JSON_FIELD = "from";

    private final String TO_JSON_FIELD = "to";

    private int id;
    private String description;
    private int total;
    private int residual;
    private String type;
    private String from;
    private String to;

    public Bonus(JSONObject j) throws InitFromJSONException {
        super();
        try {
            // isNull is true both for a missing key and for an explicit JSON null, so either gives
            // the default. A present value that getInt cannot read as a number throws, and the
            // catch below rethrows it as InitFromJSONException.
            this.id = j.isNull(ID_JSON_FIELD) ? 0 : j.getInt(ID_JSON_FIELD);
            this.description = j.isNull(DESCRIPTION_JSON_FIELD) ? "" : j.getString(DESCRIPTION_JSON_FIELD);
            this.total = j.isNull(TOTAL_JSON_FIELD) ? 0 : j.getInt(TOTAL_JSON_FIELD);
            this.residual = j.isNull(RESIDUAL_JSON_FIELD) ? 0 : j.getInt(RESIDUAL_JSON_FIELD);
            this.type = j.isNull(TYPE_JSON_FIELD) ? "" : j.getString(TYPE_JSON_FIELD);
            this.from = j.isNull(FROM_JSON_FIELD) ? "" : j.getString(FROM_JSON_FIELD);
            this.to = j.isNull(TO_JSON_FIELD) ? "" : j.getString(TO_JSON_FIELD);
        }catch (Exception e) {
            throw new InitFromJSONException();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getResidual() {
        return residual;
    }

    public void setResidual(int residual) {
        this.residual = residual;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    @Override
    public String toString() {
        // Prints every field even when it holds a default, for example an empty record gives "ID:
        // 0 DESC:  TOTAL: 0 RES: 0 ...".
        return "ID: "+this.id+" DESC: "+this.description+" TOTAL: "+this.total+" RES: "+this.residual+" TYPE: "+this.type+" FROM "+this.from+" TO : "+this.to;
    }
}
