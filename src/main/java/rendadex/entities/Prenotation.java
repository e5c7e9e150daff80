/*
 * Maps reservation records from org.json objects into plain Java fields, one Prenotation per
 * object. The static array factory passes each element of a JSONArray to the JSONObject
 * constructor, which turns null or absent keys into 0, false or an empty string. Any parse failure
 * becomes an InitFromJSONException. A second constructor takes the values directly, and setters
 * let every field be changed afterwards.
 */
package rendadex.entities;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prenotation extends RendadexEntity {

    private int id;
    private int res_timestamp;
    private int timestamp_start;
    private boolean active;
    private String car_plate;
    private int length;
    /**
     * Neither constructor sets this, so it stays 0 until setResponse_timestamp is called.
     */
    private int response_timestamp;

    /**
     * These are the keys read by the JSON constructor. A key that is absent or JSON null gives the
     * field's default instead.
     */
    private final String JSON_ID = "id";
    private final String JSON__RES_TIMESTAMP = "reservation_timestamp";
    private final String JSON__TIMESTAMP_START = "timestamp_start";
    private final String JSON_ACTIVE = "is_active";
    private final String JSON_CAR_PLATE = "car_plate";
    private final String JSON_LENGTH = "length";

    /**
     * All or nothing: if any element is not an object or holds a wrongly typed value, the whole
     * call throws InitFromJSONException and no partial list is returned. An empty array gives an
     * empty list.
     */
    public static ArrayList<Prenotation> init_from_json_array(JSONArray object) throws InitFromJSONException{
        try{
            ArrayList<Prenotation> list_prenotations = new ArrayList<>();
            for(int i = 0; i < object.length(); i++){
                Prenotation prenotation = new Prenotation(object.getJSONObject(i));
                list_prenotations.add(prenotation);
            }
            return list_prenotations;
        }
        catch (Exception e){
            throw new InitFromJSONException();
        }
    }

    /**
     * Like the JSON constructor, this leaves response_timestamp at 0.
     */
    public Prenotation(int id, int res_timestamp, int timestamp_start, boolean active, String car_plate, int length) {
        this.id = id;
        this.res_timestamp = res_timestamp;
        this.timestamp_start = timestamp_start;
        this.active = active;
        this.car_plate = car_plate;
        this.length = length;
    }

    /**
     * isNull is true for a missing key as well as for an explicit JSON null, so both cases fall
     * back to 0, false or "". A present value of the wrong type, such as "is_active": "yes", makes
     * the typed getter throw, and that is rethrown as InitFromJSONException.
     */
    public Prenotation(JSONObject json_object) throws InitFromJSONException{
        try{
            this.id = json_object.isNull(JSON_ID) ? 0 : json_object.getInt(JSON_ID);
            this.res_timestamp = json_object.isNull(JSON__RES_TIMESTAMP) ? 0 : json_object.getInt(JSON__RES_TIMESTAMP);
            this.timestamp_start = json_object.isNull(JSON__TIMESTAMP_START) ? 0 : json_object.getInt(JSON__TIMESTAMP_START);
            this.active = json_object.isNull(JSON_ACTIVE) ? false : json_object.getBoolean(JSON_ACTIVE);
            this.car_plate = json_object.isNull(JSON_CAR_PLATE) ? "" : json_object.getString(JSON_CAR_PLATE);
            this.length = json_object.isNull(JSON_LENGTH) ? 0 : json_object.getInt(JSON_LENGTH);
        }catch (Exception e){
            throw new InitFromJSONException();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRes_timestamp() {
        return res_timestamp;
    }

    public void setRes_timestamp(int res_timestamp) {
        this.res_timestamp = res_timestamp;
    }

    public int getTimestamp_start() {
        return timestamp_start;
    }

    public void setTimestamp_start(int timestamp_start) {
        this.timestamp_start = timestamp_start;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCar_plate() {
        return car_plate;
    }

    public void setCar_plate(String car_plate) {
        this.car_plate = car_plate;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getResponse_timestamp() {
        return response_timestamp;
    }

    public void setResponse_timestamp(int response_timestamp) {
        this.response_timestamp = response_timestamp;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    @Override
    public String toString() {
        // Shows only id and plate; for example, id 7 with plate "AB123" gives "PrenotationID: 7
        // Prenotation plate: AB123".
        return "PrenotationID: " + this.id + " Prenotation plate: " + this.car_plate;
    }
}
