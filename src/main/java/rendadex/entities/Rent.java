/*
 * Parses rental records from org.json objects into mostly nullable fields, with a factory for
 * whole arrays and a fixed sample record. Each Rent is built from one JSONObject plus a response
 * timestamp from the caller, and that timestamp is the same for every rent parsed from one array.
 * The earlier keys fall back to null, 0, false or "" when missing. The last four (total cost,
 * accountability, trip bonuses, payment status) are read only when present, and nested bonuses are
 * handed to TripBonus. Wrongly typed values surface as InitFromJSONException. Getters at the end
 * expose the JSON key names themselves.
 */
package rendadex.entities;

import android.util.Log;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rent extends RendadexEntity{

    /**
     * These are possible payment_status values as sent in the JSON. The constructor stores the raw
     * string and does not check it against these.
     */
    public static final String PAYMENT_STATUS_OK = "payed_correctly";
    public static final String PAYMENT_STATUS_TO_BE_PAYED = "to_be_payed";

    /**
     * Boxed types let id, timestamp_start, timestamp_end and km_end hold null when their key is
     * missing, so a caller must check their getters for null before unboxing. km_start and
     * park_seconds default to 0 instead.
     */
    private Integer id;
    private String car_plate;
    private Integer timestamp_start;
    private Integer timestamp_end;
    private Integer timestamp_response;
    private Integer km_start;
    private Integer km_end;
    /**
     * Coordinates are kept as the strings read from the JSON, not parsed into numbers.
     */
    private String lat_start;
    private String addr_start;
    private String addr_end;
    private Integer park_seconds;
    private boolean cost_computed;
    private String lat_end;
    private String lon_start;
    private String lon_end;
    private boolean trunk_fail_lock;
    private boolean parking;
    /**
     * When their keys are absent, these four fields keep their Java defaults (0.0, false, null,
     * null), because the constructor assigns them only inside an isNull check.
     */
    private double total_cost;
    private boolean is_accountable;
    private ArrayList<TripBonus> trip_bonuses;
    private String payment_status;

    /**
     * These keys are used by the constructor and by the getters at the end of the class.
     * TOTAL_COST through PAYMENT_STATUS have no _JSON suffix but play the same role.
     */
    private final String ID_JSON = "id";
    private final String CAR_PLATE_JSON = "car_plate";
    private final String TIMESTAMP_START_JSON = "timestamp_start";
    private final String TIMESTAMP_END_JSON = "timestamp_end";
    private final String KM_START_JSON = "km_start";
    private final String KM_END_JSON = "km_end";
    private final String LAT_START_JSON = "lat_start";
    private final String ADDR_START_JSON = "addr_start";
    private final String ADDR_END_JSON = "addr_end";
    private final String PARK_SECONDS_JSON = "park_seconds";
    private final String COST_COMPUTED_JSON = "cost_computed";
    private final String LAT_END_JSON = "lat_end";
    private final String LON_START_JSON = "lon_start";
    private final String LON_END_JSON = "lon_end";
    private final String TRUNK_FAIL_LOCK_JSON = "trunk_fail_lock";
    private final String PARKING_JSON = "parking";
    private final String TOTAL_COST = "total_cost";
    private final String IS_ACCOUNTABLE = "is_accountable";
    private final String TRIP_BONUSES = "trip_bonuses";
    private final String PAYMENT_STATUS = "payment_status";

    /**
     * Every element receives the same timestamp_response. Any failure discards the rents built so
     * far and throws InitFromJSONException, including a non-object element or a null array, whose
     * length call throws inside the try. An empty array returns an empty list.
     */
    public static ArrayList<Rent> create_array_of_rents(JSONArray json_array, Integer timestamp_response) throws InitFromJSONException{
        try{
            ArrayList<Rent> rents = new ArrayList<Rent>();
            if(json_array.length() != 0){
                for(int i = 0; i < json_array.length(); i++){
                    rents.add(new Rent(json_array.getJSONObject(i), timestamp_response));
                }
            }
            return rents;
        }catch (Exception e){
            throw new InitFromJSONException();
        }
    }

    /**
     * Builds one Rent from a fixed JSON literal and a fixed response timestamp. The literal has no
     * total_cost, is_accountable, trip_bonuses or payment_status, so those stay at their defaults.
     * Returns null instead of throwing if parsing fails.
     */
    public static Rent get_debug_rent(){
        try{
            String debug_json_string = "{\n" +
                    "    \"id\": 84322,\n" +
                    "        \"car_plate\": \"X88DNR\",\n" +
                    "        \"timestamp_start\": 1631300119,\n" +
                    "        \"timestamp_end\": null,\n" +
                    "        \"km_start\": 211,\n" +
                    "        \"km_end\": null,\n" +
                    "        \"lat_start\": \"0\",\n" +
                    "        \"addr_start\": \"\",\n" +
                    "        \"addr_end\": null,\n" +
                    "        \"park_seconds\": 89,\n" +
                    "        \"cost_computed\": false,\n" +
                    "        \"lat_end\": null,\n" +
                    "        \"lon_start\": \"0\",\n" +
                    "        \"lon_end\": null,\n" +
                    "         \"parking\": true,\n" +
                    "        \"trunk_fail_lock\": false}";
            return new Rent(new JSONObject(debug_json_string), 1531300119);
        }
        catch(Exception e){
            return null;
        }
    }

    /**
     * A null timestamp_response is stored as 0. Each field follows the same pattern: if isNull is
     * true (missing key or JSON null) it takes a default, otherwise a typed getter reads it, and
     * that getter throws JSONException on a mismatch such as "km_start": "abc". A debug log
     * follows each assignment, so the last "ok" message shows which key failed.
     */
    public Rent(JSONObject object, Integer timestamp_response) throws InitFromJSONException{
        this.timestamp_response = timestamp_response == null ? 0 : timestamp_response.intValue();
        try{
            this.id = object.isNull(ID_JSON) ? null : object.getInt(ID_JSON);
            Log.d("Rent Init", "id ok");
            this.car_plate = object.isNull(CAR_PLATE_JSON) ? "" :object.getString(CAR_PLATE_JSON);
            Log.d("Rent Init", "car_plate ok");
            this.timestamp_start = object.isNull(TIMESTAMP_START_JSON) ? null : object.getInt(TIMESTAMP_START_JSON);
            Log.d("Rent Init", "timestamp_start ok");
            this.timestamp_end = object.isNull(TIMESTAMP_END_JSON) ? null : object.getInt(TIMESTAMP_END_JSON);
            Log.d("Rent Init", "timestamp_end ok");
            // Unlike km_end, a missing km_start becomes 0 rather than null.
            this.km_start = object.isNull(KM_START_JSON) ? 0 : object.getInt(KM_START_JSON);
            Log.d("Rent Init", "km_start ok");
            this.km_end = object.isNull(KM_END_JSON) ? null : object.getInt(KM_END_JSON);
            Log.d("Rent Init", "km_end ok");
            // Missing coordinate and address strings become null, whereas a missing car_plate
            // becomes "".
            this.lat_start = object.isNull(LAT_START_JSON) ? null : object.getString(LAT_START_JSON);
            Log.d("Rent Init", "lat_start ok");
            this.addr_start = object.isNull(ADDR_START_JSON) ? null : object.getString(ADDR_START_JSON);
            Log.d("Rent Init", "addr_start ok");
            this.addr_end = object.isNull(ADDR_END_JSON) ? null : object.getString(ADDR_END_JSON);
            Log.d("Rent Init", "addr_end ok");
            this.park_seconds = object.isNull(PARK_SECONDS_JSON) ? 0 : object.getInt(PARK_SECONDS_JSON);
            Log.d("Rent Init", "park_seconds ok");
            this.cost_computed = object.isNull(COST_COMPUTED_JSON) ? false : object.getBoolean(COST_COMPUTED_JSON);
            Log.d("Damage Init", "cost_computed ok");
            this.lat_end = object.isNull(LAT_END_JSON) ? null : object.getString(LAT_END_JSON);
            Log.d("Rent Init", "lat_end ok");
            this.lon_start = object.isNull(LON_START_JSON) ? null : object.getString(LON_START_JSON);
            Log.d("Rent Init", "lon_start ok");
            this.lon_end = object.isNull(LON_END_JSON) ? null : object.getString(LON_END_JSON);
            Log.d("Rent Init", "lon_end ok");
            this.trunk_fail_lock = object.isNull(TRUNK_FAIL_LOCK_JSON) ? false : object.getBoolean(TRUNK_FAIL_LOCK_JSON);
            Log.d("Damage Init", "trunk_fail_lock ok");
            this.parking = object.isNull(PARKING_JSON) ? false : object.getBoolean(PARKING_JSON);
            // getDouble also accepts an integral JSON number, so 12 is stored as 12.0.
            if (!object.isNull(TOTAL_COST)){
                this.total_cost = object.getDouble(TOTAL_COST);
            }
            if (!object.isNull(IS_ACCOUNTABLE)){
                this.is_accountable = object.getBoolean(IS_ACCOUNTABLE);
            }
            if (!object.isNull(TRIP_BONUSES)){
                // retriveTripBonuses throws InitFromJSONException itself, and that passes straight
                // through, because the catch below handles only JSONException. Either way the
                // caller sees InitFromJSONException.
                this.trip_bonuses = TripBonus.retriveTripBonuses(object.getJSONArray(TRIP_BONUSES));
            }
            if (!object.isNull(PAYMENT_STATUS)){
                this.payment_status = object.getString(PAYMENT_STATUS);
            }
        }catch (JSONException e){
            Log.d("Rent Init", "JSON exception");
            throw new InitFromJSONException();
        }
    }

    public boolean isParking() {
        return parking;
    }

    public void setParking(boolean parking) {
        this.parking = parking;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    public String getCar_plate() {
        return car_plate;
    }

    public void setCar_plate(String car_plate) {
        this.car_plate = car_plate;
    }

    /**
     * Returns null when the key was missing or JSON null.
     */
    public Integer getTimestamp_start() {
        return timestamp_start;
    }

    public void setTimestamp_start(Integer timestamp_start) {
        this.timestamp_start = timestamp_start;
    }

    public Integer getTimestamp_end() {
        return timestamp_end;
    }

    public void setTimestamp_end(Integer timestamp_end) {
        this.timestamp_end = timestamp_end;
    }

    public Integer getKm_start() {
        return km_start;
    }

    public void setKm_start(Integer km_start) {
        this.km_start = km_start;
    }

    /**
     * Null when km_end was missing or JSON null, as in the sample from get_debug_rent.
     */
    public Integer getKm_end() {
        return km_end;
    }

    public void setKm_end(Integer km_end) {
        this.km_end = km_end;
    }

    public String getLat_start() {
        return lat_start;
    }

    public void setLat_start(String lat_start) {
        this.lat_start = lat_start;
    }

    public String getAddr_end() {
        return addr_end;
    }

    /**
     * Returns 0.0 when the JSON had no total_cost.
     */
    public double getTotal_cost() {
        return total_cost;
    }

    public boolean isIs_accountable() {
        return is_accountable;
    }

    /**
     * Returns null, not an empty list, when trip_bonuses was absent. An empty JSON array gives an
     * empty list.
     */
    public ArrayList<TripBonus> getTrip_bonuses() {
        return trip_bonuses;
    }

    /**
     * Returns the raw string from the JSON, or null if it was absent.
     * PAYMENT_STATUS_OK.equals(getPayment_status()) compares without risking a
     * NullPointerException.
     */
    public String getPayment_status() {
        return payment_status;
    }

    public void setAddr_end(String addr_end) {
        this.addr_end = addr_end;
    }

    public Integer getPark_seconds() {
        return park_seconds;
    }

    public void setPark_seconds(Integer park_seconds) {
        this.park_seconds = park_seconds;
    }

    public boolean isCost_computed() {
        return cost_computed;
    }

    public void setCost_computed(boolean cost_computed) {
        this.cost_computed = cost_computed;
    }

    public String getLat_end() {
        return lat_end;
    }

    public void setLat_end(String lat_end) {
        this.lat_end = lat_end;
    }

    public String getLon_start() {
        return lon_start;
    }

    public void setLon_start(String lon_start) {
        this.lon_start = lon_start;
    }

    public String getLon_end() {
        return lon_end;
    }

    public void setLon_end(String lon_end) {
        this.lon_end = lon_end;
    }

    public boolean isTrunk_fail_lock() {
        return trunk_fail_lock;
    }

    public void setTrunk_fail_lock(boolean trunk_fail_lock) {
        this.trunk_fail_lock = trunk_fail_lock;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAddr_start() {
        return addr_start;
    }

    public void setAddr_start(String addr_start) {
        this.addr_start = addr_start;
    }


    public void setTotal_cost(double total_cost) {
        this.total_cost = total_cost;
    }

    public void setIs_accountable(boolean is_accountable) {
        this.is_accountable = is_accountable;
    }

    public void setTrip_bonuses(ArrayList<TripBonus> trip_bonuses) {
        this.trip_bonuses = trip_bonuses;
    }

    public void setPayment_status(String payment_status) {
        this.payment_status = payment_status;
    }


    /**
     * Never null for a Rent built from JSON, because the constructor maps null to 0.
     * setTimestamp_response can still store null.
     */
    public Integer getTimestamp_response() {
        return timestamp_response;
    }

    public void setTimestamp_response(Integer timestamp_response) {
        this.timestamp_response = timestamp_response;
    }

    /**
     * These return the key strings the constructor reads. They need an instance because the keys
     * are not static.
     */
    public String getADDR_END_JSON() { return ADDR_END_JSON; }

    public String getADDR_START_JSON() { return ADDR_START_JSON; }

    public String getCAR_PLATE_JSON() { return CAR_PLATE_JSON; }

    public String getCOST_COMPUTED_JSON() { return COST_COMPUTED_JSON; }

    public String getID_JSON() { return ID_JSON; }

    public String getKM_END_JSON() { return KM_END_JSON; }

    public String getKM_START_JSON() { return KM_START_JSON; }

    public String getLAT_END_JSON() { return LAT_END_JSON; }

    public String getLAT_START_JSON() { return LAT_START_JSON; }

    public String getLON_END_JSON() { return LON_END_JSON; }

    public String getLON_START_JSON() { return LON_START_JSON; }

    public String getPARKING_JSON() { return PARKING_JSON; }

    public String getPARK_SECONDS_JSON() { return PARK_SECONDS_JSON; }

    public String getTIMESTAMP_END_JSON() { return TIMESTAMP_END_JSON; }

    public String getTIMESTAMP_START_JSON() { return TIMESTAMP_START_JSON; }

    public String getTRUNK_FAIL_LOCK_JSON() { return TRUNK_FAIL_LOCK_JSON; }

}
